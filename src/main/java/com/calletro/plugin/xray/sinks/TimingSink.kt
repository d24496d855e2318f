/*
 * Profiles logging by recording, for each event, the time since the sink started, since the
 * previous event, and since the same thread's previous event. log() computes these on the caller's
 * thread and prints a short logcat line. It then posts a CSV row to a private worker thread, which
 * appends the row to profile.csv in the app's external files directory and flushes it. close()
 * quits the worker and closes the stream; after the worker thread ends, log() does nothing.
 */
package com.calletro.plugin.xray.sinks

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.calletro.util.AppContext
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

internal class TimingSink: ISink, Closeable {

    /**
     * Opened without append, so each new sink overwrites any earlier profile.csv.
     */
    private var output = FileOutputStream(file)
    private val handler: Handler
    @Volatile private var lastLogTime: Long
    // time of the previous log call per thread id
    private val threadTimes = ConcurrentHashMap<Long, Long>()
    private val startTime: Long

    init {
        val thread = HandlerThread("TimingSink")
        thread.start()
        handler = Handler(thread.looper)
        output.write("time,total diff,thread id,thread name,thread diff,category,subsystem,message\n".toByteArray())
        lastLogTime = System.currentTimeMillis()
        startTime = System.currentTimeMillis()
    }

    override fun close() {
        synchronized(output) {
            handler.looper.quit()
            output.close()
        }
    }

    fun finalize() {
        close()
    }

    @Synchronized
    override fun log(event: Event) {
        if (!handler.looper.thread.isAlive) return
        val logTime = System.currentTimeMillis()
        val currentThread = Thread.currentThread()
        // put returns this thread's previous time. On a thread's first event it falls back to
        // lastLogTime, so its thread diff equals the total diff. Example: start 1000; thread A
        // logs at 1050, giving total 50 and thread 50; thread B logs at 1080, giving 30 and 30;
        // thread A logs at 1100, giving total 20 and thread 50.
        val lastThreadLogTime = threadTimes.put(currentThread.id, logTime) ?: lastLogTime

        val startDiff = logTime - startTime
        val logDiff = logTime - lastLogTime
        val threadId = currentThread.id
        val threadName = currentThread.name
        val threadDiff = logTime - lastThreadLogTime

        Log.e(
            TAG,
            "s $startDiff a $logDiff t $threadId($threadName) $threadDiff | ${event.category} | ${event.subsystem} | ${
                event.message.take(
                    45
                )
            }"
        )

        // CSV row; quotes inside the message are doubled
        val row = "$startDiff,$logDiff,$threadId,$threadName,$threadDiff,${event.category},${event.subsystem},\"${
            event.message.take(128).replace("\"", "\"\"")
        }\"\n"
        handler.post { writeLine(this, row) }
        lastLogTime = logTime
    }

    companion object {
        private const val TAG = "TimingSink"

        @JvmStatic
        fun getTimingsFile(): File = file

        private val file by lazy {
            File(
                AppContext.get().getExternalFilesDir(null),
                "profile.csv"
            )
        }

        /**
         * Locks the same stream as close(), so a write and a close never interleave. An
         * IOException is logged and that row is lost.
         */
        private fun writeLine(sink: TimingSink, line: String) {
            synchronized(sink.output) {
                try {
                    sink.output.write(line.toByteArray())
                    sink.output.flush()
                } catch (e: IOException) {
                    Log.e(TAG, "Failed to write to file", e)
                }
            }
        }
    }
}
