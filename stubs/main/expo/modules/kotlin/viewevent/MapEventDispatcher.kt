/*
 * Stand-in for Expo's view event dispatcher: the property it backs sends the event named after
 * that property, with the body it is called with, through the view's AppContext to the host.
 */
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { body -> view.appContext.onViewEvent(view, property.name, body) }
}
