package net.telvetra.client.render

import android.os.SystemClock
import android.util.Log
import kotlin.collections.ArrayDeque
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.sprite.JobSprites
import net.telvetra.client.world.MapWorld

class PlayerController {

    private var world:     MapWorld?     = null
    private var character: CharacterInfo? = null

    private var action = 0
    private var oneShot = false
    /** While channeling a cast, starting a walk does not turn [entityDir]. */
    private var castChanneling: Boolean = false

    /** Don't override [entityDir] on move. */
    private var preserveFastDir: Boolean = false

    private var fromX = 0; private var fromY = 0
    private var toX   = 0; private var toY   = 0
    private var entityDir = 0

    private val path = ArrayDeque<IntArray>()
    private var walking = false

    // Server-ack tracking.
    private var serverX           = 0
    private var serverY           = 0
    private var hasServerPos      = false
    private var awaitingAck       = false
    private var moveSentAtMs      = 0L
    /** Destination of the most recent outbound move. */
    private var lastMoveSentX     = Int.MIN_VALUE
    private var lastMoveSentY     = Int.MIN_VALUE
    /** Destination remembered for continuing the current walk. */
    private var continueWalkX = Int.MIN_VALUE
    private var continueWalkY = Int.MIN_VALUE
    /** Joystick acks are suppressed until this uptime. */
    private var suppressJoystickAckUntilMs = 0L

    /**
     * True when this walk is driven by server move-acks rather than by a locally
     * predicted path.
     */
    private var ackDrivenWalk = false

    /** Copies of the steps of the most recently sent walk. */
    private val pendingWalkSteps = ArrayList<IntArray>()

    // ── Following (auto-walk toward another actor) ──────────────────────
    @Volatile private var followTargetId = 0L
    private var followLastTickMs = 0L
    /** Resolves the followed actor's **current** cell, or null if it's gone. */
    @Volatile private var resolveFollowCell: ((Long) -> Pair<Int, Int>?)? = null

    // ── Network callbacks ────────────────────────────────────────────────
    @Volatile private var onMove: ((Int, Int) -> Unit)? = null
    private var onUserInitiatedMove: (() -> Unit)? = null

    private var joystickActive = false
    private var lastJoystickDir = -1
    private var lastJoystickDestX = Int.MIN_VALUE
    private var lastJoystickDestY = Int.MIN_VALUE

    // ── Follow helpers ───────────────────────────────────────────────────

