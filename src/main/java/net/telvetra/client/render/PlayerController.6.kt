package net.telvetra.client.render

import android.os.SystemClock
import kotlin.math.roundToInt
import kotlin.math.sign
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.sprite.WeaponAction
import net.telvetra.client.world.MapWorld

/**
 * buildAckWalkSteps stops once the list grows past this, so a built path holds at most 15 steps
 * and may end short of the destination.
 */
private const val MAX_QUEUED_WALK_STEPS = 14

/**
 * Local player state and client-side walk prediction: the rendered cell ([cellX]/[cellY],
 * fractional) eases from [fromX],[fromY] to [toX],[toY] over [walkSpeedMs] per step, with the
 * remaining steps queued in [path].
 */
class PlayerController(var cellX: Float, var cellY: Float) {
    var fromX = cellX.roundToInt(); var fromY = cellY.roundToInt()
    var toX = fromX; var toY = fromY
    private var segFromX = cellX; private var segFromY = cellY
    private var segStartMs = SystemClock.uptimeMillis()
    private var segDurationMs = 0L
    @Volatile var walkSpeedMs = DEFAULT_WALK_STEP_MS
    private var savedWalkSpeedForFast = 0

    private var serverX = fromX; private var serverY = fromY
    private var hasServerPos = false
    /** True while the walk-ack–driven animation owns motion. */
    private var ackDrivenWalk = false
    private var awaitingAck = false
    private var walking = false
    private var hasPendingSegFrom = false
    private var joystickActive = false
    private var suppressJoystickAckUntilMs = 0L
    private var moveSentAtMs = 0L
    /**
     * Int.MIN_VALUE means no move has been sent yet.
     */
    private var lastMoveSentX = Int.MIN_VALUE
    private var lastMoveSentY = Int.MIN_VALUE
    private var lastWalkCycleMs = 0L

    private var fastMoving = false
    private var fastMoveTrail = false
    private var preserveFastDir = false

    private var castChanneling = false
    private var castHoldUntilMs = 0L
    private var castIntoPerform = false
    private var castRaiseHandUntilFrame = 0
    private var performing = false

    private var world: MapWorld? = null
    private var frozen: Frozen? = null

    private val path = ArrayDeque<IntArray>()
    private val pendingWalkSteps = ArrayList<IntArray>()
    private val queuedWalkSteps = ArrayList<IntArray>()
    /**
     * Int.MIN_VALUE while no ack is queued.
     */
    private var queuedWalkDestX = Int.MIN_VALUE
    private var queuedWalkDestY = Int.MIN_VALUE

    private var baseCharacter: CharacterInfo? = null
    /** Current action (animation) id. */
    var action = 0; private set
    /** Direction the entity is facing. */
    var entityDir = 0; private set
    private var animStartMs = 0L
    private var oneShot = false

    /** Position captured when a walk is frozen mid-segment. */
    private class Frozen(val cellX: Float, val cellY: Float, val pos: FloatArray)

