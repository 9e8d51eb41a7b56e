/*
 * Renders a map with the player and nearby actors through OpenGL ES 2, and turns touches into
 * camera moves, walking, picking and skill casts. While the view is resumed, a main-thread
 * Choreographer callback asks each attached controller for its sprites. It writes them into one of
 * two alternating billboard buffers, queues that buffer and its count to the GL thread, then
 * requests a render. Touch handling tracks one- and two-finger gestures in shared fields. Camera
 * drags write straight to the renderer and leave a fling velocity that decays each frame. Taps and
 * long presses pick on the GL thread through queueEvent, then post the chosen action back to the
 * main thread through the main-looper handler.
 */
package net.telvetra.client.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import net.telvetra.client.audio.MapAmbientController
import net.telvetra.client.model.ActorObjectType
import net.telvetra.client.model.MapActor
import net.telvetra.client.net.EmotionPackets
import net.telvetra.client.net.SkillFxEvent
import net.telvetra.client.net.VendingPackets
import net.telvetra.client.sprite.NpcSprites
import net.telvetra.client.ui.WalkStickDetector
import net.telvetra.client.world.MapWorld

/**
 * OpenGL ES 2 view for the map and avatar. Touch drives the camera (orbit/pitch/zoom) and [PlayerController];
 * a Choreographer callback builds the per-frame billboard list through [beginNearby]/[pushBb]
 * (persistent [MapRenderer.EntityBillboard] slots) and hands it to the GL thread.
 */
class MapGlView(context: Context) : GLSurfaceView(context) {
    /**
     * Gesture thresholds and the pinch-versus-orbit helpers. The helpers take all input as
     * arguments and read no view state, so they can be called in isolation.
     */
    companion object {
        private const val TAG = "MapGlView"
        /**
         * Longest press, in ms from ACTION_DOWN, that ACTION_UP still treats as a tap; the finger
         * must also have stayed under tapSlop.
         */
        private const val TAP_MS = 300L
        /**
         * Delay before the longPress runnable fires. It is cancelled by movement past tapSlop, a
         * second finger, a walk stick, a HUD block, cancel or lift.
         */
        private const val LONG_PRESS_MS = 500L
        /** Yaw change for a full-width horizontal drag. */
        private val YAW_TURN_RAD = 5.0265484f
        /**
         * Pitch swept by a full-height vertical move before gain; pitchSpanRad picks the portrait
         * value whenever height exceeds width.
         */
        private val PITCH_SPAN_LANDSCAPE_RAD = Math.toRadians(40.0).toFloat()
        private val PITCH_SPAN_PORTRAIT_RAD = Math.toRadians(52.0).toFloat()
        /** Pitch gain multiplier per orientation. */
        private const val PITCH_GAIN_LANDSCAPE = 3.5f
        /**
         * The two-finger handler multiplies whichever gain applies by 1.5 when vertical midpoint
         * motion dominates.
         */
        private const val PITCH_GAIN_PORTRAIT = 4.5f
        /** Below this finger span, ignore pinch. */
        private const val PINCH_MIN_SPAN = 24f
        /**
         * Exponent in pinchZoomTarget; because it is below 1, each zoom step is smaller than the
         * raw span ratio.
         */
        private const val PINCH_ZOOM_SENSITIVITY = 0.7f
        /**
         * Vertical midpoint motion above this fraction of horizontal motion boosts pitch gain. For
         * example, dmx 10 and dmy 5 boost because 5 > 4.5.
         */
        private const val PITCH_DOMINANCE_RATIO = 0.45f
        /**
         * The span must change by more than this many px before pinch zoom applies. The faster
         * finger must also travel more than this for an anchored swipe.
         */
        private const val PINCH_MIN_DELTA = 2f
        /**
         * Gain for the pitch added when the vertical gap between the two fingers changes.
         */
        private const val PINCH_VERT_SPREAD_GAIN = 2.5f
        /**
         * Weight of the new sample in the filtYaw low-pass; 0.72 keeps 28% of the previous
         * filtered step.
         */
        private const val ORBIT_SMOOTH = 0.72f
        /**
         * Exponential decay rate of fling velocity per second; velocity halves in about 0.107 s
         * (ln 2 / 6.5).
         */
        private const val INERTIA_DAMP = 6.5f
        /**
         * When both velocities fall below this (rad/s), the fling ends and both are zeroed.
         */
        private const val INERTIA_STOP = 0.08f
        /**
         * Ceiling on the combined fling speed at release; larger vectors are scaled down with
         * their direction kept.
         */
        private const val INERTIA_MAX_RAD_S = 8.0f
        /**
         * A release speed below this (rad/s) gets no fling at all.
         */
        private const val INERTIA_MIN_FLING = 0.6f
        /** The slower finger moving at most this fraction of the faster one counts as an anchored swipe. */
        private const val ANCHOR_MOVE_RATIO = 0.4f
        /**
         * Two-finger pinch only when the span change beats planar motion. When [move0]/[move1] are supplied,
         * ignore zoom if one finger is fixed and the other swipes far more (anchored swipe).
         */
        internal fun shouldApplyPinchZoom(
            lastSpan: Float,
            currentSpan: Float,
            midDeltaPx: Float,
            move0: Float = 0f,
            move1: Float = 0f,
        ): Boolean = when {
            // Spans at or below the minimum, with the fingers nearly together, never zoom, whether
            // it is the previous or the current span.
            lastSpan <= PINCH_MIN_SPAN || currentSpan <= PINCH_MIN_SPAN -> false
            // Span jitter of 2 px or less never zooms.
            abs(currentSpan - lastSpan) <= PINCH_MIN_DELTA -> false
            // With the default moves of 0 the faster finger has not passed PINCH_MIN_DELTA, so
            // this is false and callers without per-finger data skip the check.
            isAnchoredSwipe(move0, move1) -> false
            else -> abs(currentSpan - lastSpan) > midDeltaPx * PINCH_VS_ORBIT
        }

        /**
         * One finger static, other swiping — not a two-finger zoom.
         * Fires whenever the swiping finger moved at least 2.5x as far as the resting one.
         */
        internal fun isAnchoredSwipe(move0: Float, move1: Float): Boolean {
            // Order-free: the slower and faster finger travels are sorted before comparing.
            val lo = min(move0, move1)
            val hi = max(move0, move1)
            // Example: moves 1 and 30 give 30 > 2 and 1 ≤ 12, so this is an anchored swipe. Moves
            // 10 and 20 fail because 10 > 8.
            return hi > PINCH_MIN_DELTA && lo <= hi * ANCHOR_MOVE_RATIO
        }
        /**
         * The span change must exceed midpoint travel times this. A span going 300→320 with 10 px
         * midpoint motion zooms (20 > 11.5); with 20 px of motion it does not (20 < 23).
         */
        private const val PINCH_VS_ORBIT = 1.15f

        /** Span-ratio zoom; the ^0.7 exponent softens each zoom step. */
        internal fun pinchZoomTarget(currentDistance: Float, lastSpan: Float, currentSpan: Float): Float =
            currentDistance * (lastSpan / currentSpan).pow(PINCH_ZOOM_SENSITIVITY)
    }

    /**
     * Set by setWorld and setWorldAwaitReady before the GL queue runs, so the frame callback can
     * bind navigation markers to the new world at once.
     */
    @Volatile private var activeWorld: MapWorld? = null

    /**
     * Optional; when set and holding markers, each frame turns the markers into ground decals.
     */
    @Volatile private var navigationGround: NavigationGroundController? = null

    /**
     * Owned by this view. Some renderer fields are set directly from the main thread, while GL
     * resources are changed through queueEvent.
     */
    private val renderer = MapRenderer()
    /**
     * Destination for results of GL-thread picking, so callbacks and controller calls run on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Source of player movement. While null, player updates are skipped and taps are ignored.
     */
    private var controller: PlayerController? = null
    private var entityController: EntityController? = null
    /**
     * Fired each frame with the controller's cell and facing, after update and before its output
     * is applied.
     */
    var onPlayerTick: ((cellX: Float, cellY: Float, facing: Int) -> Unit)? = null
    /** Dispatch id + title + GID + screen anchor. */
    var onEntityContextMenu: ((aid: Long, name: String, guildId: Long, anchorX: Float, anchorY: Float) -> Unit)? = null
    /**
     * Raised for a picked PC, an untalkable kind 4 companion owner, long-press targets, and right
     * before an auto-attack on other actors.
     */
    var onInspectEntity: ((aid: Long) -> Unit)? = null
    /**
     * Raised for actors that pass isTalkableNpc, including owners of chat balloons and kind 4
     * companions.
     */
    var onTalkNpc: ((aid: Long) -> Unit)? = null
    /**
     * Each cast path clears the pending skill fields before posting, so one arming yields at most
     * one cast callback.
     */
    var onTargetSkillCast: ((skillId: Int, level: Int, targetAid: Long) -> Unit)? = null
    var onGroundSkillCast: ((skillId: Int, level: Int, cellX: Int, cellY: Int) -> Unit)? = null
    /**
     * Opened on a double tap of a kind 6 companion whose owner has a shop kind.
     */
    var onOpenPlayerShop: ((ownerAid: Long, kind: VendingPackets.ShopKind) -> Unit)? = null
    /**
     * Opened on a double tap of a kind 8 companion whose room sign reports a positive maxCount.
     */
    var onOpenChatRoom: ((ownerAid: Long, roomId: Long, isPrivate: Boolean, title: String) -> Unit)? = null
    /** Resolves the trap unit on a cell for trap-targeted skills. */
    var resolveTrapUnitAt: ((Int, Int) -> Long?)? = null
    /**
     * Walk stick lifecycle: Begin once when WalkStickDetector engages, Move for each later
     * one-finger move, and End from endWalkStick on lift, cancel, a new pointer or a HUD block.
     */
    var onWalkStickBegin: ((anchorX: Float, anchorY: Float) -> Unit)? = null
    var onWalkStickMove: ((fingerX: Float, fingerY: Float) -> Unit)? = null
    var onWalkStickEnd: (() -> Unit)? = null

    /**
     * Invoked by a quick vertical swipe: true for a downward swipe, false for an upward one.
     */
    var onSitStand: ((sit: Boolean) -> Unit)? = null
    /**
     * While it returns true, every touch is swallowed and any gesture in progress is reset.
     */
    var hudBlocksTouch: (() -> Boolean)? = null
    /**
     * Queried per owner id; true hides that owner's falcon companion billboards for this frame.
     */
    var isFalconDiving: ((ownerAid: Long) -> Boolean)? = null

    /**
     * Poll hooks drain pending events into the matching FX controller each frame; a hook is
     * skipped while its controller is null.
     */
    var pollCombatHits: (() -> List<CombatFxController.CombatHit>)? = null
    var pollSkillFxEvents: (() -> List<SkillFxEvent>)? = null
    var syncSkillUnits: (() -> Unit)? = null
    var pollDialogEvents: (() -> List<Pair<Long, String>>)? = null
    var pollEmotionEvents: (() -> List<EmotionPackets.Notify>)? = null

