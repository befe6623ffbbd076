package dev.selsalio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds the callback that opens a workspace path, or null when opening is not offered; readers
 * such as ClaudeTaskNotice hide their open button on null, and WorkspaceFile replaces it inside a
 * Markdown preview so that links resolve against that file.
 */
val LocalWorkspaceOpen = staticCompositionLocalOf<((String) -> Unit)?> { null }

@Composable
fun WorkspacePreviewHost(state: ViewState, client: BridgeClient, provider: String, thread: String?, content: @Composable () -> Unit) {
    // The Claude provider keys on its own subscription and every other provider on the chat stream
    // ID; because this value keys the state below, a new stream drops any file that is open.
    val subscription = if (provider == "claude") state.claude.subscription else state.chatStreamID
    val host = state.current
    // Keyed on host, thread, provider and subscription, so changing any of them creates a fresh
    // null state and closes the dialog.
    val target = remember(host, thread, provider, subscription) { mutableStateOf<String?>(null) }
    // Remembered with the same keys as target, so the callback always writes into the current
    // state; it only records the path, and the dialog appears on the next recomposition.
    val openFile: (String) -> Unit = remember(host, thread, provider, subscription) { { path -> target.value = path } }
    // Opening files is only offered when there is a thread to resolve them against.
    CompositionLocalProvider(LocalWorkspaceOpen provides if (thread != null) openFile else null) {
        content()
    }
    val start = target.value
    if (start != null && thread != null) {
        // Including start in the key discards all dialog state whenever a different file is
        // requested, so history never carries over from an earlier file.
        key(state.current, thread, provider, subscription, start) {
        // The thread is non-null inside this branch, so the loader can pass it straight to
        // workspaceOpen together with the requested path and line.
        val load: suspend (String, Int) -> JSONObject = remember(client, state, provider, thread) {
            { path, line -> client.workspaceOpen(state, provider, thread, path, line) }
        }
        // Clearing target makes the enclosing condition false, which removes the dialog.
        val close: () -> Unit = remember(target) { { target.value = null } }
        WorkspaceDialog(start, load, close)
        }
    }
}

@Composable
fun ClaudeTaskNotice(task: JSONObject) {
    val open = LocalWorkspaceOpen.current
    val output = task.optString("outputFile")
    val status = task.optString("status")
    // The completed and failed statuses and the three stop statuses each get a title; any other
    // value, including a missing status (optString gives an empty string), falls back to the
    // generic title.
    val title = when (status) {
        "completed" -> tr("后台任务已完成")
        "failed" -> tr("后台任务失败")
        "stopped", "killed", "cancelled" -> tr("后台任务已停止")
        else -> tr("后台任务通知")
    }
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            val summary = task.optString("summary")
            if (summary.isNotBlank()) Text(summary, style = MaterialTheme.typography.bodyMedium)
            val result = task.optString("result")
            if (result.isNotBlank()) {
                // Keyed on result, so a changed result starts collapsed again.
                val expanded = remember(result) { mutableStateOf(false) }
                TextButton(onClick = { expanded.value = !expanded.value }) { ExpandToggleLabel(expanded) }
                if (expanded.value) MarkdownMessage(result)
            }
            // The button needs both an output path and an opener; outside WorkspacePreviewHost, or
            // without a thread, the opener is null.
            if (output.isNotBlank() && open != null) {
                TextButton(onClick = { open(output) }) { OpenLabel() }
            }
        }
    }
}

@Composable
fun WorkspaceDialog(start: String, load: suspend (String, Int) -> JSONObject, close: () -> Unit) {
    // The path on display is always the last entry of this list, so any change to history switches
    // the file shown; remember(start) resets it to the single starting path.
    val history = remember(start) { mutableStateOf(listOf(start)) }
    val path = history.value.last()
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .padding(horizontal = 8.dp),
            shape = MaterialTheme.shapes.large,
        ) {
            // Keying on path gives each file fresh content state instead of reusing the previous
            // file's state.
            key(path) { WorkspaceDialogContent(path, load, history, close) }
        }
    }
}

