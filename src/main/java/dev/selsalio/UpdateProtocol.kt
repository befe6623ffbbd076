/*
 * Checks everything the app's self-updater trusts: it parses a JSON update manifest, pins APK
 * download URLs to fixed release paths, vets each redirect hop, and verifies a downloaded file by
 * size, SHA-256 and package identity. parseUpdateManifest calls updateApkUrl and returns an
 * UpdateManifest, and verifyUpdateFile and verifyApkIdentity then check a file against that
 * manifest. updateHttpClient never follows redirects, and updateRedirectUrl accepts only GitHub or
 * release-asset CDN targets. readBounded caps how many bytes a stream may yield. Every check fails
 * by throwing, mostly IllegalArgumentException from require.
 */
package dev.selsalio

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject

internal const val UPDATE_MANIFEST_URL = "https://raw.githubusercontent.com/sampledev/SelsaLio/main/updates/download.json"
internal const val REMOTE_AI_RELEASES = "https://203.0.113.10/selsalio/assets/android"
internal const val REMOTE_AI_PACKAGE = "io.github.sampleowner.selsalio.speed"

/**
 * Only REMOTE_AI_PACKAGE reads its manifest from REMOTE_AI_RELEASES; every other package uses
 * UPDATE_MANIFEST_URL.
 */
internal fun updateManifestUrl(installedPackage: String): String =
    if (installedPackage == REMOTE_AI_PACKAGE) "$REMOTE_AI_RELEASES/download.json" else UPDATE_MANIFEST_URL

internal const val UPDATE_ORIGIN = "https://github.com/sampleowner/SelsaLio"

internal const val UPDATE_RELEASES = "$UPDATE_ORIGIN/releases/download"

/**
 * Six hours in milliseconds; shouldAutoCheck uses it as the minimum gap between automatic checks.
 */
internal const val UPDATE_INTERVAL_MS = 6 * 60 * 60 * 1_000L

internal const val UPDATE_CACHE_MS = 24 * 60 * 60 * 1_000L

/**
 * 64 KiB, compared with the manifest's UTF-8 byte length.
 */
internal const val MAX_MANIFEST_BYTES = 64L * 1024L

/**
 * 128 MiB upper bound on the APK size a manifest may declare.
 */
internal const val MAX_APK_BYTES = 128L * 1024L * 1024L

/**
 * Returns the ASCII form of the URL only for plain https on the default port, with no user info,
 * query, fragment, ".." or percent escapes. URI throws URISyntaxException on malformed input.
 */
fun updateApkUrl(value: String): String {
    val apk = URI(value)
    require(
        apk.scheme == "https" &&
            apk.port == -1 &&
            apk.rawUserInfo == null &&
            apk.rawQuery == null &&
            apk.rawFragment == null &&
            ".." !in value &&
            "%" !in value,
    ) { "更新 APK 地址无效" }
    // The path must match a tagged GitHub release asset, or remote-ai-v<n>.apk under
    // REMOTE_AI_RELEASES with no leading zero, so remote-ai-v7.apk passes and remote-ai-v07.apk
    // fails.
    require(
        (apk.host == "github.com" &&
            apk.rawPath.matches(
                Regex(
                    "/(?:sampleowner|sampledev)/SelsaLio/releases/download/" +
                        "v[0-9]+\\.[0-9]+\\.[0-9]+-build[0-9]+/" +
                        "SelsaLio-[A-Za-z0-9._-]+\\.apk",
                ),
            )) ||
            (value.startsWith("$REMOTE_AI_RELEASES/") &&
                apk.rawPath.matches(Regex("/selsalio/assets/android/remote-ai-v[1-9][0-9]{0,9}\\.apk"))),
    ) { "更新 APK 必须位于固定发布路径下" }
    return apk.toASCIIString()
}

/** GitHub Release 下载跳转只能来自受信任的来源，并指向固定 CDN 或改名后的仓库。 */
internal fun updateRedirectUrl(
    from: String,
    location: String,
): String {
    val source = URI(from)
    require(
        (source.host == "github.com" && runCatching { updateApkUrl(from) }.isSuccess) ||
            source.isUpdateCdn(),
    ) { "更新跳转来源不受信任" }
    require(location.length <= 16 * 1024) { "更新跳转地址过长" }
    // resolve lets a relative Location value work against the source URI.
    val target = source.resolve(location)
    // A source under UPDATE_ORIGIN may only move to the identical URL under the other repository
    // prefix; any other target must pass isUpdateCdn.
    val renamedSource = from.startsWith("$UPDATE_ORIGIN/")
    val renamedTarget = renamedSource &&
        target.toASCIIString() == from.replace("$UPDATE_ORIGIN/", "https://github.com/sampledev/SelsaLio/")
    require(renamedTarget || target.isUpdateCdn()) { "更新跳转不属于此仓库的 GitHub 下载服务" }
    return target.toASCIIString()
}

/**
 * A null raw path gives false, because the match result is compared with true.
 */
private fun URI.isUpdateCdn(): Boolean =
    scheme == "https" &&
        port == -1 &&
        rawUserInfo == null &&
        rawFragment == null &&
        host in
        listOf(
            "release-assets.githubusercontent.com",
            "objects.githubusercontent.com",
        ) &&
        rawPath?.matches(
            Regex(
                "/github-production-release-asset(?:-2e65be)?/" +
                    "1433754725/[A-Za-z0-9-]+",
            ),
        ) == true

