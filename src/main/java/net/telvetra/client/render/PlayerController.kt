/*
 * Drives the locally controlled character on the cell grid. Requests to move to a cell, walk a
 * route, steer with the joystick, attack, cast, pick up or follow become short cell paths from the
 * companion-object grid searches. Each path is either walked locally at once while onMove reports
 * its end cell, or only reported and walked when the server's answer arrives. Those answers come
 * back through syncServer, which matches them against lastMoveSentX/Y, pendingWalkSteps and
 * queuedWalkSteps; a forced sync either snaps the avatar or is skipped as wobble. update(now, yaw)
 * runs every frame: it advances walk segments, asks for the next leg of a long walk, fires
 * attacks, skills and pickups held back until the walk ends, picks the action frame and sounds,
 * and returns the billboard Result. Many methods share the fromX/toX, path, action and awaitingAck
 * fields, so attach must come first, update returns null until it has, and release stops the
 * single loader thread that fills the strip caches.
 */
package net.telvetra.client.render

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque
import net.telvetra.client.audio.WavSoundPlayer
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.sprite.AvatarRenderer
import net.telvetra.client.sprite.AvatarRepository
import net.telvetra.client.world.MapWorld
import android.util.Log
import net.telvetra.client.sprite.JobSprites
import kotlin.math.roundToInt
import android.os.SystemClock.uptimeMillis
import net.telvetra.client.model.EffectState
import net.telvetra.client.sprite.WeaponAction
import net.telvetra.client.model.HealthState
import net.telvetra.client.net.MapEntityStore
import kotlin.math.sign
import java.util.ArrayList
import net.telvetra.client.model.StatusTint
import net.telvetra.client.sprite.ShadowTable
import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max
import net.telvetra.client.sprite.MountTable
import net.telvetra.client.sprite.WeaponSoundTable
import net.telvetra.client.world.GatFile
import java.util.PriorityQueue
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

// The locally controlled player character: walking, attacks, skills, pickup, follow and its sprite state.
class PlayerController(private val avatars: AvatarRepository) {

    /**
     * Snapshot of a fractional foot position and its world position, taken when a walk stops
     * mid-segment; update draws it instead of the rounded fromX/fromY while standing, so the
     * avatar does not jump to the cell centre. startSegment and applyServerPose drop it.
     */
    private class Frozen(val cellX: Float, val cellY: Float, val pos: FloatArray)

    /**
     * Constants plus pure grid and direction helpers; the path functions take a GatFile and touch
     * no controller state, so other code can call them without an instance.
     */
    companion object {
        /**
         * A move request with no server answer for this long releases awaitingAck in
         * maybeContinueLongWalk, isIdleForAutoWalk and requestMoveAlongCells, so walking can
         * resume.
         */
        private const val ACK_TIMEOUT_MS = 750L
        private const val ATTACK_MERGE_MS = 150L
        const val CAST_IMPACT_HOLD_MS = 500
        /**
         * Clearance search cost of a straight step; with the diagonal cost of 14 it keeps roughly
         * the 1 : √2 ratio of true distances.
         */
        private const val CLEARANCE_CARDINAL_COST = 10
        private const val CLEARANCE_DIAG_COST = 14
        /**
         * Starting value of attackSpeedMs; update spreads one swing's frames over it and
         * attackStartMs treats a swing as running for that long.
         */
        private const val DEFAULT_ATTACK_SPEED = 300
        /**
         * Frame delay used when no ActionInfo is loaded yet, for the body and for companions.
         */
        private const val DEFAULT_DELAY = 120.0f
        const val DEFAULT_WALK_SPEED = 150
        /**
         * Minimum cosine between the stick vector and the held direction for worldSteerDir to keep
         * the held direction; a higher value switches direction sooner.
         */
        private const val DIR_HOLD_DOT = 0.75f
        private const val FOLLOW_TICK_MS = 500L
        private const val FORCE_WARP_MIN_CELLS = 3
        private const val HURT_HARD_SYNC_WAIT_MS = 500L
        private const val JOYSTICK_LOOKAHEAD = 2
        /**
         * After stopJoystickSteer, acks arriving within this window are dropped by
         * startWalkFromAck unless they land on the standing cell or the current step target, so a
         * late answer cannot restart the walk after release.
         */
        private const val JOYSTICK_RELEASE_ACK_SUPPRESS_MS = 350L
        private const val LOCAL_OWNER_ID = 0L
        /**
         * attach and haltForMapChange set ignoreWalkAckUntilMs this far ahead; until then a plain
         * syncServer records the server cell but starts no walk, and clearMapChangeWalkQuiet ends
         * the window early.
         */
        private const val MAP_CHANGE_WALK_QUIET_MS = 1500L
        /**
         * Default cap on cells per move request in clipWalkSteps; for a 30-cell path only the
         * first 14 are sent and the destination is kept as the continue-walk target for the next
         * leg.
         */
        const val MAX_WALK_STEPS = 14
        /**
         * Floor on search visits: both searches use maxVisits.coerceAtLeast(this), so a smaller
         * caller value is raised to 4096.
         */
        private const val PATH_VISIT_LIMIT = 4096
        /**
         * Fixed frame delay while the perform loop runs, used in place of the strip's own delay.
         */
        private const val PERFORM_DELAY_MS = 250.0f
        /**
         * Perform loops frames PERFORM_FRAME0 up to PERFORM_FRAME0 + PERFORM_LENGTH - 1, clamped
         * to the strip; a 2-frame strip gives first = 1 and span = 1, so frame 1 is held.
         */
        private const val PERFORM_FRAME0 = 1
        private const val PERFORM_LENGTH = 3
        private const val PICKUP_MERGE_MS = 250L
        private const val PICKUP_RANGE = 2.0f
        private const val PREFETCH_REMAINING = 3
        const val RAISE_HAND_FRAMES = 2
        const val ROUTE_STEP = 10
        /**
         * tickPendingAttackFire waits this long beyond the fire time for the server cell to come
         * into weapon range before it plans the attack again.
         */
        private const val SERVER_SYNC_ATTACK_WAIT_MS = 400L
        private const val SERVER_WALK_MAX_CELLS = 4
        /**
         * Stick and world vectors shorter than this count as zero, which avoids unstable atan2
         * results for a resting stick.
         */
        private const val VECTOR_EPS = 0.0001f
        /**
         * A new walk within this long of the last walk frame keeps walkAnimStartMs, so the stride
         * phase carries over; after a longer pause in another action the walk animation restarts
         * at frame 0.
         */
        private const val WALK_CYCLE_KEEP_MS = 1000L
        /**
         * Walk frame delays are authored for a 150 ms step and scaled by walkSpeedMs / 150; a 100
         * ms frame at walk speed 300 becomes 200 ms.
         */
        private const val WALK_DELAY_REF_SPEED = 150.0f
        /**
         * Gap between reaching the end of an approach walk and firing the held attack, set by
         * flushPendingAttack.
         */
        private const val WALK_END_ATTACK_DELAY_MS = 50L
        /**
         * Extra clearance cost indexed by distance to the nearest wall or edge, clamped to 0..5; a
         * walkable cell two steps from a wall pays 50, one at 5 or more pays nothing, and index 0
         * belongs to cells that are never entered.
         */
        private val WALL_DIST_WEIGHT = intArrayOf(0, 60, 50, 20, 10, 0)
        /**
         * Job ids for which fastMovePoseForLocalJob returns pose 5, which fastMoveTo turns into
         * the weapon's attack action.
         */
        private val LOCAL_MONK_JOBS = setOf(15, 4016, 4038, 4070, 4077, 4106, 4125, 4139, 4127, 4166, 4179, 4342)
        /**
         * Job ids for which fastMovePoseForLocalJob returns pose 12.
         */
        private val LOCAL_GUNSLINGER_JOBS = setOf(24, 4211, 4215, 4224, 4228)
        // (dx, dy) pairs of the eight neighbour steps, cardinals first.
        private val STEP_DIRS = intArrayOf(1, 0, -1, 0, 0, 1, 0, -1, 1, 1, 1, -1, -1, 1, -1, -1)
        private const val TAG = "PlayerController"

        /**
         * Action ids index the sprite's actions; the strip cache key is action * 8 + sprite
         * direction, so each action owns eight consecutive keys.
         */
        private const val ACTION_ATTACK1 = 2

        private const val ACTION_HURT = 6

        private const val ACTION_WALK = 1

        private const val ACTION_PERFORM = 12

        private const val ACTION_BOW = 8

        // Action id for the standing idle pose.
        private const val ACTION_IDLE = 0

        // Attack-2 (multi-hit) animation id.
        private const val ACTION_ATTACK2 = 3

        // Pose held while frozen, and the one shown right after thawing.
        private const val ACTION_FROZEN = 9
        /**
         * Pose set when frozen ends, when an attack or hurt one-shot finishes without
         * attackEndIdle, and when a one-shot of ACTION_PERFORM ends.
         */
        private const val ACTION_STANDBY = 4

        // Body states.
        private const val BODY_FROZEN = 2
        /**
         * Entering this body state plays the stun sound in maybePlayStatusSounds.
         */
        private const val BODY_STUN = 3

        // A repeat within this many ms of the last start is skipped.
        private const val INTERACT_BURST_SKIP_MS = 251L
        /**
         * onServerAttack checks this against attackWallStartMs and playSkillPickup checks
         * INTERACT_BURST_SKIP_MS against pickupWallStartMs; both use wall-clock milliseconds.
         */
        private const val ATTACK_BURST_SKIP_MS = 151L

        // Hard syncs are held off this long after a flinch.
        private const val INTERRUPT_COOLDOWN_MS = 500L

        // Walk ACKs are ignored this long after a far forced sync.
        private const val ATTACK_WALK_ACK_IGNORE_MS = 1500L

        /**
         * True when the wobble is only the fixed tip→foot hop: feet / forceFoot / tip
         * Chebyshev distances stay within one cell and ≤1 step from each other.
         */
        internal fun shouldIgnoreTinyForceWobble(
            feetCellX: Int, feetCellY: Int,
            forceFootX: Int, forceFootY: Int,
            tipCellX: Int, tipCellY: Int,
        ): Boolean {
            // For feet (10,10), forced cell (11,10) and tip (13,10): dFeetTip = 3, dForceTip = 2,
            // dFeetForce = 1, |2 - 3| = 1, so the result is true; a forced cell (10,13) gives
            // dFeetForce = 3 and false.
            val dFeetTip = max(abs(feetCellX - tipCellX), abs(feetCellY - tipCellY))
            val dForceTip = max(abs(forceFootX - tipCellX), abs(forceFootY - tipCellY))
            // A forced cell that lands more than one cell farther from the tip than the feet is
            // treated as a real correction.
            if (dForceTip > dFeetTip + 1) return false
            val dFeetForce = max(abs(feetCellX - forceFootX), abs(feetCellY - forceFootY))
            return dFeetForce <= 1 && abs(dForceTip - dFeetTip) <= 1
        }

        /**
         * Returns the first walkable cell within [range] of ([tx], [ty]), scanning squares of
         * growing radius with the scan order oriented by the player's side. Null if none.
         */
        internal fun findFreeCellNear(
            gat: GatFile,
            tx: Int, ty: Int, range: Int,
            playerCellX: Int, playerCellY: Int,
        ): Pair<Int, Int>? {
            // ddx and ddy flip the scan, and offset -r comes first. For target (10,10) and player
            // (5,12): ddx = -1 and ddy = 1, so ring 1 starts at x = 11, the side away from the
            // player, and (11,9) is tried first.
            val ddx = if (playerCellX < tx) -1 else 1
            val ddy = if (playerCellY < ty) -1 else 1
            // Each ring scans its whole square again, inner cells included, so radius r tests
            // (2r+1)² cells; the first walkable one in this order wins, and radius 0 returns the
            // target itself if it is walkable.
            for (r in 0..range) {
                var offsetX = -r
                while (offsetX <= r) {
                    var offsetY = -r
                    while (offsetY <= r) {
                        val x = tx + offsetX * ddx
                        val y = ty + offsetY * ddy
                        if (gat.isWalkable(x, y)) return x to y
                        if (offsetY == r) break
                        offsetY++
                    }
                    if (offsetX == r) break
                    offsetX++
                }
            }
            return null
        }

        /**
         * Path from [startX],[startY] to [destX],[destY] on the GAT grid, optionally using
         * [sameMapWarps] as extra edges. Empty when start equals dest; null when the dest is
         * unwalkable, either end lies outside the GAT, or no route is found.
         */
        fun findPath(
            gat: GatFile,
            startX: Int, startY: Int,
            destX: Int, destY: Int,
            maxVisits: Int = PATH_VISIT_LIMIT,
            preferClearance: Boolean = false,
            sameMapWarps: List<SameMapWarp> = emptyList(),
        ): List<IntArray>? {
            // Start equal to destination needs no steps; callers treat the empty list as already
            // there, not as a failure.
            if (startX == destX && startY == destY) return emptyList()
            if (!gat.isWalkable(destX, destY)) return null
            val width = gat.width
            val height = gat.height
            // Both searches index flat arrays by x + y * width, so both ends must lie inside the
            // grid.
            if (startX in 0 until width && startY in 0 until height &&
                destX in 0 until width && destY in 0 until height
            ) {
                // The clearance search charges extra for cells near walls and returns the cheapest
                // path; the BFS returns the fewest steps, counting a diagonal as one step.
                return if (preferClearance) {
                    findPathClearance(gat, startX, startY, destX, destY, maxVisits, sameMapWarps)
                } else {
                    findPathBfs(gat, startX, startY, destX, destY, maxVisits, sameMapWarps)
                }
            }
            return null
        }

        /** Keeps the leading run of [path] that moves at most one cell per step, starting next to the start cell. */
        fun trimPathBeforeWarpJump(path: List<IntArray>, startX: Int, startY: Int): List<IntArray> {
            if (path.isEmpty()) return path
            // A path whose first cell is not next to the start already begins with a jump, so
            // nothing can be walked.
            if (chebyshev(startX, startY, path[0][0], path[0][1]) > 1) return emptyList()
            val trimmed = ArrayList<IntArray>(path.size)
            trimmed.add(path[0])
            for (i in 1 until path.size) {
                val prev = trimmed.last()
                val cell = path[i]
                // A same-map warp edge shows in a path as a jump of more than one cell; start
                // (5,5) and path (6,5),(7,5),(20,30),(21,30) keep only (6,5),(7,5).
                if (chebyshev(prev[0], prev[1], cell[0], cell[1]) > 1) break
                trimmed.add(cell)
            }
            return trimmed
        }

        /** 8-direction BFS; a cell with a same-map warp also links to the warp's landing cell. */
        private fun findPathBfs(
            gat: GatFile,
            startX: Int, startY: Int,
            destX: Int, destY: Int,
            maxVisits: Int,
            sameMapWarps: List<SameMapWarp>,
        ): List<IntArray>? {
            val width = gat.width
            val height = gat.height
            val cellCount = width * height
            val visited = BooleanArray(cellCount)
            val parent = IntArray(cellCount) { -1 }
            val queue = ArrayDeque<Int>()
            val startIdx = startX + startY * width
            visited[startIdx] = true
            queue.add(startIdx)
            // Searches stop after this many dequeued cells even when the queue is not empty; they
            // then return null.
            val visitCap = maxVisits.coerceAtLeast(PATH_VISIT_LIMIT)
            val warpsBySrc = indexWarpsBySrc(sameMapWarps, width, height)
            var visits = 0
            while (queue.isNotEmpty() && visits < visitCap) {
                val cur = queue.removeFirst()
                visits++
                val cx = cur % width
                val cy = cur / width
                // Checking the goal on dequeue still gives a shortest path, because BFS dequeues
                // cells in order of step count.
                if (cx == destX && cy == destY) {
                    return reconstructPath(parent, startIdx, destY * width + destX, width)
                }
                var d = 0
                // Neighbours are tried in STEP_DIRS order, cardinals before diagonals, and each
                // cell keeps the parent that found it first.
                while (d < STEP_DIRS.size) {
                    val nx = STEP_DIRS[d] + cx
                    val ny = cy + STEP_DIRS[d + 1]
                    d += 2
                    if (nx in 0 until width && ny in 0 until height) {
                        val next = nx + ny * width
                        // Marking a cell visited when it is enqueued, not when dequeued, keeps
                        // each cell in the queue at most once.
                        if (!visited[next] && gat.canStep(cx, cy, nx, ny)) {
                            visited[next] = true
                            parent[next] = cur
                            queue.add(next)
                        }
                    }
                }
                // A warp source links to its landing cell as one more edge, at the same one-level
                // cost as a step.
                val warp = warpsBySrc[cur] ?: continue
                if (warp.destX in 0 until width && warp.destY in 0 until height &&
                    gat.isWalkable(warp.destX, warp.destY)
                ) {
                    val landing = warp.destX + warp.destY * width
                    if (!visited[landing]) {
                        visited[landing] = true
                        parent[landing] = cur
                        queue.add(landing)
                    }
                }
            }
            return null
        }

        private fun indexWarpsBySrc(
            warps: List<SameMapWarp>,
            w: Int,
            h: Int,
        ): Map<Int, SameMapWarp> {
            if (warps.isEmpty()) return emptyMap()
            val map = HashMap<Int, SameMapWarp>(warps.size)
            for (w2 in warps) {
                // Warps whose source lies outside the grid are dropped, since their index would
                // alias another cell.
                if (w2.srcX < 0 || w2.srcX >= w || w2.srcY < 0 || w2.srcY >= h) continue
                // With several warps on one source cell the first in the list wins.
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
            // One extra cost per cell, added when the search enters it.
            val wallCost = buildOpenKoreWallWeights(gat)
            // The destination's wall cost is zeroed, so a goal next to a wall does not pay for its
            // final step.
            wallCost[destIdx] = 0
            val n = w * h
            val dist = IntArray(n) { Int.MAX_VALUE }
            val parent = IntArray(n) { -1 }
            // Queue entries pack (cost << 32) | cell index, ordered by cost.
            val queue = PriorityQueue<Long>(compareBy<Long> { it ushr 32 })

            fun push(cost: Int, idx: Int) {
                // The cost fills the high 32 bits and the cell index the low 32, masked so a sign
                // bit cannot leak into the cost; costs here are never negative.
                queue.add((idx.toLong() and 0xffffffffL) or (cost.toLong() shl 32))
            }

            dist[startIdx] = 0
            push(0, startIdx)
            val limit = maxVisits.coerceAtLeast(PATH_VISIT_LIMIT)
            val warpsBySrc = indexWarpsBySrc(sameMapWarps, w, h)
            var visits = 0
            while (queue.isNotEmpty() && visits < limit) {
                val entry = queue.poll() ?: break
                val cost = (entry ushr 32).toInt()
                // toInt() keeps only the low 32 bits, which is the cell index.
                val idx = entry.toInt()
                // Skip stale entries superseded by a cheaper one.
                if (cost != dist[idx]) continue
                // Only settled entries count toward the visit cap; the loop stops once the
                // destination is settled.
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
                        // A diagonal step from a cell at cost 30 into a cell two steps from a wall
                        // costs 14 + 30 + 50 = 94.
                        val next = (if (diagonal) CLEARANCE_DIAG_COST else CLEARANCE_CARDINAL_COST) + cost + wallCost[nIdx]
                        if (next < dist[nIdx]) {
                            dist[nIdx] = next
                            parent[nIdx] = idx
                            push(next, nIdx)
                        }
                    }
                }
                val warp = warpsBySrc[idx]
                if (warp != null &&
                    warp.destX in 0 until w &&
                    warp.destY in 0 until h &&
                    gat.isWalkable(warp.destX, warp.destY)
                ) {
                    val wIdx = warp.destX + warp.destY * w
                    // A warp always costs a flat 10, whatever the landing cell's wall cost.
                    val warpCost = cost + 10
                    if (warpCost < dist[wIdx]) {
                        dist[wIdx] = warpCost
                        parent[wIdx] = idx
                        push(warpCost, wIdx)
                    }
                }
            }
            // Any finite distance returns a path, even when the visit cap ended the search before
            // the destination was settled.
            if (dist[destIdx] == Int.MAX_VALUE) return null
            return reconstructPath(parent, startIdx, destIdx, w)
        }