@Composable
fun WorkspaceFile(data: JSONObject, open: (String) -> Unit) {
    val name = data.optString("name")
    val text = data.optString("text")
    // optInt gives 0 when no line is sent, so values of 0 or less mean there is no target line.
    val line = data.optInt("line")
    val canPreview = isMarkdownDocument(name)
    // Markdown opens rendered only when there is no target line; a target line starts in source
    // view so the view can scroll to it. Keyed on data, so a new response resets the choice.
    val preview = remember(data) { mutableStateOf(canPreview && line <= 0) }
    val clipboard = LocalClipboardManager.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        if (canPreview) {
            TextButton(onClick = { preview.value = !preview.value }) {
                Text(if (preview.value) tr("源码") else tr("预览"))
            }
        }
        // Copies the text exactly as received, which may be only the truncated start, and is
        // disabled when that text is empty.
        TextButton(onClick = { clipboard.setText(AnnotatedString(text)) }, enabled = text.isNotEmpty()) { CopyLabel() }
    }
    if (data.optBoolean("truncated")) {
        Text(tr("仅显示文件开头的部分内容"), style = MaterialTheme.typography.labelMedium)
    }
    if (preview.value) {
        // Unlike the other fields, path is read with getString, so the response must contain it
        // whenever the preview is shown.
        val source = data.getString("path")
        // Relative links in the rendered document resolve against this file's path.
        val link = remember(source, open) {
            { relative: String ->
                val target = documentLink(source, relative)
                // Links that documentLink cannot resolve return null and are ignored.
                if (target != null) open(target)
            }
        }
        // Overrides the outer opener only for the rendered document.
        CompositionLocalProvider(LocalWorkspaceOpen provides link) {
            MarkdownContent(text, selectable = true)
        }
    } else {
        WorkspaceSource(text, name, line)
    }
}

@Composable
private fun WorkspaceSource(text: String, name: String, line: Int) {
    val lineStarts = remember(text) { sourceLineStarts(text) }
    // Tokenizing runs on the Default dispatcher and restarts when text or name changes; until it
    // finishes, tokens is empty and the lines are drawn without colour.
    val tokens by produceState(initialValue = emptyList<SourceToken>(), text, name) {
        value = withContext(Dispatchers.Default) { sourceTokens(text, name) }
    }
    val highlightColor = sourceInk()
    val state = rememberLazyListState()
    LaunchedEffect(line, lineStarts) {
        if (line in 1..lineStarts.size) state.scrollToItem(line - 1)
    }
    SelectionContainer {
        LazyColumn(
            modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLow),
            state = state,
        ) {
            // Builds one lazy item for each line start, so only the lines on screen are composed.
            items(lineStarts.size) { index ->
                SourceLine(lineStarts, text, highlightColor, line, tokens, index)
            }
        }
    }
}

@Composable
internal fun ExpandToggleLabel(expanded: MutableState<Boolean>) {
    Text(if (expanded.value) tr("收起") else tr("展开"))
}

@Composable
internal fun OpenLabel() {
    Text(tr("打开"))
}

@Composable
internal fun CopyLabel() {
    Text(tr("复制"))
}

/** One numbered source line, coloured from the full-source tokens; the target line is tinted. */
@Composable
private fun SourceLine(lineStarts: List<Int>, text: String, ink: List<Color>, target: Int, tokens: List<SourceToken>, index: Int) {
    val start = lineStarts[index]
    // The last line runs to the end of the text; for example, starts [0, 2] over "a\nbc" give
    // "a\n" and "bc", and the trim below leaves "a".
    val end = lineStarts.getOrNull(index + 1) ?: text.length
    val content = text.substring(start, end).trimEnd('\r', '\n')
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (index + 1 == target) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .padding(horizontal = 8.dp),
    ) {
        Text(
            "${index + 1}",
            modifier = Modifier.width(44.dp),
            fontFamily = FontFamily.Monospace,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Passing start lets coloredSource match this line's characters against token offsets
        // measured over the whole text.
        Text(coloredSource(content, start, tokens, ink), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
    }
}
