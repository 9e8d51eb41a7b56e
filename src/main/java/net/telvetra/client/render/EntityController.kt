/*
 * Turns map entity store snapshots into the per-frame billboard list the renderer draws, along
 * with warp anchors, pick targets and sound cues. attach binds a world and store and resets every
 * per-actor cache. Each update call interpolates every actor, culls it by cell distance, maps its
 * state to a sprite action and direction, and picks a frame from a per-actor clock in animStart.
 * The strip for that frame comes from the shared strips/metas caches, which a single background
 * thread fills when ensureStrip or ensureCompanionStrip queues a load. The body, life bars, name
 * plate, cart and falcon each keep their own held-frame state in lastFrames, and pruneAnimState
 * drops entries once their ids stop being drawn.
 */
package net.telvetra.client.render

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import net.telvetra.client.audio.WavSoundPlayer
import net.telvetra.client.data.isRooted
import net.telvetra.client.model.ActorObjectType
import net.telvetra.client.model.EffectState
import net.telvetra.client.model.HealthState
import net.telvetra.client.model.MapActor
import net.telvetra.client.model.StatusTint
import net.telvetra.client.net.GuildEmblemStore
import net.telvetra.client.net.MapEntityStore
import net.telvetra.client.sprite.AvatarRenderer
import net.telvetra.client.sprite.AvatarRepository
import net.telvetra.client.sprite.JobSprites
import net.telvetra.client.sprite.NpcSpriteRepository
import net.telvetra.client.sprite.NpcSprites
import net.telvetra.client.sprite.ShadowTable
import net.telvetra.client.sprite.WeaponSoundTable
import net.telvetra.client.world.MapWorld

/**
 * Owns map entity presentation: store interpolation, billboard placement, sprite/avatar
 * animation strips, and background bitmap loading.
 */
