/*
 * Draws a rounded, bordered message input bar: an optional header above a row holding a
 * caller-supplied leading slot, a growing text field and trailing action buttons. The text state
 * is hoisted, so the field shows value and reports every edit through change, and the caller must
 * store the new value or typing will appear to do nothing. The buttons only invoke the stop and
 * send callbacks, while the active, queuing and enable flags come from the caller, which decides
 * what is shown and when stopping or sending is allowed.
 */
package dev.selsalio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Keeps no state of its own and redraws purely from its parameters. add has no default while
 * header defaults to an empty lambda, so every caller must supply the leading slot.
 */
@Composable
fun MessageComposer(
    value: TextFieldValue,
    change: (TextFieldValue) -> Unit,
    active: Boolean,
    queuing: Boolean,
    stopAllowed: Boolean,
    sendAllowed: Boolean,
    stop: () -> Unit,
    send: () -> Unit,
    fieldModifier: Modifier = Modifier,
    sendLabel: String? = null,
    header: @Composable () -> Unit = {},
    add: @Composable () -> Unit,
) {
    Surface(
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 2.dp,
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outlineVariant,
        ),
        content = {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 7.dp, vertical = 5.dp),
            ) {
                // With the default header nothing is drawn here, and the row sits directly under
                // the padding.
                header()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    add()
                    // weight(1f) gives the field all width left over after add and the buttons,
                    // and fieldModifier is chained after it so a caller's modifier adds to the
                    // weight instead of replacing it; the field grows from one to four lines and
                    // scrolls beyond that.
                    BasicTextField(
                        value = value,
                        onValueChange = change,
                        modifier = Modifier
                            .weight(1f)
                            .then(fieldModifier),
                        textStyle = MaterialTheme.typography.bodyMedium.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                        ),
                        maxLines = 4,
                        minLines = 1,
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        decorationBox = { innerTextField ->
                            // Shows a hint while the field is empty
                            Box(contentAlignment = Alignment.CenterStart) {
                                // The hint and innerTextField share one Box, so the hint overlaps
                                // the typing position instead of pushing text aside, and any
                                // character, even a single space, hides it.
                                if (value.text.isEmpty()) {
                                    Text(
                                        "Message",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                innerTextField()
                            }
                        },
                    )
                    // Stop appears only while active; if active but stopAllowed is false it stays
                    // visible yet disabled.
                    if (active) {
                        IconButton(
                            onClick = stop,
                            modifier = Modifier.size(42.dp),
                            enabled = stopAllowed,
                            content = {
                                Icon(
                                    imageVector = Icons.Filled.Stop,
                                    contentDescription = "Stop",
                                )
                            },
                        )
                    }
                    // A non-null sendLabel swaps the round icon button for a text button, and
                    // queuing then has no visible effect because only the icon branch reads it.
                    if (sendLabel != null) {
                        Button(
                            onClick = send,
                            enabled = sendAllowed,
                            content = { Text(sendLabel) },
                        )
                    } else {
                        FilledIconButton(
                            onClick = send,
                            modifier = Modifier.size(42.dp),
                            enabled = sendAllowed,
                            content = {
                                if (queuing) {
                                    // Only the icon and its description change when queuing; the
                                    // click still calls send, so the caller decides whether the
                                    // message is queued or sent.
                                    Icon(
                                        imageVector = Icons.Outlined.Schedule,
                                        contentDescription = "Queue",
                                    )
                                } else {
                                    Icon(
                                        imageVector = Icons.AutoMirrored.Filled.Send,
                                        contentDescription = "Send",
                                    )
                                }
                            },
                        )
                    }
                }
            }
        },
    )
}
