package dev.selsalio

import org.json.JSONArray
import org.json.JSONObject

/** The message text without control characters other than line breaks and tabs. */
internal fun Message.safeDisplayText(): String =
    text.filter { it == '\n' || it == '\t' || !it.isISOControl() }

/** Text of a string, a content-block array or an object with text; JSON null reads as empty. */
internal fun Any?.toReadableText(): String = when (this) {
    null, JSONObject.NULL -> ""
    is String -> this
    is JSONArray -> (0 until length()).map { opt(it).toReadableText() }.filter { it.isNotBlank() }.joinToString("\n")
    is JSONObject -> optString("text").ifBlank { opt("content").toReadableText() }.ifBlank { toString(2) }
    else -> toString()
}

/** The error's message in one short line, or the fallback when there is none. */
internal fun safeError(error: JSONObject?, fallback: String): String =
    error?.opt("message").toReadableText().let(::conciseNotice).ifBlank { fallback }
