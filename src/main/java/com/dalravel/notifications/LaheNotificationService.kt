package com.dalravel.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The live connection: a foreground service with its live notification on lahe_live, running
 * while live connection is on and a session is stored. It asks the server for the space's runs
 * every few seconds on a background thread, counts those in progress in the live notification,
 * and posts each finished run's notification once.
 */
class LaheNotificationService : Service() {
    private var poller: ScheduledExecutorService? = null

    @Volatile
    private var mutedBotId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        mutedBotId = intent?.getStringExtra(EXTRA_MUTED_BOT)
        createLaheChannels(this)
        startForeground(LIVE_ID, live(0))
        if (poller == null) {
            poller = Executors.newSingleThreadScheduledExecutor().apply {
                // A failed poll is tried again on the next one; a task that threw would end the schedule.
                scheduleWithFixedDelay({ runCatching { poll() } }, 0, POLL_SECONDS, TimeUnit.SECONDS)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        poller?.shutdownNow()
        poller = null
        @Suppress("DEPRECATION")
        stopForeground(true)
        super.onDestroy()
    }

    /** One poll: the runs of the session's space, the live count, and the finished runs not yet seen. */
    internal fun poll() {
        val storage = NotificationStorage(this)
        // Read once, so the runs, the history they are checked against and the one stored all
        // belong to the same space even when the session changes during the poll.
        val spaceId = storage.spaceId
        val answer = notificationRequest(storage.endpoint, storage.token, storage.headers, RUNS, JSONObject(), spaceId)
        val runs = JSONObject(answer).getJSONArray("json").let { list -> (0 until list.length()).map { runRecord(list.getJSONObject(it)) } }
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(LIVE_ID, live(runs.count { it.status == "running" }))

        val history = history(this)
        val seen = if (ownsStoredHistory(history.getString("spaceId", null), spaceId)) {
            history.getStringSet("seen", null).orEmpty().toMutableSet()
        } else mutableSetOf()
        val copy = localizedContext(this, storage.locale)
        val settings = storage.settings
        runs.filter { it.status == "completed" || it.status in ATTENTION }.forEach { run ->
            handleUnseenCompletion(run.runId, seen) { runCatching { post(manager, run, settings, copy) }.isSuccess }
        }
        history.edit().putString("spaceId", spaceId).putStringSet("seen", seen).apply()
    }

    /** Posts the run's notification, one per thread, unless the run, its bot or its thread keeps it quiet. */
    private fun post(manager: NotificationManager, run: RunRecord, settings: NotificationSettings, copy: Context) {
        if (!run.notificationsEnabled || run.botId == mutedBotId || isOpenThread(run.botId, run.threadId)) return
        val text = notificationCopy(run, settings, copy) ?: return
        val link = JSONObject().put("spaceId", run.spaceId).put("groupId", run.groupId)
        val builder = builder(text.channel)
            .setSmallIcon(R.drawable.ic_lahe_notification)
            .setContentTitle(text.title)
            .setContentText(text.body)
            .setStyle(Notification.BigTextStyle().bigText(text.body))
            .setContentIntent(SenderPush.deepLink(this, link, run.botId, run.threadId))
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
        manager.notify(SenderPush.notificationId(run.threadId), builder.build())
    }

    private fun live(running: Int): Notification {
        val copy = localizedContext(this, NotificationStorage(this).locale)
        val text = when (running) {
            0 -> copy.getString(R.string.lahe_live_working)
            1 -> copy.getString(R.string.lahe_live_one)
            else -> copy.getString(R.string.lahe_live_many, running)
        }
        return builder("lahe_live")
            .setSmallIcon(R.drawable.ic_lahe_notification)
            .setContentTitle(copy.getString(R.string.lahe_channel_live))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    @Suppress("DEPRECATION")
    private fun builder(channel: String): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channel)
        else Notification.Builder(this)

    companion object {
        private const val LIVE_ID = 1101
        private const val POLL_SECONDS = 3L
        private const val RUNS = "listRuns"
        private const val EXTRA_MUTED_BOT = "com.dalravel.notifications.MUTED_BOT"

        /** The statuses of a run that needs the user, with their titles. */
        private val ATTENTION = mapOf(
            "failed" to R.string.lahe_attention_failed,
            "needs_input" to R.string.lahe_attention_input,
            "takeover" to R.string.lahe_attention_takeover,
        )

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

        /** Sign-out: the service stops and the session's seen runs are forgotten. */
        fun clearSession(context: Context) {
            stop(context)
            history(context).edit().clear().apply()
        }

        fun setOpenThread(context: Context, id: String?, title: String?) {
            openThreadId = id?.takeIf(String::isNotBlank)
        }

        fun isOpenThread(botId: String, threadId: String) = threadId == openThreadId

        /** The finished runs already handled, with the space they belong to. */
        private fun history(context: Context) =
            context.getSharedPreferences("rakazo.live_history", Context.MODE_PRIVATE)

        /**
         * A finished run's text and channel, in the given context's locale, or null when the
         * settings turn that kind of notification off.
         */
        internal fun notificationCopy(run: RunRecord, settings: NotificationSettings, copy: Context): NotificationCopy? {
            val attention = ATTENTION[run.status]
            return when {
                attention != null -> NotificationCopy(copy.getString(attention, run.botName), run.prompt, "lahe_attention")
                    .takeIf { settings.needsAttention }
                run.trigger == "scheduled" -> NotificationCopy(copy.getString(R.string.lahe_scheduled_title, run.botName), run.prompt, "lahe_scheduled")
                    .takeIf { settings.scheduledTasks }
                run.groupId != null -> NotificationCopy(copy.getString(R.string.lahe_replied_group, run.botName, run.groupName.orEmpty()), run.prompt, "lahe_messages")
                    .takeIf { settings.messages }
                else -> NotificationCopy(copy.getString(R.string.lahe_replied, run.botName), run.prompt, "lahe_messages")
                    .takeIf { settings.messages }
            }
        }

        private fun runRecord(json: JSONObject) = RunRecord(
            runId = json.getString("runId"),
            spaceId = json.getString("spaceId"),
            botId = json.getString("botId"),
            botName = json.getString("botName"),
            groupId = json.optString("groupId").takeUnless { json.isNull("groupId") },
            groupName = json.optString("groupName").takeUnless { json.isNull("groupName") },
            threadId = json.getString("threadId"),
            status = json.getString("status"),
            prompt = json.optString("prompt"),
            trigger = json.optString("trigger"),
            notificationsEnabled = json.optBoolean("notificationsEnabled", true),
        )
    }
}
