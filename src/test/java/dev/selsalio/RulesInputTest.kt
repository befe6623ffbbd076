/*
 * Unit tests of the checks on outside input: login addresses and grants, update manifests,
 * downloaded files and their redirects, the language catalog and notification progress. Each rule
 * is shown by one accepted input, then one changed field per refusal. refusal returns the thrown
 * exception's message, or its class's simple name when there is none, or null on success, so
 * refusals are asserted by exact text.
 */
package dev.selsalio

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith

/** Rules on what the app accepts from outside: login, update, language, notifications. */
@RunWith(AndroidJUnit4::class)
class RulesInputTest {
  private fun refusal(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }

  @Test
  fun loginAcceptsOnlyHttpsRootsAndSaneGrants() {
    // The address is trimmed, and the /selsalio/ path is stripped to leave scheme, host and port;
    // another path is refused below.
    assertEquals("https://pc.example:8443", loginOrigin("  https://pc.example:8443/selsalio/ "))
    assertEquals("https://pc.example", loginOrigin("https://pc.example/"))
    val untrusted = "请输入可信的 HTTPS 电脑地址，不要包含账号、查询参数或片段。"
    // Credentials, a query, a fragment and port 0 share one message; bad is the assertion message,
    // so a failure names its case.
    for (bad in listOf("https://u:p@pc.example", "https://pc.example/?a=1", "https://pc.example/#x", "https://pc.example:0"))
      assertEquals(bad, untrusted, refusal { loginOrigin(bad) })
    assertEquals("请输入电脑的 HTTPS 地址，不要包含其他路径。", refusal { loginOrigin("https://pc.example/admin") })
    assertEquals("Use an HTTPS root address without credentials or a path", refusal { loginOrigin("http://pc.example") })

    val token = "a".repeat(64); val id = "b".repeat(32); val now = 1_000L
    fun body(expires: Long, t: String = token) = """{"token":"$t","device":{"id":"$id","expires":$expires}}"""
    // A blank name falls back to the host, and the trailing slash is dropped. With the flag true,
    // an expiry 2_592_060 after now is accepted. With it false, 86_460 is accepted and 86_461
    // refused, so that case caps expiry at now + 86_460.
    assertEquals(Computer(id, "pc.example", "https://pc.example", token, true, now + 2_592_060),
      loginComputer(body(now + 2_592_060), "https://pc.example/", " ", true, now))
    assertEquals(Computer(id, "Mac", "https://pc.example", token, false, now + 86_460),
      loginComputer(body(now + 86_460), "https://pc.example", "Mac", false, now))
    // Failed requirement. is Kotlin's require message when none is given, so these refusals come
    // from bare require checks.
    assertEquals("Failed requirement.", refusal { loginComputer(body(now + 86_461), "https://pc.example", "", false, now) })
    // Also refused: an expiry equal to now, an uppercase token, and a valid body padded with
    // 16_384 spaces.
    assertEquals("Failed requirement.", refusal { loginComputer(body(now), "https://pc.example", "", true, now) })
    assertEquals("Failed requirement.", refusal { loginComputer(body(now + 60, "A".repeat(64)), "https://pc.example", "", true, now) })
    assertEquals("Failed requirement.", refusal { loginComputer(body(now + 60) + " ".repeat(16_384), "https://pc.example", "", true, now) })
    // A body without a device object fails in JSON parsing rather than in a requirement.
    assertEquals("JSONException", runCatching { loginComputer("""{"token":"$token"}""", "https://pc.example", "", true, now) }.exceptionOrNull()?.javaClass?.simpleName)
    assertEquals("账号或密码错误，或电脑尚未设置登录账号。", loginHTTPError(401))
    assertEquals("登录尝试过多，请稍后再试。", loginHTTPError(429))
    assertEquals("登录暂不可用，请稍后重试。", loginHTTPError(502))
  }

