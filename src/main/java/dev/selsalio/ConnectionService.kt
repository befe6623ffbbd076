/*
 * Keeps the shared client monitoring through a foreground service, and builds the app's local
 * notifications. Creating the service posts the ongoing connection notification, sets
 * Runtime.backgroundActive and starts monitoring. Destroying it clears that flag and stops
 * monitoring only when Runtime.visible is false, so both flags together decide whether monitoring
 * runs. Each notification helper creates its channel before posting, and taps reopen MainActivity.
 */
package dev.selsalio

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import io.github.u702165405.selsalio.R

class ConnectionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        AppLanguage.initialize(this)
        startForeground(1, connectionNotification(this))
        // The flag is set before monitoring starts, so onDestroy and the visible side can tell the
        // background service is active.
        Runtime.backgroundActive = true
        Runtime.client(this).startMonitoring()
    }

    /**
     * The system will not recreate this service on its own after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_NOT_STICKY

    override fun onDestroy() {
        Runtime.backgroundActive = false
        // When a screen is still visible, monitoring is left running after the service ends.
        if (!Runtime.visible) Runtime.client(this).stopMonitoring()
        super.onDestroy()
    }
}

/**
 * True only if the app's notifications are enabled and, on Android 13 and later,
 * POST_NOTIFICATIONS is granted.
 */
fun notificationsAllowed(context: Context): Boolean =
    context.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled() &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED)

fun localNotification(
    context: Context,
    channel: String,
    id: Int,
    title: String,
    text: String,
    updates: Boolean = false,
    computer: String? = null,
    thread: String? = null,
    raw: Boolean = false,
    tag: String? = null
) {
    AppLanguage.initialize(context)
    // Returns silently when posting is not allowed, so callers need no check of their own.
    if (!notificationsAllowed(context)) return
    val manager = context.getSystemService(NotificationManager::class.java)!!
    // Creating an existing channel again is harmless, so this runs on every call; the channel name
    // depends on updates.
    manager.createNotificationChannel(
        NotificationChannel(
            channel,
            if (updates) tr("版本更新") else tr("Codex 会话提醒"),
            NotificationManager.IMPORTANCE_DEFAULT
        )
    )
    // The request code id and FLAG_UPDATE_CURRENT make a PendingIntent with the same id and intent
    // carry the latest extras.
    val open = PendingIntent.getActivity(
        context,
        id,
        Intent(context, MainActivity::class.java)
            .putExtra("updates", updates).putExtra("notificationComputer", computer)
            .putExtra("notificationThread", thread)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .apply {
                if (tag != null) {
                    // A per-tag data URI makes intents differ for matching, so tagged
                    // notifications sharing an id get separate PendingIntents.
                    data = Uri.Builder().scheme("selsalio").authority("notification").appendPath(tag).build()
                }
            },
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // A SecurityException from notify is ignored, so the notification is simply not shown.
    try {
        manager.notify(
            tag,
            id,
            Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(if (raw) title else tr(title))
                .setContentText(if (raw) text else tr(text))
                .setContentIntent(open)
                .setOnlyAlertOnce(tag != null)
                .setAutoCancel(tag == null)
                .build()
        )
    } catch (e: SecurityException) {
    }
}

/**
 * Builds the ongoing low-importance notification for the foreground service; unlike
 * localNotification it does no permission check.
 */
fun connectionNotification(context: Context): Notification {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(
        NotificationChannel(
            "connection",
            tr("电脑连接"),
            NotificationManager.IMPORTANCE_LOW
        )
    )
    val open = PendingIntent.getActivity(
        context,
        1,
        Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    return Notification.Builder(context, "connection")
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(tr("SelsaLio 后台连接已开启"))
        .setContentText(tr("仅本机通知；可在应用设置中停止。后台连接为尽力保持。"))
        .setContentIntent(open)
        .setOngoing(true)
        .build()
}