    private fun tickFollow(now: Long, force: Boolean) {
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
        if (!force && now - followLastTickMs < 500L) return
        followLastTickMs = now

        val w = world ?: return
        val (tx, ty) = resolveFollowCell?.invoke(followTargetId) ?: run {
            stopFollow()
            return
        }
        val (fx, fy) = feetCell()
        // Already adjacent to the target.
        if ((Math.abs(fx - tx) <= 1) && (Math.abs(fy - ty) <= 1)) return
        // If no free cell is found, following continues and the next tick tries again.
        val dest = findFreeCellNear(w.gat, tx, ty, 1, fx, fy) ?: return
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

    fun currentCell(): Pair<Int, Int> {
        // While walking, the logical cell is the target of the step in progress, not its source.
        val cx = if (walking) toX else fromX
        val cy = if (walking) toY else fromY
        return cx to cy
    }

    /** True when the joystick needs a fresh move request. */
    fun needsJoystickRefill(): Boolean {
        if (awaitingAck && hasServerPos) {
            val (cx, cy) = currentCell()
            // If the server's last position is 14 or more cells (Chebyshev) from the local cell
            // while a move is still unacked, no more moves are requested until the two agree
            // again.
            if (chebyshev(serverX, serverY, cx, cy) >= 14) return false
        }
        return !walking || path.isEmpty()
    }

    /** Discard the rest of `path` locally and release [awaitingAck]. */
    fun stopJoystickSteer() {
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
            SystemClock.uptimeMillis() + 350L
    }

    /**
     * Cancel all pending intent, freeze on the current cell and report that cell
     * as the move destination.
     */
    fun cancelCombat() {
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()
        awaitingAck = false
        freezeWalkHere()
        // The freeze leaves fromX/fromY as the current cell, so the server is told to stop there.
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
        stopFollow()
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()
        if (movementBlocked()) return null
        // onUserInitiatedMove fires once per hold, and any leftover ack suppression is lifted.
        if (!joystickActive) {
            joystickActive = true
            suppressJoystickAckUntilMs = 0L
            onUserInitiatedMove?.invoke()
        }
        val w = world ?: return null
        if (character == null) return null

        val dir = worldSteerDir(yaw, stickX, stickY, lastJoystickDir)
        val (ddx, ddy) = cellDeltaForDir(dir)
        // Reversing against the current step restarts from an adopted walk origin.
        val reverses = walking && ((toX - fromX) * ddx + (toY - fromY) * ddy) < 0
        val origin: Pair<Int, Int> = if (reverses) {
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
            // If the first cell cannot be stepped, the second is not tried.
            if (!stepped) break
        }

        if (walkSteps.isEmpty()) {
            // Blocked ahead, but the step in progress already heads this way.
            if (walking) {
                val (edx, edy) = cellDeltaForDir(dir)
                // The step in progress already heads in the stick direction, so its target is
                // reported instead.
                if (toX == fromX + edx && toY == fromY + edy) {
                    lastJoystickDir = dir
                    return toX to toY
                }
            }
            return null
        }

        lastJoystickDir = dir
        // The tail is the last queued cell, or else the target of the step in progress.
        val tail: IntArray? = if (path.isNotEmpty()) path.last() else if (walking) intArrayOf(toX, toY) else null
        // Already heading to the same destination with at least as many queued steps.
        if (tail != null && tail[0] == sx && tail[1] == sy && path.size >= walkSteps.size) {
            return sx to sy
        }
        if (walking && path.isEmpty() && toX == sx && toY == sy && walkSteps.size == 1) {
            return sx to sy
        }
        lastJoystickDestX = sx
        lastJoystickDestY = sy
        beginJoystickWalk(walkSteps, sx, sy)
        return sx to sy
    }

    private fun beginJoystickWalk(steps: List<IntArray>, destX: Int, destY: Int): Boolean {
        clearContinueWalk()
        return beginPredictWalk(steps, destX, destY)
    }

    /** Walks the steps locally right away and sends the move to the server. */
    private fun beginPredictWalk(steps: List<IntArray>, sendX: Int, sendY: Int): Boolean {
        if (steps.isEmpty()) return false
        val now = SystemClock.uptimeMillis()
        ackDrivenWalk = false
        oneShot = false
        clearQueuedWalkAck()
        pendingWalkSteps.clear()
        for (step in steps) {
            pendingWalkSteps.add(intArrayOf(step[0], step[1]))
        }
        if (walking) {
            path.clear()
            // Leading cells equal to the current step's source or target are dropped, so the walk
            // does not step back onto a cell it is leaving or re-enter one it is already heading
            // to.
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
            enterWalk(now)
            val next = path.firstOrNull()
            // The facing is not turned while channeling, during action 12, or when preserveFastDir
            // is set.
            if (next != null && !castChanneling && action != 12 && !preserveFastDir) {
                entityDir = worldDir(next[0] - toX, next[1] - toY)
            }
        } else {
            applyAckWalkSteps(steps, sendX, sendY, false)
        }
        awaitingAck = true
        moveSentAtMs = now
        lastMoveSentX = sendX
        lastMoveSentY = sendY
        onMove?.invoke(sendX, sendY)
        // Also counts as started when nothing was queued but the character already stands on the
        // sent cell.
        return walking || path.isNotEmpty() || (fromX == sendX && fromY == sendY)
    }

    /** Sends the move and leaves the walk to the server's ack. */
    private fun beginAckWalk(steps: List<IntArray>, sendX: Int, sendY: Int): Boolean {
        if (steps.isEmpty()) return false
        val now = SystemClock.uptimeMillis()
        // No local path is queued here; the steps are kept in pendingWalkSteps for when the ack
        // arrives.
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

    fun isAutoWalkReady(ignoreUiBlock: Boolean = true): Boolean =
        character != null && world != null && action != 8 && !movementBlocked(ignoreUiBlock)

    fun logicalCellX(): Int = if (walking) toX else fromX

    fun logicalCellY(): Int = if (walking) toY else fromY

    fun requestMoveTo(
        destX: Int,
        destY: Int,
        ignoreUiBlock: Boolean = false,
        fromAutoWalk: Boolean = false,
    ): Boolean {
        stopFollow()
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()
        // During action 2 the character only turns toward the destination and does not move.
        if (action == 2) {
            lookTo(destX, destY)
            return false
        }
        if (movementBlocked(ignoreUiBlock)) return false
        if (!fromAutoWalk) {
            onUserInitiatedMove?.invoke()
        }
        return beginWalkTo(destX, destY, ignoreUiBlock, fromAutoWalk)
    }

    /** Walks along a precomputed cell path, sending at most ten cells ahead of the current cell. */
    fun requestMoveAlongCells(cells: List<Pair<Int, Int>>, ignoreUiBlock: Boolean = true): Boolean {
        // Fewer than two cells becomes a single-target move; an empty list returns false.
        if (cells.size < 2) {
            val only = cells.lastOrNull() ?: return false
            return requestMoveTo(only.first, only.second, ignoreUiBlock, true)
        }
        // When already walking, pending attack, skill, pickup and follow are left in place.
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
        // Out-of-bounds cells are dropped and the order of the remaining cells is kept.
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
        if (awaitingAck && ackDrivenWalk && SystemClock.uptimeMillis() - moveSentAtMs <= 750L) {
            rememberContinueWalk(dest.first, dest.second)
            return true
        }

        val cx = if (walking) toX else fromX
        val cy = if (walking) toY else fromY
        // If the character stands on the nearest path cell, the walk starts from the next cell so
        // it does not re-send its own cell.
        var start = nearestCellIndex(inBounds, cx, cy)
        val nearest = inBounds[start]
        val onNearest = chebyshev(nearest.first, nearest.second, cx, cy) == 0
        if (onNearest && start < inBounds.lastIndex) {
            start++
        }
        // When idle and the server agrees with the local cell, the start also moves past the
        // server's cell, but never backwards.
        if (onNearest && hasServerPos && !walking && serverX == fromX && serverY == fromY) {
            var serverIndex = nearestCellIndex(inBounds, serverX, serverY)
            if (chebyshev(inBounds[serverIndex].first, inBounds[serverIndex].second, serverX, serverY) == 0) {
                serverIndex++
            }
            if (serverIndex > start) {
                start = serverIndex
            }
        }
        // Every cell is already behind the character. If it stands on the destination the walk is
        // done; otherwise the destination is kept for continuing.
        if (start >= inBounds.size) {
            if (cx == dest.first && cy == dest.second) {
                clearContinueWalk()
                return true
            }
            rememberContinueWalk(dest.first, dest.second)
            return walking || awaitingAck
        }

        // At most ten cells are sent per request. For example, start=3 with 20 cells gives end=13,
        // so cells 3..12 are sent.
        val end = (start + 10).coerceAtMost(inBounds.size)
        val steps = ArrayList<IntArray>(end - start + 2)
        // When the character is off the path, it first steps onto the nearest path cell.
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
        val lastCell = inBounds[end - 1]
        // The window's last cell may have been skipped as the current cell or as a duplicate, so
        // it is appended to keep it as the sent endpoint.
        if (steps.last()[0] != lastCell.first || steps.last()[1] != lastCell.second) {
            steps.add(intArrayOf(lastCell.first, lastCell.second))
        }
        return beginWalkPath(steps, dest.first, dest.second, ignoreUiBlock, steps.size, true, walking, true)
    }

    /** Index of the first cell with the smallest Chebyshev distance to (x, y). */
    private fun nearestCellIndex(cells: List<Pair<Int, Int>>, x: Int, y: Int): Int {
        var best = Int.MAX_VALUE
        var bestIndex = 0
        for (i in cells.indices) {
            val d = chebyshev(cells[i].first, cells[i].second, x, y)
            // Strict less-than keeps the earliest index on ties.
            if (d < best) {
                bestIndex = i
                best = d
            }
        }
        return bestIndex
    }
}
