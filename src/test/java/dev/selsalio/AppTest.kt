package dev.selsalio

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selsalio.stubs.AndroidKeyStoreStub
import dev.selsalio.stubs.GatewayRule
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import androidx.compose.runtime.Recomposer
import java.time.Duration
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Starts the gateway stand-in and the key store stand-in, then MainActivity as the launcher does. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
  val gateway = GatewayRule()
  val compose = createAndroidComposeRule<MainActivity>()

  @get:Rule
  val chain: RuleChain = RuleChain.outerRule(gateway)
    .around(object : ExternalResource() { override fun before() { AndroidKeyStoreStub.install(); org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ZERO) } })
    .around(compose)

  val client: BridgeClient get() = Runtime.client(compose.activity)

  @Before
  fun manualClock() { compose.mainClock.autoAdvance = false }

  private var realMark = 0L

  /**
   * Advances the compose clock and Robolectric's clock together, so dialog windows get laid out. Robolectric's clock never
   * runs ahead of real time: the app drops a socket after 30 s of it without a frame, and the gateway's heartbeat keeps real time.
   */
  @OptIn(ExperimentalComposeUiApi::class)
  fun settle() {
    for (frame in 0 until 120) {
      compose.mainClock.advanceTimeByFrame()
      val now = System.currentTimeMillis()
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - realMark).coerceIn(0, 16)))
      realMark = now
      // A finder never ends while a shown window waits for layout, and Robolectric at times never lays a dialog out again.
      composeRoots().filter { it.hasPendingMeasureOrLayout && it.view.isShown }.forEach { it.measureAndLayoutForTest() }
      if (frame >= 2 && Recomposer.runningRecomposers.value.none { it.hasPendingWork }) return
    }
  }

  fun waitUntil(timeout: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    while (true) {
      settle()
      if (condition()) return
      check(System.currentTimeMillis() < end) { "timed out; status ${client.state.value.status}, error ${client.state.value.error}, connected ${client.state.value.connected}" }
      Thread.sleep(10)
    }
  }

  fun waitFor(text: String, timeout: Long = 15_000): SemanticsNodeInteraction {
    waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    return compose.onAllNodesWithText(text, substring = true)[0]
  }

  fun type(label: String, text: String) {
    settle()
    compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
  }

  /** Clicks the on-screen node showing [text] (the drawer keeps off-screen copies of some labels). */
  fun click(text: String, substring: Boolean = false) {
    waitUntil { onScreen(text, substring) != null }
    compose.onNode(SemanticsMatcher("on screen") { it.id == onScreen(text, substring) }).performClick()
    settle()
  }

  /** Clicks the on-screen icon button described as [description]. */
  fun clickDescribed(description: String) {
    val node = { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription(description)).fetchSemanticsNodes().firstOrNull { it.boundsInRoot.left >= 0f && it.boundsInRoot.top >= 0f }?.id }
    waitUntil { node() != null }
    compose.onNode(SemanticsMatcher("icon on screen") { it.id == node() }).performClick()
    settle()
  }

  private fun onScreen(text: String, substring: Boolean) =
    compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().firstOrNull { it.boundsInRoot.left >= 0f && it.boundsInRoot.top >= 0f }?.id

  /** Draws the activity's window into target/screenshots/[name].png. */
  fun screenshot(name: String): File {
    settle()
    val view = compose.activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    compose.runOnUiThread { view.draw(Canvas(bitmap)) }
    return File("target/screenshots", "$name.png").apply { parentFile.mkdirs(); outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
  }

  /*
   * Direct helpers: they read the semantics tree of every window and run its actions, as an accessibility
   * service would, without the compose finders' idle wait. Robolectric never reports some windows idle
   * (a dialog after a text edit, any dialog with real drawing), so steps there go through these.
   */
  private fun composeRoots(): List<ViewRootForTest> {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    val windows = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
    fun owners(view: View): List<RootForTest> =
      (if (view is RootForTest) listOf(view) else emptyList()) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { owners(group.getChildAt(it)) } } ?: emptyList())
    return windows.flatMap(::owners).filterIsInstance<ViewRootForTest>()
  }

  private fun roots(): List<SemanticsNode> = composeRoots().map { it.semanticsOwner.unmergedRootSemanticsNode }

  fun findDirect(text: String, exact: Boolean = false): SemanticsNode {
    fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    var found: SemanticsNode? = null
    waitUntil {
      found = roots().reversed().flatMap { it.all() }.firstOrNull { node ->
        node.boundsInRoot.left >= 0f && ((node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)))
          .any { if (exact) text == it.text else text in it.text })
      }
      found != null
    }
    return found!!
  }

  fun tapDirect(text: String) {
    var node: SemanticsNode? = findDirect(text, exact = true)
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    compose.runOnUiThread { node!!.config[SemanticsActions.OnClick].action!!() }
    settle()
  }

  fun enterDirect(label: String, text: String) {
    var node: SemanticsNode? = findDirect(label)
    while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
    compose.runOnUiThread { node!!.config[SemanticsActions.SetText].action!!(AnnotatedString(text)) }
    settle()
  }

  /** Logs in through the welcome page's login dialog, as a user would. */
  fun login(password: String = "secret-pass", remember: Boolean = true) {
    click(tr("账号登录"))
    type("http://电脑 IP:17880", gateway.origin)
    type(tr("账号"), gateway.gateway.account)
    type(tr("密码"), password)
    if (remember) click(tr("记住登录 · 30 天内无需重新登录"))
    click(tr("登录"))
  }

  /** Taps the top bar's menu button, which opens the drawer (sessions, computers, settings). */
  fun openDrawer() {
    settle()
    compose.onAllNodes(androidx.compose.ui.test.hasContentDescription(tr("打开会话列表")))[0].performClick()
    settle()
  }

  /** Scrolls the on-screen scrollable list until a node showing [text] is composed and visible. */
  fun scrollTo(text: String) {
    // Scrolls step by step with ScrollBy (performScrollToNode never ends while the compose clock is manual).
    waitUntil {
      val list = compose.onAllNodes(androidx.compose.ui.test.hasScrollToNodeAction()).fetchSemanticsNodes().first { it.boundsInRoot.left >= 0f }
      val node = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().firstOrNull { it.boundsInRoot.left >= 0f && it.boundsInRoot.height > 0f }
      (node != null && node.boundsInRoot.bottom <= list.boundsInRoot.bottom).also { shown ->
        if (!shown) compose.onNode(SemanticsMatcher("list") { it.id == list.id }).performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.ScrollBy) { it(0f, 150f) }
      }
    }
  }

  fun loggedIn() {
    login()
    waitUntil { client.state.value.connected }
  }
}
