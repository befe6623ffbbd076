/*
 * Renders one workspace path as a dialog body by fetching a JSON page for it through the supplied
 * load function, then showing either a paged directory listing or a file view. Navigation works
 * through the shared trail list: opening an entry appends its path, and Back drops the last one,
 * so the caller decides which path is shown. The offset and retry counters key the load effect, so
 * changing either one re-runs the fetch.
 */
package dev.selsalio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun WorkspaceDialogContent(
    path: String,
    load: suspend (String, Int) -> JSONObject,
    trail: MutableState<List<String>>,
    close: () -> Unit,
) {
    val page = remember { mutableStateOf<JSONObject?>(null) }
    val entries = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val offset = remember { mutableIntStateOf(0) }
    val retry = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(true) }
    val problem = remember { mutableStateOf("") }
    // The effect restarts whenever offset or retry changes, so bumping retry with the same offset
    // repeats the same request.
    LaunchedEffect(offset.intValue, retry.intValue) { loadWorkspacePage(load, path, loading, problem, offset, entries, page) }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back appears only when an earlier path exists, and dropping the last entry leaves
            // the previous path at the end of the trail.
            if (trail.value.size > 1) TextButton(onClick = { trail.value = trail.value.dropLast(1) }) { Text(tr("返回")) }
            // The title falls back from the page's name to the last segment of the path, split on
            // either separator, then to the whole path. For example, "C:\\a\\b" gives "b", while
            // "C:\\" gives an empty segment and so shows "C:\\".
            Text(page.value?.optString("name").orEmpty().ifBlank { path.substringAfterLast('\\').substringAfterLast('/').ifBlank { path } }, Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = close) { Text(tr("关闭")) }
        }
        HorizontalDivider()
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (problem.value.isNotEmpty()) {
            Text(problem.value, Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { retry.intValue++ }) { Text(tr("重试")) }
        }
        val currentPage = page.value
        when (currentPage?.optString("kind")) {
            "directory" -> {
                // The empty notice shows only after loading ends without an error, so it does not
                // flash while a fetch is running.
                if (entries.value.isEmpty() && !loading.value && problem.value.isEmpty()) Text(tr("目录为空"), Modifier.padding(12.dp))
                LazyColumn {
                    // Child paths serve as item keys, which Compose requires to be unique within
                    // the list.
                    items(entries.value, key = { it.getString("path") }) { item ->
                        val childPath = item.getString("path")
                        val name = item.getString("name")
                        val kind = item.optString("kind", "entry")
                        ListItem(
                            headlineContent = { Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            supportingContent = { Text(childPath.removePrefix(path).trimStart('\\', '/'), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            trailingContent = { Text(kind) },
                            modifier = Modifier.clickable { if (childPath != path) trail.value = trail.value + childPath },
                        )
                    }
                    // The load-more button shows only when the page reports more entries and a
                    // nextOffset beyond the current one, so a repeated or zero offset cannot
                    // reload the same page. Setting the offset then restarts the load effect.
                    if (currentPage.optBoolean("hasMore") && currentPage.optInt("nextOffset") > offset.intValue)
                        item { TextButton(onClick = { offset.intValue = currentPage.optInt("nextOffset") }, enabled = !loading.value, modifier = Modifier.fillMaxWidth()) { Text(tr("加载下一页")) } }
                }
            }
            "file" -> WorkspaceFile(currentPage) { next -> if (next != path) trail.value = trail.value + next }
        }
    }
}
