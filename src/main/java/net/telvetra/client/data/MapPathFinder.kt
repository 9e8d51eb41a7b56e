package net.telvetra.client.data

import android.util.Log
import java.util.IdentityHashMap
import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.max

/**
 * Cross-map routes over the `Navi_Link` warps: Dijkstra from the start cell through warps to the
 * end cell. Walking between two warps on one map costs the `Navi_LinkDistance` entry of the warp
 * landed next to, else the straight cell distance; with no distance table at all only the warps
 * count (hop count).
 */
object MapPathFinder {
    private const val TAG = "MapPathFinder"

    /** Cost of taking one warp, on top of the walking. */
    private const val WARP_COST = 1

    /** Extra cost of entering the goal map through a warp that is not one of the preferred ones. */
    private const val UNPREFERRED_COST = 200

    /** A warp whose source cell lies this close to the avoided cell is not taken. */
    private const val AVOID_RADIUS = 3

    /**
     * The hops from ([startX], [startY]) on [startMap] to ([endX], [endY]) on [endMap]: one hop per
     * warp taken (its source cell and warp id), then the goal (warp id null). Only warps whose
     * type is in [warpTypes] are used; maps in [avoidMaps] are not passed through (the goal map
     * excepted), nor is a warp on the start map next to [avoidCell]. Warps in [preferredWarps] win
     * as the way into the goal map. Null when no route exists.
     */
    fun findPathBetweenMaps(
        links: List<NaviLink>,
        startMap: String,
        startX: Int,
        startY: Int,
        endMap: String,
        endX: Int,
        endY: Int,
        warpTypes: Set<Int>,
        linkDistances: Map<Long, List<NaviDistPeer>>,
        avoidMaps: Set<String>,
        avoidCell: Pair<Int, Int>?,
        preferredWarps: Set<Long>,
    ): List<NaviRouteHop>? {
        val start = NavigationRepository.normalizeMap(startMap)
        val end = NavigationRepository.normalizeMap(endMap)
        if (start.isEmpty() || end.isEmpty()) return null
        if (start == end) return listOf(NaviRouteHop(end, endX, endY, null))

        val avoid = avoidMaps.map { NavigationRepository.normalizeMap(it) }.toSet() - end
        val usable = links.filter { l ->
            l.warpType in warpTypes && l.destMap !in avoid &&
                !(l.srcMap == start && avoidCell != null &&
                    cells(l.srcX, l.srcY, avoidCell.first, avoidCell.second) <= AVOID_RADIUS)
        }
        val bySrcMap = usable.groupBy { it.srcMap }
        val hopOnly = linkDistances.isEmpty()

        // Node i is "walked to usable[i] and took it"; dist/prev per node, the goal apart.
        val dist = IntArray(usable.size) { Int.MAX_VALUE }
        val prev = IntArray(usable.size) { -1 }
        val queue = PriorityQueue<Pair<Int, Int>>(compareBy { it.first })
        val index = IdentityHashMap<NaviLink, Int>(usable.size * 2).apply { usable.forEachIndexed { i, l -> put(l, i) } }
        bySrcMap[start].orEmpty().forEach { l ->
            val i = index.getValue(l)
            val c = walk(hopOnly, startX, startY, l.srcX, l.srcY) + WARP_COST
            if (c < dist[i]) {
                dist[i] = c
                queue.add(c to i)
            }
        }
        var bestGoal = Int.MAX_VALUE
        var bestLast = -1
        while (queue.isNotEmpty()) {
            val (d, i) = queue.poll() ?: break
            if (d != dist[i] || d >= bestGoal) continue
            val l = usable[i]
            if (l.destMap == end) {
                val penalty = if (preferredWarps.isNotEmpty() && l.warpId !in preferredWarps) UNPREFERRED_COST else 0
                val c = d + walk(hopOnly, l.destX, l.destY, endX, endY) + penalty
                if (c < bestGoal) {
                    bestGoal = c
                    bestLast = i
                }
                continue
            }
            val landedBy = landingWarp(bySrcMap[l.destMap].orEmpty(), l)
            for (next in bySrcMap[l.destMap].orEmpty()) {
                val j = index[next] ?: continue
                val walkCost = landedBy?.let { peerCost(linkDistances, it.warpId, next.warpId) }
                    ?: walk(hopOnly, l.destX, l.destY, next.srcX, next.srcY)
                val c = d + walkCost + WARP_COST
                if (c < dist[j]) {
                    dist[j] = c
                    prev[j] = i
                    queue.add(c to j)
                }
            }
        }
        if (bestLast < 0) {
            Log.d(TAG, "no route $start($startX,$startY) -> $end($endX,$endY) over ${usable.size} warps")
            return null
        }
        val chain = ArrayList<NaviLink>()
        var k = bestLast
        while (k >= 0) {
            chain.add(usable[k])
            k = prev[k]
        }
        chain.reverse()
        return chain.map { NaviRouteHop(it.srcMap, it.srcX, it.srcY, it.warpId) } +
            NaviRouteHop(end, endX, endY, null)
    }

    /** The warp on the landing map whose source cell is nearest to where [arrived] lands. */
    private fun landingWarp(onMap: List<NaviLink>, arrived: NaviLink): NaviLink? =
        onMap.minByOrNull { cells(it.srcX, it.srcY, arrived.destX, arrived.destY) }

    private fun peerCost(linkDistances: Map<Long, List<NaviDistPeer>>, from: Long, to: Long): Int? {
        if (from == to) return 0
        return linkDistances[from]?.firstOrNull { it.toWarpId == to }?.cost
    }

    private fun walk(hopOnly: Boolean, x0: Int, y0: Int, x1: Int, y1: Int): Int =
        if (hopOnly) 0 else cells(x0, y0, x1, y1)

    /** Cells walked between two cells when diagonal steps are allowed. */
    private fun cells(x0: Int, y0: Int, x1: Int, y1: Int): Int = max(abs(x1 - x0), abs(y1 - y0))
}
