/*
 * Turns on the background connection from settings with the only-when-action-is-needed choice. It
 * then checks that ConnectionService posts only the approval request on the tasks channel.
 * Robolectric records the service start but does not run it, so the test builds the service from
 * the recorded intent. After the service is destroyed and rebuilt, a task raised in between still
 * gets a notification, and delivering that notification's intent reopens the chat.
 */
package dev.selsalio

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall screen, so the settings page's notification choices are laid out. */
@Config(qualifiers = "h2000dp")
class NotificationsTest : AppTest() {
  /** The user has allowed notifications before opening the app. */
  @get:Rule(order = -2)
  val allowed = object : ExternalResource() {
    // Rule order -2 wraps the rules with higher order, so the permission is granted before they
    // run.
    override fun before() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
  }
  private val app get() = RuntimeEnvironment.getApplication()
  private val manager get() = app.getSystemService(NotificationManager::class.java)!!
  private fun tasks() = shadowOf(manager).allNotifications.filter { it.channelId == "tasks" }
  /**
   * Joins title and text, so a check can test the title by prefix and the chat name by suffix.
   */
  private val Notification.line get() = "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}"

  @Test
  fun backgroundServicePostsTheChosenTaskNotificationsAndATapOpensTheChat() {
    loggedIn()
    click(tr("选择会话"))
    click(tr("设置"))
    click(tr("仅需处理时"))
    settle()
    compose.onNode(isToggleable()).performClick() // the background connection switch
    val started = shadowOf(app).nextStartedService
    assertEquals(ConnectionService::class.java.name, started.component!!.className)
    var service = Robolectric.buildService(ConnectionService::class.java, started).create()
    assertEquals(tr("SelsaLio 后台连接已开启"), shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    waitFor(tr("后台连接已开启，离开应用后仍接收任务提醒"))
    // CREATED takes the activity out of the started state, as when the user leaves the app.
    compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED) // the user leaves the app
    waitUntil { client.state.value.notificationStatus.isEmpty() }
    gateway.gateway.task("Welcome", "Tidy up the notes") // completes: not wanted with "only when action is needed"
    gateway.gateway.task("Build fix", "Please approve the deploy")
    waitUntil { tasks().isNotEmpty() }
    val approval = tasks().map { it.line }
    assertTrue("$approval", approval.size == 1 && approval[0].startsWith(tr("Codex 等待审批")) && approval[0].endsWith(" · Build fix"))

    service.destroy() // background connection off; a task finishes meanwhile, then it is back on
    // Clearing old notifications makes the single one found next belong to the task raised while
    // no service ran.
    manager.cancelAll()
    gateway.gateway.task("Welcome", "Please approve the cleanup")
    service = Robolectric.buildService(ConnectionService::class.java).create()
    waitUntil { tasks().isNotEmpty() }
    val missed = tasks().single()
    assertTrue(missed.line, missed.line.startsWith(tr("Codex 等待审批")) && missed.line.endsWith(" · Welcome"))

    // savedIntent is the Intent inside the notification's PendingIntent; passing it to onNewIntent
    // acts as the tap while the activity still exists.
    val tap = shadowOf(missed.contentIntent).savedIntent
    compose.activityRule.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
    compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    waitFor("Say hello")
    service.destroy()
  }
}
