/*
 * Unit tests of the chat protocol rules. SnapshotStream applies revisioned patches to a held
 * snapshot, and synchronizedChatState and codexSubscriptionReply fold server messages into
 * ViewState. approvalDecisions, contentPreview and settlesPending are tested too. Events are built
 * as JSON objects, and assertSame marks the cases where the input must pass through untouched.
 */
package dev.selsalio

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Rules of the live chat stream, approvals, previews and pending receipts. */
@RunWith(AndroidJUnit4::class)
class RulesProtocolTest {
  private fun event(type: String, data: String) = JSONObject().put("type", type).put("data", JSONObject(data))
  /**
   * As the cases below show, base must equal the held snapshot's streamRevision, and
   * streamRevision must be the next one.
   */
  private fun delta(base: Long, revision: Long, vararg ops: String) =
    event("chat.delta", """{"id":"t1","streamID":"s1","base":$base,"streamRevision":$revision,"ops":[${ops.joinToString(",")}]}""")

  @Test
  fun snapshotStreamAppliesSequentialPatchesAndBreaksOnAnyBadOne() {
    val stream = SnapshotStream().apply { reset("t1", "s1") }
    val other = JSONObject().put("type", "turn.done")
    // Events of other types come back as the same object.
    assertSame(other, stream.accept(other))
    // A chat.state for another thread or another stream is dropped as null.
    assertNull(stream.accept(event("chat.state", """{"id":"t2","streamRevision":1}""")))
    assertNull(stream.accept(event("chat.state", """{"id":"t1","streamID":"s2","streamRevision":1}""")))
    assertThrows(IllegalStateException::class.java) { stream.accept(delta(0, 1)) } // no snapshot yet
    val snapshot = JSONObject("""{"id":"t1","streamID":"s1","streamRevision":7,"title":"T","meta":{"a":1,"b":2},"items":[{"text":"ab"},{"text":"x"},{"text":"y"}]}""")
    assertSame(snapshot, stream.accept(JSONObject().put("type", "chat.state").put("data", snapshot))!!.getJSONObject("data"))
    // Worked case on revision 7: meta.a becomes 5 and meta.b goes. items shrink to two, dropping
    // y, then a set at index 2 (the new size) adds z at the end. Finally append joins cd onto ab.
    val out = stream.accept(delta(7, 8,
      """{"op":"set","path":["meta","a"],"value":5}""", """{"op":"remove","path":["meta","b"]}""",
      """{"op":"resize","path":["items"],"value":2}""", """{"op":"set","path":["items","2"],"value":{"text":"z"}}""",
      """{"op":"append","path":["items","0","text"],"value":"cd"}"""))!!
    assertEquals("chat.state", out.getString("type"))
    val merged = out.getJSONObject("data")
    assertEquals("""{"a":5}""", merged.getJSONObject("meta").toString())
    assertEquals("""[{"text":"abcd"},{"text":"x"},{"text":"z"}]""", merged.getJSONArray("items").toString())
    assertEquals(8, merged.getLong("streamRevision"))
    // The held snapshot (shown by the screen until now) is not mutated by the patch.
    assertEquals("""[{"text":"ab"},{"text":"x"},{"text":"y"}]""", snapshot.getJSONArray("items").toString())
    // A 25-element path, used below as too deep.
    val deep = JSONArray(List(25) { "a" }).toString()
    // Refused in turn: a stale base, a skipped revision, a growing resize, removing an array
    // element, setting past the end, a leading-zero index, a key under a string, a missing parent,
    // appending to a number, an empty path, an unknown op, a too-deep path, and a delta whose
    // second op fails.
    listOf(
      delta(7, 8, """{"op":"set","path":["title"],"value":"old base"}"""),
      delta(8, 10, """{"op":"set","path":["title"],"value":"skipped revision"}"""),
      delta(8, 9, """{"op":"resize","path":["items"],"value":4}"""),
      delta(8, 9, """{"op":"remove","path":["items","0"]}"""),
      delta(8, 9, """{"op":"set","path":["items","4"],"value":1}"""),
      delta(8, 9, """{"op":"set","path":["items","01"],"value":1}"""),
      delta(8, 9, """{"op":"set","path":["title","x"],"value":1}"""),
      delta(8, 9, """{"op":"set","path":["missing","x"],"value":1}"""),
      delta(8, 9, """{"op":"append","path":["meta","a"],"value":"x"}"""),
      delta(8, 9, """{"op":"set","path":[],"value":5}"""),
      delta(8, 9, """{"op":"move","path":["title"]}"""),
      delta(8, 9, """{"op":"set","path":$deep,"value":1}"""),
      delta(8, 9, """{"op":"set","path":["title"],"value":"ok"}""", """{"op":"remove","path":["items","1"]}"""),
    ).forEach { bad ->
      assertThrows(bad.toString(), Exception::class.java) { stream.accept(bad) }
      // Broken: even a correct delta is dropped until a snapshot arrives.
      assertNull(stream.accept(delta(8, 9, """{"op":"set","path":["title"],"value":"t"}""")))
      // Resending the merged snapshot restores the stream before the next case.
      stream.accept(event("chat.state", merged.toString()))
    }
    // The failed deltas changed nothing: revision 8 with title "T" still holds.
    val next = stream.accept(delta(8, 9, """{"op":"append","path":["title"],"value":"2"}"""))!!.getJSONObject("data")
    assertEquals("T2", next.getString("title"))
  }