    /**
     * Id-set providers synced into SkillFxController each frame while it and a world exist.
     */
    var ruwachAids: (() -> Set<Long>)? = null

    /** Aids with active Energy Coat. */
    var energyCoatAids: (() -> Set<Long>)? = null

    var furyAids: (() -> Set<Long>)? = null

    var frozenAids: (() -> Set<Long>)? = null

    /** Aids with active Sight. */
    var sightAids: (() -> Set<Long>)? = null

    /**
     * Both ids of the pair count as the local player for picking, targeting and overlay anchoring;
     * only first is used as the self-cast target and the lock-on local id.
     */
    var localIds: (() -> Pair<Long, Long>)? = null
    /**
     * Supplies the local life bar, drawn above the player unless the player alpha is below 0.02.
     */
    var localLife: (() -> EntityLifeBars.Snapshot?)? = null
    /**
     * Last tapped room balloon and the time of that tap, compared by isRoomBalloonDoubleTap; read
     * and written only inside GL-thread pick code.
     */
    private var lastRoomBalloonHitId: Long = 0L
    private var lastRoomBalloonTapAtMs: Long = 0L

    /** Double buffer of billboard slots; one is written while the GL thread reads the other. */
    private val nearbyBufA = ArrayList<MapRenderer.EntityBillboard>(128)
    /**
     * Both lists only grow; pushBb recycles their slots instead of clearing them.
     */
    private val nearbyBufB = ArrayList<MapRenderer.EntityBillboard>(128)
    /**
     * Which buffer beginNearby hands out next; it flips on every call.
     */
    private var nearbyWriteA = true
    /**
     * Slots written in the current frame; entries past this count may hold data from an earlier,
     * larger frame.
     */
    private var nearbyWriteCount = 0

    /** Reused every frame. */
    private val warpEffectScratch = ArrayList<MapRenderer.WarpEffect>(16)
    /**
     * Cleared and refilled each frame, then handed to setNavigationGroundDecals.
     */
    private val naviDecalScratch = ArrayList<MapRenderer.NaviGroundDecal>(64)
    /**
     * Receives worldPos output for one marker at a time.
     */
    private val worldPosScratch = FloatArray(3)
    /**
     * Skill armed and waiting for a tap. pickAndMove reads and clears it on the GL thread, hence
     * volatile.
     */
    @Volatile var pendingTargetSkill: PendingTargetSkill? = null
    @Volatile var pendingGroundSkill: PendingGroundSkill? = null
    /**
     * allowSelf lets the local player be the target. trapTarget resolves a trap unit from the
     * tapped cell. allowDead makes only dying actors valid targets.
     */
    data class PendingTargetSkill(
        val skillId: Int,
        val level: Int,
        val allowSelf: Boolean = false,
        val trapTarget: Boolean = false,
        val allowDead: Boolean = false,
    )

    /**
     * Cast on the tapped cell, or on the cell of a tapped PC-like or attackable actor.
     */
    data class PendingGroundSkill(val skillId: Int, val level: Int)

    /**
     * Passed to Level99AuraController.sync each frame unless effects are OFF; null yields an empty
     * candidate list.
     */
    var level99AuraCandidates: (() -> List<Level99AuraController.Candidate>)? = null

    /**
     * Lets doFrame drop a callback that was already dispatched after stopClock, without reposting
     * it.
     */
    private var running = false

    private var groundItemController: GroundItemController? = null
    private var combatFx: CombatFxController? = null
    private var skillFx: SkillFxController? = null
    private var strFx: StrFxController? = null
    private var warpFx: WarpFxController? = null
    private var level99Aura: Level99AuraController? = null
    private var entityDialog: EntityDialogController? = null
    private var emotionFx: EmotionFxController? = null
    private var lockOnFx: LockOnFxController? = null
    private var shopSigns: EntityShopSignController? = null
    private var chatRooms: EntityChatRoomController? = null
    private var ambientController: MapAmbientController? = null
    /**
     * Last player body bitmap queued to the GL thread; an identity comparison against it avoids
     * re-queuing the same frame.
     */
    private var lastBitmap: Bitmap? = null
    /**
     * NaN means nothing is known, and NaN never equals a new pad, so the next player frame is
     * always uploaded.
     */
    private var lastFootPad = Float.NaN
    /**
     * Touch thresholds scale with density; at density 3, the 12 dp tap slop is 36 px.
     */
    private val density = resources.displayMetrics.density
    private val tapSlop = 12f * density
    /**
     * Minimum vertical travel for the sit/stand swipe.
     */
    private val swipeMin = 48f * density
    /**
     * Slop handed to WalkStickDetector.shouldEngage.
     */
    private val walkStickSlop = 32f * density
    private var walkStick = false
    private var mode = 0  // 0 none, 1 one-finger, 2 two-finger
    private var downX = 0f; private var downY = 0f
    private var downTime = 0L
    /**
     * Largest distance from the down point seen during this one-finger gesture, not the distance
     * at lift.
     */
    private var maxMove = 0f
    /**
     * Set once the gesture is consumed (second finger, walk stick or long press), so ACTION_UP
     * does not also tap.
     */
    private var gestureHandled = false

    /**
     * Two-finger baseline from the previous event; rememberTwoFinger refreshes it after each
     * handled move, so all deltas are per event.
     */
    private var lastDist = 0f
    private var lastMidX = 0f
    private var lastMidY = 0f
    private var lastMidTime = 0L
    private var lastX = 0f
    private var lastY = 0f
    private var lastOneFingerTime = 0L
    /** |Y0 − Y1| of the two pointers. */
    private var lastVertSpan = 0f
    /** Per-pointer X/Y for [shouldApplyPinchZoom] arbitration. */
    private var lastPtrX0 = 0f
    private var lastPtrY0 = 0f
    private var lastPtrX1 = 0f
    private var lastPtrY1 = 0f
    /**
     * Fling velocities in rad/s, blended toward each drag step's rate and decayed in
     * tickCameraInertia.
     */
    private var yawVel = 0f
    private var pitchVel = 0f
    /** Screen-space orbit smoothing; reset when a two-finger gesture starts. */
    private var filtYaw = 0f

    /**
     * True while two fingers hold the camera; inertia only tracks time then.
     */
    private var cameraGrabbed = false
    /**
     * 0 means no earlier frame time, so the next inertia tick only records the time.
     */
    private var lastInertiaNs = 0L

    /**
     * Shared with the renderer in init; doFrame brackets simulation time with beginSim and endSim.
     */
    val fpsStats = FpsStats()

