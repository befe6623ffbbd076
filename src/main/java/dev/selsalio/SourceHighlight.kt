/*
 * Colours source text with a lightweight lexer. syntaxFor picks a syntax from a file name or
 * language word, sourceTokens scans the whole text once from left to right into SourceToken spans,
 * and coloredSource styles any window of that text by offset, using a binary search to find the
 * first token that reaches it. A token kind's ordinal selects a colour from the palette sourceInk
 * returns for the current surface brightness, and styledCodeText runs the scan and styling on the
 * Default dispatcher.
 */
package dev.selsalio

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Token colours, indexed by [TokenKind] ordinal: one set for light surfaces, one for dark ones. */
private val lightInk = listOf(
    Color(0xFF526353), Color(0xFF7826A4), Color(0xFF9C231C), Color(0xFF815000), Color(0xFF07589C)
)
private val darkInk = listOf(
    Color(0xFFA9BCA8), Color(0xFFE5AAFF), Color(0xFFFFAE98), Color(0xFFFFD079), Color(0xFF8DD1FF)
)

/** Token palette matched to the brightness of the current surface. */
@Composable
fun sourceInk(): List<Color> =
    if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) darkInk else lightInk

/**
 * Checked case-sensitively for every syntax except MARKUP, CSS and JSON, including SQL words
 * missing from sqlKeywords.
 */
private val keywords = (
    "abstract alignas alignof and as assert async auto await begin bool boolean break byte by case catch char\n" +
        "class const constexpr constructor continue crate data def default defer delete do double dyn elif else\n" +
        "enum except export extends extern false fallthrough final finally float fn for foreach from fun func\n" +
        "function go if impl implements import in include inline instanceof int interface internal is lambda let\n" +
        "long match mod move mut namespace native new nil none not null nullptr object of operator or out override\n" +
        "package pass private protected protocol pub public raise readonly record ref register require return\n" +
        "sealed self select short signed sizeof static string struct super suspend switch synchronized template\n" +
        "then this throw throws trait true try type typedef typename typeof uint union unsigned use using val\n" +
        "var virtual void volatile when where while with yield"
    ).split(Regex("""\s+""")).toSet()

/** SQL keywords, matched case-insensitively. */
private val sqlKeywords = (
    "select from where and or not null insert update delete into values create alter drop table join on " +
        "left right inner outer group by order as asc desc limit offset true false primary key distinct " +
        "having case when then else end"
    ).split(' ').toSet()

/**
 * Only these syntaxes treat three quote characters as one delimiter, so a Python """doc""" spans
 * lines while in shell """ is an empty string followed by a new quote.
 */
private val multilineQuoteSyntax = setOf(Syntax.C_LIKE, Syntax.PYTHON, Syntax.CONFIG)
/**
 * A CONFIG word followed by one of these, after spaces or tabs, is a key: in port = 80, port
 * becomes NAME.
 */
private val propertyDelimiters = setOf(':', '=')
private val jsonLiterals = setOf("true", "false", "null")

/**
 * For example, a/Main.KT gives kt and C_LIKE, and Makefile gives makefile and SHELL, while
 * CMakeLists.txt matches only through the whole-name check; null turns highlighting off.
 */
private fun syntaxFor(name: String): Syntax? {
    // The extension of the last path segment, or the whole segment when it has none, picks the syntax.
    return when (name.substringAfterLast('/').substringAfterLast('\\').substringAfterLast('.').lowercase()) {
        "c", "h", "cc", "cxx", "cpp", "c++", "cts", "hh", "hpp", "hxx", "inl", "ipp", "js", "cjs",
        "mjs", "mts", "jsx", "ts", "tsx", "cs", "csharp", "kt", "kts", "java", "go", "rs", "dart", "php",
        "proto", "scala", "swift", "javascript", "typescript", "kotlin", "rust", "golang", "json5", "jsonc" -> Syntax.C_LIKE
        "gradle", "groovy" -> Syntax.C_LIKE
        "py", "pyi", "python" -> Syntax.PYTHON
        "sh", "ps1", "rb", "psm1", "zsh", "bash", "shell", "powershell", "dockerfile", "makefile", "cmake",
        "ruby" -> Syntax.SHELL
        "sql" -> Syntax.SQL
        "html", "htm", "xml", "svg", "vue", "markup" -> Syntax.MARKUP
        "css", "scss" -> Syntax.CSS
        "json" -> Syntax.JSON
        "toml", "yaml", "yml", "conf", "ini", "cfg" -> Syntax.CONFIG
        else -> if (name.equals("CMakeLists.txt", ignoreCase = true)) Syntax.SHELL else null
    }
}

/**
 * Segments source into highlighted runs in original character offsets. Nested comments and
 * template interpolation are not recognised.
 */
