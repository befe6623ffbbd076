/*
 * Walks a Claude chat through a send whose text contains "approve" and an allowed tool request. It
 * then holds the session on the desktop and sends a message that only runs after the hold is
 * lifted.
 */
package dev.selsalio

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class ClaudeTest : AppTest() {
  @Test
  fun opensAClaudeThreadSendsAndAllowsAToolRequest() {
    loggedIn()
    click("Codex")
    click("Claude")
    click("Claude notes")
    waitUntil { client.state.value.claude.synced }
    // Takes the first text field whose left edge is at or right of zero, skipping fields laid out
    // off screen.
    compose.onAllNodes(hasSetTextAction()).filter(SemanticsMatcher("on screen") { it.boundsInRoot.left >= 0f })[0]
      .performTextInput("please approve a listing")
    settle()
    compose.onNode(hasContentDescription("Send")).performClick()
    waitFor(tr("第 {0} 轮工具请求 · {1}", 1, "Bash"))
    click("允许")
    waitFor("Done: please approve a listing")
    waitFor("Command approved and run")
    // The computer's user opens the session in the desktop app: a message waits for its release, then runs.
    gateway.gateway.holdClaude("Claude notes", "")
    waitFor(tr("消息会在桌面释放此会话后自动发送，发送前可撤回。"))
    compose.onAllNodes(hasSetTextAction()).filter(SemanticsMatcher("on screen") { it.boundsInRoot.left >= 0f })[0].performTextInput("after the desktop")
    click(tr("释放后发送"))
    waitFor(tr("等待桌面释放"))
    // Null releases the hold, and the gateway then starts the queued message as a turn.
    gateway.gateway.holdClaude("Claude notes", null)
    waitFor("Done: after the desktop")
  }
}
