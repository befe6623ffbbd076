package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

/**
 * One row of the conversation: the message card, and on a turn's last shown row its live step,
 * the links to its reasoning and commands, and (on footer rows) the turn's timing.
 */
@Composable
internal fun MessageRow(
    index: Int,
    item: Message,
    messages: List<Message>,
    client: BridgeClient,
    state: ViewState,
    footerIndices: Set<Int>,
    timings: Map<String, TurnTiming>,
    atLatest: Boolean,
    reply: Message?,
    renderedState: MutableState<RenderedConversation>,
    activeTurn: String,
    showCommandsState: MutableState<Boolean>,
    detailTurnState: MutableState<String?>,
    awaitingApproval: Boolean,
) {
    val rendered = renderedState.value
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        MessageCard(
            item,
            loadBody = { message -> client.itemDetail(state, message) },
            loadImage = { message, image -> client.readMediaBytes(image.id, state, message, "image") },
            loadFile = { message, file -> client.readMediaBytes(file.id, state, message, "file") },
        )
        if (item.turn.isNotBlank() && rendered.lastVisibleIndex[item.turn] == index) {
            if (item.turn == activeTurn) {
                Text(
                    activeStepLabel(rendered.active[item.turn], awaitingApproval),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            val reasoning = rendered.reasoningByTurn[item.turn].orEmpty()
            val commands = rendered.commands[item.turn].orEmpty()
            // Either link opens the process sheet for this turn, showing reasoning or commands.
            if (reasoning.isNotEmpty() || commands.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (reasoning.isNotEmpty()) TextButton(onClick = { showCommandsState.value = false; detailTurnState.value = item.turn }) {
                    Text(tr("思考摘要 · {0}", reasoning.size))
                }
                if (commands.isNotEmpty()) TextButton(onClick = { showCommandsState.value = true; detailTurnState.value = item.turn }) {
                    Text(tr("命令 · {0}", commands.size))
                }
            }
        }
        if (index in footerIndices) CompletedTurnTime(timings[item.turn], client.turnRate(state, item.turn))
    }
}

/** Rows of the process sheet: each reasoning or command item with its detail shown inline. */
internal fun ItemContent(
    processItems: List<Message>,
    client: BridgeClient,
    state: ViewState,
    showCommands: MutableState<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    MessageCard(
        processItems[index],
        loadBody = { message -> client.itemDetail(state, message) },
        loadImage = { message, image -> client.readMediaBytes(image.id, state, message, "image") },
        loadFile = { message, file -> client.readMediaBytes(file.id, state, message, "file") },
        inlineDetail = true,
    )
}