        // Per-cell extra cost by distance to the nearest wall or map edge (BFS up to 5 cells).
        private fun buildOpenKoreWallWeights(gat: GatFile): IntArray {
            // Distances come from a multi-source BFS with four neighbours: unwalkable cells seed
            // at 0, walkable border cells at 1, and expansion stops at 5.
            val w = gat.width
            val h = gat.height
            val n = w * h
            // 255 marks cells farther than five steps from any wall; the final clamp maps them to
            // weight 0.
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
                // Cells at distance 5 are not expanded, so distances above 5 are never computed.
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
            // Index clamped to 0..5 so the 255 marker reads the last table entry.
            return IntArray(n) { WALL_DIST_WEIGHT[wallDist[it].coerceIn(0, 5)] }
        }

        /**
         * Follows parents back from the destination, then reverses; the result starts with the
         * first step and ends at the destination, without the start cell.
         */
        private fun reconstructPath(parent: IntArray, startIdx: Int, destIdx: Int, w: Int): List<IntArray> {
            val steps = mutableListOf<IntArray>()
            var cur = destIdx
            // cur >= 0 stops the walk if the parent chain breaks instead of reading parent[-1].
            while (cur != startIdx && cur >= 0) {
                steps += intArrayOf(cur % w, cur / w)
                cur = parent[cur]
            }
            steps.reverse()
            return steps
        }

        /**
         * A non-positive cap or empty input gives an empty list; otherwise at most maxSteps
         * leading steps, with the same list returned when it already fits.
         */
        internal fun clipWalkSteps(steps: List<IntArray>, maxSteps: Int = MAX_WALK_STEPS): List<IntArray> =
            if (maxSteps <= 0 || steps.isEmpty()) emptyList()
            else if (steps.size <= maxSteps) steps
            else steps.take(maxSteps)

        internal fun chebyshev(ax: Int, ay: Int, bx: Int, by: Int): Int =
            maxOf(abs(ax - bx), abs(ay - by))

        internal fun euclidean(ax: Int, ay: Int, bx: Int, by: Int): Double =
            hypot((ax - bx).toDouble(), (ay - by).toDouble())

        /**
         * Euclidean distance minus 0.1, floored: (0,0)-(3,1) gives 3.16 - 0.1 → 3, (0,0)-(1,1)
         * gives 1, and (0,0)-(2,0) gives 1.9 → 1.
         */
        internal fun distanceClient(ax: Int, ay: Int, bx: Int, by: Int): Int =
            (euclidean(ax, ay, bx, by) - 0.1).coerceAtLeast(0.0).toInt()


        /**
         * True Euclidean test: (0,0)-(1,1) is 1.414 and fails range 1, while inServerAttackRange
         * accepts it.
         */
        internal fun inAttackRange(ax: Int, ay: Int, bx: Int, by: Int, range: Int): Boolean {
            return euclidean(ax, ay, bx, by) <= range
        }

        /**
         * A negative range is treated as 0.
         */
        internal fun inServerAttackRange(ax: Int, ay: Int, bx: Int, by: Int, range: Int): Boolean {
            return distanceClient(ax, ay, bx, by) <= range.coerceAtLeast(0)
        }

        /**
         * attack() picks 11 for dual hand, 5 as a fallback, or WeaponAction.attackAct's result.
         * update gives these ids attack-speed frame timing and ends their one-shot in standby or
         * idle.
         */
        private fun isAttackAction(action: Int): Boolean =
            action == 0x05 || action == 0x0A || action == 0x0B

        internal fun approachStepToward(
            gat: GatFile,
            ax: Int, ay: Int,
            tx: Int, ty: Int,
        ): IntArray? {
            // One step toward the target per axis; from (5,5) toward (9,7) the step is (6,6).
            val sx = (tx - ax).coerceIn(-1, 1)
            val sy = (ty - ay).coerceIn(-1, 1)
            if (sx == 0 && sy == 0) return null
            val nx = ax + sx
            val ny = ay + sy

            // When the step would land on the target, side cells are tried instead. From (5,5)
            // toward (6,6) the candidates are (6,5), (5,6), (6,4), (4,6), and the first walkable
            // one that is neither target nor start is returned.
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
            // Outside that case only the straight step is tried; an unwalkable step gives null,
            // and so does standing on the target.
            if (!gat.isWalkable(nx, ny)) return null
            return intArrayOf(nx, ny)
        }

        /**
         * Sign of value, or of fallback when value is 0, so the side offsets stay defined on a
         * straight line.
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
            // Ranges below 1 become 1; a start already within Euclidean range needs no steps.
            val r = range.coerceAtLeast(1)
            if (inAttackRange(startX, startY, tx, ty, r)) return emptyList()

            // A cheap straight approach is tried before the grid searches.
            val direct = approachDirect(gat, startX, startY, tx, ty, r)
            if (direct != null) return direct

            val maxR = ceil(r.toDouble()).toInt().coerceAtLeast(1)
            var best: List<IntArray>? = null
            // Every cell of the (2r+1)-square around the target that is walkable and within range
            // gets its own findPath, so r = 2 runs up to 24 searches; the shortest path wins, ties
            // go to the first in row order, and null means none is reachable.
            for (dY in -maxR..maxR) {
                for (dX in -maxR .. maxR) {
                    if (dX == 0 && dY == 0) continue
                    val dxc = tx + dX; val dyc = ty + dY
                    if (!inAttackRange(dxc, dyc, tx, ty, r)) continue
                    if (!gat.isWalkable(dxc, dyc)) continue
                    val p = findPath(gat, startX, startY, dxc, dyc) ?: continue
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
            // Walks the diagonal-first line toward the target and returns the cells up to the
            // first one in range; it gives null as soon as a step is blocked or would land on the
            // target before range is reached.
            if (inAttackRange(x0, y0, x1, y1, range)) return emptyList()
            val out = ArrayList<IntArray>()
            var cx = x0; var cy = y0
            // The 4096 bound ends the walk on any grid.
            repeat(4096) {
                val sx = (x1 - cx).sign; val sy = (y1 - cy).sign
                if (sx == 0 && sy == 0) return null
                val nx = cx + sx; val ny = cy + sy
                if (nx == x1 && ny == y1) return null
                if (!gat.canStep(cx, cy, nx, ny)) return null
                out += intArrayOf(nx, ny)
                cx = nx; cy = ny
                if (inAttackRange(cx, cy, x1, y1, range)) return out
            }
            return null
        }

        /**
         * The camera's forward vector (-sin yaw, -cos yaw) is bucketed into 45° steps and wrapped
         * into 0..7; yaw 0 gives atan2(-0, -1) = -180°, so -4 wraps to 4.
         */
        internal fun cameraDir(yaw: Float): Int {
            val d = yaw.toDouble()
            val fx = -sin(d)
            val fz = -cos(d)
            val deg = Math.toDegrees(atan2(fx, fz))
            return (((deg / 45.0).roundToInt() % 8) + 8) % 8
        }

        /**
         * Sprite direction is the world facing relative to the camera bucket; entityDir 4 at yaw 0
         * gives sprite direction 0.
         */
        internal fun spriteDirection(entityDir: Int, yaw: Float): Int =
            (((cameraDir(yaw) - entityDir) % 8) + 8) % 8

        internal fun stickScreenDir(stickX: Float, stickY: Float): Int {
            // Screen stick up (0,-1) gives 0° and bucket 0, stick right gives 90° and bucket 2, so
            // buckets run clockwise on screen.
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
            // holdDir < 0 means no held direction, so the stick picks freely.
            if (holdDir < 0) return newDir
            val (hDx, hDy) = cellDeltaForDir(holdDir)
            val m = hypot(wDx, wDy)
            // A resting stick keeps the held direction.
            if (m < VECTOR_EPS) return holdDir
            val hx = hDx.toFloat()
            val hy = hDy.toFloat()
            val hm = hypot(hx, hy)
            if (hm < VECTOR_EPS) return newDir
            // Keep the held direction while the stick stays within about 41 degrees of it.
            return if ((wDx * hx + wDy * hy) / (m * hm) >= DIR_HOLD_DOT) holdDir else newDir
        }

        /**
         * Rotates the stick by yaw with screen y flipped; at yaw 0, pushing up (stickY = -1) gives
         * world vector (0, 1).
         */
        internal fun stickWorldVector(yaw: Float, stickX: Float, stickY: Float): Pair<Float, Float> {
            val cosY = cos(yaw)
            val sinY = sin(yaw)
            val wDx = stickX * cosY + stickY * sinY
            val wDy = stickX * sinY + (-stickY) * cosY
            return wDx to wDy
        }

        /**
         * atan2(dx, dy) measures from +y toward +x and 8 - step flips the count, so the result
         * matches cellDeltaForDir: (0,1) gives 0, (1,0) gives 90° → 6, (-1,0) gives -90° → 2.
         */
        internal fun worldDirFromVector(wDx: Float, wDy: Float): Int {
            val m = hypot(wDx.toDouble(), wDy.toDouble())
            // A zero vector gives direction 0.
            if (m < VECTOR_EPS) return 0
            val deg = Math.toDegrees(atan2(wDx.toDouble(), wDy.toDouble()))
            val step = (((deg / 45.0).roundToInt() % 8) + 8) % 8
            return ((8 - step) % 8)
        }

        /**
         * Direction 0 is +y and numbering turns toward -x; input is wrapped first, so -1 reads as
         * 7 and 9 as 1.
         */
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

        /**
         * Only the signs count, so (3,1) gives 7 like (1,1); no offset gives 0.
         */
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

    /**
     * True when the last move came from beginAckWalk, so no local walk starts until the server
     * answers; startWalkFromAck, maybeContinueLongWalk and requestMoveAlongCells branch on it.
     */
    private var ackDrivenWalk = false
    /**
     * Current sprite action id. Other methods also read it as state: 2 and 8 block movement and
     * most requests, and 6 with oneShot marks a flinch.
     */
    private var action = 0
    /**
     * Uptime when the current action started; frames count from here except for the walk, which
     * uses walkAnimStartMs.
     */
    private var animStartMs = 0L
    /**
     * Makes a finishing attack one-shot return to action 0 instead of ACTION_STANDBY.
     */
    private var attackEndIdle = false
    /**
     * Wall-clock start of the latest swing, used for the burst skip in onServerAttack, for
     * attackStartMs and to play the bare-hand sound once per swing.
     */
    private var attackWallStartMs = 0L
    /**
     * Set when a move is reported and cleared by an answer, a timeout, a forced sync, a hurt or a
     * stop; while set, continuation and auto-walk wait.
     */
    private var awaitingAck = false
    /**
     * Swing start for which the bare-hand sound last played.
     */
    private var bareHandSwingStart = 0L
    /**
     * Character as equipped; character holds the display copy with the job swapped by MountTable
     * for the current effect state.
     */
    private var baseCharacter: CharacterInfo? = null
    @Volatile private var bladeStop = false
    @Volatile private var bodyState = 0
    @Volatile private var cartType = 0
    /**
     * While set, frame 0 is shown, movement is blocked and new segments keep the facing; update
     * calls endCast once castHoldUntilMs has passed, or on the next frame when it is 0.
     */
    private var castChanneling = false
    private var castHoldUntilMs = 0L
    /**
     * Requested impact hold length; it is consumed when the impact frame is first reached and
     * turned into castImpactHoldUntilMs.
     */
    private var castImpactHoldMs = 0
    private var castImpactHoldUntilMs = 0L
    private var castIntoPerform = false
    /**
     * Non-zero after playRaiseHand: the one-shot ACTION_PERFORM returns to idle once its frame
     * reaches this count.
     */
    private var castRaiseHandUntilFrame = 0
    /**
     * Fractional rendered cell, rewritten by every update; fromX/fromY hold the whole logical
     * cell.
     */
    var cellX = 0f; private set
    var cellY = 0f; private set
    /**
     * Display copy of baseCharacter; ensureStrip compares against it by identity to drop loads
     * started for an older look.
     */
    @Volatile private var character: CharacterInfo? = null
    @Volatile private var effectState = 0
    @Volatile private var energyCoat = false
    /**
     * World facing 0..7 in cellDeltaForDir numbering; spriteDirection turns it into a view
     * direction.
     */
    private var entityDir = 0
    private var fastMoveTrail = false
    private var fastMoving = false
    @Volatile private var feigningDead = false
    private var followLastTickMs = 0L
    @Volatile var followTargetId = 0L
        private set
    /**
     * Cell where the current segment starts, or the standing cell; after each stop toX/toY equal
     * it.
     */
    private var fromX = 0
    private var fromY = 0
    /**
     * Set by cutWalkAtFeet and freezeWalkHere, cleared by startSegment, applyServerPose and map
     * changes.
     */
    private var frozen: Frozen? = null
    @Volatile private var fury = false
    /**
     * Set by cutWalkAtFeet so the next startSegment starts from the fractional foot position
     * instead of fromX/fromY.
     */
    private var hasPendingSegFrom = false
    /**
     * False until a server position is known; attack range checks and lag checks then fall back to
     * the local cell.
     */
    private var hasServerPos = false
    @Volatile private var healthState = 0
    /**
     * Uptime before which non-forced syncs only record the server cell; 0 means no quiet period.
     */
    private var ignoreWalkAckUntilMs = 0L
    private var joystickActive = false
    /**
     * Body and health values last seen by maybePlayStatusSounds, compared to detect status starts
     * and ends.
     */
    private var lastBodyForSound = 0
    @Volatile var lastCombatTargetId: Long = 0L
        private set
    private var lastHealthForSound = 0
    /**
     * Uptime of the last walking frame or walk stop; with WALK_CYCLE_KEEP_MS it decides whether
     * the stride phase survives.
     */
    private var lastWalkCycleMs = 0L
    @Volatile private var marionette = false
    /**
     * Uptime of the last move report, used for the ack timeout and latency catch-up.
     */
    private var moveSentAtMs = 0L
    /**
     * Multi-hit swings still to fire from update, each multiHitIntervalMs after the previous one.
     */
    private var multiHitForceDual = false
    private var multiHitNextMs = 0L
    private var multiHitRemaining = 0
    @Volatile var onAttack: ((Long, Boolean) -> Unit)? = null // (targetGid, normalAttack)
    var onCastImpact: (() -> Unit)? = null
    @Volatile var onFace: ((Int) -> Unit)? = null
    // Fired once when frozen ends.
    @Volatile var onFrozenCleared: (() -> Unit)? = null
    /**
     * Called with the end cell of each move report from beginPredictWalk and beginAckWalk, and
     * with the standing cell by cancelCombat.
     */
    @Volatile var onMove: ((Int, Int) -> Unit)? = null // (x, y)
    /**
     * Asked for the next leg when a long walk runs low and no continue target is set, or always
     * for ack-driven walks; its Boolean result is not used here.
     */
    var onNaviContinue: (() -> Boolean)? = null
    /**
     * Fired by hurt after the walk has been stopped.
     */
    var onNaviWalkInterrupted: (() -> Unit)? = null
    @Volatile var onPickup: ((Long) -> Unit)? = null // (item object id)
    @Volatile var onUseSkill: ((Int, Int, Long) -> Unit)? = null // (skillId, level, targetGid)
    @Volatile var onUseSkillToGround: ((Int, Int, Int, Int) -> Unit)? = null // (skill, level, x, y)
    /**
     * Fired by user-started moves, joystick starts and attacks, but not by auto-walk moves.
     */
    var onUserInitiatedMove: (() -> Unit)? = null
    /**
     * Fired when a walk ends with nothing held back or awaited, after a forced sync outside the
     * quiet window and not during a flinch, and when a flinch ends while standing.
     */
    var onWalkSettled: (() -> Unit)? = null
    /**
     * True for actions that play once and then switch to another in update; false for looping
     * actions.
     */
    private var oneShot = false
    @Volatile private var ownShopOpen = false
    /**
     * Attack, skill and pickup intents go through two stages. The plain fields hold what to do at
     * the end of an approach walk. flush* copies them into the *Fire* fields with a due time, and
     * tick* sends them once the walk has ended.
     */
    private var pendingAttackFireAtMs = 0L
    private var pendingAttackFireGid = 0L
    private var pendingAttackFirePreferNormal = false
    private var pendingAttackFireTx = 0
    private var pendingAttackFireTy = 0
    private var pendingAttackGid = 0L
    private var pendingAttackTx = 0
    private var pendingAttackTy = 0
    private var pendingPickupFireAtMs = 0L
    private var pendingPickupFireId = 0L
    private var pendingPickupId = 0L
    private var pendingSegFromX = 0f
    private var pendingSegFromY = 0f
    private var pendingSkillFireAtMs = 0L
    private var pendingSkillFireGid = 0L
    private var pendingSkillFireGround = false
    private var pendingSkillFireId = 0
    private var pendingSkillFireLevel = 0
    private var pendingSkillFireTx = 0
    private var pendingSkillFireTy = 0
    private var pendingSkillGid = 0L
    private var pendingSkillGround = false
    private var pendingSkillId = 0
    private var pendingSkillLevel = 0
    private var pendingSkillTx = 0
    private var pendingSkillTy = 0
    private var performing = false
    private var pickupWallStartMs = 0L
    /**
     * Set by fastMoveTo(keepDirection = true) so segments and predicted walks do not turn the
     * avatar.
     */
    private var preserveFastDir = false
    @Volatile private var quicken = false
    /**
     * Gives the followed target's cell; a null result, or no resolver at all, stops following.
     */
    @Volatile var resolveFollowCell: ((Long) -> Pair<Int, Int>?)? = null
    var resolveSkillLevel: ((Int) -> Int)? = null // host highest active level; 0 means unlearned
    /**
     * Fractional start of the current segment, equal to fromX/fromY unless a redirect started from
     * the feet.
     */
    private var segFromX = 0f
    private var segFromY = 0f
    private var segStartMs = 0L
    /**
     * Last cell the server reported or was told by fastMoveTo; attacks plan from it when
     * hasServerPos is set.
     */
    private var serverX = 0
    private var serverY = 0
    @Volatile var sounds: WavSoundPlayer? = null
    /**
     * False until maybePlayStatusSounds has recorded a first state, so existing statuses play no
     * sound at attach.
     */
    private var statusSoundsPrimed = false
    private var suppressJoystickAckUntilMs = 0L
    private var toX = 0
    private var toY = 0
    var uiBlocksWalk: (() -> Boolean)? = null
    /**
     * Set by hurt; until it passes, acks are dropped in startWalkFromAck and auto-walk waits.
     */
    private var waitHardSyncUntilMs = 0L
    private var walkAnimStartMs = 0L
    /**
     * Whether walkAnimStartMs holds a live stride phase.
     */
    private var walkAnimValid = false
    private var walking = false
    private var world: MapWorld? = null

