/*
 * Tracks views in named groups and polls their window rects once a second on the main looper,
 * calling the abstract notify with each group's changed views. add starts polling when the first
 * group appears, and remove stops it when the last group empties. Attach and detach listeners keep
 * the cached rects in step between polls. The poll and the listeners share viewGroups and
 * viewRects, and every entry point that touches them is synchronized on the tracker.
 */
package com.calletro.ui.quickbrick.viewtracker

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import com.calletro.util.APLogger

abstract class ViewTracker : View.OnAttachStateChangeListener {
    /**
     * A view may belong to several groups. A group's entry is removed when its set empties, so an
     * empty map means nothing is tracked.
     */
    private val viewGroups: MutableMap<String, MutableSet<View>> = mutableMapOf()
    /**
     * Last known rect per view; a null entry and a missing entry both read as not visible.
     */
    private val viewRects: MutableMap<View, Rect?> = mutableMapOf()
    private val handler = Handler(Looper.getMainLooper())

    private fun startUpdates() = handler.post {
        update()
    }

    private fun stopUpdates() {
        handler.removeCallbacksAndMessages(null)
    }

    @Synchronized
    private fun update() {
        // One scratch Rect is reused for every view in the pass, which is why updateView stores a
        // copy.
        val currentState = Rect()

        // Each view is measured once per pass, and a change goes to every group that holds it.
        val changed = viewGroups.values.flatten().toSet().filter { updateView(it, currentState) }
        // Example: view V belongs to groups "a" and "b" and moves, so both groups get notify with
        // {V: new rect}. A group with no changed view gets no call.
        viewGroups.forEach { (group, viewSet) ->
            viewSet.filter {
                it in changed
            }.map {
                Pair(it, viewRects[it])
            }.takeIf {
                it.isNotEmpty()
            }?.toMap()?.let {
                notify(group, it)
            }
        }

        // update reschedules itself; stopUpdates breaks the loop by clearing the handler.
        handler.postDelayed({ update() }, 1000L)
    }

    /**
     * Returns true only on a change: from visible to hidden (the cached rect is set to null), from
     * hidden to visible, or to a new position.
     */
    private fun updateView(view: View, currentState: Rect): Boolean {
        val rect = viewRects[view]

        if (!getTrackedRect(view, currentState)) {
            if (rect == null) {
                return false
            }

            APLogger.debug(ReactNativeViewTracker.TAG, "View $view is now offscreen")
            viewRects[view] = null

            return true
        }

        if (rect == currentState) {
            return false
        }

        if (rect == null) {
            APLogger.debug(ReactNativeViewTracker.TAG, "View $view is now onscreen")
        } else {
            APLogger.verbose(
                ReactNativeViewTracker.TAG,
                "View $view has changed position from $rect to $currentState"
            )
        }

        viewRects[view] = Rect(currentState)

        return true
    }

    @Synchronized
    fun add(view: View, group: String) {
        val isFirst = viewGroups.isEmpty()
        val viewGroup = viewGroups.getOrPut(group) { mutableSetOf() }
        val isNewView = viewGroup.add(view)

        if (isNewView) {
            view.addOnAttachStateChangeListener(this)
        }

        // isFirst was read before the group was added, so only the first add after an empty state
        // starts polling; later adds join the running loop.
        if (isFirst) {
            startUpdates()
        }
    }

    @Synchronized
    override fun onViewAttachedToWindow(view: View) {
        // A change recorded here goes to the view's groups, as a poll would send it.
        if (updateView(view, Rect())) {
            viewGroups.filterValues { view in it }.keys.forEach { notify(it, mapOf(view to viewRects[view])) }
        }
    }

    @Synchronized
    override fun onViewDetachedFromWindow(view: View) {
        // Dropping the cached rect means the next poll finds the view hidden with no earlier rect,
        // so no offscreen update is sent for a detach.
        if (viewRects.remove(view) != null) {
            APLogger.debug(ReactNativeViewTracker.TAG, "View $view is now detached from window")
        }
    }

    @Synchronized
    fun remove(view: View, group: String) {
        viewGroups[group]?.let {
            if (it.remove(view) && it.isEmpty()) {
                viewGroups.remove(group)
            }
        }

        viewRects.remove(view)
        view.removeOnAttachStateChangeListener(this)

        // Once the last group is removed the pending poll is cancelled; the next add restarts it
        // because viewGroups is empty again.
        if (viewGroups.isEmpty()) {
            stopUpdates()
        }
    }

    companion object {
        /**
         * Fills currentState and returns true only when the view is attached and wholly visible; a
         * partly clipped view counts as not visible. Both callers ignore the rect contents when
         * this returns false.
         */
        fun getTrackedRect(view: View, currentState: Rect): Boolean {
            // Check if view is attached to window
            if (!view.isAttachedToWindow) {
                return false
            }

            // Check if view is on top
            if (!view.getGlobalVisibleRect(currentState)) {
                return false
            }

            // Check if whole view is visible
            if (currentState.width() != view.width || currentState.height() != view.height) {
                return false
            }

            val point = IntArray(2)

            view.getLocationInWindow(point)
            // The visible rect is replaced by the view's full bounds, placed at its location in
            // the window.
            currentState.set(point[0], point[1], point[0] + view.width, point[1] + view.height)

            return true
        }
    }

    abstract fun notify(group: String, updatedRects: Map<View, Rect?>)
}
