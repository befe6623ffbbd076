/*
 * Shows a bottom sheet for switching the desktop model: on open, and whenever the connection,
 * target or refresh counter changes, an effect fetches the model list through the bridge client,
 * and the sheet shows a progress bar, a retry button or a picker depending on the result. The
 * picked model lives in local state that resets whenever the reported current model changes, and
 * the switch button asks the client to apply it, closing the sheet only on success. The same file
 * holds generic dropdown, switch and command-menu controls, each keeping its own open flag or
 * reporting a change through a callback.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NativeClaudeModelSheet(state: ViewState, client: BridgeClient, close: () -> Unit) {
    val view = state.claude
    // Blank when settings is null, and the UI then shows a placeholder instead of a model name.
    val current = view.settings?.optString("model") ?: ""
    var choices by remember { mutableStateOf(emptyList<String>()) }
    var loading by remember { mutableStateOf(true) }
    var refresh by remember { mutableIntStateOf(0) }
    // Keyed on current, so when the reported model changes, for example after a successful switch,
    // the pick is reset to it rather than keeping an older choice.
    var selected by remember(current) { mutableStateOf(current) }
    // Editing needs a live connection, a writable native view and no pending operation on this
    // thread; the picker and the switch button both depend on this.
    val writable = state.connected && view.nativeWritable() && pendingFor(state, view.thread) == null
    // Reload the model list when the connection, target or refresh counter changes
    LaunchedEffect(state.connected, state.current, view.thread, view.desktopTarget, refresh) {
        // The list is cleared before fetching so that, while the request runs, a list from a
        // previous target never appears alongside the progress bar.
        loading = true
        choices = emptyList()
        if (state.connected) {
            choices = nativeClaudeModels(objects(client.claudeModels()?.optJSONArray("data")))
        }
        loading = false
    }
    ModalBottomSheet(close, sheetState = rememberModalBottomSheetState(true)) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(tr("\u684c\u9762\u6a21\u578b"), style = MaterialTheme.typography.titleLarge)
            Text(tr("\u5f53\u524d\u6a21\u578b\uff1a{0}", current.ifBlank { tr("\u684c\u9762\u6a21\u578b\u672a\u77e5") }))
            Text(
                tr(
                    "\u5f53\u524d\u601d\u8003\u5f3a\u5ea6\uff1a{0}",
                    (view.settings?.optString("effort") ?: "").ifBlank { tr("\u672a\u8bfb\u53d6") }
                )
            )
            when {
                loading -> LinearProgressIndicator(Modifier.fillMaxWidth())
                choices.isEmpty() -> {
                    Text(tr("\u672a\u8bfb\u53d6\u5230\u53ef\u7528\u7684\u684c\u9762\u6a21\u578b"))
                    // Bumping the counter changes a key of the effect above, which runs the fetch
                    // again.
                    TextButton({ refresh++ }, enabled = state.connected) {
                        Text(tr("\u91cd\u65b0\u8bfb\u53d6"))
                    }
                }
                else -> ClaudeChoice(tr("\u6a21\u578b"), selected, choices.associateWith { it }, writable) {
                    selected = it
                }
            }
            Text(
                tr("\u6b64\u8d26\u6237\u542f\u7528 Fast \u6a21\u5f0f\u9700\u8981\u7528\u91cf\u989d\u5ea6"),
                style = MaterialTheme.typography.bodySmall
            )
            Button(
                {
                    // If the client reports failure, the sheet stays open with the same pick so
                    // the user can retry.
                    if (client.changeNativeClaudeModel(state, selected)) {
                        close()
                    }
                },
                enabled = writable && selected in choices && selected != current
            ) {
                Text(tr("\u5207\u6362"))
            }
        }
    }
}

@Composable
internal fun <T> ClaudeChoice(label: String, value: String, choices: Map<T, String>, active: Boolean, change: (T) -> Unit) {
    // Open state of the dropdown, local to this control and closed again after any item is picked.
    val menu = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Box {
            Surface(
                onClick = { menu.value = true },
                enabled = active,
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The cast is unchecked and erased, so the raw string is used as the map key;
                    // when no key equals it, the raw value is shown, or a placeholder if it is
                    // blank.
                    Text(choices[value.asKey()] ?: value.ifBlank { tr("\u9009\u62e9") }, Modifier.weight(1f))
                    Text(if (active) "\u25be" else tr("\u4e0d\u53ef\u7f16\u8f91"))
                }
            }
            // The menu can only open through the surface click, which is disabled when inactive,
            // so change is never called on an inactive control.
            DropdownMenu(menu.value, { menu.value = false }) {
                choices.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(item.value) },
                        onClick = {
                            change(item.key)
                            menu.value = false
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun ClaudeSwitch(title: String, checked: Boolean, active: Boolean, change: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(
                if (active) "" else tr("\u4e0d\u53ef\u7f16\u8f91"),
                style = MaterialTheme.typography.bodySmall
            )
        }
        Switch(checked, change, enabled = active)
    }
}

@Composable
private fun <T> ClaudeCommand(label: String, title: String, choices: Map<T, String>, value: T?, change: (T) -> Unit) {
    val menu = remember { mutableStateOf(false) }
    Box {
        // A null value disables the button, so the menu cannot be opened until a current value is
        // known.
        Button(onClick = { menu.value = true }, enabled = value != null) {
            Text(tr("{0}\uff1a{1}", label, choices[value] ?: tr("\u9009\u62e9")))
        }
        DropdownMenu(menu.value, { menu.value = false }) {
            // A plain heading above the items; it has no click handler, so tapping it leaves the
            // menu open.
            Text(title, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            choices.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item.value) },
                    onClick = {
                        change(item.key)
                        menu.value = false
                    }
                )
            }
        }
    }
}

/**
 * Relies on erasure: no check happens here, so a wrong type surfaces only where the result is used
 * as a T.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> String.asKey(): T = this as T