  @Test
  fun chatStateSyncKeepsOrderStreamAndReportsOnlyKnownDrops() {
    val old = JSONObject().put("n", 1)
    val state = ViewState(thread = "t1", chatStreamID = "s1", connected = true, desktopConnected = true, sequence = 5,
      readToken = "old", snapshot = old, lastNativeSyncAt = 10)
    // Another thread, another stream or a lower sequence returns the state as the same object.
    assertSame(state, synchronizedChatState(state, JSONObject("""{"id":"t2","sequence":9}""")))
    assertSame(state, synchronizedChatState(state, JSONObject("""{"id":"t1","streamID":"s0","sequence":9}""")))
    assertSame(state, synchronizedChatState(state, JSONObject("""{"id":"t1","streamID":"s1","sequence":4}""")))
    // A newer sequence takes the snapshot, read token, archived flag and sync time. It sets
    // desktopConnected from connected and clears any issue.
    val fresh = synchronizedChatState(state, JSONObject(
      """{"id":"t1","streamID":"s1","sequence":6,"connected":true,"snapshot":{"n":2},"readToken":"r","archived":true,"nativeSyncedAtMs":99}"""))
    assertEquals(listOf<Any?>(2, "r", true, 99L, true, null, 6L),
      listOf(fresh.snapshot!!.getInt("n"), fresh.readToken, fresh.threadArchived, fresh.lastNativeSyncAt, fresh.desktopConnected, fresh.chatConnectionIssue, fresh.sequence))
    // "connected" without a snapshot is a drop; the shown snapshot and sequence stay.
    val dropped = synchronizedChatState(state, JSONObject("""{"id":"t1","streamID":"s1","connected":true,"error":" desktop disconnected "}"""))
    assertEquals(listOf<Any?>(old, "old", false, 10L, false, "Codex 会话连接已断开，正在重新同步。", 5L),
      listOf(dropped.snapshot, dropped.readToken, dropped.threadArchived, dropped.lastNativeSyncAt, dropped.desktopConnected, dropped.chatConnectionIssue, dropped.sequence))
    // A sequence equal to the current one is handled, and this error text is kept as the issue.
    assertEquals("此 Codex 会话为只读", synchronizedChatState(state, JSONObject("""{"id":"t1","streamID":"s1","sequence":5,"error":"此 Codex 会话为只读"}""")).chatConnectionIssue)
    // No issue is set for other errors without a sequence, for a missing streamID, or when the
    // state is disconnected.
    assertNull(synchronizedChatState(state, JSONObject("""{"id":"t1","streamID":"s1","error":"boom"}""")).chatConnectionIssue)
    assertNull(synchronizedChatState(state, JSONObject("""{"id":"t1","error":"desktop disconnected"}""")).chatConnectionIssue)
    assertNull(synchronizedChatState(state.copy(connected = false), JSONObject("""{"id":"t1","streamID":"s1","error":"desktop disconnected"}""")).chatConnectionIssue)

    val open = ViewState(thread = "t1", chatStreamID = "s1", connected = true, desktopConnected = true, snapshot = old)
    val error = JSONObject("""{"type":"error","error":"另一个 Codex 实例持有此会话的写入权，释放后可重新订阅。"}""")
    // The reply is ignored for another stream, or once the state is disconnected.
    assertSame(open, codexSubscriptionReply(open, "t1", "s0", error))
    val closed = open.copy(connected = false)
    assertSame(closed, codexSubscriptionReply(closed, "t1", "s1", error))
    // A string error becomes the issue and clears desktopConnected; with a snapshot held, the view
    // is marked cached.
    val refused = codexSubscriptionReply(open, "t1", "s1", error)
    assertEquals(listOf<Any?>("另一个 Codex 实例持有此会话的写入权，释放后可重新订阅。", true, false), listOf(refused.chatConnectionIssue, refused.cached, refused.desktopConnected))
    // A non-string error falls back to a generic message; with no snapshot, cached stays false.
    val unknown = codexSubscriptionReply(open.copy(snapshot = null), "t1", "s1", JSONObject("""{"type":"error","error":{"code":1}}"""))
    assertEquals(listOf<Any?>("Codex 执行服务未能加载此会话，请重新订阅。", false), listOf(unknown.chatConnectionIssue, unknown.cached))
    // A result reply takes the title from its data.
    assertEquals("New", codexSubscriptionReply(open, "t1", "s1", JSONObject("""{"type":"result","data":{"title":"New"}}""")).threadTitle)
  }