@Throws(URISyntaxException::class, JSONException::class)
fun parseUpdateManifest(
    text: String,
    installedPackage: String,
): UpdateManifest {
    require(text.toByteArray(Charsets.UTF_8).size <= MAX_MANIFEST_BYTES) { "更新清单过大" }
    val root = JSONObject(text)

    // root.get throws JSONException when the key is missing.
    fun string(key: String): String {
        val value = root.get(key)
        require(value is String) { "更新清单的 $key 必须是字符串" }
        return value
    }

    // Only Int or Long values pass, so a decimal or any other number type is rejected.
    fun integer(key: String): Long {
        val value = root.get(key)
        require(value is Int || value is Long) { "更新清单的 $key 必须是整数" }
        return (value as Number).toLong()
    }
    val version = string("version")
    val versionCode = integer("versionCode")
    val size = integer("size")
    val packageName = string("package")
    val hash = string("sha256")
    val notes = if (root.has("notes")) string("notes") else ""
    // For the remote-ai package, "1.2.3-remote-ai" passes and "1.2.3" fails. Each numeric part is
    // 0 or up to nine digits with no leading zero.
    val suffix = if (installedPackage == REMOTE_AI_PACKAGE) "-remote-ai" else ""
    require(
        version.endsWith(suffix) &&
            version.removeSuffix(suffix).matches(Regex("(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})")),
    ) { "版本名称无效" }
    // The upper bound keeps versionCode.toInt() below from overflowing.
    require(versionCode in 1L until (1L shl 31)) { "版本号无效" }
    require(size in 1..MAX_APK_BYTES) { "更新 APK 大小超出安全限制" }
    require(packageName == installedPackage) { "更新不属于当前应用" }
    // 64 hex digits; the hash is lowercased on return to match the lowercase hex that
    // verifyUpdateFile computes.
    require(hash.matches(Regex("[0-9a-fA-F]{64}"))) { "更新校验值无效" }
    require(notes.length <= 4_000) { "更新说明过长" }
    val apk = updateApkUrl(string("apk"))
    // For remote-ai, versionCode 45 must give ".../remote-ai-v45.apk".
    val expectedApk =
        if (installedPackage == REMOTE_AI_PACKAGE) {
            "$REMOTE_AI_RELEASES/remote-ai-v$versionCode.apk"
        } else {
            "$UPDATE_RELEASES/v$version-build$versionCode/SelsaLio-$version-build$versionCode-debug.apk"
        }
    // The apk URL must equal the one built from the version fields, e.g. 1.2.3 with code 45 gives
    // ".../v1.2.3-build45/SelsaLio-1.2.3-build45-debug.apk".
    require(apk == expectedApk) { "APK 路径与清单版本不一致" }
    return UpdateManifest(
        version,
        versionCode.toInt(),
        packageName,
        apk,
        size,
        hash.lowercase(Locale.ROOT),
        notes,
    )
}

/**
 * A zero last time means never checked. A clock set back (now < last) gives false until it passes
 * last again.
 */
internal fun shouldAutoCheck(
    now: Long,
    last: Long,
): Boolean = last == 0L || now >= last && now - last >= UPDATE_INTERVAL_MS

internal fun isNewerVersion(
    remote: Long,
    installed: Long,
): Boolean = remote > installed

internal fun verifyApkIdentity(
    manifest: UpdateManifest,
    installed: ApkIdentity,
    archive: ApkIdentity,
) {
    require(
        manifest.packageName == installed.packageName &&
            archive.packageName == installed.packageName,
    ) { "APK 包名不匹配" }
    // Equal codes also fail, which blocks reinstalling the same build.
    require(isNewerVersion(archive.versionCode, installed.versionCode)) { "拒绝降级或重复安装" }
    require(
        archive.versionCode == manifest.versionCode.toLong() &&
            archive.version == manifest.version,
    ) { "APK 版本与清单不一致" }
    // An empty installed certificate set always fails.
    require(installed.certificates.isNotEmpty() && archive.certificates == installed.certificates) {
        "APK 签名与已安装应用不匹配"
    }
}

/**
 * Lowercase hex, two digits per byte.
 */
fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

@Throws(IOException::class, NoSuchAlgorithmException::class)
fun verifyUpdateFile(
    file: File,
    manifest: UpdateManifest,
    active: () -> Unit = {},
) {
    // Size is checked before any hashing.
    require(file.isFile && file.length() == manifest.size) { "APK 实际大小与清单不一致" }
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(32 * 1024)
        while (true) {
            // Called before each 32 KiB read; an exception it throws ends verification early.
            active()
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    require(digest.digest().joinToString("") { "%02x".format(it) } == manifest.sha256) { "APK SHA-256 校验失败" }
}

/**
 * With redirects off, the caller gets each redirect response and can pass its Location to
 * updateRedirectUrl. callTimeout bounds the whole call, including the body.
 */
@Suppress("DEPRECATION")
fun updateHttpClient(): OkHttpClient =
    OkHttpClient
        .Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()

/**
 * Buffers the whole stream and throws once the running total passes limit. With a 64 KiB limit, a
 * 70 KiB stream fails on the read that crosses the limit. The stream is not closed here.
 */
internal fun readBounded(
    input: InputStream,
    limit: Long,
): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8_192)
    var total = 0L
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        total += read
        require(total <= limit) { "更新清单过大" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
