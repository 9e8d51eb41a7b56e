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

// The locally controlled player character: walking, attacks, skills, pickup, follow and its sprite state.
class PlayerController(private val avatars: AvatarRepository) {

    private class Frozen(val cellX: Float, val cellY: Float, val pos: FloatArray)

    companion object {
        private const val ACK_TIMEOUT_MS = 750L
        private const val ATTACK_MERGE_MS = 150L
        const val CAST_IMPACT_HOLD_MS = 500
        /**
         * Diagonal steps cost 14 against 10 for cardinal ones, roughly the √2 ratio in whole
         * numbers.
         */
        private const val CLEARANCE_CARDINAL_COST = 10
        private const val CLEARANCE_DIAG_COST = 14
        private const val DEFAULT_ATTACK_SPEED = 300
        private const val DEFAULT_DELAY = 120.0f
        const val DEFAULT_WALK_SPEED = 150
        private const val DIR_HOLD_DOT = 0.75f
        private const val FOLLOW_TICK_MS = 500L
        private const val FORCE_WARP_MIN_CELLS = 3
        private const val HURT_HARD_SYNC_WAIT_MS = 500L
        private const val JOYSTICK_LOOKAHEAD = 2
        private const val JOYSTICK_RELEASE_ACK_SUPPRESS_MS = 350L
        private const val LOCAL_OWNER_ID = 0L
        private const val MAP_CHANGE_WALK_QUIET_MS = 1500L
        const val MAX_WALK_STEPS = 14
        private const val PATH_VISIT_LIMIT = 4096
        private const val PERFORM_DELAY_MS = 250.0f
        private const val PERFORM_FRAME0 = 1
        private const val PERFORM_LENGTH = 3
        private const val PICKUP_MERGE_MS = 250L
        private const val PICKUP_RANGE = 2.0f
        private const val PREFETCH_REMAINING = 3
        const val RAISE_HAND_FRAMES = 2
        const val ROUTE_STEP = 10
        private const val SERVER_SYNC_ATTACK_WAIT_MS = 400L
        private const val SERVER_WALK_MAX_CELLS = 4
        private const val VECTOR_EPS = 0.0001f
        private const val WALK_CYCLE_KEEP_MS = 1000L
        private const val WALK_DELAY_REF_SPEED = 150.0f
        private const val WALK_END_ATTACK_DELAY_MS = 50L
        private val WALL_DIST_WEIGHT = intArrayOf(0, 60, 50, 20, 10, 0)
        private val LOCAL_MONK_JOBS = setOf(15, 4016, 4038, 4070, 4077, 4106, 4125, 4139, 4127, 4166, 4179, 4342)
        private val LOCAL_GUNSLINGER_JOBS = setOf(24, 4211, 4215, 4224, 4228)
        // (dx, dy) pairs of the eight neighbour steps, cardinals first.
        private val STEP_DIRS = intArrayOf(1, 0, -1, 0, 0, 1, 0, -1, 1, 1, 1, -1, -1, 1, -1, -1)
    }