class EntityController(
    private val sprites: NpcSpriteRepository,
    private val avatars: AvatarRepository? = null,
    private val sounds: WavSoundPlayer? = null,
) {

    /**
     * One draw item. id is the actor id for a body, or a CompanionLayout.companionId derived id
     * for bars, name plate, cart and falcon; x/y/z is the feet anchor in world space.
     */
    data class Billboard(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val bitmap: Bitmap?,
        val bodyFootPadPx: Float,
        val showShadow: Boolean,
        val risePx: Float = 0f,
        /** Raw actor object type. `-1` = no actor type. */
        val objectType: Int = -1,
        val jobId: Int = 0,
        val shadowScale: Float = 1f,
        val alpha: Float = 1f,
        val centered: Boolean = false,
        val tintR: Float = 1f,
        val tintG: Float = 1f,
        val tintB: Float = 1f,
        /** Body is animating a walk. */
        val walking: Boolean = false,
        /** Actor is fast-moving. */
        val fastMoving: Boolean = false,
        /** Additive blend. */
        val additive: Boolean = false,
        /** Nearest-filter sampling. */
        val nearestFilter: Boolean = false,
        /** Draw-order tiebreak between billboards. */
        val drawOrder: Int = 0,
    )

    /**
     * A single daemon thread, so strip loads run one at a time off the render thread and never
     * keep the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "map-entities").apply { isDaemon = true } }

    /**
     * Volatile so the public queries see the latest attach/detach from whichever thread calls
     * them.
     */
    @Volatile private var store: MapEntityStore? = null

    /** Current store entry for [id], or null when detached. */
    fun actor(id: Long): MapActor? = store?.get(id)

    /**
     * Hidden clickable actors (no sprite) with their world positions, for picking.
     *
     * Positions use the same [interpolate] path as [update] so focus rects match the tile.
     */
    fun hiddenClickableActors(nowMs: Long = System.currentTimeMillis()): List<MapRenderer.HiddenPickTarget> {
        // Detached controller: no pick targets.
        val s = store ?: return emptyList()
        val w = world ?: return emptyList()
        val hits = ArrayList<MapRenderer.HiddenPickTarget>(4)
        // Walks the store snapshot with the same clock value passed to interpolate, so position
        // and state agree.
        for (actor in s.snapshot(nowMs)) {
            if (!NpcSprites.isHiddenClickable(actor.jobId)) continue
            val pos = interpolate(actor, nowMs)
            // Destructured at once because worldPosition returns the shared worldPosScratch array,
            // which the next call overwrites.
            val (cx, cy, cz) = worldPosition(w, actor, pos)
            hits.add(MapRenderer.HiddenPickTarget(actor.id, cx, cy, cz))
        }
        return hits
    }

    /** Interpolated world anchor for an actor (feet at ground level). Null if unloaded. */
    fun worldPos(id: Long, nowMs: Long = System.currentTimeMillis()): FloatArray? {
        // Null when no world is attached or the id is not in the store.
        val w = world ?: return null
        val actor = store?.get(id) ?: return null
        val p = interpolate(actor, nowMs)
        val (cx, cy, cz) = worldPosition(w, actor, p)
        // Copies out of the shared scratch array so the caller can keep the result.
        return floatArrayOf(cx, cy, cz)
    }
    @Volatile private var world: MapWorld? = null

    /**
     * Starts at -1, the same value update uses when there is no avatar repository, so without
     * avatars the cache reset in update never runs.
     */
    private var seenAssetVersion = -1
    /** Actors that were casting during the last [update]. */
    private val wasCasting = HashSet<Long>()
    /**
     * Loaded strips keyed by stripCacheKey (bodies) or companionStripKey (cart, falcon); filled on
     * the io thread and read on the render thread, hence concurrent.
     */
    private val strips = ConcurrentHashMap<Long, AvatarRenderer.ActionStrip>()
    /**
     * Timing and sound data for one strip: base frame delay, one event id per frame, and sound
     * names indexed by event id.
     */
    private data class StripMeta(
        val delayMs: Float,
        val eventIds: IntArray = IntArray(0),
        val sounds: List<String> = emptyList(),
    )
    /**
     * Same keys as strips. ensureStrip writes the meta before the strip, so once a strip is
     * visible its meta is already present when one was found.
     */
    private val metas = ConcurrentHashMap<Long, StripMeta>()

    /**
     * Mutable per-id render state for a body or companion. It keeps the last drawn bitmap so
     * something is shown while a new strip loads.
     */
    private data class LastFrame(
        var bitmap: Bitmap? = null,
        var footPadPx: Float = 0f,
        var showShadow: Boolean = true,
        /** Cache key the [strip] belongs to — same as [strips] keys, or `-1` if none. */
        var key: Long = -1L,
        /** Currently held strip. */
        var strip: AvatarRenderer.ActionStrip? = null,
        /** Per-frame interval (ms) for [strip] after scaling (walk speed, attack speed). */
        var delayMs: Float = DEFAULT_FRAME_DELAY_MS,
        var soundAction: Int = -1,
        var soundFrame: Int = -1,
        /** [animStart] tick already cued for a bare-hand swing. */
        var bareHandSwingStart: Long = 0L,
        var bodyState: Int = 0,
        var healthState: Int = 0,
        var statusHeard: Boolean = false,
    )

    /**
     * Packs direction into bits 0-2, action into bits 3-7 and the appearance hash into bits 8 and
     * up, dropping the hash's top 8 bits. Example: action 1, dir 2 gives (hash shl 8) or 0x0A.
     * Callers compare key ushr 8 to detect an appearance change regardless of action or direction.
     */
    private fun stripCacheKey(actor: MapActor, action: Int, dir: Int): Long =
        (action.toLong() and 0x1FL shl 3) or
            (appearancePrefix(actor) shl 8) or
            (dir.toLong() and 0x7L)

    /** FNV-1a style hash over the actor's look. */
    private fun appearancePrefix(actor: MapActor): Long {
        // 64-bit FNV offset basis. Each Int is mixed as one 32-bit word, not byte by byte, and the
        // ULong multiply wraps silently.
        var h = 0xcbf29ce484222325UL
        fun mix(i: Int) { h = (h xor (i.toLong() and 0xFFFFFFFFL).toULong()) * 1099511628211UL }
        mix(actor.jobId)
        mix(actor.effectState)
        // Only PC-like or human-job actors hash their look and equipment. Other actors key on job
        // and effect state alone, so equipment fields never change their key.
        if (ActorObjectType.isPcLike(actor.objectType) || ActorObjectType.isHumanJob(actor.jobId)) {
            mix(actor.sex)
            mix(actor.hair)
            mix(actor.hairColor)
            mix(actor.clothesColor)
            mix(actor.headBottom)
            mix(actor.headMid)
            mix(actor.headTop)
            mix(actor.robe)
            mix(actor.weapon)
            mix(actor.shield)
        }
        // Reinterprets the unsigned hash bits as a signed Long; the sign carries no meaning.
        return h.toLong()
    }
    /** Animation phase start per actor (renderer clock). */
    private val animStart = ConcurrentHashMap<Long, Long>()
    /** Last plotted animation action per actor — resets [animStart] when the strip action changes. */
    private val animAction = ConcurrentHashMap<Long, Int>()
    /** Last frame state per actor / companion id — keeps the last good bitmap while strips load. */
    private val lastFrames = ConcurrentHashMap<Long, LastFrame>()
    /** Smoothed cart trail positions keyed by owner id. */
    private val cartTrails = ConcurrentHashMap<Long, CompanionLayout.CartTrail>()
    /** Actor that gets a name plate. */
    @Volatile
    var focusTargetId: Long = 0L
    /** Cell anchor for actor distance culling (52 cells). */
    @Volatile
    var cullOriginCellX: Float = 0f

    /**
     * Paired with cullOriginCellX; update measures each actor's Chebyshev cell distance from this
     * point.
     */
    @Volatile
    var cullOriginCellY: Float = 0f

    /** Tells whether an actor is currently casting. */
    @Volatile
    var isCasting: ((Long) -> Boolean)? = null

    /** Warp anchors collected by the last [update]. */
    private val lastWarpAnchors = ArrayList<WarpFxController.Anchor>()

    /** Restarts the animation clock of actor [id]. */
    fun restartAnim(id: Long, nowMs: Long = System.currentTimeMillis()) {
        // Any later update that finds animAction missing stamps its own nowMs over this value and
        // resets the sound cursor.
        animStart[id] = nowMs
        animAction.remove(id)
        // Clearing the casting mark keeps the next update from treating this actor as a cast that
        // just ended.
        wasCasting.remove(id)
    }

    fun attach(world: MapWorld, store: MapEntityStore) {
        // Re-attaching the same pair keeps every cache; a new world or store invalidates all of
        // them, because they are keyed by ids from the previous store.
        if (this.world === world && this.store === store) return
        this.world = world
        this.store = store
        strips.clear()
        metas.clear()
        requested.clear()
        animStart.clear()
        animAction.clear()
        lastFrames.clear()
        cartTrails.clear()
        wasCasting.clear()
    }

    /**
     * Same resets as attach, plus the warp anchors, and leaves update and the queries returning
     * empty results until the next attach.
     */
    fun detach() {
        world = null
        store = null
        strips.clear()
        metas.clear()
        requested.clear()
        animStart.clear()
        animAction.clear()
        lastFrames.clear()
        cartTrails.clear()
        wasCasting.clear()
        lastWarpAnchors.clear()
    }

    /** Recompute interpolated placements for one frame. */
    fun update(nowMs: Long = System.currentTimeMillis(), yaw: Float): List<Billboard> {
        val w = world ?: return emptyList()
        val s = store ?: return emptyList()
        // Multi-hit attacks advance before the snapshot is taken, so this frame's snapshot
        // includes their effects.
        s.tickMultiHitAttacks(nowMs)
        // A changed avatar asset version drops every cached strip and pending request so strips
        // reload. Held bitmaps are kept, so actors still show their old frame until the new strips
        // arrive.
        val assetGen = avatars?.assetVersion ?: -1
        if (assetGen != seenAssetVersion) {
            seenAssetVersion = assetGen
            strips.clear()
            metas.clear()
            requested.clear()
            for (frame in lastFrames.values) {
                frame.key = -1L
                frame.strip = null
            }
        }

        // The same list instance is returned on every call, so the caller must finish with it
        // before the next update.
        val out = billboardOut.apply { clear() }
        lastWarpAnchors.clear()
        val cullX = cullOriginCellX
        val cullY = cullOriginCellY
        val focusId = focusTargetId
        for (snap in s.snapshot(nowMs)) {
            // An isCasting callback that is absent or returns null counts as not casting.
            val casting = isCasting?.invoke(snap.id) == true
            val actor = if (casting) {
                wasCasting.add(snap.id)
                snap
            } else if (wasCasting.remove(snap.id)) {
                // Cast just ended: clear it in the store and restart the animation clock.
                s.setCast(snap.id)
                // If the id vanished from the store, the snapshot is reused with its movement
                // cleared and action 12.
                val refreshed = s.get(snap.id) ?: snap.copy(toX = null, toY = null, moveStartMs = 0L, action = 12)
                animStart[refreshed.id] = nowMs
                animAction[refreshed.id] = refreshed.action
                refreshed
            } else {
                snap
            }
            val interp = interpolate(actor, nowMs)
            // Chebyshev distance in cells. Example: actor at (110, 95), origin (100, 100): max(10,
            // 5) = 10, so full detail. At 45 cells it is both muted (past 28) and drawn as a far
            // icon (past 40).
            val cellDist = maxOf(kotlin.math.abs(interp.x - cullX), kotlin.math.abs(interp.y - cullY))
            val isFocus = actor.id == focusId
            // Cull beyond 52 cells unless focused; reduce detail past 28 and 40 cells.
            if (!isFocus && cellDist > 52f) continue
            val farIcon = !isFocus && cellDist > 40f
            val farMuted = !isFocus && cellDist > 28f
            val pos = interp

            val (x, yBottom, z) = worldPosition(w, actor, pos)
            // Warps emit no billboard, only an anchor. getOrPut keeps their start tick stable
            // across frames so the effect does not restart.
            if (NpcSprites.isWarp(actor.jobId)) {
                val start = animStart.getOrPut(actor.id) { nowMs }
                lastWarpAnchors.add(
                    WarpFxController.Anchor(
                        actor.id,
                        x,
                        yBottom,
                        z,
                        start,
                    )
                )
                continue
            }
            // objectType 6 matches the value used for static NPCs on the body billboards below.
            if (NpcSprites.isHiddenClickable(actor.jobId)) {
                // Hidden clickables get a bitmap-less marker billboard.
                out.add(
                    Billboard(
                        id = actor.id,
                        x = x,
                        y = yBottom,
                        z = z,
                        bitmap = null,
                        bodyFootPadPx = 0f,
                        showShadow = false,
                        shadowScale = 0f,
                        objectType = 6,
                        jobId = actor.jobId,
                    )
                )
                continue
            }
            val spriteAction = spriteAction(actor, pos.inTransit)
            val spriteDir = PlayerController.spriteDirection(pos.dir, yaw)
            // The direction is relative to the camera yaw, so turning the camera changes the key
            // and may trigger a load.
            val cacheKey = stripCacheKey(actor, spriteAction, spriteDir)
            // Created on first sight; pruneAnimState removes it once the actor is no longer drawn.
            val last = lastFrames.getOrPut(actor.id) { LastFrame() }
            // Appearance changed: drop the held strip and frame.
            if (last.key != -1L && (last.key ushr 8) != (cacheKey ushr 8)) {
                last.strip = null
                last.bitmap = null
            }
            // Far actors freeze on their held frame with no shadow. An actor with no held bitmap
            // yet takes the full path below, so a strip still gets requested.
            if (farIcon && last.bitmap != null) {
                // Far away: reuse the last frame without animating.
                var alpha = deathAlpha(actor, nowMs)
                if (EffectState.isInvisible(actor.effectState)) alpha = 0f
                val tint = StatusTint.rgb(
                    actor.bodyState,
                    actor.healthState,
                    actor.energyCoat,
                    actor.quicken,
                    actor.fury,
                    actor.bladeStop,
                    actor.marionette,
                )
                // Invisible or fading actors combine with the tint's alpha channel; the product is
                // clamped to [0, 1].
                alpha = (alpha * tint[3]).coerceIn(0f, 1f)
                out.add(
                    Billboard(
                        id = actor.id,
                        x = x,
                        y = yBottom,
                        z = z,
                        bitmap = last.bitmap,
                        bodyFootPadPx = last.footPadPx,
                        showShadow = false,
                        objectType =
                            if (MapEntityStore.isStaticNpc(actor)) 6 else actor.objectType,
                        jobId = actor.jobId,
                        alpha = alpha,
                        shadowScale = 0f,
                        tintR = tint[0],
                        tintG = tint[1],
                        tintB = tint[2],
                    )
                )
                continue
            }
            // The held strip is reused only when it matches this exact key.
            var hit = if (last.key == cacheKey) last.strip else null
            if (hit == null) {
                // Queues a background load if needed. On the first frame strips[cacheKey] is
                // usually still null and the fallback strip is used.
                ensureStrip(actor, spriteAction, spriteDir, cacheKey)
                hit = strips[cacheKey]
                if (hit != null) {
                    last.key = cacheKey
                    last.strip = hit
                    val meta = metas[cacheKey]
                    // Walk and attack delays come from speed and attack speed; the meta's delay,
                    // floored at 1 ms, only serves as the base.
                    last.delayMs =
                        frameDelayMs(spriteAction, actor, (meta?.delayMs ?: DEFAULT_FRAME_DELAY_MS).coerceAtLeast(1f), hit.frames.size)
                }
            } else if (spriteAction == 1 || isAttackAction(spriteAction)) {
                // Strip cache hit — refresh delay here (ensureStrip only runs on load).
                val meta = metas[cacheKey]
                last.delayMs =
                    frameDelayMs(spriteAction, actor, (meta?.delayMs ?: DEFAULT_FRAME_DELAY_MS).coerceAtLeast(1f), hit.frames.size)
            }
            // The fallback is any cached strip with the same appearance and action, in any
            // direction, so a turning actor keeps animating while its new direction loads.
            val strip = hit ?: fallbackStrip(actor, spriteAction)
            val frameCount = strip?.frames?.size ?: 0

            // Detect action transitions before resolving the frame index so we can
            // stamp the start time before any elapsed-based maths.
            val prevAction = animAction.put(actor.id, spriteAction)
            if (prevAction != spriteAction) {
                animStart[actor.id] = nowMs
                last.soundAction = -1
                last.soundFrame = -1
            }
            // Covers an actor seen for the first time whose action did not change, such as one
            // restored after restartAnim.
            val phaseStart = animStart.getOrPut(actor.id) { nowMs }

            // Death actions (8 body, 4 monster).
            val isDeath = spriteAction == 8 || spriteAction == 4
            val isAttack = isAttackAction(spriteAction)
            // With no strip at all, frame 0 is used and the frame lookup below finds nothing,
            // leaving the held bitmap as it is.
            val rawFrame = if (frameCount > 0) {
                when {
                    // Stand/sit avatars: pick the frame from the head-direction band.
                    isPcLookFreeze(actor, spriteAction) -> {
                        // Frames are laid out in bands of bandSize per head direction. Example:
                        // bandSize 3, 150 ms delay, 500 ms elapsed gives turn 3 % 3 = 0; headDir 1
                        // gives frame 1*3 + 0 = 3.
                        val bandSize = (strip?.bandFrames ?: 1).coerceAtLeast(1)
                        val turn = if (bandSize > 1) {
                            // A band delay of 1 ms or less is ignored in favour of the strip's
                            // frame delay.
                            val bandFrameDelay = strip?.bandDelayMs
                                ?.takeIf { it > 1f }
                                ?: last.delayMs
                            (((nowMs - phaseStart) / bandFrameDelay).toInt().coerceAtLeast(0)) % bandSize
                        } else {
                            0
                        }
                        (actor.headDir.coerceIn(0, 2) * bandSize + turn).coerceIn(0, frameCount - 1)
                    }
                    // Action 9 (from bodyState 2), bodyState 1 and bodyState 6 all pin frame 0.
                    spriteAction == 9 || actor.bodyState == 1 -> 0
                    actor.bodyState == 6 -> 0
                    // A non-performing caster holds frame 0 of its cast or action-3 strip for as
                    // long as the cast lasts.
                    casting && (spriteAction == 12 || spriteAction == 3) && !actor.performing -> 0
                    // Performing caster: cycle frames after the first every 250 ms.
                    else -> when {
                        actor.performing && spriteAction == 12 -> {
                            // Example with 5 frames: first 1, loop length 3; 7 ticks gives 1 + 7 %
                            // 3 = 2. With a single frame both collapse to frame 0.
                            val first = 1.coerceAtMost((frameCount - 1).coerceAtLeast(0))
                            val loopLen = 3.coerceAtMost((frameCount - first).coerceAtLeast(1))
                            val cycStart = animStart.getOrPut(actor.id) { nowMs }
                            val ticks = ((nowMs - cycStart) / 250f).toInt().coerceAtLeast(0)
                            first + (ticks % loopLen)
                        }
                    else -> {
                        // Whole frame intervals since the phase start, floored at 0 in case the
                        // clock stamp is ahead of nowMs.
                        val elapsed = ((nowMs - phaseStart) / last.delayMs).toInt().coerceAtLeast(0)
                        when {
                            isDeath -> {
                                // Avatar deaths keep looping the strip; other bodies stop on the
                                // last frame.
                                if (usesAvatar(actor)) elapsed % frameCount
                                else elapsed.coerceAtMost(frameCount - 1)
                            }
                            // Once the attack has played through, the final frame is held and the
                            // store action is set to idle (0) or, for avatars without
                            // attackEndIdle, to 4. The next update then sees a new action and
                            // restarts the clock.
                            isAttack && elapsed >= frameCount -> {
                                // Hold the final attack frame and settle the stored action.
                                val endAction =
                                    when {
                                        actor.attackEndIdle -> 0
                                        !usesAvatar(actor) -> 0
                                        else -> 4
                                    }
                                s.setAction(actor.id, endAction)
                                frameCount - 1
                            }
                            (spriteAction == 6 || spriteAction == 3) && elapsed >= frameCount -> {
                                // Actions 6 and 3 settle the same way: action 4 for avatars, 0
                                // otherwise.
                                s.setAction(actor.id, if (usesAvatar(actor)) 4 else 0)
                                frameCount - 1
                            }
                            spriteAction == 3 && elapsed >= frameCount -> {
                                s.setAction(actor.id, 0)
                                frameCount - 1
                            }
                            // Raise-hand casts hold frame 1 after two intervals and return the
                            // store action to 0.
                            spriteAction == 12 && actor.raiseHandCast &&
                                !actor.performing && elapsed >= 2 -> {
                                s.setAction(actor.id, 0)
                                1.coerceIn(0, frameCount - 1)
                            }
                            // A non-raise-hand, non-performing cast plays once, then settles like
                            // action 6.
                            spriteAction == 12 && elapsed >= frameCount && !actor.performing -> {
                                s.setAction(actor.id, if (usesAvatar(actor)) 4 else 0)
                                frameCount - 1
                            }
                            else -> elapsed % frameCount
                        }
                    }
                    }
                }
            } else 0

            // Runs before the bitmap update using the unclamped frame index; maybePlayFrameSound
            // skips indexes with no event.
            maybePlayFrameSound(actor, metas[cacheKey], spriteAction, rawFrame, last)
            // The index is clamped to the strip. A recycled bitmap is skipped so the previous
            // frame stays in view.
            strip?.frames?.getOrNull(rawFrame.coerceIn(0, (frameCount - 1).coerceAtLeast(0)))?.let { f ->
                if (!f.isRecycled) {
                    last.bitmap = f
                    strip?.let { last.footPadPx = it.bodyFootPadPx }
                    // No shadow while dying or in action 2.
                    last.showShadow = !actor.dying && spriteAction != 2
                }
            }
            var alpha = deathAlpha(actor, nowMs)
            if (EffectState.isInvisible(actor.effectState)) alpha = 0f
            // Shadows disappear for nearly transparent actors (alpha 0.02 or less) and beyond 28
            // cells.
            val showShadow = last.showShadow && alpha > 0.02f && !farMuted
            maybePlayStatusSounds(actor, last)
            val tint = StatusTint.rgb(
                actor.bodyState,
                actor.healthState,
                actor.energyCoat,
                actor.quicken,
                actor.fury,
                actor.bladeStop,
                actor.marionette,
            )
            val bodyAlpha = (alpha * tint[3]).coerceIn(0f, 1f)
            out.add(
                Billboard(
                    id = actor.id,
                    x = x,
                    y = yBottom,
                    z = z,
                    bitmap = last.bitmap,
                    bodyFootPadPx = last.footPadPx,
                    showShadow = showShadow,
                    objectType =
                        if (MapEntityStore.isStaticNpc(actor)) 6 else actor.objectType,
                    jobId = actor.jobId,
                    alpha = bodyAlpha,
                    tintR = tint[0],
                    tintG = tint[1],
                    tintB = tint[2],
                    shadowScale = if (farMuted) 0f else ShadowTable.size(actor.jobId),
                    walking = pos.inTransit || spriteAction == 1 || actor.isFastMoving,
                    fastMoving = actor.isFastMoving,
                ),
            )
            // Bars and the name plate appear only for near, living, visible actors.
            if (!farMuted && !actor.dying && alpha > 0.02f) {
                // HP / SP bars.
                EntityLifeBars.bitmap(actor.objectType, actor.hp, actor.maxHp, actor.sp, actor.maxSp)?.let { bars ->
                    val hasSp = actor.sp >= 0L && actor.maxSp > 0L
                    out.add(
                        Billboard(
                            id = CompanionLayout.companionId(actor.id, 3),
                            x = x,
                            y = yBottom,
                            z = z,
                            bitmap = bars,
                            bodyFootPadPx = 0f,
                            showShadow = false,
                            risePx = EntityLifeBars.risePx(hasSp),
                            drawOrder = EntityLifeBars.drawOrder(actor.objectType),
                            nearestFilter = true,
                        ),
                    )
                }
                // Name plate (name + party + guild) for the focused actor.
                if (actor.id == focusTargetId && actor.name.isNotBlank()) {
                    // A guild id of 0 means no emblem is fetched.
                    val guildEmblem = actor.guildId.takeIf { it != 0L }
                        ?.let { GuildEmblemStore.get(it) }
                    EntityNamePlates.bitmap(
                        EntityNamePlates.Display(
                            actor.name,
                            actor.objectType,
                            actor.partyName,
                            actor.guildName,
                            actor.guildRank,
                            guildEmblem,
                        ),
                    )?.let { plate ->
                        val plateRows = (plate.height * 0.5f).toInt().coerceAtLeast(1)
                        out.add(
                            Billboard(
                                id = CompanionLayout.companionId(actor.id, 5),
                                x = x,
                                y = yBottom,
                                z = z,
                                bitmap = plate,
                                bodyFootPadPx = 0f,
                                showShadow = false,
                                risePx = EntityNamePlates.risePx(plateRows),
                                drawOrder = DRAW_ORDER_NAME,
                            ),
                        )
                    }
                }
            }

            // Only near, living, visible avatar bodies get cart and falcon overlays.
            if (farMuted || !usesAvatar(actor) || actor.dying || alpha <= 0.02f) continue
            appendCompanions(
                out = out,
                actor = actor,
                origin = floatArrayOf(x, yBottom, z),
                worldDir = pos.dir,
                yaw = yaw,
                ownerAction = spriteAction,
                nowMs = nowMs,
            )
        }
        // Runs after every billboard is collected, because it keeps state only for ids that appear
        // in out or in the warp anchors.
        pruneAnimState(out)
        return out
    }

    /** Cart and falcon overlays for avatar actors. */
    private fun appendCompanions(
        out: MutableList<Billboard>,
        actor: MapActor,
        origin: FloatArray,
        worldDir: Int,
        yaw: Float,
        ownerAction: Int,
        nowMs: Long,
    ) {
        // Without an avatar repository no companion strips can load.
        val av = avatars ?: return
        val spriteDir = PlayerController.spriteDirection(worldDir, yaw)

        if (actor.cartNum > 0) {
            val cartSpr =
                JobSprites.cartSprPath(actor.cartNum, JobSprites.isSuperNoviceJob(actor.jobId))
            val cartAct =
                JobSprites.cartActPath(actor.cartNum, JobSprites.isSuperNoviceJob(actor.jobId))
            if (cartSpr != null && cartAct != null) {
                // While the owner is in action 0, 2 or 4, the cart stays on frame 0.
                val freezeIdle = ownerAction == 0 || ownerAction == 2 ||
                    ownerAction == 4
                // Kind 1 marks a cart. The key follows the owner's action and direction, so
                // changing either switches strips.
                val stripKey = CompanionLayout.companionStripKey(
                    1,
                    actor.cartNum,
                    ownerAction,
                    spriteDir,
                )
                // Walking cart frames follow the owner's speed.
                val speedScale =
                    if (ownerAction == 1) {
                        // Scales the frame step by owner speed over 150. Example: speed 300 gives
                        // 2, so cart frames last twice as long; speed 75 gives 0.5.
                        actor.speed.coerceAtLeast(1) / DEFAULT_FRAME_DELAY_MS
                    } else {
                        1f
                    }
                // The loader lambda runs on the io thread. It stores the meta before the strip is
                // returned, so the delay is there when companionFrame first reads it.
                val bitmap = companionFrame(
                    id = CompanionLayout.companionId(actor.id, 1),
                    key = stripKey,
                    action = ownerAction,
                    freezeIdle = freezeIdle,
                    nowMs = nowMs,
                    delayScale = speedScale,
                ) {
                    av.pathActionInfo(cartAct, ownerAction, spriteDir)?.let { info ->
                        metas[stripKey] = StripMeta(info.delayMs)
                    }
                    av.pathActionStrip(cartSpr, cartAct, ownerAction, spriteDir, 0)
                }
                // The cart trails behind the owner.
                val trail = cartTrails.getOrPut(actor.id) { CompanionLayout.CartTrail() }
                CompanionLayout.followCart(trail, world, origin[0], origin[2], worldDir)
                if (bitmap != null) {
                    // Foot padding comes from the cart's own LastFrame, which companionFrame has
                    // just updated.
                    val cartFoot = lastFrames[CompanionLayout.companionId(actor.id, 1)]
                    out.add(
                        Billboard(
                            id = CompanionLayout.companionId(actor.id, 1),
                            x = trail.x,
                            y = origin[1],
                            z = trail.z,
                            bitmap = bitmap,
                            bodyFootPadPx = cartFoot?.footPadPx ?: 0f,
                            showShadow = true,
                        ),
                    )
                }
            }
        }

        if (actor.hasFalcon) {
            val falconSpr = JobSprites.falconSprPath(actor.jobId)
            val falconAct = JobSprites.falconActPath(actor.jobId)
            // Kind 2 marks a falcon, keyed by the low byte of the job id. The falcon always plays
            // action 0, so only direction changes its strip.
            val stripKey = CompanionLayout.companionStripKey(
                2,
                actor.jobId and 0xFF,
                0,
                spriteDir,
            )
            val bitmap = companionFrame(
                id = CompanionLayout.companionId(actor.id, 2),
                key = stripKey,
                action = 0,
                freezeIdle = false,
                nowMs = nowMs,
            ) {
                av.pathActionInfo(falconAct, 0, spriteDir)?.let { info ->
                    metas[stripKey] = StripMeta(info.delayMs)
                }
                av.pathActionStrip(falconSpr, falconAct, 0, spriteDir, 0)
            }
            if (bitmap != null) {
                // Offset half a unit behind the owner's facing.
                val behind = CompanionLayout.facingWorldOffset(world, worldDir, false, 0.5f)
                val falconFoot = lastFrames[CompanionLayout.companionId(actor.id, 2)]
                // The falcon's lift is derived from the owner's held body bitmap height and foot
                // padding; both count as 0 when nothing is held.
                val body = lastFrames[actor.id]
                out.add(
                    Billboard(
                        id = CompanionLayout.companionId(actor.id, 2),
                        x = origin[0] + behind[0],
                        y = origin[1],
                        z = origin[2] + behind[2],
                        bitmap = bitmap,
                        bodyFootPadPx = falconFoot?.footPadPx ?: 0f,
                        showShadow = false,
                        risePx = CompanionLayout.falconRisePx(
                            body?.bitmap?.height?.toFloat() ?: 0f,
                            body?.footPadPx ?: 0f,
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Shared cache/clock path for overlay companions (cart, falcon), looping over the whole strip.
     *
     * [freezeIdle] pins frame 0.
     */
    private fun companionFrame(
        id: Long,
        key: Long,
        action: Int,
        freezeIdle: Boolean,
        nowMs: Long,
        delayScale: Float = 1f,
        load: () -> AvatarRenderer.ActionStrip?,
    ): Bitmap? {
        // Unlike bodies, any key change, including direction or action, drops the held companion
        // frame.
        val last = lastFrames.getOrPut(id) { LastFrame() }
        if (last.key != -1L && last.key != key) {
            last.strip = null
            last.bitmap = null
        }
        var hit = if (last.key == key) last.strip else null
        if (hit == null) {
            ensureCompanionStrip(key, load)
            hit = strips[key]
            if (hit != null) {
                last.key = key
                last.strip = hit
                val meta = metas[key]
                // Only the meta delay, floored at 1 ms, is stored here. delayScale is applied per
                // frame so speed changes take effect without a reload.
                last.delayMs = (meta?.delayMs ?: DEFAULT_FRAME_DELAY_MS).coerceAtLeast(1f)
            }
        }
        val strip = hit
        val frameCount = strip?.frames?.size ?: 0
        if (strip != null && frameCount > 0) {
            val prevAction = animAction.put(id, action)
            // An action change restarts this companion's clock.
            if (prevAction != action) animStart[id] = nowMs
            val phaseStart = animStart.getOrPut(id) { nowMs }
            val frame =
                if (freezeIdle) 0
                else {
                    // Example: 100 ms delay times scale 2 gives 200 ms steps; 1000 ms elapsed over
                    // 4 frames gives 5 % 4 = frame 1.
                    val stepMs = (last.delayMs * delayScale).coerceAtLeast(1f)
                    ((nowMs - phaseStart) / stepMs).toInt().coerceAtLeast(0) % frameCount
                }
            strip.frames.getOrNull(frame.coerceIn(0, frameCount - 1))?.let { bmp ->
                if (!bmp.isRecycled) {
                    last.bitmap = bmp
                    last.footPadPx = strip.bodyFootPadPx
                }
            }
        }
        // Returns the held bitmap, which may come from an earlier frame or be null before anything
        // has loaded.
        return last.bitmap
    }

    private fun ensureCompanionStrip(key: Long, load: () -> AvatarRenderer.ActionStrip?) {
        // Already loaded.
        if (strips[key] != null) return
        // requested deduplicates loads: only the first caller for a key queues work.
        if (!requested.add(key)) return
        io.execute {
            runCatching {
                // A null result or a thrown error removes the key from requested, so a later frame
                // asks again.
                load()?.also { strips[key] = it } ?: requested.remove(key)
            }.onFailure { requested.remove(key) }
        }
    }

    /** Last good strip for this actor's appearance (any cached direction). */
    private fun fallbackStrip(actor: MapActor, action: Int): AvatarRenderer.ActionStrip? {
        // Clearing the top 8 hash bits yields exactly what key ushr 8 gives for a key with this
        // appearance.
        val prefix = appearancePrefix(actor) shl 8 ushr 8
        for ((key, strip) in strips) {
            // Bits 3-7 hold the action; the direction bits are ignored.
            if (key ushr 8 == prefix && ((key ushr 3) and 0x1FL).toInt() == action) return strip
        }
        return null
    }

    /**
     * Play per-frame event sounds. Plays once when [frameIdx] is a fresh frame index for this
     * [action]; a wrap to a lower index within the same action replays the loop.
     */
    private fun maybePlayFrameSound(
        actor: MapActor,
        meta: StripMeta?,
        action: Int,
        frameIdx: Int,
        last: LastFrame,
    ) {
        val snd = sounds ?: return
        // Checked before the event-id gate because it only needs the event count, not an event at
        // this frame.
        maybePlayBareHandSwing(actor, meta, action, frameIdx, last)
        if (meta == null || meta.eventIds.isEmpty()) return
        // Staying on the same frame of the same action never repeats a cue.
        if (last.soundAction == action && last.soundFrame == frameIdx) return
        // Loop wrapped inside the same action (attack / cast repeat).
        if (last.soundAction == action && frameIdx < last.soundFrame) {
            last.soundFrame = -1
        }
        last.soundAction = action
        last.soundFrame = frameIdx
        // Event ids are indexed by frame; a frame past the list has no sound.
        val sid = meta.eventIds.getOrNull(frameIdx) ?: return
        // Negative event ids carry no sound.
        if (sid < 0) return
        // The event id indexes the strip's sound name list.
        var cue = meta.sounds.getOrNull(sid) ?: return
        // An "atk" cue is replaced by the weapon's attack sound; weapons with no entry stay
        // silent.
        if (cue.equals("atk", ignoreCase = true)) {
            cue = WeaponSoundTable.resolveAtkSound(actor.weapon) ?: return
        }
        snd.play(cue)
    }

    /** Bare-hand swing sound for non-monster attacks with an unarmed weapon. */
    private fun maybePlayBareHandSwing(
        actor: MapActor,
        meta: StripMeta?,
        action: Int,
        frameIdx: Int,
        last: LastFrame,
    ) {
        val snd = sounds ?: return
        if (isMonsterBody(actor)) return
        if (!isAttackAction(action)) return
        if (!WeaponSoundTable.isUnarmed(actor.weapon)) return
        // The frame count is taken from the event-id list, not the strip, so a strip without metas
        // never cues.
        val frameCount = meta?.eventIds?.size ?: 0
        if (frameCount <= 0) return
        if (frameIdx != WeaponSoundTable.bareHandSwingFrame(frameCount)) return
        // One local hit per swing — peek at the existing phase clock, don't reseed it.
        val swingStart = animStart[actor.id] ?: return
        if (last.bareHandSwingStart == swingStart) return
        last.bareHandSwingStart = swingStart
        snd.play(WeaponSoundTable.bareHandSwingSound())
    }

    /** Start tick of the current attack animation, or null when the actor is not attacking. */
    fun attackStartMs(id: Long): Long? =
        animAction[id]?.takeIf { isAttackAction(it) }?.let { animStart[id] }

    /** Map [MapActor] state to the sprite action index for this frame. */
    private fun spriteAction(actor: MapActor, inTransit: Boolean): Int {
        // Death overrides everything: monsters use action 4, other bodies action 8.
        if (actor.dying || actor.action == 8) {
            return if (isMonsterBody(actor)) 4 else 8
        }
        // bodyState 2, the state whose end plays the frozen-explosion cue, shows action 9.
        if (actor.bodyState == 2) return 9
        // Rooted actors stand even if a move is pending.
        if (actor.isRooted()) return 0
        if (inTransit || actor.action == 1) return 1
        return when (actor.action) {
            2 -> 2
            // Actions 3 and 6 map to 3 for monsters and 6 for others.
            3, 6 -> if (isMonsterBody(actor)) 3 else 6
            4 -> 4
            // Monster attacks collapse to action 2; other bodies keep 5, 10 or 11. Example: a
            // monster in action 10 shows action 2.
            5, 10, 11 -> if (isMonsterBody(actor)) 2 else actor.action
            else -> 0
        }
    }

    /** Play one-shot status sounds on health / body state edges. */
    private fun maybePlayStatusSounds(actor: MapActor, last: LastFrame) {
        val snd = sounds ?: return
        // The first time an actor is seen, its current state is only recorded, so statuses it
        // already had do not cue.
        if (!last.statusHeard) {
            last.bodyState = actor.bodyState
            last.healthState = actor.healthState
            last.statusHeard = true
            return
        }
        val prevHealth = last.healthState
        val newHealth = actor.healthState
        // Cues fire only on the edge where a status appears.
        if (HealthState.hasPoison(newHealth) && !HealthState.hasPoison(prevHealth)) {
            snd.play("_poison.wav")
        }
        if (HealthState.hasBlind(newHealth) && !HealthState.hasBlind(prevHealth)) {
            snd.play("_blind.wav")
        }
        val prevBody = last.bodyState
        val newBody = actor.bodyState
        if (newBody == 3 && prevBody != 3) {
            snd.play("_stun.wav")
        }
        // Leaving bodyState 2 plays the break sound and notifies onFrozenCleared.
        if (prevBody == 2 && newBody != 2) {
            snd.play("_frozen_explosion.wav")
            onFrozenCleared?.invoke(actor.id)
        }
        last.bodyState = newBody
        last.healthState = newHealth
    }

    /** Called with the actor id when its frozen state ends. */
    @Volatile
    var onFrozenCleared: ((Long) -> Unit)? = null

    /** Fade out over the last 5 s before removeAtMs. */
    private fun deathAlpha(actor: MapActor, nowMs: Long): Float {
        // Non-dying actors, or those with no removal time, are fully opaque.
        if (!actor.dying || actor.removeAtMs <= 0L) return 1f
        val fadeStart = actor.removeAtMs - DEATH_FADE_MS
        if (nowMs <= fadeStart) return 1f
        // Example: removeAtMs 10000, now 7500: fade starts at 5000, t = 0.5, alpha 0.5.
        val t = ((nowMs - fadeStart).toFloat() / DEATH_FADE_MS).coerceIn(0f, 1f)
        return (1f - t).coerceIn(0f, 1f)
    }

    /** Walk frames scale with speed; attack speed is spread over the attack frames. */
    private fun frameDelayMs(action: Int, actor: MapActor, baseDelayMs: Float, frameCount: Int): Float =
        if (action == 1) {
            // At the reference speed the strip's delay is unchanged. Example: base 150 ms, speed
            // 300 gives 300 ms per frame.
            baseDelayMs / WALK_DELAY_REF_SPEED * actor.speed.coerceAtLeast(1)
        } else if (isAttackAction(action)) {
            // The attack duration is spread evenly and the base delay is ignored. Example:
            // attackSpeed 600 over 6 frames gives 100 ms per frame.
            actor.attackSpeed.coerceAtLeast(1).toFloat() / frameCount.coerceAtLeast(1)
        } else {
            baseDelayMs
        }

    /**
     * Monster bodies use the monster action numbering in spriteAction and skip the bare-hand
     * swing.
     */
    private fun isMonsterBody(actor: MapActor): Boolean =
        ActorObjectType.isAttackableMob(actor.objectType, actor.jobId)

    /** Human body drawn through the avatar repository. */
    private fun usesAvatar(actor: MapActor): Boolean =
        avatars != null && (
            ActorObjectType.isPcLike(actor.objectType) ||
                !ActorObjectType.isNpcLike(actor.objectType) &&
                !ActorObjectType.isMobLike(actor.objectType) &&
                ActorObjectType.isHumanJob(actor.jobId)
            )

    /** Avatar bodies in actions 0 and 2 pick their frame from the head direction. */
    private fun isPcLookFreeze(actor: MapActor, action: Int): Boolean =
        usesAvatar(actor) && (action == 0 || action == 2)

    /** Attack sprite actions. */
    private fun isAttackAction(action: Int): Boolean =
        action == 5 || action == 10 || action == 11 || action == 2

    /** Reused output list for [update]. */
    private val billboardOut = ArrayList<Billboard>(64)
    /** Scratch for [worldPosition]. */
    private val worldPosScratch = FloatArray(3)

    /** Drop stale per-actor phase/held-frame state for actors no longer drawn. */
    private fun pruneAnimState(live: List<Billboard>) {
        // Skips the pass while neither map holds more entries than there are billboards.
        if (animStart.size <= live.size && lastFrames.size <= live.size) return
        // Build a live-id set once.
        val liveIds = HashSet<Long>(live.size)
        // Companion, bar and plate ids are live too, so cart and falcon clocks and trails survive.
        for (b in live) liveIds.add(b.id)
        // Warps add no billboard, so their ids come from the anchors and their start stays stable.
        for (a in lastWarpAnchors) liveIds.add(a.id)
        // Entries for actors that were culled, removed or warped out are dropped here.
        animStart.keys.retainAll(liveIds)
        animAction.keys.retainAll(liveIds)
        lastFrames.keys.retainAll(liveIds)
        cartTrails.keys.retainAll(liveIds)
    }

    /**
     * Writes into worldPosScratch and returns that same array.
     */
    private fun worldPosition(w: MapWorld, actor: MapActor, pos: CellPos): FloatArray =
        w.worldPos(pos.x, pos.y, worldPosScratch)

    /** Cell position of [actor] at [nowMs], moving linearly from (x, y) toward (toX, toY). */
    private fun interpolate(actor: MapActor, nowMs: Long): CellPos {
        val tx = actor.toX
        val ty = actor.toY
        // No target, no start time or rooted: the actor sits on its cell with its stored facing
        // and is not in transit.
        if (tx == null || ty == null || actor.moveStartMs <= 0L || actor.isRooted()) {
            return CellPos(actor.x.toFloat(), actor.y.toFloat(), actor.dir, inTransit = false)
        }
        val dx = tx - actor.x
        val dy = ty - actor.y
        val dur = MapEntityStore.moveDurationMs(actor.x, actor.y, tx, ty, actor.speed)
        // Example: 600 ms duration, 300 ms elapsed gives t 0.5; moving from (10, 10) to (12, 10)
        // places x at 11.
        val t = ((nowMs - actor.moveStartMs).toFloat() / dur).coerceIn(0f, 1f)
        // Only walking or fast-moving actors face their travel direction.
        val facing: Int =
            when {
                // preserveDirection keeps the stored facing even while moving.
                actor.preserveDirection -> actor.dir
                actor.action != 1 && !actor.isFastMoving -> actor.dir
                dx == 0 && dy == 0 -> actor.dir
                else -> MapEntityStore.facingFromDelta(dx, dy) ?: actor.dir
            }
        // inTransit stays true until t reaches 1, which keeps spriteAction on the walk strip.
        return CellPos(
            x = actor.x + dx * t,
            y = actor.y + dy * t,
            dir = facing,
            inTransit = t < 1f,
            t = t,
        )
    }

    /** Warp anchors from the last [update]. */
    fun warpAnchors(): List<WarpFxController.Anchor> = lastWarpAnchors

    private fun ensureStrip(actor: MapActor, action: Int, dir: Int, key: Long) {
        // Same dedupe rules as ensureCompanionStrip: skip if loaded or already queued.
        if (strips[key] != null) return
        if (!requested.add(key)) return
        io.execute {
            runCatching {
                val strip: AvatarRenderer.ActionStrip?
                if (usesAvatar(actor)) {
                    val av = avatars ?: return@execute
                    // Converts the actor to the avatar repository's input once and uses it for
                    // both the info and the strip.
                    val ch = actor.toAvatarCharacter()
                    // The meta is stored before the strip so the render thread never sees a loaded
                    // strip without its meta.
                    av.actionInfo(ch, action, dir)?.let { info ->
                        metas[key] = StripMeta(info.delayMs, info.eventIds, info.sounds)
                    }
                    strip = av.animationStrip(ch, action, dir, 0)
                } else {
                    sprites.actionInfo(actor.jobId, action, dir)?.let { info ->
                        metas[key] = StripMeta(info.delayMs, info.eventIds, info.sounds)
                    }
                    strip = sprites.animationStrip(actor.jobId, action, dir, 0)
                }
                // A null strip or a thrown error removes the key from requested so a later frame
                // retries.
                if (strip != null) strips[key] = strip else requested.remove(key)
            }.onFailure { requested.remove(key) }
        }
    }

    /** Interpolated cell position and facing. */
    private data class CellPos(
        val x: Float,
        val y: Float,
        val dir: Int,
        val inTransit: Boolean,
        /** Move progress in [0,1]; 1 when not moving. */
        val t: Float = 1f,
    )

    /**
     * Keys that are loaded or queued. They are cleared with the strips on attach, detach and
     * asset-version change.
     */
    private val requested = ConcurrentHashMap.newKeySet<Long>()

    fun release() {
        /**
         * Interrupts queued loads. A shut-down executor accepts no new tasks, so this is the last
         * call on the controller.
         */
        io.shutdownNow()
        detach()
    }

    companion object {
        /**
         * Frame delay used when a strip has no meta; also the divisor for cart speed scaling.
         */
        private const val DEFAULT_FRAME_DELAY_MS = 150f
        /** Reference speed for walk frame scaling. */
        private const val WALK_DELAY_REF_SPEED = 150f
        /**
         * Length of the fade before removal in deathAlpha.
         */
        private const val DEATH_FADE_MS = 5_000L
        /** Draw order for name plates. */
        private const val DRAW_ORDER_NAME = 10
    }
}