    /**
     * Single daemon thread for action info and strip loads, so update never waits for assets;
     * release shuts it down.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "avatar-anim").apply { isDaemon = true }
    }
    /**
     * Cells still to walk after toX/toY; startSegment takes them from the front.
     */
    private val path = ArrayDeque<IntArray>()
    /**
     * Walk speed to restore after a fast move; -1 when none is saved.
     */
    private var savedWalkSpeedForFast = -1
    private var multiHitIntervalMs = 200L
    /**
     * Action and frame whose event sound last played; resetting both to -1 on a new action lets
     * frame 0 sound again.
     */
    private var soundAction = -1
    private var soundFrame = -1
    /**
     * End cell of the last move report, Int.MIN_VALUE when none; acks are matched against it.
     */
    private var lastMoveSentX = Int.MIN_VALUE
    private var lastMoveSentY = Int.MIN_VALUE
    /**
     * Destination of a long walk beyond the cells already sent; Int.MIN_VALUE means none.
     */
    private var continueWalkX = Int.MIN_VALUE
    private var continueWalkY = Int.MIN_VALUE
    /**
     * Copy of the cells last reported, kept until the answer arrives so the walk can be rebuilt
     * from them.
     */
    private val pendingWalkSteps = ArrayList<IntArray>()
    /**
     * Steps from an answer that came while an ack-driven walk was still on other cells; they are
     * played when the current path runs out.
     */
    private val queuedWalkSteps = ArrayList<IntArray>()
    private var queuedWalkDestX = Int.MIN_VALUE
    private var queuedWalkDestY = Int.MIN_VALUE
    /**
     * Last joystick direction, fed back to worldSteerDir for hysteresis; -1 when steering is not
     * active.
     */
    private var lastJoystickDir = -1
    private var lastJoystickDestX = Int.MIN_VALUE
    private var lastJoystickDestY = Int.MIN_VALUE
    /**
     * Milliseconds per step passed to MapEntityStore.moveDurationMs; a fast move swaps it
     * temporarily.
     */
    @Volatile private var walkSpeedMs = DEFAULT_WALK_SPEED
    @Volatile private var attackSpeedMs = DEFAULT_ATTACK_SPEED
    /**
     * Weapon range in cells, at least 1, checked with inServerAttackRange.
     */
    @Volatile private var attackRange = 1
    private var pendingAttackPreferNormal = true
    /**
     * Passed to onAttack; requests and held attacks can override it.
     */
    private var preferNormalAttack = true
    private var pendingSkillRange = 1
    private var pendingSkillFireRange = 1
    /**
     * Length of the current segment after any scaling for a partial start.
     */
    private var segDurationMs = 150L
    private val cartTrail = CompanionLayout.CartTrail()
    /**
     * Body strips keyed by action * 8 + sprite direction, filled by the loader thread and cleared
     * on every look or asset change.
     */
    private val strips = ConcurrentHashMap<Int, AvatarRenderer.ActionStrip>()
    private val infos = ConcurrentHashMap<Int, AvatarRepository.ActionInfo>()
    /**
     * Keys already given to the loader, so each strip is requested once until the caches are
     * cleared.
     */
    private val requested: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Last avatars.assetVersion seen; a change drops all cached strips.
     */
    private var seenAssetVersion = -1
    /**
     * Companion strips keyed by CompanionLayout.companionStripKey; companionLast and
     * companionAnimStart are keyed by companion id.
     */
    private val companionStrips = ConcurrentHashMap<Long, AvatarRenderer.ActionStrip>()
    private val companionInfos = ConcurrentHashMap<Long, AvatarRepository.ActionInfo>()
    private val companionRequested: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    private val companionAnimStart = ConcurrentHashMap<Long, Long>()
    private val companionLast = ConcurrentHashMap<Long, CompanionLast>()
    /**
     * Action that endCast plays as the release.
     */
    private var castReleaseAction = ACTION_PERFORM
    /**
     * Impact frame of the current cast clip, -1 until resolveCastImpactFrame has run.
     */
    private var castImpactFrame = -1

    val isWalking: Boolean get() = walking
    val isFastMoving: Boolean get() = fastMoving
    val hasFastMoveTrail: Boolean get() = fastMoveTrail
    val isJoystickSteering: Boolean get() = joystickActive
    val isAwaitingWalkAck: Boolean get() = awaitingAck

    fun setPreferNormalAttack(enabled: Boolean) {
        preferNormalAttack = enabled
    }

    fun focusTarget(targetId: Long) {
        lastCombatTargetId = targetId
    }

    /**
     * World facing, not the camera-relative sprite direction.
     */
    val facingDir: Int get() = entityDir

    /**
     * Weapon of the equipped look, 0 before attach.
     */
    val weaponLook: Int get() = baseCharacter?.weapon ?: 0

    fun attachedWorld(): MapWorld? = world

    // Binds the controller to a world and character and resets all walking, animation and status state.
    fun attach(world: MapWorld, character: CharacterInfo, cellX: Int, cellY: Int) {
        this.world = world
        baseCharacter = character
        effectState = 0
        bodyState = 0
        healthState = 0
        energyCoat = false
        quicken = false
        fury = false
        bladeStop = false
        marionette = false
        performing = false
        ownShopOpen = false
        cartType = 0
        statusSoundsPrimed = false
        // Display job is computed with effect 0, since the effect state was just reset.
        this.character = displayCharacter(character, 0)
        // Cached sprite strips belong to the previous look.
        strips.clear(); infos.clear(); requested.clear()
        // Companion caches are reset too, so a new cart or falcon look loads fresh.
        companionStrips.clear(); companionInfos.clear(); companionRequested.clear()
        companionAnimStart.clear(); companionLast.clear()
        cartTrail.active = false
        fromX = cellX; fromY = cellY; toX = cellX; toY = cellY
        val fresh = cellX.toFloat()
        val freshY = cellY.toFloat()
        this.cellX = fresh
        this.cellY = freshY
        segFromX = fresh; segFromY = freshY; hasPendingSegFrom = false
        // The given cell is taken as the server position until the first sync.
        serverX = cellX; serverY = cellY; hasServerPos = true
        awaitingAck = false
        clearContinueWalk()
        pendingWalkSteps.clear()
        clearQueuedWalkAck()
        lastMoveSentX = Int.MIN_VALUE
        lastMoveSentY = Int.MIN_VALUE
        // Starts the quiet window in which stray walk answers from the old map are not walked.
        ignoreWalkAckUntilMs = SystemClock.uptimeMillis() + MAP_CHANGE_WALK_QUIET_MS
        path.clear()
        walking = false
        frozen = null
        lastWalkCycleMs = 0L
        invalidateWalkAnim()
        action = 0; entityDir = 0; oneShot = false; attackEndIdle = false
        // Pose restarts at idle facing direction 0.
        animStartMs = SystemClock.uptimeMillis()
        stopFollow()
        logLook("attach")
    }

    // Stops the avatar on a map change and ignores walk acks for a short quiet period.
    fun haltForMapChange() {
        // Unlike haltForNavigationEnd, this does not freeze at the foot position: walking and
        // frozen are both dropped, so update next draws fromX/fromY, the start cell of the
        // interrupted step.
        path.clear(); awaitingAck = false; clearContinueWalk()
        pendingWalkSteps.clear(); clearQueuedWalkAck()
        lastMoveSentX = Int.MIN_VALUE; lastMoveSentY = Int.MIN_VALUE
        ignoreWalkAckUntilMs = SystemClock.uptimeMillis() + MAP_CHANGE_WALK_QUIET_MS
        walking = false
        frozen = null
        hasPendingSegFrom = false
        lastWalkCycleMs = 0L
        invalidateWalkAnim()
        // Walk animation falls back to idle.
        if (action == 1) { action = 0; oneShot = false }
    }

    /**
     * Ends a navigated walk without a quiet window: move bookkeeping and ackDrivenWalk are cleared
     * and the avatar stops at its interpolated feet through stopWalkInPlace.
     */
    fun haltForNavigationEnd() {
        ackDrivenWalk = false
        path.clear()
        awaitingAck = false
        clearContinueWalk()
        pendingWalkSteps.clear()
        clearQueuedWalkAck()
        lastMoveSentX = Int.MIN_VALUE
        lastMoveSentY = Int.MIN_VALUE
        stopWalkInPlace()
        if (action == 1) {
            lastWalkCycleMs = SystemClock.uptimeMillis()
            action = 0
            oneShot = false
            animStartMs = lastWalkCycleMs
        }
    }

    /**
     * True only inside the window set by attach, haltForMapChange or a far forced sync.
     */
    private fun suppressingWalkAck(): Boolean =
            ignoreWalkAckUntilMs != 0L &&
                    SystemClock.uptimeMillis() < ignoreWalkAckUntilMs

    fun clearMapChangeWalkQuiet() {
        ignoreWalkAckUntilMs = 0L
    }

    fun startFollow(targetId: Long) {
        // Id 0 means no target and is ignored.
        if (targetId == 0L) return
        followTargetId = targetId
        followLastTickMs = 0L
        focusTarget(targetId)
        // A forced first tick starts walking at once instead of after FOLLOW_TICK_MS.
        tickFollow(SystemClock.uptimeMillis(), true)
    }

    fun stopFollow() {
        followTargetId = 0L
        followLastTickMs = 0L
    }

    // Returns true when following was started, false when it was stopped.
    fun toggleFollow(targetId: Long): Boolean {
        // The same id stops following; any other id switches to it.
        if (followTargetId == targetId) {
            stopFollow()
            return false
        }
        startFollow(targetId)
        return true
    }

    fun isFollowing(targetId: Long): Boolean = followTargetId == targetId

    // ── Follow helpers ───────────────────────────────────────────────────

    private fun tickFollow(now: Long, force: Boolean = false) {
        // Volatile field read once into a local so every check uses the same value.
        val followTargetId = this.followTargetId
        if (followTargetId == 0L) return
        // Following ends while casting or attacking, or when movement is blocked.
        if (action == 8 || action == 2) {
            stopFollow(); return
        }
        val blocked = movementBlocked()
        if (blocked) {
            stopFollow()
            return
        }
        // Repath at most once every 500 ms unless forced.
        if (!force && now - followLastTickMs < FOLLOW_TICK_MS) return
        followLastTickMs = now

        val w = world ?: return
        // A missing resolver or an unresolvable target ends following.
        val (tx, ty) = resolveFollowCell?.invoke(followTargetId) ?: run {
            stopFollow()
            return
        }
        // Distance is measured from the interpolated feet, not the step target.
        val (fx, fy) = feetCell()
        // Already adjacent to the target.
        if ((Math.abs(fx - tx) <= 1) && (Math.abs(fy - ty) <= 1)) return
        // Radius 0 tries the target's own cell first, so a walkable target cell is itself the
        // destination; otherwise a neighbour is chosen and null means nothing free.
        val dest = findFreeCellNear(w.gat, tx, ty, 1, fx, fy) ?: return
        // alreadyMovingToward inside beginWalkTo keeps the repeated ticks from sending the same
        // move again.
        beginWalkTo(dest.first, dest.second)
    }

    /** Logs the character's job, sex and equipped look sprites. */
    private fun logLook(tag: String) {
        val c = character ?: return
        Log.i("PlayerController",
            "$tag job=${c.jobId} sex=${c.sex} weapon=${c.weapon} shield=${c.shield} " +
            "weaponSpr=${JobSprites.weaponSprPath(c.weapon, c.jobId, c.sex)} " +
            "shieldSpr=${JobSprites.shieldSprPath(c.shield, c.jobId, c.sex)}")
    }

    /**
     * Logical cell: the step target while walking, otherwise the standing cell.
     */
    fun currentCell(): Pair<Int, Int> {
        val cx = if (walking) toX else fromX
        val cy = if (walking) toY else fromY
        return cx to cy
    }

    /** True when the joystick needs a fresh move request. */
    fun needsJoystickRefill(): Boolean {
        // While an answer is awaited and the server cell trails 14 or more cells behind, no refill
        // is given, so steering cannot run ahead of the server.
        if (awaitingAck && hasServerPos) {
            val (cx, cy) = currentCell()
            if (chebyshev(serverX, serverY, cx, cy) >= 14) return false
        }
        // A refill is needed when standing or when only the current step remains.
        return !walking || path.isEmpty()
    }

    /** Discard the rest of `path` locally and release [awaitingAck]. */
    fun stopJoystickSteer() {
        // Only queued cells are dropped; the step in progress finishes on its own in update.
        path.clear()
        awaitingAck = false
        clearContinueWalk()
        clearQueuedWalkAck()
        pendingWalkSteps.clear()
        lastJoystickDir = -1
        lastJoystickDestX = Int.MIN_VALUE
        lastJoystickDestY = Int.MIN_VALUE
        joystickActive = false
        // Briefly ignore joystick acks after release.
        suppressJoystickAckUntilMs =
            SystemClock.uptimeMillis() + JOYSTICK_RELEASE_ACK_SUPPRESS_MS
    }

    /**
     * Cancel all pending intent, freeze on the current cell and report that cell
     * as the move destination.
     */
    fun cancelCombat() {
        // Clears every held intent and stops at the feet.
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()
        awaitingAck = false
        freezeWalkHere()
        // Reports the standing cell through onMove without setting lastMoveSent or awaitingAck.
        onMove?.invoke(fromX, fromY)
    }

    /**
     * Held joystick steering: turns the camera yaw and stick vector into a world
     * direction and walks up to two cells that way.
     */
    fun requestJoystickSteer(
        yaw: Float,
        stickX: Float,
        stickY: Float,
    ): Pair<Int, Int>? {
        // Steering cancels following and every held intent before anything else.
        stopFollow()
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()
        if (movementBlocked()) return null
        // First call of a hold: clears any release window and announces a user move.
        if (!joystickActive) {
            joystickActive = true
            suppressJoystickAckUntilMs = 0L
            onUserInitiatedMove?.invoke()
        }
        val w = world ?: return null
        if (character == null) return null

        // The previous direction is passed in so small stick wobble keeps the heading.
        val dir = worldSteerDir(yaw, stickX, stickY, lastJoystickDir)
        val (ddx, ddy) = cellDeltaForDir(dir)
        // Reversing against the current step restarts from an adopted walk origin.
        val reverses = walking && ((toX - fromX) * ddx + (toY - fromY) * ddy) < 0
        val origin: Pair<Int, Int> = if (reverses) {
            // Cell one step from fromX in the new direction decides the origin. Stepping
            // (5,5)→(6,5) while the stick turns to direction 2 gives (4,5), which lies farther
            // from (6,5) than from (5,5), so the walk is cut at the feet.
            adoptWalkOrigin(fromX + ddx, fromY + ddy)
        } else {
            (if (walking) toX else fromX) to (if (walking) toY else fromY)
        }
        var sx = origin.first
        var sy = origin.second

        // Up to two cells: the first may slide to a neighbouring direction around an
        // obstacle, the second keeps the direction just taken.
        val walkSteps = ArrayList<IntArray>(2)
        var stepDir = dir
        for (step in 0 until 2) {
            // The first step may turn 45° either way around an obstacle; the second keeps
            // whichever direction the first step took.
            val candidates =
                if (step == 0) intArrayOf(dir, (dir + 1) % 8, (dir + 7) % 8) else intArrayOf(stepDir)
            var stepped = false
            for (candidate in candidates) {
                val (cdx, cdy) = cellDeltaForDir(candidate)
                val nx = sx + cdx
                val ny = sy + cdy
                if ((nx == sx && ny == sy) || !w.gat.canStep(sx, sy, nx, ny)) continue
                walkSteps.add(intArrayOf(nx, ny))
                sx = nx
                sy = ny
                stepDir = candidate
                stepped = true
                break
            }
            // A blocked step ends the list, so it holds zero, one or two cells.
            if (!stepped) break
        }

        if (walkSteps.isEmpty()) {
            // Blocked ahead, but the step in progress already heads this way.
            if (walking) {
                val (edx, edy) = cellDeltaForDir(dir)
                if (toX == fromX + edx && toY == fromY + edy) {
                    lastJoystickDir = dir
                    return toX to toY
                }
            }
            return null
        }

        lastJoystickDir = dir
        // Last cell the current walk will reach, or null when standing.
        val tail: IntArray? = if (path.isNotEmpty()) path.last() else if (walking) intArrayOf(toX, toY) else null
        // Already heading to the same destination with at least as many queued steps.
        if (tail != null && tail[0] == sx && tail[1] == sy && path.size >= walkSteps.size) {
            return sx to sy
        }
        // A one-cell request for the step already in progress needs no new move.
        if (walking && path.isEmpty() && toX == sx && toY == sy && walkSteps.size == 1) {
            return sx to sy
        }
        lastJoystickDestX = sx
        lastJoystickDestY = sy
        // The destination goes through beginPredictWalk, so the avatar moves before the server
        // answers.
        beginJoystickWalk(walkSteps, sx, sy)
        return sx to sy
    }

    private fun beginJoystickWalk(steps: List<IntArray>, destX: Int, destY: Int): Boolean {
        // Joystick walks are short and never continued, so any long-walk target is dropped.
        clearContinueWalk()
        return beginPredictWalk(steps, destX, destY)
    }

    /** Walks the steps locally right away and sends the move to the server. */
    private fun beginPredictWalk(steps: List<IntArray>, sendX: Int, sendY: Int): Boolean {
        // Empty steps report nothing.
        if (steps.isEmpty()) return false
        val now = SystemClock.uptimeMillis()
        ackDrivenWalk = false
        oneShot = false
        clearQueuedWalkAck()
        pendingWalkSteps.clear()
        // Copies are kept for matching the answer; the caller's arrays stay untouched.
        for (step in steps) {
            pendingWalkSteps.add(intArrayOf(step[0], step[1]))
        }
        // While walking, the segment in progress is kept and only the cells after it are replaced,
        // so a redirect does not snap the avatar.
        if (walking) {
            path.clear()
            var i = 0
            // Skip leading cells that are the current step's source or target.
            while (i < steps.size &&
                ((steps[i][0] == fromX && steps[i][1] == fromY) || (steps[i][0] == toX && steps[i][1] == toY))) {
                i++
            }
            while (i < steps.size) {
                path.add(intArrayOf(steps[i][0], steps[i][1]))
                i++
            }
            // enterWalk keeps the stride phase and sets walking.
            enterWalk(now)
            val next = path.firstOrNull()
            // Turns at once toward the first cell after the current segment, unless a cast, the
            // perform pose or a kept fast-move facing holds it.
            if (next != null && !castChanneling && action != ACTION_PERFORM && !preserveFastDir) {
                entityDir = worldDir(next[0] - toX, next[1] - toY)
            }
        } else {
            // When standing, the first segment starts now with no latency catch-up.
            applyAckWalkSteps(steps, sendX, sendY, false)
        }
        awaitingAck = true
        moveSentAtMs = now
        lastMoveSentX = sendX
        lastMoveSentY = sendY
        onMove?.invoke(sendX, sendY)
        // True when motion is under way or the sent cell is where the avatar already stands.
        return walking || path.isNotEmpty() || (fromX == sendX && fromY == sendY)
    }

    /** Sends the move and leaves the walk to the server's ack. */
    private fun beginAckWalk(steps: List<IntArray>, sendX: Int, sendY: Int): Boolean {
        // Reports the move without moving locally; the walk starts when startWalkFromAck applies
        // the answer.
        if (steps.isEmpty()) return false
        val now = SystemClock.uptimeMillis()
        ackDrivenWalk = true
        oneShot = false
        pendingWalkSteps.clear()
        for (step in steps) {
            pendingWalkSteps.add(intArrayOf(step[0], step[1]))
        }
        awaitingAck = true
        moveSentAtMs = now
        lastMoveSentX = sendX
        lastMoveSentY = sendY
        onMove?.invoke(sendX, sendY)
        return true
    }

    /**
     * Unlike requestMoveTo, the UI block is ignored by default here.
     */
    fun isAutoWalkReady(ignoreUiBlock: Boolean = true): Boolean =
        character != null && world != null && action != 8 && !movementBlocked(ignoreUiBlock)

    /**
     * Same logical cell as currentCell, split per axis.
     */
    fun logicalCellX(): Int = if (walking) toX else fromX

    fun logicalCellY(): Int = if (walking) toY else fromY

    fun requestMoveTo(
        destX: Int,
        destY: Int,
        ignoreUiBlock: Boolean = false,
        fromAutoWalk: Boolean = false,
    ): Boolean {
        // Every move request cancels following and held intents first.
        stopFollow()
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()
        // In action 2 (the pose sit() sets) a move only turns the avatar toward the cell.
        if (action == 2) {
            lookTo(destX, destY)
            return false
        }
        if (movementBlocked(ignoreUiBlock)) return false
        if (!fromAutoWalk) {
            onUserInitiatedMove?.invoke()
        }
        // Auto-walk moves go out ack-only and wait for the server; user moves are predicted
        // locally.
        return beginWalkTo(destX, destY, ignoreUiBlock, fromAutoWalk)
    }

