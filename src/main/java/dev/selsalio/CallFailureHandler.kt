/*
 * For any cause, posts removal of id from client.calls onto client.main.
 */
package dev.selsalio

internal class CallFailureHandler(
    private val client: BridgeClient,
    private val id: String
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) { client.main.post(CallCleanup(client, id)) }
}
