/*
 * Compose building blocks for a chat-style session screen: section headings, a session title
 * field, empty and notice cards, monospace code views, message bubbles and an approval prompt.
 * CodeText is the shared renderer that RawDetails feeds capped raw text into, and it chooses
 * between diff colouring, asynchronously highlighted source or plain monospace. MessageCard holds
 * per-message expansion and lazy body-loading state, keyed by message id, and hands both the
 * values and their setters down to messageCardBody. ApprovalCard builds on NoticeCard and sends
 * every decision through a confirmation dialog whose state is keyed by the request's JSON text.
 */
package dev.selsalio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

@Composable
fun SectionTitle(title: String, subtitle: String? = null) {
    Column(
        Modifier.padding(top = 16.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            title,
            style = MaterialTheme.typography.titleLarge
        )
        // The subtitle row is skipped only when the subtitle is null; an empty string still adds a
        // Text and its 4.dp spacing.
        subtitle?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
fun SessionTitleField(
    title: String,
    change: (String) -> Unit,
    optional: Boolean = false,
    enabled: Boolean = true
) {
    // A blank title is never flagged, so an empty optional field shows no error. Only a non-blank
    // title that fails validSessionTitle sets isError.
    val invalid = title.isNotBlank() && !validSessionTitle(title)
    // The validation hint wins over the disabled hint. When the field is enabled and valid the
    // hint is null, so supportingText is omitted entirely rather than rendered empty.
    val hint: String? = if (invalid) {
        tr("会话名称不能超过 120 个字符或包含控制字符。")
    } else {
        if (enabled) {
            null
        } else {
            tr("新版网关支持创建时填写会话名称。")
        }
    }
    OutlinedTextField(
        value = title,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(tr("会话名称")) },
        placeholder = if (optional) {
            { Text(tr("可选")) }
        } else {
            null
        },
        singleLine = true,
        isError = invalid,
        supportingText = hint?.let { text ->
            { Text(text) }
        }
    )
}

@Composable
fun EmptyState(title: String, text: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 36.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun NoticeCard(
    title: String,
    text: String,
    error: Boolean = false,
    actions: @Composable ColumnScope.() -> Unit = {}
) {
    // The error flag only swaps the container colour between errorContainer and
    // secondaryContainer; the layout is the same in both cases.
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (error) {
                MaterialTheme.colorScheme.errorContainer
            } else {
                MaterialTheme.colorScheme.secondaryContainer
            }
        )
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(text, style = MaterialTheme.typography.bodyMedium)
            // Actions run in the Column's scope, so caller-supplied items stack under the text
            // with the same 6.dp spacing.
            actions()
        }
    }
}

@Composable
fun RawDetails(text: String) {
    // The state is keyed on text, so new text starts collapsed again. Plain remember means the
    // expansion is not kept across configuration changes.
    var expanded by remember(text) { mutableStateOf(false) }
    TextButton(onClick = { expanded = !expanded }) {
        Text(
            if (expanded) {
                tr("收起原始详情")
            } else {
                tr("展开原始详情")
            }
        )
    }
    if (expanded) {
        // Only the first 32,000 characters reach CodeText, which may shorten the text further
        // through its own preview.
        CodeText(text.take(32_000))
    }
}

