/*
 * Provides a labeled dropdown picker for a model value, plus small accessors that read and write
 * Compose state holders for a model sheet's choices, loading flag, refresh counter and selected
 * value. ClaudeChoice shows the label, a button with the current choice's display text, and a menu
 * of all entries. Picking an entry reports its key through change and closes the menu. The picker
 * keeps only its open flag itself; the caller owns the selected value and must pass the new one
 * back in.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Each getter/setter pair only reads or assigns the holder's value, so readers of that state
 * recompose after a set.
 */
private fun nativeClaudeModelSheetChoices(choices: MutableState<List<String>>): List<String>  = choices.value;

private fun setNativeClaudeModelSheetChoices(choices: MutableState<List<String>>, list: List<String>)  { choices.value = list; }

private fun nativeClaudeModelSheetLoading(loading: MutableState<Boolean>): Boolean  = loading.value;

private fun setNativeClaudeModelSheetLoading(loading: MutableState<Boolean>, value: Boolean)  { loading.value = value; }

/**
 * The refresh counter lives in a MutableIntState and is accessed through intValue rather than
 * value.
 */
private fun nativeClaudeModelSheetRefresh(refresh: MutableIntState): Int  = refresh.intValue;

private fun setNativeClaudeModelSheetRefresh(refresh: MutableIntState, value: Int)  { refresh.intValue = value; }

private fun nativeClaudeModelSheetSelected(selected: MutableState<String>): String  = selected.value;

private fun setNativeClaudeModelSheetSelected(selected: MutableState<String>, value: String)  { selected.value = value; }

@Composable
private fun ClaudeChoice(label: String, value: String, choices: Map<String, String>, enabled: Boolean, change: (String) -> Unit)  {
    // Remembered per call site so the menu stays open across recompositions until a dismiss or a
    // pick resets it.
    var open by remember { mutableStateOf(false); };
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ){
        // Weight 1 lets the label fill the spare row width, which pushes the button to the end.
        Text(label, modifier = Modifier.weight(1.0F));
        Box(
            contentAlignment = Alignment.TopStart,
        ){
            OutlinedButton(
                onClick = { open = true },
                enabled = enabled,
            ){
                // With choices {"a" to "A"}, value "a" shows "A" and value "x" shows "x"; a blank
                // value missing from the map shows the tr placeholder instead.
                Text(choices.get(value) ?: if (value.isBlank()) {
                    tr("选择模型");
                } else {
                    value;
                });
            };
            DropdownMenu(
                expanded = open,
                onDismissRequest = { open = false },
            ){
                // Items follow the map's iteration order; the map key is what change receives and
                // the map value is what is shown.
                for (entry in choices.entries) {
                    DropdownMenuItem(
                        text = { Text(entry.value) },
                        onClick = {
                            change(entry.key);
                            open = false;
                        },
                    );
                };
            };
        };
    };
}
