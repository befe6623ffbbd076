/*
 * Drives the app through attaching a file to the Welcome chat: the file is picked through the
 * attach menu, removed, picked again and sent with a message. The test passes once the reply names
 * the file and its byte count.
 */
package dev.selsalio

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AttachmentsTest : AppTest() {
  /** Picks [name] through the attach menu; the test answers the system document picker. */
  private fun pick(name: String) {
    val activity = compose.activity
    // "hello notes" is 11 ASCII bytes, which is the size the reply at the end of the test must
    // report.
    val file = File(activity.cacheDir, "updates/$name").apply { parentFile!!.mkdirs(); writeText("hello notes") }
    val uri = FileProvider.getUriForFile(activity, "io.github.u702165405.selsalio.speed.updates", file)
    // Robolectric cannot open the provider's file descriptor; the bytes are served as the provider would.
    shadowOf(activity.contentResolver).registerInputStream(uri, file.inputStream())
    clickDescribed(tr("添加附件"))
    click(tr("选择文件"))
    // Answers the picker the app has just launched: the intent it started for a result comes back
    // with RESULT_OK and the file's URI, as if a user had chosen it.
    compose.runOnUiThread { shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) } }
    settle()
  }

  @Test
  fun picksUploadsRemovesAndSendsAFileWithTheMessage() {
    waitFor(tr("连接电脑上的官方 Codex，继续同一个会话。"))
    loggedIn()
    click(tr("选择会话"))
    click("Welcome")
    waitFor("Say hello")
    pick("notes.txt")
    waitFor(tr("已上传"))
    click(tr("移除"))
    // Waits until no text node contains the file name, so the second pick starts from an empty
    // attachment list.
    waitUntil { compose.onAllNodesWithText("notes.txt", substring = true).fetchSemanticsNodes().isEmpty() }
    pick("notes.txt")
    waitFor(tr("已上传"))
    type("Message", "read this")
    clickDescribed("Send")
    waitFor("Received notes.txt (11 bytes)")
  }
}
