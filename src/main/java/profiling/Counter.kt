/*
 * Holds a single long that callers overwrite with updateValue and zero with reset; updateValue
 * sets the value rather than adding to it.
 */
package profiling

/** A named value; reset sets it to 0. */
class Counter(initial: Long) {
    var value = initial
        private set

    fun updateValue(value: Long) {
        this.value = value
    }

    fun reset() {
        value = 0
    }
}
