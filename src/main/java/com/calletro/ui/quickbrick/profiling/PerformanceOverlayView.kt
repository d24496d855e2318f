/*
 * A green-on-translucent-black text view that lists the profiler's counters and timers, one per
 * line. Attaching it registers it as PerformanceProfiler's overlay and fills it at once. Detaching
 * unregisters it only while it is still the registered overlay. refresh collects the lines inside
 * withStore and sets the text afterwards.
 */
package com.calletro.ui.quickbrick.profiling

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.calletro.debugging.PerformanceProfiler

/**
 * Shows the profiler's counters and timers over the UI. While attached it is the profiler's
 * overlay, so every recorded value refreshes it.
 */
class PerformanceOverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        setTextColor(Color.GREEN)
        // 0x99 alpha over black gives a background that is about 60% opaque.
        setBackgroundColor(0x99000000.toInt())
        textSize = 10f
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        PerformanceProfiler.setOverlayView(this)
        // Fills the view now instead of waiting for the next recorded value.
        refresh()
    }

    override fun onDetachedFromWindow() {
        // The check means a view detached after another overlay has taken over leaves that newer
        // overlay in place.
        if (PerformanceProfiler.getOverlayView() == this) PerformanceProfiler.setOverlayView(null)
        super.onDetachedFromWindow()
    }

    fun refresh() {
        val lines = mutableListOf<String>()
        PerformanceProfiler.withStore {
            counters.forEach { (group, counters) ->
                counters.forEach { (name, counter) -> lines += "$group/$name: ${counter.value}" }
            }
            // Counters come first, then timers. For example, timer fetch in group net with last
            // 12, min 8, max 40, avg 20 and count 5 reads "net/fetch: 12 ms (min 8, max 40, avg
            // 20, n 5)".
            timers.forEach { (group, timers) ->
                timers.forEach { (name, t) ->
                    lines += "$group/$name: ${t.last} ms (min ${t.min}, max ${t.max}, avg ${t.average}, n ${t.count})"
                }
            }
        }
        text = lines.joinToString("\n")
    }
}
