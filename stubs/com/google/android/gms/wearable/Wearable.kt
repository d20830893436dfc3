// Stand-in for the Wear OS Data Layer (see README): no Google Play services or paired watch here,
// so the data client keeps the latest item put on each path, as the Data Layer would sync it.
package com.google.android.gms.wearable

import android.content.Context
import com.google.android.gms.tasks.Task

class DataMap {
  private val values = HashMap<String, String?>()
  fun putString(key: String, value: String?) { values[key] = value }
  fun getString(key: String): String? = values[key]
}

class PutDataMapRequest private constructor(val path: String) {
  val dataMap = DataMap()
  fun asPutDataRequest() = PutDataRequest(path, dataMap)

  companion object {
    @JvmStatic
    fun create(path: String) = PutDataMapRequest(path)
  }
}

class PutDataRequest(val path: String, val dataMap: DataMap) {
  var isUrgent = false
    private set
  fun setUrgent(): PutDataRequest { isUrgent = true; return this }
}

class DataClient internal constructor() {
  fun putDataItem(request: PutDataRequest): Task<PutDataRequest> {
    items[request.path] = request
    return Task.of(request)
  }

  /** The latest item put on [path], or null. */
  fun getDataItem(path: String): PutDataRequest? = items[path]

  private companion object {
    val items = java.util.concurrent.ConcurrentHashMap<String, PutDataRequest>()
  }
}

object Wearable {
  @JvmStatic
  fun getDataClient(context: Context) = DataClient()
}
