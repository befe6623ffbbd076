/*
 * Resumes the waiting coroutine with the reply event, and ignores replies once the continuation is
 * no longer active.
 */
package dev.selsalio

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import org.json.JSONObject

internal class CallReplyHandler(
    private val continuation: CancellableContinuation<JSONObject>
) : (JSONObject) -> Unit {
    override fun invoke(event: JSONObject) {
        if (continuation.isActive) continuation.resume(event)
    }
}
