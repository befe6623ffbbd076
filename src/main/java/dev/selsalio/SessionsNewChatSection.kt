/*
 * Renders a form for creating a session whose inputs all live in MutableState objects supplied by
 * the caller, so edits survive recomposition and are read back when Create is clicked. Outside
 * Claude mode it also summarises the remembered options in newChatOptions and asks for an extra
 * confirmation when those options carry full permission. Create sends createClaude or createChat
 * through BridgeClient, and Cancel sets creating to false. The rule for enabling Create repeats
 * the checks that the form shows above it.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

// 会话页中的"新建会话"面板：标题、沿用上次设置、项目选择以及创建/取消按钮。
internal class SessionsNewChatSection(
    private val newChatTitle: MutableState<String>,
    private val viewState: ViewState,
    private val claudeMode: Boolean,
    private val newChatOptions: JSONObject?,
    private val newChatDefaults: JSONObject,
    private val inheritNewChat: MutableState<Boolean>,
    private val confirmNewChatFullAccess: MutableState<Boolean>,
    private val newProject: MutableState<String>,
    private val orderedProjects: List<JSONObject>,
    private val client: BridgeClient,
    private val creating: MutableState<Boolean>,
) {
    /**
     * FlowRow is an experimental layout API, so this opt-in covers the project chip row below.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(tr("新建会话"), style = MaterialTheme.typography.titleMedium)
            // The title is optional. The field is disabled when viewState.createTitleSupported is
            // false, but a title typed earlier stays in newChatTitle.
            SessionTitleField(
                title = newChatTitle.value,
                change = { newChatTitle.value = it },
                optional = true,
                enabled = viewState.createTitleSupported,
            )
            if (!claudeMode) {
                Text(
                    tr("可以选择无项目，使用独立工作目录。创建后自动打开官方桌面，连接成功即可发送消息。"),
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With newChatOptions null the box shows unchecked and is disabled, but
                    // inheritNewChat keeps its stored value. That stored value is still what
                    // createChat receives as inheritOptions.
                    Checkbox(
                        checked = inheritNewChat.value && newChatOptions != null,
                        onCheckedChange = { inheritNewChat.value = it },
                        enabled = newChatOptions != null,
                    )
                    Text(tr("沿用上次新建会话设置"))
                }
                if (newChatOptions != null) {
                    val model = newChatOptions.optString("model")
                    val effort = effortLabel(newChatOptions.optString("effort"))
                    // Any other permission value, including a missing key (optString gives an
                    // empty string), is labelled read-only.
                    val permission = when (newChatOptions.optString("permission")) {
                        "full" -> "完全访问"
                        "workspace" -> "手动批准"
                        "auto-review" -> "帮我批准"
                        else -> "只读"
                    }
                    Text(
                        "$model · $effort · ${tr(permission)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        tr(
                            when (newChatDefaults.opt("enabled")) {
                                true -> "通知开启"
                                false -> "通知关闭"
                                else -> "通知使用默认值"
                            }
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text(
                        tr("首次新建使用官方默认设置；连接后会记住本会话的设置。"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    tr("只记忆当前电脑在此客户端中新建的会话，不复制审批授权；创建后可在会话中修改。"),
                    style = MaterialTheme.typography.bodySmall,
                )
                // This checkbox appears only when inheritance is on and the remembered permission
                // is exactly "full". The same pair of conditions gates the Create button below.
                if (inheritNewChat.value && newChatOptions?.optString("permission") == "full") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = confirmNewChatFullAccess.value,
                            onCheckedChange = { confirmNewChatFullAccess.value = it },
                        )
                        Text(tr("确认新会话使用完全访问 · 无审批（高风险）"))
                    }
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // newProject is handed to the chips. Create stays disabled while its value is
                // blank.
                SessionsProjectChips(newProject, orderedProjects)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Any non-null result from pendingFor for no particular session disables Create.
                val blocked = pendingFor(viewState, null)
                // Create is enabled only when every one of these holds: connected, nothing
                // pending, project non-blank, the title check passes and the full-access check
                // passes. Because && binds tighter than ||, a blank title passes even when titles
                // are unsupported. Example: with inherit on, permission "full" and confirmation
                // unchecked, the last clause is false, so the button is disabled. The panel closes
                // only when the create call returns true; on false, creating stays true and the
                // inputs are kept.
                Button(
                    onClick = {
                        val ok = if (claudeMode) {
                            client.createClaude(
                                newProject.value,
                                newChatTitle.value,
                            )
                        } else {
                            client.createChat(
                                newProject.value,
                                newChatTitle.value,
                                inheritOptions = inheritNewChat.value,
                                confirmFullAccess =
                                    confirmNewChatFullAccess.value,
                            )
                        }
                        if (ok) creating.value = false
                    },
                    enabled = viewState.connected && blocked == null &&
                        newProject.value.isNotBlank() &&
                        (newChatTitle.value.isBlank() ||
                            viewState.createTitleSupported &&
                            validSessionTitle(newChatTitle.value)) &&
                        (!inheritNewChat.value ||
                            newChatOptions?.optString("permission") != "full" ||
                            confirmNewChatFullAccess.value),
                ) { Text(tr("创建")) }
                // Cancel only hides the panel. Title, project and checkbox states are left as they
                // were in the caller's state objects.
                TextButton(onClick = { creating.value = false }) { Text(tr("取消")) }
            }
        }
    }
}
