/*
 * Stand-in for expo-notifications' Firebase messaging service (Firebase Cloud Messaging can't be
 * had here). onMessageReceived is Expo's own handling of a push; this one keeps the messages
 * handed to it, so a run can see what reached Expo.
 */
package expo.modules.notifications.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : Service() {
  val handedToExpo = mutableListOf<RemoteMessage>()

  open fun onMessageReceived(message: RemoteMessage) {
    handedToExpo += message
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