    /** Walks along a precomputed cell path, sending at most ten cells ahead of the current cell. */
    fun requestMoveAlongCells(cells: List<Pair<Int, Int>>, ignoreUiBlock: Boolean = true): Boolean {
        // With fewer than two cells the route is just its last cell.
        if (cells.size < 2) {
            val only = cells.lastOrNull() ?: return false
            return requestMoveTo(only.first, only.second, ignoreUiBlock, true)
        }
        // While walking, a new leg of the same route leaves held intents alone; they are cleared
        // only when starting from rest.
        if (!walking) {
            stopFollow()
            clearPendingAttack()
            clearPendingSkill()
            clearPendingPickup()
        }
        if (action == 2) {
            val last = cells.last()
            lookTo(last.first, last.second)
            return false
        }
        if (movementBlocked(ignoreUiBlock)) return false
        if (character == null) return false
        val gat = world?.gat ?: return false

        val dest = cells.last()
        // Cells outside the grid are dropped before indexing the route.
        val inBounds = cells.filter { (x, y) -> x >= 0 && x < gat.width && y >= 0 && y < gat.height }
        if (inBounds.size < 2) {
            if (dest.first >= 0 && dest.first < gat.width && dest.second >= 0 && dest.second < gat.height) {
                return requestMoveTo(dest.first, dest.second, ignoreUiBlock, true)
            }
            return false
        }
        // Already walking toward this destination with enough steps queued.
        if (walking && hasContinueWalk() && continueWalkX == dest.first && continueWalkY == dest.second &&
            path.size > 3) {
            return true
        }
        // A recent move is still waiting for its ack; continue once it lands.
        if (awaitingAck && ackDrivenWalk && SystemClock.uptimeMillis() - moveSentAtMs <= ACK_TIMEOUT_MS) {
            rememberContinueWalk(dest.first, dest.second)
            return true
        }

        val cx = if (walking) toX else fromX
        val cy = if (walking) toY else fromY
        // Sending starts at the route cell nearest the logical cell, or at the next one when
        // already standing on it.
        var start = nearestCellIndex(inBounds, cx, cy)
        val nearest = inBounds[start]
        val onNearest = chebyshev(nearest.first, nearest.second, cx, cy) == 0
        if (onNearest && start < inBounds.lastIndex) {
            start++
        }
        // Standing in sync with the server, cells up to the server's position are skipped too, so
        // cells already reached are not sent again.
        if (onNearest && hasServerPos && !walking && serverX == fromX && serverY == fromY) {
            var serverIndex = nearestCellIndex(inBounds, serverX, serverY)
            if (chebyshev(inBounds[serverIndex].first, inBounds[serverIndex].second, serverX, serverY) == 0) {
                serverIndex++
            }
            if (serverIndex > start) {
                start = serverIndex
            }
        }
        // Past the last route cell: done when standing on the destination, otherwise the
        // destination is kept for a later continuation.
        if (start >= inBounds.size) {
            if (cx == dest.first && cy == dest.second) {
                clearContinueWalk()
                return true
            }
            rememberContinueWalk(dest.first, dest.second)
            return walking || awaitingAck
        }

        // At most ten route cells per request; with 30 cells and the avatar on index 4, cells 5 to
        // 14 are sent.
        val end = (start + 10).coerceAtMost(inBounds.size)
        val steps = ArrayList<IntArray>(end - start + 2)
        // Off the route, the nearest route cell comes first; it may be several cells away, and the
        // local walk then crosses that gap as one straight segment.
        if (!onNearest && (nearest.first != cx || nearest.second != cy)) {
            steps.add(intArrayOf(nearest.first, nearest.second))
        }
        for (k in start until end) {
            val (x, y) = inBounds[k]
            if (x == cx && y == cy) continue
            if (steps.isNotEmpty() && steps.last()[0] == x && steps.last()[1] == y) continue
            steps.add(intArrayOf(x, y))
        }
        if (steps.isEmpty()) {
            rememberContinueWalk(dest.first, dest.second)
            return walking || awaitingAck
        }
        // The slice's last cell is added again if the loop skipped it, so the reported end matches
        // the slice.
        val lastCell = inBounds[end - 1]
        if (steps.last()[0] != lastCell.first || steps.last()[1] != lastCell.second) {
            steps.add(intArrayOf(lastCell.first, lastCell.second))
        }
        // trailClip with maxSteps = steps.size keeps every cell; the walk appends while moving and
        // goes out ack-only.
        return beginWalkPath(steps, dest.first, dest.second, ignoreUiBlock, steps.size, true, walking, true)
    }

    /** Index of the first cell with the smallest Chebyshev distance to (x, y). */
    private fun nearestCellIndex(cells: List<Pair<Int, Int>>, x: Int, y: Int): Int {
        // Ties keep the earliest index, so a route that passes the same place twice resolves to
        // its first visit.
        var best = Int.MAX_VALUE
        var bestIndex = 0
        for (i in cells.indices) {
            val d = chebyshev(cells[i].first, cells[i].second, x, y)
            if (d < best) {
                bestIndex = i
                best = d
            }
        }
        return bestIndex
    }

    /** [approach]: the server found the target too far, so the player steps closer before it swings. */
    fun requestAttack(targetId: Long, targetX: Int, targetY: Int, preferNormal: Boolean? = null, approach: Boolean = false) {
        val w = world ?: return
        if (character == null) return
        // Action 8, action 2 or an open own shop ignore attack requests entirely.
        if (action == 8 || action == 2 || ownShopOpen) return

        if (preferNormal != null) preferNormalAttack = preferNormal
        onUserInitiatedMove?.invoke()
        stopFollow()
        lastCombatTargetId = targetId
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()

        val ax = if (walking) toX else fromX
        val ay = if (walking) toY else fromY
        // Range checks use the server's cell when known, because the server judges the attack from
        // there.
        val sx = if (hasServerPos) serverX else ax
        val sy = if (hasServerPos) serverY else ay
        val weaponRange = attackRange.coerceAtLeast(1)
        // The path search uses one more cell than the weapon with true Euclidean distance. With
        // weapon range 1, server cell (10,10) and target (12,11), the client distance is 2, so an
        // approach with range 2 steps to (11,11).
        val range = weaponRange + 1
        // Swing only when the server-side actor cell is in weapon range.
        if (!approach && inServerAttackRange(sx, sy, targetX, targetY, weaponRange)) {
            faceAndAttack(targetId, targetX, targetY)
            return
        }
        if (movementBlocked()) return
        // Path from the server actor cell, not the local prediction.
        val steps = findApproach(w.gat, sx, sy, targetX, targetY, range)
        if (steps == null) {
            Log.i("PlayerController", "attack no path to $targetId@$targetX,$targetY from server/local $sx,$sy (local $ax,$ay) range=$range distClient=${distanceClient(sx, sy, targetX, targetY)}")
            return
        }
        if (steps.isEmpty()) {
            // Approach reported in range but the server cell is still out of weapon
            // range: fall through and step toward the target instead.
            if (!approach && inServerAttackRange(sx, sy, targetX, targetY, weaponRange)) {
                faceAndAttack(targetId, targetX, targetY)
                return
            }
            Log.i("PlayerController",
                "attack approach empty but out of server range act@$sx,$sy → $targetX,$targetY distClient=${distanceClient(sx, sy, targetX, targetY)} weaponRange=$weaponRange")
        }
        // The attack is held until the approach walk ends, then update flushes it and fires it
        // after WALK_END_ATTACK_DELAY_MS.
        pendingAttackGid = targetId
        pendingAttackTx = targetX
        pendingAttackTy = targetY
        pendingAttackPreferNormal = preferNormalAttack
        if (steps.isEmpty()) {
            // With no steps but still out of range, a single step toward the target is tried; if
            // none exists the intent is dropped.
            val goal = approachStepToward(w.gat, sx, sy, targetX, targetY)
                ?: run { clearPendingAttack(); return }
            beginWalkPath(listOf(goal), goal[0], goal[1])
            return
        }
        beginWalkPath(steps, steps.last()[0], steps.last()[1])
    }

    /** Walks into [skillRange] of [targetId] at (targetX, targetY), then casts. */
    fun requestSkillToTarget(
        skillId: Int,
        level: Int,
        targetId: Long,
        targetX: Int,
        targetY: Int,
        skillRange: Int,
    ) {
        val w = world ?: return
        if (character == null) return
        if (action == 8 || action == 2 ||
            castChanneling || performing || ownShopOpen) return

        stopFollow()
        lastCombatTargetId = targetId
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()

        // Skills plan from the local logical cell, not the server cell.
        val ax = if (walking) toX else fromX
        val ay = if (walking) toY else fromY
        // One cell is added to the skill range for the Euclidean check.
        val range = skillRange.coerceAtLeast(1) + 1
        if (inAttackRange(ax, ay, targetX, targetY, range)) {
            faceAndSkill(skillId, level, targetId, targetX, targetY)
            return
        }
        // When walking is blocked the skill is sent from where the avatar stands.
        if (movementBlocked()) {
            faceAndSkill(skillId, level, targetId, targetX, targetY)
            return
        }
        // An unreachable target drops the request with nothing sent.
        val steps = findApproach(w.gat, ax, ay, targetX, targetY, range) ?: return
        if (steps.isEmpty()) {
            faceAndSkill(skillId, level, targetId, targetX, targetY)
            return
        }
        pendingSkillId = skillId
        pendingSkillLevel = level
        pendingSkillGid = targetId
        pendingSkillGround = false
        pendingSkillTx = targetX
        pendingSkillTy = targetY
        pendingSkillRange = range
        beginWalkPath(steps, steps.last()[0], steps.last()[1])
    }

    /** Ground-targeted cast: approach, then fire at (groundX, groundY). */
    fun requestSkillToGround(
        skillId: Int,
        level: Int,
        groundX: Int,
        groundY: Int,
        skillRange: Int,
    ) {
        val w = world ?: return
        if (character == null) return
        // Same gates as a targeted skill.
        if (action == 8 || action == 2 ||
            castChanneling || performing || ownShopOpen) return

        stopFollow()
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()

        val ax = if (walking) toX else fromX
        val ay = if (walking) toY else fromY
        val range = skillRange.coerceAtLeast(1) + 1
        if (inAttackRange(ax, ay, groundX, groundY, range)) {
            faceAndSkillToGround(skillId, level, groundX, groundY)
            return
        }
        if (movementBlocked()) {
            faceAndSkillToGround(skillId, level, groundX, groundY)
            return
        }
        val steps = findApproach(w.gat, ax, ay, groundX, groundY, range) ?: return
        if (steps.isEmpty()) {
            faceAndSkillToGround(skillId, level, groundX, groundY)
            return
        }
        pendingSkillId = skillId
        pendingSkillLevel = level
        // Ground casts carry no target id; pendingSkillGround makes flushPendingSkill accept them.
        pendingSkillGid = 0L
        pendingSkillGround = true
        pendingSkillTx = groundX
        pendingSkillTy = groundY
        pendingSkillRange = range
        beginWalkPath(steps, steps.last()[0], steps.last()[1])
    }

    /**
     * Walks onto or next to [itemX],[itemY], then picks the item up. If the item
     * cell is not walkable, approaches an adjacent cell instead.
     */
    fun requestPickup(itaId: Long, itemX: Int, itemY: Int, subX: Int = 6, subY: Int = 6) {
        val w = world ?: return
        if (character == null) return
        if (action == 8 || action == 2 || ownShopOpen) return

        stopFollow()
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()

        // Item position inside its cell: sub-coordinate 6 is the centre, 0 lies half a cell before
        // it and 12 half a cell after.
        val itemWx = itemX - 0.5f + subX / 12f
        val itemWy = itemY - 0.5f + subY / 12f
        // Distance is taken from the last rendered feet.
        val feetX = cellX
        val feetY = cellY
        val distWorld = Math.hypot(
            (feetX - itemWx).toDouble(),
            (feetY - itemWy).toDouble(),
        ).toFloat()
        // Within PICKUP_RADIUS_CELLS the pickup fires at once without walking.
        if (distWorld <= PICKUP_RADIUS_CELLS) {
            faceToward(itemX, itemY)
            firePickup(itaId)
            return
        }
        pendingPickupId = itaId
        val ax = if (walking) toX else fromX
        val ay = if (walking) toY else fromY
        // Standing on the item cell, the pickup fires after the flush delay.
        if (ax == itemX && ay == itemY && !walking) {
            flushPendingPickup()
            return
        }
        // A walkable item cell is walked onto directly.
        if (w.gat.isWalkable(itemX, itemY)) {
            val steps = findPath(w.gat, ax, ay, itemX, itemY) ?: run {
                clearPendingPickup(); return
            }
            beginWalkPath(steps, itemX, itemY)
            return
        }
        // Otherwise any cell within two cells of the item is approached.
        val steps = findApproach(w.gat, ax, ay, itemX, itemY, 2) ?: run {
            clearPendingPickup(); return
        }
        if (steps.isEmpty()) {
            flushPendingPickup()
            return
        }
        beginWalkPath(steps, steps.last()[0], steps.last()[1])
    }

    private fun beginWalkTo(
        destX: Int,
        destY: Int,
        ignoreUiBlock: Boolean = false,
        ackOnly: Boolean = false,
    ): Boolean {
        val w = world ?: return false
        if (character == null) return false
        if (!w.gat.isWalkable(destX, destY)) return false
        // Idle on the destination cell with nothing awaited means nothing to do.
        if (destX == fromX && destY == fromY && !walking && !awaitingAck) return false
        if (alreadyMovingToward(destX, destY)) return true

        // The walk continues from the step target when that still heads toward the destination;
        // otherwise it is cut at the feet.
        val (originX, originY) = adoptWalkOrigin(destX, destY)
        if (destX == originX && destY == originY) return false
        // The visit cap covers the whole map, so the search fails only when no route exists.
        val maxNodes = (w.gat.width * w.gat.height).coerceAtLeast(PATH_VISIT_LIMIT)
        val steps = findPath(w.gat, originX, originY, destX, destY, maxNodes, false) ?: return false
        return beginWalkPath(steps, destX, destY, ignoreUiBlock, ackOnly = ackOnly)
    }

    /** True when the current or pending walk already ends at (destX, destY). */
    private fun alreadyMovingToward(destX: Int, destY: Int): Boolean {
        // A matching continue target counts as already moving only while more than three cells
        // remain, so the next leg can go out near the end.
        if (continueWalkX == destX && continueWalkY == destY) {
            return walking && path.size > 3
        }
        // With the destination just sent and no continue target, it counts as already moving when
        // the path, the current step or the steps awaiting an answer end there.
        if (lastMoveSentX == destX && lastMoveSentY == destY && continueWalkX == Int.MIN_VALUE) {
            if (walking && path.isNotEmpty()) {
                val last = path.last()
                if (last[0] == destX && last[1] == destY) return true
            }
            if (walking && toX == destX && toY == destY) return true
            if (awaitingAck && pendingWalkSteps.isNotEmpty()) {
                val last = pendingWalkSteps.last()
                if (last[0] == destX && last[1] == destY) return true
            }
        }
        if (walking && path.isNotEmpty()) {
            val last = path.last()
            if (last[0] == destX && last[1] == destY) return true
        }
        // The only other match is walking the final step onto the destination.
        return walking && toX == destX && toY == destY && path.isEmpty()
    }

    /** Interpolated feet position along the current walk segment. */
    private fun feetPos(): Pair<Float, Float> {
        // Standing returns the rendered cell, which may be a frozen fractional spot.
        if (!walking) return cellX to cellY
        val duration = segDurationMs.coerceAtLeast(1L).toFloat()
        val t = ((SystemClock.uptimeMillis() - segStartMs) / duration).coerceIn(0f, 1f)
        val x = segFromX + (toX - segFromX) * t
        val y = segFromY + (toY - segFromY) * t
        return x to y
    }

    private fun feetCell(): Pair<Int, Int> {
        val (x, y) = feetPos()
        return x.roundToInt() to y.roundToInt()
    }

    /** True when the current step's target cell is no farther from the destination than its start. */
    private fun destContinuesStep(destX: Int, destY: Int): Boolean {
        // Walking (5,5)→(6,5) toward (9,5): 3 ≤ 4, so the step continues and the walk can resume
        // from (6,5).
        if (!walking) return false
        if (destX == toX && destY == toY) return true
        return chebyshev(toX, toY, destX, destY) <= chebyshev(fromX, fromY, destX, destY)
    }

    /** Stops the walk at the current interpolated feet position. */
    private fun cutWalkAtFeet() {
        if (!walking) return
        // Position is computed before path and walking change, since feetPos reads them.
        val (x, y) = feetPos()
        path.clear()
        walking = false
        cellX = x
        cellY = y
        // The nearest whole cell becomes the logical cell.
        fromX = x.roundToInt()
        fromY = y.roundToInt()
        toX = fromX
        toY = fromY
        // The fractional position seeds the next segment, so a redirect starts where the avatar is
        // drawn.
        pendingSegFromX = x
        pendingSegFromY = y
        hasPendingSegFrom = true
        // The walking pose stays for the segment about to start, except in actions 8 and 2.
        if (action != 8 && action != 2) {
            action = 1
            oneShot = false
        }
        val w = world
        if (w != null) {
            frozen = Frozen(x, y, w.worldPos(x, y))
        }
    }

    private fun adoptWalkOrigin(destX: Int, destY: Int): Pair<Int, Int> {
        // The step in progress is kept when it still heads toward the destination.
        if (walking && destContinuesStep(destX, destY)) return toX to toY
        if (walking) cutWalkAtFeet()
        return fromX to fromY
    }

    private fun beginWalkPath(
        steps: List<IntArray>,
        destX: Int,
        destY: Int,
        ignoreUiBlock: Boolean = false,
        maxSteps: Int = MAX_WALK_STEPS,
        trailClip: Boolean = false,
        append: Boolean = false,
        ackOnly: Boolean = false,
    ): Boolean {
        if (movementBlocked(ignoreUiBlock)) return false
        // Route legs are only clipped; other paths are also emptied when they end on the logical
        // cell.
        val clipped = if (trailClip) {
            clipWalkSteps(steps, maxSteps)
        } else {
            limitStepsToServerWalk(steps, maxSteps)
        }
        // Nothing to send: true when standing on the destination, otherwise the destination is
        // kept, and the result is true only for an append while walking.
        if (clipped.isEmpty()) {
            val ax = if (walking) toX else fromX
            val ay = if (walking) toY else fromY
            if (ax == destX && ay == destY) {
                clearContinueWalk()
                return true
            }
            rememberContinueWalk(destX, destY)
            return append && walking
        }
        val endX = clipped.last()[0]
        val endY = clipped.last()[1]
        // A clipped path that reaches the destination ends any long walk; a shorter one keeps the
        // destination for the next leg.
        if (endX == destX && endY == destY) {
            clearContinueWalk()
        } else {
            rememberContinueWalk(destX, destY)
        }
        // Same end cell already sent and still in flight.
        if (lastMoveSentX == endX && lastMoveSentY == endY && (awaitingAck || pendingWalkSteps.isNotEmpty() ||
                walking && (path.isNotEmpty() && path.last()[0] == endX && path.last()[1] == endY ||
                    toX == endX && toY == endY))
        ) {
            return true
        }
        // ackOnly reports and waits; otherwise the walk is predicted locally.
        return if (ackOnly) beginAckWalk(clipped, endX, endY) else beginPredictWalk(clipped, endX, endY)
    }

    /**
     * Empty when the clipped path ends on the logical cell.
     */
    private fun limitStepsToServerWalk(steps: List<IntArray>, maxSteps: Int = MAX_WALK_STEPS): List<IntArray> {
        if (steps.isEmpty()) return steps
        val clipped = clipWalkSteps(steps, maxSteps)
        if (clipped.isEmpty()) return emptyList()
        val last = clipped.last()
        val ax = if (walking) toX else fromX
        val ay = if (walking) toY else fromY
        return if (ax == last[0] && ay == last[1]) emptyList() else clipped
    }

    private fun enterWalk(now: Long) {
        // The stride phase is dropped only after a pause of WALK_CYCLE_KEEP_MS spent in an action
        // other than walking.
        if (walkAnimValid) {
            if (lastWalkCycleMs > 0L && now - lastWalkCycleMs >= WALK_CYCLE_KEEP_MS && action != 1) {
                invalidateWalkAnim()
            }
        }
        action = 1
        walking = true
        oneShot = false
        if (!walkAnimValid) {
            walkAnimStartMs = now
            walkAnimValid = true
        }
        lastWalkCycleMs = now
    }

    private fun invalidateWalkAnim() {
        walkAnimValid = false
        walkAnimStartMs = 0L
    }

    private fun rememberContinueWalk(destX: Int, destY: Int) {
        val ax = if (walking) toX else fromX
        val ay = if (walking) toY else fromY
        // A continue target equal to the logical cell is cleared instead of stored.
        if (destX == ax && destY == ay) {
            clearContinueWalk()
            return
        }
        continueWalkX = destX
        continueWalkY = destY
    }

    private fun clearContinueWalk() {
        continueWalkX = Int.MIN_VALUE
        continueWalkY = Int.MIN_VALUE
    }

