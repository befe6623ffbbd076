@file:JvmName("LanguageCatalogKt")

package dev.selsalio

fun languageCode(saved: String?, system: String) = when {
  // A saved choice is used only if it is supported.
  saved == "zh-CN" || saved == "en" -> saved
  // Any "zh" system locale, e.g. "zh-TW", maps to "zh-CN".
  system.startsWith("zh", ignoreCase = true) -> "zh-CN"
  else -> "en"
}
