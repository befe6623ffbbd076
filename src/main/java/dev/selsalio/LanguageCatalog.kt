/*
 * Converts strings between catalog keys and their English texts, filling numbered {n}
 * placeholders. text first resolves the source as a key or, through the reverse map, as an English
 * value. Failing that, it fills the source itself when values are passed, or else matches the
 * source against placeholder regexes built at construction to recover the values. Language "en"
 * yields the English text and any other language yields the key. languageCode chooses the language
 * code these calls receive.
 */
package dev.selsalio

class LanguageCatalog(private val messages: Map<String, String>) {
  /**
   * When English values are duplicated, the last key wins.
   */
  private val reverse = messages.entries.associate { it.value to it.key }
  // For messages with placeholders, regexes over both sides that capture the placeholder values.
  private val patterns = messages.entries.flatMap { (key, value) ->
    if (!"\\{\\d+\\}".toRegex().containsMatchIn(key)) return@flatMap emptyList<Pattern>()
    listOf(key, value).map { template ->
      val slots = mutableListOf<Int>()
      var cursor = 0
      val source = buildString {
        append("^")
        "\\{(\\d+)\\}".toRegex().findAll(template).forEach {
          append(Regex.escape(template.substring(cursor, it.range.first)))
          // The lazy, newline-matching capture stops at the next literal text.
          append("([\\s\\S]*?)")
          slots += it.groupValues[1].toInt()
          cursor = it.range.last + 1
        }
        append(Regex.escape(template.substring(cursor)))
        append("$")
      }
      Pattern(source.toRegex(), slots, key)
    }
  }

  fun text(source: String, language: String, vararg values: Any?): String {
    val key = if (source in messages) source else reverse[source]
    if (key != null) {
      val template = if (language == "en") messages.getValue(key) else key
      return fill(template, values.toList())
    }
    if (values.isNotEmpty()) return fill(source, values.toList())
    patterns.firstNotNullOfOrNull { pattern ->
      val match = pattern.regex.matchEntire(source) ?: return@firstNotNullOfOrNull null
      // For example, slots [1, 0] give a two-item list indexed by placeholder number.
      val filled = MutableList(pattern.slots.maxOrNull()!! + 1) { null as Any? }
      pattern.slots.forEachIndexed { matchIndex, slot -> filled[slot] = match.groupValues[matchIndex + 1] }
      val template = if (language == "en") messages.getValue(pattern.key) else pattern.key
      fill(template, filled)
    }?.let { return it }
    return source
  }

  private fun fill(template: String, values: List<Any?>) =
    "\\{(\\d+)\\}".toRegex().replace(template) { values.getOrNull(it.groupValues[1].toInt())?.toString() ?: it.value }

  private data class Pattern(val regex: Regex, val slots: List<Int>, val key: String)
}

/**
 * An unsupported saved value falls back to the system locale; for example, system "zh-TW" gives
 * "zh-CN".
 */
fun languageCode(saved: String?, system: String) = when {
  saved == "zh-CN" || saved == "en" -> saved
  system.startsWith("zh", ignoreCase = true) -> "zh-CN"
  else -> "en"
}
