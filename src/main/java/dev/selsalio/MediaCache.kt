/*
 * Caches fetched media on disk as sealed entries, keyed by a scope plus a SHA-256 digest of the
 * request fields, and revalidates them through the caller's fetch function. read runs one shared
 * FutureTask per generation and key. The task loads any saved entry, passes its revision to fetch,
 * then either returns the cached bytes on 204 or verifies and stores fresh bytes. A generation
 * counter, bumped by clear, makes tasks fail after fetching and makes save drop writes begun
 * before the bump.
 */
package dev.selsalio

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray

internal class MediaCache(private val folder: File, private val seal: (String, ByteArray) -> ByteArray, private val unseal: (String, ByteArray) -> ByteArray, private val now: () -> Long = System::currentTimeMillis) {
    /**
     * Only files matching this pattern are read, pruned or cleared, so temporary .part files and
     * foreign files are left alone by files().
     */
    private val names = Regex("[a-f0-9]{64}-[a-f0-9]{64}\\.bin")
    private val generations = AtomicInteger()
    /**
     * Keyed by "generation:key", so a read started after clear never joins a task from the
     * previous generation.
     */
    private val pending = ConcurrentHashMap<String, FutureTask<ByteArray>>()
    /**
     * At most two tasks fetch at once; callers waiting on a shared task hold no permit.
     */
    private val transfers = Semaphore(2)
    // Drop temporary files left over from interrupted writes
    init { folder.listFiles()?.filter { it.name.startsWith("media-") && it.name.endsWith(".part") && it.canonicalFile.parentFile == folder.canonicalFile }?.forEach { it.delete() } }
    private fun digest(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun files() = folder.listFiles()?.filter { names.matches(it.name) && it.isFile && it.canonicalFile.parentFile == folder.canonicalFile }.orEmpty()
    /**
     * The generation bump comes first so any save already under way returns without writing. A
     * null scope removes every entry; a delete that fails while the file still exists throws.
     */
    @Synchronized fun clear(scope: String? = null) {
        generations.incrementAndGet(); pending.clear()
        files().filter { scope == null || it.name.startsWith("$scope-") }.forEach { if (!it.delete() && it.exists()) error("Cache removal failed") }
    }
    // Entry layout after unsealing: revision line, mime line, then the body
    @Synchronized private fun saved(key: String): MediaResponse? {
        val file = File(folder, "$key.bin"); return try {
            if (!file.isFile) return null
            // Allows 1024 bytes of header and sealing overhead above maximum; a negative age
            // (future timestamp) also fails, and the catch deletes the file.
            require(file.canonicalFile.parentFile == folder.canonicalFile && file.length() in 1..(maximum + 1024L) && now() - file.lastModified() in 0..lifetime)
            // The revision line must be 1 to 100 bytes; with the first newline at 71, the second
            // is searched in bytes 72 to 199.
            val raw = unseal(key, file.readBytes()); val first = raw.indexOf('\n'.code.toByte()); require(first in 1..100)
            val second = ((first + 1) until minOf(raw.size, 200)).firstOrNull { raw[it] == '\n'.code.toByte() } ?: error("Invalid media cache")
            val revision = String(raw, 0, first, Charsets.US_ASCII); val mime = String(raw, first + 1, second - first - 1, Charsets.US_ASCII); val body = raw.copyOfRange(second + 1, raw.size)
            // A body whose digest differs from its stored revision is treated as corrupt and
            // deleted by the catch.
            require(body.size <= maximum && revision == mediaRevision(body)); MediaResponse(200, body, mime, revision)
        } catch (e: Exception) { file.delete(); null }
    }
    @Synchronized private fun save(key: String, response: MediaResponse, generation: Int) {
        if (generations.get() != generation) return
        // Any exception just leaves the response uncached, and finally removes the temp file if
        // the move never happened.
        var part: File? = null
        try { folder.mkdirs(); val target = File(folder, "$key.bin"); require(target.canonicalFile.parentFile == folder.canonicalFile)
            val temp = File.createTempFile("media-", ".part", folder); part = temp
            temp.writeBytes(seal(key, (response.revision + "\n" + response.mime + "\n").toByteArray(Charsets.US_ASCII) + response.bytes))
            // The atomic rename keeps a half-written entry from ever appearing under its final
            // name.
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); target.setLastModified(now())
            // Keep only the 24 newest entries, at most 64 MiB in total and none past their lifetime
            var size = 0L; files().sortedByDescending { it.lastModified() }.forEachIndexed { index, item -> size += item.length(); if (index >= 24 || size > 64L*1024*1024 || now() - item.lastModified() !in 0..lifetime) item.delete() }
        } catch (e: Exception) { } finally { part?.delete() }
    }
    fun read(scope: String, kind: String, thread: String, turn: String, item: String, id: String, valid: () -> Boolean, fetch: (String?) -> MediaResponse): ByteArray {
        require(scope.matches(Regex("[a-f0-9]{64}")) && kind in listOf("image", "file"))
        // JSON-encoding the fields keeps ids containing separators from colliding; current is
        // rechecked after each blocking step.
        val generation = generations.get(); val key = "$scope-${digest(JSONArray(listOf(kind, thread, turn, item, id)).toString())}"; val activeKey = "$generation:$key"; val current = { generations.get() == generation && valid() }; require(current()) { "Reading target changed" }
        val task = FutureTask<ByteArray> {
            transfers.acquire()
            try {
            val cached = saved(key)
            if (!current()) throw IllegalArgumentException("Reading target changed")
            val response = fetch(cached?.revision)
            if (!current()) throw IllegalArgumentException("Reading target changed")
            // An authorization failure wipes every entry of this scope.
            if (response.status == 401 || response.status == 403) { clear(scope); throw IllegalStateException("Authorization expired") }
            // 204 means unchanged, so it is only accepted with a cached entry of the same revision
            // and an allowed type.
            if (response.status == 204) { require(cached != null && response.revision == cached.revision) { "Cache version rejected" }; require(if (kind == "image") cached.mime in listOf("image/png", "image/jpeg", "image/gif", "image/webp") else cached.mime == "application/octet-stream"); return@FutureTask cached.bytes }
            // The entry is removed and then the next require fails.
            if (response.status == 404) synchronized(this) { File(folder, "$key.bin").delete() }
            require(response.status == 200) { "File unavailable" }
            require(if (kind == "image") response.mime in listOf("image/png", "image/jpeg", "image/gif", "image/webp") else response.mime == "application/octet-stream")
            require(response.bytes.size <= maximum && !(kind == "image" && response.bytes.isEmpty())) { "File exceeds download limit" }
            // An empty revision means the bytes are returned but never cached.
            if (response.revision.isNotEmpty()) { require(response.revision == mediaRevision(response.bytes)) { "Media integrity check failed" }; save(key, response, generation) }
            response.bytes
            } finally { transfers.release() }
        }
        // Concurrent reads of the same entry share one transfer
        val operation = pending.putIfAbsent(activeKey, task) ?: task.also { it.run() }
        // remove(activeKey, operation) leaves a newer task under the same key untouched; the
        // task's own exception is rethrown unwrapped.
        try { return operation.get().also { require(current()) { "Reading target changed" } } } catch (error: ExecutionException) { throw error.cause ?: error } finally { pending.remove(activeKey, operation) }
    }
    /**
     * 20 MiB body limit; 7 days in milliseconds.
     */
    private val maximum = 20 * 1024 * 1024; private val lifetime = 7 * 86_400_000L
}

internal fun mediaRevision(bytes: ByteArray) =
    "\"sha256-" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } + "\""
