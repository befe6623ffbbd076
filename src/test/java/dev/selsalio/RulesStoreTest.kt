/*
 * Checks encryption at rest by storing through SecureStore and MediaCache and then reading the raw
 * SharedPreferences entries and cache files directly, so the tests see what is on disk; the media
 * test scripts each fetch reply and records the cached revision the cache asks it to confirm.
 */
package dev.selsalio

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selsalio.stubs.AndroidKeyStoreStub
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Encryption at rest: remembered computers and settings and the sealed media cache. */
@RunWith(AndroidJUnit4::class)
class RulesStoreTest {
  private val context: Context = ApplicationProvider.getApplicationContext()
  private val prefs get() = context.getSharedPreferences("selsalio-secure", Context.MODE_PRIVATE)

  /**
   * Registers the in-memory "AndroidKeyStore" provider before each test; install returns at once
   * once one is registered, so all tests share its keys.
   */
  @Before fun keyStore() = AndroidKeyStoreStub.install()

  @Test
  fun secureStoreRoundTripsAndRefusesMovedOrTamperedValues() {
    val store = SecureStore(context)
    store.put("computers", "token-123")
    assertEquals("token-123", store.get("computers"))
    // The stored value must not hold the plaintext; the !! also fails the test if put wrote
    // nothing under that name.
    assertFalse(prefs.getString("computers", null)!!.contains("token"))
    // Another instance (the next app start) reuses the same key.
    assertEquals("token-123", SecureStore(context).get("computers"))
    // Two seals of the same value under the same name differ, so sealing is not deterministic.
    assertNotEquals(store.seal("k", "same"), store.seal("k", "same"))
    // A value copied under another key, or altered, does not open.
    prefs.edit().putString("moved", prefs.getString("computers", null)).commit()
    assertThrows(Exception::class.java) { store.get("moved") }
    val sealed = store.sealBytes("media", byteArrayOf(1, 2, 3))
    assertArrayEquals(byteArrayOf(1, 2, 3), store.unsealBytes("media", sealed))
    // Adds 1 to the last byte, wrapping 127 to -128 through toByte, so the altered blob must be
    // refused.
    sealed[sealed.size - 1] = (sealed.last() + 1).toByte()
    assertThrows(Exception::class.java) { store.unsealBytes("media", sealed) }
    // Putting null removes the entry: get then gives null, and the name is gone from the file
    // rather than kept as a sealed empty value.
    store.put("computers", null)
    assertNull(store.get("computers"))
    assertFalse(prefs.contains("computers"))
  }

  @Test
  fun mediaCacheKeepsSealedVerifiedEntriesPerScope() {
    val store = SecureStore(context)
    val folder = File(context.cacheDir, "media-test").apply { deleteRecursively(); mkdirs() }
    val cache = MediaCache(folder, MediaSealer(store), MediaUnsealer(store))
    val scope = "c".repeat(64)
    val body = "png-body".toByteArray()
    val revision = mediaRevision(body)
    // Collects the revision each fetch is given: null when nothing usable is cached, else the
    // cached revision to confirm.
    val asked = mutableListOf<String?>()
    fun read(item: String = "i1", reply: MediaResponse) =
      cache.read(scope, "image", "t1", "turn1", item, "id1", { true }) { asked += it; reply }
    // Rebuilds the cache's file name, the scope plus the SHA-256 of the JSON array of request
    // fields, so the test can copy and alter entries.
    fun file(item: String) = File(folder, "$scope-${sha256(JSONArray(listOf("image", "t1", "turn1", item, "id1")).toString().toByteArray())}.bin")

    assertArrayEquals(body, read(reply = MediaResponse(200, body, "image/png", revision)))
    assertFalse(String(file("i1").readBytes(), Charsets.ISO_8859_1).contains("png-body"))
    // A 204 confirms the cached revision and serves the cached body.
    assertArrayEquals(body, read(reply = MediaResponse(204, revision = revision)))
    assertEquals(listOf(null, revision), asked)
    // A 204 for an item with no cached entry leaves nothing to serve, so the read fails.
    assertEquals("Cache version rejected", runCatching { read("i2", MediaResponse(204, revision = revision)) }.exceptionOrNull()?.message)
    // An entry moved to another item's name, or altered, is discarded and fetched again.
    file("i1").copyTo(file("i2"))
    val bytes = file("i1").readBytes().also { it[it.size - 1] = (it.last() + 1).toByte() }
    file("i1").writeBytes(bytes)
    asked.clear()
    read("i2", MediaResponse(200, body, "image/png", revision))
    read("i1", MediaResponse(200, body, "image/png", revision))
    // Both refetches were asked with null, so neither the copied nor the altered entry was offered
    // for confirmation.
    assertEquals(listOf(null, null), asked)
    assertEquals("Media integrity check failed", runCatching { read("i3", MediaResponse(200, "other".toByteArray(), "image/png", revision)) }.exceptionOrNull()?.message)
    assertTrue(runCatching { read("i3", MediaResponse(200, body, "text/html", revision)) }.isFailure)
    // Without a revision the body is shown but never cached.
    assertArrayEquals(body, read("i3", MediaResponse(200, body, "image/png", "")))
    assertFalse(file("i3").exists())
    // A refused authorization clears this computer's entries.
    val other = File(folder, "${"d".repeat(64)}-${"e".repeat(64)}.bin").apply { writeBytes(byteArrayOf(1)) }
    assertEquals("Authorization expired", runCatching { read("i1", MediaResponse(401)) }.exceptionOrNull()?.message)
    assertFalse(file("i1").exists() || file("i2").exists())
    assertTrue(other.exists())
  }
}
