package net.telvetra.client.render

import kotlin.math.abs
import kotlin.math.sign
import kotlin.collections.emptyList
import kotlin.collections.emptySet

/**
 * Grid-aligned ground markers along a navigation path: direction arrows with a chase animation
 * plus a destination marker at the path end.
 */
object NavigationGroundFx {

    data class Marker(
        val id: Long,
        val cellX: Int,
        val cellY: Int,
        /** Direction slot 0..7 from [dirFromDelta]. */
        val dir: Int,
        val isDest: Boolean,
    )

    /**
     * Interior marker ids are MARKER_BASE plus the marker's index in the trimmed path.
     */
    private const val MARKER_BASE = 9_100_000L
    private const val DEST_ID = MARKER_BASE

    /** Maps the signs of a step (dx, dy) to one of eight direction slots 0..7; a zero step gives 0. */
    fun dirFromDelta(dx: Int, dy: Int): Int {
        // Only the signs count, so (5, 1) and (1, 1) both give slot 7.
        val sx = dx.sign
        val sy = dy.sign
        return when {
            sx == 0 && sy > 0 -> 0
            sx < 0 && sy > 0 -> 1
            sx < 0 && sy == 0 -> 2
            sx < 0 && sy < 0 -> 3
            sx == 0 && sy < 0 -> 4
            sx > 0 && sy < 0 -> 5
            sx > 0 && sy == 0 -> 6
            sx > 0 && sy > 0 -> 7
            else -> 0
        }
    }

    /**
     * Trims trailing cells that are in [avoidCells] from [path]. When every cell is avoided, returns the
     * path up to the first non-avoided cell, or an empty list if there is none.
     */
    fun pathForMarkers(path: List<Pair<Int, Int>>, avoidCells: Set<Pair<Int, Int>>): List<Pair<Int, Int>> {
        if (path.isEmpty() || avoidCells.isEmpty()) return path
        var n = path.lastIndex
        // Stops at index 0, which is checked on its own below.
        while (n > 0 && path[n] in avoidCells) n--
        if (n == 0 && path[0] in avoidCells) {
            val firstSolid = path.indexOfFirst { it !in avoidCells }
            return if (firstSolid < 0) emptyList() else path.subList(0, firstSolid + 1)
        }
        if (n != path.lastIndex) return path.subList(0, n + 1)
        return path
    }

    /**
     * @param stride Keep every Nth interior waypoint.
     * @param avoidCells Cells that get no interior marker; trailing avoided cells are trimmed
     *   through [pathForMarkers] before markers are placed.
     */
    fun build(
        path: List<Pair<Int, Int>>,
        stride: Int = DEFAULT_STRIDE,
        avoidCells: Set<Pair<Int, Int>> = emptySet(),
    ): List<Marker> {
        if (path.isEmpty()) return emptyList()
        val genPath = pathForMarkers(path, avoidCells)
        if (genPath.isEmpty()) return emptyList()
        // A stride of 0 or less would never advance the loop below, so it is clamped to 1.
        val step = stride.coerceAtLeast(1)
        if (genPath.size == 1) {
            val (cx, cy) = genPath[0]
            return listOf(Marker(DEST_ID, cx, cy, 0, true))
        }
        val out = ArrayList<Marker>(genPath.size / step + 2)
        // Interior arrows every `step` cells, skipping avoided cells; each points toward the next
        // sampled cell (clamped to the path end).
        var i = 1
        // The start cell (index 0) and the destination (last index) never get an arrow. Example: 6
        // cells with stride 2 give arrows at 1 and 3, then the destination at 5.
        while (i < genPath.lastIndex) {
            if (genPath[i] !in avoidCells) {
                val a = genPath[i]
                // Near the end the target clamps to the last cell: with 6 cells and stride 2, the
                // arrow at 3 points at cell 5.
                val b = genPath[(i + step).coerceAtMost(genPath.lastIndex)]
                val dir = dirFromDelta(b.first - a.first, b.second - a.second)
                out.add(Marker(MARKER_BASE + i, a.first, a.second, dir, false))
            }
            i += step
        }
        // After trimming, the last cell is not in avoidCells, so the destination marker is never
        // skipped.
        val (dx, dy) = genPath.last()
        out.add(Marker(DEST_ID, dx, dy, 0, true))
        return out
    }

    const val DEFAULT_STRIDE = 2

    /** Alpha for arrow [index] of [count]: a bright slot sweeps along the arrows, then pauses. */
    fun chaseAlpha(index: Int, count: Int, isDest: Boolean, nowMs: Long): Float {
        if (isDest) return 1f
        // A count of 0 is raised to 1, or coerceIn(0, n - 1) below would get an empty range and
        // throw.
        val n = count.coerceAtLeast(1)
        // Example: 4 arrows give a 790 ms cycle, 340 ms of sweep at 85 ms per arrow, then 450 ms
        // at BASE_ALPHA.
        val cycle = n * MS_PER_MARKER + PAUSE_MS
        val t = nowMs % cycle
        if (t >= n * MS_PER_MARKER) return BASE_ALPHA
        val hot = (t / MS_PER_MARKER).toInt().coerceIn(0, n - 1)
        // Arrows up to two slots from the hot one step down from full brightness toward
        // BASE_ALPHA.
        val d = abs(index - hot)
        return when (d) {
            0 -> 1.0f
            1 -> 0.94f
            2 -> 0.86f
            else -> BASE_ALPHA
        }
    }

    /** Slight size pop for the active chase slot. */
    fun chaseSize(index: Int, count: Int, isDest: Boolean, nowMs: Long, base: Float): Float {
        if (isDest) return base
        val n = count.coerceAtLeast(1)
        // Same cycle as chaseAlpha, so the enlarged arrow is the one at full alpha.
        val cycle = n * MS_PER_MARKER + PAUSE_MS
        val t = nowMs % cycle
        if (t >= n * MS_PER_MARKER) return base
        val hot = (t / MS_PER_MARKER).toInt().coerceIn(0, n - 1)
        return if (index == hot) base * 1.12f else base
    }

    // Chase timing: time per marker step and the pause after each lap.
    private const val MS_PER_MARKER = 85L
    private const val PAUSE_MS = 450L
    const val BASE_ALPHA = 0.82f
}
