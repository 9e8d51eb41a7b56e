/*
 * Turns combat hits into short-lived effects drawn in the 3D scene: damage, miss and heal numbers,
 * yellow combo totals, critical backgrounds with lens streaks, arrows and falcon dives. Callers
 * queue hits with enqueue and call update once per frame. update turns hits whose impact time has
 * come into floating labels, plays delayed hit sounds, advances every animation by its age and
 * returns the Billboards for the renderer. Actor positions, attack timing, player status, weapon
 * and job come from the resolver callbacks set by the owner; when resolveWorldPos is unset or
 * returns null, the effect is not spawned. Sprites and textures are read from the data store's
 * cache and loaded on background threads with a retry delay, and effects that need a bitmap that
 * is still missing are skipped.
 */
package net.telvetra.client.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import net.telvetra.client.audio.WavSoundPlayer
import net.telvetra.client.data.MissingResourceTracker
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.net.ActorPackets
import net.telvetra.client.sprite.AvatarRenderer
import net.telvetra.client.sprite.JobSprites
import net.telvetra.client.sprite.SprFile
import net.telvetra.client.sprite.WeaponSoundTable
import net.telvetra.client.sprite.WeaponView
import net.telvetra.client.ui.TgaBitmap

/**
 * Transient damage numbers, misses, heal numbers, combo numbers and critical lens flares.
 *
 * Numbers are built from the digit sprite frames; crits use msg.spr frame 3 (critbg) plus
 * lens1/lens2 TGA streaks. Every effect is returned as a [Billboard] drawn in the 3D scene.
 */
class CombatFxController(private val dataStore: RemoteDataStore) {

    /**
     * A hit queued for display. It is held in the pending queue until its impact time
     * (attack start + attackMT) is reached, then its numbers are spawned.
     */
    data class CombatHit(
        val srcId: Long,
        val targetId: Long,
        val damage: Int,
        val count: Int,
        val actionType: Int,
        /** Delay from attack start until impact. */
        val attackMT: Int,
        /** Second strike damage (dual wield); 0 when absent. */
        val leftDamage: Int = 0,
        /** Non-zero for skill hits. */
        val skillId: Int = 0,
        /** Index of this hit within a skill's combo. */
        val comboIndex: Int = 0,
        val comboTotal: Int = 1,
        /** Spawns a falcon dive from the source to the target. */
        val falconDive: Boolean = false,
        /** Shown as green heal numbers with the heal sound. */
        val heal: Boolean = false,
        val receivedAtMs: Long = System.currentTimeMillis(),
    )

    /** A placed world sprite drawn billboarded by the renderer. */
    data class Billboard(
        val id: Long,
        val x: Float,
        /** Entity feet world-Y. */
        val y: Float,
        val z: Float,
        val bitmap: Bitmap,
        /** Vertical offset of the sprite relative to the projected position. */
        val risePx: Float,
        val alpha: Float,
        /** Linear billboard scale. */
        val scale: Float,
        /** 0 = crit bg (behind streaks), 1 = crit streaks (behind damage), 2 = other numbers. */
        val drawOrder: Int = 0,
        val additive: Boolean = false,
        /** NaN → uniform XY scale; else separate Y scale, X always uses [scale]. */
        val scaleY: Float = Float.NaN,
        /** Direction the sprite's top edge is aligned with. */
        val faceDirX: Float = 0f,
        val faceDirY: Float = 0f,
        val faceDirZ: Float = 0f,
        val tintR: Float = 1f,
        val tintG: Float = 1f,
        val tintB: Float = 1f,
        /** Center the bitmap on [x,z]; false keeps quad anchored at local origin. */
        val centered: Boolean = true,
    )

    /**
     * Hits waiting for their impact time. spawnDue drains this queue on every update and puts back
     * the hits that are not yet due, so order here is not kept between frames.
     */
    private val pending = ConcurrentLinkedQueue<CombatHit>()

    /** World-sprite label at a fixed world position: rises, floats and fades. */
    private data class Flying(
        val id: Long,
        val bitmap: Bitmap,
        val x: Float,
        /** Entity feet world-Y; see [Billboard.y]. */
        val y: Float,
        val z: Float,
        val startMs: Long,
        val durationMs: Long,
        val kind: Kind,
        val scale: Float = 1f,
        /** Non-finite = default growth curve; otherwise scale interpolates to this over life. */
        val scaleEnd: Float = Float.NaN,
        val scaleY0: Float = Float.NaN,
        val scaleY1: Float = Float.NaN,
        val xEnd: Float = x,
        val zEnd: Float = z,
        val faceDirX: Float = 0f,
        val faceDirY: Float = 0f,
        val faceDirZ: Float = 0f,
        val additive: Boolean = false,
        /** Peak alpha multiplier. */
        val alphaMax: Float = 1f,
        /** False = intermediate combo number, dropped after the first 15% of its life. */
        val comboFinal: Boolean = true,
        val comboTargetId: Long = 0L,
    )

    /** An arrow flying from a bow user to its target along an arc. */
    private data class ArrowFlight(
        val id: Long,
        val bitmap: Bitmap,
        val x0: Float,
        val y0: Float,
        val z0: Float,
        val x1: Float,
        val y1: Float,
        val z1: Float,
        val startMs: Long,
        val durationMs: Long,
    )

    /** Falcon dive: outbound to the target, pass over it, then return to the owner. */
    private data class FalconDive(
        val id: Long,
        val ownerId: Long,
        val targetId: Long,
        val bitmap: Bitmap,
        val x0: Float,
        val y0: Float,
        val z0: Float,
        val x1: Float,
        val y1: Float,
        val z1: Float,
        val startMs: Long,
        val outboundMs: Long,
        val passMs: Long,
        val returnMs: Long,
        val risePx: Float,
    )

    /**
     * Chooses the motion curve, life span and draw order that update and addFlying apply to a
     * Flying label.
     */
    private enum class Kind {
        // DAMAGE and PC_DAMAGE share one motion; the PC variant only marks numbers drawn in red
        // over player-like actors.
        DAMAGE,
        PC_DAMAGE,
        CRIT_DAMAGE,
        HEAL,
        MISS,
        CRIT_BG,
        CRIT_STREAK,
        COMBO,
    }

    /**
     * Every floating label and streak, including ones whose start time is still in the future
     * (staggered spawns); update skips those until their start time arrives.
     */
    private val active = ConcurrentLinkedQueue<Flying>()
    /**
     * Arrows in flight, advanced and expired by stepArrows.
     */
    private val arrows = ConcurrentLinkedQueue<ArrowFlight>()
    /**
     * Dives in flight, advanced by stepFalconDives; an owner may have several at once.
     */
    private val falconDives = ConcurrentLinkedQueue<FalconDive>()
    /**
     * Holds owners with a dive in flight; an entry is removed only when the owner's last dive ends
     * or clear() runs.
     */
    private val divingOwners = ConcurrentHashMap.newKeySet<Long>()
    /**
     * First frame of the falcon sprite for each job id, filled by falconBitmap once the sprite
     * file is on disk.
     */
    private val falconBitmaps = ConcurrentHashMap<Int, Bitmap>()
    /**
     * Ids for spawned effects count down from here, so the first one is -900001 and every later id
     * is lower and distinct within this controller.
     */
    private val idGen = AtomicLong(-900_000L)

    // msg.spr (miss, crit bg) + lens TGA (crit streaks)
    private var digitFrames: Array<Bitmap>? = null
    /**
     * Frame 0 of msg.spr, also used by composeDamage for zero or negative amounts.
     */
    private var missBitmap: Bitmap? = null
    /** Red-tinted miss for player-like actors. */
    private var redMissBitmap: Bitmap? = null
    /**
     * Frame 3 of msg.spr after tintCritBg has darkened it; set by either the background loader or
     * ensureCritBgLoaded.
     */
    private var critBgBitmap: Bitmap? = null
    /**
     * Null until the background load has run; when set it holds one or two decoded lens textures
     * and is never empty, because an empty result is turned into null.
     */
    private var critLensBitmaps: List<Bitmap>? = null
    /**
     * First frame of the first arrow sprite candidate that decodes.
     */
    private var arrowBitmap: Bitmap? = null

    /**
     * True while a background sprite load thread is running; ensureSprites starts no second load
     * while it is set.
     */
    @Volatile
    private var loadInFlight = false

    /**
     * Time before which ensureSprites will not start another load after one that left sprites
     * missing.
     */
    @Volatile
    private var nextLoadRetryMs = 0L

