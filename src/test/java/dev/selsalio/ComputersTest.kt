/*
 * Exercises the computers page against two gateways. It disconnects and reconnects the agent,
 * registers a second computer reached as localhost, and switches between the two from the drawer
 * sheet and from the page. Finally it logs out of the current computer and checks that the server
 * has revoked its token.
 */
package dev.selsalio

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import dev.selsalio.stubs.Gateway
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test

class ComputersTest : AppTest() {
  /**
   * Both the current computer's name and the connected flag must match before the wait ends.
   */
  private fun current(name: String) = waitUntil { client.state.value.current?.name == name && client.state.value.connected }

  @Test
  fun listsSwitchesReconnectsDisconnectsAndLogsOut() {
    val second = Gateway.start("desk", "desk-pass")
    try {
      loggedIn()
      click(tr("选择会话"))
      click(tr("连接与主机"))
      waitFor(tr("Agent 已连接"))
      click(tr("断开 Agent"))
      waitFor(tr("已断开"))
      click(tr("重新连接"))
      waitFor(tr("Agent 已连接"))
      // A second computer, registered from the computers page.
      click("登记新电脑")
      click(tr("账号登录"))
      type("http://电脑 IP:17880", second.origin.replace("127.0.0.1", "localhost"))
      type(tr("账号"), "desk")
      type(tr("密码"), "desk-pass")
      click(tr("登录"))
      current("localhost")
      // Switch from the drawer's computer sheet.
      compose.onNodeWithContentDescription(tr("返回")).performClick()
      click(tr("选择会话"))
      settle(); compose.onNodeWithContentDescription(tr("切换电脑")).performClick(); settle()
      click("127.0.0.1")
      current("127.0.0.1")
      // Switch back on the computers page, then log out of the current computer there.
      click(tr("选择会话"))
      click(tr("连接与主机"))
      click(tr("连接"))
      current("localhost")
      // The token is kept before logout so that it can be probed against the server afterwards.
      val token = client.state.value.current!!.token
      compose.onAllNodesWithText(tr("退出登录"))[1].performClick()
      waitUntil { client.state.value.current == null }
      assertEquals(listOf("127.0.0.1"), client.state.value.computers.map { it.name })
      val probe = Request.Builder().url(second.origin + "/api/v1/ws").header("Authorization", "Bearer $token").build()
      // Polls until the second gateway answers the old token with 401: logout removes the device,
      // so its authorization finds no token and refuses the request before any upgrade.
      waitUntil { client.client.newCall(probe).execute().use { it.code } == 401 }
    } finally { second.close() }
  }
}
