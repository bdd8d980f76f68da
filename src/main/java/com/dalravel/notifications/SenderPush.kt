/*
 * Turns an incoming push payload into a posted notification, a silent drop, or a hand-back to
 * Expo. present asks disposition for a decision, and passes lambdas so the session, open-thread
 * and foreground checks run only when the earlier checks pass. post picks a channel and builds the
 * notification with a deep link and extras. It then tries addSender, which checks the avatar's
 * size through portrait and applies a messaging style. Posts use an id derived from the thread, so
 * a later push for the same thread replaces the earlier one.
 */
package com.dalravel.notifications

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import org.json.JSONObject

/**
 * Posts a push the way a messenger would: the bot and its portrait in the
 * shade, the bubble carrying the message the agent sent.
 *
 * Each thread has its own notification. While the app is in front, a push is
 * skipped when the user is already in the thread it names, and a completion is
 * not shown at all.
 */
object SenderPush {

    /** Longer encoded avatars are refused before decoding. */
    private const val MAX_AVATAR_CHARS = 1400

    /** Largest avatar edge, in pixels, that is decoded. */
    private const val MAX_AVATAR_PIXELS = 96

    /** Group for pushes posted while the app is in front on Android 12 and up. */
    private const val SILENT_GROUP = "rakazo.silent"

    /** One notification per thread. */
    fun notificationId(threadId: String): Int =
        "push:$threadId".hashCode()

    /**
     * The pure part of presentation: given the payload and what the process can
     * learn about the user, does Lahe post the notification, swallow it, or pass
     * the payload to Expo untouched?
     */
    fun disposition(
        data: JSONObject,
        hasSession: () -> Boolean,
        openThread: () -> Boolean,
        foreground: () -> Boolean,
    ): PushDisposition {
        // Any missing field sends the payload to Expo before any lambda is called, so payloads
        // missing a field trigger no session or foreground lookup.
        val title = data.optString("notificationTitle")
        if (title.isBlank()) return PushDisposition.EXPO

        if (data.optString("botId").isBlank()) return PushDisposition.EXPO

        val threadId = data.optString("threadId")
        if (threadId.isBlank()) return PushDisposition.EXPO

        // Without a session, or with the thread already open, the push is swallowed.
        if (!hasSession()) return PushDisposition.DROP
        if (openThread()) return PushDisposition.DROP

        // In front, a completion is not shown.
        if (data.optString("kind") == "completion" && foreground())
            // The kind is compared first, so foreground is read only for completions. A completion
            // with the app in the background, or any other kind in front, falls through to POST.
            return PushDisposition.DROP

        return PushDisposition.POST
    }

    /** True when this process handled the push. False hands the payload back to
     *  Expo, the way it arrived. A push it could see but chose not to show still
     *  counts as handled. */
    fun present(context: Context, data: JSONObject): Boolean {
        // Evaluated once, and only when something needs it.
        val foreground by lazy { inForeground() }
        // For a POST the same lazy value is read again for post, so the process state is sampled
        // at most once per push.
        return when (
            disposition(
                data,
                hasSession = { NotificationStorage(context).token.isNotBlank() },
                openThread = {
                    LaheNotificationService.isOpenThread(
                        data.optString("botId"),
                        data.optString("threadId"),
                    )
                },
                foreground = { foreground },
            )
        ) {
            PushDisposition.EXPO -> false
            // A dropped push is reported as handled, so it is not handed to Expo.
            PushDisposition.DROP -> true
            PushDisposition.POST -> {
                val title = data.optString("notificationTitle")
                val botId = data.optString("botId")
                val threadId = data.optString("threadId")
                // If building or posting throws, the failure is logged and false is returned, so
                // the payload falls back to Expo instead of being lost.
                runCatching { post(context, data, title, botId, threadId, foreground) }
                    .onFailure { Log.w("LaheSenderPush", "Could not post push", it) }
                    .isSuccess
            }
        }
    }

    private fun post(
        context: Context,
        data: JSONObject,
        title: String,
        botId: String,
        threadId: String,
        foreground: Boolean,
    ) {
        val text = data.optString("notificationBody")

        // Below 31 a push in front goes to the live channel; otherwise the
        // attention kinds get their own channel.
        val channel = when {
            // The foreground test comes first, so on API 30 a failure push arriving while the app
            // is in front goes to lahe_live, not lahe_attention.
            foreground && Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> "lahe_live"
            data.optString("kind") in setOf("help", "takeover", "failure") -> "lahe_attention"
            else -> "lahe_messages"
        }
        createLaheChannels(context)

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(context, channel)
        else Notification.Builder(context)

        builder
            .setSmallIcon(R.drawable.ic_lahe_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(deepLink(context, data, botId, threadId))
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)

        // Launcher badge count from the payload.
        if (data.has("notificationBadge")) {
            // optInt yields 0 when the value is not a number. Without the key, no count is set at
            // all.
            builder.setNumber(data.optInt("notificationBadge"))
        }

        // From 31, a push in front joins the silent group, where only a summary
        // would alert.
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setGroup(SILENT_GROUP)
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
        }

