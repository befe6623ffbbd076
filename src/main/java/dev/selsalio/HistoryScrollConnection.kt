/*
 * Watches user drags and flings on a history list and asks the bridge client for another page of
 * turns when the list reaches either edge. Drags mark the user as scrolling, and drags with
 * positive y stop following the latest item. Each request clears the armed flag, so another waits
 * until the flag is set true again.
 */
package dev.selsalio

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

class HistoryScrollConnection(
  private val list: LazyListState,
  private val client: BridgeClient,
  private val currentState: State<ViewState>,
  private val historyEdgeArmed: MutableState<Boolean>,
  private val userScrolling: MutableState<Boolean>,
  private val followLatest: MutableState<Boolean>,
) : NestedScrollConnection {
  // Requests the previous (direction > 0) or next (direction < 0) history page once the list nears an edge.
  fun loadAtEdge(direction: Float) {
    val current = currentState.value
    // Uses the loaded page if present, else the index; if both are null nothing loads.
    val page = current.historyPage ?: current.historyIndex
    if (!historyEdgeArmed.value || !current.connected || current.historyLoading || page == null) return
    when {
      direction > 0f && list.firstVisibleItemIndex < 11 && page.optInt("offset") > 0 -> {
        historyEdgeArmed.value = false
        // Steps back 20 but not below zero, e.g. offset 45 requests 25 and offset 12 requests 0.
        client.history(null, (page.optInt("offset") - 20).coerceAtLeast(0), append = true)
      }
      direction < 0f && !list.canScrollForward && current.historyPage?.optBoolean("hasMore") == true -> {
        historyEdgeArmed.value = false
        // Continues after the shown turns, e.g. offset 40 with 20 turns requests 60.
        val next = page.optInt("offset") + page.optJSONArray("turns").objects().size
        client.history(null, next, append = true)
      }
    }
  }

  override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
    if (source == NestedScrollSource.UserInput) {
      userScrolling.value = true
      if (available.y > 0f) followLatest.value = false
      loadAtEdge(available.y)
    }
    // Consumes nothing, so the list still scrolls by the full amount.
    return Offset.Zero
  }

  override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
    // Uses the leftover fling velocity's sign to pick the edge.
    loadAtEdge(available.y)
    return Velocity.Zero
  }
}
