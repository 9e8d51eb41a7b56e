package net.telvetra.client.render

import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import net.telvetra.client.world.GatFile

class PlayerController {

    companion object {
        /**
         * The index is the cell's distance to a wall or map edge, clamped to 0..5. Distance 1 adds
         * 60, 2 adds 50, 3 adds 20, 4 adds 10, and 5 or more adds nothing.
         */
        private val WALL_DIST_WEIGHT = intArrayOf(0, 60, 50, 20, 10, 0)

        private val STEP_DIRS = intArrayOf(1,0, -1,0, 0,1, 0,-1, 1,1, 1,-1, -1,1, -1,-1)

        private fun indexWarpsBySrc(
            warps: List<SameMapWarp>,
            w: Int,
            h: Int,
        ): Map<Int, SameMapWarp> {
            if (warps.isEmpty()) return emptyMap()
            val map = HashMap<Int, SameMapWarp>(warps.size)
            for (w2 in warps) {
                if (w2.srcX < 0 || w2.srcX >= w || w2.srcY < 0 || w2.srcY >= h) continue
                // Only warps with an in-bounds source are kept. When sources repeat, the first
                // listed warp wins.
                map.putIfAbsent(w2.srcX + w2.srcY * w, w2)
            }
            return map
        }

        // Dijkstra search that prefers cells away from walls and may use same-map warps as edges.
        private fun findPathClearance(
            gat: GatFile,
            startX: Int, startY: Int,
            destX: Int, destY: Int,
            maxVisits: Int,
            sameMapWarps: List<SameMapWarp>,
        ): List<IntArray>? {
            val w = gat.width
            val h = gat.height
            val startIdx = startX + startY * w
            val destIdx = destX + destY * w
            val wallCost = buildOpenKoreWallWeights(gat)
            // The destination gets no wall penalty, so a target beside a wall costs the same to
            // reach as one in the open.
            wallCost[destIdx] = 0
            val n = w * h
            val dist = IntArray(n) { Int.MAX_VALUE }
            val parent = IntArray(n) { -1 }
            // Queue entries pack (cost << 32) | cell index, ordered by cost.
            val queue = PriorityQueue<Long>(compareBy<Long> { it ushr 32 })

            fun push(cost: Int, idx: Int) {
                // Cost goes in the high 32 bits and the cell index in the low 32, masked so that a
                // sign bit in the index cannot spill into the cost. The comparator reads only the
                // cost, so costs must stay non-negative.
                queue.add((idx.toLong() and 0xffffffffL) or (cost.toLong() shl 32))
            }

            dist[startIdx] = 0
            push(0, startIdx)
            // The visit limit is never below 4096. If the limit stops the loop before the
            // destination is popped, a path found so far is still returned but may not be the
            // cheapest.
            val limit = maxVisits.coerceAtLeast(4096)
            val warpsBySrc = indexWarpsBySrc(sameMapWarps, w, h)
            var visits = 0
            while (queue.isNotEmpty() && visits < limit) {
                val entry = queue.poll() ?: break
                val cost = (entry ushr 32).toInt()
                val idx = entry.toInt()
                // Skip stale entries superseded by a cheaper one.
                if (cost != dist[idx]) continue
                visits++
                if (idx == destIdx) break
                val cx = idx % w
                val cy = idx / w
                for (d in STEP_DIRS.indices step 2) {
                    val nx = cx + STEP_DIRS[d]
                    val ny = cy + STEP_DIRS[d + 1]
                    val diagonal = STEP_DIRS[d] != 0 && STEP_DIRS[d + 1] != 0
                    if (nx in 0 until w && ny in 0 until h && gat.canStep(cx, cy, nx, ny)) {
                        val nIdx = nx + ny * w
                        // Orthogonal steps cost 10 and diagonal steps cost 14 (about 10·√2), plus
                        // the wall weight of the entered cell. For example, a diagonal step into a
                        // cell one away from a wall costs 14 + 60 = 74.
                        val next = (if (diagonal) 14 else 10) + cost + wallCost[nIdx]
                        if (next < dist[nIdx]) {
                            dist[nIdx] = next
                            parent[nIdx] = idx
                            push(next, nIdx)
                        }
                    }
                }
                // A warp source cell links to its destination at a flat cost of 10, ignoring that
                // cell's wall weight.
                val warp = warpsBySrc[idx]
                if (warp != null &&
                    warp.destX in 0 until w &&
                    warp.destY in 0 until h &&
                    gat.isWalkable(warp.destX, warp.destY)
                ) {
                    val wIdx = warp.destX + warp.destY * w
                    val warpCost = cost + 10
                    if (warpCost < dist[wIdx]) {
                        dist[wIdx] = warpCost
                        parent[wIdx] = idx
                        push(warpCost, wIdx)
                    }
                }
            }
            if (dist[destIdx] == Int.MAX_VALUE) return null
            return reconstructPath(parent, startIdx, destIdx, w)
        }

        // Per-cell extra cost by distance to the nearest wall or map edge (BFS up to 5 cells).
        private fun buildOpenKoreWallWeights(gat: GatFile): IntArray {
            val w = gat.width
            val h = gat.height
            val n = w * h
            // 255 marks cells more than 5 away, which end with weight 0.
            val wallDist = IntArray(n) { 255 }
            val frontier = ArrayDeque<Int>()
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val idx = y * w + x
                    if (!gat.isWalkable(x, y)) {
                        wallDist[idx] = 0
                        frontier.addLast(idx)
                    } else if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                        wallDist[idx] = 1
                        frontier.addLast(idx)
                    }
                }
            }
            val dirs = intArrayOf(1, 0, -1, 0, 0, 1, 0, -1)
            while (frontier.isNotEmpty()) {
                val idx = frontier.removeFirst()
                val d = wallDist[idx]
                // The spread stops at 5 because every larger distance has the same weight of 0.
                if (d >= 5) continue
                val cx = idx % w
                val cy = idx / w
                for (k in dirs.indices step 2) {
                    val nx = dirs[k] + cx
                    val ny = dirs[k + 1] + cy
                    if (nx in 0 until w && ny in 0 until h) {
                        val nIdx = nx + ny * w
                        if (d + 1 < wallDist[nIdx]) {
                            wallDist[nIdx] = d + 1
                            frontier.addLast(nIdx)
                        }
                    }
                }
            }
            return IntArray(n) { WALL_DIST_WEIGHT[wallDist[it].coerceIn(0, 5)] }
        }

        private fun reconstructPath(parent: IntArray, startIdx: Int, destIdx: Int, w: Int): List<IntArray> {
            val steps = mutableListOf<IntArray>()
            var cur = destIdx
            // The start cell is excluded and the destination included, so a path from a cell to
            // itself is empty. A -1 parent ends the walk.
            while (cur != startIdx && cur >= 0) {
                steps += intArrayOf(cur % w, cur / w)
                cur = parent[cur]
            }
            steps.reverse()
            return steps
        }

        internal fun clipWalkSteps(steps: List<IntArray>, maxSteps: Int = 14): List<IntArray> =
            if (maxSteps <= 0 || steps.isEmpty()) emptyList()
            else if (steps.size <= maxSteps) steps
            else steps.take(maxSteps)

        internal fun chebyshev(ax: Int, ay: Int, bx: Int, by: Int): Int =
            maxOf(abs(ax - bx), abs(ay - by))

        internal fun euclidean(ax: Int, ay: Int, bx: Int, by: Int): Double =
            hypot((ax - bx).toDouble(), (ay - by).toDouble())

        /**
         * Subtracting 0.1 before truncating makes exact integer distances count one less. For
         * (0,0) to (3,4), 5.0 gives 4, while √2 ≈ 1.41 still gives 1.
         */
        internal fun distanceClient(ax: Int, ay: Int, bx: Int, by: Int): Int =
            (euclidean(ax, ay, bx, by) - 0.1).coerceAtLeast(0.0).toInt()


        internal fun inAttackRange(ax: Int, ay: Int, bx: Int, by: Int, range: Int): Boolean {
            // This check is inclusive on raw Euclidean distance, so it can disagree with the
            // server check. For (0,0) to (3,4) with range 4, this returns false and the server
            // check returns true.
            return euclidean(ax, ay, bx, by) <= range
        }

        internal fun inServerAttackRange(ax: Int, ay: Int, bx: Int, by: Int, range: Int): Boolean {
            return distanceClient(ax, ay, bx, by) <= range.coerceAtLeast(0)
        }

        private fun isAttackAction(action: Int): Boolean =
            action == 0x05 || action == 0x0A || action == 0x0B

        internal fun approachStepToward(
            gat: GatFile,
            ax: Int, ay: Int,
            tx: Int, ty: Int,
        ): IntArray? {
            val sx = (tx - ax).coerceIn(-1, 1)
            val sy = (ty - ay).coerceIn(-1, 1)
            if (sx == 0 && sy == 0) return null
            val nx = ax + sx
            val ny = ay + sy

            // When the next step would land on the target, it tries the two axis-aligned halves
            // first, then sideways cells. It never returns the target or the current cell and
            // returns null if none is walkable.
            if (nx == tx && ny == ty) {
                val candidates = arrayOf(
                    intArrayOf(nx, ay),
                    intArrayOf(ax, ny),
                    intArrayOf(nx, ay - signOr(sy, sx)),
                    intArrayOf(ax - signOr(sx, sy), ny),
                )
                return candidates.firstOrNull { (cx, cy) ->
                    !(cx == tx && cy == ty) && !(cx == ax && cy == ay) && gat.isWalkable(cx, cy)
                }
            }
            if (!gat.isWalkable(nx, ny)) return null
            return intArrayOf(nx, ny)
        }

        /**
         * Returns the sign of value, or the sign of fallback when value is 0.
         */
        private fun signOr(value: Int, fallback: Int): Int =
            when {
                value > 0 -> 1
                value < 0 -> -1
                fallback > 0 -> 1
                fallback < 0 -> -1
                else -> 0
            }

        internal fun findApproach(
            gat: GatFile,
            startX: Int, startY: Int,
            tx: Int, ty: Int,
            range: Int,
        ): List<IntArray>? {
            // The range is at least 1. Already being in range yields an empty step list, not null.
            val r = range.coerceAtLeast(1)
            if (inAttackRange(startX, startY, tx, ty, r)) return emptyList()

            val direct = approachDirect(gat, startX, startY, tx, ty, r)
            if (direct != null) return direct

            val maxR = ceil(r.toDouble()).toInt().coerceAtLeast(1)
            var best: List<IntArray>? = null
            for (dY in -maxR..maxR) {
                for (dX in -maxR .. maxR) {
                    if (dX == 0 && dY == 0) continue
                    val dxc = tx + dX; val dyc = ty + dY
                    if (!inAttackRange(dxc, dyc, tx, ty, r)) continue
                    if (!gat.isWalkable(dxc, dyc)) continue
                    val p = findPath(gat, startX, startY, dxc, dyc) ?: continue
                    // Candidates are ranked by step count. On a tie, the first cell in row-major
                    // scan order wins.
                    if (best == null || p.size < best.size) best = p
                }
            }
            return best
        }

        internal fun approachDirect(
            gat: GatFile,
            x0: Int, y0: Int, x1: Int, y1: Int,
            range: Int,
        ): List<IntArray>? {
            if (inAttackRange(x0, y0, x1, y1, range)) return emptyList()
            val out = ArrayList<IntArray>()
            var cx = x0; var cy = y0
            repeat(4096) {
                val sx = (x1 - cx).sign; val sy = (y1 - cy).sign
                if (sx == 0 && sy == 0) return null
                val nx = cx + sx; val ny = cy + sy
                // Stepping onto the target itself is rejected, so the walk must stop on a cell
                // within range.
                if (nx == x1 && ny == y1) return null
                if (!gat.canStep(cx, cy, nx, ny)) return null
                out += intArrayOf(nx, ny)
                cx = nx; cy = ny
                if (inAttackRange(cx, cy, x1, y1, range)) return out
            }
            return null
        }

        internal fun cameraDir(yaw: Float): Int {
            val d = yaw.toDouble()
            val fx = -sin(d)
            val fz = -cos(d)
            // Yaw 0 gives a forward vector of (0,-1), so atan2 returns 180° and the direction is
            // 4.
            val deg = Math.toDegrees(atan2(fx, fz))
            // The value is rounded to the nearest 45° sector, and the double modulo maps negative
            // results into 0..7.
            return (((deg / 45.0).roundToInt() % 8) + 8) % 8
        }

        internal fun spriteDirection(entityDir: Int, yaw: Float): Int =
            (((cameraDir(yaw) - entityDir) % 8) + 8) % 8

        internal fun stickScreenDir(stickX: Float, stickY: Float): Int {
            // Stick up (stickY < 0) gives 0 and stick right gives 2.
            val deg = Math.toDegrees(atan2(stickX.toDouble(), (-stickY).toDouble()))
            return (((deg / 45.0).roundToInt() % 8) + 8) % 8
        }

        internal fun worldSteerDir(
            yaw: Float,
            stickX: Float,
            stickY: Float,
            holdDir: Int = -1,
        ): Int {
            val (wDx, wDy) = stickWorldVector(yaw, stickX, stickY)
            val newDir = worldDirFromVector(wDx, wDy)
            if (holdDir < 0) return newDir
            val (hDx, hDy) = cellDeltaForDir(holdDir)
            val m = hypot(wDx, wDy)
            // A centred stick keeps the held direction.
            if (m < 1e-4f) return holdDir
            val hx = hDx.toFloat()
            val hy = hDy.toFloat()
            val hm = hypot(hx, hy)
            if (hm < 1e-4f) return newDir
            // Keep the held direction while the stick stays within about 41 degrees of it.
            return if ((wDx * hx + wDy * hy) / (m * hm) >= 0.75f) holdDir else newDir
        }

        internal fun stickWorldVector(yaw: Float, stickX: Float, stickY: Float): Pair<Float, Float> {
            val cosY = cos(yaw)
            val sinY = sin(yaw)
            val wDx = stickX * cosY + stickY * sinY
            val wDy = stickX * sinY + (-stickY) * cosY
            return wDx to wDy
        }

        internal fun worldDirFromVector(wDx: Float, wDy: Float): Int {
            val m = hypot(wDx.toDouble(), wDy.toDouble())
            if (m < 1e-4f) return 0
            val deg = Math.toDegrees(atan2(wDx.toDouble(), wDy.toDouble()))
            val step = (((deg / 45.0).roundToInt() % 8) + 8) % 8
            // Mirroring the step matches cellDeltaForDir, so (0,1) maps to 0, (-1,0) to 2 and
            // (1,0) to 6. A near-zero vector returns 0.
            return ((8 - step) % 8)
        }

        internal fun cellDeltaForDir(dir: Int): Pair<Int, Int> =
            when (((dir % 8) + 8) % 8) {
                0 -> 0 to 1
                1 -> -1 to 1
                2 -> -1 to 0
                3 -> -1 to -1
                4 -> 0 to -1
                5 -> 1 to -1
                6 -> 1 to 0
                else -> 1 to 1
            }

        private fun worldDir(dx: Int, dy: Int): Int {
            val sx = dx.sign
            val sy = dy.sign
            return when {
                sx > 0 && sy > 0 -> 7
                sx > 0 && sy == 0 -> 6
                sx > 0 && sy < 0 -> 5
                sx == 0 && sy < 0 -> 4
                sx < 0 && sy < 0 -> 3
                sx < 0 && sy == 0 -> 2
                sx < 0 && sy > 0 -> 1
                else              -> 0
            }
        }
    }
}
