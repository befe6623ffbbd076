/*
 * Downloads one media file for a message through media.read by posting thread, turn, item and id
 * as JSON to the chat endpoint named by kind. valid goes along with the request so it can be
 * rechecked later, and the block returns a MediaResponse.
 */
package dev.selsalio

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun BridgeClient.readMediaBytes(
    id: String,
    source: ViewState,
    message: Message,
    kind: String
): ByteArray {
    val valid = {
        composerSourceMatches(source, mutable.value) && mutable.value.connected && !mutable.value.cached
    }
    // id must be 64 lowercase hex characters and the view must be valid, otherwise require throws
    // IllegalArgumentException.
    require(valid() && id.matches(Regex("[a-f0-9]{64}"))) { "Reconnect to the original chat" }
    val current = source.current!!
    val thread = source.thread!!
    // Example: turn t1 with message id t1:i9 gives item i9.
    val item = message.id.removePrefix(message.turn + ":")
    return media.read(
        readingScope(current),
        kind,
        thread,
        message.turn,
        item,
        id,
        valid
    ) { revision ->
        val body = JSONObject().put("thread", thread).put("turn", message.turn)
            .put("item", item).put(kind, id).toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(current.origin + "/api/v1/chat/$kind").header("Origin", current.origin)
            .header("Authorization", "Bearer ${current.token}").post(body)
            .apply { revision?.let { header("X-SelsaLio-Revision", it) } }.build()
        // Image reads get a 30 second call timeout and other kinds get 60 seconds.
        client.newBuilder()
            .callTimeout(if (kind == "image") 30L else 60L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS).build()
            .newCall(request).execute().use { response ->
                val bytes = if (response.code == 200) {
                    // A 200 response with no body throws; any other status yields empty bytes.
                    response.body?.byteStream()
                        ?.use(::returnedFileBytes)
                        ?: throw IllegalStateException("File unavailable")
                } else ByteArray(0)
                MediaResponse(
                    response.code, bytes, response.header("Content-Type").orEmpty(),
                    response.header("ETag").orEmpty()
                )
            }
    }
}