    private fun hasContinueWalk(): Boolean = continueWalkX != Int.MIN_VALUE

    /**
     * 长距离行走的续发：当前局部路径快走完、且本地已接近最后一次发送的终点时，
     * 继续向续走目标寻路，或交给 [onNaviContinue]。
     * 等待服务端确认超过 750ms 时放开 [awaitingAck]。
     */
    private fun maybeContinueLongWalk() {
        // Continuation also stops while queued answer steps are pending.
        if (movementBlocked()) return
        /**
         * 排队中的短步另有推进，续发与队列互斥。
         */
        if (queuedWalkSteps.isNotEmpty()) return
        if (awaitingAck) {
            if (ackDrivenWalk) {
                // An ack-driven move within its timeout waits; after it, its answer is given up.
                if (uptimeMillis() - moveSentAtMs <= ACK_TIMEOUT_MS) return
                awaitingAck = false
                pendingWalkSteps.clear()
            } else {
                /**
                 * 只有在『本地已明显接近最后发送点』时，才允许不等超时直接继续。
                 * 否则，会发生「最后一包还在飞，旧流程又开始续发」的问题。
                 */
                val nearLastSendTip =
                    walking && path.size <= 3 &&
                        (lastMoveSentX == Int.MIN_VALUE ||
                            chebyshev(fromX, fromY, lastMoveSentX, lastMoveSentY) <= 2)
                if (!nearLastSendTip && uptimeMillis() - moveSentAtMs <= ACK_TIMEOUT_MS) return
                if (!nearLastSendTip) {
                    awaitingAck = false
                    pendingWalkSteps.clear()
                }
            }
        }
        // While walking, the next leg waits until at most three cells remain and the avatar is
        // within two cells of the last sent cell.
        if (walking) {
            // 只有当前局部路径快走完时，才允许基于最后发送点续发
            if (path.size > 3) return
            if (chebyshev(fromX, fromY, lastMoveSentX, lastMoveSentY) > 2 &&
                lastMoveSentX != Int.MIN_VALUE) return
        } else if (!localNearLastSendTip()) {
            // 未到最后发送点时，距上次发包不足 750ms 则先等待。
            if (lastMoveSentX != Int.MIN_VALUE && uptimeMillis() - moveSentAtMs < ACK_TIMEOUT_MS)
                return
        }
        if (ackDrivenWalk) {
            // ack 驱动的行走由 onNaviContinue 继续
            onNaviContinue?.invoke()
            return
        }
        
        // 没有续走目标时交给 onNaviContinue
        if (!hasContinueWalk()) {
            if (onNaviContinue == null) return
            onNaviContinue?.invoke()
            return
        }
        // Read into locals because beginWalkTo can change the continue target.
        val dx = continueWalkX
        val dy = continueWalkY
        // Standing on the continue target ends the long walk.
        if (!walking && fromX == dx && fromY == dy) {
            clearContinueWalk()
            return
        }
        if (!beginWalkTo(dx, dy)) {
            // Keeps the target after a failed start, so a later tick tries again.
            rememberContinueWalk(dx, dy)
        }
    }

    /** 本地位置是否已接近最后一次发送的终点；仍在等待确认时为 false。 */
    private fun localNearLastSendTip(maxDist: Int = 1): Boolean {
        // With nothing sent, the avatar counts as at the tip unless an answer is still awaited.
        if (lastMoveSentX == Int.MIN_VALUE) return !awaitingAck
        if (awaitingAck) return false
        return chebyshev(fromX, fromY, lastMoveSentX, lastMoveSentY) <= maxDist
    }

    /** 无待确认移动、非行走/坐下/死亡/攻击动作时，可开始下一段自动行走。 */
    fun isIdleForAutoWalk(): Boolean {
        if (walking) return false
        if (action == 8 || action == 2) return false
        // A flinch (one-shot action 6) blocks auto-walk until it ends.
        if (action == 6 && oneShot) return false
        if (waitingForHardSync()) return false
        // An answer older than ACK_TIMEOUT_MS no longer blocks auto-walk.
        return !awaitingAck || uptimeMillis() - moveSentAtMs >= ACK_TIMEOUT_MS
    }

    private fun fireAttack(targetId: Long) {
        // No attack is sent in action 8.
        if (action == 8) return
        onAttack?.invoke(targetId, preferNormalAttack)
    }

    private fun faceAndAttack(targetId: Long, targetX: Int, targetY: Int) {
        // Turns first, so onFace carries the new facing before onAttack.
        lookTo(targetX, targetY)
        fireAttack(targetId)
    }

    private fun faceAndSkill(skillId: Int, level: Int, targetId: Long, targetX: Int, targetY: Int) {
        lookTo(targetX, targetY)
        if (action == 8) return
        onUseSkill?.invoke(skillId, level, targetId)
    }

    private fun faceAndSkillToGround(
        skillId: Int,
        level: Int,
        groundX: Int,
        groundY: Int,
    ) {
        lookTo(groundX, groundY)
        if (action == 8) return
        onUseSkillToGround?.invoke(skillId, level, groundX, groundY)
    }

    private fun firePickup(itaId: Long) {
        if (action == 8) return
        onPickup?.invoke(itaId)
    }

    /** 把待发攻击转为 50ms 后发出。 */
    private fun flushPendingAttack() {
        val gid = pendingAttackGid
        if (gid == 0L) return
        pendingAttackFireGid = gid
        pendingAttackFireTx = pendingAttackTx
        pendingAttackFireTy = pendingAttackTy
        pendingAttackFirePreferNormal = pendingAttackPreferNormal
        pendingAttackFireAtMs = uptimeMillis() + WALK_END_ATTACK_DELAY_MS
        pendingAttackGid = 0L
        pendingAttackTx = 0
        pendingAttackTy = 0
        pendingAttackPreferNormal = false
    }

    private fun flushPendingSkill() {
        val sid = pendingSkillId
        if (sid == 0) return
        val ground = pendingSkillGround
        // A targeted skill without a target id is not armed.
        if (!ground && pendingSkillGid == 0L) return
        pendingSkillFireId = sid
        pendingSkillFireLevel = pendingSkillLevel
        pendingSkillFireGid = pendingSkillGid
        pendingSkillFireGround = ground
        pendingSkillFireTx = pendingSkillTx
        pendingSkillFireTy = pendingSkillTy
        pendingSkillFireRange = pendingSkillRange
        // Skills and pickups use the same 50 ms delay as attacks.
        pendingSkillFireAtMs = uptimeMillis() + 50L
        pendingSkillId = 0
        pendingSkillLevel = 0
        pendingSkillGid = 0L
        pendingSkillGround = false
        pendingSkillTx = 0
        pendingSkillTy = 0
        pendingSkillRange = 1
    }

    private fun flushPendingPickup() {
        val itaId = pendingPickupId
        if (itaId == 0L) return
        pendingPickupFireId = itaId
        pendingPickupFireAtMs = uptimeMillis() + 50L
        pendingPickupId = 0L
    }

    /**
     * Clears both stages, so an armed attack is cancelled too.
     */
    private fun clearPendingAttack() {
        pendingAttackGid = 0L
        pendingAttackTx = 0
        pendingAttackTy = 0
        pendingAttackPreferNormal = false
        pendingAttackFireGid = 0L
        pendingAttackFireAtMs = 0L
        pendingAttackFirePreferNormal = false
    }

    private fun clearPendingSkill() {
        pendingSkillId = 0
        pendingSkillLevel = 0
        pendingSkillGid = 0L
        pendingSkillGround = false
        pendingSkillTx = 0
        pendingSkillTy = 0
        pendingSkillRange = 1
        pendingSkillFireId = 0
        pendingSkillFireLevel = 0
        pendingSkillFireGid = 0L
        pendingSkillFireGround = false
        pendingSkillFireAtMs = 0L
        pendingSkillFireTx = 0
        pendingSkillFireTy = 0
        pendingSkillFireRange = 1
    }

    private fun clearPendingPickup() {
        pendingPickupId = 0L
        pendingPickupFireId = 0L
        pendingPickupFireAtMs = 0L
    }

    private fun tickPendingAttackFire(now: Long) {
        val gid = pendingAttackFireGid
        if (gid == 0L) return
        if (now < pendingAttackFireAtMs) return
        // Held while any walk is still moving.
        if (walking) return
        val range = attackRange.coerceAtLeast(1)
        // If the server cell is still out of weapon range, firing waits up to
        // SERVER_SYNC_ATTACK_WAIT_MS past the due time and then plans again. For a fire due at t =
        // 1000, requestAttack runs again at t = 1400 from the server's cell.
        if (hasServerPos && !inServerAttackRange(serverX, serverY, pendingAttackFireTx, pendingAttackFireTy, range)) {
            if (now < pendingAttackFireAtMs + SERVER_SYNC_ATTACK_WAIT_MS) return
            pendingAttackFireGid = 0L
            preferNormalAttack = pendingAttackFirePreferNormal
            pendingAttackFirePreferNormal = false
            requestAttack(gid, pendingAttackFireTx, pendingAttackFireTy, preferNormalAttack)
            return
        }
        pendingAttackFireGid = 0L
        // The intent's own normal-attack choice is restored before firing.
        preferNormalAttack = pendingAttackFirePreferNormal
        pendingAttackFirePreferNormal = false
        faceAndAttack(gid, pendingAttackFireTx, pendingAttackFireTy)
    }

    private fun tickPendingSkillFire(now: Long) {
        val sid = pendingSkillFireId
        val ground = pendingSkillFireGround
        val gid = pendingSkillFireGid
        if (sid == 0 || now < pendingSkillFireAtMs) return
        if (!ground && gid == 0L) return
        if (walking) return
        // Waits only when the server cell differs from the local one and is out of range, and
        // after 400 ms the skill is sent regardless.
        if (hasServerPos && (serverX != fromX || serverY != fromY) &&
            !inAttackRange(serverX, serverY, pendingSkillFireTx, pendingSkillFireTy, pendingSkillFireRange)
        ) {
            if (now < pendingSkillFireAtMs + 400L) return
        }
        val level = pendingSkillFireLevel
        val tx = pendingSkillFireTx
        val ty = pendingSkillFireTy
        pendingSkillFireId = 0
        pendingSkillFireGid = 0L
        pendingSkillFireGround = false
        if (ground) {
            faceAndSkillToGround(sid, level, tx, ty)
        } else {
            faceAndSkill(sid, level, gid, tx, ty)
        }
    }

    private fun tickPendingPickupFire(now: Long) {
        val itaId = pendingPickupFireId
        if (itaId == 0L || now < pendingPickupFireAtMs) return
        if (walking) return
        pendingPickupFireId = 0L
        firePickup(itaId)
    }

    /** 面朝目标格，不攻击。 */
    private fun faceToward(tx: Int, ty: Int) {
        // Facing is measured from the rounded rendered cell; the same cell leaves the facing
        // unchanged.
        val cellNow = cellX.roundToInt()
        val cellNowY = cellY.roundToInt()
        val dx = tx - cellNow
        val dy = ty - cellNowY
        if (dx == 0 && dy == 0) return
        entityDir = worldDir(dx, dy)
    }

    /** 只转向，不攻击，并通知 onFace。 */
    fun lookTo(tx: Int, ty: Int) {
        if (action == 8) return
        faceToward(tx, ty)
        onFace?.invoke(entityDir)
    }

    /** 按步数旋转朝向（8 方向循环）。 */
    fun bumpFacing(steps: Int = 2) {
        if (action == 8) return
        // and 7 wraps both ways: 7 + 2 gives 1 and -1 gives 7.
        entityDir = (entityDir + steps) and 7
    }

    /** 本地是否坐着打坐。 */
    val isSitting: Boolean get() = action == 2

    /** 打坐：站定朝向不变，循环坐姿动作。 */
    fun sit() {
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()
        // Held intents are cleared even when the call does nothing.
        if (action == 8 || action == 2) return
        freezeWalkHere()
        invalidateWalkAnim()
        action = 2
        oneShot = false
        animStartMs = uptimeMillis()
    }

    /** 自家商店窗开/合：开则清掉待发送并停下行走。 */
    fun setOwnShopOpen(open: Boolean) {
        if (ownShopOpen == open) return
        ownShopOpen = open
        // Closing only clears the flag; opening also stops at the feet and drops held intents.
        if (!open) return
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()
        freezeWalkHere()
    }

    /**
     * 自家商店、UI 拦截、死亡/坐下/施法/表演、隐匿类状态或特定身体状态时不可移动。
     */
    private fun movementBlocked(ignoreUiBlock: Boolean = false): Boolean {
        if (ownShopOpen) return true
        if (!ignoreUiBlock && uiBlocksWalk?.invoke() == true) return true
        if (action == 8 || action == 2 ||
            castChanneling || performing
        ) return true
        if (hideGroundsMovement()) return true
        // These body states block walking; other values do not.
        return bodyState == 2 || bodyState == 1 || bodyState == 3 || bodyState == 4
    }

    /**
     * 隐匿类状态下是否不得走路（由 EffectState 结合挖地技能等级判定）。
     */
    private fun hideGroundsMovement(): Boolean {
        // The current level of skill 213 is part of the test.
        return EffectState.isHideGrounded(effectState, tunnelDriveLevel())
    }

    /** 技能 213 的已学等级，未知时为 0。 */
    private fun tunnelDriveLevel(): Int = resolveSkillLevel?.invoke(213)?.coerceAtLeast(0) ?: 0

    /** 坐下时起身。 */
    fun stand() {
        if (action != 2) return
        action = 0
        animStartMs = uptimeMillis()
    }

    /** 播放一次攻击动作；双手强制用动作 11，否则按武器/职业/性别选择。 */
    fun attack(forceDualHand: Boolean = false, fromMultiHit: Boolean = false, endIdle: Boolean = false) {
        if (action == 8) return
        // A direct call cancels swings still queued by playMultiHitAttack.
        if (!fromMultiHit) multiHitRemaining = 0
        freezeWalkHere()
        invalidateWalkAnim()
        val base = baseCharacter
        // Forced dual hand uses action 11; otherwise the weapon, job and sex choose, with 5 when
        // no look is attached.
        action = if (forceDualHand) {
            11
        } else if (base != null) {
            WeaponAction.attackAct(base.weapon, base.jobId, base.sex)
        } else {
            5
        }
        attackEndIdle = endIdle
        oneShot = true
        animStartMs = uptimeMillis()
        // Wall-clock start, unlike animStartMs, because onServerAttack and attackStartMs compare
        // against System.currentTimeMillis.
        attackWallStartMs = System.currentTimeMillis()
        // Sound tracking resets so the first frame's event sound plays again.
        soundAction = -1
        soundFrame = -1
    }

    /** 连击：立即播放第一下，其余按间隔（至少 30ms）继续。 */
    fun playMultiHitAttack(hits: Int, intervalMs: Int = 200, forceDualHand: Boolean = false) {
        multiHitForceDual = forceDualHand
        // With hits = 3 and an interval of 200, the first swing plays now and update fires the
        // other two at +200 and +400 ms; hits ≤ 1 plays a single swing.
        multiHitIntervalMs = intervalMs.coerceAtLeast(30).toLong()
        multiHitRemaining = (hits - 1).coerceAtLeast(0)
        attack(forceDualHand, fromMultiHit = true)
        multiHitNextMs = uptimeMillis() + multiHitIntervalMs
    }

    /** 服务端确认拾取后播放拾取动作。 */
    fun onServerPickup() {
        if (action == 8) return
        freezeWalkHere()
        invalidateWalkAnim()
        // Action 3 plays once and then ends in idle in update.
        action = 3
        oneShot = true
        animStartMs = uptimeMillis()
        soundAction = -1
        soundFrame = -1
    }

    /** 进入施法动作；durationMs > 0 时保持到该时长结束。 */
    fun playCast(durationMs: Int = 0, releaseAction: Int = 12, intoPerform: Boolean = false, impactHoldMs: Int = 0) {
        if (action == 8 || action == 2) return
        performing = false
        clearCastImpactHold()
        castImpactHoldMs = impactHoldMs.coerceAtLeast(0)
        castRaiseHandUntilFrame = 0
        freezeWalkHere()
        invalidateWalkAnim()
        castReleaseAction = releaseAction
        // intoPerform is honoured only when the release action is ACTION_PERFORM.
        castIntoPerform = intoPerform && releaseAction == ACTION_PERFORM
        action = releaseAction
        oneShot = false
        castChanneling = true
        animStartMs = uptimeMillis()
        // With no duration the hold is 0, so update calls endCast on the very next frame.
        castHoldUntilMs = if (durationMs > 0) uptimeMillis() + durationMs else 0L
        soundAction = -1
        soundFrame = -1
    }

    private fun clearCastImpactHold() {
        castImpactHoldMs = 0
        castImpactHoldUntilMs = 0L
        castImpactFrame = -1
    }

    /** 举手动作（动作 12），保持到指定帧数（至少 1）。 */
    fun playRaiseHand(frameCount: Int = RAISE_HAND_FRAMES) {
        if (action == 8 || action == 2) return
        performing = false
        clearCastImpactHold()
        // Channelling with hold 0 makes the next update call endCast, which turns this into a
        // one-shot ACTION_PERFORM; update then returns to idle after frameCount frames, about 240
        // ms at 2 frames of 120 ms.
        castRaiseHandUntilFrame = frameCount.coerceAtLeast(1)
        freezeWalkHere()
        invalidateWalkAnim()
        castReleaseAction = ACTION_PERFORM
        castIntoPerform = false
        action = ACTION_PERFORM
        oneShot = false
        castChanneling = true
        animStartMs = uptimeMillis()
        castHoldUntilMs = 0L
        soundAction = -1
        soundFrame = -1
    }

    /**
     * Impact frame of a cast clip: the latest frame with an event in the middle half
     * of the clip, else the middle frame.
     */
    private fun resolveCastImpactFrame(info: AvatarRepository.ActionInfo?, count: Int): Int {
        // A clip of 8 frames searches frames 6 down to 2 for an event id ≥ 0 and falls back to
        // frame 3; a clip of 2 frames always uses frame 1.
        val lastFrame = (count - 1).coerceAtLeast(0)
        if (count <= 1) return 0
        if (count == 2) return 1
        val ids = info?.eventIds
        if (ids != null && ids.isNotEmpty()) {
            // Frames beyond eventIds have no event.
            val n = minOf(ids.size, count)
            val lo = count / 4
            val hi = (count * 3 / 4).coerceAtMost(lastFrame)
            // Walk back from the three-quarter mark to the first quarter.
            var f = hi
            while (f >= lo) {
                if (f < n && ids[f] >= 0) return f
                f--
            }
        }
        return (lastFrame / 2).coerceIn(0, lastFrame)
    }

    fun endPerform() {
        if (!performing) return
        performing = false
        // Only a looping perform pose returns to idle; casts and one-shots keep their pose.
        if (action == ACTION_PERFORM && !castChanneling && !oneShot) {
            action = ACTION_IDLE
            animStartMs = SystemClock.uptimeMillis()
            soundAction = -1
            soundFrame = -1
        }
    }

    /** Play the skill release action (cast-time end), or the perform pose when asked for. */
    fun endCast(intoPerform: Boolean = false) {
        castHoldUntilMs = 0L
        val releaseAction = castReleaseAction
        // The perform handoff needs ACTION_PERFORM as the release action.
        val playPerform = (intoPerform || castIntoPerform) &&
                releaseAction == ACTION_PERFORM
        castIntoPerform = false
        if (playPerform) {
            clearCastImpactHold()
            castRaiseHandUntilFrame = 0
            castChanneling = false
            castReleaseAction = ACTION_PERFORM
            playPerform()
            return
        }
        // Nothing to end unless channelling, or the release action is still looping after
        // channelling stopped.
        if (!castChanneling &&
            (action != releaseAction || oneShot)
        ) {
            return
        }
        castChanneling = false
        castReleaseAction = ACTION_PERFORM
        performing = false
        // Cancel the idle loop's trailing pose and play the cast release
        // exactly once (same swap as [playSkillPickup]).
        freezeWalkHere()
        action = releaseAction
        oneShot = true
        // Marks the pickup start, so a playSkillPickup right after does not restart the same
        // animation.
        if (releaseAction == ACTION_ATTACK2) pickupWallStartMs = System.currentTimeMillis()
        animStartMs = SystemClock.uptimeMillis()
        soundAction = -1
        soundFrame = -1
    }

