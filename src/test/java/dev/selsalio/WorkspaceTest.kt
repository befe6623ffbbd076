/*
 * Opens the project root from a link in a reply, pages through the notes folder, and opens a
 * Kotlin file to check that its text gets coloured.
 */
package dev.selsalio

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Test

class WorkspaceTest : AppTest() {
  @Test
  fun opensAWorkspaceLinkPagesAFolderAndPreviewsHighlightedSource() {
    loggedIn()
    click(tr("选择会话"))
    click("Welcome")
    waitFor("Say hello")
    // The link target "." is the workspace root, whose listing holds the notes and src folders.
    type("Message", "see [the project](.)")
    clickDescribed("Send")
    waitFor("Done: see the project")
    // The link is a clickable child of the reply text, found in the unmerged tree.
    settle(); compose.onNode(hasClickAction() and hasParent(hasText("Done: see the project", substring = true)), useUnmergedTree = true).performClick()
    click("notes")
    // The gateway lists 60 notes sorted by name, 50 per page, so note-50 is the first entry of the
    // second page.
    waitFor("note-00.txt")
    // The dialog's list is scrolled step by step (performScrollToNode never ends on the manual clock).
    val list = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("note-00.txt"))).fetchSemanticsNode().id
    waitUntil {
      compose.onAllNodesWithText(tr("加载下一页")).fetchSemanticsNodes().isNotEmpty().also { shown ->
        if (!shown) compose.onNode(SemanticsMatcher("list") { it.id == list }).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 600f) }
      }
    }
    // A large scroll brings the load-next-page entry fully into view before it is clicked.
    compose.onNode(SemanticsMatcher("list") { it.id == list }).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 5000f) }
    click(tr("加载下一页"))
    // The next page is appended below, so the list is scrolled until its first entry is composed.
    waitUntil {
      compose.onAllNodesWithText("note-50.txt").fetchSemanticsNodes().isNotEmpty().also { shown ->
        if (!shown) compose.onNode(SemanticsMatcher("list") { it.id == list }).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 600f) }
      }
    }
    click(tr("返回"))
    click("src")
    click("Main.kt")
    // The source view shows numbered lines, coloured once highlighting is done.
    waitUntil {
      // A styled span on the "fun main() {" line shows that highlighting has finished.
      compose.onAllNodesWithText("fun main() {").fetchSemanticsNodes()
        .any { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.spanStyles.isNotEmpty() } }
    }
  }
}
