/*
 * Routes pushes by the kind in their JSON body: call events go to IncomingCalls and the rest to
 * SenderPush, with default handling when SenderPush returns false. An unparsable body has no kind.
 */
package com.dalravel.notifications

import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import org.json.JSONObject

class LaheMessagingService : ExpoFirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    val body = message.data["body"]
    val event = runCatching { JSONObject(body ?: "{}") }.getOrDefault(JSONObject())
    when (event.optString("kind")) {
      "incoming_call" -> IncomingCalls.report(this, event)
      "incoming_call_ended" -> IncomingCalls.settled(this, event)
      else -> if (!SenderPush.present(this, event)) super.onMessageReceived(message)
    }
  }
}
