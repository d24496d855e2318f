/*
 * Builds bucket activation requests from the app's package and version data plus a caller-supplied
 * PIN. The companion keeps one Retrofit client and one cached appInfo for every request. Each
 * request comes back as an unexecuted Call, so the caller decides whether to run it synchronously
 * or enqueue it.
 */
package com.calletro.plugin.xray.remoteprovision

import com.calletro.plugin.xray.XRayPlugin
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.OSUtil
import com.google.gson.GsonBuilder
import model.ActivateBucketBody
import model.ActivationResponse
import model.AppInfo
import model.BucketActivation
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RemoteBucket {
    companion object {

        /**
         * Built once when the companion loads. The base URL comes from plugin configuration only
         * if the plugin instance exists and has the key, so later configuration changes are
         * ignored.
         */
        val api: IZapp = run {
            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()
            Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(XRayPlugin.instance()?.getConfigurationValue("provisioning_base_url") ?: IZapp.BUCKET_URL)
                .client(OkHttpClient.Builder().build())
                .build()
                .create(IZapp::class.java)
        }

        /**
         * Computed on first use and cached, so package and version values are read once per
         * process.
         */
        val appInfo by lazy {
            AppInfo(
                bundle_identifier = OSUtil.getPackageName(),
                bundle_version_name = OSUtil.getAppVersion(AppContext.get()),
                bundle_version_number = OSUtil.getAppVersionCode(AppContext.get()).toString()
            )
        }

        @JvmStatic
        fun activateBucket(pinCode: String): Call<ActivationResponse> {
            // Passed into the activation exactly as AppData returns it.
            val zappVersionId  = AppData.getProperty("zappVersionId")
            val bucketActivation = BucketActivation(zappVersionId, appInfo, pinCode)
            val bucketActivationBody = ActivateBucketBody(bucketActivation)
            return api.activateBucket(bucketActivationBody)
        }
    }
}
