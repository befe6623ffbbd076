/*
 * Runs the update flow against a local update site: a corrupted APK fails its hash check, a slow
 * download is cancelled, and a good one is verified and handed to the installer.
 */
package dev.selsalio

import android.content.Intent
import dev.selsalio.stubs.Gateway
import dev.selsalio.stubs.UpdateSite
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall screen, so the whole settings page (the update section is last) is laid out. */
@Config(qualifiers = "h2000dp")
class UpdateTest : AppTest() {
  lateinit var site: UpdateSite

  /** The update site answers before the activity starts (it checks on start). */
  @get:Rule(order = -2)
  val updateSite = object : ExternalResource() {
    // Trust is installed first because the site serves the gateway's certificate; order -2 makes
    // this rule run before higher-ordered rules.
    override fun before() { Gateway.trust(); site = UpdateSite.start(RuntimeEnvironment.getApplication()) }
    override fun after() = site.close()
  }

  @Test
  fun checksDownloadsCancelsVerifiesAndInstalls() {
    waitFor("0.0.15 · build 36")
    val good = site.apk
    // Adding 1 to the middle byte keeps the size but changes the SHA-256, so only the hash check
    // can catch it.
    site.apk = good.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
    click(tr("下载并安装"))
    waitFor(tr("APK SHA-256 校验失败"))
    site.apk = good
    site.slow = true
    click(tr("重新下载"))
    waitFor(" / ${fileSize(good.size.toLong())}")
    click(tr("取消下载"))
    waitFor(tr("下载已取消；可随时重新下载"))
    site.slow = false
    click(tr("下载更新"))
    waitFor(tr("下载已校验，等待系统安装"))
    click(tr("安装更新"))
    var install: Intent? = null
    waitUntil { shadowOf(compose.activity).nextStartedActivity?.also { install = it } != null }
    assertEquals(Intent.ACTION_VIEW, install!!.action)
    assertEquals("application/vnd.android.package-archive", install!!.type)
    assertEquals("content://io.github.u702165405.selsalio.speed.updates/updates/selsalio-update.apk", install!!.data.toString())
  }
}
