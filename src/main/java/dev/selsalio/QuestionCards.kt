/*
 * Renders the pending questions for one provider as buttons, each of which opens a dialog where
 * the user picks options or types an other answer and then submits. QuestionCards keys each
 * request by a hash of its text and gives each request its own saveable state slot. This lets a
 * card's open flag and draft answers survive recomposition and configuration changes, and the
 * slots of a few recently removed requests are kept as well. QuestionCard holds the draft as a map
 * from question id to QuestionAnswer and replaces the whole map on each edit. It passes that map
 * to the submit callback, which calls client.respondQuestion.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Each answer is saved as a list: the "other" text first, followed by the selected labels.
private val answersSaver = mapSaver<Map<String, QuestionAnswer>>(
    save = { answers -> answers.mapValues { (_, value) -> ArrayList(listOf(value.other) + value.selected) } },
    restore = { saved ->
        saved.mapValues { (_, value) ->
            val values = (value as List<*>).filterIsInstance<String>()
            // Entries that are not strings are dropped before the split, so an empty saved list
            // restores as no selection and an empty other text.
            QuestionAnswer(selected = values.drop(1), other = values.firstOrNull().orEmpty())
        }
    },
)

@Composable
fun QuestionCards(state: ViewState, provider: QuestionProvider, client: BridgeClient) {
    // Nothing is shown while no computer is selected.
    val selectedComputer = state.current ?: return
    val selectedThread = if (provider == QuestionProvider.CODEX) state.thread else state.claude.thread
    // Changing the computer, provider or thread discards the state holder and the retained list
    // together, so drafts from one thread never appear under another.
    key(selectedComputer, provider, selectedThread) {
        val stateHolder = rememberSaveableStateHolder()
        var retained by rememberSaveable { mutableStateOf(ArrayList<String>()) }
        val items = state.questions(provider)
        // Keys come from the request's toString, so a request whose content is unchanged keeps its
        // draft across list refreshes, while any change to its text gives it a fresh slot.
        val keys = remember(items) { items.map { item -> sha256(item.toString().toByteArray()) } }
        // Keep the saved state of up to 8 recently gone questions besides the current ones; drop the rest.
        LaunchedEffect(keys) {
            // Example: retained holds gone keys g1..g10 plus k1, and the new keys are [k1, k2];
            // the gone keys are g1..g10, takeLast keeps g3..g10, and k1 and k2 are appended, so
            // only g1 and g2 lose their saved state.
            val kept = (retained.filter { it !in keys }.takeLast(8) + keys)
            for (removed in retained - kept.toSet()) stateHolder.removeState(removed)
            // A new ArrayList is assigned instead of mutating the old one, so the saveable state
            // receives a new value to store.
            retained = ArrayList(kept)
        }
        items.forEachIndexed { index, request ->
            stateHolder.SaveableStateProvider(keys[index]) {
                // canAnswer only controls whether the submit button is enabled; the card can still
                // be opened and edited when it is false.
                QuestionCard(request, state.canAnswer(state, provider, request)) { answers ->
                    client.respondQuestion(state, provider, request, answers)
                }
            }
        }
    }
}

@Composable
fun QuestionCard(
    request: QuestionRequest,
    enabled: Boolean,
    submit: (Map<String, QuestionAnswer>) -> Boolean,
) {
    // Both values live in the slot that QuestionCards provides, so reopening a card after Cancel
    // shows the earlier draft.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var answers by rememberSaveable(stateSaver = answersSaver) { mutableStateOf(emptyMap()) }
    OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "${tr("回答问题")} · ${request.questions.first().header.ifBlank { request.questions.first().question }}",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
    if (expanded) {
        AlertDialog(
            onDismissRequest = { expanded = false },
            confirmButton = {
                TextButton(
                    onClick = { if (submit(answers)) expanded = false },
                    enabled = enabled && request.decision(answers) != null,
                ) { Text(tr("提交回答")) }
            },
            dismissButton = { TextButton(onClick = { expanded = false }) { Text(tr("取消")) } },
            title = { Text(tr("回答问题")) },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    request.questions.forEachIndexed { index, item ->
                        if (index > 0) HorizontalDivider()
                        // A question the user has not touched reads as an empty answer; the map
                        // only gains an entry for it on the first edit.
                        val answer = answers[item.id] ?: QuestionAnswer()
                        Text(item.question, style = MaterialTheme.typography.titleSmall)
                        if (item.multiSelect) {
                            Text(text = tr("可多选"), style = MaterialTheme.typography.labelSmall)
                        }
                        item.options.forEach { option ->
                            val selected = option.label in answer.selected
                            // The whole row is the toggle target and is at least 48dp tall. The
                            // Checkbox and RadioButton get a null handler, so they only display
                            // the state. toggle computes the new answer for this question, and
                            // that answer is merged into a copy of the map.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .toggleable(
                                        value = selected,
                                        role = if (item.multiSelect) Role.Checkbox else Role.RadioButton,
                                        onValueChange = { answers = answers + (item.id to answer.toggle(item, option.label)) },
                                    )
                                    .heightIn(min = 48.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                if (item.multiSelect) Checkbox(selected, null) else RadioButton(selected, null)
                                Column(modifier = Modifier.padding(start = 10.dp)) {
                                    Text(option.label)
                                    if (option.description.isNotBlank()) {
                                        Text(option.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                }
                            }
                        }
                        // The free text field appears only for questions that allow it; type
                        // computes the answer that replaces this question's entry on each
                        // keystroke.
                        if (item.allowOther) {
                            OutlinedTextField(
                                value = answer.other,
                                onValueChange = { answers = answers + (item.id to answer.type(item, it)) },
                                label = { Text(tr("其他回答")) },
                                modifier = Modifier.fillMaxWidth(),
                                maxLines = 4,
                            )
                        }
                    }
                }
            },
        )
    }
}
