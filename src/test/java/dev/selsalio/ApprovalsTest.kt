package dev.selsalio

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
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
    // A goal button is disabled while an operation on the chat is pending; a tap then is lost.
    val goalTap = { label: String -> waitUntil { compose.onAllNodes(hasText(tr(label)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }; click(tr(label)) }
    goalTap("暂停")
    goalTap("继续")
    goalTap("结束")
    waitUntil { compose.onAllNodes(hasText(tr("目标模式"), substring = true)).fetchSemanticsNodes().isEmpty() }
  }
}
