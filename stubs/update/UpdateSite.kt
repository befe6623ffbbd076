// Stands in for the app's update site and for Android's package signing: raw.githubusercontent.com
// (the manifest), github.com (the fixed release path and its renamed-repository hop) and
// release-assets.githubusercontent.com (the asset CDN), served by one MockWebServer on
// 127.0.0.1:443 (the app's URLs carry no port). The run's hosts file (stubs/hosts, passed as
// -Djdk.net.hosts.file) maps those names to 127.0.0.1; Gateway.trust() makes the shared certificate
// trusted. The APK is a real one built at start with Debian's aapt, zipalign and apksigner.
// Robolectric reads neither archive nor installed signers (ShadowSigningInfo only returns what was
// set), so signInstalledApp() gives the installed app its signer and start() registers what the
// served APK file holds (aapt dump badging, apksigner verify, its signing block) as the archive info
// of the app's two update files.
package dev.selsalio.stubs

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlin.random.Random
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/** Host names of the update site; Gateway.certificate carries them as SANs. */
val UPDATE_HOSTS = listOf(
  "raw.githubusercontent.com", "github.com", "release-assets.githubusercontent.com", "objects.githubusercontent.com"
)

class UpdateSite private constructor(private val context: Context, val version: String, val versionCode: Long) : Closeable {
  val server = MockWebServer()
  /** "host/path" of every request, in order. */
  val requests = CopyOnWriteArrayList<String>()
  /** The served APK and manifest; serve() replaces both. Tests may also set manifest to a broken one. */
  @Volatile var apk = ByteArray(0)
  @Volatile var manifest = ""
  /** Sends the APK in 4 KiB steps every 50 ms, so a download can be watched and cancelled. */
  @Volatile var slow = false
  val tag = "v$version-build$versionCode"
  val name = "SelsaLio-$version-build$versionCode-debug.apk"
  val asset = "5c3f6e2a-0d5b-4c47-9a51-selsalio$versionCode"

  /** Serves [file] (a signed APK) with a matching manifest, and registers its identity for the app's update files. */
  fun serve(file: File, notes: String = "Stand-in release $version.") {
    val bytes = file.readBytes()
    val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    manifest = JSONObject().put("version", version).put("versionCode", versionCode).put("size", bytes.size.toLong())
      .put("package", context.packageName).put("sha256", hash).put("notes", notes)
      .put("apk", "https://github.com/sampleowner/SelsaLio/releases/download/$tag/$name").toString()
    apk = bytes
    val info = archiveInfo(file)
    val updates = File(context.cacheDir, "updates")
    listOf("incoming.apk.part", "selsalio-update.apk").forEach {
      shadowOf(context.packageManager).setPackageArchiveInfo(File(updates, it).absolutePath, info)
    }
  }

