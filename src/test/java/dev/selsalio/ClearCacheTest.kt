/*
 * Puts one file into the media cache, clears the image and document cache from the settings
 * screen, and checks that the file is gone from disk.
 */
package dev.selsalio

import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Test

class ClearCacheTest : AppTest() {
  @Test
  fun clearingRemovesCachedImagesAndDocuments() {
    waitFor(tr("连接电脑上的官方 Codex，继续同一个会话。"))
    val entry = File(compose.activity.cacheDir, "media/${"a".repeat(64)}-${"b".repeat(64)}.bin")
    entry.parentFile!!.mkdirs()
    entry.writeBytes(ByteArray(32))
    openDrawer()
    click(tr("设置"))
    scrollTo(tr("图片与文档缓存"))
    click(tr("图片与文档缓存"))
    scrollTo(tr("清理图片与文档缓存"))
    click(tr("清理图片与文档缓存"))
    waitFor(tr("已清理图片与文档缓存。"))
    assertFalse(entry.exists())
  }
}
