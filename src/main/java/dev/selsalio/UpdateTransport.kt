/*
 * Fetches an update manifest and streams the APK it names into a partial file, using one OkHttp
 * client. Both entry points go through response, which builds each request, passes every Call to
 * onCall before running it, and refuses compressed bodies. manifest reads a size-bounded body and
 * parses it for the package. download copies the body with size checks and progress callbacks,
 * then verifies the file, deleting it on any exception.
 */
package dev.selsalio

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class UpdateTransport(
    private val client: OkHttpClient = updateHttpClient()
) {
    // Follows at most three redirects, and only for APK downloads.
    private fun response(
        url: String,
        download: Boolean,
        onCall: (Call) -> Unit,
        active: () -> Unit = {}
    ): Response {
        var current = url
        // hop runs 0 to 3: the first request plus up to three redirects. A redirect seen on hop 3
        // throws inside the loop.
        repeat(4) { hop ->
            active()
            val call = client.newCall(Request.Builder()
                .url(current)
                .header(
                    "Accept",
                    if (download) "application/octet-stream" else "application/json"
                )
                .header("Accept-Encoding", "identity")
                .build())
            // Only manifest requests get a 30-second whole-call timeout here. Downloads set no
            // call timeout.
            if (!download) call.timeout().timeout(30L, TimeUnit.SECONDS)
            // onCall gets each call before it executes, including the call for every redirect hop.
            onCall(call)
            var result: Response? = null
            try {
                result = call.execute()
                // Any non-redirect status, errors included, is returned, and callers check it for
                // 200.
                if (result.code !in intArrayOf(301, 302, 303, 307, 308)) {
                    val encoding = result.header("Content-Encoding")
                    if (encoding != null && encoding != "identity") {
                        throw IOException("更新响应压缩方式不受支持")
                    }
                    return result
                }
                // Manifest fetches never follow redirects, and downloads stop after three.
                if (!download || hop == 3) {
                    throw IOException("更新重定向次数或来源不受信任")
                }
                // Errors from updateRedirectUrl with IllegalArgumentException are rethrown as
                // IOException, so callers see one failure type.
                current = try {
                    updateRedirectUrl(
                        current,
                        result.header("Location") ?: throw IOException("更新跳转地址缺失")
                    )
                } catch (e: IllegalArgumentException) {
                    throw IOException("更新跳转不受信任")
                }
                // The redirect response is closed before the next hop. Clearing result keeps the
                // catch below from closing it a second time.
                result.close()
                result = null
            } catch (e: Throwable) {
                // Closes any response that was not returned, then rethrows the original error.
                result?.close()
                throw e
            }
        }
        throw IOException("更新重定向次数过多")
    }

    fun manifest(
        packageName: String,
        onCall: (Call) -> Unit = {}
    ): UpdateManifest = response(updateManifestUrl(packageName), false, onCall).use { res ->
        if (res.code != 200) throw IOException(res.code.toString())
        val body = res.body ?: throw IOException("更新清单为空")
        // An unknown length (-1) passes this check. readBounded still limits what is actually
        // read.
        require(body.contentLength() <= MAX_MANIFEST_BYTES) { "更新清单过大" }
        val text = body.byteStream().use { readBounded(it,
            MAX_MANIFEST_BYTES
        ).decodeToString() }
        parseUpdateManifest(text, packageName)
    }

    fun download(
        manifest: UpdateManifest,
        partial: File,
        onCall: (Call) -> Unit = {},
        active: () -> Unit = {},
        progress: (Long) -> Unit = {}
    ) {
        try {
            response(updateApkUrl(manifest.apk), true, onCall, active).use { res ->
                if (res.code != 200) throw IOException(res.code.toString())
                val body = res.body ?: throw IOException("")
                val length = body.contentLength()
                // An unknown length is allowed. Otherwise the length must equal the size the
                // manifest declares.
                require(length == -1L || length == manifest.size) { "APK 响应大小不匹配" }
                body.byteStream().use { input ->
                    FileOutputStream(partial).use { output ->
                        val buffer = ByteArray(32768)
                        var read = 0L
                        while (true) {
                            active()
                            val count = input.read(buffer)
                            if (count < 0) break
                            read += count
                            // The running total is checked before writing, so an overflowing chunk
                            // is never written. With size 1000, reads of 800 then 300 give 1100
                            // and fail.
                            require(read <= manifest.size && read <= MAX_APK_BYTES) { "APK 超出声明大小" }
                            output.write(buffer, 0, count)
                            progress(read)
                        }
                    }
                }
            }
            active()
            // Verification runs only after both streams are closed.
            verifyUpdateFile(partial, manifest, active)
        } catch (e: Exception) {
            // Any exception, including a failed require or a failed verification, removes the
            // partial file before rethrowing.
            partial.delete()
            throw e
        }
    }
}