        // The bot, thread, run and group the notification belongs to.
        val extras = Bundle().apply {
            putString("rakazo.botId", botId)
            putString("rakazo.threadId", threadId)
            // runId and groupId are added only when non-blank; otherwise their keys are left out.
            data.optString("runId").takeIf(String::isNotBlank)
                ?.let { putString("rakazo.runId", it) }
            data.optString("groupId").takeIf(String::isNotBlank)
                ?.let { putString("rakazo.groupId", it) }
        }
        builder.addExtras(extras)

        // A bad sender must not stop the push from being posted.
        runCatching { addSender(context, builder, data, title, text) }
            .onFailure { Log.w("LaheSenderPush", "Posting without the sender", it) }

        // notificationId ties the post to the thread, so this replaces any notification already
        // shown for that thread.
        context.getSystemService(NotificationManager::class.java)
            .notify(notificationId(threadId), builder.build())
    }

    private fun addSender(
        context: Context,
        builder: Notification.Builder,
        data: JSONObject,
        title: String,
        body: String,
    ) {
        // No sender object, or a blank name, leaves the BigTextStyle notification exactly as post
        // built it.
        val sender = data.optJSONObject("sender") ?: return
        val name = sender.optString("name")
        if (name.isBlank()) return

        // The same bitmap serves as the large icon on every version and as the person's icon from
        // API 28.
        val portrait = portrait(sender.optString("avatar"))
        portrait?.let { builder.setLargeIcon(it) }

        // The messaging style needs API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The person key falls back to the name when the sender has no botId.
            val person = Person.Builder()
                .setName(name)
                .setKey(sender.optString("botId").ifBlank { name })
                .apply { portrait?.let { setIcon(Icon.createWithBitmap(it)) } }
                .build()

            // The device side of the conversation, named after the app.
            val self = Person.Builder()
                .setName(context.applicationInfo.loadLabel(context.packageManager))
                .build()

            // This replaces the BigTextStyle set in post, showing the body as one message stamped
            // with the current time.
            builder.setStyle(
                Notification.MessagingStyle(self)
                    .addMessage(body, System.currentTimeMillis(), person)
                    .setConversationTitle(title)
                    .setGroupConversation(true),
            )
        }
    }

    /** Decodes the bounds first, so an oversized avatar is never fully decoded.
     *  Anything unusable means no portrait - never no notification. */
    private fun portrait(encoded: String): Bitmap? = runCatching {
        // The length cap bounds the decoded size: 1400 Base64 characters yield at most 1050 bytes.
        if (encoded.isBlank() || encoded.length > MAX_AVATAR_CHARS) return@runCatching null
        val bytes = Base64.decode(encoded, Base64.DEFAULT)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds this decode returns no bitmap and only fills outWidth and
        // outHeight. Bytes that cannot be decoded leave them outside the accepted range.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Both edges must be between 1 and 96, so a 96x96 avatar passes and a 97x40 one is
        // refused. Malformed Base64 has already thrown and become null.
        if (bounds.outWidth !in 1..MAX_AVATAR_PIXELS ||
            bounds.outHeight !in 1..MAX_AVATAR_PIXELS
        ) return@runCatching null
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()

    internal fun deepLink(
        context: Context,
        data: JSONObject,
        botId: String,
        threadId: String,
    ): PendingIntent {
        // A group thread opens through the group; otherwise through the bot.
        val spaceId = data.optString("spaceId")
        // Every link ends with the encoded spaceId and threadId. Uri.encode escapes characters
        // such as & and = so they cannot split the query.
        val suffix = "&spaceId=${Uri.encode(spaceId)}&threadId=${Uri.encode(threadId)}"
        val link = listOf(
            data.optString("groupId").takeIf(String::isNotBlank)?.let {
                "group-thread?groupId=${Uri.encode(it)}"
            },
            "thread?botId=${Uri.encode(botId)}",
        )
            .firstNotNullOf { it }
            .let { "rakazo://$it$suffix" }

        // setPackage keeps the view intent inside this app. The flags reuse an existing instance
        // of the target activity instead of stacking a new one.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            .setPackage(context.packageName)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        // The request code is the thread's hash, so each thread keeps its own PendingIntent, and a
        // repeat push for that thread updates the link in place.
        return PendingIntent.getActivity(
            context,
            threadId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Whether this process is in the foreground. */
    private fun inForeground(): Boolean {
        // getMyMemoryState fills info for this process. A visible but not foreground importance
        // counts as background here.
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
