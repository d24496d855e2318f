/*
 * Builds the app's OkHttp clients. Every builder gets the request logger first and then the
 * dynamic interceptors registered at that moment. The shared Calletro2Client is built once, on
 * first use, so interceptors added after that do not reach it. Other callers can build fresh
 * clients from newClientBuilder to pick up the current set. Every request is logged with its url,
 * method, headers, body and response code.
 */
package com.calletro.di.component

import com.calletro.debugging.network.DynamicInterceptors
import com.calletro.util.APLogger
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import java.io.IOException

/**
 * The app's HTTP clients. Each is built when first used, so it gets the dynamic interceptors
 * added by then; every request it makes is logged as a NetworkRequestLogger event.
 */
class NetworkComponent {

    /**
     * Lazy, so the client is built from the interceptors present at the first call to
     * getCalletro2Client and is reused afterwards.
     */
    private val sharedCalletro2Client by lazy { Calletro2Client(newClientBuilder().build()) }

    fun getCalletro2Client() = sharedCalletro2Client

    /**
     * A new builder on each call, so a client built later includes interceptors added since the
     * previous one.
     */
    fun newClientBuilder(): OkHttpClient.Builder =
        OkHttpClient.Builder().addInterceptor(requestLogger).also { DynamicInterceptors.addDynamicInterceptors(it) }

    /** Blocking JSON calls of the app's own services. */
    class Calletro2Client(private val client: OkHttpClient) {

        /** Posts [body] and returns the response text; throws when the call fails or is refused. */
        fun doPost(url: String?, body: String, headers: Map<String, String>): String {
            // A null URL throws IOException before any request is built. The Content-Type header,
            // when present, is parsed into the body's media type; without it the body has no media
            // type.
            val request = Request.Builder()
                .url(url ?: throw IOException("No URL to post to"))
                .headers(Headers.of(headers))
                .post(RequestBody.create(headers["Content-Type"]?.let { MediaType.parse(it) }, body))
                .build()
            // use closes the response both when the call throws for a non-2xx code and when it
            // returns the text.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code()} from $url")
                // A missing body gives an empty string rather than null.
                return response.body()?.string().orEmpty()
            }
        }
    }

    /**
     * One interceptor instance is shared by every builder.
     */
    private companion object {
        /** Its data (url, method, requestHeaders, requestBody) is what the X-Ray event actions read. */
        val requestLogger = Interceptor { chain ->
            val request = chain.request()
            // The request body is copied into a buffer and decoded as UTF-8 before the call
            // proceeds; a request without a body, such as a GET, logs null.
            val body = request.body()?.let { Buffer().also { buffer -> it.writeTo(buffer) }.readUtf8() }
            val response = chain.proceed(request)
            // The message reads as method, URL and code, for example "GET <url> 304", and the data
            // map carries the details.
            APLogger.debug("NetworkRequestLogger", "${request.method()} ${request.url()} ${response.code()}", mapOf(
                "url" to request.url().toString(),
                "method" to request.method(),
                "requestHeaders" to request.headers().toMultimap(),
                "requestBody" to body,
                "responseCode" to response.code()
            ))
            // The response is passed on unchanged; the interceptor only observes the call.
            response
        }
    }
}
