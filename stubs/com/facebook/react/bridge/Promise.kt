// Stand-in for React Native (see README): the host part that loads this app's native modules on the JVM.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, throwable: Throwable?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

/** The promise the host hands a module: keeps how it settled and tells [onSettled]. */
class PromiseImpl(private val onSettled: (PromiseImpl) -> Unit = {}) : Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  override fun resolve(value: Any?) { this.value = value; settle() }
  override fun reject(code: String, message: String?) = reject(code, message, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)
  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code; this.message = message; settle()
  }

  private fun settle() {
    settled = true
    onSettled(this)
  }

  override fun toString() = if (code != null) "reject $code: $message" else "resolve ${Arguments.toJs(value)}"
}
