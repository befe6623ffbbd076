/*
 * Uploads a user-picked content URI as a multipart "file" part to the computer's attachments
 * endpoint for one thread and returns the server's validated JSON reply. The size cap is enforced
 * three times: from the resolver's SIZE column before sending, while streaming the body, and on
 * the reported size in the reply. Callers get the display name and the live Call through callbacks
 * before the blocking execute.
 */
package dev.selsalio

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONObject

const val MAX_ATTACHMENT_SIZE = 20 * 1024 * 1024L

/**
 * Zero is rejected, so empty files fail; 20971520 bytes passes and 20971521 does not.
 */
fun validAttachmentSize(size: Long) = size in 1..MAX_ATTACHMENT_SIZE

/**
 * Status 413 gets its own message; every other status gets the generic one.
 */
fun attachmentUploadFailure(status: Int): String =
    if (status == 413) "服务器拒绝了上传请求（HTTP 413）。请求上限为 20M（含表单头），接近上限时请缩小文件后重试。"
    else "附件上传失败，请检查连接、文件权限及 20 MiB 大小限制。"

fun uploadAttachment(
    http: OkHttpClient,
    resolver: ContentResolver,
    computer: Computer,
    thread: String,
    uri: Uri,
    onName: (String) -> Unit = {},
    onCall: (Call) -> Unit = {},
): JSONObject {
    require(uri.scheme == "content") { "Select a local content file" }
    // Kept when the query returns no row, no name column or a null name.
    var name = "clipboard.png"
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { item ->
        if (item.moveToFirst()) {
            item.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let { name = item.getString(it) ?: name }
            // When the provider reports no size, the only size check is the count taken while
            // streaming.
            item.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !item.isNull(it) }?.let { require(validAttachmentSize(item.getLong(it))) { "File size rejected" } }
        }
    }
    // Only the callback's copy is cut to 240 characters; the multipart part uses the full name.
    onName(name.take(240))
    val body = object : RequestBody() {
        override fun contentType() = "application/octet-stream".toMediaType()
        // Bytes are counted as they are written, so an oversized or empty stream aborts the
        // request with an IOException.
        override fun writeTo(sink: BufferedSink) {
            var size = 0L
            resolver.openInputStream(uri)?.use { input ->
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    size += count
                    if (size > MAX_ATTACHMENT_SIZE) throw IOException("File too large")
                    sink.write(buffer, 0, count)
                }
                if (size == 0L) throw IOException("Empty file")
            } ?: throw IOException("File unavailable")
        }
    }
    val url = "${computer.origin}/api/v1/attachments?thread=${URLEncoder.encode(thread, "UTF-8")}"
    val request = Request.Builder().url(url).header("Origin", computer.origin)
        .header("Authorization", "Bearer ${computer.token}")
        .post(MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", name, body).build()).build()
    // The derived client gets 65-second call and read timeouts without changing the shared client.
    val call = http.newBuilder().callTimeout(65, TimeUnit.SECONDS)
        .readTimeout(65, TimeUnit.SECONDS).build().newCall(request)
    // Exposed before execute so the caller can cancel the blocking upload.
    onCall(call)
    call.execute().use { response ->
        if (response.code != 201) throw AttachmentUploadException(response.code)
        // Read at most one byte past the 16 KiB limit so oversized responses are rejected below.
        val bytes = response.body?.byteStream()?.use { input ->
            ByteArrayOutputStream().also { output ->
                val buffer = ByteArray(1024)
                while (output.size() <= 16 * 1024) {
                    // At 16384 bytes buffered this asks for one byte, so the loop stops at 16385
                    // and the check below fails.
                    val count = input.read(buffer, 0, minOf(buffer.size, 16 * 1024 + 1 - output.size()))
                    if (count < 0) break
                    output.write(buffer, 0, count)
                }
            }.toByteArray()
        } ?: throw IOException("Missing upload response")
        require(bytes.size <= 16 * 1024)
        return JSONObject(String(bytes)).also { body ->
            require(body.getString("id").matches(Regex("[a-f0-9]{64}")))
            require(validAttachmentSize(body.getLong("size")))
        }
    }
}
