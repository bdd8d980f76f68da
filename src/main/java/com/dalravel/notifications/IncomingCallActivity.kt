/*
 * Shows a lock-screen incoming-call screen for one call, passed as JSON in the "call" extra, with
 * answer and decline buttons. onCreate first checks with IncomingCalls that the call is still
 * fresh and still stored. If it is not, the call is ended and the screen closes. An "answer" extra
 * skips the UI and hands straight to IncomingCalls.answer. While the screen shows, a receiver for
 * IncomingCalls.CHANGED closes it once the call leaves storage, and a delayed runnable closes it
 * at the call's expiry; onDestroy removes both.
 */
package com.dalravel.notifications

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

class IncomingCallActivity : Activity() {
    private var receiver: BroadcastReceiver? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted in onCreate with a delay that ends at the call's expiry, and removed in onDestroy, so
     * it cannot fire after the activity is gone.
     */
    private val expire = Runnable { finish() }

    override fun attachBaseContext(base: Context) {
        // The base context is wrapped with the locale kept by NotificationStorage before anything
        // reads resources, so the button labels use that locale.
        super.attachBaseContext(localizedContext(base, NotificationStorage(base).locale))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 and later use the activity methods; older versions need the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // A missing extra becomes an empty string, which fails to parse like any bad JSON, so the
        // activity finishes without drawing anything.
        val call =
            runCatching { JSONObject(intent.getStringExtra("call").orEmpty()) }.getOrNull()
                ?: return finish()
        // An expired or already removed call is still passed to end, which clears any leftover
        // notification and sends CHANGED.
        if (!IncomingCalls.fresh(call) || !IncomingCalls.exists(this, call.optString("callId"))) {
            IncomingCalls.end(this, call.optString("callId"))
            return finish()
        }
        // Set by the notification's answer action. IncomingCalls.answer finishes this activity
        // itself.
        if (intent.getBooleanExtra("answer", false)) {
            return IncomingCalls.answer(this, call)
        }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER
                setPadding(32, 32, 32, 32)
                addView(TextView(context).apply {
                    text = call.optString("botName")
                    textSize = 28f
                    gravity = android.view.Gravity.CENTER
                })
                addView(Button(context).apply {
                    setText(R.string.lahe_call_decline)
                    // The empty callback means the screen closes at once, without waiting for the
                    // decline request on the background pool.
                    setOnClickListener { IncomingCalls.decline(this@IncomingCallActivity, call) {}; finish() }
                })
                addView(Button(context).apply {
                    setText(R.string.lahe_call_answer)
                    setOnClickListener { IncomingCalls.answer(this@IncomingCallActivity, call) }
                })
            },
        )
        // Closes the screen once the call is no longer ringing.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (!IncomingCalls.exists(context, call.optString("callId"))) finish()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                receiver,
                IntentFilter(IncomingCalls.CHANGED),
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else registerReceiver(receiver, IntentFilter(IncomingCalls.CHANGED))
        // Delay is the expiry minus now, floored at 0. For example, an expiry 30 s away gives
        // 30000 ms. The fresh check above has already rejected calls whose expiry is past.
        handler.postDelayed(expire, maxOf(0, IncomingCalls.expiry(call) - System.currentTimeMillis()))
    }

    override fun onDestroy() {
        // receiver is still null when onCreate returned early, so there is then nothing to
        // unregister.
        receiver?.let { unregisterReceiver(it) }
        handler.removeCallbacks(expire)
        super.onDestroy()
    }
}
