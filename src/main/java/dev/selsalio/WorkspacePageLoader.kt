/*
 * Fetches the page for path at the current offset and writes the results into shared loading,
 * problem, entries and page state.
 */
package dev.selsalio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun loadWorkspacePage(
    load: suspend (String, Int) -> JSONObject, path: String, loading: MutableState<Boolean>,
    problem: MutableState<String>, offset: MutableIntState, entries: MutableState<List<JSONObject>>,
    page: MutableState<JSONObject?>,
) {
    // Loading is set and the old problem cleared before the fetch; finally resets loading on
    // success and failure alike.
    loading.value = true
    problem.value = ""
    // Cancellation is rethrown so the coroutine still stops; any other exception's message becomes
    // the problem text.
    try {
        val data = load(path, offset.intValue)
        // Any kind other than file or directory fails here, so page is left unchanged.
        check(data.optString("kind") in setOf("file", "directory")) { "未知的预览格式" }
        if (data.optString("kind") == "directory") {
            // A non-zero offset appends the next page; entries are deduplicated by path.
            var merged = data.optJSONArray("entries").objects()
            if (offset.intValue != 0) merged = entries.value + merged
            // Example: existing a,b plus new b,c gives a,b,c, and the earlier b is kept.
            entries.value = merged.distinctBy { it.optString("path") }
        }
        page.value = data
    } catch (error: CancellationException) { throw error
    } catch (error: Exception) { problem.value = error.message ?: "无法打开文件或目录"
    } finally { loading.value = false }
}
