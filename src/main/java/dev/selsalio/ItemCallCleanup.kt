/*
 * Runnable that removes the entry for call from client.calls.
 */
package dev.selsalio

internal class ItemCallCleanup(
    private val client: BridgeClient,
    private val call: String
) : Runnable {
    override fun run() { client.calls.remove(call) }
}
