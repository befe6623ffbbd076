/*
 * Renders a full-width button that flips the shared creating flag on each click; the button is
 * disabled whenever state.connected is false.
 */
package dev.selsalio

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Suppress("ktlint:standard:function-signature", "ktlint:standard:property-naming")
internal class ChatPageSessionsNewChatItem(
  private val state: ViewState,
  private val creating: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    val connected = state.connected
    val modifier = Modifier.fillMaxWidth()
    Button(
      onClick = { creating.value = !creating.value },
      modifier = modifier,
      enabled = connected,
    ) {
      Text(tr("新建"), maxLines = 1)
    }
  }
}
