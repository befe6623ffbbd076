/*
 * Draws the new-chat entry of the session list as a large-shaped Surface with a faint
 * primary-coloured border, and fills it with SessionsNewChatSection built from every value the
 * class holds.
 */
package dev.selsalio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import org.json.JSONObject

internal class SessionsPageItemSurface(
    private val newChatTitle: MutableState<String>,
    private val state: ViewState,
    private val claudeMode: Boolean,
    private val newChatOptions: JSONObject?,
    private val newChatDefaults: JSONObject,
    private val inheritNewChat: MutableState<Boolean>,
    private val confirmNewChatFullAccess: MutableState<Boolean>,
    private val newProject: MutableState<String>,
    private val orderedProjects: List<JSONObject>,
    private val client: BridgeClient,
    private val creating: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Surface(
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)),
            content = { SessionsNewChatSection(newChatTitle, state, claudeMode, newChatOptions, newChatDefaults, inheritNewChat, confirmNewChatFullAccess, newProject, orderedProjects, client, creating)() }
        )
    }
}