    /** Per-frame simulation: builds the billboard list and queues it to the GL thread. */
    private val frameCallback = object : Choreographer.FrameCallback {
        // Order matters: body billboards are pushed before the overlay controllers run, because
        // nearbyBody only finds slots already written this frame.
        override fun doFrame(frameTimeNanos: Long) {
            // A callback already posted when stopClock ran ends here without reposting.
            if (!running) return
            fpsStats.beginSim()
            // Takes the buffer that was not queued last frame and resets the slot count.
            val nearby = beginNearby()
            val effectMode = RenderPerf.effectMode
            val effectsOff = effectMode == RenderPerf.EffectMode.OFF
            val effectsMin = effectMode == RenderPerf.EffectMode.MIN
            // Inertia moves the yaw before the controllers read renderer.yaw for this frame.
            tickCameraInertia(frameTimeNanos)
            val ctrl = controller
            if (ctrl != null) {
                // A null output skips every player render update, but the tick callback still
                // fires.
                val out = ctrl.update(SystemClock.uptimeMillis(), renderer.yaw)
                onPlayerTick?.invoke(ctrl.cellX, ctrl.cellY, ctrl.facingDir)
                if (out != null) {
                    renderer.setTarget(out.x, out.y, out.z)
                    renderer.playerAlpha = out.alpha
                    renderer.playerTintR = out.tintR
                    renderer.playerTintG = out.tintG
                    renderer.playerTintB = out.tintB
                    ambientController?.update(out.x, out.y, out.z, System.currentTimeMillis())
                    val bmp = out.bitmap
                    // Upload only when the bitmap object or its foot pad changed. The values are
                    // copied into locals so the GL lambda does not read fields the next frame
                    // rewrites.
                    if (bmp != null && (bmp !== lastBitmap || out.bodyFootPadPx != lastFootPad)) {
                        lastBitmap = bmp
                        lastFootPad = out.bodyFootPadPx
                        val pad = out.bodyFootPadPx
                        val showShadow = out.showShadow
                        queueEvent {
                            renderer.setPlayerFrame(bmp, pad, showShadow)
                        }
                    } else {
                        // For an unchanged frame, only the shadow flag is set, directly on the
                        // renderer.
                        renderer.showPlayerShadow = out.showShadow
                    }
                    renderer.playerShadowScale = out.shadowScale
                    val sfxEnergy = skillFx
                    val localEnergyAids = localIds?.invoke()
                    val outBitmap = out.bitmap
                    // Energy Coat body sampling runs only when effects are neither OFF nor MIN,
                    // and needs the local id pair.
                    if (!effectsOff && !effectsMin && sfxEnergy != null && localEnergyAids != null &&
                        outBitmap != null
                    ) {
                        sfxEnergy.sampleEnergyCoatBody(
                            localEnergyAids.first, out.x, out.y, out.z, outBitmap,
                            out.bodyFootPadPx, ctrl.isWalking, System.currentTimeMillis(), ctrl.isFastMoving,
                        )
                    }
                    val localRouteIds = localIds?.invoke()
                    // The local player counts as diving if either local id is diving; its falcon
                    // companions are then skipped.
                    val localFalconDiving = localRouteIds != null &&
                        (isFalconDiving?.invoke(localRouteIds.first) == true ||
                            isFalconDiving?.invoke(localRouteIds.second) == true)
                    for (src in out.companions) {
                        if (localFalconDiving && CompanionLayout.isFalconCompanion(src.id)) continue
                        pushBb(nearby).fill(
                            id = src.id, x = src.x, y = src.y, z = src.z,
                            bitmap = src.bitmap, bodyFootPadPx = src.bodyFootPadPx,
                            showShadow = src.showShadow, risePx = src.risePx,
                            kind = -1,
                            shadowScale = src.shadowScale,
                        )
                    }
                    // The life bar uses a fixed companion id built from owner 0 and slot 3, drawn
                    // at order 3 with nearest filtering.
                    localLife?.invoke()?.let { life ->
                        if (!(out.alpha < 0.02f)) {
                            EntityLifeBars.bitmap(life)?.let { bar ->
                                pushBb(nearby).fill(
                                    id = CompanionLayout.companionId(0L, 3),
                                    x = out.x, y = out.y, z = out.z, bitmap = bar,
                                    bodyFootPadPx = 0f, showShadow = false, risePx = life.risePx,
                                    kind = -1,
                                    drawOrder = 3, nearestFilter = true,
                                )
                            }
                        }
                    }
                }
            }
            val ec = entityController
            val frameMs = System.currentTimeMillis()
            if (ec != null) {
                // Focus the follow target, else the last combat target, while it is alive.
                var focusId = ctrl?.followTargetId ?: 0L
                if (focusId == 0L) focusId = ctrl?.lastCombatTargetId ?: 0L
                // An id whose actor is gone or dying sets the focus back to 0.
                if (focusId != 0L && ec.actor(focusId).let { it == null || it.dying }) focusId = 0L
                ec.focusTargetId = focusId
                // The cull origin follows the player cell and keeps its last value while no
                // controller is attached.
                ec.cullOriginCellX = ctrl?.cellX ?: ec.cullOriginCellX
                ec.cullOriginCellY = ctrl?.cellY ?: ec.cullOriginCellY
                // Rebuilt each frame, so it always reads the current skillFx field.
                ec.isCasting = { aid -> skillFx?.isCasting(aid) == true }
                for (eb in ec.update(frameMs, renderer.yaw)) {
                    // Falcon companions are hidden while their owner dives.
                    if (CompanionLayout.isFalconCompanion(eb.id)) {
                        val owner = CompanionLayout.companionOwnerId(eb.id)
                        if (isFalconDiving?.invoke(owner) == true) continue
                    }
                    // UI overlays whose drawOrder is 0 are raised to 10; text overlays are
                    // squashed to half width.
                    val uiOverlay = CompanionLayout.isUiOverlay(eb.id)
                    val textOverlay = CompanionLayout.isTextOverlay(eb.id)
                    val ebBitmap = eb.bitmap
                    // Body sampling applies only to billboards with an objectType of 0 or more and
                    // a bitmap, at full effect mode.
                    if (!effectsOff && !effectsMin && eb.objectType >= 0 && ebBitmap != null) {
                        skillFx?.sampleEnergyCoatBody(
                            eb.id, eb.x, eb.y, eb.z, ebBitmap,
                            eb.bodyFootPadPx, eb.walking, frameMs, eb.fastMoving,
                        )
                    }
                    pushBb(nearby).fill(
                        id = eb.id, x = eb.x, y = eb.y, z = eb.z,
                        bitmap = eb.bitmap, bodyFootPadPx = eb.bodyFootPadPx,
                        showShadow = eb.showShadow, risePx = eb.risePx,
                        alpha = eb.alpha,
                        squashX = if (textOverlay) 0.5f else 1f,
                        centered = eb.centered, kind = eb.objectType,
                        jobId = eb.jobId,
                        shadowScale = eb.shadowScale,
                        drawOrder = if (uiOverlay) eb.drawOrder.takeIf { it != 0 } ?: 10 else eb.drawOrder,
                        nearestFilter = CompanionLayout.isNearestUiOverlay(eb.id) || eb.nearestFilter,
                        tintR = eb.tintR, tintG = eb.tintG, tintB = eb.tintB,
                    )
                }
                // With a warp controller and a world, start times go through warp.startMs;
                // otherwise the anchors' own start times are used.
                val warp = warpFx
                val warpSrc = ec.warpAnchors()
                warpEffectScratch.clear()
                if (warp != null && renderer.world != null) {
                    warp.ensureLoaded()
                    warp.syncStarts(warpSrc, frameMs)
                    renderer.warpRingBitmap = warp.ringBlue
                    renderer.warpPok1Bitmap = warp.pok1
                    for (a in warpSrc) {
                        warpEffectScratch.add(
                            MapRenderer.WarpEffect(a.id, a.x, a.y, a.z, warp.startMs(a.id, a.startMs)),
                        )
                    }
                } else {
                    for (a in warpSrc) {
                        warpEffectScratch.add(MapRenderer.WarpEffect(a.id, a.x, a.y, a.z, a.startMs))
                    }
                }
                // A fresh copy is handed over because the scratch list is cleared and refilled
                // next frame.
                renderer.setWarpEffects(ArrayList(warpEffectScratch))
            } else {
                // Without an entity controller, no warp effects are drawn.
                renderer.setWarpEffects(emptyList())
            }
            // Ground items carry their own additive, filter and tint flags into the slot.
            groundItemController?.let { gic ->
                gic.update(System.currentTimeMillis()).forEach { g ->
                    pushBb(nearby).fill(
                        id = g.id, x = g.x, y = g.y, z = g.z,
                        bitmap = g.bitmap, bodyFootPadPx = g.bodyFootPadPx,
                        showShadow = g.showShadow, risePx = g.risePx,
                        alpha = g.alpha,
                        centered = g.centered, kind = g.objectType,
                        shadowScale = g.shadowScale,
                        nearestFilter = g.nearestFilter,
                        additive = g.additive,
                        tintR = g.tintR, tintG = g.tintG, tintB = g.tintB,
                    )
                }
            }
            // Hits are enqueued before update so new hits can show in the same frame; these
            // billboards draw without depth testing.
            combatFx?.let { cfx ->
                pollCombatHits?.invoke()?.forEach { cfx.enqueue(it) }
                cfx.update(System.currentTimeMillis(), renderer.yaw).forEach { b ->
                    pushBb(nearby).fill(
                        id = b.id, x = b.x, y = b.y, z = b.z,
                        bitmap = b.bitmap, bodyFootPadPx = 0f, showShadow = false,
                        risePx = b.risePx,
                        alpha = b.alpha,
                        squashX = b.scale,
                        squashY = b.scaleY,
                        centered = true, kind = -1,
                        drawOrder = b.drawOrder,
                        additive = b.additive,
                        faceDirX = b.faceDirX, faceDirY = b.faceDirY, faceDirZ = b.faceDirZ,
                        noDepth = true,
                    )
                }
            }
            val sfx = skillFx
            // Skill FX need both the controller and a world; otherwise the else branch clears
            // every skill list.
            if (sfx != null && renderer.world != null) {
                val now = System.currentTimeMillis()
                // Events are handled before ensureLoaded and before the id sets are synced.
                pollSkillFxEvents?.invoke()?.forEach { sfx.handle(it) }
                sfx.ensureLoaded()
                syncSkillUnits?.invoke()
                sightAids?.invoke()?.let { sfx.syncSight(it, now) }
                ruwachAids?.invoke()?.let { sfx.syncRuwach(it, now) }
                frozenAids?.invoke()?.let { sfx.syncFrozen(it) }
                energyCoatAids?.invoke()?.let { sfx.syncEnergyCoat(it) }
                furyAids?.invoke()?.let { sfx.syncFury(it) }
                // Missing cylinder textures fall back to related kinds. Order matters: fire pillar
                // reads the magnum result, sanctuary and guard read heal, defender reads bash, and
                // reflect shield reads begin-spell, so those must be assigned first.
                renderer.skillBashBitmap = sfx.cylinderBitmap(SkillCylinderFx.Kind.BASH)
                renderer.skillMagnumBitmap =
                    sfx.cylinderBitmap(SkillCylinderFx.Kind.MAGNUM)
                        ?: sfx.cylinderBitmap(SkillCylinderFx.Kind.BEGIN_SPELL_FIRE)
                renderer.skillFirePillarBitmap =
                    sfx.cylinderBitmap(SkillCylinderFx.Kind.FIRE_PILLAR) ?: renderer.skillMagnumBitmap
                renderer.skillBeginSpellBitmap = sfx.cylinderBitmap(SkillCylinderFx.Kind.BEGIN_SPELL)
                renderer.skillSafetyWallBitmap =
                    sfx.cylinderBitmap(SkillCylinderFx.Kind.SAFETY_WALL)
                        ?: sfx.cylinderBitmap(SkillCylinderFx.Kind.BEGIN_SPELL_POISON)
                renderer.skillHealBitmap =
                    sfx.cylinderBitmap(SkillCylinderFx.Kind.HEAL)
                        ?: sfx.cylinderBitmap(SkillCylinderFx.Kind.BEGIN_SPELL_WIND)
                renderer.skillSanctuaryBitmap =
                    sfx.cylinderBitmap(SkillCylinderFx.Kind.SANCTUARY) ?: renderer.skillHealBitmap
                renderer.skillGuardBitmap =
                    sfx.cylinderBitmap(SkillCylinderFx.Kind.GUARD) ?: renderer.skillHealBitmap
                renderer.skillDefenderBitmap =
                    sfx.cylinderBitmap(SkillCylinderFx.Kind.DEFENDER) ?: renderer.skillBashBitmap
                renderer.skillReflectShieldBitmap =
                    sfx.cylinderBitmap(SkillCylinderFx.Kind.REFLECT_SHIELD) ?: renderer.skillBeginSpellBitmap
                renderer.skillPortalBitmap =
                    sfx.cylinderBitmap(SkillCylinderFx.Kind.PORTAL)
                        ?: sfx.cylinderBitmap(SkillCylinderFx.Kind.READY_PORTAL)
                renderer.skillPortalAlphaBitmap = sfx.portalAlphaBitmap()
                // With effects OFF, lock-on decals are still drawn; only the pulse and tile lists
                // are emptied.
                if (effectsOff) {
                    // Skip building pulse lists every frame when effects are off.
                    renderer.setSkillCylinders(emptyList())
                    renderer.setSongTiles(emptyList())
                    renderer.setLandProtectorTiles(emptyList())
                    renderer.setQuadHorns(emptyList())
                    renderer.setLockOns(sfx.lockOnDecals(now))
                    renderer.setResurrectionRings(emptyList())
                } else {
                    renderer.setSkillCylinders(sfx.cylinderPulses(now))
                    renderer.setSongTiles(sfx.songFlatTiles())
                    renderer.landProtectorBitmap = sfx.landProtectorBitmap()
                    renderer.setLandProtectorTiles(sfx.landProtectorTiles(now))
                    renderer.setQuadHorns(sfx.quadHornPulses(now))
                    renderer.skillIceHornBitmap = sfx.iceHornBitmap()
                    renderer.skillStoneHornBitmap = sfx.stoneHornBitmap()
                    renderer.setLockOns(sfx.lockOnDecals(now))
                    renderer.setResurrectionRings(sfx.resurrectionRingDecals(now))
                }
                // One fill shared by every skill billboard list; ids of companion kind 7 are drawn
                // uncentered with nearest filtering.
                fun appendSkillBbs(src: List<CombatFxController.Billboard>) {
                    for (b in src) {
                        val isCompanionFx = CompanionLayout.companionKind(b.id) == 7
                        pushBb(nearby).fill(
                            id = b.id, x = b.x, y = b.y, z = b.z,
                            bitmap = b.bitmap, bodyFootPadPx = 0f, showShadow = false,
                            risePx = b.risePx, alpha = b.alpha, squashX = b.scale, squashY = b.scaleY,
                            centered = if (isCompanionFx) false else b.centered,
                            kind = -1,
                            drawOrder = b.drawOrder,
                            nearestFilter = isCompanionFx, additive = b.additive,
                            tintR = b.tintR, tintG = b.tintG, tintB = b.tintB,
                            faceDirX = b.faceDirX, faceDirY = b.faceDirY, faceDirZ = b.faceDirZ,
                        )
                    }
                }
                // Cast bars, appended after this block, show in every effect mode. Prime charge,
                // song hovers and Energy Coat ghosts also need MIN to be off.
                if (!effectsOff) {
                    appendSkillBbs(sfx.updateBillboards(now))
                    appendSkillBbs(sfx.sightBillboards(now))
                    appendSkillBbs(sfx.ruwachBillboards(now))
                    if (!effectsMin) appendSkillBbs(sfx.primeChargeBillboards(now))
                    appendSkillBbs(sfx.frozenBillboards(now))
                    appendSkillBbs(sfx.devotionBillboards(now))
                }
                appendSkillBbs(sfx.castBarBillboards(now))
                if (!effectsOff) {
                    appendSkillBbs(sfx.spiritBillboards(now))
                }
                if (!effectsOff && !effectsMin) {
                    // Hover draws whose texture has no bitmap are skipped.
                    for (hv in sfx.songHoverDraws(now)) {
                        val hvBitmap = sfx.songHoverBitmap(hv.texture) ?: continue
                        pushBb(nearby).fill(
                            id = hv.id, x = hv.x, y = hv.y, z = hv.z,
                            bitmap = hvBitmap, bodyFootPadPx = 0f, showShadow = false,
                            risePx = 0f, alpha = hv.alpha, squashX = hv.scale,
                            centered = true, kind = -1, drawOrder = -2,
                            tintR = hv.tintR, tintG = hv.tintG, tintB = hv.tintB,
                        )
                    }
                }
                // Energy Coat body ghosts go through the sprite pipeline.
                if (!effectsOff && !effectsMin) {
                    // Ghosts use a fixed blue tint and cast no shadow.
                    for (ep in sfx.energyCoatGhosts(now)) {
                        pushBb(nearby).fill(
                            id = ep.id, x = ep.x, y = ep.y, z = ep.z,
                            bitmap = ep.bitmap, bodyFootPadPx = ep.bodyFootPadPx, showShadow = false,
                            alpha = ep.alpha, kind = -1,
                            drawOrder = ep.drawOrder,
                            tintR = 0.55f, tintG = 0.75f, tintB = 1.0f,
                        )
                    }
                }
            } else {
                // Clears every list so nothing stale stays drawn when skill FX are detached or no
                // world is set.
                renderer.setSkillCylinders(emptyList())
                renderer.setSongTiles(emptyList())
                renderer.setLandProtectorTiles(emptyList())
                renderer.setQuadHorns(emptyList())
                renderer.setLockOns(emptyList())
                renderer.setResurrectionRings(emptyList())
            }
            // Marker world is the first non-null of: the navigation controller's own world, the
            // last set world, the player controller's world, the renderer's world.
            val nav = navigationGround
            val navWorld = nav?.world
                ?: activeWorld
                ?: controller?.attachedWorld()
                ?: renderer.world
            if (nav != null && nav.markers.isNotEmpty()) {
                if (navWorld == null) {
                    renderer.setNavigationGroundDecals(emptyList())
                } else {
                    // Binds lazily when markers exist before any world was bound.
                    if (nav.world == null) {
                        nav.bindWorld(navWorld)
                    }
                    naviDecalScratch.clear()
                    val markers = nav.markers
                    // Destination markers are excluded from the chase count that sizes and fades
                    // the chase sequence.
                    val chaseCount = markers.count { !it.isDest }
                    val navMs = SystemClock.uptimeMillis()
                    var chaseI = 0
                    for (marker in markers) {
                        navWorld.worldPos(marker.cellX, marker.cellY, worldPosScratch)
                        // Destination markers all use index 0 with base 5.8, and chase markers
                        // take consecutive indices with base 5.2. For example, [chase, chase,
                        // dest] gives indices 0, 1, 0 with chaseCount 2.
                        val idx = if (marker.isDest) 0 else chaseI
                        val base = if (marker.isDest) 5.8f else 5.2f
                        naviDecalScratch.add(
                            MapRenderer.NaviGroundDecal(
                                worldPosScratch[0],
                                worldPosScratch[1],
                                worldPosScratch[2],
                                NavigationGroundFx.chaseSize(idx, chaseCount, marker.isDest, navMs, base),
                                nav.bitmapFor(marker),
                                NavigationGroundFx.chaseAlpha(idx, chaseCount, marker.isDest, navMs),
                            ),
                        )
                        if (!marker.isDest) chaseI++
                    }
                    renderer.setNavigationGroundDecals(naviDecalScratch)
                }
            } else {
                renderer.setNavigationGroundDecals(emptyList())
            }
            val lv99 = level99Aura
            // Auras need effects not OFF and a world. Bitmaps are replaced only when the
            // controller has them, so earlier ones stay otherwise.
            if (!effectsOff && renderer.world != null) {
                if (lv99 != null) {
                    val nowMs = System.currentTimeMillis()
                    val auras = lv99.sync(
                        level99AuraCandidates?.invoke().orEmpty(),
                        nowMs,
                    )
                    lv99.ringBlue?.let { renderer.auraRingBitmap = it }
                    lv99.pikapika2?.let { renderer.auraPikapikaBitmap = it }
                    lv99.whitelight?.let { renderer.auraWhitelightBitmap = it }
                    renderer.setLevel99Auras(auras)
                } else {
                    renderer.setLevel99Auras(emptyList())
                }
            } else {
                renderer.setLevel99Auras(emptyList())
            }
            // Non-hat layers go to the renderer. Hat layers become billboards unless their bitmap
            // is recycled or effects are OFF or MIN. Without an STR controller, the layers are
            // cleared.
            strFx?.let { str ->
                val opaqueLayers = str.update(System.currentTimeMillis())
                val rendered = ArrayList<StrFxController.LayerDraw>(opaqueLayers.size)
                opaqueLayers.forEach { draw ->
                    if (!draw.isHat) {
                        rendered.add(draw)
                        return@forEach
                    }
                    val hat = draw.bitmap
                    if (hat.isRecycled) return@forEach
                    if (effectsOff) return@forEach
                    if (effectsMin) return@forEach
                    // The width source is the spread between the smallest and largest value in xy.
                    var minUp = draw.xy[0]
                    var maxUp = draw.xy[0]
                    draw.xy.forEach { v ->
                        if (v < minUp) minUp = v
                        if (v > maxUp) maxUp = v
                    }
                    val nativeUvSpan = maxUp - minUp
                    // Texture names containing tenta or smoke get their own floors and clamps.
                    val isTentacle = draw.texName.contains("tenta", ignoreCase = true)
                    val isSmoke = draw.texName.contains("smoke", ignoreCase = true)
                    val uvSpan = when {
                        isTentacle -> nativeUvSpan.coerceAtLeast(48f)
                        isSmoke -> nativeUvSpan.coerceAtLeast(96f)
                        else -> nativeUvSpan.coerceAtLeast(2f)
                    }
                    // Example: spread 64 on a 128 px bitmap gives 0.5, inside 0.04..2.0, so the
                    // squash is 0.425. A smoke layer with spread 40 is floored to 96, gives 0.75,
                    // clamps to 0.70 and ends at 0.595.
                    val worldWidth = uvSpan / hat.width.coerceAtLeast(1)
                    val worldClampMin = when {
                        isTentacle -> 0.20f
                        isSmoke -> 0.48f
                        else -> 0.04f
                    }
                    val worldClampMax = if (isSmoke) 0.70f else 2.0f
                    val normalizedWidth = worldWidth.coerceIn(worldClampMin, worldClampMax)
                    val hatSquashScale = 0.85f
                    // Tentacle and renderBefore layers are depth tested at drawOrder -8; the rest
                    // draw at 6 without depth.
                    val hasOwnDepth = isTentacle || draw.renderBefore
                    val fxOpaqueDraw = !hasOwnDepth
                    // Smoke is always additive; other layers are additive only for dstBlend 7 or
                    // 2.
                    val hatAdditive = isSmoke || draw.dstBlend == 7 || draw.dstBlend == 2
                    // Smoke alpha is floored at 0.85, and tentacles are drawn fully opaque below.
                    val hatMinAlpha = if (isSmoke) draw.colorA.coerceAtLeast(0.85f) else draw.colorA
                    pushBb(nearby).fill(
                        id = draw.id, x = draw.x, y = draw.y, z = draw.z,
                        bitmap = hat,
                        bodyFootPadPx = 0f, showShadow = false, risePx = -draw.offsetY,
                        offsetX = draw.offsetX,
                        alpha = if (isTentacle) 1f else hatMinAlpha,
                        squashX = normalizedWidth * hatSquashScale,
                        centered = true, kind = -1,
                        drawOrder = if (hasOwnDepth) -8 else 6,
                        additive = hatAdditive,
                        tintR = draw.colorR, tintG = draw.colorG, tintB = draw.colorB,
                        noDepth = fxOpaqueDraw,
                    )
                }
                renderer.setStrLayers(rendered)
            } ?: renderer.setStrLayers(emptyList())
            // Emotion, lock-on, dialog, shop and chat overlays share one anchoring scheme. Local
            // ids anchor to the player controller and its last uploaded frame; others anchor to
            // the entity controller and the body billboard already written this frame.
            emotionFx?.let { emo ->
                val emoMs = System.currentTimeMillis()
                pollEmotionEvents?.invoke()?.forEach { emo.enqueue(it.aid, it.type, emoMs) }
                val frameLocalIds = localIds?.invoke()
                val frameLocalBitmap = lastBitmap
                // A NaN pad, meaning nothing has been uploaded yet, counts as 0.
                val frameLocalPad = lastFootPad.takeIf { !it.isNaN() } ?: 0f
                fun nativeRisePx(aid: Long): Float {
                    return if (frameLocalIds != null && (aid == frameLocalIds.first || aid == frameLocalIds.second)) {
                        CompanionLayout.falconRisePx(frameLocalBitmap?.height?.toFloat() ?: 0f, frameLocalPad)
                    } else {
                        // An actor with no body slot this frame gets a rise computed from height 0
                        // and pad 0.
                        val body = nearbyBody(nearby, aid)
                        CompanionLayout.falconRisePx(body?.bitmap?.height?.toFloat() ?: 0f, body?.bodyFootPadPx ?: 0f)
                    }
                }
                val liveAnchor = { aid: Long ->
                    when {
                        frameLocalIds != null && (aid == frameLocalIds.first || aid == frameLocalIds.second) ->
                            ctrl?.worldPos()
                        else -> ec?.worldPos(aid)
                    }
                }
                // Emotions draw at order 8, below lock-on (9) and the text balloons (10).
                emo.update(emoMs, liveAnchor, ::nativeRisePx).forEach { b ->
                    pushBb(nearby).fill(
                        id = b.id, x = b.x, y = b.y, z = b.z,
                        bitmap = b.bitmap, bodyFootPadPx = b.bodyFootPadPx, showShadow = false,
                        risePx = b.risePx,
                        kind = -1, drawOrder = 8,
                    )
                }
            }
            val lfx = lockOnFx
            // The focus is the follow target, else the entity controller's focus set earlier this
            // frame.
            if (lfx != null && ec != null) {
                val lockMs = System.currentTimeMillis()
                val followId = ctrl?.followTargetId ?: 0L
                val frameLocalIds = localIds?.invoke()
                // Only the first local id is passed as the local actor.
                lfx.localAid = frameLocalIds?.first ?: 0L
                lfx.focusAid = if (followId == 0L) ec.focusTargetId else followId
                val frameLocalBitmap = lastBitmap
                val frameLocalPad = lastFootPad.takeIf { !it.isNaN() } ?: 0f
                fun nativeRisePx(aid: Long): Float {
                    return if (frameLocalIds != null && (aid == frameLocalIds.first || aid == frameLocalIds.second)) {
                        CompanionLayout.falconRisePx(frameLocalBitmap?.height?.toFloat() ?: 0f, frameLocalPad)
                    } else {
                        val body = nearbyBody(nearby, aid)
                        CompanionLayout.falconRisePx(body?.bitmap?.height?.toFloat() ?: 0f, body?.bodyFootPadPx ?: 0f)
                    }
                }
                val liveAnchor = { aid: Long ->
                    if (frameLocalIds != null && (aid == frameLocalIds.first || aid == frameLocalIds.second))
                        ctrl?.worldPos()
                    else ec.worldPos(aid)
                }
                // Gives the lock-on controller the current actor state for each id.
                val liveActor = { aid: Long -> ec.actor(aid) }
                lfx.update(lockMs, liveAnchor, ::nativeRisePx, liveActor).forEach { b ->
                    pushBb(nearby).fill(
                        id = b.id, x = b.x, y = b.y, z = b.z,
                        bitmap = b.bitmap, bodyFootPadPx = b.bodyFootPadPx, showShadow = false,
                        risePx = b.risePx,
                        kind = -1, drawOrder = 9,
                    )
                }
            }
            entityDialog?.let { dlg ->
                val dlgMs = System.currentTimeMillis()
                // Dialog events are enqueued with this frame's time before update.
                pollDialogEvents?.invoke()?.forEach { dlg.enqueue(it.first, it.second, dlgMs) }
                val frameLocalIds = localIds?.invoke()
                val frameLocalBitmap = lastBitmap
                val frameLocalPad = lastFootPad.takeIf { !it.isNaN() } ?: 0f
                fun nativeRisePx(aid: Long): Float {
                    return if (frameLocalIds != null && (aid == frameLocalIds.first || aid == frameLocalIds.second)) {
                        CompanionLayout.falconRisePx(frameLocalBitmap?.height?.toFloat() ?: 0f, frameLocalPad)
                    } else {
                        val body = nearbyBody(nearby, aid)
                        CompanionLayout.falconRisePx(body?.bitmap?.height?.toFloat() ?: 0f, body?.bodyFootPadPx ?: 0f)
                    }
                }
                val liveAnchor = { aid: Long ->
                    when {
                        frameLocalIds != null && (aid == frameLocalIds.first || aid == frameLocalIds.second) ->
                            ctrl?.worldPos()
                        else -> ec?.worldPos(aid)
                    }
                }
                // Dialog text is squashed to half width and uses linear filtering.
                dlg.update(dlgMs, liveAnchor, ::nativeRisePx).forEach { b ->
                    pushBb(nearby).fill(
                        id = b.id, x = b.x, y = b.y, z = b.z,
                        bitmap = b.bitmap, bodyFootPadPx = 0f, showShadow = false, risePx = b.risePx,
                        squashX = 0.5f, kind = -1, drawOrder = 10, nearestFilter = false,
                    )
                }
            }
            // Shop signs and chat balloons use kind 0 instead of -1, with the same anchoring as
            // the other overlays.
            shopSigns?.let { shop ->
                val frameLocalIds = localIds?.invoke()
                val frameLocalBitmap = lastBitmap
                val frameLocalPad = lastFootPad.takeIf { !it.isNaN() } ?: 0f
                fun nativeRisePx(aid: Long): Float {
                    return if (frameLocalIds != null && (aid == frameLocalIds.first || aid == frameLocalIds.second)) {
                        CompanionLayout.falconRisePx(frameLocalBitmap?.height?.toFloat() ?: 0f, frameLocalPad)
                    } else {
                        val body = nearbyBody(nearby, aid)
                        CompanionLayout.falconRisePx(body?.bitmap?.height?.toFloat() ?: 0f, body?.bodyFootPadPx ?: 0f)
                    }
                }
                val liveAnchor = { aid: Long ->
                    when {
                        frameLocalIds != null && (aid == frameLocalIds.first || aid == frameLocalIds.second) ->
                            ctrl?.worldPos()
                        else -> ec?.worldPos(aid)
                    }
                }
                shop.update(liveAnchor, ::nativeRisePx).forEach { b ->
                    pushBb(nearby).fill(
                        id = b.id, x = b.x, y = b.y, z = b.z,
                        bitmap = b.bitmap, bodyFootPadPx = 0f, showShadow = false, risePx = b.risePx,
                        squashX = 0.5f, kind = 0, drawOrder = 10, nearestFilter = false,
                    )
                }
            }
            chatRooms?.let { chat ->
                val frameLocalIds = localIds?.invoke()
                val frameLocalBitmap = lastBitmap
                val frameLocalPad = lastFootPad.takeIf { !it.isNaN() } ?: 0f
                fun nativeRisePx(aid: Long): Float {
                    return if (frameLocalIds != null && (aid == frameLocalIds.first || aid == frameLocalIds.second)) {
                        CompanionLayout.falconRisePx(frameLocalBitmap?.height?.toFloat() ?: 0f, frameLocalPad)
                    } else {
                        val body = nearbyBody(nearby, aid)
                        CompanionLayout.falconRisePx(body?.bitmap?.height?.toFloat() ?: 0f, body?.bodyFootPadPx ?: 0f)
                    }
                }
                val liveAnchor = { aid: Long ->
                    when {
                        frameLocalIds != null && (aid == frameLocalIds.first || aid == frameLocalIds.second) ->
                            ctrl?.worldPos()
                        else -> ec?.worldPos(aid)
                    }
                }
                chat.update(liveAnchor, ::nativeRisePx).forEach { b ->
                    pushBb(nearby).fill(
                        id = b.id, x = b.x, y = b.y, z = b.z,
                        bitmap = b.bitmap, bodyFootPadPx = 0f, showShadow = false, risePx = b.risePx,
                        squashX = 0.5f, kind = 0, drawOrder = 10, nearestFilter = false,
                    )
                }
            }
            // The count is captured now; the GL lambda must not read nearbyWriteCount, which the
            // next frame resets.
            val billboardCount = nearbyWriteCount
            // The buffer object itself is handed over. The next frame writes the other buffer, and
            // this one is reused the frame after.
            queueEvent {
                renderer.setNearbyEntities(nearby, billboardCount)
            }
            fpsStats.endSim(billboardCount)
            // In RENDERMODE_WHEN_DIRTY, this call is what makes the GL thread draw the queued
            // frame.
            requestRender()
            // Reposts for the next vsync; the chain ends only through running and
            // removeFrameCallback.
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    /**
     * GLSurfaceView needs the client version and config chooser before setRenderer starts the GL
     * thread, and the render mode after it.
     */
    init {
        setEGLContextClientVersion(2)
        // The MSAA sample count is read from RenderPerf once, at construction.
        setEGLConfigChooser(MapEglConfigChooser(RenderPerf.msaaSamples))
        holder.setFormat(PixelFormat.OPAQUE)
        renderer.setFpsStats(fpsStats)
        setRenderer(renderer)
        // Frames draw only on requestRender, which the frame callback issues every vsync while
        // running.
        renderMode = RENDERMODE_WHEN_DIRTY
        isFocusable = true
        isFocusableInTouchMode = true
        Log.i(TAG, "MapGlView created")
    }

    /** Swaps the map; renderer work runs on the GL thread. */
    fun setWorld(world: MapWorld, isIndoor: Boolean) {
        // Stored right away so navigation and the frame callback can use the new world before the
        // GL queue runs.
        activeWorld = world
        navigationGround?.bindWorld(world)
        // On the GL thread, old map resources are released before the world is replaced, in that
        // order.
        queueEvent {
            renderer.releaseMapResources()
            renderer.world = world
            renderer.setIndoorMap(isIndoor)
            // Outdoor maps start at the renderer's maximum distance; indoor maps keep the current
            // distance.
            if (!isIndoor) {
                renderer.distance = renderer.distanceMax()
            }
        }
        requestRender()
    }

    /** Like [setWorld], but suspends until the renderer has finished uploading the map. */
    suspend fun setWorldAwaitReady(world: MapWorld, isIndoor: Boolean) {
        activeWorld = world
        navigationGround?.bindWorld(world)
        suspendCancellableCoroutine<Unit> { cont ->
            queueEvent {
                // The hook is installed before the world is assigned, so a later upload completion
                // can resume the caller. The isActive check skips resuming after cancellation.
                renderer.onUploadComplete = { if (cont.isActive) cont.resume(Unit) { } }
                renderer.releaseMapResources()
                renderer.world = world
                renderer.setIndoorMap(isIndoor)
                if (!isIndoor) {
                    renderer.distance = renderer.distanceMax()
                }
                if (!renderer.isUploadPending()) {
                    // Nothing to upload: resume right away.
                    renderer.onUploadComplete = null
                    if (cont.isActive) cont.resume(Unit) { }
                }
            }
            requestRender()
            // Cancellation removes the hook on the GL thread, so a later upload does not touch a
            // finished continuation.
            cont.invokeOnCancellation { queueEvent { renderer.onUploadComplete = null } }
        }
    }

    /** Frees map GPU resources on the GL thread. */
    fun releaseMapResources() {
        queueEvent {
            renderer.releaseMapResources()
        }
    }

    /**
     * Queues the reload, then requests a render so it shows.
     */
    fun reloadModels() {
        queueEvent { renderer.reloadModels() }
        requestRender()
    }

    /** Stages decoded skill-unit batches for the GL thread. */
    fun setSkillUnitModels(batches: List<MapWorld.Batch>, revision: Int) {
        // The revision is passed through unchanged with the batches.
        queueEvent { renderer.setSkillUnitModels(batches, revision) }
    }

    /** Drop all skill-unit model meshes. */
    fun clearSkillUnitModels() {
        queueEvent { renderer.clearSkillUnitModels() }
    }

    /**
     * Set directly on the renderer rather than queued.
     */
    fun setLightmapEnabled(on: Boolean) {
        renderer.lightmapEnabled = on
        requestRender()
    }

    /**
     * Also set directly; each frame with controller output overwrites the target again.
     */
    fun setPlayer(worldX: Float, worldY: Float, worldZ: Float) {
        renderer.setTarget(worldX, worldY, worldZ)
        requestRender()
    }

    /**
     * Recorded as lastBitmap, so the frame callback's identity check will not upload the same
     * object again.
     */
    fun setPlayerBitmap(bmp: Bitmap) {
        lastBitmap = bmp
        queueEvent { renderer.playerBitmap = bmp }
        requestRender()
    }

    /** Drops the player body frame. */
    fun clearPlayerVisual() {
        // A NaN pad forces the next controller frame to upload, even when it reuses an old bitmap.
        lastBitmap = null
        lastFootPad = Float.NaN
        queueEvent { renderer.setPlayerFrame(null, 0f, true) }
        requestRender()
    }

    fun setShadowBitmap(bmp: Bitmap) {
        queueEvent { renderer.shadowBitmap = bmp }
        requestRender()
    }

    /**
     * This and the setters below are plain assignments read on the next frame; null disables that
     * stage.
     */
    fun setController(controller: PlayerController?) {
        this.controller = controller
    }

    /** Current camera orbit yaw. */
    fun cameraYaw(): Float = renderer.yaw

    fun setEntityController(controller: EntityController?) {
        entityController = controller
    }

    fun setGroundItemController(controller: GroundItemController?) {
        groundItemController = controller
    }

    fun setCombatFx(controller: CombatFxController?) {
        combatFx = controller
    }

    /** Skill FX controller; also feeds the renderer's quake offset. */
    fun setSkillFx(controller: SkillFxController?) {
        // The quake provider reads the controller's clock on each call and becomes null when the
        // controller is removed.
        skillFx = controller
        renderer.quakeOffsetProvider =
            controller?.let { sfx -> { sfx.quakeOffset(System.currentTimeMillis()) } }
    }

    /**
     * Navigation assets load as soon as a controller is attached.
     */
    fun setNavigationGround(controller: NavigationGroundController?) {
        navigationGround = controller
        controller?.ensureLoaded()
    }

    fun setStrFx(controller: StrFxController?) {
        strFx = controller
    }

    fun setWarpFx(controller: WarpFxController?) {
        warpFx = controller
    }

    fun setLevel99Aura(controller: Level99AuraController?) {
        level99Aura = controller
    }

    fun setEntityDialog(controller: EntityDialogController?) {
        entityDialog = controller
    }

    fun setEmotionFx(controller: EmotionFxController?) {
        emotionFx = controller
    }

    fun setLockOnFx(controller: LockOnFxController?) {
        lockOnFx = controller
    }

    fun setShopSigns(controller: EntityShopSignController?) {
        shopSigns = controller
    }

    fun setChatRooms(controller: EntityChatRoomController?) {
        chatRooms = controller
    }

    fun setAmbientController(controller: MapAmbientController?) {
        ambientController = controller
    }

    fun reportFpsLine(): String = fpsStats.summaryLine()

    /** Grabs the buffer to fill this frame; the buffers alternate each frame. */
    private fun beginNearby(): ArrayList<MapRenderer.EntityBillboard> {
        // Example: frame 1 writes A, frame 2 writes B, frame 3 writes A again. The GL thread reads
        // the buffer the previous frame queued while this one is filled.
        val buf = if (nearbyWriteA) nearbyBufA else nearbyBufB
        nearbyWriteA = !nearbyWriteA
        nearbyWriteCount = 0
        return buf
    }

    /** Grab the next [MapRenderer.EntityBillboard] slot at [nearbyWriteCount], extending as needed. */
    private fun pushBb(nearby: ArrayList<MapRenderer.EntityBillboard>): MapRenderer.EntityBillboard {
        // Existing slot objects are reused and refilled, and the list grows only when a frame
        // needs more slots than any before. With 5 slots, 7 pushes reuse 5 and add 2.
        return if (nearbyWriteCount < nearby.size) {
            nearby[nearbyWriteCount++]
        } else {
            val b = MapRenderer.EntityBillboard()
            nearby.add(b)
            nearbyWriteCount++
            b
        }
    }

    /** Billboard already written this frame for [aid], if any. */
    private fun nearbyBody(
        nearby: ArrayList<MapRenderer.EntityBillboard>,
        aid: Long,
    ): MapRenderer.EntityBillboard? {
        // Linear scan limited to this frame's slots, returning the first slot with the id.
        for (i in 0 until nearbyWriteCount) {
            val nb = nearby[i]
            if (nb.id == aid) return nb
        }
        return null
    }

    private fun startClock() {
        // Idempotent, so a repeated onResume never starts a second callback chain.
        if (running) return
        running = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    private fun stopClock() {
        // Clears running first, so a callback already dispatched returns without reposting.
        running = false
        Choreographer.getInstance().removeFrameCallback(frameCallback)
    }

    override fun onResume() {
        super.onResume()
        startClock()
    }

    override fun onPause() {
        // The clock stops before the GL thread pauses.
        stopClock()
        super.onPause()
    }

    private val longPress = Runnable {
        // Fires only if there is still one finger, it never moved past tap slop, and the gesture
        // is not consumed.
        if (gestureHandled || maxMove >= tapSlop || mode != 1) return@Runnable
        // Marks the gesture consumed, so the later lift is not taken as a tap.
        gestureHandled = true
        openLongPressAt(downX, downY)
    }

    /**
     * Captures the controllers and local ids on the main thread, picks on the GL thread, then
     * posts the outcome back.
     */
    private fun openLongPressAt(sx: Float, sy: Float) {
        val c0 = controller
        val ec = entityController
        val loc = localIds?.invoke()
        queueEvent {
            // Visible entities are tried first, then hidden NPCs the entity controller marks
            // clickable.
            var aid: Long? = renderer.pickEntity(sx, sy)
            if (aid == null) {
                aid = renderer.pickHiddenNpc(sx, sy, ec?.hiddenClickableActors() ?: emptyList())
            }
            val actor = if (aid != null && ec != null) ec.actor(aid) else null
            // Missing or dying actors produce nothing.
            if (actor == null || actor.dying) return@queueEvent
            // A PC-like actor that matches neither local id counts as remote.
            val remote = if (ActorObjectType.isPcLike(actor.objectType) &&
                (loc == null || (actor.id != loc.first && actor.id != loc.second))
            ) actor else null
            if (remote != null) {
                val remoteId = remote.id
                val remoteForPost = remote
                mainHandler.post {
                    c0?.focusTarget(remoteId)
                    onInspectEntity?.invoke(remoteId)
                    // The context menu opens 120 ms after the inspect. It re-reads the actor for a
                    // non-blank name and a guild, falling back to the earlier snapshot.
                    mainHandler.postDelayed({
                        val refreshed = ec?.actor(remoteId)
                        onEntityContextMenu?.invoke(
                            remoteId,
                            refreshed?.name?.takeIf { it.isNotBlank() } ?: remoteForPost.name,
                            refreshed?.guildId ?: remoteForPost.guildId,
                            sx, sy,
                        )
                    }, 120)
                }
                return@queueEvent
            }
            // Other actors are focused and inspected only if attackable, NPC-like, or non-PC with
            // jobId in 46..999.
            if (!ActorObjectType.isAttackableMob(actor.objectType, actor.jobId) &&
                !ActorObjectType.isNpcLike(actor.objectType) &&
                (actor.jobId !in 46..999 || ActorObjectType.isPcLike(actor.objectType))
            ) {
                return@queueEvent
            }
            val idActor = actor
            mainHandler.post {
                c0?.focusTarget(idActor.id)
                onInspectEntity?.invoke(idActor.id)
            }
        }
    }

    /**
     * Runs each frame before the controllers read the yaw.
     */
    private fun tickCameraInertia(frameTimeNanos: Long) {
        // While grabbed, only the timestamp advances, so a release starts from a fresh time base.
        if (cameraGrabbed) {
            lastInertiaNs = frameTimeNanos
            return
        }
        if (abs(yawVel) < INERTIA_STOP && abs(pitchVel) < INERTIA_STOP) {
            yawVel = 0f
            pitchVel = 0f
            lastInertiaNs = frameTimeNanos
            return
        }
        val last = lastInertiaNs
        // The first tick after a release only records the time and moves nothing.
        if (last == 0L) {
            lastInertiaNs = frameTimeNanos
            return
        }
        // dt is capped at 50 ms, so a long stall moves the camera by at most 0.05 s of velocity.
        val dtSec = ((frameTimeNanos - last).coerceAtLeast(0L) / 1_000_000_000.0).toFloat()
            .coerceIn(0f, 0.05f)
        lastInertiaNs = frameTimeNanos
        if (dtSec <= 0f) return
        renderer.yaw += yawVel * dtSec
        renderer.pitch += pitchVel * dtSec
        renderer.clampCamera()
        // Decay does not depend on frame rate: at 60 fps, exp(-6.5 × 0.0167) ≈ 0.897 per frame.
        val damp = exp(-INERTIA_DAMP * dtSec)
        yawVel *= damp
        pitchVel *= damp
        requestRender()
    }

    /**
     * Also resets the yaw filter, so a new drag does not carry over the last filtered step.
     */
    private fun stopCameraInertia() {
        yawVel = 0f
        pitchVel = 0f
        filtYaw = 0f
    }

    /**
     * Turns a horizontal midpoint delta into yaw, low-pass filters it, applies it, and blends the
     * fling velocity.
     */
    private fun applyYaw(dmx: Float, dtSec: Float) {
        val widthPx = width.coerceAtLeast(1).toFloat()
        val yawLocal = dmx * (YAW_TURN_RAD / widthPx)
        // Example: 100 px on a 1080 px view is 0.465 rad; from a filtYaw of 0, the filtered step
        // is 0.335 rad.
        filtYaw += (yawLocal - filtYaw) * ORBIT_SMOOTH
        // The filtered step stays exactly zero after a reset until any horizontal motion arrives.
        if (filtYaw == 0f) return
        renderer.yaw += filtYaw
        renderer.clampCamera()
        // Velocity moves 45% of the way toward this step's rate; steps with dt of 0.1 ms or less
        // leave it unchanged.
        if (dtSec > 1e-4f) {
            yawVel += (filtYaw / dtSec - yawVel) * 0.45f
        }
    }

    /**
     * Example in landscape, 1080 px high: 10 px × (0.698 / 1080) × 3.5 ≈ 0.0226 rad.
     */
    private fun applyPitch(dmyPx: Float, dtSec: Float, gain: Float = pitchGain()) {
        if (dmyPx == 0f) return
        val heightPx = height.coerceAtLeast(1).toFloat()
        val pitchStep = dmyPx * (pitchSpanRad() / heightPx) * gain
        addPitchRadians(pitchStep, dtSec)
    }

    private fun pitchSpanRad(): Float =
        if (height > width) PITCH_SPAN_PORTRAIT_RAD else PITCH_SPAN_LANDSCAPE_RAD

    private fun pitchGain(): Float =
        if (height > width) PITCH_GAIN_PORTRAIT else PITCH_GAIN_LANDSCAPE

    /**
     * Shared by midpoint pitch and vertical-spread pitch; clamps through the renderer and blends
     * pitch velocity the same way applyYaw does.
     */
    private fun addPitchRadians(pitchStep: Float, dtSec: Float) {
        if (pitchStep == 0f) return
        renderer.pitch += pitchStep
        renderer.clampCamera()
        if (dtSec > 1e-4f) {
            pitchVel += (pitchStep / dtSec - pitchVel) * 0.45f
        }
    }

    /** Ends a camera grab: caps the fling velocity and drops it entirely below the fling threshold. */
    private fun releaseCameraGrab() {
        // Resetting lastInertiaNs to 0 makes the first inertia tick only record time.
        cameraGrabbed = false
        lastInertiaNs = 0L
        // Magnitude is taken before capping, so the fling threshold sees the raw speed. For
        // example, (12, 5) has magnitude 13 and is scaled by 8/13 to about (7.38, 3.08).
        val magnitude = sqrt(yawVel * yawVel + pitchVel * pitchVel)
        if (magnitude > INERTIA_MAX_RAD_S) {
            val capScale = INERTIA_MAX_RAD_S / magnitude
            yawVel *= capScale
            pitchVel *= capScale
        }
        if (magnitude < INERTIA_MIN_FLING) {
            yawVel = 0f
            pitchVel = 0f
        }
    }

    /**
     * Always returns true, so the view keeps receiving the rest of the gesture.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // A HUD block resets the long press, walk stick, mode and grab, then consumes the event.
        if (hudBlocksTouch?.invoke() == true) {
            mainHandler.removeCallbacks(longPress)
            endWalkStick()
            mode = 0
            cameraGrabbed = false
            return true
        }
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!isFocused) requestFocus()
                downX = e.x; downY = e.y; lastX = e.x; lastY = e.y
                downTime = SystemClock.uptimeMillis()
                lastOneFingerTime = e.eventTime
                maxMove = 0f; gestureHandled = false; walkStick = false
                mode = 1
                mainHandler.postDelayed(longPress, LONG_PRESS_MS)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger ends any one-finger gesture and starts the two-finger camera.
                mainHandler.removeCallbacks(longPress)
                endWalkStick()
                rememberTwoFinger(e)
                mode = 2
                cameraGrabbed = true
                stopCameraInertia()
                // Marked consumed, so lifting after a two-finger gesture never taps.
                gestureHandled = true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Down to one finger: release the grab, which may fling, and continue one-finger
                // tracking from the remaining pointer; gestureHandled stays true.
                if (e.pointerCount <= 2) {
                    mode = 1
                    releaseCameraGrab()
                    // Continue with the finger that stays down.
                    val remaining = if (e.actionIndex == 0) 1 else 0
                    // Guards against an index past the pointer count.
                    if (remaining < e.pointerCount) {
                        lastX = e.getX(remaining)
                        lastY = e.getY(remaining)
                        lastOneFingerTime = e.eventTime
                    }
                } else {
                    // With three or more fingers and one lifting, the baseline is refreshed from
                    // pointers 0 and 1.
                    rememberTwoFinger(e)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                mainHandler.removeCallbacks(longPress)
                endWalkStick()
                // Cancel drops all gesture state and any fling.
                mode = 0
                cameraGrabbed = false
                walkStick = false
                stopCameraInertia()
            }
            MotionEvent.ACTION_MOVE -> {
                // Yaw comes from horizontal midpoint motion, pitch from vertical midpoint motion
                // and vertical spread, and zoom from span change only when it dominates.
                if (mode == 2 && e.pointerCount >= 2) {
                    val d = spacing(e)
                    val mx = midX(e); val my = midY(e)
                    val dmx = mx - lastMidX
                    val dmy = my - lastMidY
                    // Event time difference in seconds, floored at 1 ms.
                    val dtSec = ((e.eventTime - lastMidTime).coerceAtLeast(1L)).toFloat() / 1000f
                    applyYaw(dmx, dtSec)
                    val gain = if (abs(dmy) > abs(dmx) * PITCH_DOMINANCE_RATIO) {
                        pitchGain() * 1.5f
                    } else {
                        pitchGain()
                    }
                    applyPitch(dmy, dtSec, gain)
                    // Vertical finger spread also drives pitch.
                    val vertDist = abs(e.getY(0) - e.getY(1))
                    val vDelta = vertDist - lastVertSpan
                    lastVertSpan = vertDist
                    // Changes of 0.5 px or less are ignored. Spreading vertically lowers pitch
                    // because the delta is negated. Strength is the vertical share of the span,
                    // clamped to 0.35..1.
                    if (abs(vDelta) > 0.5f) {
                        val heightPx = height.coerceAtLeast(1).toFloat()
                        val verticalStrength = (vertDist / d.coerceAtLeast(1f))
                            .coerceIn(0.35f, 1f)
                        addPitchRadians(
                            -vDelta * (pitchSpanRad() / heightPx) * PINCH_VERT_SPREAD_GAIN *
                                verticalStrength,
                            dtSec,
                        )
                    }
                    // Each finger's travel since the last event lets anchored swipes be excluded
                    // from zoom.
                    if (shouldApplyPinchZoom(
                            lastDist,
                            d,
                            hypot(dmx, dmy),
                            hypot(e.getX(0) - lastPtrX0, e.getY(0) - lastPtrY0),
                            hypot(e.getX(1) - lastPtrX1, e.getY(1) - lastPtrY1),
                        )
                    ) {
                        // Clamped to 100..distanceMax. Example: distance 400 with span 300→360
                        // gives 400 × (300/360)^0.7 ≈ 352.
                        renderer.distance = pinchZoomTarget(renderer.distance, lastDist, d)
                            .coerceIn(100f, renderer.distanceMax())
                        renderer.clampCamera()
                    }
                    gestureHandled = true
                    rememberTwoFinger(e)
                } else if (mode == 1) {
                    val t = e.eventTime
                    // Tracks the furthest point reached, so moving back toward the start does not
                    // turn the gesture into a tap again.
                    maxMove = maxOf(maxMove, hypot(e.x - downX, e.y - downY))
                    if (maxMove >= tapSlop) mainHandler.removeCallbacks(longPress)
                    // The walk stick engages at most once per gesture, from offset, elapsed time
                    // and slop, and cancels the long press.
                    if (!walkStick &&
                        WalkStickDetector.shouldEngage(
                            e.x - downX,
                            e.y - downY,
                            t - downTime,
                            walkStickSlop,
                        )
                    ) {
                        walkStick = true
                        gestureHandled = true
                        mainHandler.removeCallbacks(longPress)
                        // Begin anchors at the down point, not at the current finger position.
                        onWalkStickBegin?.invoke(downX, downY)
                    }
                    if (walkStick) {
                        onWalkStickMove?.invoke(e.x, e.y)
                        gestureHandled = true
                    }
                    lastX = e.x; lastY = e.y; lastOneFingerTime = t
                }
                requestRender()
            }
            MotionEvent.ACTION_UP -> {
                mainHandler.removeCallbacks(longPress)
                // A tap is under tap slop and 300 ms. Otherwise, a vertical swipe faster than 220
                // ms with more than 48 dp of travel sits when moving down and stands when moving
                // up.
                val dur = SystemClock.uptimeMillis() - downTime
                val dx = e.x - downX
                val dy = e.y - downY
                val move = hypot(dx, dy)
                when {
                    walkStick -> endWalkStick()
                    gestureHandled -> {}   // consumed by 2-finger camera or long-press
                    move < tapSlop && dur < TAP_MS -> pickAndMove(e.x, e.y)
                    dur < 220L && abs(dy) > swipeMin && WalkStickDetector.isVertical(dx, dy) ->
                        onSitStand?.invoke(dy > 0f)
                    else -> {}
                }
                // All gesture state resets on lift.
                mode = 0
                cameraGrabbed = false
                walkStick = false
            }
        }
        return true
    }

    /**
     * No-op without an active walk stick, so End fires at most once per stick.
     */
    private fun endWalkStick() {
        if (!walkStick) return
        walkStick = false
        onWalkStickEnd?.invoke()
    }

    /**
     * Resolves a tap on the GL thread in priority order: self-cast, companion balloons, actors,
     * ground items, then the ground cell. Main-thread effects are posted through mainHandler.
     */
    private fun pickAndMove(sx: Float, sy: Float) {
        val c0 = controller ?: return
        val ec = entityController
        val groundCtl = groundItemController
        val shopCtl = shopSigns
        queueEvent {
            var pickedEntityId: Long? = renderer.pickEntity(sx, sy)
            if (pickedEntityId == null) {
                pickedEntityId = renderer.pickHiddenNpc(sx, sy, ec?.hiddenClickableActors() ?: emptyList())
            }
            // With no entity picked, a tap on the player sprite casts an allowSelf skill on the
            // first local id.
            val selfTargetSkill = pendingTargetSkill
            if (pickedEntityId == null &&
                selfTargetSkill != null &&
                selfTargetSkill.allowSelf
            ) {
                val localForSelf = localIds?.invoke()
                if (localForSelf != null && renderer.hitTestPlayer(sx, sy)) {
                    pendingTargetSkill = null
                    pendingGroundSkill = null
                    mainHandler.post {
                        c0.focusTarget(localForSelf.first)
                        onTargetSkillCast?.invoke(selfTargetSkill.skillId, selfTargetSkill.level, localForSelf.first)
                    }
                    return@queueEvent
                }
            }
            if (pickedEntityId != null) {
                val pickedEntitySnapshot = pickedEntityId
                // Kind 6 companions whose owner has a shop kind: a double tap opens the shop and a
                // single tap walks to the owner. Without a shop kind, the tap falls through.
                if (CompanionLayout.isCompanion(pickedEntitySnapshot) &&
                    CompanionLayout.companionKind(pickedEntitySnapshot) == 6
                ) {
                    val ownerAid = CompanionLayout.companionOwnerId(pickedEntitySnapshot)
                    val kind = shopCtl?.kindOf(ownerAid)
                    if (kind != null) {
                        if (isRoomBalloonDoubleTap(pickedEntitySnapshot)) {
                            mainHandler.post {
                                c0.focusTarget(ownerAid)
                                onOpenPlayerShop?.invoke(ownerAid, kind)
                            }
                        } else {
                            walkToRoomBalloonOwner(c0, ec, ownerAid, sx, sy)
                        }
                        return@queueEvent
                    }
                }
                // Kind 8 companions: a single tap walks. A double tap opens the room when its sign
                // has maxCount > 0, else talks to a talkable owner, else walks.
                if (CompanionLayout.isCompanion(pickedEntitySnapshot) &&
                    CompanionLayout.companionKind(pickedEntitySnapshot) == 8
                ) {
                    val ownerAid = CompanionLayout.companionOwnerId(pickedEntitySnapshot)
                    val ownerActor = ec?.actor(ownerAid)
                    val chatRoomId = chatRooms?.roomIdOfAid(ownerAid)
                    val sign = chatRoomId?.let { chatRooms?.signOf(it) }
                    if (!isRoomBalloonDoubleTap(pickedEntitySnapshot)) {
                        walkToRoomBalloonOwner(c0, ec, ownerAid, sx, sy)
                        return@queueEvent
                    }
                    if (sign != null && sign.maxCount > 0) {
                        mainHandler.post {
                            c0.focusTarget(ownerAid)
                            onOpenChatRoom?.invoke(ownerAid, sign.roomId, sign.isPrivate, sign.title)
                        }
                        return@queueEvent
                    }
                    if (ownerActor != null && isTalkableNpc(ownerActor)) {
                        mainHandler.post {
                            c0.focusTarget(ownerAid)
                            onTalkNpc?.invoke(ownerAid)
                        }
                        return@queueEvent
                    }
                    walkToRoomBalloonOwner(c0, ec, ownerAid, sx, sy)
                    return@queueEvent
                }
                // Kind 4 companions focus their owner, then talk or inspect.
                if (CompanionLayout.isCompanion(pickedEntitySnapshot) &&
                    CompanionLayout.companionKind(pickedEntitySnapshot) == 4
                ) {
                    val ownerAid = CompanionLayout.companionOwnerId(pickedEntitySnapshot)
                    val ownerActor = ec?.actor(ownerAid)
                    mainHandler.post {
                        c0.focusTarget(ownerAid)
                        if (ownerActor != null && isTalkableNpc(ownerActor)) {
                            onTalkNpc?.invoke(ownerAid)
                        } else {
                            onInspectEntity?.invoke(ownerAid)
                        }
                    }
                    return@queueEvent
                }
                val actor = ec?.actor(pickedEntitySnapshot)
                val pendingForDead = pendingTargetSkill
                val pendingAllowsDead = pendingForDead?.allowDead == true
                // Dying actors are considered only when the pending target skill allows dead
                // targets.
                if (actor != null && (!actor.dying || pendingAllowsDead)) {
                    // Warp NPCs are walked onto instead of talked to.
                    if (NpcSprites.isWarp(actor.jobId)) {
                        mainHandler.post {
                            c0.requestMoveTo(actor.x, actor.y)
                        }
                        return@queueEvent
                    }
                    val isTalkableNpc = isTalkableNpc(actor)
                    val pending = pendingTargetSkill
                    // A target skill matches PC-like targets in any state or living attackable
                    // mobs. Dying or alive must agree with allowDead, and self is allowed only
                    // with allowSelf. A match clears both pending skills.
                    if (pending != null && !pending.trapTarget && !isTalkableNpc) {
                        val local = localIds?.invoke()
                        val targetIsSelf = local != null &&
                            (actor.id == local.first || actor.id == local.second)
                        val targetIsPcLike = ActorObjectType.isPcLike(actor.objectType)
                        val targetIsMob = ActorObjectType.isAttackableMob(actor.objectType, actor.jobId)
                        val targetMatchesPending = targetIsPcLike || (!actor.dying && targetIsMob)
                        val targetDeadMatchesPending = if (pending.allowDead) actor.dying else !actor.dying
                        if (targetMatchesPending && targetDeadMatchesPending && (!targetIsSelf || pending.allowSelf)) {
                            pendingTargetSkill = null
                            pendingGroundSkill = null
                            val skill = pending
                            val target = actor
                            mainHandler.post {
                                c0.focusTarget(target.id)
                                onTargetSkillCast?.invoke(skill.skillId, skill.level, target.id)
                            }
                            return@queueEvent
                        }
                    }
                    // A dying actor that reaches here without a matching skill is only focused.
                    if (actor.dying) {
                        mainHandler.post { c0.focusTarget(actor.id) }
                        return@queueEvent
                    }
                    val pendingGround = pendingGroundSkill
                    // A pending ground skill tapped on a PC-like or attackable actor lands on that
                    // actor's cell.
                    if (pendingGround != null &&
                        !isTalkableNpc &&
                        (ActorObjectType.isPcLike(actor.objectType) ||
                            ActorObjectType.isAttackableMob(actor.objectType, actor.jobId))
                    ) {
                        pendingGroundSkill = null
                        pendingTargetSkill = null
                        val skill = pendingGround
                        val target = actor
                        mainHandler.post {
                            c0.focusTarget(target.id)
                            onGroundSkillCast?.invoke(skill.skillId, skill.level, target.x, target.y)
                        }
                        return@queueEvent
                    }
                    // In the remaining cases, PCs are inspected, talkable NPCs are talked to, and
                    // anything else is inspected and attacked.
                    if (ActorObjectType.isPcLike(actor.objectType)) {
                        val pcActor = actor
                        mainHandler.post {
                            c0.focusTarget(pcActor.id)
                            onInspectEntity?.invoke(pcActor.id)
                        }
                        return@queueEvent
                    }
                    if (isTalkableNpc) {
                        val npcActor = actor
                        mainHandler.post {
                            c0.focusTarget(npcActor.id)
                            onTalkNpc?.invoke(npcActor.id)
                        }
                        return@queueEvent
                    }
                    val targetActor = actor
                    mainHandler.post {
                        onInspectEntity?.invoke(targetActor.id)
                        c0.requestAttack(targetActor.id, targetActor.x, targetActor.y, true)
                    }
                    return@queueEvent
                }
                // An id that is not an actor may be a ground item, picked up with its subX and
                // subY.
                val loot = groundCtl?.item(pickedEntitySnapshot)
                if (loot != null) {
                    val g = loot
                    mainHandler.post {
                        c0.requestPickup(g.id, g.x, g.y, g.subX, g.subY)
                    }
                    return@queueEvent
                }
            }
            // Reached when nothing was picked or the pick matched no case; no ground hit or no
            // world ends the tap.
            val fs = renderer.pickGround(sx, sy) ?: return@queueEvent
            val wld = renderer.world ?: return@queueEvent
            val c = wld.cellFromWorld(fs[0], fs[1])
            val groundSkill = pendingGroundSkill
            // A ground skill takes the tapped cell.
            if (groundSkill != null) {
                pendingGroundSkill = null
                pendingTargetSkill = null
                mainHandler.post {
                    onGroundSkillCast?.invoke(groundSkill.skillId, groundSkill.level, c[0], c[1])
                }
                return@queueEvent
            }
            val targetSnapshot = pendingTargetSkill
            if (targetSnapshot != null) {
                // A ground tap clears the pending target skill whether or not it casts.
                pendingTargetSkill = null
                if (targetSnapshot.trapTarget) {
                    // Trap skills cast only when a trap unit resolves at the cell; otherwise
                    // nothing happens, not even a move.
                    val ty = resolveTrapUnitAt?.invoke(c[0], c[1])
                    if (ty != null) {
                        mainHandler.post {
                            onTargetSkillCast?.invoke(targetSnapshot.skillId, targetSnapshot.level, ty)
                        }
                    }
                    return@queueEvent
                }
                val local = localIds?.invoke()
                // A self-castable skill tapped on or next to the player's own cell targets the player.
                if (targetSnapshot.allowSelf && local != null) {
                    val localCell = c0.currentCell()
                    val dx = c[0] - localCell.first
                    val dy = c[1] - localCell.second
                    // Within distance 1 means the same cell or one of the four orthogonal
                    // neighbours; a diagonal gives 2 and falls through to walking.
                    if (dx * dx + dy * dy <= 1) {
                        mainHandler.post {
                            c0.focusTarget(local.first)
                            onTargetSkillCast?.invoke(targetSnapshot.skillId, targetSnapshot.level, local.first)
                        }
                        return@queueEvent
                    }
                }
            }
            // Any other tap walks to the tapped cell.
            mainHandler.post { c0.requestMoveTo(c[0], c[1]) }
        }
    }

    /**
     * Every call records the tap, so a third quick tap on the same balloon also counts as a double
     * tap.
     */
    private fun isRoomBalloonDoubleTap(pickedId: Long): Boolean {
        val now = SystemClock.uptimeMillis()
        // Uses the system double-tap timeout.
        val isDoubleTap = pickedId == lastRoomBalloonHitId &&
            now - lastRoomBalloonTapAtMs <= ViewConfiguration.getDoubleTapTimeout()
        lastRoomBalloonHitId = pickedId
        lastRoomBalloonTapAtMs = now
        return isDoubleTap
    }

    /**
     * Runs on the GL thread from pickAndMove, which is why it calls pickGround directly.
     */
    private fun walkToRoomBalloonOwner(
        c0: PlayerController,
        ec: EntityController?,
        ownerAid: Long,
        sx: Float,
        sy: Float,
    ) {
        // A known owner is walked to by its cell; otherwise the player walks to the ground under
        // the tap.
        val owner = ec?.actor(ownerAid)
        if (owner != null) {
            mainHandler.post {
                c0.focusTarget(ownerAid)
                c0.requestMoveTo(owner.x, owner.y)
            }
            return
        }
        val fs = renderer.pickGround(sx, sy) ?: return
        val wld = renderer.world ?: return
        val c = wld.cellFromWorld(fs[0], fs[1])
        mainHandler.post {
            c0.focusTarget(ownerAid)
            c0.requestMoveTo(c[0], c[1])
        }
    }

    /**
     * Never true for attackable mobs.
     */
    private fun isTalkableNpc(actor: MapActor): Boolean =
        !ActorObjectType.isAttackableMob(actor.objectType, actor.jobId) &&
            (ActorObjectType.isNpcLike(actor.objectType) ||
                (actor.jobId in 46..999 && !ActorObjectType.isPcLike(actor.objectType)))

    /**
     * Returns 0 with fewer than two pointers.
     */
    private fun spacing(e: MotionEvent): Float {
        if (e.pointerCount < 2) return 0f
        return hypot((e.getX(0) - e.getX(1)).toDouble(), (e.getY(0) - e.getY(1)).toDouble()).toFloat()
    }

    /**
     * With one pointer, the midpoint is that pointer.
     */
    private fun midX(e: MotionEvent): Float =
        if (e.pointerCount < 2) e.x else (e.getX(0) + e.getX(1)) * 0.5f

    private fun midY(e: MotionEvent): Float =
        if (e.pointerCount < 2) e.y else (e.getY(0) + e.getY(1)) * 0.5f

    /**
     * Baseline for the next two-finger move; with fewer than two pointers, only span, midpoint and
     * time are refreshed.
     */
    private fun rememberTwoFinger(e: MotionEvent) {
        lastDist = spacing(e)
        lastMidX = midX(e)
        lastMidY = midY(e)
        lastMidTime = e.eventTime
        if (e.pointerCount < 2) return
        lastVertSpan = abs(e.getY(0) - e.getY(1))
        lastPtrX0 = e.getX(0); lastPtrY0 = e.getY(0)
        lastPtrX1 = e.getX(1); lastPtrY1 = e.getY(1)
    }

}
