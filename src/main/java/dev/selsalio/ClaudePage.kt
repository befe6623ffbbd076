/*
 * Renders the Claude chat screen from one ViewState snapshot and passes user actions to
 * BridgeClient. The code runs top to bottom with two early exits. The first leaves when no
 * computer is selected or Claude is unavailable. The second leaves when no thread is chosen.
 * Otherwise it lays out an error row, the turn list, status lines, question and tool-request
 * cards, and a composer column. The composer text is held locally, saved to the client draft on
 * each edit and reloaded when draftRevision changes. Whether each control is enabled is derived
 * from connection, pending-operation, ownership and release-queue flags just before
 * MessageComposer, and the panel key chosen in that column opens one of two sheets afterwards.
 */
package dev.selsalio

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

// The Claude screen: the connection message, the turn list and status lines,
// the tool request cards, the session header, the queue, and the message composer.
@Composable
fun ClaudePage(state: ViewState, client: BridgeClient, openDrawer: () -> Unit) {
    val view = state.claude
    val computer = state.current
    // Without a selected computer, or with Claude unavailable, the page shows only a centred
    // message, picked by state.connected, and returns before any other state is remembered.
    if (computer == null || !view.available) {
        Box(Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) {
            Text(tr(if (state.connected) "此电脑尚未提供 Claude Code，请检查 Windows 网关。" else "等待 Windows 网关连接"))
        }
        return
    }
    // panel holds the key of the open sheet, or null when closed; rememberSaveable keyed on
    // computer, thread and desktop target closes it when any of them changes and keeps it across
    // configuration changes.
    var panel by rememberSaveable(computer.id, view.thread, view.desktopTarget) { mutableStateOf<String?>(null) }
    // more and addOpen are the two dropdown flags; keying them on the thread collapses both menus
    // when the session switches.
    var more by remember(view.thread) { mutableStateOf(false) }
    var addOpen by remember(view.thread) { mutableStateOf(false) }
    val context = LocalContext.current
    // The document picker passes a chosen Uri straight to client.upload; a cancelled pick yields
    // null and is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) client.upload(uri)
    }
    val thread = view.thread
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The error row retries by refreshing the session list when no thread is selected, or by
        // re-subscribing to the current thread; the button is disabled while disconnected.
        view.error?.let { message ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                TextButton(
                    onClick = {
                        if (thread == null) {
                            client.refreshClaude()
                        } else {
                            client.subscribeClaude(thread)
                        }
                    },
                    enabled = state.connected
                ) { Text("重试") }
            }
        }
        // Only notices whose method starts with the claude. prefix are shown here, so pending
        // operations of other kinds on the same thread stay off this page.
        val notice = operationNotice(state, thread)
        if (notice != null && notice.optString("method").startsWith("claude.")) {
            PendingNotice(notice, state.connected, client)
        }
        // With no thread chosen, the rest of the column is replaced by a button that opens the
        // drawer; return@Column leaves only the column, and the panel block after it also needs a
        // thread.
        if (thread == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Button(onClick = openDrawer) { Text("打开会话列表") }
            }
            return@Column
        }
        // The composer value is seeded from the client's saved draft for this computer and thread,
        // and recreated when either changes.
        var input by remember(computer.id, thread) {
            mutableStateOf(TextFieldValue(client.claudeDraft(computer, thread)))
        }
        val inputText = input.text
        // When draftRevision changes, the saved draft is re-read; the comparison skips replacing
        // the value when the text already matches, which would otherwise reset the selection.
        LaunchedEffect(computer.id, thread, state.draftRevision) {
            val saved = client.claudeDraft(computer, thread)
            if (input.text != saved) input = TextFieldValue(saved)
        }

        val listState = rememberLazyListState()
        val latestTurn = view.turns.lastOrNull()
        // This is keyed on the newest turn id, so it jumps to the bottom when a turn is added, not
        // when messages inside a turn grow. It is skipped while the user is scrolling. The progress
        // item, shown while loading, comes before the turns.
        LaunchedEffect(thread, latestTurn?.optLong("id")) {
            if (view.turns.isNotEmpty() && !listState.isScrollInProgress) {
                // With the progress item at index 0, the last turn sits at lastIndex + 1; for
                // example, 3 turns while loading scroll to index 3 rather than 2.
                listState.scrollToItem(view.turns.lastIndex + if (view.loading) 1 else 0)
            }
        }
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (view.loading) {
                item {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
            // Items are keyed by each turn's id, so ids must be unique within the list; a turn
            // without an id gets key 0.
            items(view.turns, key = { turn -> turn.optLong("id") }) { turn ->
                val failed = turn.optJSONObject("error") != null
                // A turn counts as failed when it carries an error object, which switches the card
                // to the error container colour and adds the failure label and error text.
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = if (failed) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surfaceVariant,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("你", fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.weight(1f))
                            if (failed) {
                                Text(
                                    "本轮失败",
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                        SelectionContainer {
                            Text(turn.optString("prompt"))
                        }
                        if (failed) {
                            // The error object is rendered through safeError, with a fixed
                            // fallback text passed alongside it.
                            Text(
                                safeError(turn.optJSONObject("error"), "Claude 执行失败"),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                // A failed turn shows only its prompt card; its messages are skipped entirely.
                if (failed) return@items
                turn.optJSONArray("messages")?.let { messages ->
                    for (messageIndex in 0 until messages.length()) {
                        // Entries in the messages array that are not JSON objects are skipped.
                        val entry = messages.optJSONObject(messageIndex) ?: continue
                        val kind = entry.optString("role")
                        // Each message is flattened to a single display string chosen by its role;
                        // thinking and reasoning prefer text and fall back to content.
                        val text = when (kind) {
                            "thinking", "reasoning" -> entry.optString("text").ifBlank { entry.optString("content") }
                            "tool_use" -> {
                                // For tool_use, an object or array input is pretty-printed with
                                // indent 2 on its own line, while a scalar follows the tool name
                                // after a separator; a missing input leaves just the name.
                                val input = entry.opt("input")
                                entry.optString("name") + when (input) {
                                    is JSONObject -> "\n${input.toString(2)}"
                                    is JSONArray -> "\n${input.toString(2)}"
                                    null -> ""
                                    else -> " · $input"
                                }
                            }
                            "tool_result" -> {
                                // optString with a default still returns an empty string when the
                                // key holds one, so ifBlank supplies the fallback title in that
                                // case too.
                                val title = entry.optString("toolName", "工具").ifBlank { "工具" }
                                // Status reads isError three ways: true means error, a present
                                // false means done, and absence means the result is still in
                                // progress.
                                val status = when {
                                    entry.optBoolean("isError") -> "错误"
                                    entry.has("isError") -> "完成"
                                    else -> "处理中"
                                }
                                // The content goes through toReadableText; when that is blank the
                                // placeholder depends on status, so {toolName: "Read", isError:
                                // false, content: ""} renders as the name, the done label and the
                                // no-content placeholder.
                                val text = entry.opt("content").toReadableText()
                                    .ifBlank { if (status == "处理中") "正在获取工具结果…" else "工具已完成，但未返回可显示内容。" }
                                "$title · $status\n$text"
                            }
                            "system" -> "系统：${entry.optString("text")}"
                            else -> entry.optString("content")
                                .ifBlank { entry.optString("text") }
                                .ifBlank {
                                    // For unrecognised roles the text falls back through content,
                                    // text, message and name, and finally the entry's raw JSON, so
                                    // an entry still displays something.
                                    entry.opt("message").toReadableText()
                                        .ifBlank { entry.optString("name") }
                                }
                                .ifBlank { entry.toString() }
                        }
                        // Titles follow the role; an unknown role is shown as the role string
                        // itself, which is empty when the entry has no role.
                        val title = when (kind) {
                            "assistant" -> "Claude"
                            "thinking" -> "Claude · 思考过程"
                            "reasoning" -> "Claude · 推理摘要"
                            "tool_use" -> "工具"
                            "tool_result" -> "工具结果"
                            "system" -> "系统"
                            else -> kind
                        }
                        // System messages reuse the error container colour so they stand apart
                        // from ordinary messages.
                        Surface(
                            shape = MaterialTheme.shapes.medium,
                            color = if (kind == "system") {
                                MaterialTheme.colorScheme.errorContainer
                            } else MaterialTheme.colorScheme.surface,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(
                                Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Text(title, fontWeight = FontWeight.SemiBold)
                                SelectionContainer {
                                    // Each message is capped at 64 lines with an ellipsis, so long
                                    // tool output cannot fill the list.
                                    Text(text, maxLines = 64, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                }
            }
        }
        when {
            // Only the first matching status line is shown: release-queue mode outranks a desktop
            // target, which outranks desktop ownership, and the read-only reason comes last.
            view.releaseQueueMode -> Text(
                tr("消息会在桌面释放此会话后自动发送，发送前可撤回。"),
                style = MaterialTheme.typography.bodySmall
            )
            view.desktopTarget.isNotBlank() -> Text(
                tr("发送到 Windows Claude 会话"),
                style = MaterialTheme.typography.bodySmall
            )
            view.desktopOwned -> Text(
                tr("可发送纯文本到 Windows Claude 收件箱"),
                style = MaterialTheme.typography.bodySmall
            )
            view.readOnly.isNotBlank() -> Text(
                view.readOnly,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Shows how many messages sit in the desktop inbox without yet appearing in the session
        // history.
        if (view.inbox.isNotEmpty()) {
            Text(
                tr("已投递桌面收件箱，等待会话记录（{0}）", view.inbox.size),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // While running, the label switches to the stopping text when the newest turn's status is
        // stopping.
        if (view.running) {
            Text(
                tr(
                    if (latestTurn?.optString("status") == "stopping") "正在停止…"
                    else "执行中"
                ),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary
            )
        }
        // The line with the turn number, actual model and permission mode appears only for
        // sessions that are not desktop-owned, connected and synced; blank fields show a not-read
        // marker.
        if (!view.desktopOwned && state.connected && view.synced) {
            view.runtime?.let { runtime ->
                Text(
                    tr(
                        "第 {0} 轮实际模型：{1} · 权限模式：{2}",
                        runtime.turn,
                        runtime.model.ifBlank { tr("未读取") },
                        runtime.permissionMode.ifBlank { tr("未读取") }
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Question cards for the Claude provider render here whatever the session's ownership.
        QuestionCards(state, QuestionProvider.CLAUDE, client)
        // Tool requests are hidden for desktop-owned sessions; the list scrolls within 220dp so
        // many requests cannot push the composer off screen.
        if (!view.desktopOwned && view.requests.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 220.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                view.requests.forEach { request ->
                    Surface(
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.secondaryContainer
                    ) {
                        Column(
                            Modifier.fillMaxWidth().padding(10.dp)
                        ) {
                            Text(
                                tr("第 {0} 轮工具请求 · {1}", request.key.turn, request.tool),
                                style = MaterialTheme.typography.labelLarge
                            )
                            SelectionContainer {
                                Text(
                                    request.description.ifBlank { request.tool },
                                    maxLines = 16,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Allow appears only when the request permits it, while deny is
                                // always shown; both re-check canRespondClaudeTool with the
                                // current state as its own source, which needs a connection, an
                                // executable session with tool permissions, no pending operation,
                                // and the request being the single one with its key.
                                if (request.canAllow) {
                                    Button(
                                        onClick = { client.respondClaudeTool(state, request, true) },
                                        enabled = state.canRespondClaudeTool(
                                            state,
                                            request,
                                            true
                                        )
                                    ) { Text("允许") }
                                }
                                OutlinedButton(
                                    onClick = { client.respondClaudeTool(state, request, false) },
                                    enabled = state.canRespondClaudeTool(
                                        state,
                                        request,
                                        false
                                    )
                                ) { Text("拒绝") }
                            }
                        }
                    }
                }
            }
        }
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Chip label priority: a desktop target shows the desktop's model; a
                // non-desktop-owned session with runtime data shows the preset for the next turn;
                // a desktop-owned one shows the last model; otherwise the configured model, then
                // the last used one, then the default label.
                val modelText = when {
                    view.desktopTarget.isNotBlank() ->
                        view.settings?.optString("model").orEmpty().ifBlank { tr("桌面模型未知") }
                    !view.desktopOwned && view.runtime != null ->
                        tr("下轮预设：{0}", view.settings?.optString("model").orEmpty().ifBlank { tr("Claude 默认") })
                    view.desktopOwned ->
                        view.lastModel.ifBlank { tr("桌面模型未知") }
                    else -> view.settings?.optString("model").orEmpty().ifBlank {
                        if (view.lastModel.isBlank()) tr("Claude 默认") else tr("上次使用：{0}", view.lastModel)
                    }
                }
                // Tapping the chip sets the model panel; which sheet that opens is decided after
                // the column from desktopTarget.
                AssistChip(
                    onClick = { panel = "model" },
                    enabled = view.ready,
                    label = {
                        Text(
                            modelText,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    },
                    trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
                    colors = AssistChipDefaults.assistChipColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                )
                Spacer(Modifier.weight(1f))

                // The more menu is offered only without a desktop target, since with one any panel
                // key opens the native model sheet.
                if (view.desktopTarget.isBlank()) {
                    Box {
                        TextButton(
                            onClick = { more = true },
                            enabled = view.ready
                        ) { Text("更多") }
                        DropdownMenu(expanded = more, onDismissRequest = { more = false }) {
                            // mapOf keeps insertion order, so the menu lists permission, context,
                            // usage and rename in that order, and each entry sets panel to its
                            // key.
                            mapOf(
                                "permission" to "工具权限",
                                "context" to "上下文用量",
                                "usage" to "Claude 用量",
                                "rename" to "重命名会话"
                            ).forEach { (key, label) ->
                                DropdownMenuItem(
                                    text = { Text(label) },
                                    onClick = { more = false; panel = key }
                                )
                            }
                            // The archive item toggles the current archived preference through the
                            // client directly rather than opening a panel.
                            val archived = view.settings?.optBoolean("archived") == true
                            DropdownMenuItem(
                                text = { Text(if (archived) "取消归档" else "归档会话") },
                                onClick = {
                                    more = false
                                    client.archiveClaude(!archived)
                                }
                            )
                        }
                    }
                }
            }
            // Desktop-target sessions also show the current effort setting, with a not-read
            // fallback when blank.
            if (view.desktopTarget.isNotBlank()) {
                Text(
                    tr("当前思考强度：{0}", view.settings?.optString("effort").orEmpty().ifBlank { tr("未读取") }),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A desktop-owned session outside release-queue mode only shows its queue
            // while some message is waiting for the desktop to release the session.
            val queueVisible = !(view.desktopOwned && !view.releaseQueueMode) ||
                view.queue.any { it.optBoolean("afterRelease") }
            // Even when the queue is visible, the header appears only if something is queued or
            // the queue is paused, so a paused empty queue still offers the resume button.
            if (queueVisible && (view.queue.isNotEmpty() || view.paused)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        tr(if (view.paused) "队列已暂停" else "排队消息") + " · " + view.queue.size,
                        Modifier.weight(1f)
                    )
                    // Pausing flips the current flag and is blocked while any operation is pending
                    // on this thread or when view.canPauseQueue is false.
                    TextButton(
                        onClick = { client.setClaudeQueuePaused(state, !view.paused) },
                        enabled = state.connected && pendingFor(state, thread) == null && view.canPauseQueue
                    ) { Text(tr(if (view.paused) "继续队列" else "暂停队列")) }
                }
                Column(
                    Modifier
                        .heightIn(max = 140.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Queued items are cancelled by their id string; afterRelease items get a
                    // waiting label and a different button label.
                    view.queue.forEach { queued ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            val afterRelease = queued.optBoolean("afterRelease")
                            Column(Modifier.weight(1f)) {
                                if (afterRelease) {
                                    Text(tr("等待桌面释放"), style = MaterialTheme.typography.labelSmall)
                                }
                                Text(queued.optString("text"), maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                            TextButton(
                                onClick = { client.cancelClaudeQueued(state, queued.optString("id")) },
                                enabled = state.connected && pendingFor(state, thread) == null &&
                                    view.canCancelQueued(queued.optString("id"))
                            ) { Text(tr(if (afterRelease) "撤回" else "移除")) }
                        }
                    }
                }
            }
            // writable gates full sends and attachments: a connection, an executable session and
            // no pending operation on the thread.
            val writable = state.connected && view.executable && pendingFor(state, thread) == null
            // textWritable is the narrower right to send plain text: in release-queue mode it
            // depends on canEnqueueAfterRelease, otherwise on a native or peer writable path.
            val textWritable = state.connected &&
                (if (view.releaseQueueMode) view.canEnqueueAfterRelease
                else view.nativeWritable() || view.peerWritable(view.peerTarget)) &&
                pendingFor(state, thread) == null
            // Attachments are read only for sessions that are not desktop-owned and outside
            // release-queue mode; otherwise the list is empty, so no file rows appear and files do
            // not count toward canSend.
            val files = if (!view.desktopOwned && !view.releaseQueueMode) client.attachmentDraft() else emptyList()
            // queueing means a new message would wait behind a running turn, a non-empty queue or
            // a pause; desktop-owned sessions never count as queueing here.
            val queueing = !view.desktopOwned && (view.running || view.queue.isNotEmpty() || view.paused)
            // Adding a file needs write access, tool support, no upload in progress and fewer than
            // 8 attachments, so 7 files still allow one more and 8 block it.
            val addAllowed = writable && view.toolsSupported && !state.uploadBusy && files.size < 8
            // Stop is offered only when the newest turn reports running, so a turn already
            // stopping cannot be stopped again.
            val stoppable = writable && latestTurn?.optString("status") == "running"
            // Sending works as plain text through textWritable, or as a full send with text or
            // files when no upload is busy and, if it would queue, tools are supported; either way
            // the text's UTF-8 size must be at most 100,000 bytes, so 40,000 three-byte characters
            // (120,000 bytes) block it.
            val canSend = (textWritable && inputText.isNotBlank() ||
                writable && !state.uploadBusy && (!queueing || view.toolsSupported) &&
                (inputText.isNotBlank() || files.isNotEmpty())) &&
                inputText.toByteArray().size <= 100_000
            MessageComposer(
                input,
                { value ->
                    input = value
                    // Every edit is saved as the draft at once, so the reload effect above finds
                    // matching text and leaves the value alone.
                    client.saveClaudeDraft(computer, thread, value.text)
                },
                view.running && !view.desktopOwned && !view.releaseQueueMode,
                queueing,
                stoppable,
                canSend,
                { client.stopClaude(thread) },
                {
                    // The text is read from input at click time, and the field is cleared right
                    // after it is handed to the client.
                    client.sendClaude(state, view, input.text)
                    input = TextFieldValue("")
                },
                sendLabel = if (view.releaseQueueMode) tr("释放后发送") else null,
                header = {
                    if (!view.releaseQueueMode) {
                        // The upload line shows the upload error if there is one, otherwise the
                        // file name, and is hidden in release-queue mode.
                        state.upload?.let { upload ->
                            Text(upload.error ?: upload.name, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    files.forEach { file ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                file.optString("name"),
                                Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Removing an attachment sends its id to the client and needs writable
                            // access.
                            TextButton(
                                onClick = { client.removeAttachment(file.optString("id")) },
                                enabled = writable
                            ) { Text("移除") }
                        }
                    }
                },
                add = {
                    if (!view.desktopOwned && !view.releaseQueueMode) {
                        // The add button exists under the same condition under which attachments
                        // are read above.
                        Box {
                            FilledTonalIconButton(
                                onClick = { addOpen = true },
                                modifier = Modifier.size(40.dp),
                                enabled = addAllowed
                            ) { Icon(Icons.Filled.Add, contentDescription = "添加附件") }
                            DropdownMenu(expanded = addOpen, onDismissRequest = { addOpen = false }) {
                                // Choosing a file launches the document picker for any MIME type;
                                // the result arrives in the picker callback set up near the top.
                                DropdownMenuItem(
                                    text = { Text("选择文件") },
                                    onClick = {
                                        addOpen = false
                                        picker.launch(arrayOf("*/*"))
                                    }
                                )
                                // Pasting passes the composable's context to the client so it can
                                // reach the clipboard.
                                DropdownMenuItem(
                                    text = { Text("粘贴剪贴板") },
                                    onClick = {
                                        addOpen = false
                                        client.uploadClipboard(context)
                                    }
                                )
                            }
                        }
                    }
                }
            )
        }
    }
    // The open panel renders after the column: with a desktop target any key shows the native
    // model sheet, otherwise the key selects the controls sheet; both close by resetting panel,
    // and neither shows without a thread.
    panel?.let { key ->
        if (thread != null && view.desktopTarget.isNotBlank()) {
            NativeClaudeModelSheet(state, client) { panel = null }
        } else if (thread != null) {
            ClaudeControlsSheet(key, state, client) { panel = null }
        }
    }
}
