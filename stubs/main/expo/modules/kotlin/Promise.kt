/*
 * Stand-in for Expo's Promise: the JavaScript promise an async function settles. It keeps the
 * value it was resolved with, so the host can read it once the work is done.
 */
package expo.modules.kotlin

class Promise {
  var isResolved = false
    private set
  var value: Any? = null
    private set

  fun resolve(value: Any?) {
    if (isResolved) return
    isResolved = true
    this.value = value
  }
}
