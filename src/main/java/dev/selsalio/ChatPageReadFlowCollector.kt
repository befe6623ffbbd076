/*
 * Passes each emitted boolean straight to the client's markRead call.
 */
package dev.selsalio

import kotlinx.coroutines.flow.FlowCollector

class ChatPageReadFlowCollector(private val client: BridgeClient) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        client.markRead(value)
    }
}
