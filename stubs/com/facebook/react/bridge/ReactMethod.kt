// Stand-in for React Native (see README): the host part that loads this app's native modules on the JVM.
package com.facebook.react.bridge

/** Marks a module method that JavaScript may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)