    /** World position of an actor, or null if unknown. */
    @Volatile
    var resolveWorldPos: ((Long) -> FloatArray?)? = null

    /** Local animation start of the actor's queued attack, if any. */
    @Volatile
    var resolveAttackStartMs: ((Long) -> Long?)? = null

    /**
     * Decides whether numbers are red, whether weapon impact sounds play for the source and
     * whether skill combo totals are shown; null or an unset callback counts as not player-like.
     */
    @Volatile
    var isPlayerLike: ((Long) -> Boolean)? = null

    /**
     * Called with the target id at impact when ActorPackets.shouldHurt accepts the hit; never
     * called for heals.
     */
    @Volatile
    var onHurt: ((Long) -> Unit)? = null

    /**
     * Returns the source's weapon view, which picks the impact sound and tells whether the arrow
     * path applies; unset means no weapon sound.
     */
    @Volatile
    var resolveWeaponView: ((Long) -> Int)? = null

    /**
     * Picks which falcon sprite a dive uses; an unset callback falls back to job 0.
     */
    @Volatile
    var resolveJobId: ((Long) -> Int)? = null

    /**
     * Player for heal and weapon impact sounds; when null no sound plays.
     */
    @Volatile
    var sounds: WavSoundPlayer? = null

    /** Hit sounds that play later than the impact (second strikes). */
    private val pendingHitSounds = ConcurrentLinkedQueue<PendingHitSound>()

    /** Green lens ring on the given actor. */
    fun spamHealRing(aid: Long) {
        // Starts the sprite load if needed; when the lens textures are not loaded yet,
        // spawnHealRing returns and nothing is shown this time.
        ensureSprites()
        val pos = resolveWorldPos?.invoke(aid) ?: return
        // The ring is placed at the actor's current position and stays there; it does not follow
        // the actor.
        spawnHealRing(pos, System.currentTimeMillis())
    }

    /** Critical lens streaks on the given actor. */
    fun spamHitLens(aid: Long) {
        // As with the heal ring, nothing is shown until the lens textures have been loaded.
        ensureSprites()
        val pos = resolveWorldPos?.invoke(aid) ?: return
        // Streaks start now and use the random sectors, sizes and durations of spawnCritStreaks.
        spawnCritStreaks(pos, System.currentTimeMillis())
    }

    /** Queue a hit; it spawns once its impact time is reached. Falcon dives start immediately. */
    fun enqueue(hit: CombatHit) {
        // The hit is added before the dive check, so its numbers still appear at impact even when
        // the dive cannot be spawned.
        pending.add(hit)
        if (hit.falconDive) {
            // The dive starts at the hit's receive time and its outbound leg lasts about attackMT,
            // so it reaches the target near the impact moment.
            maybeSpawnFalconDive(hit)
        }
    }

    fun clear() {
        // Drops all queued and running effects and the diving owners; cached bitmaps, the sprite
        // load state and the per-file fetch throttling are kept.
        pending.clear()
        pendingHitSounds.clear()
        active.clear()
        arrows.clear()
        falconDives.clear()
        divingOwners.clear()
    }

    /**
     * True while any dive owned by this actor is in flight, since divingOwners is only cleared
     * when the owner's last dive ends.
     */
    fun isFalconDiving(ownerId: Long): Boolean = ownerId in divingOwners

    /** Impact = attack start (or receive time) + attackMT. */
    private fun impactAt(hit: CombatHit): Long {
        // Heals show immediately.
        if (hit.heal) {
            // Heals are due as soon as they are received, so the next update spawns them.
            return hit.receivedAtMs
        }
        // Skill hits are anchored at the receive time, not at the attack animation.
        val anchor = if (hit.skillId != 0) {
            // Skill hits ignore resolveAttackStartMs even when the source has a queued attack.
            hit.receivedAtMs
        } else {
            // Normal hits use the source's local attack start so numbers land when the animation
            // strikes; without a known start the receive time is used.
            resolveAttackStartMs?.invoke(hit.srcId) ?: hit.receivedAtMs
        }
        // A negative attackMT counts as 0. Example: attack start 1000 ms and attackMT 400 give
        // impact at 1400 ms.
        val attackDuration = hit.attackMT.coerceAtLeast(0).toLong()
        return anchor + attackDuration
    }

    /**
     * Call each frame. Spawns pending hits whose impact moment has arrived, plays due
     * hit sounds, steps arrows, falcon dives and floating labels, and returns the visible set.
     */
    fun update(nowMs: Long, yaw: Float = 0.4f): List<Billboard> {
        // Called every frame so missing sprites are requested again once the retry delay has
        // passed.
        ensureSprites()
        // Runs before stepping so hits whose impact time is this frame already appear in the
        // returned list.
        spawnDue(nowMs)
        flushHitSounds(nowMs)
        // The capacity is only an estimate taken before iteration; the queues may grow or shrink
        // while they are read.
        val out = ArrayList<Billboard>(active.size + arrows.size + falconDives.size)

        stepArrows(nowMs, out)
        stepFalconDives(nowMs, out)

        // Latest started combo number per target; older ones are superseded.
        val latestComboStartByTarget = HashMap<Long, Long>()
        // First pass: only combo numbers that have already started count, so a combo scheduled for
        // later does not hide the current one before it appears.
        for (fx in active) {
            if (fx.kind == Kind.COMBO && fx.comboTargetId != 0L && nowMs >= fx.startMs) {
                val prev = latestComboStartByTarget[fx.comboTargetId]
                // With equal start times the entry is overwritten with the same value, so both
                // numbers survive the superseded check.
                if (prev == null || fx.startMs >= prev) {
                    latestComboStartByTarget[fx.comboTargetId] = fx.startMs
                }
            }
        }

        // The concurrent queue's iterator tolerates adds from other threads and supports remove,
        // so expired labels are dropped in place.
        val it = active.iterator()
        while (it.hasNext()) {
            val fx = it.next()
            val age = nowMs - fx.startMs
            // Labels spawned with a future start time wait here without being drawn.
            if (age < 0) continue
            // Anything at or past its duration is removed before perc is computed, so perc always
            // lies in [0, 1).
            if (age >= fx.durationMs) {
                it.remove()
                continue
            }
            // Fraction of life used; for example 750 ms into a 1500 ms damage number gives 0.5.
            val perc = age / fx.durationMs.toFloat()

            when (fx.kind) {
                // Damage numbers: tossed sideways, arcing rise, shrinking and fading.
                Kind.DAMAGE, Kind.PC_DAMAGE, Kind.CRIT_DAMAGE, Kind.CRIT_BG -> {
                    // All four kinds share the same toss, so the crit background, its number and
                    // plain numbers move together; at the end of life the offset is +40 on X and
                    // -40 on Z.
                    val (tossX, tossZ) = damageTossOffsets(perc)
                    // Height starts at 2 cells, peaks at 7 cells at one third of the life, and
                    // reaches -3 cells at the end.
                    val riseCells = damageHeightCells(perc)
                    // Size shrinks linearly from 4 to 0 over the life.
                    val s = damageSize(perc)
                    val scale = when (fx.kind) {
                        // The crit background is scaled by 0.6 and uses act scale 1, so at perc 0
                        // it is 4 × 0.6 / 1.5 = 1.6, twice the 0.8 of a plain number.
                        Kind.CRIT_BG -> robrowserSizeToScale(s * CRIT_BG_CANVAS_SCALE, 1f)
                        else -> robrowserSizeToScale(s)
                    }
                    // Vertical pixel offsets for crit background and crit digits.
                    val yOffPx = when (fx.kind) {
                        Kind.CRIT_BG -> CRIT_BG_OFFSET_Y_PX
                        Kind.CRIT_DAMAGE -> -10f
                        else -> 0f
                    }
                    out.add(
                        Billboard(
                            fx.id, fx.x + tossX, Companion.altitudeUp(fx.y, riseCells), fx.z + tossZ,
                            fx.bitmap, yOffPx,
                            (1f - perc).coerceIn(0f, 1f),
                            scale.coerceAtLeast(0.02f),
                            drawOrder = when (fx.kind) {
                                Kind.CRIT_BG -> DRAW_CRIT_BG
                                else -> DRAW_DAMAGE
                            },
                        ),
                    )
                }

                // Miss: rises over the actor and fades.
                Kind.MISS -> {
                    // Rises from 3.5 to 10.5 cells above the feet over 800 ms.
                    val riseCells = missHeightCells(perc)
                    val fade = (1f - perc).coerceIn(0f, 1f)
                    // The miss glyph keeps a constant scale of 0.5 × 0.3 / 1.5 = 0.1 over its
                    // whole life.
                    out.add(
                        Billboard(
                            fx.id, fx.x, Companion.altitudeUp(fx.y, riseCells), fx.z,
                            fx.bitmap, 0f, fade, robrowserSizeToScale(0.5f),
                            drawOrder = DRAW_DAMAGE,
                        ),
                    )
                }

                // Crit lens streaks: move outwards, rescale, fade after 75% of life.
                Kind.CRIT_STREAK -> {
                    // Streaks slide from their start point to xEnd/zEnd; heal-ring sprites keep
                    // xEnd equal to x, so they stay in place.
                    val x = fx.x + (fx.xEnd - fx.x) * perc
                    val z = fx.z + (fx.zEnd - fx.z) * perc
                    // Crit streaks set scaleEnd and shrink toward it; heal-ring sprites leave it
                    // NaN and grow, for example 0.95 × 0.55 ≈ 0.52 at birth to 0.95 × 1.45 ≈ 1.38
                    // at the end.
                    val scale = if (fx.scaleEnd.isFinite()) {
                        fx.scale + (fx.scaleEnd - fx.scale) * perc
                    } else {
                        fx.scale * (0.55f + 0.9f * perc)
                    }
                    // Only crit streaks carry both Y end points, so their height stretches while
                    // their width shrinks; NaN keeps the billboard's scale uniform.
                    val scaleY = if (fx.scaleY0.isFinite() && fx.scaleY1.isFinite()) {
                        fx.scaleY0 + (fx.scaleY1 - fx.scaleY0) * perc
                    } else {
                        Float.NaN
                    }
                    // Full alpha for the first 75% of life, then a linear fade; with alphaMax 0.75
                    // at perc 0.875 this gives 0.5 × 0.75 = 0.375.
                    val alpha = if (perc > 0.75f) {
                        ((1f - perc) / 0.25f * fx.alphaMax).coerceIn(0f, 1f)
                    } else {
                        fx.alphaMax
                    }
                    out.add(
                        Billboard(
                            fx.id, x, fx.y, z, fx.bitmap, CRIT_STREAK_RISE_PX, alpha, scale,
                            drawOrder = DRAW_CRIT_STREAK,
                            additive = fx.additive,
                            scaleY = scaleY,
                            faceDirX = fx.faceDirX,
                            faceDirY = fx.faceDirY,
                            faceDirZ = fx.faceDirZ,
                        ),
                    )
                }

                // Green heal digits: hold, then rise and fade.
                Kind.HEAL -> {
                    // Stays at 2 cells until 40% of the life, then climbs to 5 cells at the end.
                    val riseCells = healHeightCells(perc)
                    // Starts at size 3 (scale 0.6) and shrinks to the 0.8 floor at about 37% of
                    // the life.
                    val s = healSize(perc)
                    out.add(
                        Billboard(
                            fx.id, fx.x, Companion.altitudeUp(fx.y, riseCells), fx.z,
                            fx.bitmap, 0f,
                            (1f - perc).coerceIn(0f, 1f),
                            robrowserSizeToScale(s),
                            drawOrder = DRAW_DAMAGE,
                        ),
                    )
                }

                // Yellow combo numbers above the target.
                Kind.COMBO -> {
                    // A newer combo number on the same target removes this one for good, so only
                    // the latest running total stays on screen.
                    val latest = latestComboStartByTarget[fx.comboTargetId]
                    if (latest != null && isSupersededCombo(fx.startMs, latest)) {
                        it.remove()
                        continue
                    }
                    // Intermediate totals are dropped after 15% of their 3000 ms life, which is
                    // 450 ms.
                    if (!fx.comboFinal && perc > 0.15f) {
                        it.remove()
                        continue
                    }
                    // Size grows from 0 to 3.5 in the first 5% (150 ms) and then stays there,
                    // giving a scale of 0.7.
                    val s = comboSize(perc)
                    // Floats from 7 to 8 cells above the feet.
                    val riseCells = comboHeightCells(perc)
                    out.add(
                        Billboard(
                            fx.id, fx.x, Companion.altitudeUp(fx.y, riseCells), fx.z,
                            fx.bitmap, 0f, 1f,
                            robrowserSizeToScale(s),
                            drawOrder = DRAW_DAMAGE,
                        ),
                    )
                }
            }
        }
        return out
    }

