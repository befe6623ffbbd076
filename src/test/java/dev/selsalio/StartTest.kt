/*
 * Checks that logging in moves from the welcome page to the computer's chat list.
 */
package dev.selsalio

import org.junit.Test

class StartTest : AppTest() {
  @Test
  fun opensOnWelcomePageThenOnTheLastComputersChats() {
    waitFor(tr("连接电脑上的官方 Codex，继续同一个会话。"))
    loggedIn()
    screenshot("after-login")
    waitFor("Build fix")
  }
}
