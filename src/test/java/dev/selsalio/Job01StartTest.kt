package dev.selsalio

import org.junit.Test

class Job01StartTest : AppTest() {
  @Test
  fun opensOnWelcomePageThenOnTheLastComputersChats() {
    waitFor(tr("连接电脑上的官方 Codex，继续同一个会话。"))
    loggedIn()
    screenshot("job01-after-login")
    waitFor("Build fix")
  }
}