    /**
     * Polling empties the queue, so this loop always ends; adding hits that are not yet due
     * straight back into pending would make poll return them again forever, so they are collected
     * here first.
     */
    private fun spawnDue(now: Long) {
        val requeue = ArrayList<CombatHit>()
        while (true) {
            val hit = pending.poll() ?: break
            if (now < impactAt(hit)) {
                requeue.add(hit)
                continue
            }
            // Runs for each due hit in the order polled, so several hits on one target can spawn
            // in the same frame.
            onImpact(hit, now)
        }
        // Hits enqueued by another thread during the loop are either handled now or end up before
        // the put-back ones.
        requeue.forEach { pending.add(it) }
    }

    private fun onImpact(hit: CombatHit, now: Long) {
        // Numbers are spawned before the hurt callback and sounds for the same hit.
        spawnNumbers(hit, now)
        if (hit.heal) {
            sounds?.play("_heal_effect.wav")
        }
        // Heals never trigger the hurt reaction even when ActorPackets.shouldHurt would accept
        // them.
        if (!hit.heal && ActorPackets.shouldHurt(hit.actionType, hit.damage, hit.leftDamage)) {
            onHurt?.invoke(hit.targetId)
        }
        // maybePlayWeaponHit also returns at once for heals.
        maybePlayWeaponHit(hit, now)
    }

    private fun maybePlayWeaponHit(hit: CombatHit, now: Long) {
        if (hit.heal) return
        val isSkill = hit.skillId != 0
        // Normal hits need an attack action type; skill hits skip that check.
        if (!isSkill && !ActorPackets.isAttackAct(hit.actionType)) return
        if (hit.damage <= 0 && hit.leftDamage <= 0) return
        // Impact sounds are only played for player-like sources.
        if (isPlayerLike?.invoke(hit.srcId) != true) return
        val weaponView = resolveWeaponView?.invoke(hit.srcId) ?: return
        val wav = WeaponSoundTable.pcImpactSound(weaponView)
        // With right-hand damage the first sound plays now, and a second one 350 ms later for a
        // dual-wield or multi-hit strike.
        if (hit.damage > 0) {
            sounds?.play(wav)
            if (hasSecondHitSound(hit)) {
                pendingHitSounds.add(PendingHitSound(now + 350, wav))
            }
        } else {
            // With only left-hand damage there is no strike now, so only the sound matching the
            // left-hand number at +350 ms is queued.
            pendingHitSounds.add(PendingHitSound(now + 350, wav))
        }
    }

    /** Dual-wield second strike or a multi-hit body attack. */
    private fun hasSecondHitSound(hit: CombatHit): Boolean {
        // Skill hits never get a second impact sound, even with left damage.
        if (hit.skillId != 0) {
            return false
        }
        // Delegates to the companion rule so it can be used without an instance.
        return Companion.hasSecondHitSound(
            damage = hit.damage,
            leftDamage = hit.leftDamage,
            multiHit = ActorPackets.isMultiHitAct(hit.actionType),
        )
    }

    /**
     * Plays every queued sound whose time has come; later ones stay queued for following frames.
     */
    private fun flushHitSounds(now: Long) {
        val it = pendingHitSounds.iterator()
        while (it.hasNext()) {
            val sound = it.next()
            if (now < sound.playAtMs) continue
            it.remove()
            // The sound is removed before playing, so a failure in play cannot make it repeat on
            // the next frame.
            this.sounds?.play(sound.wav)
        }
    }

    private fun maybeSpawnArrow(hit: CombatHit) {
        // Only attack actions from a bow user toward a different, non-zero target get an arrow.
        if (!ActorPackets.isAttackAct(hit.actionType)) return
        if (hit.srcId == 0L || hit.targetId == 0L || hit.srcId == hit.targetId) return
        val weaponView = resolveWeaponView?.invoke(hit.srcId) ?: return
        if (!WeaponView.isBow(weaponView)) return
        val posSrc = resolveWorldPos?.invoke(hit.srcId) ?: return
        val posDst = resolveWorldPos?.invoke(hit.targetId) ?: return
        // The arrow bitmap may still be loading; in that case no arrow is spawned for this hit.
        ensureSprites()
        val bmp = arrowBitmap ?: return
        // The flight starts with the source's attack animation when known, matching the anchor
        // impactAt uses for non-skill hits.
        val start = resolveAttackStartMs?.invoke(hit.srcId) ?: hit.receivedAtMs
        // The flight time is attackMT clamped to 80..2000 ms, so the arrow arrives roughly at
        // impact.
        val flightMs = hit.attackMT.coerceIn(ARROW_MIN_MS, ARROW_MAX_MS).toLong()
        arrows.add(
            ArrowFlight(
                idGen.decrementAndGet(),
                bmp,
                posSrc[0],
                posSrc[1],
                posSrc[2],
                posDst[0],
                posDst[1],
                posDst[2],
                start,
                flightMs,
            ),
        )
    }

