@file:JvmName("AppLanguageKt")

package dev.selsalio

/** Translates [source] into the current app language. */
fun tr(source: String, vararg values: Any): String = AppLanguage.text(source, *values)