  @Test
  fun approvalDecisionsPreviewsAndPendingReceipts() {
    fun decisions(json: String) = approvalDecisions(JSONObject(json))
    val command = """"method":"item/commandExecution/requestApproval""""
    // A command approval with no decision list, or a null one, offers accept and decline.
    assertEquals(listOf("accept", "decline"), decisions("{$command}"))
    assertEquals(listOf("accept", "decline"), decisions("""{$command,"params":{"availableDecisions":null}}"""))
    // A given list is filtered to known decisions and put in accept, decline order. A non-array
    // list or an unknown method gives none.
    assertEquals(listOf("accept", "decline"), decisions("""{"method":"item/fileChange/requestApproval","params":{"availableDecisions":["decline","bogus","accept"]}}"""))
    assertEquals(emptyList<String>(), decisions("""{$command,"params":{"availableDecisions":"accept"}}"""))
    assertEquals(emptyList<String>(), decisions("""{"method":"item/other","params":{}}"""))
    val permissions = """"method":"item/permissions/requestApproval""""
    // A permission request for network and file system gets both choices. Adding macos leaves only
    // decline, and no permissions gives none.
    assertEquals(listOf("accept", "decline"), decisions("""{$permissions,"params":{"permissions":{"network":{},"fileSystem":{}}}}"""))
    assertEquals(listOf("decline"), decisions("""{$permissions,"params":{"permissions":{"network":{},"macos":{}}}}"""))
    assertEquals(emptyList<String>(), decisions("{$permissions}"))
    fun mcp(meta: String, schema: String = """{"type":"object","properties":{}}""") = decisions(
      """{"method":"mcpServer/elicitation/request","params":{"mode":"form","_meta":$meta,"requestedSchema":$schema}}""")
    // An MCP tool-call form with an empty schema offers accept, decline and cancel, plus
    // acceptForSession when persist lists session.
    assertEquals(listOf("accept", "acceptForSession", "decline", "cancel"), mcp("""{"codex_approval_kind":"mcp_tool_call","persist":["always","session"]}"""))
    assertEquals(listOf("accept", "decline", "cancel"), mcp("""{"codex_approval_kind":"mcp_tool_call","persist":"always"}"""))
    // Another kind, a schema property or a required field gives no decisions.
    assertEquals(emptyList<String>(), mcp("""{"codex_approval_kind":"other"}"""))
    assertEquals(emptyList<String>(), mcp("""{"codex_approval_kind":"mcp_tool_call"}""", """{"type":"object","properties":{"x":{}}}"""))
    assertEquals(emptyList<String>(), mcp("""{"codex_approval_kind":"mcp_tool_call"}""", """{"type":"object","properties":{},"required":["x"]}"""))

    assertEquals(ContentPreview("a\nb", false), contentPreview("a\nb", maxLines = 2))
    assertEquals(ContentPreview("a\nb", true), contentPreview("a\nb\nc", maxLines = 2))
    // maxColumns cuts each line, so abcdef becomes abc.
    assertEquals(ContentPreview("abc\nde", true), contentPreview("abcdef\nde", maxColumns = 3))
    // Exactly maxChars characters is not truncated.
    assertEquals(ContentPreview("0123456789", false), contentPreview("0123456789", maxChars = 10))
    assertEquals(ContentPreview("abcde", true), contentPreview("abcde\nf", maxChars = 5))
    // Newlines count toward maxChars: ab, a newline and c make four.
    assertEquals(ContentPreview("ab\nc", true), contentPreview("ab\ncd", maxChars = 4))

    val receipt = JSONObject().put("id", "op1").put("status", "confirmed")
    // A receipt settles the pending id when the ids match and the status is confirmed or not_sent.
    // A queued status does not settle it, nor does a missing pending id.
    assertTrue(settlesPending("op1", receipt))
    assertTrue(settlesPending("op1", JSONObject().put("id", "op1").put("status", "not_sent")))
    assertFalse(settlesPending(null, receipt))
    assertFalse(settlesPending("op2", receipt))
    assertFalse(settlesPending("op1", JSONObject().put("id", "op1").put("status", "queued")))
  }
}