    private fun stepArrows(nowMs: Long, out: MutableList<Billboard>) {
        val it = arrows.iterator()
        while (it.hasNext()) {
            val fx = it.next()
            // Arrows can start in the future when the attack animation start is ahead of now.
            val age = nowMs - fx.startMs
            if (age < 0) continue
            if (age >= fx.durationMs) {
                it.remove()
                continue
            }
            // The clamp only guards rounding, since expired arrows were removed just above.
            val perc = (age.toFloat() / fx.durationMs).coerceIn(0f, 1f)
            val ddx = fx.x1 - fx.x0
            val ddy = fx.y1 - fx.y0
            val ddz = fx.z1 - fx.z0
            val px = fx.x0 + ddx * perc
            val py = fx.y0 + ddy * perc
            // The straight-line position between the source and target positions captured at
            // spawn; the arrow does not follow moving actors.
            val pz = fx.z0 + perc * ddz
            // Upward arch scaled by horizontal distance.
            val horiz = sqrt(ddx * ddx + ddz * ddz)
            val arc = sin(PI.toFloat() * perc) * (horiz * ARROW_ARC_PER_CELL + ARROW_ARC_BASE)
            val rise = arc + ARROW_RISE_PX
            // The face direction is the reverse of the flight vector, so the sprite's top edge
            // points back toward the source.
            out.add(
                Billboard(
                    fx.id, px, py, pz, fx.bitmap, rise, 1f,
                    ARROW_SIZE,
                    drawOrder = 0,
                    additive = false,
                    faceDirX = -ddx, faceDirY = -ddy, faceDirZ = -ddz,
                ),
            )
        }
    }

    /** Spawn a falcon dive from the source to the target. */
    private fun maybeSpawnFalconDive(hit: CombatHit) {
        // Dives need two distinct, non-zero actors with known positions.
        if (hit.srcId == 0L || hit.targetId == 0L || hit.srcId == hit.targetId) return
        val posSrc = resolveWorldPos?.invoke(hit.srcId) ?: return
        val posDst = resolveWorldPos?.invoke(hit.targetId) ?: return
        val jobId = resolveJobId?.invoke(hit.srcId) ?: 0
        // A missing falcon sprite triggers a fetch and returns null, so this dive is not shown; a
        // later dive may find the sprite cached.
        val bmp = falconBitmap(jobId) ?: return
        // The outbound leg is attackMT clamped to 90..300 ms; for attackMT 500 the whole dive
        // lasts 300 + 200 + 340 = 840 ms.
        val attackDelayMs = hit.attackMT.coerceIn(FALCON_MIN_MS, FALCON_MAX_MS).toLong()
        // The owner is marked before the dive is queued, so isFalconDiving is already true once
        // the dive can be stepped.
        divingOwners.add(hit.srcId)
        falconDives.add(
            FalconDive(
                id = idGen.decrementAndGet(),
                ownerId = hit.srcId,
                targetId = hit.targetId,
                bitmap = bmp,
                x0 = posSrc[0], y0 = posSrc[1], z0 = posSrc[2],
                x1 = posDst[0], y1 = posDst[1], z1 = posDst[2],
                startMs = hit.receivedAtMs,
                outboundMs = attackDelayMs,
                passMs = FALCON_PASS_MS,
                returnMs = FALCON_RETURN_MS,
                risePx = FALCON_RISE_PX,
            ),
        )
    }

    private fun stepFalconDives(nowMs: Long, out: MutableList<Billboard>) {
        val it = falconDives.iterator()
        while (it.hasNext()) {
            val fx = it.next()
            // Age is measured from the hit's receive time.
            val age = nowMs - fx.startMs
            if (age < 0) continue
            val totalMs = fx.outboundMs + fx.passMs + fx.returnMs
            if (age >= totalMs) {
                it.remove()
                // The owner stays marked while another of its dives is still queued; only its last
                // dive ending clears the mark.
                if (falconDives.none { d -> d.ownerId == fx.ownerId }) {
                    divingOwners.remove(fx.ownerId)
                }
                continue
            }
            // Follow owner and target while in flight; fall back to spawn positions.
            val ownerPos = resolveWorldPos?.invoke(fx.ownerId)
            // Positions are read again each frame so the falcon tracks moving actors; when an
            // actor is unknown the spawn position is used.
            val targetPos = resolveWorldPos?.invoke(fx.targetId)
            val ox = ownerPos?.get(0) ?: fx.x0
            val oy = ownerPos?.get(1) ?: fx.y0
            val oz = ownerPos?.get(2) ?: fx.z0
            val tx = targetPos?.get(0) ?: fx.x1
            val ty = targetPos?.get(1) ?: fx.y1
            val tz = targetPos?.get(2) ?: fx.z1
            val dx = tx - ox
            val dz = tz - oz
            val hdist = sqrt(dx * dx + dz * dz)
            // The overshoot point lies 11 units beyond the target along the owner-to-target
            // direction; when the two are closer than 0.01 the division would blow up, so the
            // target point is used instead.
            val past = if (hdist > 0.01f) {
                tx + dx / hdist * FALCON_OVERSHOOT
            } else {
                tx
            }
            val past0z = if (hdist > 0.01f) {
                tz + dz / hdist * FALCON_OVERSHOOT
            } else {
                tz
            }
            val toX: Float
            val toY: Float
            val toZ: Float
            val rise: Float
            // Legs follow in a fixed order: outbound until outboundMs, then the pass for passMs,
            // then the return.
            if (age < fx.outboundMs) {
                // Outbound: owner → target, descending to hit height along an arc.
                val t = (age.toFloat() / fx.outboundMs).coerceIn(0f, 1f)
                toX = ox + dx * t
                toY = oy + (ty - oy) * t
                toZ = oz + dz * t
                val arc = sin(PI.toFloat() * t) * (FALCON_ARC_BASE + hdist * FALCON_ARC_PER_CELL)
                // Rise eases from 72 px to 42 px at the target, plus a sine arch of 14 px plus
                // 0.45 px per unit of horizontal distance.
                rise = fx.risePx + (FALCON_HIT_RISE_PX - fx.risePx) * t + arc
            } else {
                val elapsed = age - fx.outboundMs
                when {
                    elapsed < fx.passMs -> {
                        // Pass over the target to the overshoot point, dropping low.
                        val pt = (elapsed.toFloat() / fx.passMs).coerceIn(0f, 1f)
                        toX = tx + (past - tx) * pt
                        toY = ty
                        toZ = tz + (past0z - tz) * pt
                        // During the pass the falcon keeps the target's height and drops from 42
                        // px to 24 px.
                        rise = FALCON_HIT_RISE_PX + (FALCON_PASS_LOW_RISE_PX - FALCON_HIT_RISE_PX) * pt
                    }
                    else -> {
                        // Return to the owner along an arc.
                        val rt = (
                            (elapsed - fx.passMs).toFloat() / fx.returnMs
                            ).coerceIn(0f, 1f)
                        // The return starts at the overshoot point, so the path stays continuous
                        // with the end of the pass.
                        toX = past + (ox - past) * rt
                        toY = ty + (oy - ty) * rt
                        toZ = past0z + (oz - past0z) * rt
                        val rdx = ox - past
                        val rdz = oz - past0z
                        val returnHdist = sqrt(rdx * rdx + rdz * rdz)
                        val returnArc = sin(PI.toFloat() * rt) * (
                            FALCON_ARC_BASE + returnHdist * FALCON_ARC_PER_CELL
                            )
                        // Rise climbs from 24 px back to the starting 72 px, plus an arch sized by
                        // the return distance.
                        rise = FALCON_PASS_LOW_RISE_PX + (fx.risePx - FALCON_PASS_LOW_RISE_PX) * rt + returnArc
                    }
                }
            }
            // Falcons use the default draw order 0 and full alpha.
            out.add(Billboard(fx.id, toX, toY, toZ, fx.bitmap, rise, 1f, FALCON_SIZE))
        }
    }

