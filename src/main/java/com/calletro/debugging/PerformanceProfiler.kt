/*
 * Keeps debug counters and timers in one shared ProfilerStore, grouped by name, and pushes each
 * change to an optional on-screen overlay. Each update method changes the store while holding its
 * lock and then calls scheduleRefresh. That cancels any refresh still pending on the overlay view
 * and posts a new one, so a burst of updates ends in one redraw on the view's queue. The overlay
 * is held weakly, so refreshes stop once the view is collected or cleared through
 * setOverlayView(null). withStore gives callers the same locked access.
 */
package com.calletro.debugging

import profiling.Counter
import profiling.ProfilerStore
import profiling.Timer
import com.calletro.ui.quickbrick.profiling.PerformanceOverlayView
import java.lang.ref.WeakReference

object PerformanceProfiler {
    /**
     * All counter and timer maps are guarded by locking this instance, so outside code should
     * reach them only through withStore.
     */
    private val store = ProfilerStore()

    /**
     * Volatile so that a view set on one thread is seen by updates made on other threads.
     */
    @Volatile
    private var overlayRef: WeakReference<PerformanceOverlayView>? = null
    /**
     * A single Runnable instance is reused so that removeCallbacks in scheduleRefresh can match
     * and cancel an earlier post.
     */
    private val refreshTask = Runnable { refreshOverlay() }

    private fun refreshOverlay() {
        val view = getOverlayView()
        if (view != null) {
            view.refresh()
        }
    }

    /**
     * The console command is registered the first time the object is used.
     */
    init {
        // Lets the debug console reset all counters and timers
        ConsoleCommands.getInstance().register(object : ConsoleCommands.ICommandHandler {
            override fun commands(): Set<String> = setOf("profiler.reset")

            override fun handle(command: String, argument: String?) {
                if (command == "profiler.reset") {
                    reset()
                }
            }
        })
    }

    @JvmStatic
    @JvmOverloads
    fun increaseCounter(group: String, counter: String, amount: Long = 1L) {
        // Adds to the existing value, and creates the group and counter on first use with amount
        // as the starting value; two calls with the default give 1, then 2.
        synchronized(store) {
            val counters = store.counters.getOrPut(group) { mutableMapOf() }

            val current = counters[counter]
            if (current == null) {
                counters[counter] = Counter(amount)
            } else {
                current.updateValue(current.value + amount)
            }
        }
        scheduleRefresh()
    }

    @JvmStatic
    fun removeTimer(group: String, timer: String) {
        synchronized(store) {
            // If the group or timer is missing, it returns without a refresh.
            val timers = store.timers[group] ?: return
            if (timers.remove(timer) == null) return
            scheduleRefresh()
        }
    }

    @JvmStatic
    fun removeTimerGroup(group: String) {
        synchronized(store) {
            if (store.timers.remove(group) == null) return
            scheduleRefresh()
        }
    }

    @JvmStatic
    fun reset() {
        resetCounters()
        resetTimers()
    }

    @JvmStatic
    fun resetCounters(group: String) {
        synchronized(store) {
            val counters = store.counters[group] ?: return
            counters.values.forEach { it.reset() }
            scheduleRefresh()
        }
    }

    @JvmStatic
    fun resetTimers(group: String) {
        synchronized(store) {
            val timers = store.timers[group] ?: return
            timers.values.forEach { it.reset() }
            scheduleRefresh()
        }
    }

    @JvmStatic
    fun snapshot(key: String, value: String) {
    }

    @JvmStatic
    fun updateCounter(group: String, counter: String, amount: Long) {
        // Unlike increaseCounter, this replaces the value with amount instead of adding to it.
        synchronized(store) {
            val counters = store.counters.getOrPut(group) { mutableMapOf() }

            val current = counters[counter]
            if (current == null) {
                counters[counter] = Counter(amount)
            } else {
                current.updateValue(amount)
            }
        }
        scheduleRefresh()
    }

    @JvmStatic
    fun updateTimer(group: String, timer: String, duration: Long) {
        synchronized(store) {
            val timers = store.timers.getOrPut(group) { mutableMapOf() }

            val currentTimer = timers[timer]

            // On first use the Timer starts from duration; later calls hand duration to
            // Timer.update.
            if (currentTimer == null) {
                timers[timer] = Timer(duration)
            } else {
                currentTimer.update(duration)
            }
        }

        scheduleRefresh()
    }

    fun getOverlayView(): PerformanceOverlayView? {
        return overlayRef?.get()
    }

    fun scheduleRefresh() {
        val view = getOverlayView()
        // With no live view nothing happens; removing before posting keeps at most one pending
        // refresh of this task.
        view?.also {
            it.removeCallbacks(refreshTask)
            it.post(refreshTask)
        }
    }

    fun setOverlayView(view: PerformanceOverlayView?) {
        overlayRef = view?.let { WeakReference(it) }
    }

    fun withStore(block: ProfilerStore.() -> Unit) {
        // The block runs under the store lock, which is reentrant, so it may call the profiler's
        // own methods.
        synchronized(store) {
            block(store)
        }
    }

    @JvmStatic
    fun resetCounters() {
        synchronized(store) {
            // Only values are reset; groups and entries stay, and the overlay is refreshed even
            // when the store is empty.
            store.counters.values.forEach { counters ->
                counters.values.forEach { it.reset() }
            }
        }
        scheduleRefresh()
    }

    @JvmStatic
    fun resetTimers() {
        synchronized(store) {
            store.timers.values.forEach { timers ->
                timers.values.forEach { it.reset() }
            }
        }
        scheduleRefresh()
    }
}
