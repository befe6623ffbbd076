/*
 * Lays out a chat page as one full-size column: header, a running-turn timer, the scrollable
 * message history, a height-capped notice area and a footer. ChatPageBody receives all data and
 * shared state from its caller, and invoke draws it inside a BoxWithConstraintsScope so the notice
 * cap can follow the available height. The message list and the jump-to-latest button share
 * listState, and the button also writes the userScrolling and followLatest flags. Other flags and
 * state holders are passed unchanged into every MessageRow.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; every MutableState it receives is owned by the caller, so writes here
 * are visible wherever those holders are read.
 */
internal class ChatPageBody(
    private val header: @Composable () -> Unit,
    private val state: ViewState,
    private val resumed: Boolean,
    private val footer: @Composable () -> Unit,
    private val historyScroll: NestedScrollConnection,
    private val listState: LazyListState,
    private val messages: List<Message>,
    private val client: BridgeClient,
    private val footerIndices: Set<Int>,
    private val timings: Map<String, TurnTiming>,
    private val atLatest: Boolean,
    private val reply: Message?,
    private val renderedState: MutableState<RenderedConversation>,
    private val activeTurn: String,
    private val showCommandsState: MutableState<Boolean>,
    private val detailTurnState: MutableState<String?>,
    private val awaitingApproval: Boolean,
    private val userScrollingState: MutableState<Boolean>,
    private val followLatestState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val showLatestState: State<Boolean>,
    private val notices: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Notices may use at most 26% of the box height, so 800.dp allows 208.dp and anything
        // taller scrolls inside its own box.
        val noticeMaxHeight = boxScope.maxHeight * 0.26f
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            header()
            // Only the final turn in the snapshot's turns array feeds the timer, and there is no
            // timing when that turn is absent.
            val lastTurn = state.snapshot?.optJSONArray("turns").objects().lastOrNull()
            val lastTiming = lastTurn?.let(::turnTiming)
            // optLong gives 0 when the key is missing, and takeIf turns 0 or any negative value
            // into null, so the timer then has no observation time.
            val runtimeChecked = state.snapshot?.optLong("observedAtMs")?.takeIf { it > 0 }
            // The turn counts as running only when the page is resumed, both connections are up
            // and the runtime status type is exactly "active"; with no snapshot the comparison is
            // null against "active" and so false.
            val thisIsActive = resumed && state.connected && state.desktopConnected &&
                    state.snapshot?.optJSONObject("threadRuntimeStatus")
                        ?.optString("type") == "active"
            RunningTurnTime(lastTiming, runtimeChecked, thisIsActive)
            // weight(1f) gives the history all the height left over after the header, timer,
            // notices and footer.
            Box(Modifier.weight(1f)) {
                LazyColumn(
                    Modifier
                        .fillMaxSize()
                        .nestedScroll(historyScroll),
                    state = listState,
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    if (messages.isEmpty())
                        item("empty") {
                        }
                    item("history-controls") {

                    }
                    // The "message:" prefix keeps message keys apart from the fixed item keys,
                    // which LazyColumn requires to be unique.
                    itemsIndexed(messages, key = { _, message -> "message:" + message.id }) { index, item ->
                        MessageRow(
                            index,
                            item,
                            messages,
                            client,
                            state,
                            footerIndices,
                            timings,
                            atLatest,
                            reply,
                            renderedState,
                            activeTurn,
                            showCommandsState,
                            detailTurnState,
                            awaitingApproval
                        )
                    }
                    // The trailing item is added only when the loaded history page reports hasMore
                    // as true.
                    if (state.historyPage?.optBoolean("hasMore") == true)
                        item("history-next") {
                        }
                }
                // Shown only while showLatestState is true, and disabled while history is loading
                // or when there is neither a snapshot nor a connection.
                if (showLatestState.value) FilledTonalIconButton(
                    {
                        // Jump back to the newest messages and keep following them.
                        userScrollingState.value = false
                        // Both flags are set before jumping, so the list follows new messages
                        // after it arrives.
                        followLatestState.value = true
                        // When a history page is loaded, this calls client.history() rather than
                        // scrolling the current list.
                        if (state.historyPage != null) client.history()
                        else scope.launch {
                            // Targets the last item: 5 items give index 4, and an empty list gives
                            // 0 instead of -1.
                            listState.animateScrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
                        }
                    },
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 8.dp),
                    enabled = !state.historyLoading && (state.snapshot != null || state.connected)
                ) {
                    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = tr("最新"))
                }
            }
            // rememberScrollState lets notices taller than noticeMaxHeight scroll instead of being
            // cut off.
            Box(
                Modifier
                    .heightIn(max = noticeMaxHeight)
                    .verticalScroll(rememberScrollState())
            ) { notices() }
            // The footer is placed last, so it sits below the notices.
            footer()
        }
    }
}
