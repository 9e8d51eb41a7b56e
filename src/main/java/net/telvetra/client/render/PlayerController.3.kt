package net.telvetra.client.render

import android.os.SystemClock
import android.util.Log
import kotlin.math.roundToInt
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.world.MapWorld

/**
 * Control facade for the player character.
 *
 * World-space: the player's feet live at (cellX, cellY) in cell units.
 */
class PlayerController {

    private var action = 0
    private var awaitingAck = false
    private var castChanneling = false
    private var cellX = 0f
    private var cellY = 0f
    private var character: CharacterInfo? = null
    private var fromX = 0
    private var fromY = 0
    private var frozen: Frozen? = null
    private var hasPendingSegFrom = false
    private var hasServerPos = false
    @Volatile
    private var lastCombatTargetId = 0L
    private var lastWalkCycleMs = 0L
    private var onUserInitiatedMove: (() -> Unit)? = null
    private var oneShot = false
    @Volatile
    private var ownShopOpen = false
    private var pendingAttackGid = 0L
    private var pendingAttackTx = 0
    private var pendingAttackTy = 0
    private var pendingPickupId = 0L
    private var pendingSegFromX = 0f
    private var pendingSegFromY = 0f
    private var pendingSkillGid = 0L
    private var pendingSkillGround = false
    private var pendingSkillId = 0
    private var pendingSkillLevel = 1
    private var pendingSkillTx = 0
    private var pendingSkillTy = 0
    private var performing = false
    private var segFromX = 0f
    private var segFromY = 0f
    private var segStartMs = 0L
    private var serverX = 0
    private var serverY = 0
    private var toX = 0
    private var toY = 0
    private var walkAnimStartMs = 0L
    private var walkAnimValid = false
    private var walking = false
    private var world: MapWorld? = null
    private val path = ArrayDeque<IntArray>()
    private var lastMoveSentX = 0
    private var lastMoveSentY = 0
    /**
     * Int.MIN_VALUE marks no continuation target.
     */
    private var continueWalkX = Int.MIN_VALUE
    private var continueWalkY = Int.MIN_VALUE
    private val pendingWalkSteps = ArrayList<IntArray>()
    @Volatile
    private var attackRange = 1
    private var pendingAttackPreferNormal = false
    private var preferNormalAttack = true
    private var pendingSkillRange = 1
    private var segDurationMs = 120L

    /** Approx. pose at tap / drag time. */
    private class Frozen(
        val cellX: Float,
        val cellY: Float,
        val pos: FloatArray,
    )