    private fun falconBitmap(jobId: Int): Bitmap? {
        // The cache is checked first, so the file system is only touched until each job's sprite
        // has been decoded once.
        falconBitmaps[jobId]?.let { return it }
        ensureSprites()
        val sprRel = JobSprites.falconSprPath(jobId)
        val file = File(dataStore.cacheRoot(), sprRel)
        if (!file.isFile) {
            // The fetch runs in the background and the caller gets null this time; fetching is
            // throttled per path by requestFileAsync.
            requestFileAsync(sprRel)
            return null
        }
        val sprFile = SprFile.load(file)
        // A sprite whose first frame cannot be converted is not cached, so the next call loads the
        // file again.
        val frame = AvatarRenderer.frameToBitmap(sprFile, 0) ?: return null
        falconBitmaps[jobId] = frame
        return frame
    }

    // ---- Spawning ---------------------------------------------------------

    private val fetchInFlight = ConcurrentHashMap.newKeySet<String>()
    private val fetchRetryMs = ConcurrentHashMap<String, Long>()

    /** Fire-and-forget fetch of a missing file (never blocks the render frame). */
    private fun requestFileAsync(rel: String) {
        // After every attempt, successful or not, the same path is blocked for LOAD_RETRY_MS.
        val now = System.currentTimeMillis()
        if (now < (fetchRetryMs[rel] ?: 0L)) return
        // The set acts as a per-path lock; a second request while one thread is fetching returns
        // here.
        if (!fetchInFlight.add(rel)) return
        Thread({
            try {
                dataStore.ensureFile(rel)
            } catch (t: Throwable) {
                Log.w(TAG, "fetch failed: $rel", t)
            } finally {
                // Both the retry time and the in-flight removal happen in finally, so a failed
                // fetch can never leave a path stuck as in flight.
                fetchRetryMs[rel] = System.currentTimeMillis() + LOAD_RETRY_MS
                fetchInFlight.remove(rel)
            }
        }, "combat-fx-fetch").start()
    }

    /**
     * Spawns the numbers for one hit at impact. A second (left hand) strike is shown
     * 350ms after the first.
     */
    private fun spawnNumbers(hit: CombatHit, now: Long) {
        // A hit counts as landing when either hand dealt positive damage.
        val hasDamage = hit.damage > 0 || hit.leftDamage > 0
        // A hit with no damage that is not a heal is drawn over the source; anything else is drawn
        // over the target.
        val drawAtId = if (!hasDamage && !hit.heal) {
            hit.srcId
        } else {
            hit.targetId
        }
        val pos = resolveWorldPos?.invoke(drawAtId) ?: return

        if (hit.heal) {
            // Heals with zero or negative amounts show nothing, though the heal sound still plays
            // in onImpact.
            if (hit.damage > 0) {
                addFlying(composeDamage(hit.damage, red = false, green = true), pos, now, Kind.HEAL)
            }
            return
        }

        // Red numbers are chosen by whoever the number is drawn over, not by the source.
        val red = isPlayerLike?.invoke(drawAtId) == true
        val critical = ActorPackets.isCriticalAct(hit.actionType)
        val multiSingle = ActorPackets.isMultiHitAct(hit.actionType)
        val skillCombo = hit.skillId != 0 && hit.comboTotal > 1

        // Left-hand or second-strike numbers appear 350 ms after the first, matching the delayed
        // impact sound.
        val splitAt = now + 350
        // Branches are tried top to bottom: the miss action first, then single criticals, then
        // multi-hit actions, then skill combos, then plain hits.
        when {
            // Action type 11: miss.
            hit.actionType == 11 -> {
                addFlying(composeMiss(red), pos, now, Kind.MISS)
            }
            // A critical multi-hit action skips this branch and goes to the multi-hit path, which
            // passes the critical flag on.
            critical && !multiSingle && hasDamage -> {
                spawnDualCriticals(hit, pos, now, splitAt, red)
            }
            multiSingle -> {
                if (hit.skillId != 0) {
                    spawnSkillHitNumber(hit, pos, red, now)
                } else {
                    spawnMeleeMultiHit(hit, pos, red, now, critical)
                }
            }
            skillCombo -> {
                spawnSkillHitNumber(hit, pos, red, now)
            }
            else -> {
                // A plain hit with no damage on either hand shows a miss.
                if (!hasDamage) {
                    addFlying(composeMiss(red), pos, now, Kind.MISS)
                } else {
                    if (hit.damage > 0) {
                        // Right and left numbers are independent, so a left-only hit shows just
                        // one number at +350 ms.
                        addFlying(composeDamage(hit.damage, red), pos, now, damageKind(red))
                    }
                    if (hit.leftDamage > 0) {
                        addFlying(composeDamage(hit.leftDamage, red), pos, splitAt, damageKind(red))
                    }
                }
            }
        }
    }

    /**
     * Melee multi-hit: damage is split into two numbers (when above 1); a second strike
     * follows at +100ms and the left hand at +350ms. Non-red hits also get yellow combo totals.
     */
    private fun spawnMeleeMultiHit(
        hit: CombatHit,
        pos: FloatArray,
        red: Boolean,
        now: Long,
        critical: Boolean,
    ) {
        // Example without red and no left damage: total 101 gives yellow 50 now (intermediate) and
        // 101 at +200 ms (final), plus white 50 now and 50 at +200 ms.
        val total = hit.damage
        val left = hit.leftDamage
        val leftAt = now + 350
        val secondAt = now + 100L
        // A miss here appears 200 ms late, when the second strike would land.
        if (total <= 0 && left <= 0) {
            addFlying(composeMiss(red), pos, now + 200L, Kind.MISS)
            return
        }
        // Yellow running totals are shown only when the number is not red and the right hand did
        // damage.
        if (!red && total > 0) {
            val targetId = hit.targetId
            if (total > 1) {
                // Total 1 cannot be halved, so the first intermediate total is skipped.
                addFlying(composeDamage(total / 2, red = false, yellow = true), pos, now, Kind.COMBO, comboFinal = false, comboTargetId = targetId)
            }
            if (left > 0) {
                // Example with left damage 30 and total 101: yellow 50 now, 101 at +100 ms, then
                // the final 131 at +350 ms.
                addFlying(composeDamage(total, red = false, yellow = true), pos, secondAt, Kind.COMBO, comboFinal = false, comboTargetId = targetId)
                val firstEnd = total + left
                addFlying(composeDamage(firstEnd, red = false, yellow = true), pos, leftAt, Kind.COMBO, comboFinal = true, comboTargetId = targetId)
            } else {
                addFlying(composeDamage(total, red = false, yellow = true), pos, now + 200L, Kind.COMBO, comboFinal = true, comboTargetId = targetId)
            }
        }
        // Halving uses integer division, so an odd total shows both halves rounded down.
        val split = if (total > 1) 2 else 1
        if (total > 1) {
            // With total 1 there is no first number, only the one that follows later.
            spawnAttackDamage(total / split, pos, now, red, critical)
        }
        if (left > 0) {
            // With left damage the second right strike is moved up to +100 ms so the left-hand
            // number can follow at +350 ms.
            spawnAttackDamage(total / split, pos, secondAt, red, critical)
            spawnAttackDamage(left, pos, leftAt, red, critical)
        } else if (total > 0) {
            spawnAttackDamage(total / split, pos, now + 200L, red, critical)
        }
    }

    /**
     * delayMs is an absolute time at which the label starts, not a delay.
     */
    private fun spawnAttackDamage(damage: Int, pos: FloatArray, delayMs: Long, red: Boolean, critical: Boolean) {
        if (damage <= 0) return
        // Critical numbers over player-like actors fall back to plain red numbers, without the
        // background or streaks.
        if (critical && !red) {
            spawnCritical(damage, pos, delayMs)
        } else {
            addFlying(composeDamage(damage, red), pos, delayMs, damageKind(red))
        }
    }

    /** Critical strikes — full damage each hit, left hand at [splitAt]. */
    private fun spawnDualCriticals(
        hit: CombatHit,
        pos: FloatArray,
        now: Long,
        splitAt: Long,
        red: Boolean,
    ) {
        // Each hand shows its full damage as a separate critical, the left one at splitAt.
        if (hit.damage > 0) {
            spawnAttackDamage(hit.damage, pos, now, red, critical = true)
        }
        if (hit.leftDamage > 0) {
            spawnAttackDamage(hit.leftDamage, pos, splitAt, red, critical = true)
        }
    }

