/*
 * Stand-in for Expo's AppContext (Expo's module runtime needs React Native and can't be had here):
 * what the host hands a module and its views. reactContext is the app's Android context, or null
 * while there is none; onViewEvent is where the host receives the events views send.
 */
package expo.modules.kotlin

import android.content.Context
import android.view.View

class AppContext(val reactContext: Context?) {
  var onViewEvent: (view: View, name: String, body: Map<String, Any?>) -> Unit = { _, _, _ -> }
}
