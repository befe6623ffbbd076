/*
 * Runnable that removes the entry for id from client.calls.
 */
package dev.selsalio

internal class CallCleanup(
    private val client: BridgeClient,
    private val id: String
) : Runnable {
    override fun run() { client.calls.remove(id) }
}
