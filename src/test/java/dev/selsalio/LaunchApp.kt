package dev.selsalio

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test run): starts the gateway stand-in, launches MainActivity,
 * logs in through the login dialog, opens a chat and writes the screen to target/screenshots/chat.png.
 * With real drawing Robolectric never reports a dialog window idle, so this drives the semantics tree
 * directly (as an accessibility service would) instead of through the compose test finders.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp : AppTest() {
  private fun roots(): List<SemanticsNode> {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    val windows = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
    fun owners(view: View): List<RootForTest> =
      (if (view is RootForTest) listOf(view) else emptyList()) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { owners(group.getChildAt(it)) } } ?: emptyList())
    return windows.flatMap(::owners).map { it.semanticsOwner.unmergedRootSemanticsNode }
  }

  private fun find(text: String, exact: Boolean = false): SemanticsNode {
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

  private fun tap(text: String) {
    var node: SemanticsNode? = find(text, exact = true)
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    compose.runOnUiThread { node!!.config[SemanticsActions.OnClick].action!!() }
    settle()
  }

  private fun enter(label: String, text: String) {
    var node: SemanticsNode? = find(label)
    while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
    compose.runOnUiThread { node!!.config[SemanticsActions.SetText].action!!(AnnotatedString(text)) }
    settle()
  }

  @Test
  fun launch() {
    tap(tr("账号登录"))
    enter("http://电脑 IP:17880", gateway.origin)
    enter(tr("账号"), gateway.gateway.account)
    enter(tr("密码"), gateway.gateway.password)
    tap(tr("登录"))
    waitUntil { client.state.value.connected }
    tap(tr("选择会话"))
    tap("Welcome")
    find("Say hello")
    println("Screenshot: " + screenshot("chat").absolutePath)
  }
}
