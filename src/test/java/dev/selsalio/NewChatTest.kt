/*
 * Opens a chat that has its own model and effort settings, then opens the new-chat form. The form
 * must carry those settings over, stay disabled until a project is picked, and record the new chat
 * under that project. The test then creates a project and finds it offered in the form.
 */
package dev.selsalio

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import org.junit.Test

class NewChatTest : AppTest() {
  /**
   * Settling first makes the enabled state reflect the latest recomposition; the click-action
   * matcher limits the match to a clickable node.
   */
  private fun assertDisabled(label: String) { settle(); compose.onNode(hasText(label) and hasClickAction()).assertIsNotEnabled() }

  @Test
  fun createsAChatWithInheritedOptionsAndTitleThenAProject() {
    gateway.gateway.addChat("Tuned", settings = mapOf("model" to "gpt-5", "effort" to "high"))
    loggedIn()
    click(tr("选择会话"))
    click("Tuned")
    waitUntil { client.state.value.snapshot != null }
    openDrawer()
    click(tr("新建"))
    waitFor("gpt-5 · ${tr("高")} · ${tr("手动批准")}")
    assertDisabled(tr("创建")) // no project picked yet
    click("Website")
    // After a text edit Robolectric never reports a dialog window idle, so it is driven directly.
    enterDirect(tr("会话名称"), "Release notes")
    tapDirect(tr("创建"))
    waitFor("Release notes")
    waitUntil { client.state.value.threadTitle == "Release notes" }
    val record = gateway.gateway.chatRecord("Release notes")!!
    // The record starts with the project name and a false flag, and the settings follow as JSON.
    check(record.startsWith("Website|false|") && "\"model\":\"gpt-5\"" in record && "\"effort\":\"high\"" in record) { record }
    openDrawer()
    click(tr("新项目"))
    assertDisabled(tr("创建")) // the name is still empty
    enterDirect(tr("项目名称"), "Mobile")
    tapDirect(tr("创建"))
    waitUntil { "Mobile" in gateway.gateway.projectNames() }
    click(tr("新建"))
    waitFor("Mobile")
  }
}
