/*
 * Retrofit interface that posts a bucket activation body and parses the activation response.
 */
package com.calletro.plugin.xray.remoteprovision

import model.ActivateBucketBody
import model.ActivationResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface IZapp {
    @POST("bucket_activations")
    fun activateBucket(@Body body: ActivateBucketBody): Call<ActivationResponse>

    companion object {
        // Used by RemoteBucket only when no provisioning_base_url is configured.
        const val BUCKET_URL = "https://api.provisioning.example/api/v1/apps/"
    }
}
