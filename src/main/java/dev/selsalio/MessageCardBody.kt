/*
 * Draws the body of one message card as a column: for collapsible messages not shown inline, a
 * tappable header row with a rotating chevron, the label, a one-line command preview and a status
 * pill calls setExpanded to toggle. The body below it appears only when the message is not
 * collapsible or the caller passes revealed. All state belongs to the caller: expanded, retry,
 * loading and failed arrive as plain values, and changes leave only through setExpanded and
 * setRetry, so raising retry is how this card asks the caller to load again. The body picks one
 * renderer: bounded scrolling code text for collapsible non-reasoning messages, markdown for other
 * messages that are neither yours nor problems, and selectable plain text otherwise. Images and
 * files follow, taken from the loaded content when it exists.
 */
package dev.selsalio

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.u702165405.selsalio.R

/** Renders one transcript event's body, including optional images and expandable command output. */
@Suppress("ktlint:standard:function-naming")
@Composable
internal fun messageCardBody(
    you: Boolean,
    message: Message,
    inlineDetail: Boolean,
    expansion: String,
    expanded: Boolean,
    setExpanded: (Boolean) -> Unit,
    revealed: Boolean,
    problem: Boolean,
    label: String,
    status: String,
    retry: Int,
    setRetry: (Int) -> Unit,
    detail: Message?,
    content: Message?,
    loadImage: suspend (Message, MessageImage) -> ByteArray,
    loadFile: suspend (Message, MessageFile) -> ByteArray,
    loading: Boolean,
    failed: Boolean,
) {
    run {
        // Your own messages wrap to their content width, while every other message stretches
        // across the row.
        Column(modifier = if (you) Modifier else Modifier.fillMaxWidth()) {
            // With inlineDetail set, the header is skipped, but the body below still shows only
            // when revealed is true.
            if (message.collapsible && !inlineDetail) {
                // The caller's expansion string becomes the spoken state for accessibility, and
                // heightIn keeps the whole row at least 48dp tall as a touch target.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { stateDescription = expansion }
                        .clickable(
                            role = Role.Button,
                            onClick = { setExpanded(!expanded) },
                        )
                        .heightIn(min = 48.dp)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The chevron turns 90 degrees when expanded, and it has no description
                    // because the row's stateDescription already reports the state.
                    Icon(
                        painterResource(R.drawable.ic_chevron_right),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp).rotate(if (expanded) 90f else 0f),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(label, style = MaterialTheme.typography.labelMedium)
                    // Runs of whitespace, newlines included, collapse to single spaces, so "ls\n
                    // -la" shows as "ls -la". The weight takes the spare width, which keeps the
                    // status pill at the end.
                    if (message.command.isNotBlank()) {
                        Text(
                            text = message.command.replace(Regex("\\s+"), " ").trim(),
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = FontFamily.Monospace,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        // An empty spacer with the same weight holds the status pill at the right
                        // edge when there is no command.
                        Spacer(Modifier.weight(1f))
                    }
                    // The pill shows the caller's status text, but its color comes from
                    // message.status, which turns the error container color only when that field
                    // is exactly "failed".
                    if (status.isNotBlank()) {
                        Surface(
                            color = if (message.status == "failed") {
                                MaterialTheme.colorScheme.errorContainer
                            } else {
                                MaterialTheme.colorScheme.surfaceVariant
                            },
                            shape = CircleShape,
                        ) {
                            Text(
                                status,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                            )
                        }
                    }
                }
            }
            // revealed is a separate input from expanded, so the caller decides when a collapsible
            // body actually appears.
            if (!message.collapsible || revealed) {
                // Padding follows the case: 14dp by 10dp for yours or a problem, 14dp by 12dp for
                // other collapsible messages, and 2dp by 4dp for a plain reply.
                Column(
                    modifier = (if (you) Modifier else Modifier.fillMaxWidth()).padding(
                        horizontal = if (message.collapsible || you || problem) 14.dp else 2.dp,
                        vertical = if (you || problem) 10.dp else if (message.collapsible) 12.dp else 4.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(if (you) 2.dp else 8.dp),
                ) {
                    // Only non-collapsible messages from the other side get this avatar-and-label
                    // line, because collapsible ones already show the label in their header.
                    if (!message.collapsible && !you) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            if (!you) {
                                // Problem messages show "!" in the small avatar square, and all
                                // others show the angle-bracket glyph.
                                val avatarText = if (problem) "!" else "‹›"
                                Box(
                                    Modifier
                                        .size(18.dp)
                                        .background(
                                            color = MaterialTheme.colorScheme.primary,
                                            shape = RoundedCornerShape(6.dp),
                                        ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(avatarText, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onPrimary)
                                }
                            }
                            Text(
                                label,
                                style = MaterialTheme.typography.labelMedium,
                                color = if (you) {
                                    MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.65f)
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                            )
                        }
                    }
                    // The loading and failed flags are checked separately, so both lines can
                    // appear at once.
                    if (loading) Text(tr("正在读取…"), style = MaterialTheme.typography.bodySmall)
                    // A failure replaces the deferred button, and tapping it only raises the retry
                    // counter without touching expansion.
                    if (failed) {
                        TextButton(onClick = { setRetry(retry + 1) }) { Text(tr("读取失败，点按重试")) }
                    } else if (message.deferred) {
                        // Expanding reveals the card (a non-collapsible one has no toggle) and the retry
                        // bump restarts the caller's load effect.
                        TextButton(
                            onClick = {
                                setExpanded(true)
                                setRetry(retry + 1)
                            },
                            enabled = !loading,
                        ) {
                            Text(tr("读取完整输出"))
                        }
                    }
                    // Collapsible reasoning messages skip this code view and go to the branches
                    // below, so they render as markdown unless they are yours or a problem.
                    if (message.collapsible && message.role != "reasoning") {
                        // The output is capped at 400dp and scrolls inside the card with its own
                        // remembered scroll state.
                        Column(
                            modifier = Modifier
                                .heightIn(max = 400.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // content is non-null here, since a null content gives a null command
                            // and fails the first test. The command prints separately only when it
                            // differs from the text, so the same string never shows twice.
                            if (!content?.command.isNullOrBlank() && content?.command != content?.text) {
                                CodeText(content!!.command)
                            }
                            // Without loaded content this column stays empty, because nothing
                            // falls back to message.text.
                            content?.let { CodeText(it.text) }
                        }
                    } else if (!you && !problem) {
                        // Markdown reads only from the loaded content, so a null content shows
                        // nothing here.
                        content?.let { MarkdownMessage(it.text) }
                    } else {
                        // Yours and problem messages render from the message itself rather than
                        // the loaded content, inside a selection container so the text can be
                        // copied.
                        SelectionContainer { Text(message.safeDisplayText(), fontFamily = FontFamily.SansSerif, lineHeight = 21.sp) }
                    }
                    // Attachments fall back to the original message when no content has loaded, so
                    // they show even before the full load.
                    MessageImages(content ?: message, loadImage)
                    MessageFiles(content ?: message, loadFile)
                }
            }
        }
    }
}