    /** Critical hit — number + crit bg + lens streaks. */
    private fun spawnCritical(damage: Int, pos: FloatArray, now: Long) {
        // Tries a synchronous load so this critical is not drawn without its background when
        // msg.spr is already on disk.
        ensureCritBgLoaded()
        // When the background is still missing only a warning is logged; the number and streaks
        // are spawned anyway.
        critBgBitmap?.let { addFlying(it, pos, now, Kind.CRIT_BG) }
            ?: Log.w(TAG, "critbg missing — msg.spr frame 3 not loaded")
        // Critical digits are always yellow; they share the background's toss and fade because
        // update treats both kinds alike.
        addFlying(composeDamage(damage, red = false, yellow = true), pos, now, Kind.CRIT_DAMAGE)
        // The streaks start at the same moment as the number.
        spawnCritStreaks(pos, now)
    }

    /** Synchronous load of msg.spr frame 3 (critbg) when the file is already cached. */
    private fun ensureCritBgLoaded() {
        // Returns at once in the usual case, after the first successful load.
        if (critBgBitmap != null) return
        // This may start the background load, which can fill the field on another thread before
        // the check below.
        ensureSprites() // schedules full async load if needed
        if (critBgBitmap != null) return
        val msg = File(dataStore.cacheRoot(), MISS_SPR)
        // Without the file on disk only the background loader can help, so nothing more is done
        // here.
        if (!msg.isFile) return
        // Runs on the caller's thread; any decode failure is caught and logged so the frame
        // carries on without the background.
        runCatching {
            val sprFile = SprFile.load(msg)
            if (missBitmap == null) {
                missBitmap = AvatarRenderer.frameToBitmap(
                    sprFile,
                    MSG_FRAME_MISS,
                )
            }
            val bg = AvatarRenderer.frameToBitmap(
                sprFile,
                MSG_FRAME_CRITBG,
            )
            // The same tint as the background loader, so both paths produce the same look.
            if (bg != null) critBgBitmap = tintCritBg(bg)
        }.exceptionOrNull()?.let { Log.w(TAG, "critbg sync load failed", it) }
    }

    /** Lens-flare streaks: one per angle sector, starting on an inner ring and moving outwards. */
    private fun spawnCritStreaks(pos: FloatArray, now: Long) {
        // Nothing is spawned until the lens textures have been loaded.
        val lens = critLensBitmaps ?: return
        if (lens.isEmpty()) return
        // Eight sectors with gaps between them give eight streaks that point around the whole
        // circle without bunching.
        for (i in HIT2_ANGLE_SECTORS.indices) {
            val (lo, hi) = HIT2_ANGLE_SECTORS[i]
            // Degrees → radians.
            val rad = ((lo + Random.nextFloat() * (hi - lo)) * 0.017453292f).toDouble()
            // Sine goes to X and cosine to Z, so 0 degrees points along +Z.
            val sx = sin(rad).toFloat()
            val sz = cos(rad).toFloat()
            // Streaks end 25 to 30 units from the actor and start on a ring of 11 units.
            val moveDist = (HIT2_OUTER_MIN + Random.nextFloat() * (HIT2_OUTER_MAX - HIT2_OUTER_MIN)) * 5f
            val inner = HIT2_INNER * 5f
            // Starting width 0.1375 to 0.22, shrinking to 0.0055; height stretches from 0.055 to
            // 1.375–1.65.
            val scale0 = (25f + Random.nextFloat() * 15f) / 100f * HIT2_SIZE_BASE
            val scaleY1 = (250f + Random.nextFloat() * 50f) / 100f * HIT2_SIZE_BASE
            // nextLong(151) yields 0..150, so each streak lives 200 to 350 ms.
            val duration = HIT2_DUR_MIN_MS + Random.nextLong(HIT2_DUR_SPAN_MS)
            // With two lens textures the streaks alternate between them.
            val bmp = lens[i % lens.size]
            active.add(
                Flying(
                    idGen.decrementAndGet(),
                    bmp,
                    pos[0] + sx * inner,
                    pos[1],
                    pos[2] + inner * sz,
                    now,
                    duration,
                    Kind.CRIT_STREAK,
                    scale0,
                    scaleEnd = HIT2_SIZE_BASE * 0.01f,
                    scaleY0 = HIT2_SIZE_BASE * 0.1f,
                    scaleY1 = scaleY1,
                    xEnd = pos[0] + sx * moveDist,
                    zEnd = pos[2] + sz * moveDist,
                    faceDirX = sx,
                    faceDirY = 0f,
                    faceDirZ = sz,
                    additive = false,
                    alphaMax = HIT2_ALPHA,
                ),
            )
        }
    }

    /** Green-tinted lens ring, staggered 18ms apart, at most 4 sprites. */
    private fun spawnHealRing(pos: FloatArray, now: Long) {
        // Returns without effect until the lens textures are loaded; the list is never empty once
        // set.
        val lens = critLensBitmaps ?: return
        // Two sprites per lens texture up to four, so two textures give four sprites and one gives
        // two.
        val count = min(4, lens.size.coerceAtLeast(1) * 2)
        for (i in 0 until count) {
            // Stagger 0, 18, 36 and 54 ms; update waits for each start time.
            val spawnAt = now + i * 18L
            // Each sprite is tinted afresh for every ring; a failed tint skips only that sprite.
            val bmp = tintGreen(lens[i % lens.size]) ?: continue
            addFlying(bmp, pos, spawnAt, Kind.CRIT_STREAK, scale = HEAL_RING_SIZE)
        }
    }

    /** One number per skill hit, plus a yellow running combo total on non-player targets. */
    private fun spawnSkillHitNumber(hit: CombatHit, pos: FloatArray, red: Boolean, now: Long) {
        // A skill hit with no damage shows a miss and no combo total.
        if (hit.damage <= 0) {
            addFlying(composeMiss(red), pos, now, Kind.MISS)
            return
        }
        addFlying(composeDamage(hit.damage, red), pos, now, damageKind(red))
        // Combo totals need more than one hit, a target that is not player-like and an index above
        // 0.
        if (hit.comboTotal > 1 && isPlayerLike?.invoke(hit.targetId) != true && hit.comboIndex > 0) {
            // The running total multiplies this hit's damage by its index, for example index 3
            // with 120 damage shows 360.
            val runningTotal = hit.comboIndex * hit.damage
            addFlying(
                composeDamage(runningTotal, false, yellow = true),
                pos,
                now,
                Kind.COMBO,
                comboFinal = hit.comboIndex >= hit.comboTotal,
                comboTargetId = hit.targetId,
            )
        }
    }

    /**
     * Red numbers use PC_DAMAGE so they are told apart from plain damage while moving the same
     * way.
     */
    private fun damageKind(red: Boolean): Kind = if (red) Kind.PC_DAMAGE else Kind.DAMAGE

    /**
     * Central spawn path for labels without custom motion; every kind's life span is chosen here.
     */
    private fun addFlying(
        bmp: Bitmap?,
        pos: FloatArray,
        now: Long,
        kind: Kind,
        scale: Float = if (kind == Kind.CRIT_STREAK) CRIT_STREAK_SIZE else 1f,
        comboFinal: Boolean = true,
        comboTargetId: Long = 0L,
    ) {
        // A null bitmap means the sprites have not loaded, so the effect is dropped rather than
        // drawn later.
        if (bmp == null) return
        active.add(
            Flying(
                idGen.decrementAndGet(),
                bmp,
                pos[0],
                pos[1],
                pos[2],
                now,
                when (kind) {
                    Kind.MISS -> MISS_VISIBLE_MS
                    Kind.CRIT_STREAK -> CRIT_STREAK_MS
                    Kind.HEAL -> HEAL_VISIBLE_MS
                    Kind.COMBO -> COMBO_VISIBLE_MS
                    else -> DAMAGE_VISIBLE_MS
                },
                kind,
                scale,
                comboFinal = comboFinal,
                comboTargetId = comboTargetId,
            ),
        )
    }