    fun requestAttack(targetId: Long, targetX: Int, targetY: Int, preferNormal: Boolean? = null) {
        val w = world ?: return
        if (character == null) return
        if (action == 8 || action == 2 || ownShopOpen) return

        /**
         * A null preferNormal keeps the previous preference.
         */
        if (preferNormal != null) preferNormalAttack = preferNormal
        onUserInitiatedMove?.invoke()
        stopFollow()
        lastCombatTargetId = targetId
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()

        val ax = if (walking) toX else fromX
        val ay = if (walking) toY else fromY
        /**
         * Range and pathing use the server's actor cell when one is known. Otherwise they use the
         * predicted cell: the current step's target while walking, else the resting cell.
         */
        val sx = if (hasServerPos) serverX else ax
        val sy = if (hasServerPos) serverY else ay
        val weaponRange = attackRange.coerceAtLeast(1)
        /**
         * The approach path targets one cell beyond the weapon range, while the swing check above
         * uses the plain weapon range. With attackRange 1, the path stops within 2 cells but a
         * swing needs 1.
         */
        val range = weaponRange + 1
        // Swing only when the server-side actor cell is in weapon range.
        if (inServerAttackRange(sx, sy, targetX, targetY, weaponRange)) {
            faceAndAttack(targetId, targetX, targetY)
            return
        }
        /**
         * The attack target is out of range and movement is blocked, so the attack is dropped.
         */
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
            if (inServerAttackRange(sx, sy, targetX, targetY, weaponRange)) {
                faceAndAttack(targetId, targetX, targetY)
                return
            }
            Log.i("PlayerController",
                "attack approach empty but out of server range act@$sx,$sy → $targetX,$targetY distClient=${distanceClient(sx, sy, targetX, targetY)} weaponRange=$weaponRange")
        }
        pendingAttackGid = targetId
        pendingAttackTx = targetX
        pendingAttackTy = targetY
        pendingAttackPreferNormal = preferNormalAttack
        /**
         * The approach found no steps but the server cell is still out of weapon range, so queue a
         * single step toward the target. If no such step exists, drop the pending attack.
         */
        if (steps.isEmpty()) {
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

        val ax = if (walking) toX else fromX
        val ay = if (walking) toY else fromY
        // At least 1, plus one cell of approach slack: skillRange 0 or 1 both give 2.
        val range = skillRange.coerceAtLeast(1) + 1
        if (inAttackRange(ax, ay, targetX, targetY, range)) {
            faceAndSkill(skillId, level, targetId, targetX, targetY)
            return
        }
        // Unlike an attack, a skill still casts from the current cell when movement is blocked.
        if (movementBlocked()) {
            faceAndSkill(skillId, level, targetId, targetX, targetY)
            return
        }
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

        // subX and subY are twelfths of a cell, measured from the cell's lower edge at itemX -
        // 0.5. The default 6 gives the cell centre; 0 gives itemX - 0.5 and 12 gives itemX + 0.5.
        val itemWx = itemX - 0.5f + subX / 12f
        val itemWy = itemY - 0.5f + subY / 12f
        val feetX = cellX
        val feetY = cellY
        val distWorld = Math.hypot(
            (feetX - itemWx).toDouble(),
            (feetY - itemWy).toDouble(),
        ).toFloat()
        // Within a Euclidean distance of PICKUP_RADIUS_CELLS the pickup fires at once, with no
        // walk.
        if (distWorld <= PICKUP_RADIUS_CELLS) {
            faceToward(itemX, itemY)
            firePickup(itaId)
            return
        }
        // Set before walking so the pickup can fire on arrival or through flushPendingPickup
        // below.
        pendingPickupId = itaId
        val ax = if (walking) toX else fromX
        val ay = if (walking) toY else fromY
        if (ax == itemX && ay == itemY && !walking) {
            flushPendingPickup()
            return
        }
        if (w.gat.isWalkable(itemX, itemY)) {
            val steps = findPath(w.gat, ax, ay, itemX, itemY) ?: run {
                clearPendingPickup(); return
            }
            beginWalkPath(steps, itemX, itemY)
            return
        }
        // The item cell is not walkable, so stop within 2 cells of it instead of on it.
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
        if (destX == fromX && destY == fromY && !walking && !awaitingAck) return false
        // Returns true without sending anything, so a repeated tap on the same destination does
        // not restart the walk.
        if (alreadyMovingToward(destX, destY)) return true

        val (originX, originY) = adoptWalkOrigin(destX, destY)
        // adoptWalkOrigin may have cut the walk onto the destination cell itself, leaving nothing
        // to walk.
        if (destX == originX && destY == originY) return false
        // The search budget is the map area, but never below 4096 nodes. A 50x50 map therefore
        // still gets 4096.
        val maxNodes = (w.gat.width * w.gat.height).coerceAtLeast(4096)
        val steps = findPath(w.gat, originX, originY, destX, destY, maxNodes, false) ?: return false
        return beginWalkPath(steps, destX, destY, ignoreUiBlock, ackOnly = ackOnly)
    }