fun sourceTokens(text: String, language: String): List<SourceToken> {
    val syntax = syntaxFor(language) ?: return emptyList()
    val result = mutableListOf<SourceToken>()
    val length = text.length
    var index = 0
    fun comment(start: String, end: String) {
        val hit = text.indexOf(end, index + start.length)
        index = if (hit < 0) length else hit + end.length
    }
    // Offsets only move forward and each token starts where the previous scan stopped, so tokens
    // come out sorted and non-overlapping, as coloredSource's binary search needs.
    while (index < length) {
        val from = index
        val character = text[index]
        val blockStart = syntax.blockStart
        val kind: TokenKind? = when {
            blockStart.isNotEmpty() && text.startsWith(blockStart, index) -> {
                comment(syntax.blockStart, syntax.blockEnd)
                TokenKind.COMMENT
            }
            syntax.lineComment.isNotEmpty() && text.startsWith(syntax.lineComment, index) -> {
                while (index < length && text[index] != '\n' && text[index] != '\r') index += 1
                TokenKind.COMMENT
            }
            // Backtick strings never use the tripled delimiter form.
            character == '"' || character == '\'' || character == '`' -> {
                val delimiterLength = when {
                    character == '`' -> 1
                    syntax in multilineQuoteSyntax && text.startsWith(character.toString().repeat(3), index) -> 3
                    else -> 1
                }
                index = quotedEnd(length, text, index, character.toString().repeat(delimiterLength))
                // In JSON a string followed by a colon is a key: in "id": 1 the "id" span becomes
                // NAME.
                if (syntax == Syntax.JSON && text.nextNonSpace(length, index) == ':') TokenKind.NAME else TokenKind.STRING
            }
            character.isDigit() -> {
                // Letters, dots and underscores stay in the number, so 0x1F, 1.5 and 1_000 are
                // single tokens, while 1e-5 ends at the minus sign.
                index += 1; while (index < length && (text[index].isLetterOrDigit() || text[index] == '.' || text[index] == '_')) index += 1; TokenKind.NUMBER
            }
            character.isLetter() || character == '_' -> {
                index += 1; while (index < length && (text[index].isLetterOrDigit() || text[index] == '_')) index += 1
                val word = text.substring(from, index)
                when {
                    syntax == Syntax.SQL && word.lowercase() in sqlKeywords -> TokenKind.KEYWORD
                    // A word right after < or </ is a tag name, as in <div or </div; attribute
                    // names reach only the capital and call rules.
                    syntax == Syntax.MARKUP && (text.getOrNull(from - 1) == '<' || from >= 2 && text.startsWith("</", from - 2)) -> TokenKind.NAME
                    syntax == Syntax.CONFIG && text.nextNonSpace(length, index) in propertyDelimiters -> TokenKind.NAME
                    // Other JSON words stay uncoloured and skip the later rules.
                    syntax == Syntax.JSON -> if (word in jsonLiterals) TokenKind.KEYWORD else null
                    syntax != Syntax.MARKUP && syntax != Syntax.CSS && word in keywords -> TokenKind.KEYWORD
                    // Capitalised identifiers are treated as type names.
                    character.isUpperCase() -> TokenKind.NAME
                    // An identifier followed by '(' is treated as a called name.
                    text.nextNonSpace(length, index) == '(' -> TokenKind.NAME
                    else -> null
                }
            }
            else -> { index += 1; null }
        }
        kind?.let { result += SourceToken(from, index, it) }
    }
    return result
}

/**
 * Returns the offset just past the closing delimiter, the offset of the line break for an unclosed
 * single quote, or the text length when nothing closes it.
 */
private fun quotedEnd(length: Int, text: String, from: Int, delimiter: String): Int {
    var index = from + delimiter.length
    while (index < length) {
        if (text.startsWith(delimiter, index)) return index + delimiter.length
        // A backslash skips the next character, so an escaped quote does not close the string and
        // a backslash before a newline carries it onto the next line.
        if (text[index] == '\\') { index = minOf(length, index + 2); continue }
        // Regular strings are line-scoped; unclosed quotes must not swallow unrelated source.
        if (delimiter.length == 1 && delimiter != "`" && text[index] in "\r\n") return index
        index += 1
    }
    return index
}

/**
 * Skips only spaces and tabs, so a JSON key whose colon sits on the next line stays STRING;
 * returns null at the end of the text.
 */
private fun String.nextNonSpace(length: Int, start: Int): Char? {
    var index = start
    while (index < length && (this[index] == ' ' || this[index] == '\t')) index += 1
    return getOrNull(index)
}

/** Character offsets at which lines begin; CRLF counts as one line break. */
fun sourceLineStarts(text: String): List<Int> = buildList {
    // For example, a, CR, LF, b gives starts 0 and 3, and a trailing break adds a start equal to
    // the text length, as a plus LF gives 0 and 2.
    add(0)
    var index = 0
    while (index < text.length) {
        when (text[index]) {
            '\n' -> add(index + 1)
            '\r' -> { index += if (text.getOrNull(index + 1) == '\n') 2 else 1; add(index); continue }
        }
        index += 1
    }
}

/** Highlights only `[start, start + text.length)` from a full-source token list. */
fun coloredSource(text: String, start: Int, tokens: List<SourceToken>, ink: List<Color>): AnnotatedString =
    buildAnnotatedString {
        // The text is a slice beginning at offset start of the source the tokens came from; the
        // search finds the first token ending after start, which needs tokens sorted by end.
        append(text); var index = tokens.lowerBound { it.end <= start }
        while (index < tokens.size && tokens[index].start < start + text.length) {
            val token = tokens[index]
            // Spans are clipped to the slice: with start 10 and a 5-character text, a token from 8
            // to 12 styles 0 to 2.
            addStyle(SpanStyle(color = ink[token.kind.ordinal]), maxOf(0, token.start - start), minOf(text.length, token.end - start)); index += 1
        }
    }

/**
 * Returns the first index whose element fails the predicate, so the predicate must hold for a
 * prefix of the list; returns size when it holds for all.
 */
private inline fun <T> List<T>.lowerBound(predicate: (T) -> Boolean): Int {
    var start = 0; var end = size
    while (start < end) { val mid = (start + end) ushr 1; if (predicate(this[mid])) start = mid + 1 else end = mid }
    return start
}

/** The preview text with its source tokens coloured, worked out on the Default dispatcher. */
internal suspend fun styledCodeText(preview: ContentPreview, language: String, ink: List<Color>): AnnotatedString =
    withContext(Dispatchers.Default) { coloredSource(preview.text, 0, sourceTokens(preview.text, language), ink) }