    private var ackDrivenWalk = false
    private var action = 0
    private var animStartMs = 0L
    private var attackEndIdle = false
    private var attackWallStartMs = 0L
    private var awaitingAck = false
    private var bareHandSwingStart = 0L
    private var baseCharacter: CharacterInfo? = null
    @Volatile private var bladeStop = false
    @Volatile private var bodyState = 0
    @Volatile private var cartType = 0
    private var castChanneling = false
    private var castHoldUntilMs = 0L
    private var castImpactHoldMs = 0
    private var castImpactHoldUntilMs = 0L
    private var castIntoPerform = false
    private var castRaiseHandUntilFrame = 0
    var cellX = 0f; private set
    var cellY = 0f; private set
    private var character: CharacterInfo? = null
    @Volatile private var effectState = 0
    @Volatile private var energyCoat = false
    private var entityDir = 0
    private var fastMoveTrail = false
    private var fastMoving = false
    @Volatile private var feigningDead = false
    private var followLastTickMs = 0L
    /**
     * 0 means no follow target.
     */
    @Volatile var followTargetId = 0L
        private set
    private var fromX = 0
    private var fromY = 0
    private var frozen: Frozen? = null
    @Volatile private var fury = false
    private var hasPendingSegFrom = false
    private var hasServerPos = false
    @Volatile private var healthState = 0
    private var ignoreWalkAckUntilMs = 0L
    private var joystickActive = false
    private var lastBodyForSound = 0
    @Volatile var lastCombatTargetId: Long = 0L
        private set
    private var lastHealthForSound = 0
    private var lastWalkCycleMs = 0L
    @Volatile private var marionette = false
    private var moveSentAtMs = 0L
    private var multiHitForceDual = false
    private var multiHitNextMs = 0L
    private var multiHitRemaining = 0
    @Volatile var onAttack: ((Long, Boolean) -> Unit)? = null // (targetGid, normalAttack)
    var onCastImpact: (() -> Unit)? = null
    @Volatile var onFace: ((Int) -> Unit)? = null
    // Fired once when frozen ends.
    @Volatile var onFrozenCleared: (() -> Unit)? = null
    @Volatile var onMove: ((Int, Int) -> Unit)? = null // (x, y)
    var onNaviContinue: (() -> Boolean)? = null
    var onNaviWalkInterrupted: (() -> Unit)? = null
    @Volatile var onPickup: ((Long) -> Unit)? = null // (item object id)
    @Volatile var onUseSkill: ((Int, Int, Long) -> Unit)? = null // (skillId, level, targetGid)
    @Volatile var onUseSkillToGround: ((Int, Int, Int, Int) -> Unit)? = null // (skill, level, x, y)
    var onUserInitiatedMove: (() -> Unit)? = null
    var onWalkSettled: (() -> Unit)? = null
    private var oneShot = false
    @Volatile private var ownShopOpen = false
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
    private var preserveFastDir = false
    @Volatile private var quicken = false
    @Volatile var resolveFollowCell: ((Long) -> Pair<Int, Int>?)? = null
    var resolveSkillLevel: ((Int) -> Int)? = null // host highest active level; 0 means unlearned
    private var segFromX = 0f
    private var segFromY = 0f
    private var segStartMs = 0L
    private var serverX = 0
    private var serverY = 0
    @Volatile var sounds: WavSoundPlayer? = null
    private var statusSoundsPrimed = false
    private var suppressJoystickAckUntilMs = 0L
    private var toX = 0
    private var toY = 0
    var uiBlocksWalk: (() -> Boolean)? = null
    private var waitHardSyncUntilMs = 0L
    private var walkAnimStartMs = 0L
    private var walkAnimValid = false
    private var walking = false
    private var world: MapWorld? = null

    /**
     * One daemon worker, so queued sprite loads run one at a time and never keep the process alive
     * on exit.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "avatar-anim").apply { isDaemon = true }
    }
    private val path = ArrayDeque<IntArray>()
    /**
     * -1 means no walk speed is saved.
     */
    private var savedWalkSpeedForFast = -1
    private var multiHitIntervalMs = 200L
    private var soundAction = -1
    private var soundFrame = -1
    /**
     * Int.MIN_VALUE sentinels mean "none". No map cell takes that value.
     */
    private var lastMoveSentX = Int.MIN_VALUE
    private var lastMoveSentY = Int.MIN_VALUE
    private var continueWalkX = Int.MIN_VALUE
    private var continueWalkY = Int.MIN_VALUE
    private val pendingWalkSteps = ArrayList<IntArray>()
    private val queuedWalkSteps = ArrayList<IntArray>()
    private var queuedWalkDestX = Int.MIN_VALUE
    private var queuedWalkDestY = Int.MIN_VALUE
    private var lastJoystickDir = -1
    private var lastJoystickDestX = Int.MIN_VALUE
    private var lastJoystickDestY = Int.MIN_VALUE
    @Volatile private var walkSpeedMs = DEFAULT_WALK_SPEED
    @Volatile private var attackSpeedMs = DEFAULT_ATTACK_SPEED
    @Volatile private var attackRange = 1
    private var pendingAttackPreferNormal = true
    private var preferNormalAttack = true
    private var pendingSkillRange = 1
    private var pendingSkillFireRange = 1
    private var segDurationMs = 150L
    private val cartTrail = CompanionLayout.CartTrail()
    private val strips = ConcurrentHashMap<Int, AvatarRenderer.ActionStrip>()
    private val infos = ConcurrentHashMap<Int, AvatarRepository.ActionInfo>()
    /**
     * Concurrent sets, since the avatar-anim thread and the caller's thread may both touch them.
     */
    private val requested: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()
    private var seenAssetVersion = -1
    private val companionStrips = ConcurrentHashMap<Long, AvatarRenderer.ActionStrip>()
    private val companionInfos = ConcurrentHashMap<Long, AvatarRepository.ActionInfo>()
    private val companionRequested: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    private val companionAnimStart = ConcurrentHashMap<Long, Long>()
    private val companionLast = ConcurrentHashMap<Long, CompanionLast>()
    private var castReleaseAction = 12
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

    val facingDir: Int get() = entityDir

    val weaponLook: Int get() = baseCharacter?.weapon ?: 0

    fun attachedWorld(): MapWorld? = world

