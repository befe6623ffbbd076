package dev.selsalio

import android.app.Service
import android.content.Intent
import android.os.IBinder

class ConnectionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        AppLanguage.initialize(this)
        // Enters the foreground immediately, so the system does not stop the foreground-started
        // service.
        startForeground(1, connectionNotification(this))
        Runtime.backgroundActive = true
        Runtime.client(this).startMonitoring()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_NOT_STICKY

    override fun onDestroy() {
        Runtime.backgroundActive = false
        // Monitoring keeps running while Runtime.visible is true.
        if (!Runtime.visible) Runtime.client(this).stopMonitoring()
        super.onDestroy()
    }
}
