package dev.selsalio

import org.json.JSONObject

/**
 * One render of the open conversation, with the snapshot and history page it was made from so a
 * stale render can be told apart.
 */
data class RenderedConversation(
    val messages: List<Message> = emptyList(),
    val timings: Map<String, TurnTiming> = emptyMap(),
    val footerIndices: Set<Int> = emptySet(),
    val sourceSnapshot: JSONObject? = null,
    val sourcePage: JSONObject? = null,
    val reasoningByTurn: Map<String, List<Message>> = emptyMap(),
    val lastVisibleIndex: Map<String, Int> = emptyMap(),
    val active: Map<String, Message> = emptyMap(),
    val commands: Map<String, List<Message>> = emptyMap(),
)

internal fun renderConversation(state: ViewState): RenderedConversation =
    renderConversationData(state.historyPage, state.snapshot)
