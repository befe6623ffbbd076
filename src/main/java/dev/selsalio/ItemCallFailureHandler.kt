/*
 * For any cause, posts removal of call from client.calls onto client.main.
 */
package dev.selsalio

internal class ItemCallFailureHandler(
    private val client: BridgeClient,
    private val call: String
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) { client.main.post(ItemCallCleanup(client, call)) }
}
