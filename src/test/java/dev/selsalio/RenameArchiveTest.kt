/*
 * Renames a chat through its dialog, then archives and unarchives it. Each time it checks both the
 * screen and the gateway record, whose second field flips between false and true.
 */
package dev.selsalio

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test

class RenameArchiveTest : AppTest() {
  @Test
  fun renamesArchivesAndUnarchivesAChat() {
    loggedIn()
    click(tr("选择会话"))
    click("Welcome")
    waitFor("Say hello")
    click(tr("重命名会话"))
    waitFor(tr("重命名对话"))
    // After a text edit Robolectric never reports the dialog window idle, so it is driven directly.
    enterDirect(tr("会话名称"), "Morning notes")
    tapDirect(tr("保存"))
    waitUntil { gateway.gateway.chatRecord("Morning notes")?.startsWith("Demo|false|") == true }
    // Also waits for the dialog to close, so the next clicks reach the chat screen rather than the
    // dialog.
    waitUntil { client.state.value.threadTitle == "Morning notes" && compose.onAllNodesWithText(tr("重命名对话")).fetchSemanticsNodes().isEmpty() }
    waitFor("Morning notes")
    click(tr("归档会话"))
    waitFor(tr("已归档 · 只读历史"))
    check(gateway.gateway.chatRecord("Morning notes")!!.startsWith("Demo|true|"))
    click(tr("取消归档"))
    waitUntil { compose.onAllNodesWithText(tr("已归档 · 只读历史")).fetchSemanticsNodes().isEmpty() }
    check(gateway.gateway.chatRecord("Morning notes")!!.startsWith("Demo|false|"))
  }
}
