package com.bribetra.widget

import android.content.Context
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

object WearSync {
    const val PATH = "/athany/times"

    /** Pushes the prayer-data JSON to paired Wear devices. Any failure is
     *  silently ignored. */
    fun push(ctx: Context, json: String) {
        try {
            val req = PutDataMapRequest.create(PATH).run {
                dataMap.putString("json", json)
                // Urgent requests ask the Data Layer to sync immediately instead of batching.
                asPutDataRequest().setUrgent()
            }
            // The returned Task is not awaited, so failures during delivery bypass this catch.
            Wearable.getDataClient(ctx.applicationContext).putDataItem(req)
        } catch (t: Throwable) {
            // ignore failures
        }
    }
}
