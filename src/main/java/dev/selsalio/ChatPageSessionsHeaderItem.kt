/*
 * Renders the header row of the sessions list: a title, an optional new-project button and a
 * button that toggles filtersOpen. The title text depends on grouped. The new-project button
 * appears only when state.projectCreateSupported is true. It clears projectDraft and sets
 * creatingProject, so the caller reacts to those shared states. Every change goes through
 * MutableState holders passed in, and the row keeps no state of its own.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-signature", "ktlint:standard:property-naming")
internal class ChatPageSessionsHeaderItem(
  private val state: ViewState,
  private val projectDraft: MutableState<String>,
  private val creatingProject: MutableState<Boolean>,
  private val filtersOpen: MutableState<Boolean>,
  private val grouped: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    val modifier = Modifier.fillMaxWidth().padding(start = 4.dp)
    Row(
      modifier = modifier,
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      Text(
        text = tr(if (grouped.value) "项目" else "按最近"),
        modifier = Modifier.weight(1f),
        style = MaterialTheme.typography.labelLarge,
      )
      if (state.projectCreateSupported) {
        // When shown, the button is disabled both while disconnected and while pendingFor(state,
        // null) returns anything other than null.
        val connected = state.connected && pendingFor(state, null) == null
        TextButton(
          onClick = {
            projectDraft.value = ""
            creatingProject.value = true
          },
          enabled = connected,
          contentPadding = PaddingValues(horizontal = 6.dp),
        ) {
          Text(tr("新项目"), maxLines = 1)
        }
      }
      TextButton(
        onClick = {
          filtersOpen.value = !filtersOpen.value
        },
        contentPadding = PaddingValues(horizontal = 6.dp),
      ) {
        Text(tr("筛选"), maxLines = 1)
      }
    }
  }
}
