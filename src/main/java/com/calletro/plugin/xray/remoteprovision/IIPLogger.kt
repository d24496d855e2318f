/*
 * Retrofit interface that posts a list of xray events as one JSON batch.
 */
package com.calletro.plugin.xray.remoteprovision

import com.calletro.xray.core.Event
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

internal interface IIPLogger {
    @POST("postBatchEvents")
    fun logBatch(@Body events: MutableList<Event>): Call<String>
}
