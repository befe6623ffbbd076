package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/** One block of a markdown document. */
private sealed interface MarkdownBlock {
    data class Heading(val level: Int, val text: String) : MarkdownBlock
    data class Paragraph(val text: String) : MarkdownBlock
    data class Code(val language: String, val text: String) : MarkdownBlock
    data class Item(val depth: Int, val marker: String, val text: String) : MarkdownBlock
    data class Quote(val text: String) : MarkdownBlock
    data object Rule : MarkdownBlock
}

private val headingLine = Regex("^(#{1,6})\\s+(.*)$")
private val ruleLine = Regex("^\\s*([-*_])(\\s*\\1){2,}\\s*$")
private val itemLine = Regex("^(\\s*)([-*+]|\\d{1,9}[.)])\\s+(.*)$")
private val inlineMark = Regex("\\*\\*(.+?)\\*\\*|`([^`]+)`|\\[([^\\]]+)]\\(([^)\\s]+)\\)")

private fun markdownBlocks(text: String): List<MarkdownBlock> {
    val blocks = mutableListOf<MarkdownBlock>()
    val paragraph = mutableListOf<String>()
    fun flush() {
        if (paragraph.isNotEmpty()) blocks += MarkdownBlock.Paragraph(paragraph.joinToString("\n"))
        paragraph.clear()
    }
    val lines = text.lines()
    var index = 0
    while (index < lines.size) {
        val line = lines[index]
        val trimmed = line.trimStart()
        val fence = if (trimmed.startsWith("```")) "```" else if (trimmed.startsWith("~~~")) "~~~" else null
        when {
            fence != null -> {
                flush()
                // An unclosed fence runs to the end of the text.
                val end = (index + 1 until lines.size).firstOrNull { lines[it].trimStart().startsWith(fence) } ?: lines.size
                blocks += MarkdownBlock.Code(trimmed.removePrefix(fence).trim(), lines.subList(index + 1, end).joinToString("\n"))
                index = end
            }
            line.isBlank() -> flush()
            headingLine.matches(trimmed) -> {
                flush()
                val match = headingLine.find(trimmed)!!
                blocks += MarkdownBlock.Heading(match.groupValues[1].length, match.groupValues[2].trimEnd('#', ' '))
            }
            ruleLine.matches(line) -> { flush(); blocks += MarkdownBlock.Rule }
            itemLine.matches(line) -> {
                flush()
                val match = itemLine.find(line)!!
                val marker = match.groupValues[2].let { if (it[0].isDigit()) it else "•" }
                blocks += MarkdownBlock.Item(match.groupValues[1].length / 2, marker, match.groupValues[3])
            }
            trimmed.startsWith(">") -> { flush(); blocks += MarkdownBlock.Quote(trimmed.removePrefix(">").trimStart()) }
            else -> paragraph += line
        }
        index += 1
    }
    flush()
    return blocks
}

/** Inline bold, code and links; workspace links open through LocalWorkspaceOpen when it is offered. */
private fun markdownInline(
    text: String,
    open: ((String) -> Unit)?,
    codeBackground: Color,
    linkColor: Color,
): AnnotatedString = buildAnnotatedString {
    var last = 0
    for (match in inlineMark.findAll(text)) {
        append(text.substring(last, match.range.first))
        val (bold, code, label, destination) = match.destructured
        when {
            bold.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) }
            code.isNotEmpty() -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBackground)) { append(code) }
            else -> {
                val styles = TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
                val target = workspacePath(destination, explicit = true)
                val link = when {
                    open != null && target != null -> LinkAnnotation.Clickable(target, styles) { open(target) }
                    destination.startsWith("https://") || destination.startsWith("http://") -> LinkAnnotation.Url(destination, styles)
                    else -> null
                }
                if (link != null) withLink(link) { append(label) } else append(label)
            }
        }
        last = match.range.last + 1
    }
    append(text.substring(last))
}

/** A message body written in markdown. */
@Composable
fun MarkdownMessage(text: String) {
    MarkdownContent(text, selectable = true)
}

@Composable
fun MarkdownContent(text: String, selectable: Boolean = false) {
    val blocks = remember(text) { markdownBlocks(text) }
    val open = LocalWorkspaceOpen.current
    val codeBackground = MaterialTheme.colorScheme.surfaceVariant
    val linkColor = MaterialTheme.colorScheme.primary
    val body: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            blocks.forEach { block ->
                when (block) {
                    is MarkdownBlock.Heading -> Text(
                        markdownInline(block.text, open, codeBackground, linkColor),
                        style = when (block.level) {
                            1 -> MaterialTheme.typography.titleLarge
                            2 -> MaterialTheme.typography.titleMedium
                            else -> MaterialTheme.typography.titleSmall
                        },
                    )
                    is MarkdownBlock.Paragraph -> Text(markdownInline(block.text, open, codeBackground, linkColor), style = MaterialTheme.typography.bodyLarge)
                    is MarkdownBlock.Code -> CodeText(block.text, block.language)
                    is MarkdownBlock.Item -> Row(Modifier.padding(start = (block.depth * 16).dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(block.marker, style = MaterialTheme.typography.bodyLarge)
                        Text(markdownInline(block.text, open, codeBackground, linkColor), style = MaterialTheme.typography.bodyLarge)
                    }
                    is MarkdownBlock.Quote -> Text(
                        markdownInline(block.text, open, codeBackground, linkColor),
                        modifier = Modifier.padding(start = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    MarkdownBlock.Rule -> HorizontalDivider()
                }
            }
        }
    }
    if (selectable) SelectionContainer { body() } else body()
}
