package dev.selsalio

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Process-wide state shared by the activity and the background connection service. */
object Runtime {
    /** True while ConnectionService runs; a Compose state, so settings follow it. */
    var backgroundActive by mutableStateOf(false)
    /** True while MainActivity is started. */
    @Volatile var visible = false
    private var client: BridgeClient? = null

    /** The one client of the process, created on first use with the application context. */
    @Synchronized
    fun client(context: Context): BridgeClient = client ?: run {
        loadNotificationOverrides(context.applicationContext)
        BridgeClient(context.applicationContext).also { client = it }
    }
}