    /**
     * Loops the perform pose and freezes walking; does nothing while action 8 or 2
     * is showing.
     */
    fun playPerform() {
        if (action == ACTION_BOW || action == ACTION_ATTACK1) return
        // Perform must not inherit cast hand-up state.
        castHoldUntilMs = 0L
        castChanneling = false
        castReleaseAction = ACTION_PERFORM
        castIntoPerform = false
        clearCastImpactHold()
        castRaiseHandUntilFrame = 0
        // performing blocks movement and gives update the fixed perform frame loop.
        performing = true
        freezeWalkHere()
        invalidateWalkAnim()
        action = ACTION_PERFORM
        oneShot = false
        animStartMs = SystemClock.uptimeMillis()
        soundAction = -1
        soundFrame = -1
    }

    /**
     * Plays the pickup action once, unless one started within the last 250 ms.
     * Cast and perform state is cleared first.
     */
    fun playSkillPickup() {
        // Pickup supersedes any cast/perform hand loop.
        castHoldUntilMs = 0L
        castChanneling = false
        castReleaseAction = ACTION_PERFORM
        performing = false
        if (action == ACTION_BOW || action == ACTION_ATTACK1) return
        val now = System.currentTimeMillis()
        val sinceStart = now - pickupWallStartMs
        // Skips a start within [0, 251) ms of the previous one; a negative gap from a clock change
        // does not skip.
        if (sinceStart in 0L..<INTERACT_BURST_SKIP_MS) {
            return
        }
        pickupWallStartMs = now
        // Cut any in-flight walk.
        freezeWalkHere()
        // Action 3 plays once through the one-shot path in update.
        action = ACTION_ATTACK2
        oneShot = true
        animStartMs = SystemClock.uptimeMillis()
        soundAction = -1
        soundFrame = -1
    }

    /** Death pose: drops pending attack/skill/pickup and freezes the walk. */
    fun die() {
        // FeignDeadPose decides the new feign flag and pose from the current pair.
        val state = FeignDeadPose.die(FeignDeadPose.State(feigningDead, action))
        feigningDead = state.feigningDead
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()
        performing = false
        multiHitRemaining = 0
        freezeWalkHere()
        // Already in action 8, the running animation is kept; only the feign flag and stopped
        // state change.
        if (action == ACTION_BOW) return
        invalidateWalkAnim()
        action = state.action
        oneShot = false
        animStartMs = SystemClock.uptimeMillis()
        soundAction = -1
        soundFrame = -1
    }

    /** Feign-death pose: drops pending attack/skill/pickup and freezes the walk. */
    fun playDead() {
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()
        multiHitRemaining = 0
        freezeWalkHere()
        // The feign flag is updated even when action 8 keeps its pose.
        val state = FeignDeadPose.playDead(FeignDeadPose.State(feigningDead, action))
        feigningDead = state.feigningDead
        if (action == ACTION_BOW) return
        action = state.action
        oneShot = false
        animStartMs = SystemClock.uptimeMillis()
        soundAction = -1
        soundFrame = -1
    }

    /** Leaves the feign-death pose. */
    fun clearPlayDead() {
        val state = FeignDeadPose.clearPlayDead(FeignDeadPose.State(feigningDead, action))
        // An unchanged state means nothing to leave.
        if (state == FeignDeadPose.State(feigningDead, action)) return
        feigningDead = state.feigningDead
        // Only the flag changes when the pose already matches.
        if (action == state.action) return
        action = state.action
        oneShot = false
        animStartMs = SystemClock.uptimeMillis()
    }

    /** Leaves the death pose, if any. */
    fun reviveIfDead() {
        val state = FeignDeadPose.reviveIfDead(FeignDeadPose.State(feigningDead, action))
        // Nothing changes unless FeignDeadPose reports a different state.
        if (state == FeignDeadPose.State(feigningDead, action)) return
        feigningDead = state.feigningDead
        action = state.action
        oneShot = false
        animStartMs = SystemClock.uptimeMillis()
    }

    /**
     * Server-reported attack: sets the attack speed and starts a swing, unless one
     * started within the last 150 ms.
     */
    fun onServerAttack(
        attackMs: Int,
        leftDamage: Int = 0,
        endIdle: Boolean = false,
    ) {
        // The reported speed is applied even when the swing is skipped.
        setAttackSpeed(attackMs)
        val now = System.currentTimeMillis()
        val sinceStart = if (attackWallStartMs > 0L) now - attackWallStartMs else -1L
        // A report 100 ms after the last swing start is merged into it, only passing on endIdle.
        if (attackWallStartMs > 0L && sinceStart in 0L..<ATTACK_BURST_SKIP_MS) {
            if (endIdle) attackEndIdle = true
            return
        }
        // Left-hand damage forces the dual-hand action.
        attack(forceDualHand = leftDamage > 0, endIdle = endIdle)
    }

    /** Wall-clock start of the current swing, or null when no swing is running. */
    fun attackStartMs(): Long? {
        if (attackWallStartMs <= 0L) return null
        val run = System.currentTimeMillis() - attackWallStartMs
        // With attack speed 300, a swing started 200 ms ago is returned and one started 400 ms ago
        // gives null.
        return if (run in 0..attackSpeedMs.toLong()) attackWallStartMs else null
    }

    fun hurt() {
        // Actions 8 and 2 are not interrupted.
        if (action == ACTION_BOW || action == ACTION_ATTACK1) return
        freezeWalkHere()
        clearContinueWalk()
        // Drop any move ACK still expected so it can't repath the walk during the stagger.
        awaitingAck = false
        // Forgets the last sent cell, so a later answer for it is not taken as ours.
        lastMoveSentX = Int.MIN_VALUE
        lastMoveSentY = Int.MIN_VALUE
        // Hold off hard syncs for a moment.
        waitHardSyncUntilMs = SystemClock.uptimeMillis() + INTERRUPT_COOLDOWN_MS
        onNaviWalkInterrupted?.invoke()
        invalidateWalkAnim()
        // One-shot action 6 is what isFlinching and update's end-of-clip handling look for.
        action = ACTION_HURT
        oneShot = true
        animStartMs = SystemClock.uptimeMillis()
    }

    val isFlinching: Boolean
        get() = action == ACTION_HURT && oneShot

    /** True while hard syncs are being held off. */
    fun waitingForHardSync(): Boolean {
        // 0 means no hold is active.
        return waitHardSyncUntilMs != 0L && SystemClock.uptimeMillis() < waitHardSyncUntilMs
    }

    /** Changes weapon and shield, keeping the rest of the look. */
    fun setWeaponLook(weapon: Int, shield: Int) {
        val eq = baseCharacter ?: return
        // Head gear and robe are copied from the current look.
        setEquipLook(weapon, shield, eq.headTop, eq.headMid, eq.headBottom, eq.robe)
    }

    /** Changes the job shown; the action strips are reloaded. */
    fun setJobId(jobId: Int) {
        val eq = baseCharacter ?: return
        // Negative ids become 0; an unchanged job keeps the caches.
        val j = jobId.coerceAtLeast(0)
        if (eq.jobId == j) return
        baseCharacter = eq.copy(jobId = j)
        // Display job is recomputed for the current effect state.
        character = displayCharacter(baseCharacter!!, effectState)
        strips.clear(); infos.clear(); requested.clear()
        logLook("job")
    }

    /** Changes the equipment look; the action strips are reloaded when anything differs. */
    fun setEquipLook(weapon: Int, shield: Int, headTop: Int, headMid: Int, headBottom: Int, robe: Int) {
        val eq = baseCharacter ?: return
        // An unchanged look keeps the caches.
        if (eq.weapon == weapon && eq.shield == shield && eq.headTop == headTop
            && eq.headMid == headMid && eq.headBottom == headBottom && eq.robe == robe) return
        // Only body strips are cleared; companion strips stay.
        baseCharacter = eq.copy(headTop = headTop, headMid = headMid, headBottom = headBottom, robe = robe, weapon = weapon, shield = shield)
        character = displayCharacter(baseCharacter!!, effectState)
        strips.clear(); infos.clear(); requested.clear()
        logLook("look")
    }

    /** Walk step time in ms (at least 1); a running segment is rescaled, keeping its progress. */
    fun setWalkSpeed(speedMs: Int) {
        val clamped = speedMs.coerceAtLeast(1)
        if (clamped == walkSpeedMs) return
        walkSpeedMs = clamped
        // Fast moves set their own speed, so only normal walks are rescaled.
        if (walking && !fastMoving) {
            val now = SystemClock.uptimeMillis()
            val oldDurationMs = segDurationMs.coerceAtLeast(1L)
            val remainingSrgbDistance = Math.hypot(
                (toX - segFromX).toDouble(),
                (toY - segFromY).toDouble()
            ).toFloat().coerceAtLeast(0.001f)
            val totalSrgbDistance = Math.hypot(
                (toX - fromX).toDouble(),
                (toY - fromY).toDouble()
            ).toFloat().coerceAtLeast(0.001f)
            // Ratio of the distance still to cover to the full step; it is below 1 only after a
            // segment started from the feet.
            val remainingGatDistance = remainingSrgbDistance / totalSrgbDistance
            val newSegDurationMs =
                (MapEntityStore.moveDurationMs(fromX, fromY, toX, toY, walkSpeedMs) *
                        remainingGatDistance)
                    .toLong()
                    .coerceAtLeast(1L)
            // With the segment half done and a new duration D, segStartMs moves to now - 0.5·D, so
            // the avatar stays halfway and then moves at the new speed.
            val smoothElapsed =
                (now - segStartMs).toFloat() / oldDurationMs.toFloat()
            val preservedElapsed =
                smoothElapsed.coerceIn(0f, 1f) * newSegDurationMs.toFloat()
            segStartMs = now - preservedElapsed.toLong()
            segDurationMs = newSegDurationMs
        }
    }

    /** Attack delay in ms, clamped to 1..9999. */
    fun setAttackSpeed(speedMs: Int) {
        // Values outside 1..9999 are clamped; an unchanged value returns early.
        val clamped = speedMs.coerceIn(1, 9999)
        if (clamped == attackSpeedMs) return
        attackSpeedMs = clamped
    }

    /** Attack range in cells, at least 1. */
    fun setAttackRange(range: Int) {
        attackRange = range.coerceAtLeast(1)
    }

    /**
     * Applies effect, body and health state: status sounds, the frozen pose, and a
     * look refresh when the effect state changes.
     */
    fun setStatusState(effect: Int, body: Int = bodyState, health: Int = healthState) {
        // Nothing happens when all three values are unchanged.
        val effectChanged = effect != effectState
        if (!effectChanged && body == bodyState && health == healthState) return

        // Sounds are checked before the fields change, against the previously recorded state.
        maybePlayStatusSounds(body, health)
        val wasFrozen = bodyState == BODY_FROZEN
        bodyState = body
        healthState = health
        // Entering the frozen body stops the walk and loops ACTION_FROZEN.
        if (body == BODY_FROZEN) {
            freezeWalkHere()
            invalidateWalkAnim()
            action = ACTION_FROZEN
            oneShot = false
            animStartMs = SystemClock.uptimeMillis()
        } else if (wasFrozen) {
            if (action == ACTION_FROZEN) {
                action = ACTION_STANDBY
                animStartMs = SystemClock.uptimeMillis()
            }
            onFrozenCleared?.invoke()
        }

        if (!effectChanged) return

        // Entering a grounded hide freezes the walk.
        val tier = tunnelDriveLevel()
        // Old and new effect state are tested with the same skill level, so only the effect change
        // counts.
        val wasHide = EffectState.isHideGrounded(effectState, tier)
        Log.d(
            TAG,
            "effectState 0x${effectState.toString(16)} → 0x${effect.toString(16)}" +
                " falcon=${EffectState.hasFalcon(effect)}" +
                " riding=${EffectState.hasRiding(effect)}"
        )
        effectState = effect
        if (!wasHide && EffectState.isHideGrounded(effect, tier)) {
            freezeWalkHere()
        }

        // An effect change can change the displayed job through MountTable, so body and companion
        // caches reload.
        val eq = baseCharacter ?: return
        character = displayCharacter(eq, effect)
        strips.clear(); infos.clear(); requested.clear()
        companionStrips.clear(); companionInfos.clear(); companionRequested.clear()
        companionAnimStart.clear()
        companionLast.clear()
    }

    /**
     * These flags only feed StatusTint in update; they do not block actions.
     */
    fun setEnergyCoat(on: Boolean) {
        energyCoat = on
    }

    fun setQuicken(on: Boolean) {
        quicken = on
    }

    fun setFury(on: Boolean) {
        fury = on
    }

    fun setBladeStop(on: Boolean) {
        bladeStop = on
    }

    fun setMarionette(on: Boolean) {
        marionette = on
    }

    /** Sets the effect state, keeping the current body and health state. */
    fun setEffectState(state: Int) {
        // Body and health default to their current values, so only the effect changes.
        setStatusState(state)
    }

    /**
     * Plays a sound when poison, blind or stun starts and when freezing ends.
     * The first call only records the state.
     */
    private fun maybePlayStatusSounds(newBody: Int, newHealth: Int) {
        // Without a player nothing is recorded, so priming waits for the first call that has one.
        val player = sounds ?: return
        if (!statusSoundsPrimed) {
            lastBodyForSound = newBody
            lastHealthForSound = newHealth
            statusSoundsPrimed = true
            return
        }
        // Each sound fires only on the transition into the status, not while it lasts.
        if (HealthState.hasPoison(newHealth) && !HealthState.hasPoison(lastHealthForSound)) {
            player.play("_poison.wav")
        }
        if (HealthState.hasBlind(newHealth) && !HealthState.hasBlind(lastHealthForSound)) {
            player.play("_blind.wav")
        }
        if (newBody == BODY_STUN && lastBodyForSound != BODY_STUN) {
            player.play("_stun.wav")
        }
        // Leaving the frozen body plays its own sound.
        if (lastBodyForSound == BODY_FROZEN &&
            newBody != BODY_FROZEN
        ) {
            player.play("_frozen_explosion.wav")
        }
        lastBodyForSound = newBody
        lastHealthForSound = newHealth
    }

    /** Pushcart type; 0 = no cart, negatives count as 0. */
    fun setCartType(type: Int) {
        // Negative types are stored as 0, which falls back to the cart number from the effect
        // state.
        val clamped = type.coerceAtLeast(0)
        if (clamped == cartType) return
        Log.i(TAG, "cartType $cartType → $clamped")
        cartType = clamped
        // Drop the companion strips so they reload for the new cart.
        companionStrips.clear(); companionInfos.clear(); companionRequested.clear(); companionAnimStart.clear()
        companionLast.clear()
    }

    /**
     * Display job after mount swap; -1 before attach.
     */
    fun displayJobId(): Int = character?.jobId ?: -1

    /** Effective pushcart: an explicit [cartType] wins over the effect state bits. */
    fun effectiveCartNum(): Int =
        if (cartType > 0) cartType else EffectState.cartNum(effectState)

    /**
     * Moves to the server's cell. A forced sync that is only a small wobble during a
     * walk may be skipped; otherwise a forced sync drops all pending walk state and
     * snaps to the cell. A plain sync starts the walk from the ACK.
     */
    fun syncServer(cellX: Int, cellY: Int, force: Boolean = false, walkFromX: Int = -1, walkFromY: Int = -1) {
        // Already on the reported cell, idle and with no steps awaiting an answer: only the wait
        // flag is cleared.
        if (!force && hasServerPos && serverX == cellX && serverY == cellY && !walking && fromX == cellX &&
            fromY == cellY && pendingWalkSteps.isEmpty()
        ) {
            awaitingAck = false
            return
        }
        if (force) {
            // A jump of three or more cells counts as a real teleport.
            val reported = chebyshev(fromX, fromY, cellX, cellY) >= 3
            val fragmented = hasContinueWalk() || awaitingAck || pendingWalkSteps.isNotEmpty() ||
                    queuedWalkSteps.isNotEmpty() || walking
            // A small forced correction during a walk may be wobble, not a teleport.
            if (!reported && fragmented) {
                val lx = lastMoveSentX
                // Wobble can only be judged against a sent cell. From (10,10) with server cell
                // (11,10) and last sent (13,10), the sync is skipped.
                if (lx != Int.MIN_VALUE &&
                    shouldIgnoreTinyForceWobble(
                        fromX,
                        fromY,
                        cellX,
                        cellY,
                        lx,
                        lastMoveSentY
                    )
                ) {
                    // A skipped wobble also ends the hurt hold on hard syncs.
                    waitHardSyncUntilMs = 0L
                    return
                }
            }
            // A real forced sync drops all walk bookkeeping before snapping.
            serverX = cellX
            serverY = cellY
            hasServerPos = true
            awaitingAck = false
            pendingWalkSteps.clear()
            clearQueuedWalkAck()
            clearContinueWalk()
            lastMoveSentX = Int.MIN_VALUE
            lastMoveSentY = Int.MIN_VALUE
            waitHardSyncUntilMs = 0L
            // After a far jump, walk answers are ignored for ATTACK_WALK_ACK_IGNORE_MS, never
            // shortening a longer window.
            if (reported) {
                ignoreWalkAckUntilMs = maxOf(
                    ignoreWalkAckUntilMs,
                    SystemClock.uptimeMillis() + ATTACK_WALK_ACK_IGNORE_MS
                )
            }
            // A different cell snaps there; the same cell only stops the walk at the feet.
            if (chebyshev(fromX, fromY, cellX, cellY) > 0) {
                applyServerPose(cellX, cellY, stopWalk = true)
            } else {
                stopWalkInPlace()
            }
            // onWalkSettled waits out a quiet window or a running flinch.
            if (!suppressingWalkAck() && !(action == ACTION_HURT && oneShot)) {
                onWalkSettled?.invoke()
            }
            return
        }

        // A plain sync is a walk answer: the server cell is recorded first.
        serverX = cellX
        serverY = cellY
        hasServerPos = true
        awaitingAck = false
        // In a quiet window no walk starts, and a standing walk pose drops to idle.
        if (suppressingWalkAck()) {
            if (walking || action != ACTION_WALK) return
            action = ACTION_IDLE
            oneShot = false
            return
        }
        // walkFromX/Y stay -1 when the server sent no start cell.
        startWalkFromAck(walkFromX, walkFromY, cellX, cellY)
    }

