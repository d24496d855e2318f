/*
 * Buffers xray events in memory and posts them as batches to a remote logging endpoint. log()
 * appends under a lock and reschedules one flush task on a private worker thread. flush() swaps
 * the buffer out under that lock, then makes the blocking HTTP call outside it.
 */
package com.calletro.plugin.xray.sinks

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.calletro.plugin.xray.remoteprovision.IIPLogger
import com.calletro.util.OSUtil
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class IPLoggerSink(url: String, instanceId: String, key: String? = null) : ISink {

    private var logger: IIPLogger
    private val events = mutableListOf<Event>()
    private val instanceId = instanceId
    private val packageName = OSUtil.getPackageName()
    private val flushTask = Runnable { flush() }
    private val handler: Handler

    init {
        val thread = HandlerThread("IPLogger Sink Worker")
        thread.start()
        handler = Handler(thread.looper)
        // Retrofit needs a base URL ending in a slash, so one is added when missing. For example,
        // a URL ending in /logs becomes /logs/.
        logger = if(url.endsWith("/")) createLogger(url, key) else createLogger("$url/", key)

    }

    override fun log(event: Event) {
        synchronized(events) {
            events += event
            // batch events: send one second after the last one arrived
            handler.apply {
                // Removing the pending task first collapses a burst into one send. For example,
                // events at 0, 500 and 1200 ms give a single flush near 2200 ms.
                removeCallbacks(flushTask)
                postDelayed(flushTask, 1000)
            }
        }
    }

    fun flush() {
        val batch = synchronized(events) {
            // Returns from flush itself, so no empty batch is ever posted.
            if (events.isEmpty()) return
            events.toMutableList().also {
                events.clear()
            }
        }
        try {
            // execute() blocks the calling thread. A failed or throwing send is only logged, and
            // the batch is not re-queued.
            logger.logBatch(batch).execute().also {
                if (!it.isSuccessful) {
                    Log.e(TAG, "Send failed: ${it.code()}: ${it.message()}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Send failed", e)
        }
    }

    companion object {
        private const val TAG = "IPLoggerSink"

        private fun createLogger(url: String, key: String?): IIPLogger {
            return Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(url)
                .client(OkHttpClient().newBuilder().build())
                .build()
                .create(IIPLogger::class.java)
        }
    }
}
