/*
 * A Timer is created with its first measurement, so count starts at 1.
 */
package profiling

/** Statistics of a measured duration: the last one, min, max, average and count. */
class Timer(duration: Long) {
    var last = 0L
        private set
    var min = 0L
        private set
    var max = 0L
        private set
    var count = 0
        private set
    private var total = 0L

    /**
     * Integer division truncates: durations 10 and 15 give 12.
     */
    val average: Long get() = if (count == 0) 0 else total / count

    init {
        update(duration)
    }

    fun update(duration: Long) {
        // When count is 0, the duration becomes both min and max, so a reset timer starts fresh.
        // Updates of 30 then 10 give min 10, max 30, last 10 and average 20.
        min = if (count == 0) duration else minOf(min, duration)
        max = if (count == 0) duration else maxOf(max, duration)
        last = duration
        total += duration
        count++
    }

    fun reset() {
        last = 0
        min = 0
        max = 0
        total = 0
        count = 0
    }
}
