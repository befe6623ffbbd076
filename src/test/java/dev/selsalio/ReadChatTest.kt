package dev.selsalio

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test

class ReadChatTest : AppTest() {
  @Test
  fun followsAChatFromItsSnapshotAndPatchesAndSendsAReadReceipt() {
    gateway.gateway.task("Build fix", "Record the tide") // a finished turn the phone has not read
    waitFor(tr("连接电脑上的官方 Codex，继续同一个会话。"))
    loggedIn()
    click(tr("选择会话"))
    click("Build fix")
    waitFor("This is turn 1 in Demo")
    waitFor("This is turn 2 in Demo")
    waitUntil { !gateway.gateway.unread("Build fix") } // opening an unread chat sends its receipt
    val took = tr("用时 {0}", "").trim()
    waitFor(took)
    waitFor(tr("平均 {0} token/s", String.format(java.util.Locale.getDefault(), "%.1f", turnOutputRate(gateway.gateway.turnOutput("Build fix", 0)))))
    type("Message", "Explain the fix")
    clickDescribed("Send")
    waitFor("This is turn 3 in Demo")
    waitUntil { compose.onAllNodesWithText(took, substring = true).fetchSemanticsNodes().size == 3 }
    waitUntil { !gateway.gateway.unread("Build fix") }
    click(tr("思考摘要 · {0}", 1))
    waitFor("Reading the request: 3 words")
    // A reply over the snapshot limit comes deferred; its whole body is read on request.
    type("Message", "Write a long report")
    clickDescribed("Send")
    click(tr("读取完整输出"))
    waitFor("Line 199 of the long reply for Build fix.")
  }
}
