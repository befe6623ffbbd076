/*
 * Drives a chat under Robolectric to attach a PNG and a text file, send them, then download the
 * text file to a chosen location. pick answers the app's document picker. It waits until the app
 * starts an activity for result, then lets the shadow content resolver read and write the file
 * behind its provider uri. Finally it returns that uri as a successful result. The test ends by
 * checking that the media cache holds two .bin files whose bytes show neither file's content.
 */
package dev.selsalio

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.core.content.FileProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MediaTest : AppTest() {
  private val folder get() = File(compose.activity.cacheDir, "updates").apply { mkdirs() }
  private fun uri(file: File) = FileProvider.getUriForFile(compose.activity, "io.github.u702165405.selsalio.speed.updates", file)

  /** Answers the next document picker the app opened with [file]. */
  private fun pick(file: File) {
    waitUntil { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
    // Robolectric cannot open the file provider's files itself, so the test serves them for the picked uri.
    shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri(file)) { file.inputStream() }
    shadowOf(compose.activity.contentResolver).registerOutputStreamSupplier(uri(file)) { file.outputStream() }
    // receiveResult runs on the UI thread and resolves the pending request with RESULT_OK,
    // carrying the file's uri as data.
    compose.runOnUiThread { shadowOf(compose.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri(file))) } }
  }

  @Test
  fun showsAnImageThroughTheSealedCacheAndSavesAFile() {
    loggedIn()
    click(tr("选择会话"))
    click("Welcome")
    waitFor("Say hello")
    for (file in listOf(File(folder, "dot.png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) },
        File(folder, "notes.txt").apply { writeText("saved text") })) {
      clickDescribed(tr("添加附件"))
      click(tr("选择文件"))
      pick(file)
      waitFor(file.name)
      // The next attachment waits for this upload to finish, so both files end up attached.
      waitUntil { !client.state.value.uploadBusy }
    }
    type("Message", "two files")
    clickDescribed("Send")
    waitUntil { compose.onAllNodes(hasContentDescription("dot.png")).fetchSemanticsNodes().isNotEmpty() }
    click("下载")
    // The file starts longer than the 10-character download, so the equality check fails if the
    // save only overwrote a prefix.
    val saved = File(folder, "saved.txt").apply { writeText("old longer content") }
    pick(saved)
    waitFor(tr("文件已保存"))
    assertEquals("saved text", saved.readText())
    val sealed = File(compose.activity.cacheDir, "media").listFiles()!!.filter { it.name.endsWith(".bin") }
    assertEquals(2, sealed.size)
    // ISO-8859-1 maps each byte to one char, so the search would find the PNG chunk name or the
    // text if either were stored as is.
    sealed.forEach { val raw = String(it.readBytes(), Charsets.ISO_8859_1); check("IHDR" !in raw && "saved text" !in raw) }
  }
}
