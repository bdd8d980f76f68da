package com.dalravel.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/** The call notification's decline action. */
class DeclineIncomingCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val call = runCatching { JSONObject(intent.getStringExtra("call").orEmpty()) }.getOrNull() ?: return
        // The request runs on IncomingCalls' executor; the broadcast stays alive until it is done.
        val pending = goAsync()
        IncomingCalls.decline(context, call) { pending.finish() }
    }
}
