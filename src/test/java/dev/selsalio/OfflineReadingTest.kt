/*
 * Opens a chat and types a draft while Send is enabled, then closes the gateway. The messages and
 * draft must stay shown, an offline read-only label must appear, and Send must become disabled.
 */
package dev.selsalio

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class OfflineReadingTest : AppTest() {
  @Test
  fun anOpenChatStaysReadableButCannotSendWhileTheComputerIsOffline() {
    loggedIn()
    click(tr("选择会话"))
    click("Welcome")
    waitFor("This is turn 1 in Demo")
    waitFor(tr("可发送"))
    // The message field is the text input that is not the chat search box.
    settle(); compose.onNode(hasSetTextAction() and !hasText(tr("搜索会话"))).performTextInput("Are you there?")
    settle(); compose.onNodeWithContentDescription("Send").assertIsEnabled()
    gateway.gateway.close()
    waitUntil { !client.state.value.connected }
    waitFor(tr("离线只读"))
    waitFor("Say hello")
    waitFor("This is turn 1 in Demo")
    waitFor("Are you there?")
    compose.onNodeWithContentDescription("Send").assertIsNotEnabled()
  }
}
