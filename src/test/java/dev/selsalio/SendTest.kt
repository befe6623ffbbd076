/*
 * Drives one chat through send, queue, cancel, steer and stop, then loses a send on the network to
 * check that an unconfirmed operation keeps the draft.
 */
package dev.selsalio

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test

class SendTest : AppTest() {
  private fun gone(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

  @Test
  fun sendsQueuesCancelsSteersAndStopsWhileKeepingTheDraft() {
    waitFor(tr("连接电脑上的官方 Codex，继续同一个会话。"))
    loggedIn()
    click(tr("选择会话"))
    click("Welcome")
    waitFor("Say hello")
    // The gateway turns "approve" into a pending approval, so this turn stays running and the next
    // messages queue.
    type("Message", "please approve ls")
    clickDescribed("Send")
    type("Message", "also check tests")
    clickDescribed("Queue")
    waitFor(tr("排队 · {0}", 1))
    clickDescribed(tr("取消排队"))
    waitUntil { gone("also check tests") }
    type("Message", "use the short path")
    clickDescribed("Queue")
    // Steering moves the queued text into the running turn, so the queue badge goes away.
    click(tr("调整"))
    waitUntil { gone(tr("排队 · {0}", 1)) }
    waitFor("use the short path")
    type("Message", "unsent idea")
    clickDescribed("Stop")
    waitUntil { compose.onAllNodes(hasContentDescription("Stop")).fetchSemanticsNodes().isEmpty() }
    openDrawer()
    click("Build fix")
    waitFor("This is turn 1 in Demo")
    openDrawer()
    click("Welcome")
    waitFor("unsent idea")
    // The gateway drops chat.send unanswered; after the sockets drop, the check finds no receipt
    // and the draft returns.
    gateway.gateway.swallowed += "chat.send"
    clickDescribed("Send")
    waitUntil { client.draft().isEmpty() }
    gateway.gateway.dropSockets()
    waitFor(tr("操作结果未知，不会自动重发"))
    waitUntil { client.state.value.connected }
    click(tr("检查"))
    waitFor(tr("操作未发送，草稿已保留"))
    waitUntil { compose.onAllNodes(hasSetTextAction() and hasText("unsent idea")).fetchSemanticsNodes().isNotEmpty() }
  }
}