    /** Applies a server walk-ack for a move toward ([toX],[toY]) starting at ([startX],[startY]). */
    private fun startWalkFromAck(startX: Int, startY: Int, toX: Int, toY: Int) {
        // Answers during a hurt hold or flinch are dropped, so the stagger is not replaced by a
        // walk.
        if (waitingForHardSync() || isFlinching) {
            awaitingAck = false
            return
        }
        // In the joystick release window only answers for the standing cell or the current step
        // target are taken, and taking one ends the window.
        if (suppressJoystickAckUntilMs != 0L && SystemClock.uptimeMillis() < suppressJoystickAckUntilMs) {
            val ackAtAuthoritative = toX == fromX && toY == fromY
            val ackAtRendered = walking && toX == this.toX && toY == this.toY
            if (!ackAtAuthoritative && !ackAtRendered) {
                awaitingAck = false
                return
            }
            suppressJoystickAckUntilMs = 0L
        } else if (suppressJoystickAckUntilMs != 0L) {
            suppressJoystickAckUntilMs = 0L
        }
        // Steering already walks its own prediction, so an answer for its last move only clears
        // the wait.
        if (joystickActive && lastMoveSentX == toX && lastMoveSentY == toY && (walking || path.isNotEmpty())) {
            awaitingAck = false
            pendingWalkSteps.clear()
            return
        }
        val ackIsOurLastMove = lastMoveSentX == toX && lastMoveSentY == toY
        // A predicted walk already under way covers the answer to its own move.
        if (ackIsOurLastMove && (walking || path.isNotEmpty()) && !ackDrivenWalk) {
            awaitingAck = false
            pendingWalkSteps.clear()
            return
        }
        // An ack-driven walk still walking: an answer cell outside the current target and path is
        // queued as steps to play after the current path.
        if (ackIsOurLastMove && ackDrivenWalk && walking) {
            if (this.toX != toX || this.toY != toY) {
                val inPath = path.any { it[0] == toX && it[1] == toY }
                if (!inPath) {
                    val steps = buildAckWalkSteps(startX, startY, toX, toY)
                    awaitingAck = false
                    if (steps.isNotEmpty()) queueWalkAck(steps, toX, toY)
                    pendingWalkSteps.clear()
                    return
                }
            }
            awaitingAck = false
            pendingWalkSteps.clear()
            return
        }
        val pendingLastMatches = pendingWalkSteps.isNotEmpty() &&
            pendingWalkSteps.last()[0] == toX && pendingWalkSteps.last()[1] == toY
        val pendingIncludesAck = pendingWalkSteps.any { it[0] == toX && it[1] == toY }

        // Answers that match neither the steps awaiting an answer nor the last sent cell are
        // ignored.
        if (pendingWalkSteps.isNotEmpty()) {
            if (!pendingLastMatches && !pendingIncludesAck) return
        } else if (!ackIsOurLastMove) {
            return
        }

        if (ackIsOurLastMove) {
            if (walking) {
                if (this.toX == toX && this.toY == toY) {
                    pendingWalkSteps.clear()
                    return
                }
                if (path.any { it[0] == toX && it[1] == toY }) {
                    pendingWalkSteps.clear()
                    return
                }
            }
            // Idle within one cell of our own answer, no walk is started.
            if (!walking && path.isEmpty() && pendingWalkSteps.isEmpty()) {
                if (chebyshev(fromX, fromY, toX, toY) <= 1) return
            }
        }
        val steps = buildAckWalkSteps(startX, startY, toX, toY)
        pendingWalkSteps.clear()
        // No steps means a snap onto the answer cell, then a check for the next leg.
        if (steps.isEmpty()) {
            if (fromX != toX || fromY != toY) {
                this.fromX = toX; this.fromY = toY
                this.toX = toX; this.toY = toY
                cellX = toX.toFloat(); cellY = toY.toFloat()
            }
            maybeContinueLongWalk()
            return
        }
        // While walking, only the cells after the current segment are replaced.
        if (walking) {
            replaceLookaheadKeepStride(steps)
            return
        }
        // Only predicted moves catch up the time spent waiting for the answer.
        applyAckWalkSteps(steps, toX, toY, catchUpLatency = !ackDrivenWalk)
    }

    /** Keeps the segment in progress and replaces the steps queued after it. */
    private fun replaceLookaheadKeepStride(steps: List<IntArray>) {
        // Skips leading cells equal to the current segment's ends, so they are not walked twice.
        var i = 0
        while (i < steps.size &&
            (steps[i][0] == fromX && steps[i][1] == fromY || steps[i][0] == toX && steps[i][1] == toY)
        ) {
            i++
        }
        path.clear()
        while (i < steps.size) {
            path.add(intArrayOf(steps[i][0], steps[i][1]))
            i++
        }
        // The new lookahead replaces queued answer steps.
        clearQueuedWalkAck()
    }

    /**
     * Steps from the current walk target toward ([toX],[toY]). A large gap to the server's start
     * cell snaps to it first, unless the ack matches the move just requested.
     */
    private fun buildAckWalkSteps(startX: Int, startY: Int, toX: Int, toY: Int): List<IntArray> {
        val moving = walking
        var x = if (moving) this.toX else fromX
        var y = if (moving) this.toY else fromY
        // Negative start cells mean none was given.
        if (startX >= 0 && startY >= 0) {
            val gapToServer = chebyshev(x, y, startX, startY)
            val clickedContinuation = pendingWalkSteps.any { it[0] == toX && it[1] == toY }
            val clickedSameDest = lastMoveSentX != Int.MIN_VALUE && toX == lastMoveSentX && toY == lastMoveSentY
            // More than 16 cells from the server's start, the avatar snaps there, unless the
            // answer is for a move just sent.
            if (gapToServer > 16 && !clickedContinuation && !clickedSameDest) {
                applyServerPose(startX, startY, stopWalk = true)
                x = fromX
                y = fromY
            }
        }
        val steps = ArrayList<IntArray>()
        val pendingReachesDest = pendingWalkSteps.isNotEmpty() &&
            pendingWalkSteps.last()[0] == toX && pendingWalkSteps.last()[1] == toY
        val pendingIndex = pendingWalkSteps.indexOfFirst { it[0] == toX && it[1] == toY }

        // Steps awaiting an answer that end on the answer cell are used whole.
        if (pendingReachesDest) {
            for (step in pendingWalkSteps) steps.add(intArrayOf(step[0], step[1]))
        } else if (pendingIndex >= 0) {
            for (i in 0..pendingIndex) {
                val step = pendingWalkSteps[i]
                steps.add(intArrayOf(step[0], step[1]))
            }
        } else if (ackDrivenWalk && pendingWalkSteps.isNotEmpty()) {
            for (step in pendingWalkSteps) {
                steps.add(intArrayOf(step[0], step[1]))
                if (step[0] == toX && step[1] == toY) break
            }
        } else {
            // Otherwise a diagonal-first line is walked to the answer cell; a blocked step
            // replaces the whole list with one jump to that cell.
            val world = world
            val gat = world?.gat
            while (x != toX || y != toY) {
                val nx = x + (toX - x).sign
                val ny = y + (toY - y).sign
                if (gat != null && !gat.canStep(x, y, nx, ny)) {
                    steps.clear()
                    steps.add(intArrayOf(toX, toY))
                    break
                }
                steps.add(intArrayOf(nx, ny))
                // The line stops at MAX_QUEUED_WALK_STEPS + 1 steps.
                if (steps.size > MAX_QUEUED_WALK_STEPS) break
                x = nx
                y = ny
            }
        }

        // Drop leading steps that are the cell we are already on.
        var startIndex = 0
        // Leading copies of the standing cell are removed.
        while (startIndex < steps.size && steps[startIndex][0] == fromX && steps[startIndex][1] == fromY) startIndex++
        if (startIndex == 0) return steps
        return steps.subList(startIndex, steps.size).map { intArrayOf(it[0], it[1]) }
    }

    private fun applyAckWalkSteps(
        steps: List<IntArray>,
        toX: Int,
        toY: Int,
        catchUpLatency: Boolean,
    ) {
        val now = SystemClock.uptimeMillis()
        path.clear()
        // walking is cleared first so startSegment begins from fromX/fromY.
        walking = false
        for (step in steps) path.add(intArrayOf(step[0], step[1]))
        // An empty list snaps to the answer cell and checks for a next leg.
        if (path.isEmpty()) {
            if (fromX != toX || fromY != toY) {
                fromX = toX; fromY = toY
                this.toX = toX; this.toY = toY
                cellX = toX.toFloat(); cellY = toY.toFloat()
            }
            maybeContinueLongWalk()
            return
        }
        enterWalk(now)
        startSegment(now)
        if (catchUpLatency) {
            // Catch-up is capped at two step times; at walk speed 150 an answer after 400 ms
            // fast-forwards 300 ms.
            val elapsed = (now - moveSentAtMs).coerceIn(0L, walkSpeedMs * 2L)
            if (elapsed > 0L) fastForwardWalk(elapsed)
        }
    }

    /**
     * Queued steps are copied and the queue emptied before applying, so the next answer can queue
     * again.
     */
    private fun drainQueuedWalkAck(): Boolean {
        if (queuedWalkSteps.isEmpty()) return false
        val steps = queuedWalkSteps.map { intArrayOf(it[0], it[1]) }
        val toX = queuedWalkDestX
        val toY = queuedWalkDestY
        queuedWalkSteps.clear()
        queuedWalkDestX = Int.MIN_VALUE
        queuedWalkDestY = Int.MIN_VALUE
        var startIndex = 0
        while (startIndex < steps.size && steps[startIndex][0] == fromX && steps[startIndex][1] == fromY) startIndex++
        val trimmed = if (startIndex == 0) steps else steps.subList(startIndex, steps.size)
        if (trimmed.isEmpty()) return false
        applyAckWalkSteps(trimmed, toX, toY, catchUpLatency = false)
        // True when the queue started a new walk; update then keeps advancing instead of ending
        // the walk.
        return walking
    }

    private fun queueWalkAck(steps: List<IntArray>, toX: Int, toY: Int) {
        queuedWalkSteps.clear()
        for (step in steps) queuedWalkSteps.add(intArrayOf(step[0], step[1]))
        queuedWalkDestX = toX
        queuedWalkDestY = toY
    }

    private fun clearQueuedWalkAck() {
        queuedWalkSteps.clear()
        queuedWalkDestX = Int.MIN_VALUE
        queuedWalkDestY = Int.MIN_VALUE
    }

    /**
     * Whole segments are consumed until the remainder falls inside one, whose start time is then
     * moved back by the remainder.
     */
    private fun fastForwardWalk(elapsedMs: Long) {
        if (!walking || elapsedMs <= 0L) return
        var remaining = elapsedMs
        val now = SystemClock.uptimeMillis()
        while (walking && remaining > 0L) {
            val duration = segDurationMs.coerceAtLeast(1L)
            if (remaining < duration) {
                segStartMs = now - remaining
                return
            }
            remaining -= duration
            fromX = toX; fromY = toY
            cellX = fromX.toFloat(); cellY = fromY.toFloat()
            // Running out of cells mid-catch-up leaves the avatar standing on the last cell.
            if (path.isEmpty()) {
                walking = false
                return
            }
            startSegment(now)
        }
    }

    /**
     * Cut the local path so it ends at ([toX],[toY]). If that cell is not ahead on the path but is
     * our last sent move and closer to the feet than to the current target, stop at the feet.
     */
    private fun truncateLocalPathTo(toX: Int, toY: Int) {
        if (this.toX == toX && this.toY == toY) {
            path.clear()
            return
        }
        val kept = ArrayList<IntArray>()
        for (step in path) {
            kept.add(step)
            if (step[0] == toX && step[1] == toY) {
                path.clear()
                path.addAll(kept)
                return
            }
        }
        if (toX == lastMoveSentX && toY == lastMoveSentY) {
            val renderedDist = chebyshev(fromX, fromY, toX, toY)
            val targetDist = chebyshev(this.toX, this.toY, toX, toY)
            if (renderedDist < targetDist) {
                cutWalkAtFeet()
            }
        }
    }

    /**
     * Stop walk motion where the rendered cell is, clearing all queued and pending steps, and
     * switch a walking animation back to standing.
     */
    private fun stopWalkInPlace() {
        // Unlike freezeWalkHere, this also turns a walking pose into idle and records the time for
        // the stride window.
        freezeWalkHere()
        if (action == 1) {
            lastWalkCycleMs = SystemClock.uptimeMillis()
            action = 0
        }
    }

    private fun freezeWalkHere() {
        // Attack and skill intents are dropped, pickups are kept.
        clearPendingAttack()
        clearPendingSkill()
        // A fast move is never frozen; it runs to its end in update.
        if (fastMoving) return
        if (walking) {
            val duration = segDurationMs.coerceAtLeast(1L).toFloat()
            val progress = ((SystemClock.uptimeMillis() - segStartMs) / duration).coerceIn(0f, 1f)
            val x = segFromX + (toX - segFromX) * progress
            val y = segFromY + (toY - segFromY) * progress
            val world = world
            // The snapshot keeps the drawn spot while fromX/fromY round to the nearest cell.
            if (world != null) frozen = Frozen(x, y, world.worldPos(x, y))
            cellX = x
            cellY = y
            fromX = x.roundToInt()
            fromY = y.roundToInt()
        }
        path.clear()
        walking = false
        clearFastMoveState()
        toX = fromX
        toY = fromY
        hasPendingSegFrom = false
        clearContinueWalk()
        pendingWalkSteps.clear()
        clearQueuedWalkAck()
    }

    /**
     * Move the rendered cell to ([destX],[destY]) in one fast segment of [speedMs], optionally
     * keeping the facing and showing a trail or pose. Returns false when already standing there.
     */
    fun fastMoveTo(
        destX: Int, destY: Int,
        speedMs: Int = 15,
        keepDirection: Boolean = false,
        trail: Boolean = false,
        pose: Int = -1,
    ): Boolean {
        // Already standing on the destination: any fast-move state is cleared and the call returns
        // false.
        if (destX == fromX && destY == fromY && !walking && !fastMoving) {
            clearFastMoveState()
            if (action == 1) {
                lastWalkCycleMs = SystemClock.uptimeMillis()
                action = 0
            }
            return false
        }
        // A fast move cancels any cast, raise-hand or perform state.
        castChanneling = false
        castHoldUntilMs = 0L
        castIntoPerform = false
        clearCastImpactHold()
        castRaiseHandUntilFrame = 0
        performing = false
        // Position from a walk in progress becomes the start of the fast segment.
        if (walking && !fastMoving) {
            val duration = segDurationMs.coerceAtLeast(1L).toFloat()
            val progress = ((SystemClock.uptimeMillis() - segStartMs) / duration).coerceIn(0f, 1f)
            val sx = segFromX + (toX - segFromX) * progress
            val sy = segFromY + (toY - segFromY) * progress
            cellX = sx
            cellY = sy
            fromX = sx.roundToInt()
            fromY = sy.roundToInt()
            frozen = null
        }
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()
        path.clear()
        walking = false
        clearContinueWalk()
        hasPendingSegFrom = false
        // The normal speed is saved only on the first fast move, so chained fast moves restore the
        // original speed.
        if (!fastMoving) savedWalkSpeedForFast = walkSpeedMs
        fastMoving = true
        fastMoveTrail = trail
        preserveFastDir = keepDirection
        walkSpeedMs = speedMs.coerceAtLeast(1)
        awaitingAck = false
        // The destination is taken as the server position at once.
        serverX = destX
        serverY = destY
        hasServerPos = true
        path.clear()
        path.add(intArrayOf(destX, destY))
        walking = true
        // An explicit pose wins; otherwise the local job may supply one, and either one turns the
        // trail on.
        val jobPose = if (pose >= 0) pose else fastMovePoseForLocalJob()
        fastMoveTrail = trail || jobPose >= 0
        if (jobPose >= 0) {
            // Pose 5 means the weapon's attack action.
            if (jobPose == 5) {
                val wep = baseCharacter
                action = if (wep != null) {
                    WeaponAction.attackAct(wep.weapon, wep.jobId, wep.sex)
                } else {
                    5
                }
            } else {
                action = jobPose
            }
            oneShot = false
            animStartMs = SystemClock.uptimeMillis()
        } else if (action == 1) {
            lastWalkCycleMs = SystemClock.uptimeMillis()
            action = 0
        }
        if (!keepDirection) {
            entityDir = worldDir(destX - fromX, destY - fromY)
        }
        // Duration comes from MapEntityStore.moveDurationMs at the fast speed.
        startSegment(SystemClock.uptimeMillis())
        return true
    }

    // Pose used while fast-moving for the local job, or -1 when the job has none.
    private fun fastMovePoseForLocalJob(): Int =
        when (baseCharacter?.jobId) {
            in LOCAL_MONK_JOBS -> 5
            in LOCAL_GUNSLINGER_JOBS -> 12
            else -> -1
        }

    private fun clearFastMoveState() {
        // Saved speed is restored only when a fast move was active.
        if (fastMoving && savedWalkSpeedForFast > 0) {
            walkSpeedMs = savedWalkSpeedForFast
        }
        savedWalkSpeedForFast = -1
        fastMoving = false
        fastMoveTrail = false
        preserveFastDir = false
    }

    /** Follows a short server-reported walk from the current cell; false when no usable path exists. */
    private fun followServerWalk(destX: Int, destY: Int): Boolean {
        if (destX == fromX && destY == fromY) return true
        val file = world?.gat ?: return false
        if (chebyshev(fromX, fromY, destX, destY) > 4) return false
        val found = findPath(file, fromX, fromY, destX, destY) ?: return false
        if (found.isEmpty()) return true
        path.clear()
        path.addAll(found)
        enterWalk(SystemClock.uptimeMillis())
        startSegment(SystemClock.uptimeMillis())
        return true
    }

    private fun applyServerPose(cellX: Int, cellY: Int, stopWalk: Boolean) {
        // Clears the frozen spot and any pending fractional start, so the snap is drawn exactly on
        // the cell.
        frozen = null
        hasPendingSegFrom = false
        // stopWalk also drops the path, fast-move state, held attack or skill, and the walking
        // pose.
        if (stopWalk) {
            path.clear()
            walking = false
            clearFastMoveState()
            clearPendingAttack()
            clearPendingSkill()
            if (action == 1) {
                lastWalkCycleMs = SystemClock.uptimeMillis()
                action = 0
            }
        }
        fromX = cellX
        fromY = cellY
        toX = cellX
        toY = cellY
        this.cellX = cellX.toFloat()
        this.cellY = cellY.toFloat()
        // Segment start matches the new cell, so a later interpolation starts there.
        segFromX = this.cellX
        segFromY = this.cellY
    }

    private fun startSegment(now: Long) {
        frozen = null
        // An empty path ends walking.
        if (path.isEmpty()) { walking = false; return }
        val nxt = path.removeFirst()
        toX = nxt[0]; toY = nxt[1]
        // Casting, the skill pose and a preserved fast-move heading keep the current facing.
        if (!castChanneling && action != ACTION_PERFORM && !preserveFastDir) {
            entityDir = worldDir(toX - fromX, toY - fromY)
        }
        // A pending start point lets a redirect begin from the rendered position;
        // the duration scales by the remaining distance over the full step.
        if (hasPendingSegFrom) {
            segFromX = pendingSegFromX
            segFromY = pendingSegFromY
            hasPendingSegFrom = false
        } else {
            segFromX = fromX.toFloat(); segFromY = fromY.toFloat()
        }
        // A segment started from the feet at x = 5.4 toward (6,5) from (5,5) has total 1 and
        // remain 0.6, so it lasts 0.6 of the full step time.
        val baseDur = MapEntityStore.moveDurationMs(fromX, fromY, toX, toY, walkSpeedMs).toFloat()
        val totalDist = Math.hypot(
            (toX - fromX).toDouble(), (toY - fromY).toDouble(),
        ).toFloat().coerceAtLeast(0.001f)
        val remain = Math.hypot(
            (toX - segFromX).toDouble(), (toY - segFromY).toDouble(),
        ).toFloat().coerceAtLeast(0.001f)
        segDurationMs = (baseDur * (remain / totalDist)).toLong().coerceAtLeast(1)
        segStartMs = now
    }

    // --- per-frame update -------------------------------------------------

