package dev.selsalio

internal class UsageCallFailureHandler(
    private val client: BridgeClient,
    private val id: String
) : (Throwable?) -> Unit {
    /**
     * Any failure only posts the call-entry cleanup to client.main.
     */
    override fun invoke(it: Throwable?) { client.main.post(UsageCallCleanup(client, id)) }
}
