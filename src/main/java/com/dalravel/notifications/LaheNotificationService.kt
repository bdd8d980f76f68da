package com.dalravel.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * The live connection: a foreground service with its live notification on lahe_live, running
 * while live connection is on and a session is stored.
 */
class LaheNotificationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createLaheChannels(this)
        startForeground(LIVE_ID, live(0))
        return START_STICKY
    }

    override fun onDestroy() {
        @Suppress("DEPRECATION")
        stopForeground(true)
        super.onDestroy()
    }

    private fun live(running: Int): Notification {
        val copy = localizedContext(this, NotificationStorage(this).locale)
        val text = when (running) {
            0 -> copy.getString(R.string.lahe_live_working)
            1 -> copy.getString(R.string.lahe_live_one)
            else -> copy.getString(R.string.lahe_live_many, running)
        }
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "lahe_live")
        else Notification.Builder(this)
        return builder
            .setSmallIcon(R.drawable.ic_lahe_notification)
            .setContentTitle(copy.getString(R.string.lahe_channel_live))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        private const val LIVE_ID = 1101
        private const val EXTRA_MUTED_BOT = "com.dalravel.notifications.MUTED_BOT"

        /** The thread the user has open, set from any thread and read by pushes and polls. */
        @Volatile
        private var openThreadId: String? = null

        fun start(context: Context, mutedBotId: String? = null) {
            val intent = Intent(context, LaheNotificationService::class.java).putExtra(EXTRA_MUTED_BOT, mutedBotId)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LaheNotificationService::class.java))
        }

        /** Sign-out: the service stops. */
        fun clearSession(context: Context) {
            stop(context)
        }

        fun setOpenThread(context: Context, id: String?, title: String?) {
            openThreadId = id?.takeIf(String::isNotBlank)
        }

        fun isOpenThread(botId: String, threadId: String) = threadId == openThreadId
    }
}
