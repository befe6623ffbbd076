/*
 * Loads the English catalog from assets once and derives the active code from the saved preference
 * and the system language, exposing both as Compose state that tr() reads on each call. select
 * validates and synchronously persists a choice before updating state, then reposts the connection
 * notification.
 */
package dev.selsalio

import android.app.NotificationManager
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.BufferedReader
import java.util.Locale
import org.json.JSONObject

/** App-private language preference and translation catalog. */
object AppLanguage {
    const val SYSTEM = "system"
    const val SIMPLIFIED_CHINESE = "zh-CN"
    const val ENGLISH = "en"

    /**
     * Effective language: it stays SIMPLIFIED_CHINESE until initialize replaces it, and text()
     * passes it to the catalog.
     */
    var code by mutableStateOf(SIMPLIFIED_CHINESE)
        private set
    /** The saved choice: SYSTEM, SIMPLIFIED_CHINESE or ENGLISH. */
    var choice by mutableStateOf(SYSTEM)
        private set

    private var catalog = LanguageCatalog(emptyMap())
    private var loaded = false

    val locale: Locale
        get() = Locale.forLanguageTag(code)

    @Synchronized
    fun initialize(context: Context) {
        if (loaded) return
        val application = context.applicationContext
        val baseline = application.assets.open("en.json")
            .bufferedReader()
            .use(BufferedReader::readText)
        JSONObject(baseline).also { table ->
            catalog = LanguageCatalog(table.keys().asSequence().associateWith(table::getString))
        }
        val saved = application.getSharedPreferences("selsalio-ui", Context.MODE_PRIVATE).getString("language", null)
        code = languageCode(saved, Locale.getDefault().language)
        // Only an explicitly saved language counts as the choice; null or any other stored value
        // shows as SYSTEM.
        choice = saved?.takeIf { it == SIMPLIFIED_CHINESE || it == ENGLISH } ?: SYSTEM
        // Set last, so an exception while reading or parsing the asset leaves it false and a later
        // call retries.
        loaded = true
    }

    fun select(context: Context, value: String) {
        // Only these two codes and SYSTEM are accepted; code changes only after commit() succeeded.
        require(value == SIMPLIFIED_CHINESE || value == ENGLISH || value == SYSTEM)
        check(
            context.applicationContext.getSharedPreferences("selsalio-ui", Context.MODE_PRIVATE)
                .edit().putString("language", value).commit(),
        ) { tr("无法保存语言，请稍后重试") }
        code = languageCode(value, Locale.getDefault().language)
        choice = value
        // Rebuild the connection notification so it shows the new language.
        if (Runtime.backgroundActive && notificationsAllowed(context)) {
            // Posting under the same id 1 replaces the existing notification; a SecurityException
            // is ignored, so the saved language still stands.
            try { context.getSystemService(NotificationManager::class.java)!!.notify(1, connectionNotification(context)) }
            catch (_: SecurityException) {}
        }
    }

    fun text(source: String, vararg values: Any): String = catalog.text(source, code, *values)
}

/** Translates [source] into the current app language. */
fun tr(source: String, vararg values: Any): String = AppLanguage.text(source, *values)
