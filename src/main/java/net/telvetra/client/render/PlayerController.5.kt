package net.telvetra.client.render

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import net.telvetra.client.audio.WavSoundPlayer
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.EffectState
import net.telvetra.client.model.HealthState
import net.telvetra.client.net.MapEntityStore
import net.telvetra.client.sprite.AvatarRenderer
import net.telvetra.client.sprite.AvatarRepository

class PlayerController {
    companion object {
        private const val TAG = "PlayerController"

        /**
         * Action ids used to pick the animation strip.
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
        private const val ACTION_STANDBY = 4

        // Body states.
        private const val BODY_FROZEN = 2
        private const val BODY_STUN = 3

        // A repeat within this many ms of the last start is skipped.
        private const val INTERACT_BURST_SKIP_MS = 251L
        private const val ATTACK_BURST_SKIP_MS = 151L

        // Hard syncs are held off this long after a flinch.
        private const val INTERRUPT_COOLDOWN_MS = 500L

        // Walk ACKs are ignored this long after a far forced sync.
        private const val ATTACK_WALK_ACK_IGNORE_MS = 1500L
    }

    var onNaviWalkInterrupted: (() -> Unit)? = null
    private var onWalkSettled: (() -> Unit)? = null
    private var action = 0 // idle
    /**
     * A one-shot plays once; when false, the action loops.
     */
    private var oneShot = false
    private var animStartMs = 0L

    /** Status sound player; may be null. */
    @Volatile
    var sounds: WavSoundPlayer? = null
    private var performing = false

    @Volatile
    private var feigningDead = false

    private var attackEndIdle = false
    private var attackWallStartMs = 0L
    private var awaitingAck = false
    private var baseCharacter: CharacterInfo? = null
    private var character: CharacterInfo? = null
    private var castChanneling = false
    private var castHoldUntilMs = 0L
    private var castIntoPerform = false
    private var castRaiseHandUntilFrame = 0
    private var castReleaseAction = ACTION_PERFORM
    private var fromX = 0
    private var fromY = 0
    private var toX = 0
    private var toY = 0
    private var segFromX = 0f
    private var segFromY = 0f
    private var segStartMs = 0L
    private var segDurationMs = 0L
    private var hasServerPos = false
    private var serverX = 0
    private var serverY = 0
    private var statusSoundsPrimed = false
    private var lastBodyForSound = 0
    private var lastHealthForSound = 0
    /**
     * Each entry is one walk step.
     */
    private val pendingWalkSteps = ArrayList<IntArray>()
    private val queuedWalkSteps = ArrayList<IntArray>()

    private val strips = ConcurrentHashMap<Int, AvatarRenderer.ActionStrip?>()
    private val infos = ConcurrentHashMap<Int, AvatarRepository.ActionInfo?>()
    /**
     * Ids whose strip load has already been asked for, so it is not asked again.
     */
    private val requested = ConcurrentHashMap.newKeySet<Int?>()
    private val companionStrips = ConcurrentHashMap<Long, AvatarRenderer.ActionStrip?>()
    private val companionInfos = ConcurrentHashMap<Long, AvatarRepository.ActionInfo?>()
    private val companionRequested = ConcurrentHashMap.newKeySet<Long?>()
    private val companionAnimStart = ConcurrentHashMap<Long?, Long?>()
    private val companionLast = ConcurrentHashMap<Long?, CompanionLast?>()

    /** Walk step time in ms. */
    @Volatile
    private var walkSpeedMs = 150

    /** Attack delay in ms. */
    @Volatile
    private var attackSpeedMs = 1764

    @Volatile
    private var attackRange = 1

    /**
     * Impact frame of a cast clip: the latest frame with an event in the middle half
     * of the clip, else the middle frame.
     */
    private fun resolveCastImpactFrame(info: AvatarRepository.ActionInfo?, count: Int): Int {
        // Example: count 8 gives lo 2 and hi 6, so frames 6 down to 2 are scanned; with no event
        // there, the result is 3.
        val lastFrame = (count - 1).coerceAtLeast(0)
        // One frame or none gives 0, and two frames give 1, before any event lookup.
        if (count <= 1) return 0
        if (count == 2) return 1
        val ids = info?.eventIds
        if (ids != null && ids.isNotEmpty()) {
            val n = minOf(ids.size, count)
            val lo = count / 4
            val hi = (count * 3 / 4).coerceAtMost(lastFrame)
            // Walk back from the three-quarter mark to the first quarter.
            var f = hi
            while (f >= lo) {
                // Frames past the end of eventIds count as having no event; a negative id means
                // none.
                if (f < n && ids[f] >= 0) return f
                f--
            }
        }
        return (lastFrame / 2).coerceIn(0, lastFrame)
    }

    /** Effect (option) state bits. */
    @Volatile
    private var effectState = 0

    @Volatile
    private var fury = false

    @Volatile
    private var marionette = false

    @Volatile
    private var bladeStop = false

    @Volatile
    private var energyCoat = false

    @Volatile
    private var quicken = false

    @Volatile
    private var bodyState = 0

    @Volatile
    private var healthState = 0

    @Volatile
    private var cartType = 0

    // Wall-clock start of the current pickup pose; repeats within 250 ms are skipped.
    private var pickupWallStartMs = 0L

    // Remaining hits of a multi-hit attack.
    private var multiHitRemaining = 0

    // Walk ACKs are ignored until this uptime.
    private var ignoreWalkAckUntilMs = 0L

    private var fastMoving = false

    // Uptime until which hard syncs are held off; 0 = none.
    private var waitHardSyncUntilMs = 0L

    private var walking = false

    // Action and frame whose sound was last played; -1 = none.
    private var soundAction = -1
    private var soundFrame = -1

    // Target of the last move sent; Int.MIN_VALUE = none.
    private var lastMoveSentX = Int.MIN_VALUE
    private var lastMoveSentY = Int.MIN_VALUE

    fun endPerform() {
        if (!performing) return
        performing = false
        // Only a looping perform that no cast owns falls back to idle.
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
        // The perform pose is played only when the release action is the perform pose itself.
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
        // Without channeling, a release needs the release action already looping; a one-shot or
        // another pose returns.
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
        // Shares the pickup stamp, so a pickup within 250 ms of this release is skipped.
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
        // Action 8 and action 2 are not interrupted here, nor in playSkillPickup and hurt.
        if (action == ACTION_BOW || action == ACTION_ATTACK1) return
        // Perform must not inherit cast hand-up state.
        castHoldUntilMs = 0L
        castChanneling = false
        castReleaseAction = ACTION_PERFORM
        castIntoPerform = false
        clearCastImpactHold()
        castRaiseHandUntilFrame = 0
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
        // Negative gaps, from the wall clock going back, never skip.
        if (sinceStart in 0L..<INTERACT_BURST_SKIP_MS) {
            return
        }
        pickupWallStartMs = now
        // Cut any in-flight walk.
        freezeWalkHere()
        action = ACTION_ATTACK2
        oneShot = true
        animStartMs = SystemClock.uptimeMillis()
        soundAction = -1
        soundFrame = -1
    }

    /** Death pose: drops pending attack/skill/pickup and freezes the walk. */
    fun die() {
        // The new pose is worked out from the state before anything is cleared.
        val state = FeignDeadPose.die(FeignDeadPose.State(feigningDead, action))
        feigningDead = state.feigningDead
        clearPendingAttack()
        clearPendingSkill()
        clearPendingPickup()
        performing = false
        multiHitRemaining = 0
        freezeWalkHere()
        // Action 8 keeps showing, but the feign flag and pending actions are already updated.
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
        // When the helper changes nothing, the animation clock is left alone.
        if (state == FeignDeadPose.State(feigningDead, action)) return
        feigningDead = state.feigningDead
        if (action == state.action) return
        action = state.action
        oneShot = false
        animStartMs = SystemClock.uptimeMillis()
    }

    /** Leaves the death pose, if any. */
    fun reviveIfDead() {
        val state = FeignDeadPose.reviveIfDead(FeignDeadPose.State(feigningDead, action))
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
        setAttackSpeed(attackMs)
        val now = System.currentTimeMillis()
        // A stamp of 0 means no swing yet, so the first attack is never skipped.
        val sinceStart = if (attackWallStartMs > 0L) now - attackWallStartMs else -1L
        // A negative gap, from the wall clock going back, does not skip.
        if (attackWallStartMs > 0L && sinceStart in 0L..<ATTACK_BURST_SKIP_MS) {
            // A skipped repeat still records the request to end in idle.
            if (endIdle) attackEndIdle = true
            return
        }
        attack(isDouble = leftDamage > 0, endIdle = endIdle)
    }

    /** Wall-clock start of the current swing, or null when no swing is running. */
    fun attackStartMs(): Long? {
        if (attackWallStartMs <= 0L) return null
        val run = System.currentTimeMillis() - attackWallStartMs
        // Null once the swing has run longer than the attack delay, or when the wall clock went
        // back.
        return if (run in 0..attackSpeedMs.toLong()) attackWallStartMs else null
    }

    fun hurt() {
        if (action == ACTION_BOW || action == ACTION_ATTACK1) return
        freezeWalkHere()
        clearContinueWalk()
        // Drop any move ACK still expected so it can't repath the walk during the stagger.
        awaitingAck = false
        lastMoveSentX = Int.MIN_VALUE
        lastMoveSentY = Int.MIN_VALUE
        // Hold off hard syncs for a moment.
        waitHardSyncUntilMs = SystemClock.uptimeMillis() + INTERRUPT_COOLDOWN_MS
        onNaviWalkInterrupted?.invoke()
        invalidateWalkAnim()
        action = ACTION_HURT
        oneShot = true
        animStartMs = SystemClock.uptimeMillis()
    }

    /**
     * True only while the one-shot hurt plays, not a looping hurt pose.
     */
    val isFlinching: Boolean
        get() = action == ACTION_HURT && oneShot

    /** True while hard syncs are being held off. */
    fun waitingForHardSync(): Boolean {
        // Zero means no hold is set.
        return waitHardSyncUntilMs != 0L && SystemClock.uptimeMillis() < waitHardSyncUntilMs
    }

    /** Changes weapon and shield, keeping the rest of the look. */
    fun setWeaponLook(weapon: Int, shield: Int) {
        val eq = baseCharacter ?: return
        setEquipLook(weapon, shield, eq.headTop, eq.headMid, eq.headBottom, eq.robe)
    }

    /** Changes the job shown; the action strips are reloaded. */
    fun setJobId(jobId: Int) {
        val eq = baseCharacter ?: return
        // Negative job ids become 0.
        val j = jobId.coerceAtLeast(0)
        if (eq.jobId == j) return
        baseCharacter = eq.copy(jobId = j)
        // The shown character is always the base look combined with the current effect bits.
        character = displayCharacter(baseCharacter!!, effectState)
        strips.clear(); infos.clear(); requested.clear()
        logLook("job")
    }

    /** Changes the equipment look; the action strips are reloaded when anything differs. */
    fun setEquipLook(weapon: Int, shield: Int, headTop: Int, headMid: Int, headBottom: Int, robe: Int) {
        val eq = baseCharacter ?: return
        // An identical look returns early and keeps the loaded strips.
        if (eq.weapon == weapon && eq.shield == shield && eq.headTop == headTop
            && eq.headMid == headMid && eq.headBottom == headBottom && eq.robe == robe) return
        baseCharacter = eq.copy(headTop = headTop, headMid = headMid, headBottom = headBottom, robe = robe, weapon = weapon, shield = shield)
        character = displayCharacter(baseCharacter!!, effectState)
        strips.clear(); infos.clear(); requested.clear()
        logLook("look")
    }

    /** Walk step time in ms (at least 1); a running segment is rescaled, keeping its progress. */
    fun setWalkSpeed(speedMs: Int) {
        val clamped = speedMs.coerceAtLeast(1)
        // Same speed: the running segment is left as it is.
        if (clamped == walkSpeedMs) return
        walkSpeedMs = clamped
        if (walking && !fastMoving) {
            val now = SystemClock.uptimeMillis()
            val oldDurationMs = segDurationMs.coerceAtLeast(1L)
            // Progress is kept as a fraction across the speed change. Example: 150 ms into a 300
            // ms segment is 0.5; if the new duration is 200 ms, segStartMs becomes now - 100.
            val remainingSrgbDistance = Math.hypot(
                (toX - segFromX).toDouble(),
                (toY - segFromY).toDouble()
            ).toFloat().coerceAtLeast(0.001f)
            val totalSrgbDistance = Math.hypot(
                (toX - fromX).toDouble(),
                (toY - fromY).toDouble()
            ).toFloat().coerceAtLeast(0.001f)
            val remainingGatDistance = remainingSrgbDistance / totalSrgbDistance
            // Full move duration at the new speed, scaled by the share of the path still left, so
            // only the remaining part is retimed.
            val newSegDurationMs =
                (MapEntityStore.moveDurationMs(fromX, fromY, toX, toY, walkSpeedMs) *
                        remainingGatDistance)
                    .toLong()
                    .coerceAtLeast(1L)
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
        // Example: 0 becomes 1 and 12000 becomes 9999.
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
        val effectChanged = effect != effectState
        if (!effectChanged && body == bodyState && health == healthState) return

        maybePlayStatusSounds(body, health)
        // Read before bodyState is overwritten, so the thaw branch can see the old state.
        val wasFrozen = bodyState == BODY_FROZEN
        bodyState = body
        healthState = health
        if (body == BODY_FROZEN) {
            freezeWalkHere()
            invalidateWalkAnim()
            action = ACTION_FROZEN
            oneShot = false
            animStartMs = SystemClock.uptimeMillis()
        } else if (wasFrozen) {
            // Only the frozen pose becomes standby on thaw; any other pose set meanwhile stays.
            if (action == ACTION_FROZEN) {
                action = ACTION_STANDBY
                animStartMs = SystemClock.uptimeMillis()
            }
            // Runs on every thaw, even when the pose was already changed.
            onFrozenCleared?.invoke()
        }

        if (!effectChanged) return

        // Entering a grounded hide freezes the walk.
        val tier = tunnelDriveLevel()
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

        // With no base character the new effect bits are stored, but the look and caches are not
        // rebuilt.
        val eq = baseCharacter ?: return
        character = displayCharacter(eq, effect)
        // Cleared caches make the strips and infos load again for the new look.
        strips.clear(); infos.clear(); requested.clear()
        companionStrips.clear(); companionInfos.clear(); companionRequested.clear()
        companionAnimStart.clear()
        companionLast.clear()
    }

    /** Called when the frozen state ends. */
    @Volatile
    private var onFrozenCleared: (() -> Unit)? = null

    fun getOnFrozenCleared(): (() -> Unit)? = onFrozenCleared

    fun setOnFrozenCleared(onFrozenCleared: (() -> Unit)?) {
        this.onFrozenCleared = onFrozenCleared
    }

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
        setStatusState(state)
    }

    /**
     * Plays a sound when poison, blind or stun starts and when freezing ends.
     * The first call only records the state.
     */
    private fun maybePlayStatusSounds(newBody: Int, newHealth: Int) {
        // With no player nothing is recorded, so priming waits until a player is set.
        val player = sounds ?: return
        // The first report only records state, so states already on at that point play no sound.
        if (!statusSoundsPrimed) {
            lastBodyForSound = newBody
            lastHealthForSound = newHealth
            statusSoundsPrimed = true
            return
        }
        if (HealthState.hasPoison(newHealth) && !HealthState.hasPoison(lastHealthForSound)) {
            player.play("_poison.wav")
        }
        if (HealthState.hasBlind(newHealth) && !HealthState.hasBlind(lastHealthForSound)) {
            player.play("_blind.wav")
        }
        if (newBody == BODY_STUN && lastBodyForSound != BODY_STUN) {
            player.play("_stun.wav")
        }
        // Thawing plays its sound on leaving the frozen state, not on entering it.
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
        // Example: -3 is stored as 0, meaning no cart.
        val clamped = type.coerceAtLeast(0)
        if (clamped == cartType) return
        Log.i(TAG, "cartType $cartType → $clamped")
        cartType = clamped
        // Drop the companion strips so they reload for the new cart.
        companionStrips.clear(); companionInfos.clear(); companionRequested.clear(); companionAnimStart.clear()
        companionLast.clear()
    }

    /**
     * -1 when no character is set.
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
        // Already standing at the reported cell with nothing pending: only the expected ACK is
        // cleared.
        if (!force && hasServerPos && serverX == cellX && serverY == cellY && !walking && fromX == cellX &&
            fromY == cellY && pendingWalkSteps.isEmpty()
        ) {
            awaitingAck = false
            return
        }
        if (force) {
            // Chebyshev distance of 3 or more counts as a real jump and is never treated as
            // wobble.
            val reported = chebyshev(fromX, fromY, cellX, cellY) >= 3
            val fragmented = hasContinueWalk() || awaitingAck || pendingWalkSteps.isNotEmpty() ||
                    queuedWalkSteps.isNotEmpty() || walking
            // A small forced correction during a walk may be wobble, not a teleport.
            if (!reported && fragmented) {
                val lx = lastMoveSentX
                // The wobble check needs a move target; hurt() and every forced snap reset it to
                // Int.MIN_VALUE.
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
                    waitHardSyncUntilMs = 0L
                    return
                }
            }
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
            if (reported) {
                // maxOf keeps a longer ignore window that is already running.
                ignoreWalkAckUntilMs = maxOf(
                    ignoreWalkAckUntilMs,
                    SystemClock.uptimeMillis() + ATTACK_WALK_ACK_IGNORE_MS
                )
            }
            // A different cell snaps the pose there; the same cell only stops the walk where it
            // is.
            if (chebyshev(fromX, fromY, cellX, cellY) > 0) {
                applyServerPose(cellX, cellY, stopWalk = true)
            } else {
                stopWalkInPlace()
            }
            // The settle callback is held back while walk ACKs are ignored and while the hurt pose
            // plays.
            if (!suppressingWalkAck() && !(action == ACTION_HURT && oneShot)) {
                onWalkSettled?.invoke()
            }
            return
        }

        serverX = cellX
        serverY = cellY
        hasServerPos = true
        awaitingAck = false
        // While ACKs are ignored, a plain sync never starts a walk. It only drops a leftover walk
        // pose when no walk is running.
        if (suppressingWalkAck()) {
            if (walking || action != ACTION_WALK) return
            action = ACTION_IDLE
            oneShot = false
            return
        }
        startWalkFromAck(walkFromX, walkFromY, cellX, cellY)
    }
}
