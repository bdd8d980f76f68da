/*
 * Keeps ringing calls in a SharedPreferences file keyed by callId, with the call JSON as value.
 * The same file holds a "pending" entry for an answered call. A second file maps ended callIds to
 * their expiry times. report stores a call and posts a call notification whose actions open
 * IncomingCallActivity or broadcast to DeclineIncomingCallReceiver. end, settled, answer and
 * decline remove calls, while ringing and take hand state out as string maps. decline also posts
 * declineIncomingCall through notificationRequest on a background pool.
 */
package com.dalravel.notifications

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import java.net.HttpURLConnection
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import org.json.JSONObject

object IncomingCalls {
    /**
     * Sent with setPackage, so only this app's receivers, such as IncomingCallActivity, get it.
     */
    const val CHANGED = "com.dalravel.notifications.INCOMING_CHANGED"

    private const val CHANNEL = "incoming-call"
    /**
     * Runs decline requests off the calling thread.
     */
    private val executor = Executors.newCachedThreadPool()

    private fun prefs(context: Context) =
        context.getSharedPreferences("rakazo.incoming_calls", Context.MODE_PRIVATE)

    /**
     * Returns the epoch millis of expiresAt, read strictly as UTC with milliseconds and a literal
     * Z. A missing key or any other format gives 0, which makes fresh false.
     */
    fun expiry(call: JSONObject) =
        runCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).run {
                timeZone = TimeZone.getTimeZone("UTC")
                isLenient = false
                parse(call.getString("expiresAt"))?.time ?: 0L
            }
        }.getOrDefault(0L)

    fun fresh(call: JSONObject) =
        expiry(call) > System.currentTimeMillis()

    /**
     * Used as notification id and PendingIntent request code; end cancels with callId.hashCode(),
     * the same value.
     */
    private fun id(call: JSONObject) =
        call.optString("callId").hashCode()

    /**
     * Values are the Long expiry millis written by settled.
     */
    private fun ended(context: Context) =
        context.getSharedPreferences("rakazo.ended_calls", Context.MODE_PRIVATE)

    fun report(context: Context, call: JSONObject, fromApp: Boolean = false) {
        // Expired calls, calls arriving with a blank token and calls already settled on this
        // device are not stored or shown.
        if (!fresh(call) || NotificationStorage(context).token.isBlank() ||
            ended(context).contains(call.optString("callId"))
        ) return
        // A repeat report overwrites the stored JSON with the latest one. CHANGED is only sent on
        // the first store.
        val duplicate = prefs(context).contains(call.optString("callId"))
        prefs(context).edit().putString(call.optString("callId"), call.toString()).apply()
        if (!duplicate) {
            context.sendBroadcast(Intent(CHANGED).setPackage(context.packageName))
        }
        // No notification while the app is in the foreground, unless the app itself asked for one.
        val process = android.app.ActivityManager.RunningAppProcessInfo()
            .also { android.app.ActivityManager.getMyMemoryState(it) }
        // Uses this process's own importance. fromApp bypasses the foreground check; the call is
        // stored either way.
        if (!fromApp && process.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return
        val manager = context.getSystemService(NotificationManager::class.java)

        val localizedContext = localizedContext(context, NotificationStorage(context).locale)
        // Creating the channel on every report is allowed. For an existing channel, Android keeps
        // the user's sound and importance settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL,
                localizedContext.getString(R.string.lahe_call_title),
                NotificationManager.IMPORTANCE_HIGH,
            )
            channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
            )
            channel.enableVibration(true)
            manager.createNotificationChannel(channel)
        }
        // open uses id and answer uses id+1. Two activity PendingIntents for the same component
        // with the same code would be treated as one, since extras don't tell them apart. decline
        // is a broadcast, so it may reuse id. FLAG_UPDATE_CURRENT puts the latest call JSON into
        // the extras.
        val open = PendingIntent.getActivity(
            context,
            id(call),
            Intent(context, IncomingCallActivity::class.java)
                .putExtra("call", call.toString()),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val answer = PendingIntent.getActivity(
            context,
            id(call) + 1,
            Intent(context, IncomingCallActivity::class.java)
                .putExtra("call", call.toString())
                .putExtra("answer", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val decline = PendingIntent.getBroadcast(
            context,
            id(call),
            Intent(context, DeclineIncomingCallReceiver::class.java)
                .putExtra("call", call.toString()),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL)
        } else @Suppress("DEPRECATION") Notification.Builder(context).setPriority(Notification.PRIORITY_MAX).setDefaults(Notification.DEFAULT_ALL)
        builder.setSmallIcon(R.drawable.ic_lahe_notification)
            .setContentTitle(call.optString("botName"))
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(open)
            .setOngoing(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            .setOnlyAlertOnce(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Removes the notification at the call's expiry, with at least 1 ms of timeout.
            builder.setTimeoutAfter(maxOf(1, expiry(call) - System.currentTimeMillis()))
        }
        // API 31 and later get the system call style with decline and answer. Older versions get
        // two plain actions with localized labels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(
                Notification.CallStyle.forIncomingCall(
                    Person.Builder()
                        .setName(call.optString("botName", "Lahe"))
                        .setImportant(true)
                        .build(),
                    decline,
                    answer,
                ),
            )
        } else {
            @Suppress("DEPRECATION") builder.addAction(Notification.Action.Builder(null, localizedContext.getString(R.string.lahe_call_decline), decline).build())
            @Suppress("DEPRECATION") builder.addAction(Notification.Action.Builder(null, localizedContext.getString(R.string.lahe_call_answer), answer).build())
        }
        builder.setFullScreenIntent(open, true)
        val notification = builder.build()
        // FLAG_INSISTENT repeats the ringtone until the notification is cancelled or opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notification.flags = notification.flags or Notification.FLAG_INSISTENT
        // Any exception from notify is dropped; the call stays stored and counts as ringing.
        runCatching { manager.notify(id(call), notification) }
    }

    fun exists(context: Context, callId: String) = prefs(context).contains(callId)

    // Drops expired ended-call markers and remembers this call as ended until it expires.
    fun settled(context: Context, call: JSONObject) {
        val now = System.currentTimeMillis()
        val previous = ended(context)
        previous.edit().apply {
            // A stored value that is not a Long counts as 0 and is removed. A call is only
            // recorded while fresh, so its marker ages out during a later settle.
            previous.all.forEach { (id, expiresAt) -> if ((expiresAt as? Long ?: 0L) <= now) remove(id) }
            if (fresh(call)) putLong(call.optString("callId"), expiry(call))
        }.apply()
        end(context, call.optString("callId"))
    }

    /**
     * Always broadcasts CHANGED, even when callId was not stored.
     */
    fun end(context: Context, callId: String) {
        context.getSystemService(NotificationManager::class.java).cancel(callId.hashCode())
        prefs(context).edit().remove(callId).apply()
        context.sendBroadcast(Intent(CHANGED).setPackage(context.packageName))
    }

    fun clear(context: Context) {
        // end runs for every call except "pending", then clear() also drops "pending".
        prefs(context).all.keys.forEach { if (it != "pending") end(context, it) }
        prefs(context).edit().clear().apply()
    }

    /**
     * Ends the call first so the notification and entry go away even when it has expired. Only a
     * fresh call is saved as "pending" with action=answer. commit writes it before the app is
     * launched, so take can find it. The activity finishes in both cases.
     */
    fun answer(activity: Activity, call: JSONObject) {
        val id = call.optString("callId")
        end(activity, id)
        if (fresh(call)) {
            call.put("action", "answer")
            prefs(activity).edit().putString("pending", call.toString()).commit()
            activity.packageManager.getLaunchIntentForPackage(activity.packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                ?.let(activity::startActivity)
        }
        activity.finish()
    }

    /**
     * Skips "pending" and drops values that don't parse. Expired calls are ended as a side effect.
     * Each call becomes a map of its keys to their string values.
     */
    fun ringing(context: Context) =
        prefs(context).all.entries
            .filter { it.key != "pending" }
            .mapNotNull { runCatching { JSONObject(it.value as String) }.getOrNull()?.let { call ->
                if (!fresh(call)) {
                    end(context, it.key)
                    null
                } else call.keys().asSequence().associateWith(call::optString)
            } }

    /**
     * One-shot: returns the answered call once, as a list of zero or one maps, and removes it.
     */
    fun take(context: Context): List<Map<String, String>> {
        val pendingCall = prefs(context).getString("pending", null) ?: return emptyList()
        prefs(context).edit().remove("pending").apply()
        return listOf(JSONObject(pendingCall).let { call ->
            call.keys().asSequence().associateWith(call::optString)
        })
    }

    /**
     * settled runs on the calling thread, so local state is updated before and regardless of the
     * network. done runs on a pool thread after every outcome, including the early return and any
     * exception, which is swallowed.
     */
    fun decline(context: Context, call: JSONObject, done: () -> Unit) {
        settled(context, call)
        val storage = NotificationStorage(context)
        val endpoint = storage.endpoint
        val token = storage.token
        val headers = storage.headers
        executor.execute {
            try {
                if (!fresh(call) || token.isBlank() || !isAllowedNotificationEndpoint(endpoint)) return@execute
                notificationRequest(endpoint, token, headers, "declineIncomingCall", JSONObject().put("callId", call.getString("callId")))
            } catch (_: Exception) {
            } finally {
                done()
            }
        }
    }
}

