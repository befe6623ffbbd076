/*
 * Runs the app's self-update flow: it fetches a remote manifest, downloads the APK into the cache
 * directory, verifies it against the installed app and hands the file to an installer, publishing
 * every step through a StateFlow. Public methods update the state at once and queue blocking work
 * on one worker thread. Each operation takes a generation number, and any later operation bumps
 * it. active() then aborts superseded work with CancellationException, and post() drops its state
 * changes on the main looper. clearCache removes the partial file, the finished APK and its saved
 * manifest together.
 */
package dev.selsalio

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Call

class UpdateManager(context: Context) {
    private val app = context.applicationContext
    /**
     * Holds only the start time of the last check, read back into the initial state.
     */
    private val prefs = app.getSharedPreferences("selsalio-updates", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread runs tasks in submission order, so a clearCache queued after a download only runs
     * once that download task has returned.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val generation = AtomicLong()
    private val transport = UpdateTransport()
    private val directory = File(app.cacheDir, "updates").apply { mkdirs() }
    /**
     * Download bytes land here and are renamed to ready only after validation passes.
     */
    private val partial = File(directory, "incoming.apk.part")
    private val ready = File(directory, "selsalio-update.apk")
    /**
     * Records the manifest the ready APK was verified against; a restore needs both files.
     */
    private val metadata = File(directory, "manifest.json")
    private val mutable = MutableStateFlow(UpdateState(lastChecked = prefs.getLong("last-check", 0L)))
    val state: StateFlow<UpdateState> = mutable.asStateFlow()
    /**
     * Set by transport callbacks on the worker and read by cancel() on another thread, hence
     * volatile.
     */
    @Volatile private var call: Call? = null

    init {
        // Reads the generation without bumping it, so any check or download started before this
        // restore finishes makes its post a no-op.
        val current = generation.get()
        worker.execute {
            partial.delete()
            try {
                // A modification time in the future gives a negative age and also fails the range;
                // throwing sends every rejection to the same cleanup.
                if (!ready.exists() || !metadata.exists() || System.currentTimeMillis() - ready.lastModified() !in 0L..UPDATE_CACHE_MS) {
                    throw IllegalStateException()
                }
                val manifest = parseUpdateManifest(metadata.readText(), app.packageName)
                // Re-verifies the file and the package identity, since the cache persists between
                // runs.
                validate(ready, manifest)
                post(current) { it.copy(phase = UpdatePhase.READY, manifest = manifest) }
            } catch (_: Exception) {
                clearCache()
            }
        }
    }

    fun foreground() {
        // A cached APK survives app switches until it is older than a day.
        if (mutable.value.phase == UpdatePhase.READY && System.currentTimeMillis() - ready.lastModified() !in 0L..UPDATE_CACHE_MS) {
            generation.incrementAndGet()
            mutable.value = mutable.value.copy(phase = UpdatePhase.IDLE, manifest = null)
            worker.execute { clearCache() }
        }
        // Non-manual, so shouldAutoCheck may skip it based on the stored time.
        check(false)
    }

    fun check(manual: Boolean = true) {
        val before = mutable.value
        // READY, AVAILABLE, CURRENT and ERROR may start a new check.
        if (before.phase == UpdatePhase.CHECKING || before.phase == UpdatePhase.DOWNLOADING) return
        val now = System.currentTimeMillis()
        if (!manual && !shouldAutoCheck(now, before.lastChecked)) return
        val current = generation.incrementAndGet()
        // The generation is already bumped here, so even if saving fails, pending posts from
        // earlier work are dropped.
        if (!prefs.edit().putLong("last-check", now).commit()) {
            mutable.value = before.copy(phase = UpdatePhase.ERROR, message = "无法保存检查时间，请稍后重试")
            return
        }
        mutable.value = before.copy(
            phase = UpdatePhase.CHECKING, lastChecked = now, message = null
        )
        worker.execute {
            try {
                val manifest = transport.manifest(app.packageName) { call = it; active(current) }
                active(current)
                val newer = isNewerVersion(manifest.versionCode.toLong(), installed().versionCode)
                // Data class equality compares every manifest field: a server manifest with the
                // same versionCode but a different sha256 fails this test and the cache is
                // deleted.
                val cacheMatches = newer && ready.exists() && metadata.exists() &&
                    System.currentTimeMillis() - ready.lastModified() in 0L..UPDATE_CACHE_MS &&
                    parseUpdateManifest(metadata.readText(), app.packageName) == manifest
                // A validation failure throws into the catch below; otherwise any non-matching
                // cache is removed, even when no newer version exists.
                if (cacheMatches) validate(ready, manifest)
                else clearCache()
                // cacheMatches implies newer, so it must be tested first.
                val next = when {
                    cacheMatches -> UpdatePhase.READY
                    newer -> UpdatePhase.AVAILABLE
                    else -> UpdatePhase.CURRENT
                }
                post(current) {
                    it.copy(
                        phase = next,
                        manifest = if (newer) manifest else null,
                        downloaded = 0L,
                        message = if (newer) null else "当前已是最新版本"
                    )
                }
            } catch (error: Exception) {
                // A check started from READY stays READY if the APK is still fresh, so a network
                // failure does not discard a verified download.
                val keepReady = before.phase == UpdatePhase.READY && ready.exists() &&
                    System.currentTimeMillis() - ready.lastModified() in 0L..UPDATE_CACHE_MS
                if (!keepReady && before.phase == UpdatePhase.READY) clearCache()
                if (keepReady) post(current) {
                    it.copy(phase = UpdatePhase.READY, message = "检查更新失败；已校验的下载仍可安装")
                } else fail(current, error)
            }
        }
    }

    /**
     * fail keeps the manifest, so a retry also works from ERROR.
     */
    fun download() {
        val before = mutable.value
        val manifest = before.manifest ?: return
        if (before.phase == UpdatePhase.CHECKING || before.phase == UpdatePhase.DOWNLOADING ||
            before.phase == UpdatePhase.READY) return
        val current = generation.incrementAndGet()
        mutable.value = before.copy(
            phase = UpdatePhase.DOWNLOADING, downloaded = 0L, message = null
        )
        worker.execute {
            try {
                // Starts from an empty partial file and drops any earlier finished APK.
                clearCache()
                var lastPost = 0L
                transport.download(
                    manifest, partial,
                    { call = it; active(current) }, { active(current) }
                ) { value ->
                    val now = System.nanoTime()
                    // The final post when value reaches manifest.size lets the UI show the full
                    // size even inside the throttle window.
                    if (now - lastPost >= 100_000_000L || value == manifest.size) { // about 10 Hz
                        lastPost = now
                        post(current) { it.copy(downloaded = value) }
                    }
                }
                // Only a file that passed validation is ever renamed into ready.
                validate(partial, manifest)
                active(current)
                if (!partial.renameTo(ready)) error("无法保存更新缓存")
                metadata.writeText(manifest.json())
                // A cancel during the metadata write lands in the catch, which deletes the
                // finished download.
                active(current)
                // The notification sits inside the post, so it only appears if no newer operation
                // has begun.
                post(current) {
                    localNotification(
                        app, "updates", 3, "更新已下载",
                        "SelsaLio ${manifest.version} 已校验，点击进入设置安装。", true
                    )
                    it.copy(phase = UpdatePhase.READY, downloaded = manifest.size)
                }
            } catch (error: Exception) { clearCache(); fail(current, error) }
        }
    }

    fun cancel() {
        if (mutable.value.phase != UpdatePhase.DOWNLOADING) return
        // Bumping first makes the worker's next active() throw before the call is aborted.
        generation.incrementAndGet(); call?.cancel(); mutable.value = mutable.value.copy(
            phase = UpdatePhase.AVAILABLE, downloaded = 0L, message = "下载已取消；可随时重新下载"
        ); worker.execute { clearCache() }
    }

    fun installError(message: String) { mutable.value = mutable.value.copy(message = message) }

    /**
     * Callback runs once: synchronously when nothing is READY, otherwise on the main thread after
     * re-verifying the APK.
     */
    fun forInstall(result: (File?) -> Unit) {
        val state = mutable.value
        val manifest = state.manifest
        if (manifest == null) { result(null); return }
        if (state.phase != UpdatePhase.READY) { result(null); return }
        // Not bumped, so installing supersedes nothing, but a later check, download or cancel
        // turns the result into null.
        val current = generation.get()
        worker.execute {
            try {
                require(System.currentTimeMillis() - ready.lastModified() in 0L..UPDATE_CACHE_MS) { "更新缓存已过期，请重新下载" }
                validate(ready, manifest)
                active(current)
                // Generation is re-checked on the main thread because a new operation may start
                // between active() and this post.
                main.post { result(ready.takeIf { generation.get() == current }) }
            } catch (error: Exception) {
                // A check started meanwhile only supersedes this install; the verified APK stays.
                if (error !is CancellationException) clearCache()
                fail(current, error); main.post { result(null) }
            }
        }
    }

    /**
     * Signer certificates become a set of SHA-256 digests; missing signing data gives an empty
     * set.
     */
    private fun identity(info: PackageInfo): ApkIdentity {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else @Suppress("DEPRECATION") info.signatures
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
        return ApkIdentity(
            info.packageName, info.versionName.orEmpty(), code,
            signers.orEmpty().map { sha256(it.toByteArray()) }.toSet()
        )
    }

    /**
     * The flag matches the signer field identity() reads on each API level.
     */
    private fun flags() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    private fun installed() = identity(app.packageManager.getPackageInfo(app.packageName, flags()))

    /**
     * File-level checks come first, then the package parsed from the archive is compared with the
     * manifest and the installed app.
     */
    private fun validate(file: File, manifest: UpdateManifest) {
        verifyUpdateFile(file, manifest)
        val archive = app.packageManager.getPackageArchiveInfo(file.absolutePath, flags())
            ?: error("系统无法验证此 APK")
        verifyApkIdentity(manifest, installed(), identity(archive))
    }

    private fun active(value: Long) { if (generation.get() != value) throw CancellationException() }
    /**
     * change is applied to the state current when the post runs, not to a snapshot.
     */
    private fun post(value: Long, change: (UpdateState) -> UpdateState) {
        main.post { if (generation.get() == value) mutable.value = change(mutable.value) }
    }
    private fun fail(value: Long, error: Exception) {
        // Superseded work ends silently without touching the state.
        if (error is CancellationException) return
        val message = when (error) {
            is IOException -> "网络不可用或请求超时，请检查网络后重试"
            else -> error.message ?: "更新验证失败，请重新检查"
        }
        post(value) {
            it.copy(phase = UpdatePhase.ERROR, downloaded = 0L, message = message)
        }
    }
    private fun clearCache() { partial.delete(); ready.delete(); metadata.delete() }
}
