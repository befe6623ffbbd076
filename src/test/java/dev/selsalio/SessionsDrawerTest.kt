/*
 * Checks the chat drawer's list, its project grouping, its unread filter and its archived view
 * against chats added to the gateway before login.
 */
package dev.selsalio

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test

class SessionsDrawerTest : AppTest() {
  private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

  @Test
  fun listsFiltersAndGroupsTheCodexSessions() {
    gateway.gateway.addChat("Unread one", unread = true, ageMinutes = 500)
    // Archived chats are left out of the default list and shown only in the archived view.
    gateway.gateway.addChat("Put away", archived = true)
    loggedIn()
    click(tr("选择会话"))
    waitUntil { shown("Welcome") && shown("Build fix") && !shown("Put away") }
    click(tr("筛选"))
    click(tr("按项目分组"))
    waitUntil { shown("Demo") && !shown("Welcome") }
    click(tr("按项目分组"))
    click(tr("只看未读"))
    click(tr("筛选"))
    waitUntil { !shown("Welcome") && shown("Unread one") }
    click(tr("清空筛选"))
    click(tr("筛选"))
    click(tr("已归档"))
    waitUntil { shown("Put away") && !shown("Welcome") }
  }
}
