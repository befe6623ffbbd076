/*
 * Lazy-list button that moves offset to the page's nextOffset; it is disabled while loading is
 * true.
 */
package dev.selsalio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

/**
 * getInt throws a JSONException if nextOffset is missing from data.
 */
@Composable
private fun LazyItemScope.WorkspaceNextItem(
    data: JSONObject, loading: MutableState<Boolean>, offset: MutableIntState,
) { TextButton({ offset.intValue = data.getInt("nextOffset") }, enabled = !loading.value) { Text("继续读取") } }
