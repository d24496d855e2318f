/*
 * Maps a group name to a map of item names to their Counter or Timer; the maps are plain and
 * unsynchronized.
 */
package profiling

/** The counters and timers of the performance profiler, by group and name; guarded by its owner. */
class ProfilerStore {
    val counters = mutableMapOf<String, MutableMap<String, Counter>>()
    val timers = mutableMapOf<String, MutableMap<String, Timer>>()
}