  private val pkg = "io.github.u702165405.selsalio.speed"
  private val apk = "$UPDATE_RELEASES/v1.2.3-build45/SelsaLio-1.2.3-build45-debug.apk"
  /**
   * linkedMapOf keeps key order; in manifest, overrides replace fields by key and new keys such as
   * notes go at the end.
   */
  private val fields = linkedMapOf("version" to "\"1.2.3\"", "versionCode" to "45", "size" to "3", "package" to "\"$pkg\"",
    "sha256" to "\"${"AB".repeat(32)}\"", "apk" to "\"$apk\"")
  private fun manifest(vararg over: Pair<String, String>, installed: String = pkg) =
    parseUpdateManifest((fields + over).entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }, installed)

  @Test
  fun updateManifestMustMatchTheInstalledAppAndItsFixedRelease() {
    // The uppercase sha256 comes back lowercase, and notes default to empty.
    assertEquals(UpdateManifest("1.2.3", 45, pkg, apk, 3, "ab".repeat(32), ""), manifest())
    val remote = "$REMOTE_AI_RELEASES/remote-ai-v36.apk"
    // REMOTE_AI_PACKAGE is accepted with its own release path when it is also the installed
    // package.
    assertEquals(remote, manifest("version" to "\"0.0.15-remote-ai\"", "versionCode" to "36", "package" to "\"$REMOTE_AI_PACKAGE\"",
      "apk" to "\"$remote\"", installed = REMOTE_AI_PACKAGE).apk)
    // The same package with the main app's version name is refused, so the accepted version format
    // depends on the package; a leading zero is refused too.
    assertEquals("版本名称无效", refusal { manifest("package" to "\"$REMOTE_AI_PACKAGE\"", installed = REMOTE_AI_PACKAGE) })
    assertEquals("版本名称无效", refusal { manifest("version" to "\"1.02.3\"") })
    assertEquals("更新清单的 versionCode 必须是整数", refusal { manifest("versionCode" to "45.0") })
    assertEquals("更新清单的 version 必须是字符串", refusal { manifest("version" to "123") })
    assertEquals("版本号无效", refusal { manifest("versionCode" to "2147483648") })
    assertEquals("更新 APK 大小超出安全限制", refusal { manifest("size" to "0") })
    assertEquals("更新不属于当前应用", refusal { manifest("package" to "\"other.app\"") })
    assertEquals("更新校验值无效", refusal { manifest("sha256" to "\"${"a".repeat(63)}\"") })
    assertEquals("更新说明过长", refusal { manifest("notes" to "\"${"n".repeat(4_001)}\"") })
    // These notes would also fail the 4_001-character check, so the overall size check runs first.
    assertEquals("更新清单过大", refusal { manifest("notes" to "\"${"更".repeat(22_000)}\"") })
    // The release folder in the apk path must match the manifest's version and code.
    assertEquals("APK 路径与清单版本不一致", refusal { manifest("apk" to "\"${apk.replace("build45/", "build46/")}\"") })

    val file = File.createTempFile("update", ".apk").apply { writeText("abc") }
    val good = UpdateManifest("1.2.3", 45, pkg, apk, 3, sha256("abc".toByteArray()))
    verifyUpdateFile(file, good)
    assertEquals("APK SHA-256 校验失败", refusal { verifyUpdateFile(file, good.copy(sha256 = sha256("abd".toByteArray()))) })
    assertEquals("APK 实际大小与清单不一致", refusal { verifyUpdateFile(file, good.copy(size = 4)) })

    val installed = ApkIdentity(pkg, "1.2.2", 44, setOf("cert"))
    val archive = ApkIdentity(pkg, "1.2.3", 45, setOf("cert"))
    verifyApkIdentity(good, installed, archive)
    assertEquals("APK 包名不匹配", refusal { verifyApkIdentity(good.copy(packageName = "x"), installed, archive) })
    assertEquals("APK 包名不匹配", refusal { verifyApkIdentity(good, installed, archive.copy(packageName = "x")) })
    // An archive code of 44, equal to the installed one, is refused.
    assertEquals("拒绝降级或重复安装", refusal { verifyApkIdentity(good, installed, archive.copy(versionCode = 44)) })
    assertEquals("APK 版本与清单不一致", refusal { verifyApkIdentity(good, installed, archive.copy(version = "1.2.4")) })
    assertEquals("APK 签名与已安装应用不匹配", refusal { verifyApkIdentity(good, installed, archive.copy(certificates = setOf("other"))) })
    // Two empty certificate sets do not count as a match.
    assertEquals("APK 签名与已安装应用不匹配", refusal { verifyApkIdentity(good, installed.copy(certificates = emptySet()), archive.copy(certificates = emptySet())) })
  }

  @Test
  fun updateDownloadsFollowOnlyTheFixedReleaseAndItsCdn() {
    // An owner path renamed this way is accepted unchanged, while another owner is refused below.
    val renamed = apk.replace("/sampleowner/", "/sampledev/")
    assertEquals(renamed, updateApkUrl(renamed))
    assertEquals("$REMOTE_AI_RELEASES/remote-ai-v7.apk", updateApkUrl("$REMOTE_AI_RELEASES/remote-ai-v7.apk"))
    val invalid = "更新 APK 地址无效"; val fixed = "更新 APK 必须位于固定发布路径下"
    // An explicit port, a query, dot segments, percent-encoding or plain http make the address
    // invalid. Another host, another owner or remote version 0 fall outside the fixed release
    // path.
    assertEquals(invalid, refusal { updateApkUrl(apk.replace("github.com", "github.com:443")) })
    assertEquals(invalid, refusal { updateApkUrl("$apk?x=1") })
    assertEquals(invalid, refusal { updateApkUrl(apk.replace("/v1.2.3-build45/", "/v1.2.3-build45/../v1.2.3-build45/")) })
    assertEquals(invalid, refusal { updateApkUrl(apk.replace("SelsaLio-1", "SelsaLio%2D1")) })
    assertEquals(invalid, refusal { updateApkUrl(apk.replace("https:", "http:")) })
    assertEquals(fixed, refusal { updateApkUrl(apk.replace("github.com", "example.com")) })
    assertEquals(fixed, refusal { updateApkUrl(apk.replace("/sampleowner/", "/someone/")) })
    assertEquals(fixed, refusal { updateApkUrl("$REMOTE_AI_RELEASES/remote-ai-v0.apk") })

    val cdn = "https://objects.githubusercontent.com/github-production-release-asset-2e65be/1433754725/abc-1"
    // Redirects are allowed from the release path to the renamed owner, and on to the CDN with the
    // query kept. A path-only redirect resolves against the CDN host it came from.
    assertEquals(renamed, updateRedirectUrl(apk, renamed))
    assertEquals("$cdn?sig=1", updateRedirectUrl(renamed, "$cdn?sig=1"))
    assertEquals("https://objects.githubusercontent.com/github-production-release-asset/1433754725/def",
      updateRedirectUrl(cdn, "/github-production-release-asset/1433754725/def"))
    assertEquals("更新跳转来源不受信任", refusal { updateRedirectUrl("https://example.com/x.apk", cdn) })
    // A remote release address may not redirect to the CDN.
    assertEquals("更新跳转来源不受信任", refusal { updateRedirectUrl("$REMOTE_AI_RELEASES/remote-ai-v7.apk", cdn) })
    assertEquals("更新跳转地址过长", refusal { updateRedirectUrl(apk, cdn + "a".repeat(16 * 1024)) })
    val foreign = "更新跳转不属于此仓库的 GitHub 下载服务"
    // Refused: a redirect back from the renamed owner, one to another build, one to another number
    // segment, and one over http.
    assertEquals(foreign, refusal { updateRedirectUrl(renamed, apk) })
    assertEquals(foreign, refusal { updateRedirectUrl(apk, renamed.replace("build45/SelsaLio-1.2.3-build45", "build46/SelsaLio-1.2.3-build46")) })
    assertEquals(foreign, refusal { updateRedirectUrl(apk, cdn.replace("1433754725", "1")) })
    assertEquals(foreign, refusal { updateRedirectUrl(apk, cdn.replace("https:", "http:")) })
  }

  @Test
  fun languageCatalogAndNotificationProgress() {
    val catalog = LanguageCatalog(mapOf("你好" to "Hello", "第 {0} 页，共 {1} 页" to "Page {0} of {1}", "{1}中的{0}" to "{0} in {1}"))
    // Lookups run both ways: Chinese keys give the English text, and the English text gives back
    // the key.
    assertEquals("Hello", catalog.text("你好", "en"))
    assertEquals("你好", catalog.text("Hello", "zh-CN"))
    assertEquals("Page 2 of 5", catalog.text("第 {0} 页，共 {1} 页", "en", 2, 5))
    // A placeholder with no matching argument stays as written.
    assertEquals("Page 2 of {1}", catalog.text("第 {0} 页，共 {1} 页", "en", 2))
    assertEquals("第 2 页，共 5 页", catalog.text("Page 2 of 5", "zh-CN"))
    // Already filled text is matched to its template and rebuilt, reordered placeholders included:
    // b中的a gives a in b.
    assertEquals("Page 3 of 9", catalog.text("第 3 页，共 9 页", "en"))
    assertEquals("a in b", catalog.text("b中的a", "en"))
    assertEquals("b中的a", catalog.text("a in b", "zh-CN"))
    assertEquals("未知", catalog.text("未知", "en"))
    assertEquals("未知 7", catalog.text("未知 {0}", "en", 7))

    val first = "a".repeat(64); val second = "b".repeat(64)
    val shown = mutableListOf<String>()
    fun note(id: String) = ConversationNotification(id, "complete", "t1", "Done", "c1", "Mac")
    // deliver calls the callback for an unseen id and returns a new progress with that id as
    // cursor.
    val progress = NotificationProgress().deliver(note(first)) { shown += it.id }.deliver(note(second)) { shown += it.id }
    // A repeated id returns the same instance without calling back.
    assertSame(progress, progress.deliver(note(first)) { shown += it.id })
    assertEquals(listOf(first, second), shown)
    assertEquals(NotificationProgress(second, listOf(first, second)), NotificationProgress.decode(progress.encode()))
    // Decoding drops the seen entry zz and keeps the 64-character id.
    assertEquals(listOf(second), NotificationProgress.decode("""{"cursor":"$second","seen":["zz","$second"]}""")!!.seen)
    assertNull(NotificationProgress.decode(null))
    // A cursor of 129 characters, or no cursor at all, makes decoding return null.
    assertNull(NotificationProgress.decode("""{"cursor":"${"c".repeat(129)}","seen":[]}"""))
    assertNull(NotificationProgress.decode("""{"seen":[]}"""))
    // With 256 ids already seen, delivering one more drops the oldest, so id 1 comes first and the
    // new id last.
    val full = NotificationProgress("", List(256) { "%064x".format(it) }).deliver(note(first)) {}
    assertEquals(listOf("%064x".format(1), first), listOf(full.seen.first(), full.seen.last()))
  }
}
