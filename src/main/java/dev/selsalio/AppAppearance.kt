/*
 * Keeps the appearance mode in Compose state so readers recompose on change, loading it from the
 * "selsalio-ui" preferences in initialize and persisting it in select.
 */
package dev.selsalio

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** App-private appearance preference that can diverge from the system theme. */
object AppAppearance {
    var mode by mutableStateOf("system")
        private set

    fun initialize(context: Context) {
        mode = appearanceMode(
            context.applicationContext.getSharedPreferences("selsalio-ui", Context.MODE_PRIVATE)
                .getString("appearance", null),
        )
    }

    fun select(context: Context, value: String) {
        require(value in listOf("system", "light", "dark"))
        // commit() writes synchronously, and mode changes only after it returns true; otherwise
        // check throws with a translated message.
        check(
            context.applicationContext.getSharedPreferences("selsalio-ui", Context.MODE_PRIVATE)
                .edit().putString("appearance", value).commit(),
        ) { tr("无法保存外观，请稍后重试") }
        mode = value
    }
}
