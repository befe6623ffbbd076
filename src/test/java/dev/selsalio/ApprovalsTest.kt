package dev.selsalio

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import org.junit.Test

class ApprovalsTest : AppTest() {
  @Test
  fun approvesACommandAnswersAQuestionAndPausesResumesAndClearsAGoal() {
    loggedIn()
    click(tr("选择会话"))
    click("Welcome")
    waitFor("Say hello")
    type("Message", "approve, question, goal: ship it")
    clickDescribed("Send")
    click(tr("批准一次"))
    click(tr("确认"))
    click(tr("回答问题"), substring = true)
    settle(); compose.onNode(hasText(tr("提交回答"))).assertIsNotEnabled() // nothing chosen yet
    click("Simplify")
    click(tr("提交回答"))
    waitFor("Command approved and run: echo approve question goal ship it")
    waitFor("Answered: Which way should the agent continue? → Simplify")
    waitFor(tr("目标模式") + " · ship it")
    click(tr("暂停"))
    waitUntil { compose.onAllNodes(hasText(tr("继续"))).fetchSemanticsNodes().isNotEmpty() }
    click(tr("继续"))
    waitUntil { compose.onAllNodes(hasText(tr("暂停"))).fetchSemanticsNodes().isNotEmpty() }
    click(tr("结束"))
    waitUntil { compose.onAllNodes(hasText(tr("目标模式"), substring = true)).fetchSemanticsNodes().isEmpty() }
  }
}
