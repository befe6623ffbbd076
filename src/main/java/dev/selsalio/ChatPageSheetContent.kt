/*
 * Sheet body with a title and a list of process messages. The title shows a commands heading or a
 * thinking-summary heading, depending on showCommands. Below it, a height-capped lazy column draws
 * each message with ItemContent.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChatPageSheetContent(
    private val processItems: List<Message>,
    private val client: BridgeClient,
    private val state: ViewState,
    private val showCommands: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(tr(if (showCommands.value) "命令" else "思考摘要"), modifier = Modifier, style = MaterialTheme.typography.titleLarge)
            // The builder lambda is remembered against the list, client, view state and state
            // holder. It is rebuilt when one of these changes, not when only the value inside
            // showCommands changes.
            val content: LazyListScope.() -> Unit = remember(processItems, client, state, showCommands) {
                {
                    // Row keys are message ids, so ids must be unique within processItems or the
                    // lazy list fails. A null contentType puts every row in one reuse pool.
                    items(
                        count = processItems.size,
                        key = { index -> processItems[index].id },
                        contentType = { null },
                        itemContent = ItemContent(processItems, client, state, showCommands),
                    )
                }
            }
            // The 520dp height cap keeps a long message list scrolling inside the sheet instead of
            // stretching the sheet.
            LazyColumn(modifier = Modifier.heightIn(max = 520.dp), contentPadding = PaddingValues(top = 12.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start, userScrollEnabled = true, reverseLayout = false, content = content)
        }
    }
}
