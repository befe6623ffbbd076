/*
 * Makes the gateway swallow chat.send so it is never answered, then breaks the sockets so the
 * send's result is unknown. A notice must appear instead of a resend. The first round checks and
 * dismisses the not-sent result; the second acknowledges having checked on the desktop.
 */
package dev.selsalio

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test

class PendingOperationsTest : AppTest() {
  private fun gone(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

  @Test
  fun aLostSendShowsANoticeToCheckDismissOrAcknowledge() {
    waitFor(tr("连接电脑上的官方 Codex，继续同一个会话。"))
    loggedIn()
    click(tr("选择会话"))
    click("Welcome")
    waitFor("Say hello")
    gateway.gateway.swallowed += "chat.send"
    type("Message", "first try")
    clickDescribed("Send")
    waitFor(tr("操作等待确认"))
    gateway.gateway.dropSockets()
    waitFor(tr("操作结果未知，不会自动重发"))
    waitUntil { client.state.value.connected }
    click(tr("检查"))
    waitFor(tr("操作未发送，草稿已保留"))
    click(tr("关闭"))
    waitUntil { gone(tr("操作未发送，草稿已保留")) }
    clickDescribed("Send")
    gateway.gateway.dropSockets()
    waitFor(tr("操作结果未知，不会自动重发"))
    waitUntil { client.state.value.connected }
    click(tr("我已在桌面核对"))
    click(tr("确认已处理"))
    waitUntil { gone(tr("操作结果未知，不会自动重发")) }
  }
}
