// Stand-in for Google Play services' Task (see README): a result that is already known.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(e: Exception) }

class Task<T> private constructor(private val result: T?, private val error: Exception?) {
  /**
   * Runs the listener at once, on the calling thread, whereas Play services' Task calls listeners
   * on the main thread.
   */
  fun addOnSuccessListener(l: OnSuccessListener<in T>): Task<T> {
    @Suppress("UNCHECKED_CAST")
    if (error == null) l.onSuccess(result as T)
    return this
  }

  fun addOnFailureListener(l: OnFailureListener): Task<T> {
    if (error != null) l.onFailure(error)
    return this
  }

  companion object {
    fun <T> of(result: T): Task<T> = Task(result, null)
    fun <T> failed(error: Exception): Task<T> = Task(null, error)
  }
}
