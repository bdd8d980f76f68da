/*
 * Stand-in for Expo's ExpoView: an Android view group that knows its AppContext. The host here
 * lays every view out with Android's own layout, which is what shouldUseAndroidLayout asks for.
 */
package expo.modules.kotlin.views

import android.content.Context
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context) {
  open val shouldUseAndroidLayout = false
}