  private val dispatcher = object : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
      val host = request.getHeader("Host")?.substringBefore(':')
      val path = request.path.orEmpty()
      requests += "$host$path"
      return when {
        host == "raw.githubusercontent.com" && path == "/sampledev/SelsaLio/main/updates/download.json" ->
          MockResponse().setHeader("Content-Type", "application/json").setBody(manifest)
        // The release path first moves to the renamed repository, then to the asset CDN, as GitHub does.
        host == "github.com" && path == "/sampleowner/SelsaLio/releases/download/$tag/$name" ->
          MockResponse().setResponseCode(302).setHeader("Location", "https://github.com/sampledev/SelsaLio/releases/download/$tag/$name")
        host == "github.com" && path == "/sampledev/SelsaLio/releases/download/$tag/$name" ->
          MockResponse().setResponseCode(302)
            .setHeader("Location", "https://release-assets.githubusercontent.com/github-production-release-asset/1433754725/$asset?sp=r&sr=b")
        host == "release-assets.githubusercontent.com" && path.startsWith("/github-production-release-asset/1433754725/$asset?") ->
          MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk))
            .apply { if (slow) throttleBody(4096, 50, TimeUnit.MILLISECONDS) }
        else -> MockResponse().setResponseCode(404)
      }
    }
  }

  override fun close() { runCatching { server.shutdown() } }

  companion object {
    const val FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"

    /** The release signing key of every stand-in APK. */
    val signingKey: HeldCertificate by lazy {
      HeldCertificate.Builder().commonName("SelsaLio stand-in release").rsa2048().duration(3650, TimeUnit.DAYS).build()
    }

    /**
     * Builds a signed APK one versionCode above the installed app, signs the installed app with the same key,
     * allows package installs, and serves manifest and APK on 127.0.0.1:443. Call inside the Robolectric test,
     * after Gateway.trust(), before the activity starts (the app checks on start and on foreground); close() in @After.
     */
    fun start(context: Context, version: String = "0.0.15", versionCode: Long? = null): UpdateSite {
      val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
      val site = UpdateSite(context, version, versionCode ?: (installed + 1))
      signInstalledApp(context)
      // The user's per-app "install unknown apps" allowance, which MainActivity.install() asks for.
      shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
      site.serve(buildApk(context.packageName, site.version, site.versionCode))
      site.server.protocols = listOf(Protocol.HTTP_1_1)
      site.server.useHttps(HandshakeCertificates.Builder().heldCertificate(Gateway.certificate).build().sslSocketFactory(), false)
      site.server.dispatcher = site.dispatcher
      site.server.start(InetAddress.getByName("127.0.0.1"), 443)
      return site
    }

    /** Gives the installed app (Robolectric's package of [context]) [certificate] as its only signer. */
    fun signInstalledApp(context: Context, certificate: X509Certificate = signingKey.certificate) {
      shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signing(certificate)
    }

    private fun signing(certificate: X509Certificate) = SigningInfo().also {
      Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(certificate.encoded)))
    }

    /** A real APK of [packageName] with an incompressible 192 KiB asset, signed (v1, v2, v3) with [key]. */
    fun buildApk(packageName: String, version: String, versionCode: Long, key: HeldCertificate = signingKey): File {
      val dir = kotlin.io.path.createTempDirectory("selsalio-apk").toFile()
      File(dir, "AndroidManifest.xml").writeText(
        """<?xml version="1.0" encoding="utf-8"?>
        |<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
        |  android:versionCode="$versionCode" android:versionName="$version">
        |  <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="35" />
        |  <application android:label="SelsaLio" android:hasCode="false" />
        |</manifest>
        |""".trimMargin()
      )
      File(dir, "assets").mkdirs()
      File(dir, "assets/padding.bin").writeBytes(Random(versionCode).nextBytes(192 * 1024))
      val keys = File(dir, "release.p12")
      KeyStore.getInstance("PKCS12").apply {
        load(null, null)
        setKeyEntry("release", key.keyPair.private, "changeit".toCharArray(), arrayOf(key.certificate))
        keys.outputStream().use { store(it, "changeit".toCharArray()) }
      }
      exec(dir, "aapt", "package", "-f", "-0", "bin", "-M", "AndroidManifest.xml", "-A", "assets", "-I", FRAMEWORK_RES, "-F", "unsigned.apk")
      exec(dir, "zipalign", "-f", "4", "unsigned.apk", "aligned.apk")
      exec(
        dir, "apksigner", "sign", "--ks", "release.p12", "--ks-type", "PKCS12", "--ks-pass", "pass:changeit", "--ks-key-alias", "release",
        "--v1-signing-enabled", "true", "--v4-signing-enabled", "false", "--out", "release.apk", "aligned.apk"
      )
      return File(dir, "release.apk")
    }

    /**
     * What Android's package parser reports for [apk]: package, version and signer, read from the file
     * (aapt dump badging; apksigner verify; the certificate of its signing block). Null when the signature is invalid.
     */
    fun archiveInfo(apk: File): PackageInfo? {
      if (runCatching { exec(apk.parentFile, "apksigner", "verify", apk.absolutePath) }.isFailure) return null
      val badging = exec(apk.parentFile, "aapt", "dump", "badging", apk.absolutePath).lineSequence().first { it.startsWith("package:") }
      fun field(name: String) = Regex("$name='([^']*)'").find(badging)!!.groupValues[1]
      val certificate = ZipFile(apk).use { zip ->
        val block = zip.entries().asSequence().first { it.name.matches(Regex("META-INF/[^/]+\\.(RSA|EC|DSA)")) }
        zip.getInputStream(block).use { CertificateFactory.getInstance("X.509").generateCertificates(it).first() as X509Certificate }
      }
      return PackageInfo().apply {
        packageName = field("name")
        versionName = field("versionName")
        longVersionCode = field("versionCode").toLong()
        signingInfo = signing(certificate)
      }
    }

    private fun exec(dir: File, vararg command: String): String {
      val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
      val output = process.inputStream.bufferedReader().readText()
      check(process.waitFor() == 0) { "${command.joinToString(" ")} failed: $output" }
      return output
    }
  }
}
