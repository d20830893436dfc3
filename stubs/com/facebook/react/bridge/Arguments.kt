// Stand-in for React Native (see README): the host part that loads this app's native modules on the JVM.
package com.facebook.react.bridge

import org.json.JSONArray
import org.json.JSONObject

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun isNull(name: String): Boolean
  fun getString(name: String): String?
  fun getDouble(name: String): Double
  fun getInt(name: String): Int
  fun getBoolean(name: String): Boolean
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putDouble(key: String, value: Double)
  fun putInt(key: String, value: Int)
  fun putBoolean(key: String, value: Boolean)
}

interface ReadableArray {
  fun size(): Int
  fun getMap(index: Int): ReadableMap?
}

/** A map that lives on the JVM alone, as JSON arrives from or goes to JavaScript. */
class JavaOnlyMap(val json: JSONObject = JSONObject()) : WritableMap {
  override fun hasKey(name: String) = json.has(name)
  override fun isNull(name: String) = json.isNull(name)
  override fun getString(name: String): String? = if (json.isNull(name)) null else json.getString(name)
  override fun getDouble(name: String) = json.getDouble(name)
  override fun getInt(name: String) = json.getInt(name)
  override fun getBoolean(name: String) = json.getBoolean(name)
  override fun putString(key: String, value: String?) { json.put(key, value ?: JSONObject.NULL) }
  override fun putDouble(key: String, value: Double) { json.put(key, value) }
  override fun putInt(key: String, value: Int) { json.put(key, value) }
  override fun putBoolean(key: String, value: Boolean) { json.put(key, value) }
  override fun toString() = json.toString()
}

class JavaOnlyArray(val json: JSONArray) : ReadableArray {
  override fun size() = json.length()
  override fun getMap(index: Int): ReadableMap? = json.optJSONObject(index)?.let { JavaOnlyMap(it) }
  override fun toString() = json.toString()
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  /** A value as JavaScript would print it. */
  fun toJs(value: Any?): String = when (value) {
    null -> "null"
    is String -> JSONObject.quote(value)
    else -> value.toString()
  }
}
