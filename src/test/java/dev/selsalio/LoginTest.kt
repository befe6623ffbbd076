/*
 * Covers the login dialog. A wrong password shows its error and leaves the client disconnected, an
 * address carrying a path is refused, and the right credentials connect. The remembered login is
 * then stored without the token or host in plain text, and a fresh client reads it back.
 */
package dev.selsalio

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
  /**
   * Text replacement overwrites whatever an earlier attempt left in the field instead of adding to
   * it.
   */
  private fun replace(label: String, text: String) { settle(); compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text) }

  @Test
  fun badAddressAndWrongPasswordShowTheirMessagesThenARememberedLoginIsStoredEncrypted() {
    login(password = "wrong-pass")
    waitUntil { !client.loginBusy } // the button's spinner never idles
    waitFor(tr("账号或密码错误，或电脑尚未设置登录账号。"))
    assertFalse(client.state.value.connected)
    replace("http://电脑 IP:17880", gateway.origin + "/other")
    waitFor(tr("请输入电脑的 HTTPS 地址，不要包含其他路径。"))
    replace("http://电脑 IP:17880", gateway.origin)
    replace(tr("密码"), "secret-pass")
    click(tr("登录"))
    waitUntil { client.state.value.connected }
    waitFor("Build fix")
    val computer = client.state.value.current!!
    // A remembered login expires 30 days from now, while an unremembered one expires after 24
    // hours, so a bound of 29 days tells the two apart.
    assertTrue(computer.expires > System.currentTimeMillis() / 1000 + 29 * 86_400)
    val prefs = compose.activity.getSharedPreferences("selsalio-secure", 0).all.toString()
    assertTrue("computers" in prefs)
    // The stored preferences must name the computers entry but contain neither the token nor the
    // host as readable text.
    assertFalse(computer.token in prefs || "127.0.0.1" in prefs)
    // A new client, as after a restart of the app, reads the remembered computer back.
    assertEquals(listOf(gateway.origin), BridgeClient(compose.activity).state.value.computers.map { it.origin })
  }
}