@Composable
fun CodeText(text: String, language: String = "", diff: Boolean = false) {
    // Every branch below renders preview.text and never the raw text, so the preview's limits
    // apply in all three modes. The preview is rebuilt only when text changes.
    val preview = remember(text) { ContentPreview(text, false) }
    Column(
        Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.surfaceVariant,
                MaterialTheme.shapes.small
            )
            .padding(12.dp)
    ) {
        // The language label is shown even when diff is true, because the diff branch takes
        // precedence only for the body.
        if (language.isNotBlank()) {
            Text(
                language,
                modifier = Modifier.padding(bottom = 6.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall
            )
        }
        SelectionContainer {
            when {
                // Diff is checked first, so diff = true with language "kotlin" gives +/- colouring
                // and no syntax highlighting.
                diff -> {
                    val styled = buildAnnotatedString {
                        // Each line gets its own span and a trailing newline, the last line
                        // included. For example, "+a\n-b" becomes "+a\n-b\n", with the first line
                        // in primary and the second in error.
                        preview.text.lineSequence().forEach { line ->
                            val color = when {
                                // Any line starting with '+' or '-' is coloured this way,
                                // including "+++" or "---" header lines.
                                line.startsWith('+') -> MaterialTheme.colorScheme.primary
                                line.startsWith('-') -> MaterialTheme.colorScheme.error
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            }
                            withStyle(SpanStyle(color = color)) {
                                append(line)
                                append('\n')
                            }
                        }
                    }
                    Text(
                        styled,
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                language.isNotBlank() -> {
                    // ink is one of produceState's keys, so a change of colours relaunches the
                    // highlighting as well.
                    val ink = sourceInk()
                    // Plain text first, highlighted text once it is ready
                    val styled by produceState(
                        AnnotatedString(preview.text),
                        preview.text,
                        language,
                        ink
                    ) {
                        // The producer coroutine is relaunched whenever the text, language or ink
                        // changes, and a run still in progress for the old keys is cancelled.
                        value = styledCodeText(preview, language, ink)
                    }
                    Text(
                        styled,
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                else -> Text(
                    preview.text,
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // The notice depends only on the preview's truncated flag, not on the 32,000-character cut
        // applied by RawDetails.
        if (preview.truncated) {
            Text(
                tr("长代码已限制行数或列宽，完整内容请在电脑查看。"),
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Draws one message as a bubble. The user's messages are right-aligned, and deferred messages
 * fetch their full body through loadBody only while revealed. loadFile defaults to a lambda that
 * throws, so file downloads fail unless the caller supplies one.
 */
@Composable
fun MessageCard(
    message: Message,
    loadBody: suspend (Message) -> Message,
    loadImage: suspend (Message, MessageImage) -> ByteArray,
    loadFile: suspend (Message, MessageFile) -> ByteArray = { _, _ ->
        error("File download unavailable")
    },
    inlineDetail: Boolean = false
) {
    // Roles are matched as exact strings: "You" gives the right-aligned primary bubble and
    // "sessionError" gives the error colours.
    val you = message.role == "You"
    val problem = message.role == "sessionError"
    // Only expansion uses rememberSaveable, so it survives recreation. detail, loading and failed
    // use plain remember, so a fetched body is fetched again after recreation.
    var expanded by rememberSaveable(message.id) {
        mutableStateOf(false)
    }
    var detail by remember(message.id) {
        mutableStateOf<Message?>(null)
    }
    var loading by remember(message.id) { mutableStateOf(false) }
    var failed by remember(message.id) { mutableStateOf(false) }
    // retry is one of the LaunchedEffect keys; increasing it through setRetry relaunches the load
    // even when nothing else changed.
    var retry by remember(message.id) { mutableIntStateOf(0) }
    // inlineDetail reveals the content without touching expanded, so the expansion label can still
    // read collapsed while the body shows.
    val revealed = expanded || inlineDetail
    // Deferred messages load their full body once shown
    LaunchedEffect(
        revealed,
        message.id,
        detailRefreshKey(message),
        message.status,
        retry
    ) {
        // A fetch happens only when the message is revealed, deferred and the cached detail's
        // bodyRevision differs. For example, a cached revision of 3 against a message revision of
        // 3 skips the fetch, while a message revision of 4 fetches again. With no detail yet, the
        // null cached revision differs from any non-null one.
        if (revealed && message.deferred && detail?.bodyRevision != message.bodyRevision) {
            loading = true
            failed = false
            try {
                detail = loadBody(message)
            } catch (e: Exception) {
                // Cancellation is rethrown, so a key change or leaving composition aborts the load
                // without marking it failed.
                if (e is CancellationException) throw e
                failed = true
            } finally {
                // The finally block clears loading after success, failure or cancellation alike.
                loading = false
            }
        }
    }
    // For deferred messages, content stays null until the first load succeeds, and messageCardBody
    // receives both detail and content.
    val content = if (message.deferred) detail else message
    // Any role not listed falls back to the generic tool-details label.
    val label = when (message.role) {
        "sessionError" -> tr("本轮提示")
        "reasoning" -> tr("思考摘要")
        "fileChange" -> tr("文件变更")
        "commandExecution" -> tr("命令")
        "mcpToolCall" -> "MCP"
        "You" -> tr("你")
        "Codex" -> "CODEX"
        else -> tr("工具详情")
    }
    // An unknown status maps to an empty string.
    val status = when (message.status) {
        "completed" -> tr("已完成")
        "inProgress" -> tr("进行中")
        "failed" -> tr("失败")
        "declined" -> tr("已拒绝")
        else -> ""
    }
    val expansion = if (expanded) {
        tr("已展开")
    } else {
        tr("已折叠")
    }
    val contentAlignment = if (you) {
        Alignment.CenterEnd
    } else {
        Alignment.CenterStart
    }
    Box(Modifier.fillMaxWidth(), contentAlignment = contentAlignment) {
        // The user's bubble takes at most 88% of the width, shrinks to its content and is pushed
        // to the end; other bubbles span the full width.
        val surfaceModifier = if (you) {
            Modifier
                .fillMaxWidth(0.88f)
                .wrapContentWidth(Alignment.End)
        } else {
            Modifier.fillMaxWidth()
        }
        // Only the user's bubble gets the smaller 6.dp bottom-end corner.
        val bubbleShape = if (you) {
            RoundedCornerShape(
                topStart = 18.dp,
                topEnd = 18.dp,
                bottomEnd = 6.dp,
                bottomStart = 18.dp
            )
        } else {
            MaterialTheme.shapes.medium
        }
        // The checks run in order: problem, then user, then non-collapsible (transparent), then
        // the surface colour. For example, a collapsible "sessionError" message gets
        // errorContainer and also an outline.
        val containerColor = if (problem) {
            MaterialTheme.colorScheme.errorContainer
        } else if (you) {
            MaterialTheme.colorScheme.primaryContainer
        } else if (!message.collapsible) {
            Color.Transparent
        } else {
            MaterialTheme.colorScheme.surface
        }
        val contentColor = if (problem) {
            MaterialTheme.colorScheme.onErrorContainer
        } else if (you) {
            MaterialTheme.colorScheme.onPrimaryContainer
        } else {
            MaterialTheme.colorScheme.onSurface
        }
        // Only collapsible messages get a border; non-collapsible non-user messages therefore have
        // neither a fill nor an outline.
        val outline = if (message.collapsible) {
            BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        } else {
            null
        }
        Surface(
            modifier = surfaceModifier,
            shape = bubbleShape,
            color = containerColor,
            contentColor = contentColor,
            border = outline
        ) {
            // State stays in this function, and the body changes it only through the setExpanded
            // and setRetry lambdas.
            messageCardBody(
                you = you,
                message = message,
                inlineDetail = inlineDetail,
                expansion = expansion,
                expanded = expanded,
                setExpanded = { expanded = it },
                revealed = revealed,
                problem = problem,
                label = label,
                status = status,
                retry = retry,
                setRetry = { retry = it },
                detail = detail,
                content = content,
                loadImage = loadImage,
                loadFile = loadFile,
                loading = loading,
                failed = failed
            )
        }
    }
}

@Composable
fun ApprovalCard(
    request: JSONObject,
    enabled: Boolean,
    decide: (String) -> Unit
) {
    // optString returns an empty string when "method" is missing, so the permissions check is
    // simply false.
    val method = request.optString("method")
    val choices = approvalDecisions(request)
    val permissions = method == "item/permissions/requestApproval"
    // The confirmation state is keyed on the full JSON text, so any change to the request clears a
    // pending confirmation.
    val key = request.toString()
    var confirm by remember(key) { mutableStateOf<String?>(null) }
    // A non-null confirm opens the dialog. Confirm is enabled only while the card is enabled and the
    // decision is still among the offered choices; it clears confirm before calling decide. Dismiss and
    // Cancel clear confirm without deciding.
    confirm?.let { decision ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm = null
                        decide(decision)
                    },
                    enabled = enabled && choices.contains(decision)
                ) {
                    Text(tr("确认"))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) {
                    Text(tr("取消"))
                }
            },
            title = {
                Text(
                    tr(
                        if (decision == "acceptForSession") {
                            "本会话内始终批准"
                        } else if (permissions) {
                            "批准本轮权限"
                        } else {
                            "仅批准这一次"
                        }
                    )
                )
            },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 300.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        tr(
                            if (decision == "acceptForSession") {
                                "由官方桌面按本会话的授权范围记住批准；不是永久授权，后续匹配操作可能不再逐次询问。"
                            } else if (permissions) {
                                "仅批准请求中列出的权限，限当前轮次，不会永久授权。"
                            } else {
                                "请先核对操作详情，再批准这一次请求。"
                            }
                        )
                    )
                    // The params are pretty-printed with an indent of 2, and a missing params
                    // object gives empty text. The column is capped at 300.dp and scrolls.
                    val params =
                        request.optJSONObject("params")?.toString(2) ?: ""
                    Text(params, style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }
    // The summary keeps its first two lines and then at most 240 characters. For example, two
    // 200-character lines join into 401 characters and are cut to 240.
    NoticeCard(
        tr("需要审批"),
        approvalSummary(
            request,
            tr("请在官方 Codex 桌面查看完整请求。"),
            tr("文件变更或工具请求，请展开详情并核对后再批准。")
        )
            .lineSequence()
            .take(2)
            .joinToString("\n")
            .take(240),
        actions = {
            approvalActions(
                method,
                permissions,
                choices,
                request,
                { confirm = it },
                enabled,
                decide
            )
        }
    )
}
