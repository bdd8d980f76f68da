/*
 * Stand-in for Expo's Module: the host sets appContext before it reads definition(), and
 * receives through onEvent what the module sends with sendEvent.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  var appContext = AppContext(null)
  var onEvent: (name: String, body: Map<String, Any?>) -> Unit = { _, _ -> }

  fun sendEvent(name: String, body: Map<String, Any?> = emptyMap()) = onEvent(name, body)

  abstract fun definition(): ModuleDefinitionData
}
