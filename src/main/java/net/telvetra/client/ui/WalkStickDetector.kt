/*
 * Decides whether a drag engages: it must reach the slop distance, and quick, mostly vertical
 * strokes are refused.
 */
package net.telvetra.client.ui

import kotlin.math.abs
import kotlin.math.hypot

object WalkStickDetector {

    const val SIT_FLICK_MS = 220L

    private const val VERTICAL_RATIO = 1.3f

    fun isVertical(dx: Float, dy: Float): Boolean =
        abs(dy) > abs(dx) * VERTICAL_RATIO

    fun shouldEngage(totalDx: Float, totalDy: Float, elapsedMs: Long, navSlop: Float): Boolean {
        val hypot = hypot(totalDx, totalDy)
        if (hypot < navSlop) return false
        // For example, dx 10 and dy 40 after 150 ms is vertical (40 > 13) and under 220 ms, so
        // this returns false.
        if (isVertical(totalDx, totalDy) && elapsedMs < SIT_FLICK_MS) return false
        return true
    }
}
