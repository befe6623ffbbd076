/*
 * Renders one lazy-list row with a label for the current project selection and a button that
 * resets the filters. The label is the name of the state.projects entry whose id matches
 * state.project. When no entry matches, it shows one of two fixed texts, chosen by whether
 * state.project is "none". The button writes reset values into the three MutableState holders
 * shared with the caller, then calls sessionsPageFilter with matching empty arguments.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-signature", "ktlint:standard:property-naming")
internal class ChatPageSessionsFilterItem(
  private val state: ViewState,
  private val search: MutableState<String>,
  private val unreadOnly: MutableState<Boolean>,
  private val showProjects: MutableState<Boolean>,
  private val claudeMode: Boolean,
  private val client: BridgeClient,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    val modifier = Modifier.fillMaxWidth().padding(start = 6.dp)
    Row(
      modifier = modifier,
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      // The entry of state.projects whose id equals state.project. An id that matches
      // no entry yields null here.
      val selectedProject = state.projects.firstOrNull {
        it.optString("id") == state.project
      }
      // For example, if state.project is "none" and no entry has that id, the first text is shown;
      // any other unmatched id, even an empty one, shows the second.
      val label = selectedProject?.optString("name")
        ?: if (state.project == "none") tr("无项目") else tr("按项目")
      Text(
        text = label,
        modifier = Modifier.weight(1f),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
      TextButton(
        onClick = {
          onClearFilters(search, unreadOnly, showProjects, state, claudeMode, client)
        },
      ) {
        Text(tr("清空筛选"), maxLines = 1)
      }
    }
  }

/**
 * Clears the search text and the unread and project toggles, then re-runs the filter.
 */
  private fun onClearFilters(search: MutableState<String>, unreadOnly: MutableState<Boolean>, showProjects: MutableState<Boolean>, state: ViewState, claudeMode: Boolean, client: BridgeClient) {
    search.value = ""
    unreadOnly.value = false
    showProjects.value = false
    // The empty search, false and empty string passed here match the values just written above, so
    // the shared state and the filter call agree.
    sessionsPageFilter(state, claudeMode, client, "", false, "")
  }
}