    fun update(now: Long, yaw: Float): Result? {
        // Nothing is drawn before attach.
        val world = world ?: return null
        val character = character ?: return null

        // Fire due multi-hit swings, at most eight per frame.
        var fired = 0
        while (multiHitRemaining > 0 && now >= multiHitNextMs && fired < 8) {
            attack(multiHitForceDual, true)
            multiHitRemaining--
            multiHitNextMs += multiHitIntervalMs
            fired++
        }
        // After a hitch, a schedule left behind restarts one interval from now.
        if (fired > 0 && multiHitRemaining > 0 && multiHitNextMs < now) {
            multiHitNextMs = now + multiHitIntervalMs
        }

        // A new asset version drops all strip caches so frames reload.
        val assetVersion = avatars.assetVersion
        if (assetVersion != seenAssetVersion) {
            seenAssetVersion = assetVersion
            strips.clear()
            infos.clear()
            requested.clear()
            companionStrips.clear()
            companionInfos.clear()
            companionRequested.clear()
        }

        // Give up on a move request the server did not answer in time.
        if (awaitingAck && now - moveSentAtMs > 750L) {
            awaitingAck = false
            if (walking) {
                path.clear()
                // More than two cells from the server when giving up, the walk is cut at the feet.
                if (hasServerPos && chebyshev(fromX, fromY, serverX, serverY) > 2) {
                    cutWalkAtFeet()
                    if (action == 1) {
                        lastWalkCycleMs = now
                        action = 0
                    }
                }
            }
            maybeContinueLongWalk()
        }

        val segT: Float
        if (walking) {
            // Near the end of the local path, the next leg is requested while the avatar still
            // moves.
            if (path.size <= 3 && !joystickActive && (hasContinueWalk() || onNaviContinue != null) &&
                queuedWalkSteps.isEmpty()
            ) {
                maybeContinueLongWalk()
            }
            var progress = (now - segStartMs) / segDurationMs.coerceAtLeast(1L).toFloat()
            // Finished segments are consumed in a loop, and chained start times (segStartMs +
            // segDurationMs) keep the speed exact across frame hitches.
            while (progress >= 1f && walking) {
                fromX = toX
                fromY = toY
                if (path.isNotEmpty()) {
                    startSegment(segStartMs + segDurationMs)
                } else {
                    walking = false
                    // Queued answer steps are tried before the walk counts as ended.
                    if (!drainQueuedWalkAck()) {
                        // Continuation is held during a joystick release window.
                        if (joystickActive || suppressJoystickAckUntilMs == 0L ||
                            SystemClock.uptimeMillis() >= suppressJoystickAckUntilMs
                        ) {
                            maybeContinueLongWalk()
                        }
                        // A fast move that ends restores the speed and goes to idle unless in
                        // action 8.
                        if (fastMoving) {
                            clearFastMoveState()
                            if (action != 8) {
                                lastWalkCycleMs = now
                                action = 0
                                oneShot = false
                                animStartMs = now
                            }
                        } else if (action == 1 && !walking && queuedWalkSteps.isEmpty() && !hasContinueWalk() &&
                            !awaitingAck
                        ) {
                            lastWalkCycleMs = now
                            action = 0
                        }
                        // Held attack first, then skill, then pickup; with none held and nothing
                        // awaited, the walk is reported settled.
                        if (!walking) {
                            if (pendingAttackGid != 0L) {
                                flushPendingAttack()
                            } else if (pendingSkillGround || pendingSkillGid != 0L) {
                                flushPendingSkill()
                            } else if (pendingPickupId != 0L) {
                                flushPendingPickup()
                            } else if (!awaitingAck &&
                                (suppressJoystickAckUntilMs == 0L || now >= suppressJoystickAckUntilMs)
                            ) {
                                onWalkSettled?.invoke()
                            }
                            // walking is false here, so the loop ends.
                            progress = 1f
                            continue
                        }
                    }
                }
                progress = (now - segStartMs) / segDurationMs.coerceAtLeast(1L).toFloat()
            }
            segT = progress.coerceIn(0f, 1f)
            lastWalkCycleMs = now
        } else {
            segT = 1f
        }

        // The stride phase expires WALK_CYCLE_KEEP_MS after the last walking frame.
        if (!walking && action != 1 && walkAnimValid) {
            if (lastWalkCycleMs > 0L && now - lastWalkCycleMs >= WALK_CYCLE_KEEP_MS) {
                invalidateWalkAnim()
            }
        }
        tickPendingAttackFire(now)
        tickPendingSkillFire(now)
        tickPendingPickupFire(now)
        tickFollow(now)

        // A frozen body forces action 9 unless action 8 is showing.
        if (bodyState == 2 && action != 8 && action != 9) {
            action = 9
            oneShot = false
            animStartMs = now
        }

        // The frozen spot applies only while standing.
        val frozen = if (walking) null else this.frozen
        cellX = when {
            frozen != null -> frozen.cellX
            walking -> segFromX + (toX - segFromX) * segT
            else -> fromX.toFloat()
        }
        cellY = when {
            frozen != null -> frozen.cellY
            walking -> segFromY + (toY - segFromY) * segT
            else -> fromY.toFloat()
        }
        val pos = when {
            frozen != null -> frozen.pos
            walking -> world.worldPos(cellX, cellY)
            else -> world.worldPos(fromX.toFloat(), fromY.toFloat())
        }

        val spriteDir = spriteDirection(entityDir, yaw)
        // Action 1 at sprite direction 3 uses key 11.
        val key = action * 8 + spriteDir
        // A strip still loading gives null, and frame count then comes from the action info or 1.
        val strip = ensureStrip(character, action, spriteDir, key)
        val info = infos[key]
        var delayMs = (info?.delayMs ?: DEFAULT_DELAY).coerceAtLeast(1f)
        val frames = strip?.frames
        val count = frames?.size ?: info?.frameCount ?: 1
        if (action == 1) {
            delayMs = delayMs / WALK_DELAY_REF_SPEED * walkSpeedMs
        } else if (isAttackAction(action)) {
            // One swing lasts attackSpeedMs, split evenly over its frames; 300 ms over 6 frames is
            // 50 ms a frame.
            delayMs = attackSpeedMs.toFloat() / count.coerceAtLeast(1)
        } else if (performing && action == ACTION_PERFORM) {
            delayMs = PERFORM_DELAY_MS
        }

        var frame: Int
        if (count > 0) {
            // Ends channelling once the hold has passed; with no hold this is the frame after
            // playCast.
            if (castChanneling && (castHoldUntilMs <= 0L || now >= castHoldUntilMs)) {
                endCast()
            }
            val act = action
            // Walking uses the kept stride start so the phase carries across segments.
            val start = if (act == 1 && walkAnimValid) walkAnimStartMs else animStartMs
            frame = ((now - start) / delayMs).toInt()
            // Cast and fast move show frame 0.
            if (castChanneling || fastMoving) {
                frame = 0
            } else if (performing && act == ACTION_PERFORM) {
                // Loop a short span of the skill pose while performing.
                val first = PERFORM_FRAME0.coerceAtMost((count - 1).coerceAtLeast(0))
                val span = PERFORM_LENGTH.coerceAtMost((count - first).coerceAtLeast(1))
                frame = frame.coerceAtLeast(0) % span + first
            } else if (oneShot && act == ACTION_PERFORM && castRaiseHandUntilFrame > 0) {
                if (frame >= castRaiseHandUntilFrame.coerceAtMost(count.coerceAtLeast(1))) {
                    castRaiseHandUntilFrame = 0
                    action = 0
                    oneShot = false
                    animStartMs = now
                    frame = 0
                }
            } else if (oneShot && act == ACTION_PERFORM && (castImpactHoldMs > 0 || castImpactHoldUntilMs > 0L)) {
                // Hold the impact frame for the requested time, then return to idle.
                if (castImpactFrame < 0) {
                    castImpactFrame = resolveCastImpactFrame(info, count)
                }
                val impact = castImpactFrame
                val holdUntil = castImpactHoldUntilMs
                // The impact is reached on the first frame at or past the impact frame. That frame
                // starts the hold and fires onCastImpact once. The frame is held until
                // castImpactHoldUntilMs, then the pose returns to idle.
                if (holdUntil > 0L || frame >= impact) {
                    if (holdUntil <= 0L) {
                        castImpactHoldUntilMs = now + castImpactHoldMs.coerceAtLeast(1)
                        castImpactHoldMs = 0
                        onCastImpact?.invoke()
                        frame = impact
                    } else if (now >= holdUntil) {
                        clearCastImpactHold()
                        action = 0
                        oneShot = false
                        animStartMs = now
                        frame = 0
                    } else {
                        frame = impact
                    }
                }
            } else if (!oneShot) {
                // Actions 0 and 2 cycle only the strip's band frames at the band delay; a single
                // band frame stays at 0.
                if (act == 0 || act == 2) {
                    val bandFrames = (strip?.bandFrames ?: 1).coerceAtLeast(1)
                    frame = if (bandFrames > 1) {
                        val bandDelay = (strip?.bandDelayMs ?: 0f).takeIf { it > 1f } ?: delayMs
                        ((now - animStartMs) / bandDelay).toInt().coerceAtLeast(0) % bandFrames
                    } else {
                        0
                    }
                } else if (act != 9 && bodyState != 1 && bodyState != 6) {
                    frame %= count
                } else {
                    frame = 0
                }
            } else if (frame >= count) {
                if (act == 8) {
                    frame = count - 1
                } else if (isAttackAction(act) || action == 6) {
                    val wasAction6 = action == 6
                    action = if (attackEndIdle && isAttackAction(action)) 0 else 4
                    attackEndIdle = false
                    oneShot = false
                    animStartMs = now
                    // A flinch ending while standing reports the walk as settled.
                    if (wasAction6 && !walking) {
                        onWalkSettled?.invoke()
                    }
                    frame = 0
                } else {
                    action = if (action == ACTION_PERFORM) ACTION_STANDBY else ACTION_IDLE
                    oneShot = false
                    animStartMs = now
                    frame = 0
                }
            }
        } else {
            frame = 0
        }

        val bitmap = if (frames != null) {
            // Frame is clamped, so a strip shorter than the counted frames still returns a bitmap.
            frames.getOrNull(frame.coerceIn(0, (frames.size - 1).coerceAtLeast(0)))
        } else {
            null
        }
        maybePlayFrameSound(info, action, frame)
        // Invisibility hides the shadow and companions and forces alpha 0.
        val invisible = EffectState.isInvisible(effectState)
        val castShadow = !invisible && action != 2 && action != 8
        val companions = if (action != 8 && !invisible) {
            buildCompanions(
                pos, spriteDir, now, (bitmap?.height ?: 0).toFloat(),
                strip?.bodyFootPadPx ?: 0f,
            )
        } else {
            emptyList()
        }
        // The rgb array holds red, green, blue, then alpha in index 3.
        val tint = StatusTint.rgb(bodyState, healthState, energyCoat, quicken, fury, bladeStop, marionette)
        return Result(
            pos[0], pos[1], pos[2], bitmap, castShadow, strip?.bodyFootPadPx ?: 0f, companions,
            ShadowTable.size(character.jobId), if (invisible) 0f else tint[3], tint[0], tint[1], tint[2],
        )
    }

    private fun displayCharacter(base: CharacterInfo, effect: Int): CharacterInfo {
        // The base instance is returned unchanged when the mount swap keeps the job.
        val displayJob = MountTable.displayJob(base.jobId, effect)
        return if (displayJob == base.jobId) base else base.copy(jobId = displayJob)
    }

    private fun ensureStrip(c: CharacterInfo, action: Int, dir: Int, key: Int): AvatarRenderer.ActionStrip? {
        strips[key]?.let { return it }
        // Only the first request for a key starts a load.
        if (requested.add(key)) {
            io.execute {
                // A failure leaves the key in requested, so it is not tried again until the caches
                // are cleared.
                runCatching {
                    avatars.actionInfo(c, action, dir)?.let {
                        infos[key] = it
                        // A result for a look replaced during the load is removed again, but only
                        // if it is still the stored value.
                        if (character !== c) infos.remove(key, it)
                    }
                    avatars.animationStrip(c, action, dir, 0)?.let {
                        strips[key] = it
                        if (character !== c) strips.remove(key, it)
                    }
                }
            }
        }
        return strips[key]
    }

    // ── Query ─────────────────────────────────────────────────────────

    /** Returns the world-space foot position for the billboard base. */
    fun worldPos(): FloatArray? {
        // A frozen spot wins while standing; negative cells are clamped to 0.
        val f = frozen
        if (f != null && !walking) return f.pos
        val w = world ?: return null
        return w.worldPos(cellX.coerceAtLeast(0f), cellY.coerceAtLeast(0f))
    }

    /** Plays the frame's event sound once when the sprite reaches a new frame. */
    private fun maybePlayFrameSound(info: AvatarRepository.ActionInfo?, action: Int, frame: Int) {
        val ws = sounds ?: return
        maybePlayBareHandSwing(info, action, frame)
        if (info == null || info.eventIds.isEmpty()) return
        // Each frame's sound plays only once.
        if (soundAction == action && soundFrame == frame) return
        if (soundAction != action) {
            soundAction = action
            soundFrame = -1
        } else if (frame < soundFrame) {
            // A lower frame on the same action means the loop wrapped, so tracking restarts.
            soundFrame = -1 // loop wrap
        }
        soundFrame = frame
        val evId = info.eventIds.getOrNull(frame)
        if (evId == null || evId < 0) return
        val wavName = info.sounds.getOrNull(evId) ?: return
        // The event name "atk" is resolved through the weapon's sound table.
        if (wavName.equals("atk", ignoreCase = true)) {
            val path = WeaponSoundTable.resolveAtkSound(baseCharacter?.weapon ?: 0) ?: return
            ws.play(path)
        } else {
            ws.play(wavName)
        }
    }

    /** When unarmed, plays the bare-hand swing sound on the swing frame, once per attack start. */
    private fun maybePlayBareHandSwing(info: AvatarRepository.ActionInfo?, action: Int, frame: Int) {
        val ws = sounds ?: return
        if (!isAttackAction(action)) return
        // Only unarmed looks play this sound.
        if (!WeaponSoundTable.isUnarmed(baseCharacter?.weapon ?: 0)) return
        val frameCount = info?.eventIds?.takeIf { it.isNotEmpty() }?.size ?: return
        if (frame != WeaponSoundTable.bareHandSwingFrame(frameCount)) return
        val attackStart = attackWallStartMs
        // One sound per swing start, even if the swing frame shows several times.
        if (attackStart > 0L && bareHandSwingStart == attackStart) return
        bareHandSwingStart = attackStart
        ws.play(WeaponSoundTable.bareHandSwingSound())
    }

    /**
     * Build companion sprites (cart then falcon). [spriteDir] matches [AvatarRenderer] billboard draws.
     */
    private fun buildCompanions(
        worldPos: FloatArray,
        spriteDir: Int,
        nowMs: Long,
        bodyPixelH: Float,
        bodyFootPadPx: Float,
    ): List<CompanionBillboard> {
        val base = baseCharacter ?: return emptyList()
        val world = world
        val companions = ArrayList<CompanionBillboard>(2)

        val cartNum = effectiveCartNum()
        // The cart uses effectiveCartNum, so an explicit cart type wins over effect bits.
        if (cartNum > 0) {
            val isSoul = JobSprites.isSuperNoviceJob(base.jobId)
            val sprPath = JobSprites.cartSprPath(cartNum, isSoul)
            val actPath = JobSprites.cartActPath(cartNum, isSoul)
            if (sprPath != null && actPath != null) {
                // In actions 0, 2 and 4 the cart shows frame 0.
                val freezeIdle = action == 0 || action == 2 || action == 4
                val stripKey = CompanionLayout.companionStripKey(1, cartNum, action, spriteDir)
                val id = CompanionLayout.companionId(0L, 1)
                // While walking, cart frames speed up or slow down with walkSpeedMs relative to
                // 150.
                val frame = companionFrame(id, stripKey, action, freezeIdle, nowMs, sprPath, actPath, if (action == 1) walkSpeedMs / 150f else 1f)
                // The cart trail moves every frame even when no frame is ready yet.
                CompanionLayout.followCart(cartTrail, world, worldPos[0], worldPos[2], entityDir)
                frame?.let {
                    companions.add(
                        CompanionBillboard(
                            id = id,
                            x = cartTrail.x,
                            y = worldPos[1],
                            z = cartTrail.z,
                            bitmap = it,
                            bodyFootPadPx = companionLast[id]?.footPadPx ?: 0f,
                            showShadow = true,
                        ),
                    )
                }
            }
        }

        // The falcon always uses action 0 and floats half a cell toward the facing.
        if (EffectState.hasFalcon(effectState)) {
            val sprPath = JobSprites.falconSprPath(base.jobId)
            val actPath = JobSprites.falconActPath(base.jobId)
            val stripKey = CompanionLayout.companionStripKey(2, base.jobId and 0xFF, 0, spriteDir)
            val id = CompanionLayout.companionId(0L, 2)
            val frame = companionFrame(id, stripKey, 0, false, nowMs, sprPath, actPath)
            frame?.let {
                val off = CompanionLayout.facingWorldOffset(
                    world,
                    entityDir,
                    false,
                    0.5f,
                )
                companions.add(
                    CompanionBillboard(
                        id = id,
                        x = worldPos[0] + off[0],
                        y = worldPos[1],
                        z = worldPos[2] + off[2],
                        bitmap = it,
                        bodyFootPadPx = companionLast[id]?.footPadPx ?: 0f,
                        showShadow = false,
                        risePx = CompanionLayout.falconRisePx(bodyPixelH, bodyFootPadPx),
                    ),
                )
            }
        }

        return companions
    }

    private fun companionFrame(
        id: Long,
        key: Long,
        action: Int,
        freezeIdle: Boolean,
        nowMs: Long,
        sprRel: String,
        actRel: String,
        walkPhaseSpeedFactor: Float = 1f,
    ): Bitmap? {
        // Each companion keeps its last strip key, strip, delay and bitmap.
        val last = companionLast.getOrPut(id) { CompanionLast() }
        // The strip is reused while the key stays the same.
        var strip = if (last.key == key) last.strip else null
        if (strip == null) {
            // The direction is taken from the key's low three bits.
            ensureCompanionStrip(key, sprRel, actRel, action, (key and 7L).toInt())
            companionStrips[key]?.let { built ->
                last.key = key
                last.strip = built
                last.delayMs = (companionInfos[key]?.delayMs ?: DEFAULT_DELAY).coerceAtLeast(1f)
                strip = built
            }
        }
        val s = strip
        // No strip yet shows the last bitmap, which may be null.
        val frames = s?.frames ?: return last.bitmap
        val n = frames.size
        if (n <= 0) return last.bitmap
        // The animation start is fixed at the first frame per id and is not reset when the action
        // changes.
        val start = companionAnimStart.getOrPut(id) { nowMs }
        val frame = if (freezeIdle) {
            0
        } else {
            val delay = (last.delayMs * walkPhaseSpeedFactor).coerceAtLeast(1f)
            ((nowMs - start) / delay).toInt().coerceAtLeast(0) % n
        }
        // Recycled bitmaps are skipped, so the previous frame stays.
        frames.getOrNull(frame.coerceIn(0, n - 1))?.let { if (!it.isRecycled) { last.bitmap = it; s.bodyFootPadPx.also { f -> last.footPadPx = f } } }
        return last.bitmap
    }

    private fun ensureCompanionStrip(
        key: Long,
        sprRel: String,
        actRel: String,
        action: Int,
        dir: Int,
    ) {
        if (companionStrips[key] != null) return
        // Only the first request for a key submits a load.
        if (!companionRequested.add(key)) return
        io.execute {
            runCatching {
                avatars.pathActionInfo(actRel, action, dir)?.let { companionInfos[key] = it }
                val strip = avatars.pathActionStrip(sprRel, actRel, action, dir, 0)
                if (strip != null) {
                    companionStrips[key] = strip
                } else {
                    // A null strip or a failure removes the key again, so a later frame retries,
                    // unlike ensureStrip.
                    companionRequested.remove(key)
                }
            }.onFailure {
                companionRequested.remove(key)
            }
        }
    }

    fun release() {
        // Interrupts the loader; loads not yet done never reach the caches.
        io.shutdownNow()
    }

    /** One companion sprite (actor id + billboard inputs). */
    data class CompanionBillboard(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val bitmap: Bitmap?,
        val bodyFootPadPx: Float,
        val showShadow: Boolean,
        val risePx: Float = 0f,
        val shadowScale: Float = 1f,
    )

    /**
     * Per-companion cache so a frame that cannot be built keeps showing the previous image.
     */
    private data class CompanionLast(
        var key: Long = -1L,
        var strip: AvatarRenderer.ActionStrip? = null,
        var delayMs: Float = DEFAULT_DELAY,
        var bitmap: Bitmap? = null,
        var footPadPx: Float = 0f,
    )

    /** Player billboard output with its companions, shadow scale, alpha and tint. */
    data class Result(
        val x: Float,
        val y: Float,
        val z: Float,
        val bitmap: Bitmap?,
        val showShadow: Boolean,
        val bodyFootPadPx: Float,
        /** Companion billboards (may be empty). */
        val companions: List<CompanionBillboard> = emptyList(),
        /** Shadow size multiplier (1 = full width). */
        val shadowScale: Float = 1f,
        val alpha: Float = 1f,
        val tintR: Float = 1f,
        val tintG: Float = 1f,
        val tintB: Float = 1f,
    )

    /** Source and destination tiles of a warp within the current map. */
    data class SameMapWarp(val srcX: Int, val srcY: Int, val destX: Int, val destY: Int)
}

/**
 * Euclidean distance in cells from the rendered feet to the item's point within which
 * requestPickup picks up without walking.
 */
private const val PICKUP_RADIUS_CELLS = 2f

/**
 * Cap on the straight-line steps buildAckWalkSteps builds toward an answer cell.
 */
private const val MAX_QUEUED_WALK_STEPS = 14
