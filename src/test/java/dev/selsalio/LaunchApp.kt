package dev.selsalio

import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test run): starts the gateway stand-in, launches MainActivity,
 * logs in through the login dialog, opens a chat and writes the screen to target/screenshots/chat.png.
 * With real drawing Robolectric never reports a dialog window idle, so this uses AppTest's direct helpers.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp : AppTest() {
  @Test
  fun launch() {
    tapDirect(tr("账号登录"))
    enterDirect("http://电脑 IP:17880", gateway.origin)
    enterDirect(tr("账号"), gateway.gateway.account)
    enterDirect(tr("密码"), gateway.gateway.password)
    tapDirect(tr("登录"))
    waitUntil { client.state.value.connected }
    tapDirect(tr("选择会话"))
    tapDirect("Welcome")
    findDirect("Say hello")
    println("Screenshot: " + screenshot("chat").absolutePath)
  }
}