    // Binds the controller to a world and character and resets all walking, animation and status state.
    fun attach(world: MapWorld, character: CharacterInfo, cellX: Int, cellY: Int) {
        this.world = world
        // The raw character is kept apart from the displayed copy. weaponLook reads this one.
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
        // Status sounds must be primed again, so statuses already active on the new character do
        // not replay their sounds.
        statusSoundsPrimed = false
        this.character = displayCharacter(character, 0)
        // Cached sprite strips belong to the previous look.
        strips.clear(); infos.clear(); requested.clear()
        // Companion caches are tied to the previous look as well.
        companionStrips.clear(); companionInfos.clear(); companionRequested.clear()
        companionAnimStart.clear(); companionLast.clear()
        cartTrail.active = false
        // Every position the walk uses starts on the attach cell. A stale segment or server cell
        // would make the avatar slide in from the old spot.
        fromX = cellX; fromY = cellY; toX = cellX; toY = cellY
        val fresh = cellX.toFloat()
        val freshY = cellY.toFloat()
        this.cellX = fresh
        this.cellY = freshY
        segFromX = fresh; segFromY = freshY; hasPendingSegFrom = false
        // The attach cell counts as a known server position, with no ack needed.
        serverX = cellX; serverY = cellY; hasServerPos = true
        awaitingAck = false
        clearContinueWalk()
        pendingWalkSteps.clear()
        clearQueuedWalkAck()
        // Int.MIN_VALUE marks that nothing has been sent, so no real cell can match it.
        lastMoveSentX = Int.MIN_VALUE
        lastMoveSentY = Int.MIN_VALUE
        // Walk acks that arrive within MAP_CHANGE_WALK_QUIET_MS of attaching may still describe
        // the old map, so they are ignored until this uptime.
        ignoreWalkAckUntilMs = SystemClock.uptimeMillis() + MAP_CHANGE_WALK_QUIET_MS
        path.clear()
        walking = false
        frozen = null
        lastWalkCycleMs = 0L
        invalidateWalkAnim()
        // Resets to the idle action facing direction 0, with no one-shot pending.
        action = 0; entityDir = 0; oneShot = false; attackEndIdle = false
        animStartMs = SystemClock.uptimeMillis()
        stopFollow()
        logLook("attach")
    }

    // Stops the avatar on a map change and ignores walk acks for a short quiet period.
    fun haltForMapChange() {
        path.clear(); awaitingAck = false; clearContinueWalk()
        pendingWalkSteps.clear(); clearQueuedWalkAck()
        lastMoveSentX = Int.MIN_VALUE; lastMoveSentY = Int.MIN_VALUE
        // Same quiet window as attach, so acks for steps sent on the previous map are dropped.
        ignoreWalkAckUntilMs = SystemClock.uptimeMillis() + MAP_CHANGE_WALK_QUIET_MS
        walking = false
        frozen = null
        hasPendingSegFrom = false
        lastWalkCycleMs = 0L
        invalidateWalkAnim()
        // Walk animation falls back to idle.
        if (action == 1) { action = 0; oneShot = false }
    }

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
        // Unlike a map change, the walk-cycle time is stamped with now rather than zeroed, and the
        // idle animation restarts from this moment.
        if (action == 1) {
            lastWalkCycleMs = SystemClock.uptimeMillis()
            action = 0
            oneShot = false
            animStartMs = lastWalkCycleMs
        }
    }

    /**
     * Zero means no quiet window. Otherwise acks are suppressed while uptime is before the
     * deadline, e.g. attach at 10000 ignores acks until 11500.
     */
    private fun suppressingWalkAck(): Boolean =
            ignoreWalkAckUntilMs != 0L &&
                    SystemClock.uptimeMillis() < ignoreWalkAckUntilMs

    /**
     * Ends the quiet window early, letting the next walk ack through at once.
     */
    fun clearMapChangeWalkQuiet() {
        ignoreWalkAckUntilMs = 0L
    }

    fun startFollow(targetId: Long) {
        // 0 is the "not following" value, so it cannot be a target.
        if (targetId == 0L) return
        followTargetId = targetId
        // A zeroed last tick leaves no timing from an earlier target. The forced first tick then
        // moves toward the new target at once.
        followLastTickMs = 0L
        // Following also makes the target the current combat focus.
        focusTarget(targetId)
        tickFollow(SystemClock.uptimeMillis(), true)
    }

    fun stopFollow() {
        followTargetId = 0L
        followLastTickMs = 0L
    }

    // Returns true when following was started, false when it was stopped.
    fun toggleFollow(targetId: Long): Boolean {
        // Passing the current target stops following. Any other id switches to it. With no target
        // set, passing 0 also lands here and returns false.
        if (followTargetId == targetId) {
            stopFollow()
            return false
        }
        startFollow(targetId)
        return true
    }

    /**
     * With no follow active this is true for 0.
     */
    fun isFollowing(targetId: Long): Boolean = followTargetId == targetId
}