    /** Applies a server walk-ack for a move toward ([toX],[toY]) starting at ([startX],[startY]). */
    private fun startWalkFromAck(startX: Int, startY: Int, toX: Int, toY: Int) {
        /**
         * An ack that arrives during a hard sync or a flinch is dropped, and the wait for it ends.
         */
        if (waitingForHardSync() || isFlinching()) {
            awaitingAck = false
            return
        }
        /**
         * Inside the suppression window, only acks that land on the current cell or on the segment
         * target are accepted. Any other ack is discarded. The window closes on the first accepted
         * ack or once it has expired.
         */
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
        /**
         * With the joystick held, local prediction is already heading to this cell, so replaying
         * the ack would restart the stride.
         */
        if (joystickActive && lastMoveSentX == toX && lastMoveSentY == toY && (walking || path.isNotEmpty())) {
            awaitingAck = false
            pendingWalkSteps.clear()
            return
        }
        val ackIsOurLastMove = lastMoveSentX == toX && lastMoveSentY == toY
        /**
         * A locally predicted walk already covers our own move, so its ack only confirms it.
         */
        if (ackIsOurLastMove && (walking || path.isNotEmpty()) && !ackDrivenWalk) {
            awaitingAck = false
            pendingWalkSteps.clear()
            return
        }
        /**
         * If our ack points past the current target and is not on the path, it is queued.
         * drainQueuedWalkAck runs it after the current walk.
         */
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

        /**
         * An ack that matches neither the pending steps nor our last move is ignored, and pending
         * steps are kept.
         */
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
            if (!walking && path.isEmpty() && pendingWalkSteps.isEmpty()) {
                // When standing and the target is at most one cell away, nothing is animated.
                if (chebyshev(fromX, fromY, toX, toY) <= 1) return
            }
        }
        val steps = buildAckWalkSteps(startX, startY, toX, toY)
        pendingWalkSteps.clear()
        /**
         * With no steps to walk, the position snaps straight to the acked cell.
         */
        if (steps.isEmpty()) {
            if (fromX != toX || fromY != toY) {
                this.fromX = toX; this.fromY = toY
                this.toX = toX; this.toY = toY
                cellX = toX.toFloat(); cellY = toY.toFloat()
            }
            maybeContinueLongWalk()
            return
        }
        /**
         * Mid-step, the current segment keeps its timing and only the steps after it are replaced.
         */
        if (walking) {
            replaceLookaheadKeepStride(steps)
            return
        }
        applyAckWalkSteps(steps, toX, toY, catchUpLatency = !ackDrivenWalk)
    }

    /** Keeps the segment in progress and replaces the steps queued after it. */
    private fun replaceLookaheadKeepStride(steps: List<IntArray>) {
        var i = 0
        // Leading steps equal to the feet or the segment target are skipped, because the current
        // segment already covers them.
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
        // The new lookahead replaces any ack queued earlier.
        clearQueuedWalkAck()
    }

    /**
     * Steps from the current walk target toward ([toX],[toY]). A large gap to the server's start
     * cell snaps to it first, unless the ack matches the move just requested.
     */
    private fun buildAckWalkSteps(startX: Int, startY: Int, toX: Int, toY: Int): List<IntArray> {
        val moving = walking
        // While walking, the current segment will finish on toX/toY, so new steps start there.
        var x = if (moving) this.toX else fromX
        var y = if (moving) this.toY else fromY
        if (startX >= 0 && startY >= 0) {
            val gapToServer = chebyshev(x, y, startX, startY)
            val clickedContinuation = pendingWalkSteps.any { it[0] == toX && it[1] == toY }
            val clickedSameDest = lastMoveSentX != Int.MIN_VALUE && toX == lastMoveSentX && toY == lastMoveSentY
            // A gap of more than 16 cells to the server start snaps the position to that start.
            // Clicked or resent destinations are exempt so a long walk is not cut.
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

        // Pending steps are preferred in this order: all of them when they end at the ack, then up
        // to the ack cell, then up to it while ack-driven. Otherwise a straight line is built.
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
            val world = world
            val gat = world?.gat
            // Each step moves both axes by their sign until one matches. For example, (0,0) to
            // (3,1) gives (1,1), (2,1), (3,1).
            while (x != toX || y != toY) {
                val nx = x + (toX - x).sign
                val ny = y + (toY - y).sign
                // On a blocked step, the built steps are replaced by one step straight to the
                // destination.
                if (gat != null && !gat.canStep(x, y, nx, ny)) {
                    steps.clear()
                    steps.add(intArrayOf(toX, toY))
                    break
                }
                steps.add(intArrayOf(nx, ny))
                if (steps.size > MAX_QUEUED_WALK_STEPS) break
                x = nx
                y = ny
            }
        }

        // Drop leading steps that are the cell we are already on.
        var startIndex = 0
        while (startIndex < steps.size && steps[startIndex][0] == fromX && steps[startIndex][1] == fromY) startIndex++
        if (startIndex == 0) return steps
        // subList is a view of steps, so the kept steps are copied.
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
        // Cleared first so that enterWalk and startSegment begin a new walk rather than continuing
        // the old one.
        walking = false
        for (step in steps) path.add(intArrayOf(step[0], step[1]))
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
            // This catches up for the time since the move was sent, capped at two steps. For
            // example, at 150 ms per step and 400 ms elapsed, it skips 300 ms.
            val elapsed = (now - moveSentAtMs).coerceIn(0L, walkSpeedMs * 2L)
            if (elapsed > 0L) fastForwardWalk(elapsed)
        }
    }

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
        // False means nothing started walking, for example when drained steps lead to an empty
        // path.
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

    private fun fastForwardWalk(elapsedMs: Long) {
        if (!walking || elapsedMs <= 0L) return
        var remaining = elapsedMs
        val now = SystemClock.uptimeMillis()
        while (walking && remaining > 0L) {
            val duration = segDurationMs.coerceAtLeast(1L)
            if (remaining < duration) {
                // The new segment is backdated so its progress reflects leftover time. With a 150
                // ms segment and 200 ms elapsed, one step completes and the next starts 50 ms in.
                segStartMs = now - remaining
                return
            }
            remaining -= duration
            fromX = toX; fromY = toY
            cellX = fromX.toFloat(); cellY = fromY.toFloat()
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
        // The segment in progress already ends there, so only the steps after it are dropped.
        if (this.toX == toX && this.toY == toY) {
            path.clear()
            return
        }
        val kept = ArrayList<IntArray>()
        for (step in path) {
            kept.add(step)
            // Steps up to and including the ack cell are kept.
            if (step[0] == toX && step[1] == toY) {
                path.clear()
                path.addAll(kept)
                return
            }
        }
        // A cell off the path that is nearer the feet than the target means the walk is cut at the
        // feet.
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
        freezeWalkHere()
        if (action == 1) {
            // The time the walk cycle ended is recorded when switching back to standing.
            lastWalkCycleMs = SystemClock.uptimeMillis()
            action = 0
        }
    }

    private fun freezeWalkHere() {
        clearPendingAttack()
        clearPendingSkill()
        // A fast move keeps its path and segment, and only pending attack and skill are cleared.
        if (fastMoving) return
        if (walking) {
            // The position is interpolated along the segment. Halfway from cell 10 to 11, it is
            // 10.5, which rounds to 11.
            val duration = segDurationMs.coerceAtLeast(1L).toFloat()
            val progress = ((SystemClock.uptimeMillis() - segStartMs) / duration).coerceIn(0f, 1f)
            val x = segFromX + (toX - segFromX) * progress
            val y = segFromY + (toY - segFromY) * progress
            val world = world
            // The frozen pose is only captured when a world is attached.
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
        // Standing on the destination with no motion does nothing except end any fast-move state.
        if (destX == fromX && destY == fromY && !walking && !fastMoving) {
            clearFastMoveState()
            if (action == 1) {
                lastWalkCycleMs = SystemClock.uptimeMillis()
                action = 0
            }
            return false
        }
        // Casting and perform states are cancelled so the fast move is not held by them.
        castChanneling = false
        castHoldUntilMs = 0L
        castIntoPerform = false
        clearCastImpactHold()
        castRaiseHandUntilFrame = 0
        performing = false
        // The mid-segment position becomes the start of the fast segment.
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
        // The normal walk speed is saved only on the first fast move, so chained fast moves don't
        // save the fast speed in its place.
        if (!fastMoving) savedWalkSpeedForFast = walkSpeedMs
        fastMoving = true
        fastMoveTrail = trail
        preserveFastDir = keepDirection
        // The minimum of 1 ms keeps segment durations above zero.
        walkSpeedMs = speedMs.coerceAtLeast(1)
        awaitingAck = false
        // The destination is taken as the server position, so no ack is awaited.
        serverX = destX
        serverY = destY
        hasServerPos = true
        path.clear()
        path.add(intArrayOf(destX, destY))
        walking = true
        val jobPose = if (pose >= 0) pose else fastMovePoseForLocalJob()
        // A pose always shows the trail.
        fastMoveTrail = trail || jobPose >= 0
        if (jobPose >= 0) {
            // Pose 5 maps to the weapon's attack action when character info is known.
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
            // The facing is taken from the cell left behind, before the segment starts.
            entityDir = worldDir(destX - fromX, destY - fromY)
        }
        startSegment(SystemClock.uptimeMillis())
        return true
    }
}
