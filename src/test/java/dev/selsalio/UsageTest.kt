/*
 * Uses one Codex turn, then checks that the settings page reports the Codex and Claude usage
 * windows.
 */
package dev.selsalio

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class UsageTest : AppTest() {
  @Test
  fun settingsShowCodexAndClaudeAccountUsage() {
    loggedIn()
    click(tr("选择会话"))
    click("Build fix")
    // Takes the first text field on screen, skipping fields laid out to its left.
    compose.onAllNodes(hasSetTextAction()).filter(SemanticsMatcher("on screen") { it.boundsInRoot.left >= 0f })[0]
      .performTextInput("use some quota")
    settle()
    compose.onNode(hasContentDescription("Send")).performClick()
    waitFor("Done: use some quota")
    openDrawer()
    click(tr("设置"))
    // One Codex turn used 2% of the 5-hour window; Claude's windows are untouched.
    waitFor(tr("{0} · 剩余 {1}", tr("{0} 小时窗口", "5"), "98%"))
    scrollTo(tr("Claude 账号"))
    scrollTo(tr("{0} · 剩余 {1}", tr("{0} 小时窗口", "5"), "100%"))
  }
}
