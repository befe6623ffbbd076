package dev.selsalio

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test

class Job04SessionsDrawerTest : AppTest() {
  private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

  @Test
  fun listsSearchesFiltersGroupsAndPagesTheCodexSessions() {
    repeat(100) { gateway.gateway.addChat("Old chat $it", ageMinutes = 10L + it) }
    gateway.gateway.addChat("Unread far back", unread = true, ageMinutes = 500)
    gateway.gateway.addChat("Put away", archived = true)
    loggedIn()
    click(tr("选择会话"))
    waitUntil { shown("Welcome") && shown("Build fix") && !shown("Put away") }
    screenshot("job04-a")
    click(tr("筛选"))
    type(tr("搜索会话"), "build")
    relayout()
    waitUntil { shown("Build fix") && !shown("Welcome") }
    click(tr("清空筛选"))
    click(tr("按项目分组"))
    waitUntil { shown("Demo") && shown("100") && !shown("Welcome") }
    screenshot("job04-b")
    click("Demo")
    waitUntil { shown("Welcome") }
    click(tr("按项目分组"))
    click(tr("只看未读"))
    click(tr("筛选"))
    waitUntil { !shown("Welcome") && shown(tr("换个筛选条件试试。")) }
    screenshot("job04-c")
    click(tr("加载更多"))
    waitFor("Unread far back")
    click(tr("清空筛选"))
    click(tr("筛选"))
    click(tr("已归档"))
    waitUntil { shown("Put away") && !shown("Welcome") }
    screenshot("job04-d")
  }
}
