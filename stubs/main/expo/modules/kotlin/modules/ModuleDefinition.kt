/*
 * Stand-in for Expo's module definition DSL, with the members this project's modules call. The
 * host reads the name, constants and events, calls a function by name with the JavaScript
 * arguments (call returns its Promise; a thrown exception is the rejection), and starts and stops
 * observing. A function whose last parameter is a Promise is called with one argument fewer and
 * resolves that promise itself. A module's view is created, given its props and destroyed by the
 * host through its ViewDefinition.
 */
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
  var name = ""
    private set
  val constants = mutableMapOf<String, Any?>()
  val events = mutableListOf<String>()
  private var startObserving = {}
  private var stopObserving = {}
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  var view: ViewDefinition<*>? = null
    private set

  fun Name(name: String) {
    this.name = name
  }

  fun Constants(vararg values: Pair<String, Any?>) = constants.putAll(values)

  fun Events(vararg names: String) = events.addAll(names)

  fun OnStartObserving(body: () -> Unit) {
    startObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    stopObserving = body
  }

  fun <T : android.view.View> View(type: KClass<T>, block: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(type).apply(block)
  }

  fun Function(name: String, body: () -> Any?) = AsyncFunction(name, body)

  // Not generic, so a lambda without parameters picks this overload over the one-parameter one.
  fun AsyncFunction(name: String, body: () -> Any?) = register(name, 0) { body() }

  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) = register(name, 1) { body(it[0] as P0) }

  fun <P0, P1, R> AsyncFunction(name: String, body: (P0, P1) -> R) =
    register(name, 2) { body(it[0] as P0, it[1] as P1) }

  fun <P0, P1, P2, P3, P4, R> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4) -> R) =
    register(name, 5) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }

  fun <P0, P1, P2, P3, P4, P5, R> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4, P5) -> R) =
    register(name, 6) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }

  private fun register(name: String, arity: Int, body: (List<Any?>) -> Any?) {
    functions[name] = { args, promise ->
      if (args.size == arity - 1) body(args + promise) else promise.resolve(body(args))
    }
  }

  fun call(name: String, vararg args: Any?): Promise =
    Promise().also { functions.getValue(name)(args.toList(), it) }

  fun startObserving() = startObserving.invoke()

  fun stopObserving() = stopObserving.invoke()
}

class ViewDefinition<T : android.view.View>(private val type: KClass<T>) {
  val events = mutableListOf<String>()
  private val props = mutableMapOf<String, (T, Any?) -> Unit>()
  private var destroyed: (T) -> Unit = {}

  fun Events(vararg names: String) = events.addAll(names)

  fun <V> Prop(name: String, body: (T, V) -> Unit) {
    props[name] = { view, value -> body(view, value as V) }
  }

  fun OnViewDestroys(body: (T) -> Unit) {
    destroyed = body
  }

  fun create(context: Context, appContext: AppContext): T =
    type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun setProp(view: android.view.View, name: String, value: Any?) = props.getValue(name)(view as T, value)

  /** The view leaves its parent, as when the app drops it, and is then destroyed. */
  fun destroy(view: android.view.View) {
    (view.parent as? android.view.ViewGroup)?.removeView(view)
    destroyed(view as T)
  }
}
