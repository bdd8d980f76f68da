/*
 * Stand-in for Expo's module definition DSL, with the members this project's modules call. The
 * host reads the name, constants and events, calls a function by name with the JavaScript
 * arguments (call returns its Promise; a thrown exception is the rejection), and starts and stops
 * observing. A function whose last parameter is a Promise is called with one argument fewer and
 * resolves that promise itself.
 */
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
  var name = ""
    private set
  val constants = mutableMapOf<String, Any?>()
  val events = mutableListOf<String>()
  private var startObserving = {}
  private var stopObserving = {}
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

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
