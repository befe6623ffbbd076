/*
 * Renders a modal sheet whose body depends on panel: a title field with a rename button, a
 * permission choice, a model and effort picker, an account-usage view, or a token meter for the
 * context. Setting edits build up in a SettingsDraft laid over the session's current values. The
 * update button sends the merged map through client.configureClaude and records it in submitted.
 * The first LaunchedEffect then waits until the session reports matching values (and closes the
 * sheet), until a settings failure is reported, or until six seconds pass. The second
 * LaunchedEffect loads the model catalogue or the context figures from client.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.json.JSONObject

/** Bottom sheet for one Claude session panel: model, permission, usage, context or rename. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun ClaudeControlsSheet(
    panel: String,
    state: ViewState,
    client: BridgeClient,
    close: () -> Unit,
) {
    // settings may be null; the safe call plus orEmpty turns a missing object into empty strings,
    // so actual always holds all three keys and the getValue calls below cannot throw.
    val input = state.claude.settings
    val actual = mapOf(
        "model" to input?.optString("model").orEmpty(),
        "effort" to input?.optString("effort").orEmpty(),
        "permission" to input?.optString("permission").orEmpty(),
    )
    // Joining the three values with a NUL separator gives one fingerprint of the current settings,
    // so ("a","bc") and ("ab","c") still differ; it is handed to SettingsDraft.conflicts and
    // editControlsDraft.
    val baseline = actual.values.joinToString("\u0000")
    val selectedThread = state.current?.id
    val settingsThread = state.claude.thread
    // draft, submitted and writeError are keyed on both thread ids and the panel, so switching
    // thread or panel throws away unsent edits and any pending confirmation.
    val draft = remember(selectedThread, settingsThread, panel) { mutableStateOf(SettingsDraft()) }
    val submitted = remember(selectedThread, settingsThread, panel) { mutableStateOf<Map<String, String>?>(null) }
    val writeError = remember(selectedThread, settingsThread, panel) { mutableStateOf<String?>(null) }
    // Map plus lets draft edits win: actual model "a" with edits {model="b"} gives model "b" while
    // effort and permission keep their actual values.
    val selected = actual + draft.value.edits
    val model = selected.getValue("model")
    val effort = selected.getValue("effort")
    val permission = selected.getValue("permission")
    // Keyed only on the settings thread, so the typed title survives panel switches but is reset
    // to the session title when the thread changes.
    val rename = remember(settingsThread) { mutableStateOf(state.claude.title) }
    // models, context and busy have no remember keys; the second LaunchedEffect resets them on
    // each run, and busy starts true so the first frame shows a loading state.
    val models = remember { mutableStateOf(emptyList<JSONObject>()) }
    val context = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(true) }
    val modelAttempt = remember { mutableIntStateOf(0) }
    val modelFailure = remember { mutableStateOf<String?>(null) }
    // The first matching condition wins, so connection loss hides every later reason; null means
    // nothing outside this sheet blocks editing.
    val reason = when {
        !state.connected -> "\u7f51\u5173\u672a\u8fde\u63a5"
        state.claude.desktopOwned -> "\u6a21\u578b\u548c\u5de5\u5177\u6743\u9650\u7531 Windows \u4f1a\u8bdd\u63a7\u5236"
        state.claude.readOnly.isNotBlank() -> state.claude.readOnly
        !state.claude.ready || state.claude.settings == null -> "\u6b63\u5728\u8bfb\u53d6\u4f1a\u8bdd\u8bbe\u7f6e\u2026"
        pendingFor(state, state.claude.thread) != null -> "\u6b63\u5728\u7b49\u5f85\u4e0a\u4e00\u4e2a\u64cd\u4f5c\u786e\u8ba4"
        else -> null
    }
    val conflict = draft.value.conflicts(baseline)
    // Editing also stays locked while a submission awaits confirmation, so the draft cannot change
    // under a write in flight.
    val editable = reason == null && !conflict && submitted.value == null
    // Only a failure recorded for this thread by the claude.settings method counts; failures from
    // other methods are ignored here.
    val currentFailure = state.operationFailures[state.claude.thread.orEmpty()]
        ?.takeIf { it.optString("method") == "claude.settings" }

    // actual, the pending state and the failure are keys, so each settings push or failure cancels
    // this coroutine and re-checks from the start.
    LaunchedEffect(submitted.value, pendingFor(state, state.claude.thread), actual, state.claude.ready, state.connected, currentFailure) {
        // Nothing to confirm unless a write was sent.
        val attempted = submitted.value ?: return@LaunchedEffect
        // While an operation is still pending, wait; the effect runs again once pendingFor
        // changes.
        if (pendingFor(state, state.claude.thread) != null) return@LaunchedEffect
        currentFailure?.let {
            // A reported failure ends the wait with its error text (or a fixed fallback) and
            // clears submitted so the controls unlock.
            writeError.value = it.optString("error").ifBlank { "\u64cd\u4f5c\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4" }
            submitted.value = null
            return@LaunchedEffect
        }
        // The whole sent map must equal the session's values, so a write that changed only the
        // model still needs effort and permission to match.
        if (state.connected && state.claude.ready && state.claude.settings != null && actual == attempted) {
            close()
            return@LaunchedEffect
        }
        // The six-second timeout restarts whenever a key changes, so it counts from the last
        // update, not from the click.
        delay(6_000)
        writeError.value = "\u4f1a\u8bdd\u5c1a\u672a\u786e\u8ba4\u6240\u9009\u8bbe\u7f6e\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5"
        submitted.value = null
    }

    // Incrementing modelAttempt is the only way to re-run this with unchanged inputs; the retry
    // button uses it.
    LaunchedEffect(panel, selectedThread, state.claude.thread, state.connected, modelAttempt.intValue) {
        busy.value = true
        modelFailure.value = null
        if (panel == "model") {
            // Clearing first stops a stale catalogue from showing while the new request runs.
            models.value = emptyList()
            // Offline, no request is made; the null response leads to the fixed fallback message.
            val response = if (state.connected) client.claudeModels() else null
            models.value = objects(response?.optJSONArray("data"))
            if (models.value.isEmpty()) {
                // The server's error text is preferred when it is non-blank.
                modelFailure.value = response?.optString("error")?.takeIf { it.isNotBlank() } ?: "\u672a\u80fd\u8bfb\u53d6 Claude \u6a21\u578b\u76ee\u5f55"
            }
        }
        // Only the context panel goes on to fetch more; every other panel stops loading here.
        if (panel != "context") {
            busy.value = false
            return@LaunchedEffect
        }
        // Without a thread there is nothing to query, so earlier context figures are dropped.
        val thread = state.claude.thread ?: run {
            context.value = null
            busy.value = false
            return@LaunchedEffect
        }
        context.value = client.claudeContext(thread)
        busy.value = false
    }

    // skipPartiallyExpanded opens the sheet straight to full height.
    ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                tr(when (panel) {
                    "permission" -> "\u5de5\u5177\u6743\u9650"
                    "model" -> "\u6a21\u578b\u4e0e\u901f\u5ea6"
                    "usage" -> "Claude \u7528\u91cf"
                    "context" -> "\u4e0a\u4e0b\u6587\u7528\u91cf"
                    else -> "\u91cd\u547d\u540d\u4f1a\u8bdd"
                }),
                style = MaterialTheme.typography.titleLarge,
            )
            when (panel) {
                "rename" -> SessionTitleField(rename.value, { rename.value = it })
                "permission" -> ClaudeChoice(
                    tr("\u4e0b\u8f6e\u5de5\u5177\u6743\u9650"), permission,
                    mapOf("" to tr(if (state.claude.toolPermissions) "\u5de5\u4f5c\u533a\u5185\u8bfb\u5199\u514d\u786e\u8ba4" else "\u9ed8\u8ba4"), "manual" to tr("\u624b\u52a8\u6279\u51c6"), "acceptEdits" to tr("\u63a5\u53d7\u7f16\u8f91"), "plan" to tr("\u8ba1\u5212\u6a21\u5f0f")), editable,
                ) { editControlsDraft(actual, baseline, draft, writeError, "permission", it) }
                "model" -> {
                    // preset is the stored session value, not the draft, so this line reflects
                    // what will run until an update is confirmed.
                    val preset = actual.getValue("model")
                    // A blank preset is shown as the catalogue entry whose value is blank, using
                    // its resolvedModel, and falls back to a fixed default label.
                    val effective = preset.ifBlank {
                        models.value.firstOrNull { it.optString("value").isBlank() }?.optString("resolvedModel")?.takeIf { it.isNotBlank() }
                            ?: tr("Claude \u9ed8\u8ba4")
                    }
                    // Desktop-owned sessions show the last model used there plus the gateway
                    // preset, rather than the effective-model line.
                    if (state.claude.desktopOwned) {
                        Text(tr("\u684c\u9762\u6700\u8fd1\u4f7f\u7528\uff1a{0}", state.claude.lastModel.ifBlank { tr("\u684c\u9762\u6a21\u578b\u672a\u77e5") }))
                        Text(tr("\u7f51\u5173\u4e0b\u6b21\u6267\u884c\u6a21\u578b\uff1a{0}", preset.ifBlank { tr("Claude \u9ed8\u8ba4") }), style = MaterialTheme.typography.bodySmall)
                    } else {
                        Text(tr("\u4e0b\u8f6e\u9884\u8bbe\u6a21\u578b\uff1a{0}", if (state.claude.ready && state.claude.settings != null) effective else tr("\u6b63\u5728\u8bfb\u53d6\u4f1a\u8bdd\u8bbe\u7f6e\u2026")))
                        if (preset.isBlank() && state.claude.lastModel.isNotBlank()) Text(tr("\u4e0a\u6b21\u4f7f\u7528\uff1a{0}", state.claude.lastModel), style = MaterialTheme.typography.bodySmall)
                    }
                    if (busy.value) {
                        Text(tr("\u6b63\u5728\u8bfb\u53d6\u6a21\u578b\u76ee\u5f55\u2026"))
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    if (models.value.isNotEmpty()) {
                        // Each label joins displayName (or value), resolvedModel when it differs
                        // from value, and value itself when it contains "[1m]", dropping blanks
                        // and duplicates: value "a", displayName "A", resolvedModel "a-1" gives "A
                        // · a-1".
                        ClaudeChoice(tr("\u6a21\u578b"), model, models.value.associate {
                            val value = it.optString("value")
                            val resolved = it.optString("resolvedModel")
                            val labels = listOf(
                                it.optString("displayName", value),
                                resolved.takeIf { name -> name.isNotBlank() && name != value }.orEmpty(),
                                if (value.contains("[1m]")) value else "",
                            ).filter { label -> label.isNotBlank() }.distinct()
                            value to labels.joinToString(" \u00b7 ")
                        }, editable) { if (it != model) { editControlsDraft(actual, baseline, draft, writeError, "model", it); editControlsDraft(actual, baseline, draft, writeError, "effort", "") } }
                        // Effort levels come from the catalogue entry for the selected (draft)
                        // model; null when that model is not listed.
                        val efforts = models.value.firstOrNull { it.optString("value") == model }?.optJSONArray("supportedEffortLevels")
                        Text(tr("\u601d\u8003\u6df1\u5ea6"), style = MaterialTheme.typography.labelMedium)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { ClaudeEffortChoices(efforts, effort, draft, actual, baseline, writeError, editable) }
                    } else if (!busy.value) {
                        // Shown only after loading finishes with an empty list; retry is disabled
                        // while offline.
                        Text(tr(modelFailure.value.orEmpty()))
                        TextButton(onClick = { modelAttempt.intValue += 1 }, enabled = state.connected) { Text(tr("\u91cd\u8bd5")) }
                    }
                }
                "usage" -> AccountUsage(state, client, true)
                "context" -> if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth()) else context.value?.let {
                    val used = it.optLong("totalTokens")
                    val maximum = it.optLong("maxTokens")
                    val percent = it.optDouble("percentage")
                    // String.format uses the default locale, so the grouping separators follow the
                    // device.
                    Text(String.format("%,d / %,d tokens \u00b7 %.1f%%", used, maximum, percent))
                    // The bar is drawn only when maximum > 0, which avoids dividing by zero;
                    // 150,000 of 200,000 tokens gives 0.75, and coerceIn caps overruns at 1.
                    if (maximum > 0) LinearProgressIndicator(progress = { (used.toFloat() / maximum).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                } ?: Text(tr("Claude \u6682\u672a\u8fd4\u56de\u6b64\u4f1a\u8bdd\u7684\u4e0a\u4e0b\u6587"))
            }
            // The status line picks one message by priority: confirmation in progress, then
            // blocking reason, then conflict, then the last write error.
            if (panel == "model" || panel == "permission") {
                (if (submitted.value != null) "\u6b63\u5728\u786e\u8ba4\u4f1a\u8bdd\u8bbe\u7f6e\u2026" else reason ?: if (conflict) "\u4f1a\u8bdd\u8bbe\u7f6e\u5df2\u66f4\u65b0\uff0c\u8bf7\u91cd\u65b0\u8f7d\u5165\u540e\u9009\u62e9" else writeError.value)?.let { Text(tr(it), style = MaterialTheme.typography.bodySmall) }
                // Reload clears the draft and error and re-subscribes to the thread so fresh
                // settings arrive through state.
                if (submitted.value == null && (conflict || writeError.value != null)) TextButton(onClick = {
                    draft.value = SettingsDraft()
                    writeError.value = null
                    state.claude.thread?.let { client.subscribeClaude(it) }
                }) { Text(tr("\u91cd\u65b0\u8f7d\u5165\u4f1a\u8bdd\u8bbe\u7f6e")) }
                // The full merged map is sent, not just the edits, and it is also what the
                // confirmation effect compares against; a false return keeps the sheet open with
                // an error.
                Button(onClick = {
                    if (client.configureClaude(JSONObject(selected))) { submitted.value = selected; writeError.value = null }
                    else writeError.value = "\u4f1a\u8bdd\u5c1a\u672a\u786e\u8ba4\u6240\u9009\u8bbe\u7f6e\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5"
                }, enabled = editable && draft.value.edits.isNotEmpty() && (panel != "model" || models.value.isNotEmpty())) { Text(tr("\u66f4\u65b0\u4f1a\u8bdd\u8bbe\u7f6e")) }
            }
            // The sheet closes only when renameClaude returns true; otherwise the typed title
            // stays for another try.
            if (panel == "rename") Button(onClick = { if (client.renameClaude(rename.value)) close() }, enabled = validSessionTitle(rename.value)) { Text(tr("\u91cd\u547d\u540d")) }
            // Extra space so the last button is not flush with the sheet's bottom edge.
            Spacer(Modifier.height(10.dp))
        }
    }
}