    /** msg.spr critbg tint (RGB ×0.66). */
    private fun tintCritBg(source: Bitmap): Bitmap {
        // Draws into a new bitmap, so the source frame is left unchanged.
        val out = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = ColorMatrixColorFilter(
                ColorMatrix(
                    floatArrayOf(
                        0.66f, 0f, 0f, 0f, 0f,
                        0f, 0.66f, 0f, 0f, 0f,
                        0f, 0f, 0.66f, 0f, 0f,
                        0f, 0f, 0f, 1f, 0f,
                    ),
                ),
            )
        }
        // Color channels are multiplied by 0.66 and alpha is kept, darkening the background
        // without changing its shape.
        Canvas(out).drawBitmap(source, 0f, 0f, paint)
        return out
    }

    /**
     * Builds a number bitmap from digit frames, tinted green, yellow or red.
     * Zero or negative amounts use the miss glyph instead.
     */
    private fun composeDamage(amount: Int, red: Boolean, yellow: Boolean = false, green: Boolean = false): Bitmap? {
        // Returns null until the digit frames have been loaded.
        val frames = digitFrames ?: return null
        // Zero or negative amounts use the miss glyph, tinted red when red is set.
        if (amount <= 0) return composeMiss(red)
        val digits = amount.toString()
        val glyphs = ArrayList<Bitmap>(digits.length)
        var width = 0
        var height = 0
        for (ch in digits) {
            // Maps each character to its digit index; anything outside 0..9 is skipped.
            val d = ch - '0'
            if (d !in 0..9) continue
            // Safe to index because the loader always fills all ten slots, using a 1×1 bitmap for
            // any frame that failed.
            val frame = frames[d]
            glyphs.add(frame)
            // Glyphs are separated by 2 px; the trailing gap is removed below, so three 8 px
            // digits give 3 × 10 − 2 = 28 px.
            width += frame.width + 2
            height = max(height, frame.height)
        }
        if (glyphs.isEmpty()) return null
        width = (width - 2).coerceAtLeast(1)
        height = height.coerceAtLeast(1)
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint()
        // Tint precedence is green, then yellow, then red; with none set the frames are drawn as
        // they are.
        if (green) paint.colorFilter = colorMultiply(0f, 1f, 0f)
        else if (yellow) paint.colorFilter = colorMultiply(YELLOW_R, YELLOW_G, YELLOW_B)
        else if (red) paint.colorFilter = colorMultiply(1f, 0f, 0f)
        var dx = 0f
        for (glyph in glyphs) {
            // Shorter glyphs are centered vertically on the tallest one.
            canvas.drawBitmap(glyph, dx, (height - glyph.height) / 2f, paint)
            dx += (glyph.width + 2).toFloat()
        }
        return out
    }

    /** Multiplies RGB channels by the given factors, alpha unchanged. */
    private fun colorMultiply(r: Float, g: Float, b: Float): ColorMatrixColorFilter =
        ColorMatrixColorFilter(
            ColorMatrix(
                floatArrayOf(
                    r, 0f, 0f, 0f, 0f,
                    0f, g, 0f, 0f, 0f,
                    0f, 0f, b, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f,
                ),
            ),
        )

    /** Miss glyph from msg.spr; red variant is tinted once and cached. */
    private fun composeMiss(red: Boolean): Bitmap? {
        // Returns null until msg.spr frame 0 is loaded.
        val base = missBitmap ?: return null
        if (!red) return base
        // The red miss is tinted once and then reused for every later red miss.
        redMissBitmap?.let { return it }
        val tinted = tintRed(base)
        redMissBitmap = tinted
        return tinted
    }

    /**
     * Keeps only the red channel and alpha, leaving green and blue at zero.
     */
    private fun tintRed(source: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = colorMultiply(1f, 0f, 0f)
        }
        Canvas(out).drawBitmap(source, 0f, 0f, paint)
        return out
    }

    /** Green tint (R×0.2, G×1, B×0.35); null if the bitmap cannot be created. */
    private fun tintGreen(source: Bitmap): Bitmap? = runCatching {
        // Any failure, including bitmap creation, is caught and returns null.
        val out = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = ColorMatrixColorFilter(
                ColorMatrix(
                    floatArrayOf(
                        0.2f, 0f, 0f, 0f, 0f,
                        0f, 1f, 0f, 0f, 0f,
                        0f, 0f, 0.35f, 0f, 0f,
                        0f, 0f, 0f, 1f, 0f,
                    ),
                ),
            )
        }
        Canvas(out).drawBitmap(source, 0f, 0f, paint)
        out
    }.getOrNull()

    /** Starts a background sprite load if anything is missing; retries after [LOAD_RETRY_MS]. */
    private fun ensureSprites() {
        // Only the digit frames, the miss glyph and the crit background decide whether a load is
        // started.
        val needWorld = digitFrames == null || missBitmap == null || critBgBitmap == null
        if (!needWorld) return
        val now = System.currentTimeMillis()
        // A cheap check outside the lock for the common case on every frame.
        if (loadInFlight || now < nextLoadRetryMs) return
        // Checked again under the lock so two threads racing past the first check start only one
        // load.
        synchronized(this) {
            if (digitFrames != null && missBitmap != null && critBgBitmap != null) return
            if (loadInFlight || now < nextLoadRetryMs) return
            loadInFlight = true
        }
        Thread({
            try {
                loadSpritesBlocking()
            } catch (t: Throwable) {
                Log.w(TAG, "sprite load failed", t)
            } finally {
                // Cleared under the same lock, so a caller never sees no load in flight while the
                // retry time is still stale.
                synchronized(this) {
                    loadInFlight = false
                    // A retry delay is set only when a required sprite is still missing; a
                    // complete load leaves no delay.
                    if (digitFrames == null || missBitmap == null || critBgBitmap == null) {
                        nextLoadRetryMs = System.currentTimeMillis() + LOAD_RETRY_MS
                    }
                }
            }
        }, "combat-fx-sprites").start()
    }

    /** Background thread only. */
    private fun loadSpritesBlocking() {
        val root = dataStore.cacheRoot()
        // ensureFile is called for all four files up front; the code below then checks whether
        // each file is actually on disk.
        dataStore.ensureFile(DIGIT_SPR)
        dataStore.ensureFile(MISS_SPR)
        dataStore.ensureFile(LENS1_TGA)
        dataStore.ensureFile(LENS2_TGA)

        val digitFile = File(root, DIGIT_SPR)
        val msgFile = File(root, MISS_SPR)

        if (digitFrames == null) {
            if (digitFile.isFile) {
                val spr = SprFile.load(digitFile)
                // Always ten entries; a failed frame becomes a 1×1 transparent bitmap so
                // composeDamage can index any digit.
                digitFrames = Array(10) { i ->
                    AvatarRenderer.frameToBitmap(spr, i)
                        ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                }
            } else {
                // A missing file is recorded and the frames stay null, so ensureSprites retries
                // after the delay.
                MissingResourceTracker.record(
                    DIGIT_SPR,
                    dataStore.lastError ?: "digit spr not on disk after ensureFile",
                )
            }
        }

        // One decode of msg.spr fills both the miss glyph and the crit background, whichever is
        // still missing.
        if (msgFile.isFile) {
            val spr = SprFile.load(msgFile)
            if (missBitmap == null) {
                missBitmap = AvatarRenderer.frameToBitmap(
                    spr,
                    MSG_FRAME_MISS,
                )
            }
            if (critBgBitmap == null) {
                AvatarRenderer.frameToBitmap(spr, MSG_FRAME_CRITBG)
                    ?.let { critBgBitmap = tintCritBg(it) }
            }
        } else if (critBgBitmap == null) {
            MissingResourceTracker.record(MISS_SPR, dataStore.lastError ?: "msg.spr not on disk after ensureFile (critbg)")
        }

        if (critLensBitmaps == null) {
            // Lens textures that are absent or fail to decode are left out; with none the field
            // stays null and is tried again on the next load.
            critLensBitmaps = buildList {
                for (rel in listOf(LENS1_TGA, LENS2_TGA)) {
                    val f = File(root, rel)
                    if (f.isFile) {
                        TgaBitmap.decode(f, true)?.let { add(it) }
                    }
                }
            }.takeIf { it.isNotEmpty() }
        }

        if (arrowBitmap == null) {
            // Candidates are tried in order until one yields a bitmap; each is requested from the
            // data store first.
            for (rel in ARROW_SPR_CANDIDATES) {
                dataStore.ensureFile(rel)
                val f = File(root, rel)
                if (!f.isFile) continue
                arrowBitmap = AvatarRenderer.frameToBitmap(SprFile.load(f), 0)
                if (arrowBitmap != null) break
            }
        }
    }

    /**
     * A sound to play once now reaches playAtMs.
     */
    private data class PendingHitSound(val playAtMs: Long, val wav: String)

    /**
     * Pure curves and rules are kept here so they can be used without an instance.
     */
    companion object {
        private const val TAG = "CombatFx"
        /**
         * Relative paths under the data store's cache root.
         */
        private const val DIGIT_SPR = "sprite/이펙트/숫자.spr"
        private const val MISS_SPR = "sprite/이펙트/msg.spr"
        private const val LENS1_TGA = "texture/effect/lens1.tga"
        private const val LENS2_TGA = "texture/effect/lens2.tga"
        /**
         * Frame indexes into msg.spr.
         */
        private const val MSG_FRAME_MISS = 0
        private const val MSG_FRAME_CRITBG = 3
        /**
         * Shared by sprite loading and per-file fetch throttling.
         */
        private const val LOAD_RETRY_MS = 5000L

        /**
         * Yellow keeps red and green and drops blue.
         */
        private const val YELLOW_R = 1f
        private const val YELLOW_G = 1f
        private const val YELLOW_B = 0f

        /**
         * Lower draw order values are drawn behind higher ones.
         */
        private const val DRAW_CRIT_BG = 0
        private const val DRAW_CRIT_STREAK = 1
        private const val DRAW_DAMAGE = 2

        /**
         * Default act scale for number billboards in robrowserSizeToScale.
         */
        private const val DIGIT_ACT_SCALE = 0.3f
        private const val DAMAGE_TOSS_CELLS = 4f
        private const val DAMAGE_VISIBLE_MS = 1500L
        private const val MISS_VISIBLE_MS = 800L
        private const val HEAL_VISIBLE_MS = 1500L
        private const val COMBO_VISIBLE_MS = 3000L
        private const val HEAL_RING_SIZE = 0.95f

        private const val CRIT_BG_CANVAS_SCALE = 0.6f
        private const val CRIT_BG_OFFSET_Y_PX = -6f
        private const val CRIT_DIGIT_TOP_PAD_PX = 4f
        /**
         * Default life of streaks spawned through addFlying; crit streaks set their own duration.
         */
        private const val CRIT_STREAK_MS = 280L
        /**
         * Fixed pixel lift applied to every streak.
         */
        private const val CRIT_STREAK_RISE_PX = 70f
        private const val CRIT_STREAK_SIZE = 0.85f

        /**
         * Peak alpha of critical streaks.
         */
        private const val HIT2_ALPHA = 0.75f
        /**
         * Radii and sizes are multiplied by 5 or used as size bases in spawnCritStreaks.
         */
        private const val HIT2_INNER = 2.2f
        private const val HIT2_OUTER_MIN = 5f
        private const val HIT2_OUTER_MAX = 6f
        private const val HIT2_DUR_MIN_MS = 200L
        private const val HIT2_DUR_SPAN_MS = 151L // 200..350 inclusive
        private const val HIT2_SIZE_BASE = 0.55f
        // Angle sectors in degrees; one streak per sector.
        private val HIT2_ANGLE_SECTORS = arrayOf(
            0f to 35f, 50f to 85f, 100f to 135f, 150f to 185f,
            200f to 235f, 255f to 290f, 300f to 335f, 340f to 360f,
        )

        /**
         * Arrow flight time is clamped to this range in milliseconds.
         */
        private const val ARROW_MIN_MS = 80
        private const val ARROW_MAX_MS = 2000
        /**
         * Base lift in pixels before the arch is added.
         */
        private const val ARROW_RISE_PX = 48f
        private const val ARROW_ARC_BASE = 8f
        private const val ARROW_ARC_PER_CELL = 0.35f
        private const val ARROW_SIZE = 0.55f
        /**
         * Tried in this order when loading the arrow bitmap.
         */
        private val ARROW_SPR_CANDIDATES = listOf(
            "sprite/몬스터/skel_archer_arrow.spr",
            "sprite/npc/skel_archer_arrow.spr",
        )

        /**
         * Outbound leg clamp in milliseconds.
         */
        private const val FALCON_MIN_MS = 90
        private const val FALCON_MAX_MS = 300
        private const val FALCON_PASS_MS = 200L
        private const val FALCON_RETURN_MS = 340L
        /**
         * Rise in pixels at the owner, at the hit and at the low point of the pass.
         */
        private const val FALCON_RISE_PX = 72f
        private const val FALCON_HIT_RISE_PX = 42f
        private const val FALCON_PASS_LOW_RISE_PX = 24f
        private const val FALCON_ARC_BASE = 14f
        private const val FALCON_ARC_PER_CELL = 0.45f
        /**
         * World units the falcon flies past the target.
         */
        private const val FALCON_OVERSHOOT = 11f
        private const val FALCON_SIZE = 0.7f

        /** Sideways toss of a damage number (world units), mirrored on X and Z. */
        internal fun damageTossOffsets(perc: Float): Pair<Float, Float> {
            // The toss grows linearly with age: at perc 0.5 it is 20 units, +20 on X and −20 on Z.
            val toss = perc * DAMAGE_TOSS_CELLS * 10f
            return toss to -toss
        }

        /** Damage number height in cells: sine arc from 2 up to 7 and back down. */
        internal fun damageHeightCells(perc: Float): Float =
            sin((perc * 1.5 + 0.5) * PI - PI / 2).toFloat() * 5f + 2f

        /**
         * Combo numbers pop to full size in the first 5% of life and then hold.
         */
        internal fun comboSize(perc: Float): Float = perc.coerceAtMost(0.05f) * 70f

        /**
         * Example: perc 0.1 gives 2.4, and from perc ≈ 0.37 onward the floor of 0.8 holds.
         */
        internal fun healSize(perc: Float): Float = ((1f - perc * 2f) * 3f).coerceAtLeast(0.8f)

        /** Converts an effect size and act scale to the linear billboard scale. */
        internal fun robrowserSizeToScale(size: Float, actScale: Float = DIGIT_ACT_SCALE): Float =
            size * actScale / 1.5f

        internal fun comboYellowRgb(): FloatArray = floatArrayOf(YELLOW_R, YELLOW_G, YELLOW_B)

        /**
         * The crit background's size at perc 0 (4 × 0.6 = 2.4) with act scale 1, giving 1.6.
         */
        internal fun critBgPeakScale(): Float = robrowserSizeToScale(2.4f, 1f)

        /** Splits a hit into (first, second) parts: left hand if present, else half. */
        internal fun multiHitSplit(damage: Int, leftDamage: Int): Pair<Int, Int> {
            // No positive damage means no parts, whatever the left hand dealt.
            if (damage <= 0) {
                return 0 to 0
            }
            val first = if (leftDamage > 0) {
                // The left part is capped at the total. Example: damage 100 with left 30 gives
                // (30, 70); left 150 gives (100, 0); left 0 gives (50, 50).
                leftDamage.coerceAtMost(damage)
            } else {
                (damage / 2).coerceAtLeast(0)
            }
            // The second part takes the remainder, so both parts always add up to damage.
            val second = (damage - first).coerceAtLeast(0)
            return first to second
        }

        /** World Y [heightCells] cells above [feetY] (up is negative Y). */
        internal fun altitudeUp(feetY: Float, heightCells: Float): Float = feetY - heightCells * 10f

        /**
         * Rises one cell over the combo's whole life, starting 7 cells up.
         */
        internal fun comboHeightCells(perc: Float): Float = perc + 7f

        internal fun critBgCanvasScale(): Float = CRIT_BG_CANVAS_SCALE

        /**
         * Linear shrink, 4 at birth and 0 at the end.
         */
        internal fun damageSize(perc: Float): Float = (1f - perc) * 4f

        internal fun damageTossCells(): Float = DAMAGE_TOSS_CELLS

        /**
         * Same value as the first element returned by damageTossOffsets.
         */
        internal fun damageTossWorld(perc: Float): Float = perc * DAMAGE_TOSS_CELLS * 10f

        internal fun digitActScale(): Float = DIGIT_ACT_SCALE

        internal fun hasSecondHitSound(damage: Int, leftDamage: Int, multiHit: Boolean): Boolean {
            // Any left-hand damage gives a second sound, even with no right-hand damage.
            if (leftDamage > 0) {
                return true
            }
            // A multi-hit needs more than 1 damage, matching when spawnMeleeMultiHit can split it
            // into two numbers.
            return multiHit && damage > 1
        }

        /** Heal number holds at 2 cells for 40% of its life, then rises. */
        internal fun healHeightCells(perc: Float): Float =
            (if (perc < 0.4f) 0f else (perc - 0.4f) * 5f) + 2f

        /**
         * Strictly older only; a combo number that started at the same time as the latest one is
         * kept.
         */
        internal fun isSupersededCombo(startMs: Long, latestStartedMs: Long): Boolean = startMs < latestStartedMs

        /**
         * Starts 3.5 cells up and climbs 7 cells over the life.
         */
        internal fun missHeightCells(perc: Float): Float = perc * 7f + 3.5f
    }
}