/**
 * POST {endpoint}/rpc/notifications/{procedure} with the body {"json": input}; returns the answer's
 * body. The space id, when given, goes as x-rakazo-space-id.
 */
internal fun notificationRequest(
    endpoint: String,
    token: String,
    headers: String,
    procedure: String,
    input: JSONObject,
    spaceId: String? = null,
): String {
    // Trailing slashes on endpoint are trimmed, so "…/" and "…" both give one slash before rpc.
    val request = URI("${endpoint.trimEnd('/')}/rpc/notifications/$procedure").toURL().openConnection() as HttpURLConnection
    // Redirects are not followed.
    request.instanceFollowRedirects = false
    request.connectTimeout = 5_000
    request.readTimeout = 5_000
    request.requestMethod = "POST"
    request.doOutput = true
    // headers is a JSON object string; if it does not parse, no extra headers are sent. They are
    // set first, so Authorization, Origin and Content-Type below replace extras of the same name.
    runCatching { JSONObject(headers) }.getOrDefault(JSONObject()).let { extra ->
        extra.keys().forEach { request.setRequestProperty(it, extra.getString(it)) }
    }
    request.setRequestProperty("Authorization", "Bearer $token")
    request.setRequestProperty("Origin", "rakazo://")
    request.setRequestProperty("Content-Type", "application/json")
    spaceId?.let { request.setRequestProperty("x-rakazo-space-id", it) }
    try {
        request.outputStream.use {
            // The input is wrapped as {"json": input} and sent as UTF-8 bytes.
            it.write(JSONObject().put("json", input).toString().toByteArray())
        }
        // Reading the response completes the request; a non-2xx status throws to the caller.
        return request.inputStream.use { it.readBytes().decodeToString() }
    } finally {
        // Runs after both success and failure, so the connection is released before any exception
        // reaches the caller.
        request.disconnect()
    }
}
