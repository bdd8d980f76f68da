/*
 * Exposes native calls to JavaScript under the name LaheNotifications. They persist connection
 * details and settings through NotificationStorage, start or stop LaheNotificationService and
 * LaheCallService, manage incoming-call state through IncomingCalls, and open system notification
 * settings screens. Endpoint, token, headers, space id and locale are written to storage before
 * any service start, so the service is only started after those writes. A broadcast receiver lives
 * in a field between the start and stop of JavaScript observation. It turns each
 * IncomingCalls.CHANGED broadcast into an onIncomingCallChanged event.
 */
package com.dalravel.notifications

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class LaheNotificationsModule : Module() {
    /**
     * Set only while JavaScript observes events and null otherwise, so OnStopObserving unregisters
     * only the receiver that OnStartObserving registered.
     */
    private var incomingReceiver: BroadcastReceiver? = null

    override fun definition() = ModuleDefinition {
        Name("LaheNotifications")
        Constants(
            "supportsSenderAvatars" to true,
        )
        Events("onIncomingCallChanged")

        OnStartObserving {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // The event carries no data, so listeners must call incomingState to read what
                    // changed.
                    sendEvent("onIncomingCallChanged")
                }
            }
            incomingReceiver = receiver
            val filter = IntentFilter(IncomingCalls.CHANGED)
            // From Android 13 a flag is required, and RECEIVER_NOT_EXPORTED keeps broadcasts from
            // other apps from reaching this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context().registerReceiver(receiver, filter)
            }
        }

        OnStopObserving {
            // The field is cleared after unregistering so a repeated stop does not unregister
            // again, which would throw IllegalArgumentException for an unknown receiver.
            incomingReceiver?.let { context().unregisterReceiver(it) }
            incomingReceiver = null
        }

        // A failing endpoint throws before anything is stored, so storage keeps its earlier
        // values. Only endpoint, token and headers are written; space id, locale and settings are
        // untouched, and no service is started or stopped here.
        AsyncFunction("configureIncomingSession") { endpoint: String, headers: Map<String, String> ->
            if (!isAllowedNotificationEndpoint(endpoint)) {
                throw IllegalArgumentException("Invalid notification endpoint")
            }
            with(NotificationStorage(context())) {
                this.endpoint = endpoint
                // The authorization header is found in any casing. A missing one stores an empty
                // token, which keeps the service from starting.
                token = headers.entries.firstOrNull { it.key.equals("authorization", ignoreCase = true) }
                    ?.value?.removePrefix("Bearer ") ?: ""
                // Token and space id are stored separately, so they are left out of the extra headers
                this.headers = JSONObject(
                    headers
                        .filterKeys {
                            // Matching goes through lowercase, so "X-Rakazo-Space-Id" and
                            // "AUTHORIZATION" are both dropped. For example, {"Authorization":
                            // "Bearer abc", "X-Foo": "1"} stores token "abc" and headers
                            // {"X-Foo":"1"}.
                            val lower = it.lowercase()
                            lower != "authorization" && lower != "x-rakazo-space-id"
                        }
                        .toMap(),
                ).toString()
            }
        }

        AsyncFunction("reportIncomingCall") { payload: Map<String, String> ->
            IncomingCalls.report(context(), JSONObject(payload), true)
        }

        AsyncFunction("endIncomingCall") { token: String ->
            IncomingCalls.end(context(), token)
        }

        AsyncFunction("finishAnswer") { token: String, launched: Boolean ->
            IncomingCalls.end(context(), token)
        }

        AsyncFunction("clearIncomingCalls") {
            IncomingCalls.clear(context())
        }

        // The result holds the actions returned by IncomingCalls.take and the ringing flag, with
        // token always an empty string.
        AsyncFunction("incomingState") {
            mapOf(
                "token" to "",
                "actions" to IncomingCalls.take(context()),
                "ringing" to IncomingCalls.ringing(context()),
            )
        }

        AsyncFunction("getSettings") {
            NotificationStorage(context()).settings.toMap()
        }

        AsyncFunction(
            "setSettings",
        ) { settings: Map<String, Boolean>, endpoint: String, token: String, spaceId: String, locale: String, headers: String ->
            val appContext = context()
            val storage = NotificationStorage(appContext)
            // A blank endpoint skips validation and is stored as blank, which then forces the stop
            // branch below.
            if (endpoint.isNotBlank() && !isAllowedNotificationEndpoint(endpoint)) {
                throw IllegalArgumentException(
                    "Public servers need https://. HTTP only works on your local network.",
                )
            }
            storage.endpoint = endpoint
            storage.token = token
            storage.headers = headers
            storage.spaceId = spaceId
            storage.locale = locale
            // Settings are stored before liveConnection is read back, so the check uses the new
            // values. The service runs only when live connection is on and both endpoint and token
            // are non-blank; otherwise it is stopped.
            storage.settings = NotificationSettings.fromMap(settings)
            if (storage.settings.liveConnection && endpoint.isNotBlank() && token.isNotBlank()) {
                LaheNotificationService.start(appContext)
            } else {
                LaheNotificationService.stop(appContext)
            }
        }

        AsyncFunction(
            "resume",
        ) { endpoint: String, token: String, spaceId: String, locale: String, headers: String ->
            resume(endpoint, token, spaceId, locale, headers)
        }

        // Same as resume, but threadId is passed on as mutedBotId when the service starts.
        AsyncFunction(
            "resumeAfterMute",
        ) { endpoint: String, token: String, spaceId: String, locale: String, headers: String, threadId: String ->
            resume(endpoint, token, spaceId, locale, headers, threadId)
        }

        AsyncFunction("stop") { account: Boolean ->
            val appContext = context()
            // When account is true, the session is cleared and token, headers and space id are
            // blanked, while endpoint, locale and settings remain. When false, only the service
            // stops and every stored value stays.
            if (account) {
                LaheNotificationService.clearSession(appContext)
                with(NotificationStorage(appContext)) {
                    token = ""
                    headers = ""
                    spaceId = ""
                }
            } else {
                LaheNotificationService.stop(appContext)
            }
        }

        AsyncFunction("setOpenThread") { id: String?, title: String? ->
            LaheNotificationService.setOpenThread(context(), id, title)
        }

        // The promise stays pending until LaheCallService.start invokes this callback, and it
        // resolves with whatever result the callback receives.
        AsyncFunction("startCall") { cid: String, promise: Promise ->
            LaheCallService.start(context(), cid) { result -> promise.resolve(result) }
        }

        AsyncFunction("stopCall") {
            LaheCallService.stop(context())
        }

        AsyncFunction("openSettings") {
            with(context()) {
                startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }

        AsyncFunction("canPostPromotedNotifications") {
            // Below API 36, promoted notifications are reported as allowed without asking the
            // system.
            if (Build.VERSION.SDK_INT < 36) return@AsyncFunction true
            val manager = context().getSystemService(NotificationManager::class.java)
            // Looked up reflectively since the method only exists on newer platform versions
            runCatching {
                // Any failure, including a missing method or a non-Boolean result, yields false
                // through getOrDefault.
                manager.javaClass
                    .getMethod("canPostPromotedNotifications")
                    .invoke(manager) as Boolean
            }.getOrDefault(false)
        }

        Function("hasPromotedSettings") {
            val appContext = context()
            // Runs synchronously and returns true only when some activity resolves the promotion
            // settings action.
            promotedSettingsIntent(appContext).resolveActivity(appContext.packageManager) != null
        }

        AsyncFunction("openPromotedSettings") {
            with(context()) {
                val intent = promotedSettingsIntent(this)
                // If the promotion screen cannot be started, the general app notification settings
                // screen is opened instead.
                try {
                    startActivity(intent)
                } catch (_: Throwable) {
                    startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        }
    }

    /**
     * Unlike setSettings, an invalid endpoint does not throw here: the service is stopped and
     * nothing is stored. The liveConnection flag comes from stored settings, not from the caller.
     */
    private fun resume(
        endpoint: String,
        token: String,
        spaceId: String,
        locale: String,
        headers: String,
        mutedBotId: String? = null,
    ) {
        val appContext = context()
        if (endpoint.isNotBlank() && !isAllowedNotificationEndpoint(endpoint)) {
            LaheNotificationService.stop(appContext)
            return
        }
        with(NotificationStorage(appContext)) {
            this.endpoint = endpoint
            this.token = token
            this.headers = headers
            this.spaceId = spaceId
            this.locale = locale
            // This return leaves resume itself, not just the with block, so the start below is
            // skipped. The service is also not stopped here, unlike in setSettings.
            if (!settings.liveConnection || endpoint.isBlank() || token.isBlank()) return
        }
        LaheNotificationService.start(appContext, mutedBotId = mutedBotId)
    }

    /**
     * The settings action is given as a literal string rather than a Settings constant.
     */
    private fun promotedSettingsIntent(context: Context): Intent =
        Intent("android.settings.APP_NOTIFICATION_PROMOTION_SETTINGS")
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Throws when the React context is missing, so every function that needs a context fails with
     * this message instead of running.
     */
    private fun context() =
        appContext.reactContext ?: throw IllegalStateException("Android application context is unavailable")
}