    /** True when the current or pending walk already ends at (destX, destY). */
    private fun alreadyMovingToward(destX: Int, destY: Int): Boolean {
        // A matching continuation target only counts while more than three path steps remain. A
        // nearly finished leg returns false, so the caller plans a fresh path that extends it.
        if (continueWalkX == destX && continueWalkY == destY) {
            return walking && path.size > 3
        }
        // Int.MIN_VALUE in continueWalkX means no continuation target is stored.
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
        return walking && toX == destX && toY == destY && path.isEmpty()
    }

    /** Interpolated feet position along the current walk segment. */
    private fun feetPos(): Pair<Float, Float> {
        if (!walking) return cellX to cellY
        // Clamped to 1 ms so a zero duration cannot divide by zero. t is clamped so the feet stay
        // on the segment once it has elapsed. With 120 ms and 60 ms elapsed, the feet are halfway.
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
        if (!walking) return false
        if (destX == toX && destY == toY) return true
        // Chebyshev distance: a diagonal step counts as 1. The step continues if its target cell
        // is no farther from the destination than its start cell.
        return chebyshev(toX, toY, destX, destY) <= chebyshev(fromX, fromY, destX, destY)
    }

    /** Stops the walk at the current interpolated feet position. */
    private fun cutWalkAtFeet() {
        if (!walking) return
        val (x, y) = feetPos()
        path.clear()
        walking = false
        cellX = x
        cellY = y
        // fromX and toX collapse to the rounded cell. The exact position is kept in pendingSegFrom
        // so the next segment starts where the feet actually were.
        fromX = x.roundToInt()
        fromY = y.roundToInt()
        toX = fromX
        toY = fromY
        pendingSegFromX = x
        pendingSegFromY = y
        hasPendingSegFrom = true
        // Actions 8 and 2 are left untouched; any other action returns to 1.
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
        // Keep the in-flight step and plan from its target cell. Otherwise stop at the feet and
        // plan from the rounded cell.
        if (walking && destContinuesStep(destX, destY)) return toX to toY
        if (walking) cutWalkAtFeet()
        return fromX to fromY
    }

    private fun beginWalkPath(
        steps: List<IntArray>,
        destX: Int,
        destY: Int,
        ignoreUiBlock: Boolean = false,
        maxSteps: Int = 14,
        trailClip: Boolean = false,
        append: Boolean = false,
        ackOnly: Boolean = false,
    ): Boolean {
        if (movementBlocked(ignoreUiBlock)) return false
        val clipped = if (trailClip) {
            clipWalkSteps(steps, maxSteps)
        } else {
            limitStepsToServerWalk(steps, maxSteps)
        }
        // Nothing left to send. Report success if already at the destination. Otherwise remember
        // it and succeed only when appending to a walk already in progress.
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
        // The path was clipped to maxSteps cells short of the destination, so keep the destination
        // to continue toward it later.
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
        return if (ackOnly) beginAckWalk(clipped, endX, endY) else beginPredictWalk(clipped, endX, endY)
    }

    private fun limitStepsToServerWalk(steps: List<IntArray>, maxSteps: Int = 14): List<IntArray> {
        if (steps.isEmpty()) return steps
        val clipped = clipWalkSteps(steps, maxSteps)
        if (clipped.isEmpty()) return emptyList()
        val last = clipped.last()
        val ax = if (walking) toX else fromX
        val ay = if (walking) toY else fromY
        // A clipped path ending on the cell already occupied or targeted would move nothing.
        return if (ax == last[0] && ay == last[1]) emptyList() else clipped
    }

    private fun enterWalk(now: Long) {
        if (walkAnimValid) {
            // The walk animation restarts only after 1000 ms or more without a walk cycle while
            // the action is not already 1. Resuming sooner keeps its phase.
            if (lastWalkCycleMs > 0L && now - lastWalkCycleMs >= 1000L && action != 1) {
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
        // A continuation equal to the current or target cell is cleared rather than stored.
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
}

/**
 * A Euclidean distance in cell units, measured from cellX and cellY.
 */
private const val PICKUP_RADIUS_CELLS = 2f
