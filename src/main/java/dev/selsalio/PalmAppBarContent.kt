/*
 * Renders the top bar of the app's screens in Compose, using state captured in the constructor and
 * called like a function. The leading button works in one of two ways. On chat pages it opens the
 * navigation drawer through a coroutine on the supplied scope. On other pages it writes a back
 * destination into the shared page state. The title and the connection subtitle are derived from
 * page.value and ViewState. The engine switcher and the new-chat button appear only while
 * state.current is set. All navigation happens by writing to the shared MutableState values, and
 * reading them here makes the bar recompose when they change.
 */
package dev.selsalio

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.u702165405.selsalio.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Only page, returnPage and enginesOpen are mutable, and the bar both reads and writes them.
 * showRename decides whether the title row is clickable and shows the rename icon, while canRename
 * only enables or disables that click.
 */
internal class PalmAppBarContent(
    private val chatPage: Boolean,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
    private val page: MutableState<String>,
    private val returnPage: MutableState<String>,
    private val state: ViewState,
    private val showNewChat: () -> Unit,
    private val showRename: Boolean,
    private val canRename: Boolean,
    private val renameChat: () -> Unit,
    private val sessionTitle: String,
    private val selected: JSONObject?,
    private val inClaude: Boolean,
    private val enginesOpen: MutableState<Boolean>,
) {
    /**
     * As an operator invoke, a built instance is drawn by calling it directly, as in
     * PalmAppBarContent(...)().
     */
    @Composable
    operator fun invoke() {
        // Status-bar insets and horizontal safe-drawing insets are applied before the 16dp
        // padding, so the content also clears side insets such as cutouts in landscape.
        Column(
            Modifier.statusBarsPadding()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                if (chatPage) {
                    // drawer.open() is a suspend function, so it must run inside a coroutine
                    // launched on the passed scope rather than being called directly from the
                    // click lambda.
                    IconButton({ scope.launch { drawer.open() } }) { menuIcon() }
                } else {
                    IconButton({ page.value = backPage(page, returnPage) }) { backIcon() }
                }
                // weight(1f) gives the title column whatever width the buttons leave, so the
                // trailing buttons keep their size and long text ellipsizes instead.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                    // With showRename false, no clickable modifier is attached at all. With
                    // showRename true and canRename false, the row and its icon still show, but
                    // clicks are disabled.
                    Row(
                        (if (showRename) Modifier.clickable(enabled = canRename, role = Role.Button, onClickLabel = tr("\u91cd\u547d\u540d\u4f1a\u8bdd"), onClick = renameChat) else Modifier),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // For example, page "claude" with a blank Claude title shows "Claude
                        // Code". Any page not listed, such as "sessions", shows "remote-ai" while
                        // no thread is open, and otherwise shows the session title, falling back
                        // to a translated label if that title is blank.
                        val title = when (page.value) {
                            "computers" -> tr("\u8fde\u63a5\u4e0e\u4e3b\u673a")
                            "claude" -> state.claude.title.ifBlank { "Claude Code" }
                            "settings" -> tr("\u8bbe\u7f6e")
                            else -> if (state.thread == null) "remote-ai" else sessionTitle.ifBlank { tr("\u684c\u9762\u4f1a\u8bdd") }
                        }
                        // weight(1f, fill = false) lets the title shrink and ellipsize before it
                        // can push the rename icon out, without stretching a short title.
                        Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                        if (showRename) Icon(painterResource(R.drawable.ic_rename), null, Modifier.size(15.dp), tint = if (canRename) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline)
                    }
                    if (chatPage && state.current != null) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Box(Modifier.size(7.dp).background(if (state.connected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, CircleShape))
                            // optString yields an empty string for a missing key, so takeIf turns
                            // both missing and blank names into null and no stray separator is
                            // added.
                            val projectName = selected?.optString("projectName")?.takeIf { it.isNotBlank() }
                            val connectionLabel = if (inClaude) gatewayConnectionLabel(state) else currentConnectionLabel(state)
                            // For example, projectName "app", host name "pc" and connection label
                            // "LAN" give "app · pc · LAN". Without a project name the result is
                            // "pc · LAN".
                            val connection = listOfNotNull(projectName, state.current.name, connectionLabel).joinToString(" · ")
                            Text(connection, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }

                // The engine switcher shows only on the two engine pages and only while a current
                // host exists.
                if (page.value in listOf("sessions", "claude") && state.current != null) {
                    Box {
                        TextButton({ enginesOpen.value = true }) { PalmAppButtonLabel(page) }
                        // The menu's open flag is the shared enginesOpen state, so both dismissal
                        // and a picked item close it through the same value.
                        DropdownMenu(enginesOpen.value, { enginesOpen.value = false }) { PalmAppEngineMenu(page, enginesOpen) }
                    }
                }
                if (chatPage && state.current != null) {
                    // The button stays visible but is disabled while state.connected is false.
                    IconButton(showNewChat, enabled = state.connected) { newChatIcon() }
                }
            }
        }
    }
}

/**
 * The drawer, back and add icons take their content descriptions from tr.
 */
@Composable
internal fun menuIcon() = Icon(painterResource(R.drawable.ic_drawer), tr("\u6253\u5f00\u4f1a\u8bdd\u5217\u8868"))

@Composable
internal fun backIcon() = Icon(painterResource(R.drawable.ic_arrow_back), tr("\u8fd4\u56de"))

@Composable
internal fun newChatIcon() = Icon(painterResource(R.drawable.ic_add), tr("\u65b0\u5efa\u4f1a\u8bdd"))

// Settings go back to the page they were opened from; other pages go to appBackDestination.
internal fun backPage(page: MutableState<String>, returnPage: MutableState<String>): String =
    if (page.value == "settings") returnPage.value else appBackDestination(page.value)

// The engine button shows the engine on screen.
@Composable
internal fun PalmAppButtonLabel(page: MutableState<String>) =
    Text(if (page.value == "claude") "Claude" else "Codex", maxLines = 1)

// Picking an engine switches between the sessions (Codex) and claude pages and closes the menu.
@Composable
internal fun PalmAppEngineMenu(page: MutableState<String>, enginesOpen: MutableState<Boolean>) {
    DropdownMenuItem(text = { Text("Codex") }, onClick = {
        page.value = "sessions"
        enginesOpen.value = false
    })
    DropdownMenuItem(text = { Text("Claude") }, onClick = {
        page.value = "claude"
        enginesOpen.value = false
    })
}
