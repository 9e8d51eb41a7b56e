package net.telvetra.client.render

import android.os.SystemClock.uptimeMillis
import kotlin.math.roundToInt
import net.telvetra.client.model.EffectState
import net.telvetra.client.sprite.WeaponAction

// This file holds one part of the PlayerController class: walk continuation, the
// queued attack, skill and pickup fires, facing, attacking, and the casting and raise-hand actions.
// Members used here but declared in other parts:
//   fun requestAttack(targetId: Long, targetX: Int, targetY: Int, preferNormal: Boolean?)
//   fun beginWalkTo(destX: Int, destY: Int, ...): Boolean
//   private fun invalidateWalkAnim()
//   private fun rememberContinueWalk(destX: Int, destY: Int)
//   private fun clearContinueWalk()
//   private fun hasContinueWalk(): Boolean
//   fun waitingForHardSync(): Boolean
//   private fun freezeWalkHere()
//   companion object
class PlayerController {

    /**
     * 长距离行走的续发：当前局部路径快走完、且本地已接近最后一次发送的终点时，
     * 继续向续走目标寻路，或交给 [onNaviContinue]。
     * 等待服务端确认超过 750ms 时放开 [awaitingAck]。
     */
    private fun maybeContinueLongWalk() {
        if (movementBlocked()) return
        /**
         * 排队中的短步另有推进，续发与队列互斥。
         */
        if (queuedWalkSteps.isNotEmpty()) return
        if (awaitingAck) {
            if (ackDrivenWalk) {
                // An ack-driven walk waits up to 750ms after the last move was sent. After that it
                // drops the wait and the unconfirmed pending steps so that walking can resume.
                if (uptimeMillis() - moveSentAtMs <= 750L) return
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
                // When near the last sent tip, awaitingAck stays set and the walk goes on at once.
                // Otherwise it waits out 750ms, then releases the ack and drops pending steps.
                if (!nearLastSendTip && uptimeMillis() - moveSentAtMs <= 750L) return
                if (!nearLastSendTip) {
                    awaitingAck = false
                    pendingWalkSteps.clear()
                }
            }
        }
        if (walking) {
            // 只有当前局部路径快走完时，才允许基于最后发送点续发
            if (path.size > 3) return
            // Int.MIN_VALUE in lastMoveSentX means no move has been sent, so the distance check is
            // skipped.
            if (chebyshev(fromX, fromY, lastMoveSentX, lastMoveSentY) > 2 &&
                lastMoveSentX != Int.MIN_VALUE) return
        } else if (!localNearLastSendTip()) {
            // 未到最后发送点时，距上次发包不足 750ms 则先等待。
            if (lastMoveSentX != Int.MIN_VALUE && uptimeMillis() - moveSentAtMs < 750L)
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
        val dx = continueWalkX
        val dy = continueWalkY
        // Already standing on the continue target: drop it rather than start a zero-length walk.
        if (!walking && fromX == dx && fromY == dy) {
            clearContinueWalk()
            return
        }
        // If the walk cannot start, the target is stored again so a later call can retry it.
        if (!beginWalkTo(dx, dy)) {
            rememberContinueWalk(dx, dy)
        }
    }

    /** 本地位置是否已接近最后一次发送的终点；仍在等待确认时为 false。 */
    private fun localNearLastSendTip(maxDist: Int = 1): Boolean {
        // With no move sent yet, the player counts as near only while no ack is outstanding.
        if (lastMoveSentX == Int.MIN_VALUE) return !awaitingAck
        if (awaitingAck) return false
        return chebyshev(fromX, fromY, lastMoveSentX, lastMoveSentY) <= maxDist
    }

    /** 无待确认移动、非行走/坐下/死亡/攻击动作时，可开始下一段自动行走。 */
    fun isIdleForAutoWalk(): Boolean {
        if (walking) return false
        // Actions 8 and 2 (sitting) block auto-walk, and so does a one-shot action 6.
        if (action == 8 || action == 2) return false
        if (action == 6 && oneShot) return false
        if (waitingForHardSync()) return false
        // An unconfirmed move stops auto-walk for only 750ms after it was sent.
        return !awaitingAck || uptimeMillis() - moveSentAtMs >= 750L
    }

    private fun fireAttack(targetId: Long) {
        // Action 8 suppresses every send and facing change in this file.
        if (action == 8) return
        onAttack?.invoke(targetId, preferNormalAttack)
    }

    private fun faceAndAttack(targetId: Long, targetX: Int, targetY: Int) {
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

    private var pendingAttackGid: Long = 0L
    private var pendingAttackTx: Int = 0
    private var pendingAttackTy: Int = 0
    private var pendingAttackPreferNormal: Boolean = false
    private var pendingAttackFireGid: Long = 0L
    private var pendingAttackFireAtMs: Long = 0L
    private var pendingAttackFirePreferNormal: Boolean = false

    private var pendingSkillId: Int = 0
    private var pendingSkillLevel: Int = 0
    private var pendingSkillGid: Long = 0L
    private var pendingSkillGround: Boolean = false
    private var pendingSkillTx: Int = 0
    private var pendingSkillTy: Int = 0
    private var pendingSkillFireId: Int = 0
    private var pendingSkillFireLevel: Int = 0
    private var pendingSkillFireGid: Long = 0L
    private var pendingSkillFireGround: Boolean = false
    private var pendingSkillFireAtMs: Long = 0L
    private var pendingSkillFireTx: Int = 0
    private var pendingSkillFireTy: Int = 0
    private var pendingSkillRange: Int = 1
    private var pendingSkillFireRange: Int = 1

    private var pendingPickupId: Long = 0L
    private var pendingPickupFireId: Long = 0L
    private var pendingPickupFireAtMs: Long = 0L

    /** 把待发攻击转为 50ms 后发出。 */
    private fun flushPendingAttack() {
        val gid = pendingAttackGid
        // A gid of 0 means nothing is queued. A target id of 0 cannot be queued.
        if (gid == 0L) return
        pendingAttackFireGid = gid
        pendingAttackFireTx = pendingAttackTx
        pendingAttackFireTy = pendingAttackTy
        pendingAttackFirePreferNormal = pendingAttackPreferNormal
        // The fire is delayed 50ms. The tick functions send it only once now reaches this time and
        // the player is not walking.
        pendingAttackFireAtMs = uptimeMillis() + 50L
        pendingAttackGid = 0L
        pendingAttackTx = 0
        pendingAttackTy = 0
        pendingAttackPreferNormal = false
    }

    private fun flushPendingSkill() {
        val sid = pendingSkillId
        if (sid == 0) return
        val ground = pendingSkillGround
        // A non-ground skill with no target id stays queued instead of moving to fire.
        if (!ground && pendingSkillGid == 0L) return
        pendingSkillFireId = sid
        pendingSkillFireLevel = pendingSkillLevel
        pendingSkillFireGid = pendingSkillGid
        pendingSkillFireGround = ground
        pendingSkillFireTx = pendingSkillTx
        pendingSkillFireTy = pendingSkillTy
        pendingSkillFireRange = pendingSkillRange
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
        if (walking) return
        val range = attackRange.coerceAtLeast(1)
        // The server position is out of range. Wait 400ms past the fire time for it to catch up,
        // then hand back to requestAttack instead of attacking from here.
        if (hasServerPos && !inServerAttackRange(serverX, serverY, pendingAttackFireTx, pendingAttackFireTy, range)) {
            if (now < pendingAttackFireAtMs + 400L) return
            pendingAttackFireGid = 0L
            // preferNormalAttack is set on both paths because requestAttack gets it as an argument
            // and fireAttack reads the field.
            preferNormalAttack = pendingAttackFirePreferNormal
            pendingAttackFirePreferNormal = false
            requestAttack(gid, pendingAttackFireTx, pendingAttackFireTy, preferNormalAttack)
            return
        }
        pendingAttackFireGid = 0L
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
        // Range is checked only when the server and local cells differ. After the 400ms grace the
        // skill fires anyway, without a new request.
        if (hasServerPos && (serverX != fromX || serverY != fromY) &&
            !inAttackRange(serverX, serverY, pendingSkillFireTx, pendingSkillFireTy, pendingSkillFireRange)
        ) {
            if (now < pendingSkillFireAtMs + 400L) return
        }
        val level = pendingSkillFireLevel
        val tx = pendingSkillFireTx
        val ty = pendingSkillFireTy
        // Only the id, gid and ground flags are cleared. Level, target cell and range stay, but a
        // zero id already stops a refire.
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
        // The float cell is rounded to the nearest cell. A target on that cell leaves the facing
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
        // The mask keeps the direction in 0..7, also for negative steps. For example, 7 + 2 = 9
        // becomes 1, and 0 - 1 becomes 7.
        entityDir = (entityDir + steps) and 7
    }

    /** 本地是否坐着打坐。 */
    val isSitting: Boolean get() = action == 2

    /** 打坐：站定朝向不变，循环坐姿动作。 */
    fun sit() {
        // Queued attack, skill and pickup are cleared even when the action is not changed.
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()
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
        // Closing the shop changes only the flag. Nothing is resumed.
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
        // A null uiBlocksWalk callback does not block walking.
        if (!ignoreUiBlock && uiBlocksWalk?.invoke() == true) return true
        if (action == 8 || action == 2 ||
            castChanneling || performing
        ) return true
        if (hideGroundsMovement()) return true
        return bodyState == 2 || bodyState == 1 || bodyState == 3 || bodyState == 4
    }

    /**
     * 隐匿类状态下是否不得走路（由 EffectState 结合挖地技能等级判定）。
     */
    private fun hideGroundsMovement(): Boolean {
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
        // A direct attack cancels any remaining multi-hit sequence. Multi-hit calls pass true so
        // their count survives.
        if (!fromMultiHit) multiHitRemaining = 0
        freezeWalkHere()
        invalidateWalkAnim()
        val base = baseCharacter
        action = if (forceDualHand) {
            11
        } else if (base != null) {
            WeaponAction.attackAct(base.weapon, base.jobId, base.sex)
        } else {
            // Action 5 is used when there is no baseCharacter to pick a weapon action from.
            5
        }
        attackEndIdle = endIdle
        oneShot = true
        animStartMs = uptimeMillis()
        attackWallStartMs = System.currentTimeMillis()
        soundAction = -1
        soundFrame = -1
    }

    /** 连击：立即播放第一下，其余按间隔（至少 30ms）继续。 */
    fun playMultiHitAttack(hits: Int, intervalMs: Int = 200, forceDualHand: Boolean = false) {
        multiHitForceDual = forceDualHand
        // Example: hits = 3 and intervalMs = 10 give an interval of 30ms and 2 remaining hits.
        // With hits <= 0 one hit is still played.
        multiHitIntervalMs = intervalMs.coerceAtLeast(30).toLong()
        multiHitRemaining = (hits - 1).coerceAtLeast(0)
        attack(forceDualHand, fromMultiHit = true)
        // The next hit is scheduled from the time the first hit starts.
        multiHitNextMs = uptimeMillis() + multiHitIntervalMs
    }

    /** 服务端确认拾取后播放拾取动作。 */
    fun onServerPickup() {
        if (action == 8) return
        freezeWalkHere()
        invalidateWalkAnim()
        action = 3
        oneShot = true
        animStartMs = uptimeMillis()
        soundAction = -1
        soundFrame = -1
    }

    var onCastImpact: (() -> Unit)? = null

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
        // Going on into perform is kept only for release action 12.
        castIntoPerform = intoPerform && releaseAction == 12
        action = releaseAction
        oneShot = false
        castChanneling = true
        animStartMs = uptimeMillis()
        // durationMs <= 0 means there is no fixed hold end time.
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
    fun playRaiseHand(frameCount: Int = 2) {
        if (action == 8 || action == 2) return
        performing = false
        clearCastImpactHold()
        // Example: frameCount = 0 holds the raised hand until frame 1.
        castRaiseHandUntilFrame = frameCount.coerceAtLeast(1)
        freezeWalkHere()
        invalidateWalkAnim()
        castReleaseAction = 12
        castIntoPerform = false
        action = 12
        oneShot = false
        castChanneling = true
        animStartMs = uptimeMillis()
        castHoldUntilMs = 0L
        soundAction = -1
        soundFrame = -1
    }
}
