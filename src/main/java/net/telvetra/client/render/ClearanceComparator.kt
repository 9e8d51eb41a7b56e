package net.telvetra.client.render

import kotlin.comparisons.compareValues

/**
 * Orders packed Long keys by their upper 32 bits.
 */
class ClearanceComparator<T> : Comparator<Long> {
    /**
     * ushr reads the upper half as unsigned; keys that differ only in the lower 32 bits compare
     * equal.
     */
    override fun compare(a: Long, b: Long): Int =
        compareValues(a ushr 32, b ushr 32)
}
