/*
 * Turns skill events and server unit notices into short-lived visuals and sounds drawn over the
 * game world. Events enter through handle, which routes each kind to the ACK, before-hit, hit,
 * success or ground handlers. Those handlers resolve effect ids and names through the effect table
 * (spamEffectTable, spamNamed, dispatchTableEntry) and push entries into concurrent queues and
 * maps of cylinders, billboards, projectiles, quad horns, lock-ons and rings. Each frame the
 * renderer polls methods such as updateBillboards, cylinderPulses and lockOnDecals; they drop
 * entries whose wall-clock time has run out and return draw lists placed through host callbacks
 * like resolveWorldPos. Textures load on one background thread started by ensureLoaded and stay
 * null until decoded, so spawners either fall back to other bitmaps or skip the effect. Several
 * billboard methods return the same reused list, so each result must be used before the next such
 * call.
 */
package net.telvetra.client.render

import android.graphics.Bitmap
import kotlin.math.cos
import kotlin.math.sin
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import net.telvetra.client.audio.WavSoundPlayer
import net.telvetra.client.data.JokeScreamRepository
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.sprite.SkillEffectRepository
import android.content.Context
import java.util.concurrent.ScheduledExecutorService
import net.telvetra.client.ui.UiBmp
import java.util.ArrayList
import java.util.HashMap
import kotlin.collections.ArrayDeque
import net.telvetra.client.net.SkillFxEvent
import kotlin.math.PI
import net.telvetra.client.net.SkillPackets
import net.telvetra.client.sprite.EffectTableRepository
import java.util.concurrent.TimeUnit
import android.util.Log
import kotlin.math.sqrt
import kotlin.random.Random
import net.telvetra.client.ui.TgaBitmap
import android.graphics.Canvas
import net.telvetra.client.sprite.ActFile
import net.telvetra.client.sprite.AvatarRenderer
import net.telvetra.client.sprite.SprFile
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

/**
 * Takes a data store for asset files, the skill effect repository for per-skill rows, and the
 * combat controller for hit lenses. When sounds or strFx is null, every play call and every STR
 * spawn is skipped, because each use goes through a null-checked call.
 */
class SkillFxController(
    private val dataStore: RemoteDataStore,
    private val effects: SkillEffectRepository,
    private val combatFx: CombatFxController,
    /** Plays skill cast WAVs; optional. */
    private val sounds: WavSoundPlayer? = null,
    /** Optional STR effect controller. */
    private val strFx: StrFxController? = null,
) {
    @Volatile private var acCenter2: Bitmap? = null
    @Volatile private var acidBottleBmp: Bitmap? = null
    /**
     * Set before the single synchronous load in ensureAcidBottle. After that the bitmap is never
     * loaded again, even when the load and both fallbacks came back null.
     */
    @Volatile private var acidBottleLoadStarted = false
    @Volatile private var agiUpBmp: Bitmap? = null
    @Volatile private var alpha1: Bitmap? = null
    @Volatile private var alphaCenter: Bitmap? = null
    @Volatile private var alphaDown: Bitmap? = null
    @Volatile private var aquaBmp: Bitmap? = null
    @Volatile private var blessingBmp: Bitmap? = null
    /**
     * Foot padding reported with the blessing action strip. spamBlessing subtracts it from half
     * the frame height before adding BLESSING_RISE_PX.
     */
    @Volatile private var blessingFootPadPx = 0f
    @Volatile private var blessingPokBmp: Bitmap? = null
    @Volatile private var blueIvyBmp: Bitmap? = null
    /**
     * Host callback that receives the actor id when a table row named sonicblow_spin is
     * dispatched. While it is null, that row does nothing.
     */
    @Volatile var bumpEntityDirection: ((Long) -> Unit)? = null
    /**
     * One-shot guard for ensureCconfineFrames. It is set before the synchronous load, so a failed
     * load is never retried.
     */
    @Volatile private var cconfineLoadStarted = false
    @Volatile private var coinABmp: Bitmap? = null
    /**
     * The same one-shot guard, used by ensureDemonstrationFrames.
     */
    @Volatile private var demonstrationLoadStarted = false
    @Volatile private var detoxifyBmp: Bitmap? = null

    /**
     * Relative asset paths, durations and sizes for the effects. Several of these values appear
     * again as literals in the method bodies, so changing a constant here does not always change
     * the effect that uses the same number.
     */
    companion object {
        private const val FIREBALL_BASE = "sprite/이팩트/fireball"
        private const val PARTICLE1_SPR = "sprite/이팩트/particle1"
        private const val PARTICLE2_SPR = "sprite/이팩트/particle2"
        private const val PARTICLE3_SPR = "sprite/이팩트/particle3"
        private const val FVOICE_SPR = "sprite/이팩트/fvoice"
        private const val MAGIC_TARGET_TGA = "texture/effect/magic_target.tga"
        private const val AC_CENTER2 = "texture/effect/ac_center2.tga"
        private const val POK1 = "texture/effect/pok1.tga"
        private const val POK2 = "texture/effect/pok2.tga"
        private const val POK3 = "texture/effect/pok3.tga"
        private const val GUARDK = "texture/effect/guardk.tga"
        // Skill id → magic-target cast marker sizes.
        val MAGIC_TARGET_CAST_SIZE = mapOf(
            478 to intArrayOf(7),
            229 to intArrayOf(3),
            69 to intArrayOf(3),
            123 to intArrayOf(5),
            120 to intArrayOf(3),
            130 to intArrayOf(3),
            18 to intArrayOf(1),
            91 to intArrayOf(5),
            85 to intArrayOf(11),
            83 to intArrayOf(7),
            79 to intArrayOf(7),
            288 to intArrayOf(7, 7, 9, 9, 11),
            92 to intArrayOf(5),
            25 to intArrayOf(3),
            220 to intArrayOf(5),
            70 to intArrayOf(5),
            21 to intArrayOf(5),
            89 to intArrayOf(11),
            287 to intArrayOf(7),
            140 to intArrayOf(2),
            285 to intArrayOf(7),
            286 to intArrayOf(7),
            80 to intArrayOf(1),
            87 to intArrayOf(1),
        )
        /**
         * Six thunder ball frames, loaded in this order by loadWizardProjectileFrames. Files that
         * fail to load are skipped, so the list can be shorter or empty; when it is empty,
         * spamJupitelBall uses the sight frames instead.
         */
        private val THUNDER_BALL_BMPS = listOf(
            "texture/effect/thunder_ball_a.bmp",
            "texture/effect/thunder_ball_b.bmp",
            "texture/effect/thunder_ball_c.bmp",
            "texture/effect/thunder_ball_d.bmp",
            "texture/effect/thunder_ball_e.bmp",
            "texture/effect/thunder_ball_f.bmp",
        )
        private const val SMOKE_BASE = "sprite/이팩트/smoke"
        /**
         * Default quake length. scheduleQuake uses it when no duration is given, applyEntryExtras
         * uses it when a table row has a delay but no duration, and clear restores it.
         */
        private const val QUAKE_MS = 420L
        /**
         * Default shake amplitude. quakeOffset multiplies it by the remaining-time envelope and by
         * a sine, so the offset starts at up to ±0.55 and decays to 0.
         */
        private const val QUAKE_AMP = 0.55f
        private const val FREEZE_GLOW_BMP = "texture/effect/freeze_a.bmp"
        private const val FROZEN_SHELL_SPR = "sprite/이팩트/얼음땡"
        /**
         * Target width in pixels for the freeze glow. frozenBillboards divides it by the glow
         * bitmap width and clamps to 0.2–2.0, so a 128-px glow draws at 0.75.
         */
        private const val FROZEN_GLOW_SIZE_PX = 96f
        /**
         * Target height for the frozen shell. frozenBillboards divides it by the frame height,
         * clamps to 0.35–2.5, and lifts the sprite by half the scaled height. For example, a
         * 220-px frame gives scale 0.5 and a 55-px lift.
         */
        private const val FROZEN_SHELL_HEIGHT_PX = 110f
        /**
         * Three spike images, decoded with black keyed out and then narrowed, stretched and tinted
         * by loadFrostSpikeBitmaps. frozenBillboards and spawnFrostDiverTrail cycle through
         * whichever of them loaded.
         */
        private val FROST_SPIKE_BMPS = listOf(
            "texture/effect/freeze_ice.bmp",
            "texture/effect/freeze_iceb.bmp",
            "texture/effect/freeze_icec.bmp",
        )
        /**
         * Bounds on the Frost Diver spike count. spawnFrostDiverTrail places one spike per 4.25
         * units of caster–target distance and clamps the result to 4..14.
         */
        private const val FROST_SPIKE_MIN = 4
        private const val FROST_SPIKE_MAX = 14
        /**
         * Factors applied by reshapeFrostSpike: width × 0.28 and height × 1.7. A 64×64 image
         * becomes about 18×109.
         */
        private const val FROST_SPIKE_STRETCH = 1.7f
        private const val FROST_SPIKE_NARROW = 0.28f
        /**
         * Nominal full spike height in pixels. Each spike grows to a random 85–125% of this value,
         * divided by its bitmap height and clamped to 0.25–2.2.
         */
        private const val FROST_SPIKE_HEIGHT_PX = 150f
        private const val FROST_SPIKE_LIFE_MS = 420L
        /**
         * The last spike in a trail starts this many ms after the first. Spike i starts at its
         * fraction along the line times 450 ms.
         */
        private const val FROST_TRAVEL_MS = 450L
        private const val AQUA_SPR = "sprite/이팩트/성수뜨기"
        private const val AQUA_MS = 1200L

        private const val FIREBALL_MS = 250L
        private const val FIREBALL_RISE_PX = 28f
        private const val FIREBALL_SIZE = 200
        /**
         * With FIREBALL_DELAY_MS 160 and FIREBALL_DELAY_DELTA_MS −40, fireball i starts at 160 −
         * 40·i ms. The five duplicates start at 160, 120, 80, 40 and 0 ms, so the last one queued
         * is the first to fly.
         */
        private const val FIREBALL_DUPES = 5
        private const val FIREBALL_DELAY_MS = 160L
        private const val FIREBALL_DELAY_DELTA_MS = -40L
        /**
         * spamFireball computes alpha as the literal 0.2 + 0.2·i, giving 0.2, 0.4, 0.6, 0.8 and
         * 1.0, which the 0.15–1.0 clamp leaves unchanged.
         */
        private const val FIREBALL_ALPHA_MAX = 0.2f
        private const val FIREBALL_ALPHA_DELTA = 0.2f
        private const val FIREBALL_FRAME_PX = 64f

        private const val SONIC_RING_MS = 400L
        private const val SONIC_RING_SIZE_START = 100f
        private const val SONIC_RING_SIZE_END = 300f
        private const val SONIC_RING_FRAME_PX = 64f
        private const val RING_WHITE = "texture/effect/ring_white.tga"
        private const val RING_PURPLE = "texture/effect/ring_purple.tga"
        private const val RING_BLACK = "texture/effect/ring_black.tga"
        private const val RING_RED = "texture/effect/ring_red.tga"
        private const val RING_YELLOW = "texture/effect/ring_yellow.tga"
        private const val RING2_BMP = "texture/effect/ring2.bmp"
        private const val POISON_MS = 1000L
        private const val POISON_COUNT = 10
        private const val SPTIME_MS = 900L
        private const val SPTIME_COUNT = 10
        private const val STEAL_MS = 500L

        private const val TAROT_MS = 3000L
        private const val SHOCKWAVE_MS = 700L
        private const val SLOW_BMP = "texture/effect/slow.bmp"
        /**
         * The same 1 500 ms back-off that ensureLoaded writes as a literal before it lets a failed
         * texture batch run again.
         */
        private const val LOAD_RETRY_MS = 1500L
        private const val STEAL_COUNT = 7
        private const val SPRITE_MS = 700L
        private const val FAST_MOVE_SAMPLE_MS = 30L
        /**
         * Cast time given to skill 61 on ACK even when the server sends no delay. It drives the
         * begin-spell cylinder and the cast bar, but handle gives this skill no lock-on or ground
         * marker.
         */
        private const val AUTOCOUNTER_CAST_MS = 1000

        /** Cell offsets of the Grand Cross shafts: centre, the four arms out to 4 cells, and the diagonals. */
        private val GRANDCROSS_SHAFT_OFFSETS: List<Pair<Float, Float>> = buildList {
            add(0f to 0f)
            // i runs from 1 to 4 and adds four offsets per distance, so the arms hold 16 entries.
            // With the centre and the four diagonals below, the list has 21 entries, and
            // spamGrandCross spawns one cylinder per entry at five world units per step.
            for (i in 1 until 5) {
                val d = i.toFloat()
                add(-d to 0f)
                add(d to 0f)
                add(0f to d)
                add(0f to -d)
            }
            add(1f to 1f)
            add(1f to -1f)
            add(-1f to -1f)
            add(-1f to 1f)
        }

        /** Grand Cross arc offsets (x, y, start angle in degrees). */
        private val GRANDCROSS_ARC_OFFSETS: List<Triple<Float, Float, Double>> = listOf(
            Triple(3.5f, 3.5f, -180.0),
            Triple(3.5f, -3.5f, 90.0),
            Triple(-3.5f, -3.5f, 0.0),
            Triple(-3.5f, 3.5f, -90.0),
        )
        private const val BLESSING_MS = 1500L
        private const val BLESSING_FRAME_MS = 30L
        private const val BLESSING_RISE_PX = 120f
        private const val BLESSING_SCALE = 1.0f
        private const val BLESSING_SPR = "sprite/이팩트/축복"
        /**
         * Mid-points and random half-ranges for the blessing spark heights. spamBlessing repeats
         * these numbers as literals: start heights fall in 3.5–7.5 and end heights in 0.5–1.5,
         * both converted with poszToRisePx.
         */
        private const val BLESSING_POSZ_START_MID = 5.5f
        private const val BLESSING_POSZ_START_RAND = 2.0f
        private const val BLESSING_POSZ_END_MID = 1.0f
        private const val BLESSING_POSZ_END_RAND = 0.5f
        private const val BLESSING_GLOW_MS = 2500L
        private const val BLESSING_GLOW_SIZE = 140

        private const val SIGHT_BASE = "sprite/이팩트/sight"
        private const val SIGHT_SIZE = 60
        private const val SIGHT_FRAME_PX = 64f
        private const val SIGHT_POS_Z = 20f
        private const val SIGHT_RADIUS = 15f
        /**
         * Sight lifetime used when a table row named sight calls activateSight. After it passes,
         * syncSight drops the orb unless the actor is still in the synced set.
         */
        private const val SIGHT_DURATION_MS = 12200L
        private const val SIGHT_ORB_COUNT = 10
        private const val SIGHT_ROTATE_LATE_DELTA = -0.1f
        private const val SIGHT_SIZE_DELTA = 20

        /**
         * Ring size in cells. resurrectionRingDecals applies an ±8% pulse and then multiplies by
         * 5, so the decal size swings between about 64.4 and 75.6.
         */
        private const val RESURRECTION_RING_SIZE = 14f
        private const val RESURRECTION_RING_MS = 3200L

        private const val WINK_SPR = "sprite/이팩트/wink"

        private const val RUWACH_DURATION_MS = 12200L

        /**
         * The window used by spamOnCasterIdsDeduped, which writes it there as the literal 400.
         */
        private const val ON_CASTER_DEDUPE_MS = 400L
        private const val ARROW_SHOWER_DEDUPE_MS = 400L
        private const val ARROW_SHOWER_DUPLICATE = 10
        private const val ARROW_SHOWER_END_RAND = 1.5f

        private const val RUWACH_FRAME_PX = 64f
        private const val SPEAR_PROJ_BASE = "sprite/이팩트/창"
        private const val SPEAR_PROJ_FRAME_PX = 32f
        private const val SPEAR_PROJ_MS = 140L
        private const val SPEAR_PROJ_RISE_PX = 20f
        private const val SPEAR_PROJ_SIZE = 100f
        private const val ARROW_PROJ_BASE = "sprite/npc/skel_archer_arrow"
        private const val ARROW_PROJ_MS = 140L
        private const val ARROW_PROJ_RISE_PX = 20f
        private const val ARROW_PROJ_SIZE = 100f

        /**
         * devotionBillboards writes this segment count as the literal 8.
         */
        private const val DEVOTION_SEGMENTS = 8

        private const val LAND_PROTECTOR_BMP = "texture/effect/aaa copy.bmp"
        private const val ROUND_SPHERE_BMP = "texture/effect/round_sphere.bmp"
        private const val THUNDER_PANG_BMP = "texture/effect/thunder_pang.bmp"
        private const val CCONFINE_SPR = "sprite/이팩트/cconfine"
        private const val CCONFINE_MS = 1200L
        private const val DECAGI_STREAKS = 20
        private const val INCAGI_STREAKS = 7
        private const val AGI_MS = 1000L
        private const val AGI_UP_BMP = "texture/effect/agi_up.bmp"

        private const val DEMONSTRATION_SPR = "sprite/이팩트/데몬스트레이션"
        private const val DEMONSTRATION_SIZE = 100f
        private const val DEMONSTRATION_RISE_PX = 8f
        private const val ICE_HORN_TGA = "texture/effect/ice.tga"
        private const val STONE_HORN_BMP = "texture/effect/stone.bmp"
        private const val ENDURE_TGA = "texture/effect/endure.tga"
        // Effect ids.
        const val EF_FIRSTAID = 309
        const val EF_COLDHIT = 51
        const val EF_HIT2 = 1
        const val EF_MAGNUM = 17
        const val EF_ENDURE = 11
        const val EF_ENTRY2 = 344
        /**
         * spamTeleport and spamEntry pass 304 and 344 to spamAnchoredCylinder as literals.
         */
        const val EF_TELEPORT = 304
        private const val FIRSTAID_BMP = "texture/effect/pikapika2.bmp"
        private const val FIRSTAID_MS = 1000L
        /**
         * The gate for shouldSpawnMagnum, which compares against the literal 350.
         */
        private const val MAGNUM_DEDUPE_MS = 350L

        private const val DEVOTION_RISE_PX = 20f
        private const val DEVOTION_SCALE = 0.35f
        private const val DEVOTION_ALPHA = 0.5f

        private const val RUWACH_ORB_COUNT = 10
        private const val RUWACH_RADIUS = 15f
        private const val RUWACH_POS_Z = 10f
        private const val RUWACH_SIZE = 80
        private const val RUWACH_SIZE_DELTA = 30
        private const val RUWACH_ALPHA = 0.07f
        private const val RUWACH_ALPHA_DELTA = 0.07f
        private const val RUWACH_NB_ROTATION = 8f
        private const val RUWACH_ROTATE_LATE_DELTA = -0.1f

        /**
         * Delay after which scheduleCastImpactFlush releases held on-caster effects for casters
         * that are not the local player. It is written there as the literal 450.
         */
        private const val REMOTE_CAST_IMPACT_MS = 450L
        private const val ICE_BOLT_START_X = 5f
        private const val ICE_BOLT_START_Z = 2f
        private const val ICE_BOLT_START_RAND = 1f
        /**
         * loadIceBoltBitmap scales icearrow by ICE_BOLT_LENGTH on x and ICE_BOLT_THICKNESS on y,
         * then rotates it by this angle with Matrix.postRotate.
         */
        private const val ICE_BOLT_ANGLE_DEG = 112.5f
        private const val ICE_BOLT_LENGTH = 1.75f
        private const val ICE_BOLT_THICKNESS = 0.72f
        private const val ICE_BOLT_SIZE = 80f
        /**
         * spawnColdBolts drops each bolt over BOLT_MS and starts each one BOLT_STAGGER_MS after
         * the previous, so bolt i lands at 350·i + 500 ms. Three bolts land at 500, 850 and 1200
         * ms.
         */
        private const val BOLT_MS = 500L
        private const val BOLT_STAGGER_MS = 350L
        private val ICE_ARROW = "texture/effect/icearrow.tga"

        private const val SOUL_DUPES = 5
        private const val SOUL_MS = 450L
        private const val SOUL_FRAME_PX = 64f
        private const val SOUL_ARC = 20f
        private const val SOUL_RETREAT = 15f
        private const val SOUL_RISE_START_PX = 36f
        private const val SOUL_RISE_END_PX = 14f
        private const val SOUL_GAP_MS = 36L
        private const val SOUL_SIZE_START = 100
        private const val SOUL_SIZE_END = 500
        private const val SOUL_OFFSET_R = 10f

        private const val MAGIC_RED = "texture/effect/magic_red.tga"
        private const val MAGIC_GREEN = "texture/effect/magic_green.tga"
        private const val LENS1_TGA = "texture/effect/lens1.tga"
        private const val ALPHA1 = "texture/effect/alpha1.tga"
        private const val ALPHA_CENTER = "texture/effect/alpha_center.tga"
        private const val ALPHA_DOWN = "texture/effect/alpha_down.tga"
        private const val SMOKE_MS_MIN = 500L
        private const val SMOKE_MS_MAX = 1200L
        private const val SMOKE_RISE_PX = 24f
        private const val SMOKE_SCALE = 1.15f

        private const val SOUL_POK_MS = 360L
        private const val SOUL_POK_DELAY_MS = 280L

        /**
         * spamWaterBallTravel launches 20 drops 50 ms apart using literals with these values. The
         * last drop leaves 950 ms after the first and lands at 1 450 ms.
         */
        private const val WATERBALL_DUPES = 20
        private const val WATERBALL_BASE = "sprite/이팩트/waterball"
        private const val WATERBALL_MS = 500L
        private const val WATERBALL_RISE_START_PX = 50f
        private const val WATERBALL_RISE_END_PX = 0f
        private const val WATERBALL_SIZE = 50f
        private const val WATERBALL_GAP_MS = 50L
        private const val WATERBALL_ARC = 37.5f
        private const val WATERBALL_RETREAT = 25f

        private const val THROW_STONE_MS = 200L
        private const val THROW_STONE_RISE_PX = 20f
        private const val VENOM_KNIFE_MS = 200L
        private const val VENOM_KNIFE_RISE_PX = 20f
        private const val VENOM_KNIFE_SIZE = 30f
        private const val VENOM_KNIFE_FRAME_PX = 24f
        private const val VENOM_KNIFE_BMP = "texture/유저인터페이스/item/베넘나이프.bmp"
        private const val POTION_PITCHER_MS = 300L
        private const val POTION_PITCHER_RISE_PX = 20f
        private val STONE_BMP = "texture/유저인터페이스/item/돌.bmp"
        private const val POTION_BOTTLE_BMP = "texture/유저인터페이스/item/빨간포션.bmp"
        private const val POTION_BOTTLE_SIZE = 30f
        private const val POTION_BOTTLE_FRAME_PX = 24f
        private const val ACID_BOTTLE_BMP = "texture/유저인터페이스/item/염산병.bmp"
        private const val ACID_BOTTLE_SIZE = 30f
        private const val ACID_BOTTLE_FRAME_PX = 24f
        private const val ACID_TERROR_MS = 300L
        private const val ACID_TERROR_RISE_PX = 20f

        /**
         * Loaded by loadLockOnBitmap, which draws this texture twice to build the lock-on marker.
         */
        private const val LOCKON_TGA = "texture/effect/lockon128.tga"
        private const val LOCKON_OPEN_RATIO = 2.0f
        private const val LOCKON_SIZE_BOOST = 1.35f

        private const val FURY_LIGHTNING_SIZE = 48f
        private const val FURY_LIGHTNING_DURATION_MS = 2000L
        private const val FURY_LIGHTNING_CYCLE_MS = 2000L
        private const val FURY_LIGHTNING_STAGGER_MS = 400L
        private const val FURY_LIGHTNING_ALPHA = 0.45f
        private const val FURY_LIGHTNING_RISE_PX = 36f
        private const val FURY_LIGHTNING_DRAW_ORDER = 2

        /**
         * spamRaidLens uses literals equal to these: 10 lenses, a 100 ms start delay, a 550 ms
         * life and a 400 ms throttle.
         */
        private const val RAID_LENS_DUPES = 10
        private const val RAID_LENS_DELAY_MS = 100L
        private const val RAID_LENS_MS = 550L
        private const val RAID_LENS_SIZE_X = 10f
        private const val RAID_LENS_SIZE_Y = 150f
        private const val RAID_LENS_END_RAND = 40f
        private const val RAID_LENS_ALPHA = 0.8f
        private const val RAID_LENS_DEDUPE_MS = 400L
        /**
         * spamRgCoin uses literals equal to these: 12 coins, 50 ms apart, each living 1 500 ms.
         */
        private const val RG_COIN_DUPES = 12
        private const val RG_COIN_DUP_MS = 50L
        private const val RG_COIN_SIZE_PX = 20f
        private const val RG_COIN_ALPHA = 0.8f
        private const val RG_COIN_END_RAND = 10f
        private const val RG_COIN_MS = 1500L
        private const val COIN_A_BMP = "texture/effect/coin_a.bmp"

        /**
         * These mirror literals in spamPrimeCharge and primeChargeBillboards: 36 points, a 1 800
         * ms life, 2.2 turns of twist and 55% radius growth.
         */
        private const val PRIMECHARGE_COUNT = 36
        private const val PRIMECHARGE_MS = 1800L
        private const val PRIMECHARGE_TURNS = 2.2f
        private const val PRIMECHARGE_RADIUS = 1.15f
        private const val PRIMECHARGE_RADIUS_POSZ = 1.05f
        private const val PRIMECHARGE_EXPAND = 0.55f
        private const val PRIMECHARGE_BALL_SCALE = 0.95f
        private const val PRIMECHARGE_MID_POSZ = 1.05f

        /**
         * The same 100 ms spacing that tickVenomDustUnits writes as a literal.
         */
        private const val VENOM_DUST_SIZE = 80f
        private const val VENOM_DUST_INTERVAL_MS = 100L
        /**
         * Energy Coat trail length and sample interval; the live logic reads the private values
         * declared further down in the class.
         */
        private const val ENERGY_COAT_TRAIL_LEN = 5
        private const val ENERGY_COAT_SAMPLE_MS = 80L
        private const val ENERGY_COAT_GHOST_MS = 400L

        private const val WATER_OUT_BMP = "texture/effect/water_out_a.bmp"

        private const val SHOCKWAVE_BASE = "sprite/아이템/shockwave"
        private const val SHIELD_BOOMERANG_BMP = "texture/effect/shield_boomerang.bmp"
        private const val SHIELD_PROJ_SIZE = 50f
        private const val SHIELD_PROJ_MS = 140L
        private const val SHIELD_PROJ_RISE_PX = 20f

        private const val PARTICLE6_SPR = "sprite/이팩트/particle6"
        private val BLESSING_SPARK_SIZE = 50
        private val BLESSING_SPARK_FRAME_PX = 32f
        private const val BLESSING_SPARK_DUPES = 6
        private const val BLESSING_SPARK_MS = 1200L

        /**
         * Eight direction vectors for spamSightrasher, starting at (0, −1) and stepping 45° at a
         * time. The diagonals use 0.707, so every vector has a length close to 1.
         */
        private val SIGHTRASHER_DIRS: List<Pair<Float, Float>> = listOf(
            0f to -1f,
            0.707f to -0.707f, 1f to 0f, 0.707f to 0.707f,
            0f to 1f, -0.707f to 0.707f, -1f to 0f, -0.707f to -0.707f,
        )
        /**
         * Log tag used by loadBmp and by the spirit-ball warnings.
         */
        private const val TAG = "SkillFx"
    }
    /**
     * Instance alias for the companion table; castSizeCells reads it.
     */
    private val CAST_SIZE = MAGIC_TARGET_CAST_SIZE

    // Textures loaded in the background; null until loaded.
    @Volatile private var devotionLineBmp: Bitmap? = null
    @Volatile private var endureBmp: Bitmap? = null
    @Volatile private var envenomBmp: Bitmap? = null
    @Volatile private var firstAidBmp: Bitmap? = null
    @Volatile private var freezeGlowBmp: Bitmap? = null
    @Volatile private var fvoiceBmp: Bitmap? = null
    @Volatile private var guardkTex: Bitmap? = null
    @Volatile private var iceArrowBmp: Bitmap? = null
    @Volatile private var iceBoltBmp: Bitmap? = null
    @Volatile private var iceHornBmp: Bitmap? = null
    @Volatile private var landProtectorBmp: Bitmap? = null
    @Volatile private var lens1Bmp: Bitmap? = null
    @Volatile private var lockOnBmp: Bitmap? = null
    @Volatile private var magicGreen: Bitmap? = null
    @Volatile private var magicRedTex: Bitmap? = null
    @Volatile private var magicTargetBmp: Bitmap? = null
    @Volatile private var particle2Bmp: Bitmap? = null
    @Volatile private var particle3Bmp: Bitmap? = null
    @Volatile private var particle6Bmp: Bitmap? = null
    @Volatile private var pok1Bmp: Bitmap? = null
    @Volatile private var pokBmp: Bitmap? = null
    @Volatile private var potionBottleBmp: Bitmap? = null
    @Volatile private var resurrectionRingBmp: Bitmap? = null
    @Volatile private var ring2Bmp: Bitmap? = null
    @Volatile private var ringBlack: Bitmap? = null
    @Volatile private var ringBlue: Bitmap? = null
    @Volatile private var ringPurple: Bitmap? = null
    @Volatile private var ringTex: Bitmap? = null
    @Volatile private var ringWhite: Bitmap? = null
    @Volatile private var ringYellow: Bitmap? = null
    @Volatile private var shieldBoomerangBmp: Bitmap? = null
    @Volatile private var slowBmp: Bitmap? = null
    @Volatile private var stealBmp: Bitmap? = null
    @Volatile private var stoneBmp: Bitmap? = null
    @Volatile private var stoneHornBmp: Bitmap? = null
    @Volatile private var thunderCenterBmp: Bitmap? = null
    /**
     * Bitmap picked by requestThunderCenter from alphaCenter, ringBlue or alpha1, so spirit
     * spheres can draw before thunder_center has decoded. clear resets it.
     */
    @Volatile private var thunderCenterFallback: Bitmap? = null
    @Volatile private var thunderPangBmp: Bitmap? = null
    @Volatile private var venomKnifeBmp: Bitmap? = null
    @Volatile private var waterOutBmp: Bitmap? = null
    @Volatile private var winkBmp: Bitmap? = null

    /**
     * Wall-clock time before which ensureLoaded will not retry. It is set 1 500 ms ahead whenever
     * a batch finishes without any core ring.
     */
    @Volatile private var nextRetryMs: Long = 0L
    @Volatile private var potionBottleLoadStarted: Boolean = false
    /**
     * quakeAmp and quakeUntilMs are written together by scheduleQuake and read by quakeOffset,
     * which sets the amplitude to 0 once the quake is over.
     */
    @Volatile private var quakeAmp: Float = 0f
    @Volatile private var quakeUntilMs: Long = 0L
    /**
     * Makes the missing thunder_center warning log only once. clear re-arms it.
     */
    @Volatile private var spiritTexWarned: Boolean = false

    /**
     * Created on the first joke or scream request, so sessions that never use it do not build the
     * repository.
     */
    private val jokeScream by lazy { JokeScreamRepository(dataStore) }

    /**
     * Song ground units keyed by server unit id. Every add or remove bumps songRev, which
     * invalidates songFlatCache.
     */
    private val songUnits = ConcurrentHashMap<Long, SongGroundFx.Unit>()
    private val songHoverBmps = ConcurrentHashMap<String, Bitmap>()
    /**
     * Paths whose hover-texture load is in flight. Adding a path to this set is the claim that
     * lets only one io task load it.
     */
    private val songHoverLoading: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Result of the last SongGroundFx.flatTiles call. It is valid only while songFlatCacheRev
     * equals songRev.
     */
    @Volatile private var songFlatCache: List<SongGroundFx.FlatTile> = emptyList()
    /** Song revision the flat cache was built for; -1 = never built. */
    @Volatile private var songFlatCacheRev: Int = -1
    private val songRev = AtomicInteger(0)
    /**
     * Tarot textures keyed by their resolved path. Each is loaded on the calling thread the first
     * time its card is drawn.
     */
    private val tarotBmps = ConcurrentHashMap<String, Bitmap>()
    private val cconfineFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var cconfineFrameDelayMs: Long = 80L
    /**
     * Time of the last Raid lens burst per actor, for the 400 ms throttle. Entries are removed
     * only by clear.
     */
    private val raidLensDedupe = ConcurrentHashMap<Long, Long>()
    private val arrowShowerDedupe = ConcurrentHashMap<Long, Long>()
    /**
     * Length of the current quake. quakeOffset divides the remaining time by it to get the fade
     * envelope.
     */
    @Volatile private var quakeDurationMs: Long = QUAKE_MS
    /**
     * Cylinder pulses in spawn order. cylinderPulses drops expired ones; endBeginSpell,
     * removeCylinder and clear remove them early.
     */
    private val cylinders = ConcurrentLinkedQueue<SkillCylinderFx.Pulse>()
    /**
     * Land Protector tiles. They have no expiry here and stay until removeLandProtector or clear
     * removes them.
     */
    private val landProtectors = ConcurrentLinkedQueue<LandProtectorPulse>()
    /**
     * Gives each Land Protector tile a placement number. landProtectorTiles shifts the phase of
     * even-numbered tiles by π.
     */
    private val landProtectorIx = AtomicInteger(0)
    /**
     * Quad horn pulses. quadHornPulses drops those past their durationMs, and the two remove
     * methods drop them by unit or by cell.
     */
    private val quadHorns = ConcurrentLinkedQueue<SkillQuadHornFx.Horn>()
    /**
     * Billboard sprites. updateBillboards skips entries whose start is still ahead and removes
     * those past durationMs.
     */
    private val billboards = ConcurrentLinkedQueue<SpriteFx>()
    /**
     * Flying sprites. updateProjectiles moves each along its path and removes it once durationMs
     * has passed.
     */
    private val projectiles = ConcurrentLinkedQueue<Projectile>()
    /** Source of ids for client-side effects. */
    private val idGen = AtomicLong(-700000L)
    /**
     * This is a plain HashMap, unlike the concurrent maps around it, so every access must hold its
     * lock.
     */
    private val magnumDedupe = HashMap<Long, Long>()
    /**
     * One cast bar per caster, holding its start time and length. A new ACK overwrites it. Expiry
     * or a before-hit event removes it and fires the caster's held effects.
     */
    private val castBars = ConcurrentHashMap<Long, CastBar>()
    /**
     * Lock-on and ground magic-target markers keyed by generated id. Each one remembers its caster
     * so endLockOnForCaster can find it.
     */
    private val lockOns = ConcurrentHashMap<Long, LockOn>()
    /**
     * Resurrection rings keyed by generated id. spawnResurrectionRing keeps at most one per actor.
     */
    private val resurrectionRings = ConcurrentHashMap<Long, ResurrectionRing>()
    /**
     * At most one held ground effect per caster. It is stored when the ACK has a cast delay and
     * spawned by flushPendingGround when the cast ends; a later ACK overwrites it.
     */
    private val pendingGround = ConcurrentHashMap<Long, PendingGround>()
    /**
     * Held on-caster effect ids per caster. They are released by flushPendingOnCaster when the
     * cast ends, by notifyCastImpact, or by the 450 ms remote timer. Any deduped on-caster spawn
     * clears them.
     */
    private val pendingOnCaster = ConcurrentHashMap<Long, PendingOnCaster>()
    /**
     * Last time on-caster effects fired for each caster; this drives the 400 ms window in
     * spamOnCasterIdsDeduped.
     */
    private val onCasterDedupe = ConcurrentHashMap<Long, Long>()
    /**
     * Spirit sphere count and start time per actor, set by setSpiritBalls.
     */
    private val spiritBalls = ConcurrentHashMap<Long, SpiritBallState>()
    /**
     * One output list reused by updateBillboards, castBarBillboards, sightBillboards,
     * frozenBillboards, ruwachBillboards, primeChargeBillboards, devotionBillboards and
     * spiritBillboards. Each of them clears it first, so the next of these calls overwrites a
     * returned list. It is a plain ArrayList with no lock.
     */
    private val fxBillboardOut = ArrayList<CombatFxController.Billboard>(64)
    /**
     * This is a plain HashMap, so every access must hold its lock, as with magnumDedupe.
     */
    private val spiritScaleCache = HashMap<Long, Float>(16)
    /**
     * Guards the on-demand thunder_center load in requestThunderCenter. It is reset after a failed
     * attempt so a later frame tries again.
     */
    private val thunderCenterLoadStarted = AtomicBoolean(false)
    /**
     * Actors already warned about a missing world position, so spiritBillboards logs each actor
     * only once.
     */
    private val spiritPosWarned: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Six lazily loaded asura textures for the normal variant, with a second array for the
     * champion variant. spamBeginAsura fills a slot on first use.
     */
    @Volatile private var asuraBmps: Array<Bitmap?> = arrayOfNulls(6)
    @Volatile private var asuraChampBmps: Array<Bitmap?> = arrayOfNulls(6)
    /**
     * Scratch array returned by fallbackPos. Every call overwrites it, so the returned array must
     * be read before the next fallbackPos call.
     */
    private val posFallback = FloatArray(3)

    /** Single daemon thread for texture loading. */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "skill-fx").apply { isDaemon = true }
    }

    /**
     * Compare-and-set guard so only one background batch runs at a time. The batch clears it again
     * when it fails.
     */
    private val loadStarted = AtomicBoolean(false)
    /**
     * Set by the background batch once one of the core ring textures has decoded. After that,
     * ensureLoaded returns at once.
     */
    @Volatile private var loadComplete = false
    /**
     * Frost spike bitmaps published as one whole list, so readers never see a partly filled list.
     */
    private val frostSpikeBmps = AtomicReference<List<Bitmap>>(emptyList())
    /**
     * Frames of the frozen shell SPR; frozenBillboards draws only the first one.
     */
    private val frozenShellFrames = AtomicReference<List<Bitmap>>(emptyList())

    /** Ids of entities currently shown frozen. */
    private val frozenAids = ConcurrentLinkedQueue<Long>()

    /**
     * Actors currently under Energy Coat, replaced as a whole by syncEnergyCoat.
     */
    private val energyCoatAids: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Ghost trail per actor, newest snapshot first and at most five long. Both the writer and the
     * reader lock each deque on itself.
     */
    private val energyCoatTrails = ConcurrentHashMap<Long, ArrayDeque<EnergyCoatSnap>>()
    /**
     * Last sample time per actor, enforcing the 80 ms or 30 ms sampling interval.
     */
    private val energyCoatLastSampleMs = ConcurrentHashMap<Long, Long>()

    /**
     * Actors under Fury, replaced as a whole by syncFury. tickFuryLightning spawns lightning
     * around each of them.
     */
    private val furyAids: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Time of each actor's last lightning cycle. A missing entry means the next tick fires at
     * once.
     */
    private val furyLastCycleMs = ConcurrentHashMap<Long, Long>()
    /**
     * Five super textures, where slot 0..4 holds super1..super5. A null slot is skipped when
     * bursts are spawned.
     */
    @Volatile private var furySuperBmps: Array<Bitmap?> = arrayOfNulls(5)
    private val furySuperLoadStarted = AtomicBoolean(false)

    // Render scales of individual skill effects.
    @Volatile var sonicRingScale0: Float = 1.0f
    /**
     * Start and end scale of the Sonic Blow ring. cacheAssassinScales replaces these defaults once
     * ring2 has loaded.
     */
    @Volatile var sonicRingScale1: Float = 3.0f

    /**
     * Flight scales for thrown items. Each default is replaced by a width-based value once the
     * matching bitmap loads.
     */
    @Volatile var venomKnifeScale: Float = 0.4f
    @Volatile var acidTerrorScale: Float = 0.4f
    @Volatile var potionPitcherScale: Float = 0.4f
    @Volatile var venomDustScale: Float = 0.5f
    /** Extra rise applied to Venom Dust particles. */
    @Volatile var venomDustRiseExtra: Float = 12f

    /**
     * Venom Dust ground units keyed by server unit id; tickVenomDustUnits emits puffs from each
     * one.
     */
    private val venomDustUnits = ConcurrentHashMap<Long, VenomDustUnit>()

    /**
     * Demonstration flame frames, loaded on first use by ensureDemonstrationFrames.
     */
    private val demonstrationFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var demonstrationFrameDelayMs: Long = 80L
    /**
     * Overwritten from the first frame's width once the frames load.
     */
    @Volatile var demonstrationScale: Float = 1.2f
    /** Length of one Demonstration flame cycle. */
    @Volatile var demonstrationCycleMs: Long = 800L

    /**
     * Demonstration ground units keyed by server unit id, ticked by tickDemonstrationUnits.
     */
    private val demonstrationUnits = ConcurrentHashMap<Long, DemonstrationUnit>()

    private val thunderBallFrames = AtomicReference<List<Bitmap>>(emptyList())
    private val waterBallFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var waterBallFrameDelayMs: Long = 80L
    private val blessingFrames = AtomicReference<List<Bitmap>>(emptyList())
    /**
     * Delay between blessing frames. It is set to BLESSING_FRAME_MS when the action strip loads,
     * and spamBlessing never uses a value below that.
     */
    @Volatile private var blessingFrameDelayMs: Long = BLESSING_FRAME_MS
    private val smokeFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var smokeFrameDelayMs: Long = 80L
    private val particle1Frames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var particle1FrameDelayMs: Long = 80L
    private val sightFrames = AtomicReference<List<Bitmap>>(emptyList())
    private val fireballFrames = AtomicReference<List<Bitmap>>(emptyList())
    private val spearFrames = AtomicReference<List<Bitmap>>(emptyList())
    /**
     * Maps each Devotion owner id to its positive target ids, as stored by setDevotionList.
     */
    private val devotionLinks = ConcurrentHashMap<Long, LongArray>()
    private val shockwaveFrames = AtomicReference<List<Bitmap>>(emptyList())
    private val arrowFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var sightFrameDelayMs: Long = 80L
    @Volatile private var fireballFrameDelayMs: Long = 80L
    @Volatile private var spearFrameDelayMs: Long = 80L
    @Volatile private var shockwaveFrameDelayMs: Long = 80L
    @Volatile private var arrowFrameDelayMs: Long = 80L
    /**
     * Forced Sight expiry times per actor, set by activateSight. syncSight drops entries whose
     * time has passed.
     */
    private val forcedSightUntil = ConcurrentHashMap<Long, Long>()
    /**
     * One Ruwach orb group per actor, kept in step with syncRuwach.
     */
    private val ruwachOrbs = ConcurrentLinkedQueue<SightOrb>()
    /**
     * Actors whose Ruwach sound has played. An actor that leaves the synced set is removed, so the
     * sound plays again on its next Ruwach.
     */
    private val ruwachHeard: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Loop sound key per cylinder id. The loop stops when the cylinder expires, when it is
     * removed, or when clear runs.
     */
    private val cylinderLoopKeys = ConcurrentHashMap<Long, String>()
    /**
     * The last 200 ms step at which the portal sound played, per portal cylinder.
     */
    private val portalDiscWavIndex = ConcurrentHashMap<Long, Long>()

    /** Daemon scheduler for delayed effects, created on first use. */
    private val delayedFx by lazy {
        // Created on the first delayed sound or cast-impact flush. It has a single daemon thread,
        // so delayed tasks run one at a time and do not hold the JVM open.
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "skill-fx-delay").apply { isDaemon = true }
        }
    }

    /**
     * Hit and skill-part work waiting for the attacker's motion time. updateBillboards flushes due
     * entries each frame, so nothing here runs unless frames are being drawn.
     */
    private val deferredSkillFx = ConcurrentLinkedQueue<DeferredSkillFx>()

    /**
     * One Sight orb group per actor, kept in step with syncSight.
     */
    private val sightOrbs = ConcurrentLinkedQueue<SightOrb>()

    /**
     * Prime Charge bursts, drawn by primeChargeBillboards until their 1 800 ms have passed.
     */
    private val primeChargeBursts = ConcurrentLinkedQueue<PrimeChargeBurst>()

    /**
     * Host callback that returns [x, y, z] for an actor id, or null when the actor is unknown.
     * While it is unset, most spawners return without adding anything.
     */
    @Volatile var resolveWorldPos: ((Long) -> FloatArray?)? = null
    /**
     * Host callback that maps a map cell to world [x, y, z]. It is used for ground markers, quad
     * horns, Grand Cross and arrow-shower targets.
     */
    @Volatile var resolveCellPos: ((Int, Int) -> FloatArray?)? = null
    /**
     * Used only by remapEffectId, to tell champion casters apart.
     */
    @Volatile var resolveJobId: ((Long) -> Int?)? = null
    /**
     * Gives the actor's facing for the guard cylinder angle. An unset callback or a null answer
     * means direction 0.
     */
    @Volatile var resolveFacingDir: ((Long) -> Int?)? = null
    /**
     * Used by maybeSayJoke and maybeSayScream to send a chat line for the local player.
     */
    @Volatile var requestPublicSay: ((String) -> Unit)? = null
    /**
     * Decides local-player behaviour: cast-impact holds without the timer, cast marker size, and
     * jokes and screams.
     */
    @Volatile var isLocalPlayer: ((Long) -> Boolean)? = null
    /**
     * Returns the local player's pending ground skill as a pair. The first value is compared to
     * the skill id; the second is a 1-based index into that skill's CAST_SIZE row.
     */
    @Volatile var lastLocalGroundSkill: (() -> Pair<Int, Int>?)? = null

    // ── Lifecycle ───────────────────────────────────────────────────────────

    fun ensureLoaded() {
        // Cheap enough to call on every event and sync. It returns at once when loading is done,
        // during the retry back-off, or while another call's batch is still running, because only
        // the caller that wins the compare-and-set starts a batch.
        if (loadComplete) return
        if (System.currentTimeMillis() < nextRetryMs) return
        if (!loadStarted.compareAndSet(false, true)) return
        // Runs on the calling thread, before the background batch is queued.
        effects.ensureLoaded()
        io.execute {
            // Order inside this block matters. Many lines fall back to bitmaps assigned above them
            // (alphaCenter, ringTex, ringBlue, ringWhite, pokBmp, pok1Bmp), so moving a line above
            // its fallback source makes that fallback null on the first batch.
            try {
                alphaDown   = loadTga("texture/effect/alpha_down.tga")
                alphaCenter = loadTga("texture/effect/alpha_center.tga")
                // ringTex = ring_red (primary textured ring); magicRedTex for caster magic
                ringTex     = loadTga("texture/effect/ring_red.tga") ?: loadTga("texture/effect/ring_blue.tga")
                magicRedTex = loadTga("texture/effect/magic_red.tga") ?: ringTex
                ringBlue    = loadTga("texture/effect/ring_blue.tga") ?: ringTex
                ringWhite   = loadTga("texture/effect/ring_white.tga") ?: ringBlue ?: ringTex
                magicGreen  = loadTga("texture/effect/magic_green.tga") ?: ringWhite
                guardkTex   = loadTga("texture/effect/guardk.tga") ?: ringWhite
                alpha1      = loadTga("texture/effect/alpha1.tga") ?: alphaCenter
                ringYellow  = loadTga("texture/effect/ring_yellow.tga") ?: ringWhite ?: ringTex
                // When ring_purple or ring_black is missing, the ring is made by recolouring
                // alphaCenter through a colour matrix; if alphaCenter also failed, it stays null.
                ringPurple  = loadTga("texture/effect/ring_purple.tga") ?: tintPurple(alphaCenter)
                ringBlack   = loadTga("texture/effect/ring_black.tga") ?: tintDark(alphaCenter ?: ringTex)

                landProtectorBmp   = loadBmp("texture/effect/aaa copy.bmp") ?: alphaCenter
                shieldBoomerangBmp = loadBmp("texture/effect/shield_boomerang.bmp") ?: alphaCenter
                // The devotion line texture is alphaCenter multiplied toward blue (0.1, 0.1, 0.9),
                // so it is null whenever alphaCenter failed to load.
                devotionLineBmp    = tintDevotion(alphaCenter)
                lockOnBmp          = loadLockOnBitmap()
                resurrectionRingBmp = loadBmp("texture/effect/round_sphere.bmp", keyBlack = true) ?: ringWhite ?: ringTex
                magicTargetBmp      = loadTga("texture/effect/magic_target.tga")
                endureBmp           = loadTga("texture/effect/endure.tga") ?: tintCool(alphaCenter)

                firstAidBmp = loadBmp("texture/effect/pikapika2.bmp")
                iceArrowBmp = loadTga("texture/effect/icearrow.tga") ?: tintCool(alphaCenter)
                // loadIceBoltBitmap reuses the iceArrowBmp assigned on the line above, so this
                // line must stay below it.
                iceBoltBmp  = loadIceBoltBitmap()
                frostSpikeBmps.set(loadFrostSpikeBitmaps())
                frozenShellFrames.set(loadSprActFrames("sprite/이팩트/얼음땡")?.first ?: emptyList())
                freezeGlowBmp       = dataStore.ensureFile("texture/effect/freeze_a.bmp")?.let { UiBmp.decode(it, true) }

                pokBmp     = loadTga("texture/effect/pok3.tga") ?: alphaCenter
                pok1Bmp    = loadTga("texture/effect/pok1.tga") ?: pokBmp ?: alphaCenter
                acCenter2  = loadTga("texture/effect/ac_center2.tga") ?: alphaCenter
                agiUpBmp      = loadBmp("texture/effect/agi_up.bmp")
                slowBmp       = loadBmp("texture/effect/slow.bmp")
                aquaBmp       = loadSprFrame("sprite/이팩트/성수뜨기") ?: tintCool(alphaCenter)
                iceHornBmp    = loadTga("texture/effect/ice.tga") ?: tintCool(ringBlue ?: alphaCenter)
                stoneHornBmp  = loadBmp("texture/effect/stone.bmp") ?: stoneBmp ?: alphaCenter
                waterOutBmp   = loadBmp("texture/effect/water_out_a.bmp") ?: tintCool(pokBmp ?: alphaCenter)
                thunderPangBmp = loadBmp("texture/effect/thunder_pang.bmp") ?: tintWarm(pokBmp ?: alphaCenter)

                loadWizardProjectileFrames()
                // loadBlessingActFrames falls back to a tinted pokBmp, so it must stay below the
                // pok lines.
                loadBlessingActFrames()
                particle2Bmp  = loadSprFrame("sprite/이팩트/particle2") ?: tintCyan(pok1Bmp ?: alphaCenter)
                particle6Bmp  = loadSprFrame("sprite/이팩트/particle6") ?: tintCyan(pokBmp ?: alphaCenter)
                // pok2, or pok3 as a fallback, multiplied by (0.10, 0.75, 1.0): a white pixel
                // becomes about (26, 191, 255).
                blessingPokBmp = (loadTga("texture/effect/pok2.tga") ?: pokBmp)?.let {
                    tintMultiply(it, 0.10f, 0.75f, 1.0f)
                }

                // Three recolours of the same pok base, for Steal, Envenom and Detoxify. Each tint
                // call builds a new bitmap, so the base is left unchanged.
                stealBmp    = tintSteal(pok1Bmp ?: pokBmp ?: alphaCenter)
                envenomBmp  = tintEnvenom(pok1Bmp ?: pokBmp ?: alphaCenter)
                detoxifyBmp = tintDetoxify(pok1Bmp ?: pokBmp ?: alphaCenter)

                stoneBmp       = loadBmp("texture/유저인터페이스/item/돌.bmp")     ?: pok1Bmp ?: alphaCenter
                ring2Bmp       = loadBmp("texture/effect/ring2.bmp")             ?: ringTex  ?: alphaCenter
                particle3Bmp   = loadSprFrame("sprite/이팩트/particle3") ?: particle2Bmp ?: pok1Bmp ?: alphaCenter
                venomKnifeBmp  = loadBmp(VENOM_KNIFE_BMP) ?: stoneBmp ?: pok1Bmp
                // Must come after the loads of ring2Bmp, venomKnifeBmp and particle3Bmp, because
                // it derives scales from their widths.
                cacheAssassinScales()

                // Loads the sight, fireball, spear, shockwave and arrow animations, with fireball
                // falling back to sight frames.
                loadSightAssets()

                // ── Extended effect sprites ──
                // smoke / particle1 animation frames
                loadSprActFrames("sprite/이팩트/smoke")?.also {
                    smokeFrames.set(it.first); smokeFrameDelayMs = it.second
                }
                loadSprActFrames("sprite/이팩트/particle1")?.also {
                    particle1Frames.set(it.first); particle1FrameDelayMs = it.second
                }
                // These blocking loads run on the io thread as part of this batch. If they fail
                // here, requestThunderCenter and requestFurySuper retry them on demand.
                loadThunderCenterBlocking()
                loadFurySuperBlocking()

                // Prefetch super / asura effect textures
                for (i in 1..5) dataStore.prefetchFromHttp("texture/effect/super$i.bmp")
                for (i in 1..6) {
                    dataStore.prefetchFromHttp("texture/effect/asura$i.tga")
                    dataStore.prefetchFromHttp("texture/effect/asura1$i.tga")
                }

                // Success needs only one of the three core rings. Any other texture may still be
                // null; ensureLoaded does not retry it, and only its own lazy path, where one
                // exists, will.
                loadComplete = (ringBlue != null || ringTex != null || alphaDown != null)
            } finally {
                // On failure, including an exception from a loader, clearing loadStarted allows
                // the next attempt 1 500 ms later. The exception still propagates to the executor
                // after this block.
                if (!loadComplete) {
                    nextRetryMs = System.currentTimeMillis() + 1_500L
                    loadStarted.set(false)
                }
            }
        }
    }

    /**
     * Turns fixed effect widths into scales by dividing by each texture's width and clamping. A
     * 128-px ring2 gives sonicRingScale0 ≈ 42.67/128 = 0.33 and sonicRingScale1 = 128/128 = 1.0; a
     * 24-px venom knife gives 4.8/24 = 0.2.
     */
    private fun cacheAssassinScales() {
        ring2Bmp?.let {
            val twRing = it.width.coerceAtLeast(1)
            sonicRingScale0 = (42.666668f / twRing).coerceIn(0.2f, 4f)
            sonicRingScale1 = (128.0f / twRing).coerceIn(0.2f, 6f)
        }
        venomKnifeBmp?.let { venomKnifeScale = (4.8f / it.width.coerceAtLeast(1)).coerceIn(0.15f, 2.5f) }
        particle3Bmp?.let {
            venomDustScale = (34.133335f / it.width.coerceAtLeast(1)).coerceIn(0.15f, 2.5f)
        }
        // pos_z lift of 0.5 for the venom dust particle.
        venomDustRiseExtra = poszToRisePx(0.5f)
    }

    /** Loads item/염산병.bmp lazily, outside the ensureLoaded batch. */
    private fun ensureAcidBottle() {
        // Runs synchronously on whichever thread triggers Acid Terror. The flag is set before the
        // load, so only the first call reads the file.
        if (acidBottleBmp != null || acidBottleLoadStarted) return
        acidBottleLoadStarted = true
        acidBottleBmp = loadBmp("texture/유저인터페이스/item/염산병.bmp")
            ?: venomKnifeBmp
            ?: stoneBmp
        acidBottleBmp?.let {
            // A 24-px wide bottle gives 4.8/24 = 0.2. A 1-px bitmap would give 4.8, which clamps
            // to 2.5.
            acidTerrorScale = (4.8f / it.width.coerceAtLeast(1)).coerceIn(0.15f, 2.5f)
        }
    }

    private fun ensurePotionBottle() {
        // The same one-shot load as ensureAcidBottle. It falls back to the acid bottle only if
        // that bitmap is already loaded.
        if (potionBottleBmp != null || potionBottleLoadStarted) return
        potionBottleLoadStarted = true
        potionBottleBmp = loadBmp("texture/유저인터페이스/item/빨간포션.bmp")
            ?: acidBottleBmp
            ?: stoneBmp
        potionBottleBmp?.let {
            potionPitcherScale = (4.8f / it.width.coerceAtLeast(1)).coerceIn(0.15f, 2.5f)
        }
    }

    private fun ensureDemonstrationFrames() {
        // Called both from spawns and from the per-frame tick. The flag makes the synchronous
        // SPR/ACT load happen once, and a failed load leaves the frames empty from then on.
        if (demonstrationLoadStarted) return
        if (demonstrationFrames.get().isNotEmpty()) return
        demonstrationLoadStarted = true
        val loaded = loadSprActFrames("sprite/\uc774\ud329\ud2b8/\ub370\ubaac\uc2a4\ud2b8\ub808\uc774\uc158")
        if (loaded != null) {
            val (frames, delayMs) = loaded
            demonstrationFrames.set(frames)
            // The frame delay is kept at 40 ms or more.
            demonstrationFrameDelayMs = delayMs.coerceAtLeast(40L)
            frames.firstOrNull()?.let { first ->
                demonstrationScale = (42.666668f / first.width.coerceAtLeast(1)).coerceIn(0.4f, 3.5f)
            }
            // One flame cycle covers the whole strip, clamped to 400–2000 ms. Ten frames at 80 ms
            // give 800 ms; three frames at 40 ms give 120, which is raised to 400.
            demonstrationCycleMs = (frames.size * demonstrationFrameDelayMs)
                .coerceIn(400L, 2000L)
        }
    }

    fun clear() {
        // Resets every live effect and all per-actor state. Loop sounds are stopped first, while
        // their keys are still known. The main texture batch stays loaded, but fury super and
        // thunder_center textures are dropped so they load again on demand.
        for (key in cylinderLoopKeys.values) sounds?.stopLoop(key)
        cylinderLoopKeys.clear()
        portalDiscWavIndex.clear()
        cylinders.clear(); landProtectors.clear(); quadHorns.clear(); billboards.clear(); projectiles.clear()
        sightOrbs.clear()
        ruwachOrbs.clear(); primeChargeBursts.clear(); ruwachHeard.clear(); forcedSightUntil.clear(); frozenAids.clear(); energyCoatAids.clear(); energyCoatTrails.clear(); energyCoatLastSampleMs.clear()
        furyAids.clear(); furyLastCycleMs.clear(); furySuperBmps = arrayOfNulls(5); furySuperLoadStarted.set(false)
        // magnumDedupe and spiritScaleCache are plain HashMaps, so both are cleared under their
        // own locks.
        synchronized(magnumDedupe) { magnumDedupe.clear() }
        raidLensDedupe.clear()
        arrowShowerDedupe.clear()
        castBars.clear(); lockOns.clear(); resurrectionRings.clear(); pendingGround.clear(); deferredSkillFx.clear(); pendingOnCaster.clear(); onCasterDedupe.clear(); spiritBalls.clear(); fxBillboardOut.clear()
        synchronized(spiritScaleCache) { spiritScaleCache.clear() }; spiritPosWarned.clear(); spiritTexWarned = false
        thunderCenterBmp = null; thunderCenterFallback = null
        thunderCenterLoadStarted.set(false)
        // songRev is bumped after the cache is emptied, so a flat-tile list built at the same time
        // from older units no longer matches.
        devotionLinks.clear(); venomDustUnits.clear(); demonstrationUnits.clear(); songUnits.clear(); songFlatCache = emptyList(); songFlatCacheRev = -1; songRev.incrementAndGet()
        quakeAmp = 0f; quakeUntilMs = 0L; quakeDurationMs = QUAKE_MS
    }

    fun spawnSongGround(unitId: Long, x: Float, y: Float, z: Float, named: String) {
        // SongGroundFx.spawn returns null for names it does not handle, and then nothing is
        // stored. Otherwise the revision bump forces songFlatTiles to rebuild, and the hover
        // texture starts loading.
        val unit = SongGroundFx.spawn(unitId, x, y, z, named) ?: return
        songUnits[unitId] = unit
        songRev.incrementAndGet()
        unit.hoverTexture?.let(::preloadSongHover)
    }

    fun removeSongGround(unitId: Long) {
        // Only an actual removal bumps the revision, so removing an unknown id leaves the cache
        // valid.
        if (songUnits.remove(unitId) != null) songRev.incrementAndGet()
    }

    fun songFlatTiles(): List<SongGroundFx.FlatTile> {
        if (songUnits.isEmpty()) return emptyList()
        // The revision is read before the build. If units change during the build, the stored
        // revision is already stale and the next call rebuilds.
        val r = songRev.get()
        if (r == songFlatCacheRev) return songFlatCache
        val tiles = SongGroundFx.flatTiles(songUnits.values)
        songFlatCache = tiles
        songFlatCacheRev = r
        return tiles
    }

    fun songHoverDraws(nowMs: Long): List<SongGroundFx.HoverDraw> {
        if (songUnits.isEmpty()) return emptyList()
        // Hover draws are rebuilt on every call and are not cached, because they depend on nowMs.
        return SongGroundFx.hoverDraws(songUnits.values, nowMs)
    }

    fun songHoverBitmap(texture: String): Bitmap? {
        // Returns null on the first request while the io thread loads the file; later calls return
        // the cached bitmap. If the load fails, the next request tries again.
        songHoverBmps[texture]?.let { return it }
        preloadSongHover(texture)
        return songHoverBmps[texture]
    }

    private fun preloadSongHover(rel: String) {
        // containsKey skips paths that are already loaded, and add returns false while a load is
        // in flight, so each path has at most one io task queued.
        if (songHoverBmps.containsKey(rel) || !songHoverLoading.add(rel)) return
        io.execute {
            try {
                loadBmp(rel)?.let { songHoverBmps[rel] = it }
            } finally {
                songHoverLoading.remove(rel)
            }
        }
    }

    fun handle(event: SkillFxEvent) {
        // ensureLoaded runs on every event, so the first skill also starts the texture batch.
        // Effects spawned before the batch finishes use fallbacks or are skipped.
        ensureLoaded()
        // row is null for skills missing from the repository. The ACK still shows cast bars and
        // lock-ons, but every per-row effect is skipped.
        val row = effects.entry(event.skillId)
        when (event.kind) {
            SkillFxEvent.Kind.ACK -> {
                // hideCastAura suppresses only the begin-spell cylinder and its sound. hideCastBar
                // separately suppresses the bar.
                val skipSpamSpell = row?.hideCastAura == true
                val bars = event.skillId == 61 || event.delayTime > 0
                // Skill 61 with delayTime 0 still casts for 1 000 ms. Any other skill with
                // delayTime 0 gets no bar, no aura and no marker.
                val castDelayMs = when {
                    event.skillId == 61 -> AUTOCOUNTER_CAST_MS
                    event.delayTime > 0 -> event.delayTime
                    else -> 0
                }
                if (castDelayMs > 0 && !skipSpamSpell) {
                    spamBeginSpell(event.srcId, castDelayMs, event.property, event.skillId)
                }
                if (castDelayMs > 0 && row?.hideCastBar != true) {
                    startCastBar(event.srcId, castDelayMs)
                }
                // Skill 61 gets no marker. A target other than the caster gets a lock-on;
                // otherwise a non-zero cell gets a ground magic target, so cell (0, 0) counts as
                // no cell.
                if (bars && event.skillId != 61) {
                    if (event.targetId != 0L && event.targetId != event.srcId) {
                        startLockOn(event.targetId, event.srcId, castDelayMs)
                    } else if (event.x != 0 || event.y != 0) {
                        startGroundMagicTarget(event.skillId, event.x, event.y, event.srcId, castDelayMs)
                    }
                }
                if (event.skillId == 51) play("effect/ef_hiding.wav")
                if (event.skillId == 54) strFx?.preload("resurrection")

                row?.let { handleAck(event, it) }
            }

            SkillFxEvent.Kind.BEFORE_HIT -> {
                // Ending the cast bar also removes the begin-spell cylinder and the lock-ons, and
                // releases held ground and on-caster effects, before this event's own effects
                // spawn.
                endCastBar(event.srcId)
                if (event.skillId == 136) strFx?.preload("sonicblow")
                row?.let { handleBeforeHit(event, it) }
            }
            SkillFxEvent.Kind.HIT -> {
                // When there is an attack motion time, the hit waits in deferredSkillFx, and the
                // damage and row checks happen at flush time. Without it, only damaging hits with
                // a known row are shown.
                val strikeDelay = event.attackMT.coerceAtLeast(0)
                if (strikeDelay > 0) {
                    deferredSkillFx.add(
                        DeferredSkillFx(
                            atMs = System.currentTimeMillis() + strikeDelay,
                            kind = DeferredSkillFx.Kind.HIT,
                            event = event,
                        ),
                    )
                } else if (row != null && event.damage > 0) {
                    handleHitNow(event, row)
                }
            }
            SkillFxEvent.Kind.SUCCESS -> {
                row?.let {
                    // Success effects land on the target, or on the caster when the event has no
                    // target. Success-on-caster ids always land on the caster.
                    val tgt = event.targetId.takeIf { id -> id != 0L } ?: event.srcId
                    spamSuccessEffects(it, tgt)
                    for (id in it.successOnCasterIds) spamEffectTable(id, event.srcId, event)
                }
            }
            SkillFxEvent.Kind.GROUND -> {
                row?.let { handleGround(event, it) }
            }
        }
    }

    fun cylinderPulses(nowMs: Long): List<SkillCylinderFx.Pulse> {
        // Expired pulses are removed and their loop sounds stopped. Pulses whose start is still
        // ahead stay queued but are not drawn. Pulses bound to an actor are returned as copies
        // placed at the actor's current position.
        val out = ArrayList<SkillCylinderFx.Pulse>(cylinders.size)
        val it = cylinders.iterator()
        while (it.hasNext()) {
            val p = it.next()
            val age = nowMs - p.startMs
            if (age >= SkillCylinderFx.pulseLifetimeMs(p)) {
                cylinderLoopKeys.remove(p.id)?.let { key -> sounds?.stopLoop(key) }
                portalDiscWavIndex.remove(p.id)
                it.remove()
                continue
            }
            // A negative age comes from pulses stamped with a future start, such as the Cold Bolt
            // landing pulses.
            if (age < 0) continue
            if (p.kind == SkillCylinderFx.Kind.READY_PORTAL || p.kind == SkillCylinderFx.Kind.PORTAL) {
                tickPortalDiscWav(p.id, age)
            }
            // When the actor cannot be resolved, the pulse is drawn at its stored spawn position.
            if (p.aid != 0L) {
                val wp = resolveWorldPos?.invoke(p.aid)
                if (wp != null) {
                    out.add(p.copy(x = wp[0], y = wp[1], z = wp[2]))
                    continue
                }
            }
            out.add(p)
        }
        return out
    }

    // Plays the portal sound once for each new 200 ms step of the pulse's age.
    private fun tickPortalDiscWav(pulseId: Long, ageMs: Long) {
        // At age 450 the step is 2. The sound plays only when the step exceeds the stored one, so
        // skipped steps are not replayed and each new step sounds once.
        val loop = ageMs / 200L
        val last = portalDiscWavIndex[pulseId]
        if (last != null && loop <= last) return
        portalDiscWavIndex[pulseId] = loop
        play("effect/ef_readyportal.wav")
    }

        /**
         * Picks the texture for a cylinder kind, trying its fallbacks in order, and returns null
         * until one of them has loaded. The when is an expression over the enum, so adding a kind
         * fails to compile until it is mapped here.
         */
        fun cylinderBitmap(kind: SkillCylinderFx.Kind): Bitmap? =
                when (kind) {
                        SkillCylinderFx.Kind.FURY,
                        SkillCylinderFx.Kind.CHAIN_COMBO_RING -> ringYellow ?: ringWhite ?: ringTex
                        SkillCylinderFx.Kind.BASH -> alphaDown ?: alphaCenter ?: ringTex
                        SkillCylinderFx.Kind.MAGNUM -> ringTex ?: alphaCenter ?: alphaDown
                        SkillCylinderFx.Kind.BEGIN_SPELL,
                        SkillCylinderFx.Kind.BEGIN_SPELL_EARTH -> ringYellow ?: ringWhite ?: ringTex ?: alphaCenter
                        SkillCylinderFx.Kind.BEGIN_SPELL_FIRE -> ringTex ?: ringYellow ?: alphaCenter
                        SkillCylinderFx.Kind.BEGIN_SPELL_POISON -> ringPurple ?: alphaDown ?: alphaCenter
                        SkillCylinderFx.Kind.BEGIN_SPELL_WATER -> ringBlue ?: ringWhite ?: ringTex
                        SkillCylinderFx.Kind.BEGIN_SPELL_WIND,
                        SkillCylinderFx.Kind.BEGIN_SPELL_HOLY -> ringWhite ?: ringBlue ?: ringTex
                        SkillCylinderFx.Kind.COLDBOLT_LAND -> ringBlue ?: ringWhite ?: ringTex
                        SkillCylinderFx.Kind.SAFETY_WALL -> alphaDown ?: alphaCenter
                        SkillCylinderFx.Kind.HEAL,
                        SkillCylinderFx.Kind.HEAL_HIT -> ringWhite ?: ringBlue ?: ringTex
                        SkillCylinderFx.Kind.ITEM_HEAL -> alphaDown ?: ringWhite ?: alphaCenter
                        SkillCylinderFx.Kind.READY_PORTAL,
                        SkillCylinderFx.Kind.PORTAL,
                        SkillCylinderFx.Kind.TELEPORT -> ringBlue ?: ringTex ?: alphaCenter
                        SkillCylinderFx.Kind.ABSORB_RING -> ringBlue ?: ringWhite ?: ringTex
                        SkillCylinderFx.Kind.SANCTUARY -> magicGreen ?: ringWhite ?: ringTex
                        SkillCylinderFx.Kind.MAGNUS -> ringTex ?: alphaCenter
                        SkillCylinderFx.Kind.GUARD -> guardkTex ?: ringWhite ?: ringTex
                        SkillCylinderFx.Kind.FIRE_PILLAR -> magicRedTex ?: ringTex ?: alphaCenter ?: alphaDown
                        SkillCylinderFx.Kind.DEFENDER -> ringBlack ?: ringTex ?: alphaCenter
                        SkillCylinderFx.Kind.REFLECT_SHIELD -> ringYellow ?: ringWhite ?: ringTex
                        SkillCylinderFx.Kind.ASURA_RING -> ringWhite ?: ringTex ?: alphaCenter
                        SkillCylinderFx.Kind.GRANDCROSS,
                        SkillCylinderFx.Kind.GRANDCROSS_ARC -> ringTex ?: alphaCenter
                        SkillCylinderFx.Kind.PROPERTY_GROUND_RED ->
                                ringTex ?: alphaCenter
                        SkillCylinderFx.Kind.PROPERTY_GROUND_BLUE -> ringBlue ?: ringTex
                        SkillCylinderFx.Kind.PROPERTY_GROUND_YELLOW -> ringYellow ?: ringWhite ?: ringTex
                }

        /** Active quad horn pulses; expired ones are dropped from the queue. */
        fun quadHornPulses(nowMs: Long): List<SkillQuadHornFx.Horn> {
                val out = ArrayList<SkillQuadHornFx.Horn>(quadHorns.size)
                val it = quadHorns.iterator()
                while (it.hasNext()) {
                        val p = it.next()
                        if (nowMs - p.startMs >= p.durationMs) {
                                it.remove()
                                continue
                        }
                        out.add(p)
                }
                return out
        }

        fun iceHornBitmap(): Bitmap? = iceHornBmp ?: ringBlue ?: ringWhite

        fun stoneHornBitmap(): Bitmap? = stoneHornBmp ?: alphaCenter ?: ringTex

        /** Remove quad horns stamped for [unitKey]. */
        fun removeQuadHornsForUnit(unitKey: Long) {
                // Unit key 0 means the horn belongs to no unit, so the call returns instead of
                // matching every unbound horn.
                if (unitKey == 0L) return
                val it = quadHorns.iterator()
                while (it.hasNext()) {
                        if (it.next().unitKey == unitKey) it.remove()
                }
        }

        /** Remove quad horns at a map cell that belong to a unit or last longer than a minute. */
        fun removeQuadHornsAtCell(cellX: Int, cellY: Int) {
                val it = quadHorns.iterator()
                while (it.hasNext()) {
                        val h = it.next()
                        // Horns at the cell are removed if they are bound to a unit or last longer
                        // than 60 s. Short unbound bursts at that cell are left to finish.
                        if (h.mapCellX == cellX && h.mapCellY == cellY &&
                                        (h.unitKey != 0L || h.durationMs > 60_000L)
                        ) {
                                it.remove()
                        }
                }
        }

        fun spawnIceWallHorns(
                x: Float,
                y: Float,
                z: Float,
                unitKey: Long,
                cellX: Int = -1,
                cellY: Int = -1,
        ) {
                // Only this method spawns the ICEWALL preset here; the table paths skip icewall
                // rows in dispatchTableEntry and spamQuadHornAtWorld.
                play("effect/wizard_icewall.wav")
                quadHorns.addAll(
                        SkillQuadHornFx.spawnPreset(
                                SkillQuadHornFx.Preset.ICEWALL,
                                x,
                                y,
                                z,
                                idGen::decrementAndGet,
                                unitKey = unitKey,
                                mapCellX = cellX,
                                mapCellY = cellY,
                        ),
                )
        }

        fun portalAlphaBitmap(): Bitmap? = alpha1 ?: ringBlue ?: ringTex

        fun updateBillboards(nowMs: Long): List<CombatFxController.Billboard> {
                // Due deferred effects and the unit emitters run first, so anything they spawn
                // this frame is already in the queues read below.
                flushDeferredSkillFx(nowMs)
                tickVenomDustUnits(nowMs)
                tickDemonstrationUnits(nowMs)
                tickFuryLightning(nowMs)
                val out = fxBillboardOut
                out.clear()
                out.ensureCapacity(billboards.size + projectiles.size)
                val it = billboards.iterator()
                while (it.hasNext()) {
                        val fx = it.next()
                        val age = nowMs - fx.startMs
                        // Entries whose start time is still ahead stay queued without drawing.
                        if (age < 0) continue
                        if (age >= fx.durationMs) {
                                it.remove()
                                continue
                        }
                        val t = age.toFloat() / fx.durationMs
                        // fallbackPos returns a shared scratch array. Its values are copied into
                        // the Billboard below, before the next entry overwrites them.
                        val base = resolveWorldPos?.invoke(fx.aid) ?: fallbackPos(fx.x, fx.y, fx.z)
                        val frameList = fx.frames
                        val bmp = if (frameList != null && frameList.isNotEmpty()) {
                                // With age 250 ms, 80 ms per frame and 4 frames, this picks frame
                                // 3. The index wraps, so the strip loops for the sprite's whole
                                // life.
                                val displayFrame = ((age / fx.frameDelayMs) % frameList.size).toInt()
                                frameList[displayFrame]
                        } else fx.bitmap
                        // fadeEnds ramps in over the first quarter of the life and out over the
                        // last quarter. fade falls linearly to 0 from a top of 0.95. At t = 0.5
                        // they give 1 and 0.475.
                        val ttlFade =
                                when {
                                        fx.fadeEnds ->
                                                when {
                                                        t < 0.25f -> t / 0.25f
                                                        t > 0.75f -> (1f - t) / 0.25f
                                                        else -> 1f
                                                }
                                        fx.fade -> (1f - t) * 0.95f
                                        else -> 1f
                                }
                        // The twinkle is a cosine between 0 and 1 over u = t·1100·sparkNumber
                        // degrees: about 3 cycles per life for sparkNumber 1 and 6 for sparkNumber
                        // 2. It is off during the fadeEnds ramps.
                        val sparkAlpha =
                                if (!fx.sparkle ||
                                                (fx.fadeEnds && (t < 0.25f || t > 0.75f))
                                ) {
                                        1f
                                } else {
                                        val u =
                                                (t * 100f * 11f * fx.sparkNumber *
                                                        PI.toFloat() / 180f)
                                        ((cos(u.toDouble()).toFloat() + 1f) / 2f)
                                }
                        // Because of this clamp, an alphaMax above 1 (smoke uses 1.15, the Prime
                        // Charge ring 2.2) only keeps the alpha at 1 for longer.
                        val alpha = (ttlFade * sparkAlpha * fx.alphaMax).coerceIn(0f, 1f)
                        // With scaleEnd set, the scale interpolates linearly to it. Otherwise
                        // scalePulse grows the scale from 0.85× to 1.2× the base over the life.
                        val half =
                                when {
                                        !fx.scaleEnd.isNaN() ->
                                                fx.scale + (fx.scaleEnd - fx.scale) * t
                                        fx.scalePulse -> fx.scale * (0.85f + 0.35f * t)
                                        else -> fx.scale
                                }
                        // Without an explicit end height, the height grows in step with the width.
                        val halfY =
                                when {
                                        // A NaN scaleY means uniform scaling and is passed through
                                        // as NaN.
                                        fx.scaleY.isNaN() -> Float.NaN
                                        !fx.scaleEnd.isNaN() -> {
                                                val endY =
                                                        if (fx.scaleYEnd.isNaN()) {
                                                                // Without scaleYEnd, the height scales by the same
                                                                // ratio as the width: scale 1→2 with scaleY 0.5 ends
                                                                // at 1.0.
                                                                fx.scaleY * (fx.scaleEnd / fx.scale.coerceAtLeast(0.001f))
                                                        } else {
                                                                fx.scaleYEnd
                                                        }
                                                fx.scaleY + (endY - fx.scaleY) * t
                                        }
                                        fx.scalePulse -> fx.scaleY * (0.85f + 0.35f * t)
                                        else -> fx.scaleY
                                }
                        // radialExtra moves the offset outward over time. A value of 1.0 doubles
                        // the offset by the end; 0 leaves it fixed.
                        val drift =
                                (1f + fx.radialExtra * t)
                        out.add(
                                CombatFxController.Billboard(
                                        fx.id,
                                        base[0] + fx.offX * drift,
                                        base[1],
                                        base[2] + fx.offZ * drift,
                                        bmp,
                                        fx.risePx + fx.riseExtra * t,
                                        alpha,
                                        scale = half,
                                        drawOrder = fx.drawOrder,
                                        additive = fx.additive,
                                        scaleY = halfY,
                                        tintR = fx.tintR,
                                        tintG = fx.tintG,
                                        tintB = fx.tintB,
                                )
                        )
                }
                updateProjectiles(nowMs, out)
                return out
        }

        fun quakeOffset(nowMs: Long): Float {
                if (nowMs >= quakeUntilMs || quakeAmp <= 0f) {
                        // Setting the amplitude to 0 on expiry makes later frames return 0 at the
                        // first check.
                        quakeAmp = 0f
                        return 0f
                }
                val total = quakeDurationMs.coerceAtLeast(1L)
                val remaining = quakeUntilMs - nowMs
                // A remaining time above the duration means the quake's delay has not elapsed. For
                // example, scheduleQuake(300) with 420 ms gives 0 for 300 ms, then an envelope
                // falling from 1 to 0. The sine term repeats about every 140 ms.
                if (remaining > total) return 0f
                val envelope = remaining.toFloat() / total
                return quakeAmp * envelope * sin(nowMs * 0.045).toFloat()
        }

        private fun handleAck(event: SkillFxEvent, entry: SkillEffectRepository.Entry) {
                val casterId = event.srcId
                val targetId = event.targetId.takeIf { it != 0L } ?: casterId

                // A numeric begin-cast id wins; the named begin-cast is used only when the number
                // is 0.
                if (entry.beginCast != 0) {
                        spamBeginCast(entry.beginCast, casterId)
                } else {
                        val namedBeginCast = entry.namedBeginCast
                        if (!namedBeginCast.isNullOrBlank()) {
                                spamNamed(namedBeginCast, casterId, event.targetId)
                        }
                }

                // Magnum is detected by on-caster id 17 or the quake_magnum name, and it takes
                // precedence over every other on-caster path below.
                val magnumQuake =
                        entry.onCaster == 17 || entry.namedEffect == "quake_magnum"
                if (magnumQuake) {
                        spamMagnum(casterId)
                } else if (event.delayTime <= 0 && event.skillId == 214 && entry.onCasterIds.isNotEmpty()) {
                        spamOnCasterIds(entry.onCasterIds, casterId, event)
                        if (entry.onCasterQuake) scheduleQuake(0L)
                } else if (event.delayTime > 0 && entry.onCasterIds.isNotEmpty() && !magnumQuake) {
                        pendingOnCaster[casterId] =
                                PendingOnCaster(entry.onCasterIds, entry.onCasterQuake)
                } else if (event.delayTime <= 0) {
                        // Skills that use an attack action, except 231 and 446, and skill 54 skip
                        // this block. For those skills, handleBeforeHit spawns the same parts
                        // through spamSkillParts.
                        if ((!SkillPackets.usesAttackAction(event.skillId) ||
                                        event.skillId == 231 ||
                                        event.skillId == 446) &&
                                        event.skillId != 54
                        ) {
                                if (entry.effectIds.isNotEmpty()) {
                                        entry.effectIds.forEach { effectId ->
                                                val mapped = remapEffectId(event.skillId, effectId, casterId)
                                                spamEffectTable(mapped, targetId, event)
                                        }
                                } else {
                                        val namedEffect = entry.namedEffect
                                        if (!namedEffect.isNullOrBlank()) {
                                                spamNamed(namedEffect, casterId, event.targetId)
                                        }
                                }
                                if (entry.effectQuake) scheduleQuake(0L)
                                if (entry.onCasterIds.isNotEmpty()) {
                                        // For cast-impact skills the on-caster ids are held.
                                        // notifyCastImpact releases the local player's; a 450 ms
                                        // timer releases those of remote casters.
                                        if (SkillPackets.usesCastImpactHold(event.skillId)) {
                                                pendingOnCaster[casterId] =
                                                        PendingOnCaster(entry.onCasterIds, entry.onCasterQuake)
                                                if (isLocalPlayer?.invoke(casterId) != true) {
                                                        scheduleCastImpactFlush(casterId)
                                                }
                                        } else {
                                                spamOnCasterIdsDeduped(entry.onCasterIds, casterId, event)
                                                if (entry.onCasterQuake) scheduleQuake(0L)
                                        }
                                } else if (entry.onCasterQuake) {
                                        scheduleQuake(0L)
                                }
                                entry.successOnCasterIds.forEach { spamEffectTable(it, casterId, event) }
                        }
                }

                // Ground effects for skills listed in usesNotifyGroundSkill are skipped here. With
                // a cell, the effect spawns now or waits for the cast to end; without a cell, an
                // instant cast plays it on the target instead.
                if (entry.groundEffect != 0 && !usesNotifyGroundSkill(event.skillId)) {
                        if (event.x != 0 || event.y != 0) {
                                if (event.delayTime <= 0) {
                                        spamGroundEffect(entry.groundEffect, event.x, event.y)
                                } else {
                                        // Only the latest ground effect per caster is kept.
                                        pendingGround[casterId] =
                                                PendingGround(entry.groundEffect, event.x, event.y)
                                }
                        } else if (event.delayTime <= 0) {
                                spamEffectTable(entry.groundEffect, targetId, event)
                        }
                } else {
                        val namedGround = entry.namedGround
                        if (!namedGround.isNullOrBlank() && (event.x != 0 || event.y != 0)) {
                                spamNamed(namedGround, casterId, event.targetId)
                        }
                }

                when {
                        // A distinct target gets the success effects. A self-targeted ACK gets
                        // them only for skills listed in successOnSelfAck.
                        event.targetId != 0L && event.targetId != casterId ->
                                spamSuccessEffects(entry, event.targetId)
                        successOnSelfAck(event.skillId) -> spamSuccessEffects(entry, casterId)
                }
        }

    private fun spamSkillParts(event: SkillFxEvent, entry: SkillEffectRepository.Entry) {
        // Shared by BEFORE_HIT and its deferred form. On-caster ids go through the 400 ms dedupe,
        // so parts already fired on the ACK within that window do not repeat.
        val aid = event.srcId
        val targetOrSelf = event.targetId.takeIf { it != 0L } ?: aid
        spamOnCasterIdsDeduped(entry.onCasterIds, aid, event)
        if (entry.onCasterQuake) scheduleQuake(0L)
        if (entry.effectIds.isNotEmpty()) {
            for (eid in entry.effectIds) {
                val remapped = remapEffectId(event.skillId, eid, aid)
                spamEffectTable(remapped, targetOrSelf, event)
            }
        } else if (!entry.namedEffect.isNullOrBlank()) {
            // count is passed on, so a named Cold Bolt row drops one bolt per count.
            spamNamed(entry.namedEffect, aid, event.targetId, event.count)
        }
        if (entry.effectQuake) scheduleQuake(0L)
    }

    private fun handleHitNow(event: SkillFxEvent, entry: SkillEffectRepository.Entry) {
        // Napalm's sound plays only when the row has a numeric hit id.
        if (entry.hit != 0) {
            spamHit(entry.hit, event.targetId)
            handleNapalmHit(event.skillId)
        } else if (!entry.namedHit.isNullOrBlank()) {
            spamNamed(entry.namedHit, event.srcId, event.targetId)
        }
    }

    private fun handleBeforeHit(event: SkillFxEvent, entry: SkillEffectRepository.Entry) {
        val aid = event.srcId
        val targetOrSelf = event.targetId.takeIf { it != 0L } ?: aid
        // beforeHitOnCaster lands on the caster; beforeHit lands on the target, or on the caster
        // when there is none.
        if (entry.beforeHitOnCaster != 0) spamEffectTable(entry.beforeHitOnCaster, aid, event)
        if (entry.beforeHit != 0) spamEffectTable(entry.beforeHit, targetOrSelf, event)
        else if (!entry.namedBeforeHit.isNullOrBlank()) {
            spamNamed(entry.namedBeforeHit, aid, event.targetId, event.count)
        }
        if (event.skillId == 46) {
            combatFx.spamHitLens(aid)
            play("effect/ef_bash.wav")
        }
        // A count of 3 spawns the on-caster hit effect three times at once. A count of 0 or below
        // still spawns it once.
        if (entry.hitOnCaster != 0) repeat(event.count.coerceAtLeast(1)) {
            spamEffectTable(entry.hitOnCaster, aid, event)
        }
        // With an attack motion pending, the skill parts wait for it unless there is nothing to play.
        val deferMs = event.attackMT.coerceAtLeast(0)
        if (deferMs > 0 &&
            (entry.onCasterIds.isNotEmpty() || entry.effectIds.isNotEmpty() ||
                !entry.namedEffect.isNullOrBlank() || entry.effectQuake || entry.onCasterQuake)
        ) {
            deferredSkillFx += DeferredSkillFx(
                System.currentTimeMillis() + deferMs,
                DeferredSkillFx.Kind.SPAM_SKILL,
                event,
            )
            return
        }
        spamSkillParts(event, entry)
    }

    private fun flushDeferredSkillFx(nowMs: Long) {
        // Due entries are removed before their effects run, so each entry runs once. Each entry's
        // row is looked up again, and the entry is dropped if the skill is no longer in the
        // repository.
        val iter = deferredSkillFx.iterator()
        while (iter.hasNext()) {
            val fx = iter.next()
            if (nowMs < fx.atMs) continue
            iter.remove()
            val entry = effects.entry(fx.event.skillId) ?: continue
            when (fx.kind) {
                DeferredSkillFx.Kind.HIT -> if (fx.event.damage > 0) handleHitNow(fx.event, entry)
                DeferredSkillFx.Kind.SPAM_SKILL -> spamSkillParts(fx.event, entry)
            }
        }
    }

    private fun handleGround(event: SkillFxEvent, entry: SkillEffectRepository.Entry) {
        // The ground copy of the event carries no target.
        val groundEvent = event.copy(targetId = 0L)
        // Each effect id goes to the cell for STR and quad-horn rows, and to the caster for other
        // kinds.
        if (entry.effectIds.isNotEmpty()) {
            for (eid in entry.effectIds) spamGroundOrAid(eid, event.srcId, event.x, event.y, groundEvent)
        } else if (!entry.namedEffect.isNullOrBlank()) {
            spamNamed(entry.namedEffect, event.srcId, 0L, cellX = event.x, cellY = event.y)
        }
        if (entry.groundEffect != 0) spamGroundOrAid(entry.groundEffect, event.srcId, event.x, event.y, groundEvent)
    }

    private fun spamGroundOrAid(
        effectId: Int,
        aid: Long,
        cellX: Int,
        cellY: Int,
        event: SkillFxEvent,
    ) {
        // STR and quad-horn rows spawn at the cell and then get their extras here. Other kinds go
        // through spamEffectTable, which applies the extras itself, hence the early return.
        val entry = EffectTableRepository.entry(effectId) ?: return
        when (entry.kind) {
            EffectTableRepository.Kind.STR -> {
                EffectTableRepository.resolveWav(entry)?.let { play(it) }
                EffectTableRepository.resolveFile(entry)?.let { file ->
                    strFx?.spamAtCell(file, cellX, cellY)
                }
            }
            EffectTableRepository.Kind.QUADHORN -> {
                EffectTableRepository.resolveWav(entry)?.let { play(it) }
                spamQuadHornNamed(entry.named, cellX, cellY, aid)
            }
            else -> {
                spamEffectTable(effectId, aid, event)
                return
            }
        }
        applyEntryExtras(entry)
    }

    private fun startCastBar(aid: Long, delayMs: Int) {
        // A zero or negative delay shows no bar.
        if (delayMs <= 0) return
        castBars[aid] = CastBar(System.currentTimeMillis(), delayMs.toLong())
    }

    private fun endCastBar(aid: Long) {
        // Order: drop the bar, then the caster's begin-spell cylinders and lock-ons, then spawn
        // the held ground and on-caster effects.
        castBars.remove(aid)
        endBeginSpell(aid)
        endLockOnForCaster(aid)
        flushPendingGround(aid)
        flushPendingOnCaster(aid)
    }

    fun isCasting(aid: Long, nowMs: Long = System.currentTimeMillis()): Boolean {
        // When the bar has run out, this also performs the same cleanup as endCastBar, so polling
        // it fires the caster's held effects.
        val bar = castBars[aid] ?: return false
        if (nowMs - bar.startMs >= bar.durationMs) {
            castBars.remove(aid)
            endBeginSpell(aid)
            endLockOnForCaster(aid)
            flushPendingGround(aid)
            flushPendingOnCaster(aid)
            return false
        }
        return true
    }

    fun castBarBillboards(nowMs: Long): List<CombatFxController.Billboard> {
        // Uses the shared output list. An expired bar gets the same cleanup as endCastBar, so this
        // method also releases held effects when no event ends the cast.
        fxBillboardOut.clear()
        if (castBars.isEmpty()) return fxBillboardOut
        fxBillboardOut.ensureCapacity(castBars.size)
        val iter = castBars.entries.iterator()
        while (iter.hasNext()) {
            val (aid, bar) = iter.next()
            val elapsed = nowMs - bar.startMs
            if (elapsed >= bar.durationMs) {
                iter.remove()
                endBeginSpell(aid)
                endLockOnForCaster(aid)
                flushPendingGround(aid)
                flushPendingOnCaster(aid)
                continue
            }
            val progress = (elapsed / bar.durationMs.toFloat()).coerceIn(0f, 1f)
            // An actor without a position is skipped but keeps its bar.
            val wp = resolveWorldPos?.invoke(aid) ?: continue
            // companionId(aid, 7) gives the bar an id tied to the actor, so the id stays the same
            // from frame to frame.
            fxBillboardOut += CombatFxController.Billboard(
                id = CompanionLayout.companionId(aid, 7),
                x = wp[0],
                y = wp[1],
                z = wp[2],
                bitmap = EntityCastBars.bitmapForProgress(progress),
                risePx = EntityCastBars.risePx,
                alpha = 1f,
                scale = 1f,
            )
        }
        return fxBillboardOut
    }

    fun lockOnDecals(nowMs: Long): List<LockOnDecal> {
        // Lock-ons follow their target actor and ground magic targets follow their cell. Markers
        // whose position or texture is missing are skipped this frame without being removed.
        if (lockOns.isEmpty()) return emptyList()
        val out = ArrayList<LockOnDecal>(lockOns.size)
        val iter = lockOns.entries.iterator()
        while (iter.hasNext()) {
            val lock = iter.next().value
            val elapsed = nowMs - lock.startMs
            if (elapsed >= lock.durationMs) { iter.remove(); continue }
            val pos = when {
                lock.cellX != Int.MIN_VALUE -> resolveCellPos?.invoke(lock.cellX, lock.cellY)
                else -> resolveWorldPos?.invoke(lock.targetId)
            } ?: continue
            // Magic targets turn slowly at full opacity; lock-ons shrink, blink and turn faster.
            val bmp: android.graphics.Bitmap
            val sizeCells: Float
            val angles: Double
            if (lock.magicTarget) {
                bmp = magicTargetBmp ?: continue
                // A 5-cell marker gives 50 here and a decal size of 250. Sizes under 1 cell are
                // raised to 1.
                sizeCells = lock.sizeCells.coerceAtLeast(1f) * 10f
                angles = (elapsed / 1000.0 * 40.0)
            } else {
                bmp = lockOnBmp ?: continue
                // A lock-on shrinks from 60.75 to 30.375 during its first 250 ms (decal size
                // 303.75 to 151.875), then holds that size. It turns 250° per second, against 40°
                // per second for magic targets.
                val t = (elapsed / 250f).coerceIn(0f, 1f)
                sizeCells = 60.75f - 30.375f * t
                angles = elapsed / 4.0
            }
            // Lock-on alpha is a 400 ms sawtooth: 1.0 at 0 ms, 0.5 at 200 ms, 0.05 at 380 ms, then
            // back to 1.0. Magic targets stay at 1.
            val alpha = if (lock.magicTarget) 1f else
                (20 - ((elapsed / 20L).toInt() % 20)) / 20f
            val rotationRad = (angles / 180.0 * Math.PI).toFloat()
            out += LockOnDecal(
                id = lock.id,
                x = pos[0],
                y = pos[1],
                z = pos[2],
                size = sizeCells.coerceAtLeast(0.5f) * 5f,
                brightness = alpha.coerceIn(0.05f, 1f),
                rotationY = rotationRad,
                bitmap = bmp,
            )
        }
        return out
    }

    fun resurrectionRingDecals(nowMs: Long): List<ResurrectionRingDecal> {
        if (resurrectionRings.isEmpty()) return emptyList()
        // Nothing is drawn until round_sphere or a ring fallback has loaded. Meanwhile the rings
        // keep their start times, so they still expire on schedule.
        val bmp = resurrectionRingBmp ?: return emptyList()
        val out = ArrayList<ResurrectionRingDecal>(resurrectionRings.size)
        val iter = resurrectionRings.entries.iterator()
        while (iter.hasNext()) {
            val ring = iter.next().value
            val elapsed = nowMs - ring.startMs
            if (elapsed < 0L) continue
            if (elapsed >= ring.durationMs) { iter.remove(); continue }
            val pos = resolveWorldPos?.invoke(ring.aid) ?: continue
            val t = elapsed.toFloat() / ring.durationMs
            // With the 3 200 ms default, the ring fades in over 384 ms, holds, and fades out from
            // 2 304 ms. Its alpha peaks at 0.95.
            val alpha = when {
                t < 0.12f -> (t / 0.12f).coerceIn(0f, 1f)
                t > 0.72f -> ((1f - t) / 0.28f).coerceIn(0f, 1f)
                else -> 1f
            } * 0.95f
            // An ±8% size pulse that repeats every 360 ms.
            val pulse = 1f + 0.08f * sin(elapsed / 180.0 * Math.PI).toFloat()
            val sizeCells = RESURRECTION_RING_SIZE * pulse
            if (alpha < 0.02f || sizeCells < 0.05f) continue
            out += ResurrectionRingDecal(
                id = ring.id,
                x = pos[0],
                y = pos[1],
                z = pos[2],
                size = sizeCells * 5f,
                alpha = alpha,
                bitmap = bmp,
            )
        }
        return out
    }

    private fun spawnResurrectionRing(aid: Long) {
        // Id 0 is not treated as an actor. Existing rings of the same actor are removed first, so
        // each actor has at most one ring.
        if (aid == 0L) return
        val stale = resurrectionRings.entries.iterator()
        while (stale.hasNext()) {
            if (stale.next().value.aid == aid) stale.remove()
        }
        val id = idGen.decrementAndGet()
        resurrectionRings[id] = ResurrectionRing(
            id = id,
            aid = aid,
            startMs = System.currentTimeMillis(),
        )
    }

    private fun startLockOn(targetId: Long, casterId: Long, delayMs: Int) {
        // A new lock-on replaces older lock-ons on the same target from any caster. Magic-target
        // markers are left alone.
        val iter = lockOns.entries.iterator()
        while (iter.hasNext()) {
            val e = iter.next().value
            if (e.targetId == targetId && !e.magicTarget) iter.remove()
        }
        val id = idGen.decrementAndGet()
        lockOns[id] = LockOn(
            id = id,
            targetId = targetId,
            casterId = casterId,
            startMs = System.currentTimeMillis(),
            durationMs = delayMs.coerceAtLeast(1).toLong(),
        )
    }

    private fun startGroundMagicTarget(
        skillId: Int,
        cellX: Int,
        cellY: Int,
        casterId: Long,
        delayMs: Int,
    ) {
        // All markers of this caster, both lock-ons and ground markers, are dropped first, so the
        // caster shows only the new ground marker.
        endLockOnForCaster(casterId)
        val id = idGen.decrementAndGet()
        lockOns[id] = LockOn(
            id = id,
            targetId = 0L,
            casterId = casterId,
            startMs = System.currentTimeMillis(),
            durationMs = delayMs.coerceAtLeast(1).toLong(),
            cellX = cellX,
            cellY = cellY,
            sizeCells = castSizeCells(skillId, casterId),
            magicTarget = true,
        )
    }

    private fun castSizeCells(skillId: Int, casterId: Long): Float {
        // Skills missing from CAST_SIZE draw a 1-cell marker. For skill 288 ([7, 7, 9, 9, 11]), a
        // remote caster gets 7. The local player with pending (288, 4) gets 9, and with (288, 20)
        // the index clamps to the last entry, 11.
        val table = CAST_SIZE[skillId] ?: return 1f
        if (table.isEmpty()) return 1f
        val local = isLocalPlayer
            if (local != null && local(casterId)) {
                val pending = lastLocalGroundSkill?.invoke()
                if (pending != null && pending.first == skillId && pending.second > 0) {
                    return table[(pending.second - 1).coerceIn(0, table.lastIndex)].toFloat()
                }
            }
        return table[0].toFloat()
    }

    private fun endLockOnForCaster(casterId: Long) {
        val iter = lockOns.entries.iterator()
        while (iter.hasNext()) {
            if (iter.next().value.casterId == casterId) iter.remove()
        }
    }

    private fun spamBeginSpell(
        aid: Long,
        delayMs: Int = 1_000,
        property: Int = 0,
        skillId: Int = 0,
    ) {
        // The kind is resolved before the position check. The actor's previous begin-spell
        // cylinders are removed, so each caster has one.
        val kind = SkillCylinderFx.beginSpellKindForSkill(skillId, property)
        val pos = resolveWorldPos?.invoke(aid) ?: return
        endBeginSpell(aid)
        cylinders += SkillCylinderFx.Pulse(
            id = idGen.decrementAndGet(),
            x = pos[0],
            y = pos[1],
            z = pos[2],
            startMs = System.currentTimeMillis(),
            kind = kind,
            durationMs = delayMs.coerceAtLeast(1).toLong(),
            aid = aid,
        )
        play("effect/ef_beginspell.wav")
    }

    // ── End-cast ─────────────────────────────────────────────────────────────────────────────

    /** Removes the caster's begin-spell cylinders once the cast ends. */
    private fun endBeginSpell(aid: Long) {
        // Removes every begin-spell cylinder bound to this actor, of any element.
        val it = cylinders.iterator()
        while (it.hasNext()) {
            val p = it.next()
            if (p.aid == aid && SkillCylinderFx.isBeginSpell(p.kind)) it.remove()
        }
    }

    // ── On-caster SPAM ───────────────────────────────────────────────────────────────────────

    private fun spamOnCaster(effectId: Int, srcId: Long, event: SkillFxEvent?) {
        // Effect id 0 means no effect. Id 17 goes to spamMagnum, so it keeps its own 350 ms gate.
        if (effectId == 0) return
        when (effectId) {
            17 -> spamMagnum(srcId)
            else -> spamEffectTable(effectId, srcId, event)
        }
    }

    private fun spamOnCasterIds(ids: List<Int>, srcId: Long, event: SkillFxEvent?) {
        // Calls are not deduplicated here; callers that need the 400 ms window use
        // spamOnCasterIdsDeduped.
        for (id in ids) spamOnCaster(id, srcId, event)
    }

    private fun spamOnCasterDeduped(effectId: Int, srcId: Long, event: SkillFxEvent?) {
        if (effectId == 0) return
        spamOnCasterIdsDeduped(listOf(effectId), srcId, event)
    }

    private fun spamOnCasterIdsDeduped(ids: List<Int>, srcId: Long, event: SkillFxEvent?) {
        // Ids fire at 0 ms, a second call at 300 ms is ignored, and a call at 450 ms fires. In
        // every case any held set for the caster is cleared, so held ids never fire after an
        // on-caster spawn inside the window.
        if (ids.isEmpty()) return
        val now = System.currentTimeMillis()
        val last = onCasterDedupe[srcId]
        if (last != null && now - last < 400L) {
            pendingOnCaster.remove(srcId)
            return
        }
        onCasterDedupe[srcId] = now
        pendingOnCaster.remove(srcId)
        spamOnCasterIds(ids, srcId, event)
    }

    private fun flushPendingOnCaster(casterId: Long) {
        // The event is not stored with held ids, so these effects dispatch without cell or target
        // data.
        val pending = pendingOnCaster.remove(casterId) ?: return
        spamOnCasterIdsDeduped(pending.ids, casterId, null)
        if (pending.quake) scheduleQuake(delayMs = 0L)
    }

    /** Releases the effects held back until the caster's cast lands. */
    fun notifyCastImpact(casterId: Long) {
        flushPendingOnCaster(casterId)
    }

    private fun scheduleCastImpactFlush(casterId: Long) {
        // The flush runs on the delayedFx thread, not on the caller's thread.
        delayedFx.schedule({
            flushPendingOnCaster(casterId)
        }, 450L, TimeUnit.MILLISECONDS)
    }

    /** Skill 271 with effect 328 uses effect 510 when cast by a Champion. */
    private fun remapEffectId(skillId: Int, effectId: Int, srcId: Long): Int =
        if (skillId == 271 && effectId == 328 &&
            isChampionJob(resolveJobId?.invoke(srcId) ?: 0)
        ) {
            510
        } else {
            effectId
        }

    // ── SPAM raw spammers ────────────────────────────────────────────────────────────────────

    private fun spamBeginCast(effectId: Int, aid: Long) {
        spamEffectTable(effectId, aid, null)
    }

    /** Magnum Break (effect 17): cylinder + sound + earthquake. */
    private fun spamMagnum(aid: Long) {
        // At most one Magnum per actor every 350 ms. The quake starts at once with the default
        // length and amplitude.
        if (!shouldSpawnMagnum(aid)) return
        spawnCylinder(aid, SkillCylinderFx.Kind.MAGNUM)
        play("effect/ef_magnumbreak.wav")
        scheduleQuake(delayMs = 0L)
    }

    private fun scheduleQuake(delayMs: Long, durationMs: Long = QUAKE_MS, amp: Float = QUAKE_AMP) {
        // A new quake overwrites any running one. With delay 300 and duration 420, the quake ends
        // at now + 720, and quakeOffset returns 0 for the first 300 ms.
        val now = System.currentTimeMillis()
        quakeAmp = amp
        quakeDurationMs = durationMs.coerceAtLeast(1L)
        quakeUntilMs = now + delayMs + quakeDurationMs
    }

    /** Fire Pillar cylinder at a world position (caller resolves cell → world pos). */
    fun spawnFirePillarCylinder(x: Float, y: Float, z: Float): Long =
        spawnWorldCylinder(x, y, z, SkillCylinderFx.Kind.FIRE_PILLAR, playWav = null)

    // ── SPAMQUADHORN ────────────────────────────────────────────────────────────────────────

    /** Skill-specific ground FX by effect name at a map cell. */
    private fun spamQuadHornNamed(named: String?, cellX: Int, cellY: Int, srcAid: Long = 0L) {
        // A cell that cannot be resolved drops the effect.
        val pos = resolveCellPos?.invoke(cellX, cellY) ?: return
        spamQuadHornAtWorld(named, pos[0], pos[1], pos[2], cellX, cellY, srcAid)
    }

    /** Skill-specific ground FX by effect name at a world position (cells used for Heaven's Drive). */
    private fun spamQuadHornAtWorld(
        named: String?, x: Float, y: Float, z: Float,
        cellX: Int = 0, cellY: Int = 0, srcAid: Long = 0L,
    ) {
        // icewall draws nothing here, because spawnIceWallHorns handles it. Names not listed fall
        // through without effect.
        when (named) {
            "icewall" -> { }
            "heavendrive" -> {
                // With no cell, the 5×5 grid is laid out in 5-unit steps around the world point,
                // all at the same y. With a cell, each of the 25 cells is resolved, and any that
                // cannot be resolved is skipped.
                if (cellX == 0 && cellY == 0) {
                    for (dx in -2..2) for (dy in -2..2) {
                        quadHorns.addAll(
                            SkillQuadHornFx.spawnPreset(
                                SkillQuadHornFx.Preset.HEAVENDRIVE_CELL,
                                x + dx * 5f, y, z + dy * 5f,
                                idGen = { idGen.decrementAndGet() },
                            ),
                        )
                    }
                } else {
                    for (dx in -2..2) for (dy in -2..2) {
                        val p = resolveCellPos?.invoke(cellX + dx, cellY + dy) ?: continue
                        quadHorns.addAll(
                            SkillQuadHornFx.spawnPreset(
                                SkillQuadHornFx.Preset.HEAVENDRIVE_CELL,
                                p[0], p[1], p[2],
                                idGen = { idGen.decrementAndGet() },
                            ),
                        )
                    }
                }
                // One 200 ms quake covers the whole grid.
                scheduleQuake(delayMs = 0L, durationMs = 200L)
            }
            "grimtooth" -> quadHorns.addAll(
                SkillQuadHornFx.spawnPreset(
                    SkillQuadHornFx.Preset.GRIMTOOTH, x, y, z,
                    idGen = { idGen.decrementAndGet() },
                ),
            )
            "earthspike" -> {
                val t0 = System.currentTimeMillis()
                var beginDelayMs = 0L
                // With a known caster, spikes run along the path first, and the main burst and the
                // quake start 280 ms later. Otherwise both start now.
                if (srcAid != 0L) {
                    val caster = resolveWorldPos?.invoke(srcAid)
                    if (caster != null) {
                        quadHorns.addAll(
                            SkillQuadHornFx.spawnEarthSpikePath(
                                caster[0], caster[1], caster[2],
                                x, y, z,
                                idGen = { idGen.decrementAndGet() },
                                nowMs = t0,
                            ),
                        )
                        beginDelayMs = 280L
                    }
                }
                quadHorns.addAll(
                    SkillQuadHornFx.spawnPreset(
                        SkillQuadHornFx.Preset.EARTHSPIKE, x, y, z,
                        idGen = { idGen.decrementAndGet() },
                        nowMs = t0 + beginDelayMs,
                    ),
                )
                scheduleQuake(delayMs = beginDelayMs, durationMs = 200L)
            }
        }
    }

    /** Sightrasher burst: four waves, 100ms apart, of animated streaks in every direction. */
    private fun spamSightrasher(aid: Long) {
        // Eight directions times four waves, 100 ms apart, gives 32 projectiles of 800 ms each.
        // Each travels 5 units outward, with start and end both shifted 10 units on z.
        val frames = sightFrames.get()
        val frame = frames.firstOrNull() ?: pokBmp ?: return
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        val widthMul = (frame.width.coerceAtLeast(1)).toFloat()
        val spacingPx = 20f
        val vRange = 260f
        val vStepPx = 60f
        for ((ux, uy) in SIGHTRASHER_DIRS) {
            for (i in 0 until 4) {
                // Wave 0 is 20 px wide and 260 tall. Later waves clamp the width to 1 and lose 60
                // px of height each. With a 64-px frame, wave 0 gives 0.13 and 1.73, and wave 1
                // gives 0.05 and 1.33.
                val sx = (spacingPx - vStepPx * i).coerceAtLeast(1f)
                val sy = (vRange - vStepPx * i).coerceAtLeast(1f)
                val scaleX = (sx * 64f / 150f / widthMul).coerceIn(0.05f, 8f)
                val scaleY = (sy * 64f / 150f / widthMul).coerceIn(0.05f, 8f)
                val tx = pos[0] + ux * 5f
                val tz = pos[2] + uy * 5f
                // scaleX and scaleY are passed positionally as the start and end scale, so each
                // streak scales uniformly from the first value to the second during its flight.
                projectiles.add(
                    Projectile(
                        idGen.decrementAndGet(),
                        frame,
                        pos[0], pos[1], pos[2] + 10f,
                        tx, pos[1], tz + 10f,
                        0f, 0f,
                        now + i * 100L,
                        800L,
                        scaleX, scaleY,
                        0f, true, false, 0.48f,
                        frames.takeIf { it.isNotEmpty() },
                        sightFrameDelayMs,
                    ),
                )
            }
        }
    }

    /** Jupitel Thunder ball travelling from caster to target. */
    private fun spamJupitelBall(srcId: Long, targetId: Long) {
        // Uses the thunder ball frames when any loaded, otherwise the sight animation. The ball
        // flies for 200 ms at 10 ms per frame.
        val anim = thunderBallFrames.get().ifEmpty { sightFrames.get() }
        val frame = anim.firstOrNull() ?: pokBmp ?: alphaCenter ?: return
        spawnTravel(
            srcId, targetId, frame, 200L,
            scale = 1.4f,
            rise0 = 0f, rise1 = 0f,
            alpha = 0.66f,
            frames = anim.ifEmpty { null },
            frameDelayMs = 10L,
        )
    }

    /** Jupitel Thunder hit flash on the target. */
    private fun spamJupitelHit(aid: Long) {
        val bmp = thunderPangBmp ?: pokBmp ?: alphaCenter ?: return
        spawnSprite(aid, bmp, risePx = 28f, scale = 1.5f, durationMs = 300L, additive = true)
    }

    /** Water Ball splash on the target. */
    private fun spamWaterBallSplash(aid: Long) {
        // Falls back to a cool-tinted generic flash when the splash bitmap is missing.
        val bmp = waterOutBmp
            ?: tintCool(pokBmp ?: alphaCenter ?: return)
            ?: return
        // The splash draws 36 px up at 1.3 for 500 ms, with additive blending.
        spawnSprite(aid, bmp, risePx = 36f, scale = 1.3f, durationMs = 500L, additive = true)
    }

    /** Water Ball travel: 20 water projectiles fired 50ms apart. */
    private fun spamWaterBallTravel(srcId: Long, targetId: Long) {
        val frames = waterBallFrames.get()
        // Nothing fires until the waterball frames load; there is no static fallback.
        val frame = frames.firstOrNull() ?: return
        val now = System.currentTimeMillis()
        val scale = (1f / 3f).coerceIn(0.15f, 2.5f)
        // size and sizeY are passed positionally as retreat and arcWorld. Drop 0 pulls back 30 and
        // bulges 41.25; drop 19 pulls back 125 and bulges 112.5. The last drop leaves 950 ms after
        // the first.
        for (i in 0 until 20) {
            val size = 25f * (1f + 0.2f * (i + 1))
            val sizeY = 37.5f * (1f + 0.1f * (i + 1))
            spawnTravel(
                srcId, targetId, frame,
                500L, now + i * 50L, scale,
                0f, false,
                50f, 0f, 1f,
                frames, waterBallFrameDelayMs,
                size, sizeY,
                true, true,
            )
        }
    }

    // ── Generic effect SPAM (EffectTable-driven sites) ───────────────────────────────────────

    /** Endure (11) and First Aid (309) use dedicated sprites; other ids go through the effect table. */
    private fun spamEffect(effectId: Int, aid: Long) {
        when (effectId) {
            // Endure draws only once its texture has loaded, and its sound plays only together
            // with it.
            11 -> endureBmp?.let {
                spawnSprite(aid, it, risePx = 28f, scale = 1.15f)
                play("effect/ef_endure.wav")
            }
            309 -> {
                val bmp = firstAidBmp ?: return
                spawnSprite(aid, bmp, risePx = 20f, scale = 1.35f, durationMs = 1000L)
                play("_heal_effect.wav")
            }
            else -> spamEffectTable(effectId, aid, null)
        }
    }

    private fun spamSuccess(effectId: Int, aid: Long) = spamEffectTable(effectId, aid, null)

    private fun spamSuccessEffects(entry: SkillEffectRepository.Entry, aid: Long) {
        for (id in entry.successIds) spamSuccess(id, aid)
    }

    /** Hit effects: id 1 is the hit lens, id 51 only plays its table sound. */
    private fun spamHit(effectId: Int, aid: Long) {
        when (effectId) {
            1 -> {
                combatFx.spamHitLens(aid)
                play("effect/ef_hit2.wav")
            }
            // Id 51 draws nothing; only the table's sound plays.
            51 -> EffectTableRepository.entry(51)?.let { e -> EffectTableRepository.resolveWav(e)?.let { play(it) } }
            else -> spamEffectTable(effectId, aid, null)
        }
    }

    fun handleNapalmHit(skillId: Int) {
        // Called for every numeric hit, but only skill 11 plays a sound.
        if (skillId == 11) {
            play("effect/ef_napalmbeat.wav")
        }
    }

    /** Keeps one Sight orb per actor in [aids] or with a still-active forced Sight. */
    fun syncSight(aids: Set<Long>, nowMs: Long) {
        ensureLoaded()
        // Expired forced-Sight entries are dropped first. The wanted set is the given actors plus
        // those still forced; orbs outside it are removed, and missing ones are added, each with a
        // sound.
        val expired = forcedSightUntil.entries.iterator()
        while (expired.hasNext()) {
            if (nowMs >= expired.next().value) expired.remove()
        }
        val wanted = HashSet(aids)
        wanted.addAll(forcedSightUntil.keys)
        val orbs = sightOrbs.iterator()
        while (orbs.hasNext()) {
            if (orbs.next().aid !in wanted) orbs.remove()
        }
        for (aid in wanted) {
            // A linear scan per actor; the orb queue holds one entry per actor.
            if (sightOrbs.any { it.aid == aid }) continue
            val pos = resolveWorldPos?.invoke(aid) ?: continue
            sightOrbs.add(SightOrb(idGen.decrementAndGet(), aid, nowMs, pos[0], pos[1], pos[2]))
            play("effect/ef_sight.wav")
        }
    }

    /**
     * Land Protector pulse: a base of 0.8 plus a ±0.05 sine, with a floor of 0.05, all used in
     * landProtectorTiles.
     */
    private val LAND_PROTECTOR_BASE_ALPHA_UNCAPPED = 0.8f

    private val LAND_PROTECTOR_MIN_GLOBAL_ALPHA = 0.05f
    private val LAND_PROTECTOR_ALPHA_PERIOD_MS = 1696.4601f

    private val LAND_PROTECTOR_ALPHA_JITTER = 0.05f
    /**
     * Energy Coat sampling: every 80 ms while walking and every 30 ms while moving fast. Snapshots
     * older than 400 ms are not drawn, each actor keeps at most five, and the peak alpha is 0.4.
     */
    private val ENERGY_COAT_INTERVAL_MS = 80L
    private val ENERGY_COAT_FAST_INTERVAL_MS = 30L

    private val ENERGY_COAT_STALE_MS = 400L

    private val ENERGY_COAT_MAX_FRAMES = 5

    private val ENERGY_COAT_PEAK_ALPHA = 0.4f
    /**
     * Sight orb geometry: one cycle per 12.2 s, a base size of 60 px over a 150-px tile, spiral
     * slope 3.5, and a per-orb phase of −0.1 quarter turns starting from 0.9.
     */
    private val SIGHT_PERIOD_MS = 12200L

    private val SIGHT_ORB_SIZE_PX = 60f

    private val SIGHT_TILE_PX = 150f

    private val SIGHT_POS_SLOPE = 3.5f

    private val SIGHT_POS_START_DEG = -0.1f

    private val SIGHT_POS_END_DEG = 0.9f

    /**
     * Fury lightning: five bursts 400 ms apart every 2 s at alpha 0.45. Each is scaled to 32 px of
     * its bitmap width and placed at a radius of 0.35 to 0.8, times 5.
     */
    private val FURYSUPER_BURST_COUNT = 5
    private val FURYSUPER_ALPHA = 0.45f
    private val FURYSUPER_BURST_STAGGER_MS = 400L

    private val FURYSUPER_BURST_RANGE = 0.45f

    private val FURYSUPER_CYCLE_MS = 2000L

    private val FURYSUPER_TARGET_PX = 32f
    /**
     * Sight orbs sit 20 units below the actor's y.
     */
    private val SIGHT_SPAWN_Y        = 20f

    /** Grants Sight to a single actor for [durationMs] from now. */
    fun activateSight(aid: Long, durationMs: Long) {
        ensureLoaded()
        // The new expiry overwrites any earlier one, so a shorter call shortens an active Sight.
        // syncSight is called with only this actor, so it drops orbs of other actors that are not
        // forced.
        val now = System.currentTimeMillis()
        forcedSightUntil[aid] = durationMs + now
        syncSight(setOf(aid), now)
    }

    fun sightBillboards(nowMs: Long): List<CombatFxController.Billboard> {
        // Nothing is drawn until the sight frames load.
        val frames = sightFrames.get()
        val out = fxBillboardOut
        out.clear()
        if (frames.isEmpty()) return out
        out.ensureCapacity(sightOrbs.size * SIGHT_ORB_COUNT)
        for (w in sightOrbs) {
            val wp = resolveWorldPos?.invoke(w.aid) ?: fallbackPos(w.x, w.y, w.z)
            val elapsed = (nowMs - w.startMs).coerceAtLeast(0L)
            val period = elapsed % SIGHT_PERIOD_MS
            // progress runs 0–100 over 12.2 s, so angDeg reaches 3 500°, almost ten turns per
            // period, shared by all ten orbs.
            val progress = (period.toFloat() / SIGHT_PERIOD_MS.toFloat()) * 100f
            for (i in 0 until SIGHT_ORB_COUNT) {
                val angDeg = SIGHT_POS_SLOPE * progress * 10f
                // Each orb is offset from the previous one by 0.1 quarter turn (9°). Orb 0 sits
                // 81° behind the shared angle and orb 9 at 0°.
                val rot    = SIGHT_POS_START_DEG * i + SIGHT_POS_END_DEG
                val rad    = (angDeg * PI.toFloat() / 180f - rot * PI.toFloat() / 2f)
                val rx     = cos(rad.toDouble()).toFloat() * -SIGHT_RADIUS
                val rz     = sin(rad.toDouble()).toFloat() * SIGHT_RADIUS
                val ty     = wp[1] - SIGHT_SPAWN_Y
                val subId  = w.id - i
                // Adding i gives each orb a different animation frame.
                val fi     = (((elapsed / sightFrameDelayMs) + i).toInt()).mod(frames.size)
                val bmp    = frames[fi]
                // With a 64-px frame, orb 0 scales to 60·64/150/64 = 0.4 and orb 9 to
                // 240·64/150/64 = 1.6.
                val size   = (i * SIGHT_SIZE_DELTA + SIGHT_ORB_SIZE_PX) * SIGHT_FRAME_PX / SIGHT_TILE_PX / bmp.width
                var scale_val = size.coerceIn(0.08f, 2.5f)

                out += CombatFxController.Billboard(
                    id = subId, x = wp[0] + rx, y = ty, z = wp[2] + rz,
                    bitmap = bmp, risePx = 0f,
                    alpha = i * 0.011764706f + 0.48235294f,
                    scale = scale_val, drawOrder = -3
                )
            }
        }
        return out
    }

    fun syncFrozen(aids: Set<Long>) {
        ensureLoaded()
        // Replaces the whole set; positions are resolved at draw time.
        frozenAids.clear()
        frozenAids.addAll(aids)
    }

    fun frozenBillboards(nowMs: Long): List<CombatFxController.Billboard> {
        val out = fxBillboardOut
        out.clear()
        if (frozenAids.isEmpty()) return out
        // Uses the shell frame first, otherwise a frost spike. Nothing is drawn until either has
        // loaded.
        val shellFrames = frozenShellFrames.get()
        val shellLive   = shellFrames.firstOrNull()
        val fallback    = frostSpikeBmps.get().firstOrNull()
        val live = shellLive ?: fallback ?: return out
        val glow = freezeGlowBmp
        out.ensureCapacity(frozenAids.size * 2)

        val hostTargetH = FROZEN_SHELL_HEIGHT_PX
        // A 220-px shell gives scale 0.5 and a lift of 55 px.
        val fitScale    = (hostTargetH / live.height.coerceAtLeast(1)).coerceIn(0.35f, 2.5f)
        val centerY     = live.height * fitScale * 0.5f

        for (aid in frozenAids) {
            val wp = resolveWorldPos?.invoke(aid) ?: continue

            // Ids come from the low 20 bits of the actor id and stay the same across frames: the
            // shell takes baseId, the glow baseId − 1, and the spikes baseId − 2 onward.
            val baseId = (-2_000_000L - (aid and 0xFFFFFL))
            if (glow != null) {
                val glowFitScale = (FROZEN_GLOW_SIZE_PX / glow.width.coerceAtLeast(1)).coerceIn(0.2f, 2.0f)
                out += CombatFxController.Billboard(
                    id = baseId - 1L, x = wp[0], y = wp[1], z = wp[2],
                    bitmap = glow, risePx = 4f,
                    alpha = 0.85f, scale = glowFitScale, drawOrder = -4
                )
            }

            out += CombatFxController.Billboard(
                id = baseId, x = wp[0], y = wp[1], z = wp[2],
                bitmap = live, risePx = centerY,
                alpha = 1.0f, scale = fitScale, drawOrder = -1
            )
            val spikes = frostSpikeBmps.get()
            if (spikes.isEmpty()) continue
            // Up to three spikes, spaced evenly on a 1.4-unit circle. Each is larger than the
            // previous: 0.45, 0.53 and 0.61 of the shell scale.
            val nSpikes = spikes.size.coerceAtMost(3)
            for (si in 0 until nSpikes) {
                val spike = spikes[si]
                val sscale = fitScale * (0.45f + si * 0.08f)

                val angle = (si.toFloat() * 2f * PI.toFloat()) / nSpikes.toFloat()
                val rx = cos(angle.toDouble()).toFloat() * 1.4f
                val rz = sin(angle.toDouble()).toFloat() * 1.4f
                out += CombatFxController.Billboard(
                    id = baseId - 2 - si, x = wp[0] + rx, y = wp[1], z = wp[2] + rz,
                    bitmap = spike, risePx = spike.height * sscale * 0.5f,
                    alpha = 0.95f, scale = sscale, drawOrder = -2
                )
            }
        }
        return out
    }

    fun syncEnergyCoat(aids: Set<Long>) {
        ensureLoaded()
        // Replaces the set and drops the trails and sample times of actors that left it.
        energyCoatAids.clear()
        energyCoatAids.addAll(aids)

        val trailIter = energyCoatTrails.entries.iterator()
        while (trailIter.hasNext()) {
            if (trailIter.next().key !in aids) trailIter.remove()
        }
        val sampleIter = energyCoatLastSampleMs.entries.iterator()
        while (sampleIter.hasNext()) {
            if (sampleIter.next().key !in aids) sampleIter.remove()
        }
    }

    fun sampleEnergyCoatBody(
        aid: Long,
        x: Float,
        y: Float,
        z: Float,
        bitmap: Bitmap?,
        footPadPx: Float,
        walking: Boolean,
        nowMs: Long,
        fastMoving: Boolean = false,
    ) {
        // Skips recycled bitmaps, actors without Energy Coat, and actors that are neither walking
        // nor moving fast.
        if (bitmap == null || bitmap.isRecycled) return
        if (aid !in energyCoatAids) return
        if (!walking && !fastMoving) return

        val interval = if (fastMoving) ENERGY_COAT_FAST_INTERVAL_MS else ENERGY_COAT_INTERVAL_MS
        // Walking samples at 0, 80 and 160 ms; fast movement at 0, 30 and 60 ms. A missing entry
        // counts as 0, so the first sample is taken at once.
        if (nowMs - (energyCoatLastSampleMs[aid] ?: 0L) < interval) return
        energyCoatLastSampleMs[aid] = nowMs
        val q = energyCoatTrails.getOrPut(aid) { ArrayDeque() }

        // The deque is locked on itself because energyCoatGhosts copies it under the same lock.
        synchronized(q) {
            q.addFirst(EnergyCoatSnap(x, y, z, bitmap, footPadPx, nowMs))
            while (q.size > ENERGY_COAT_MAX_FRAMES) q.removeLast()
        }
    }

    fun energyCoatGhosts(nowMs: Long): List<BodyGhost> {
        // Alpha falls linearly from 0.4 to 0 over 400 ms, and snapshots below 0.05 are skipped, so
        // a ghost shows for about 350 ms. A snapshot 200 ms old draws at 0.2.
        if (energyCoatAids.isEmpty()) return emptyList()
        val out = ArrayList<BodyGhost>(energyCoatAids.size * ENERGY_COAT_MAX_FRAMES)
        for (aid in energyCoatAids) {
            val q = energyCoatTrails[aid] ?: continue
            val snaps = synchronized(q) { q.toList() }

            for ((age, s) in snaps.withIndex()) {
                val staleness = nowMs - s.startMs
                if (staleness > ENERGY_COAT_STALE_MS) continue

                val linger = 1f - staleness.toFloat() / ENERGY_COAT_STALE_MS
                val alpha = (ENERGY_COAT_PEAK_ALPHA * linger).coerceIn(0f, ENERGY_COAT_PEAK_ALPHA)
                if (alpha <= 0.05f) continue

                // The id packs the low 16 bits of the actor id, shifted by 4, with the trail
                // index. Older ghosts draw further back, at drawOrder −5 − index.
                val synthId = -3_000_000L - (aid and 0xFFFFL shl 4) - age
                out += BodyGhost(
                    id = synthId, x = s.x, y = s.y, z = s.z,
                    bitmap = s.bitmap, bodyFootPadPx = s.footPadPx,
                    alpha = alpha, drawOrder = -5 - age,
                )
            }
        }
        return out
    }

    fun syncFury(aids: Set<Long>) {
        // Replaces the set, starts the super texture load when anyone is under Fury, and forgets
        // the cycle times of actors that left.
        ensureLoaded()
        furyAids.clear()
        furyAids.addAll(aids)
        if (aids.isNotEmpty()) requestFurySuper()

        val iter = furyLastCycleMs.entries.iterator()
        while (iter.hasNext()) {
            if (iter.next().key !in aids) iter.remove()
        }
    }

    private fun tickFuryLightning(nowMs: Long) {
        // Without any super texture, the tick only requests the load and spawns nothing.
        if (furyAids.isEmpty()) return
        if (furySuperBmps.all { it == null }) {
            requestFurySuper()
            return
        }
        for (aid in furyAids) {
            // One cycle per actor every 2 s. The first tick for a new actor fires at once.
            if (nowMs - (furyLastCycleMs[aid] ?: 0L) < FURYSUPER_CYCLE_MS) continue
            furyLastCycleMs[aid] = nowMs
            spamFuryLightningCycle(aid, nowMs)
        }
    }

    private fun spamFuryLightningCycle(aid: Long, nowMs: Long) {
        // Five bursts 72° apart from a random start angle, each starting 400 ms after the previous
        // one and living 2 s, so bursts from consecutive cycles overlap.
        val wp = resolveWorldPos?.invoke(aid) ?: return
        val startAng = kotlin.random.Random.nextFloat() * 2f * PI.toFloat()
        for (i in 0 until FURYSUPER_BURST_COUNT) {
            val bmp = furySuperBmps[i] ?: continue
            // A 128-px super texture scales to 32/128 = 0.25; the result is clamped to 0.04–0.55.
            val scale = (FURYSUPER_TARGET_PX / bmp.width.coerceAtLeast(1)).coerceIn(0.04f, 0.55f)

            // The radius is (0.35 to 0.8) × 5, so between 1.75 and 4.0 world units.
            val radius = (0.35f + kotlin.random.Random.nextFloat() * FURYSUPER_BURST_RANGE) * 5f
            val ang = startAng + i.toFloat() * (2f * PI.toFloat() / FURYSUPER_BURST_COUNT)
            // Positional order: start, duration 2000, rise 36–64 px, riseExtra 0, scale, additive,
            // offX and offZ, radialExtra 0, no frames, fade off, fadeEnds on, scalePulse off,
            // alphaMax 0.45, no sparkle, drawOrder 2.
            billboards += SpriteFx(
                idGen.decrementAndGet(),
                aid,
                bmp,
                wp[0],
                wp[1],
                wp[2],
                nowMs + i * FURYSUPER_BURST_STAGGER_MS,
                FURYSUPER_CYCLE_MS,
                kotlin.random.Random.nextFloat() * 28f + 36f,
                0f,
                scale,
                true,
                cos(ang.toDouble()).toFloat() * radius,
                sin(ang.toDouble()).toFloat() * radius,
                0f,
                null,
                0L,
                false,
                true,
                false,
                FURYSUPER_ALPHA,
                false,
                0,
                2,
            )
        }
    }

    fun spawnPortalCylinder(x: Float, y: Float, z: Float, ready: Boolean): Long {
        // The step index is seeded with −1, so the first tick plays the disc sound at once. A
        // non-ready portal also plays its open sound once.
        val kind = if (ready) SkillCylinderFx.Kind.READY_PORTAL else SkillCylinderFx.Kind.PORTAL
        val id = spawnWorldCylinder(x, y, z, kind, null)
        portalDiscWavIndex[id] = -1L
        tickPortalDiscWav(id, 0L)
        if (!ready) play("effect/ef_portal.wav")
        return id
    }

    fun spawnSanctuaryCylinder(x: Float, y: Float, z: Float): Long =
        spawnWorldCylinder(x, y, z, SkillCylinderFx.Kind.SANCTUARY, null)

    fun spawnMagnusCylinder(x: Float, y: Float, z: Float): Long =
        spawnWorldCylinder(x, y, z, SkillCylinderFx.Kind.MAGNUS, null)

    fun spawnPropertyGroundCylinder(x: Float, y: Float, z: Float, kind: SkillCylinderFx.Kind): Long =
        spawnWorldCylinder(x, y, z, kind, null)

    fun spawnLandProtector(x: Float, y: Float, z: Float): Long {
        ensureLoaded()
        val id = idGen.decrementAndGet()
        // ix numbers tiles in placement order; its parity picks the pulse phase in landProtectorTiles.
        landProtectors.add(LandProtectorPulse(id, x, y, z, System.currentTimeMillis(), ix = landProtectorIx.incrementAndGet()))
        return id
    }

    fun removeLandProtector(pulseId: Long) {
        val it = landProtectors.iterator()
        while (it.hasNext()) {
            if (it.next().id == pulseId) { it.remove(); return }
        }
    }

    fun landProtectorTiles(nowMs: Long): List<LandProtectorTile> {
        // half = (0.8 ± 0.05) / 2 × 5, so it swings between 1.875 and 2.125. Tiles with even
        // placement numbers are shifted by π, so even and odd tiles pulse in opposite phase.
        if (landProtectors.isEmpty()) return emptyList()

        val out = ArrayList<LandProtectorTile>(landProtectors.size)
        for (lp in landProtectors) {
            val t = nowMs - lp.startMs
            val trig = (if (lp.ix % 2 == 0) 3.1415927f else 0f) + t.toFloat() / LAND_PROTECTOR_ALPHA_PERIOD_MS
            val uncapped = (LAND_PROTECTOR_BASE_ALPHA_UNCAPPED + LAND_PROTECTOR_ALPHA_JITTER * sin(trig.toDouble()).toFloat()) / 2f * 5f
            out += LandProtectorTile(lp.x, lp.y, lp.z, uncapped.coerceAtLeast(LAND_PROTECTOR_MIN_GLOBAL_ALPHA))
        }
        return out
    }

    fun landProtectorBitmap(): Bitmap? = landProtectorBmp ?: alphaCenter

    fun spawnSafetyWallCylinder(x: Float, y: Float, z: Float): Long =
        spawnWorldCylinder(x, y, z, SkillCylinderFx.Kind.SAFETY_WALL, "effect/ef_glasswall.wav")

    fun removeCylinder(pulseId: Long) {
        // Stops the loop sound and forgets the portal step, then removes the first pulse with this
        // id.
        cylinderLoopKeys.remove(pulseId)?.let { sounds?.stopLoop(it) }
        portalDiscWavIndex.remove(pulseId)
        val it = cylinders.iterator()
        while (it.hasNext()) {
            if (it.next().id == pulseId) { it.remove(); break }
        }
    }

    fun removeSafetyWallCylinder(pulseId: Long) = removeCylinder(pulseId)

    fun spamTeleport(aid: Long, cellX: Int = -1, cellY: Int = -1) {
        ensureLoaded()
        // 304 is the teleport effect id.
        spamAnchoredCylinder(304, aid, cellX, cellY)
    }

    fun spamEntry(aid: Long, cellX: Int, cellY: Int) {
        ensureLoaded()
        spamAnchoredCylinder(344, aid, cellX, cellY)
    }

    fun spamNotifyEffect(effectId: Int, aid: Long) {
        ensureLoaded()
        spamEffectTable(effectId, aid, null)
    }

    fun spamHptime(aid: Long) {
        // Ten motes starting 12 ms apart within ±0.6 units. Each lasts 900 ms with a random rise,
        // a size of 40–70 px of bitmap width, and an alpha of 0.55–0.9.
        ensureLoaded()
        play("_heal_effect.wav")
        val bmp = pok1Bmp ?: pokBmp ?: alphaCenter ?: return
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        for (i in 0 until 10) {
            val dx = (Random.nextFloat() - 0.5f) * 1.2f
            val dz = (Random.nextFloat() - 0.5f) * 1.2f
            billboards.add(SpriteFx(
                id = idGen.decrementAndGet(), aid = aid, bitmap = bmp,
                x = pos[0], y = pos[1], z = pos[2],
                startMs = now + i * 12L, durationMs = 900L,
                risePx = 8f + Random.nextFloat() * 10f, riseExtra = 0f,
                scale = (40f + Random.nextFloat() * 30f) / bmp.width,
                alphaMax = 0.55f + Random.nextFloat() * 0.35f,
                scalePulse = true, offX = dx, offZ = dz,
            ))
        }
    }

    private fun spawnWorldCylinder(
        x: Float,
        y: Float,
        z: Float,
        kind: SkillCylinderFx.Kind,
        playWav: String?,
    ): Long {
        // The pulse has no actor, so it stays at the given point until it expires or is removed.
        val id = idGen.decrementAndGet()
        cylinders.add(SkillCylinderFx.Pulse(id, x, y, z, System.currentTimeMillis(), kind))
        if (playWav != null) play(playWav)
        return id
    }

    fun syncRuwach(aids: Set<Long>, nowMs: Long) {
        ensureLoaded()
        // Orbs of actors that left the set are removed and their sound flags cleared. New actors
        // with a position get an orb and, once per stay, the sound.
        val iter = ruwachOrbs.iterator()
        while (iter.hasNext()) {
            val e = iter.next()
            if (e.aid !in aids) {
                ruwachHeard.remove(e.aid)
                iter.remove()
            }
        }
        for (aid in aids) {
            if (ruwachOrbs.any { it.aid == aid }) continue
            val pos = resolveWorldPos?.invoke(aid) ?: continue
            ruwachOrbs.add(SightOrb(idGen.decrementAndGet(), aid, nowMs, pos[0], pos[1], pos[2]))
            if (ruwachHeard.add(aid)) play("effect/ef_ruwach.wav")
        }
    }

    fun ruwachBillboards(nowMs: Long): List<CombatFxController.Billboard> {
        // Uses particle2 or pok1; nothing is drawn until one of them loads.
        val img = particle2Bmp ?: pok1Bmp
        fxBillboardOut.clear()
        if (img == null) return fxBillboardOut

        fxBillboardOut.ensureCapacity(ruwachOrbs.size * RUWACH_ORB_COUNT)
        for (orb in ruwachOrbs) {
            val pos = resolveWorldPos?.invoke(orb.aid) ?: fallbackPos(orb.x, orb.y, orb.z)
            val elapsed = (nowMs - orb.startMs).coerceAtLeast(0L)
            // tKey runs 0–100 over 12.2 s, so the swirl reaches 2 800° per period. Each next orb
            // sits 9° further along the circle than the one before.
            val tec = (elapsed % RUWACH_DURATION_MS).toFloat() / 12200f
            val tKey = tec * 100f
            val swirlBase = 3.5f * tKey * 8f * kotlin.math.PI.toFloat() / 180f

            for (i in 0 until RUWACH_ORB_COUNT) {
                val li = i.toFloat()
                // 입자마다 위상을 조금씩 늦춰 원 궤도를 따라 배치
                val swirl = swirlBase - (RUWACH_ROTATE_LATE_DELTA * li + 0.7f) * kotlin.math.PI.toFloat() / 2f
                val cosSw = cos(swirl.toDouble()).toFloat()
                val sinSw = sin(swirl.toDouble()).toFloat()
                val lx = -cosSw * RUWACH_RADIUS
                val ly = 0f
                val lz = sinSw * RUWACH_RADIUS
                // With a 32-px particle, orb 0 (80 px) scales to 1.07, and orb 9 (350 px) reaches
                // 4.67, which clamps to 2.5.
                val pH = 80f + i * 30f
                val wx = pos[0] + lx
                val wy = pos[1] + ly - 10f
                val wz = pos[2] + lz
                val sizeWorld =
                    (pH * 64f / 150f / img.width).coerceIn(0.08f, 2.5f)
                // Alpha steps by 0.07 per orb, from 0.07 up to 0.7.
                val alpha = (RUWACH_ALPHA_DELTA * li + RUWACH_ALPHA).coerceIn(0.07f, 1f)
                fxBillboardOut.add(
                    CombatFxController.Billboard(
                        id = orb.id - i,
                        x = wx, y = wy, z = wz,
                        bitmap = img,
                        risePx = 0f,
                        alpha = alpha,
                        scale = sizeWorld,
                        drawOrder = -3,
                    )
                )
            }
        }
        return fxBillboardOut
    }

    fun spamSptime(aid: Long) {
        ensureLoaded()
        // The same spread as spamHptime, with a different sound.
        play("effect/흡기.wav")
        val bmp = pok1Bmp ?: pokBmp ?: alphaCenter ?: return
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        for (i in 0 until SPTIME_COUNT) {
            val dx = (Random.nextFloat() - 0.5f) * 1.2f
            val dz = (Random.nextFloat() - 0.5f) * 1.2f
            billboards.add(SpriteFx(
                id = idGen.decrementAndGet(), aid = aid, bitmap = bmp,
                x = pos[0], y = pos[1], z = pos[2],
                startMs = now + i * 12L, durationMs = SPTIME_MS,
                risePx = 8f + Random.nextFloat() * 10f, riseExtra = 0f,
                scale = (40f + Random.nextFloat() * 30f) / bmp.width,
                alphaMax = 0.55f + Random.nextFloat() * 0.35f,
                scalePulse = true, offX = dx, offZ = dz,
            ))
        }
    }

    private fun spamSteal(aid: Long) {
        val bmp = stealBmp ?: pok1Bmp ?: pokBmp ?: return
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        // Seven motes within ±1.75 units, all starting now, each lasting 500 ms, sized 8–20 px of
        // bitmap width, with alpha 0.35–0.8.
        repeat(STEAL_COUNT) {
            val dx = (Random.nextFloat() - 0.5f) * 3.5f
            val dz = (Random.nextFloat() - 0.5f) * 3.5f
            billboards.add(
                SpriteFx(
                    id = idGen.decrementAndGet(),
                    aid = aid,
                    bitmap = bmp,
                    x = pos[0], y = pos[1], z = pos[2],
                    startMs = now,
                    durationMs = STEAL_MS,
                    risePx = 12f + Random.nextFloat() * 18f, riseExtra = 0f,
                    scale = (8f + Random.nextFloat() * 12f) / bmp.width,
                    alphaMax = 0.35f + Random.nextFloat() * 0.45f,
                    scalePulse = true,
                    offX = dx, offZ = dz,
                )
            )
        }
    }

    fun spamPrimeChargeEffect(effectId: Int, aid: Long) {
        ensureLoaded()
        // Effect ids 908, 909 and 910 choose yellow, red and blue tints. Any other id does
        // nothing.
        when (effectId) {
            908 -> spamPrimeCharge(aid, 1.0f, 0.95f, 0.2f)
            909 -> spamPrimeCharge(aid, 1.0f, 0.3f, 0.22f)
            910 -> spamPrimeCharge(aid, 0.35f, 0.75f, 1.0f)
            else -> return
        }
    }

    private fun spamPrimeCharge(aid: Long, tintR: Float, tintG: Float, tintB: Float) {
        // The burst is recorded even without a position, so it can follow the actor once the actor
        // resolves. The ring billboard needs a position now.
        val now = System.currentTimeMillis()
        // aid 기준 좌표를 resolve. 실패 시 좌표 없이 추가.
        val pos = resolveWorldPos?.invoke(aid)
        primeChargeBursts.add(
            PrimeChargeBurst(
                id = idGen.decrementAndGet(),
                aid = aid,
                startMs = now,
                durationMs = 1800L,
                tintR = tintR,
                tintG = tintG,
                tintB = tintB,
                x = pos?.get(0) ?: 0f,
                y = pos?.get(1) ?: 0f,
                z = pos?.get(2) ?: 0f,
                hasPos = pos != null,
            )
        )
        // Logs on every call at info level.
        Log.i("SkillFx", "primeCharge aid=$aid pos=${pos != null} bursts=${primeChargeBursts.size}")
        if (pos == null) return
        val ringBmp = ringYellow ?: alphaCenter ?: ringBlue ?: pok1Bmp ?: return
        billboards.add(
            SpriteFx(
                id = idGen.decrementAndGet(),
                aid = aid,
                bitmap = ringBmp,
                x = pos[0], y = pos[1], z = pos[2],
                startMs = now,
                durationMs = 1800L,
                risePx = 8f, riseExtra = 0f,
                scale = 10f / ringBmp.width,
                alphaMax = 2.2f,
                scalePulse = true,
                drawOrder = -4,
                tintR = 0.55f,
                tintG = 0.95f,
                tintB = 1.0f,
            )
        )
    }

    private fun spamPrimeCharge2(aid: Long) = spamPrimeCharge(aid, 1.0f, 0.95f, 0.2f)

    private fun spamPrimeCharge3(aid: Long) = spamPrimeCharge(aid, 1.0f, 0.3f, 0.22f)

    private fun spamPrimeCharge4(aid: Long) = spamPrimeCharge(aid, 0.35f, 0.75f, 1.0f)

    fun primeChargeBillboards(nowMs: Long): List<CombatFxController.Billboard> {
        // pok1 is preferred and ringYellow is the last fallback.
        val img = pok1Bmp ?: pokBmp ?: alphaCenter ?: ringYellow
        fxBillboardOut.clear()
        if (img == null) return fxBillboardOut

        val it = primeChargeBursts.iterator()
        // The golden angle π(3 − √5) ≈ 2.40 rad spreads the 36 points evenly around the sphere.
        val goldenAngle = kotlin.math.PI.toFloat() * (3f - sqrt(5f))
        val radius = 5.75f
        val flatZFactor = 1.05f
        // poszToRisePx(1.05) = 24.5 px, used both as the centre lift and as the vertical radius.
        val hemisphereRisePx = poszToRisePx(flatZFactor)
        val hemisphereDepthPx = poszToRisePx(flatZFactor)

        // Per-point brightness between 0.65 and 1.0, flickering over time with a different phase
        // for each point.
        fun hemisphereWeight(t: Float, itemIndex: Int): Float =
            (cos(36f * t + itemIndex * 0.55f) + 1f) * 0.5f * 0.35f + 0.65f

        while (it.hasNext()) {
            val rec = it.next()
            val age = nowMs - rec.startMs
            if (age < 0L) continue
            if (age >= rec.durationMs) {
                it.remove()
                continue
            }

            val t = age.toFloat() / rec.durationMs.toFloat()
            // Fades in over the first 10% (180 ms) and out over the last 30% (540 ms).
            val fade = when {
                t < 0.1f -> t / 0.1f
                t > 0.7f -> (1f - t) / 0.3f
                else -> 1f
            }
            // Uses the live actor position first, then the position stored at spawn. Without
            // either, the burst is skipped this frame but kept.
            val pos = resolveWorldPos?.invoke(rec.aid) ?: if (rec.hasPos) {
                fallbackPos(rec.x, rec.y, rec.z)
            } else {
                null
            } ?: continue

            // The radius grows from 5.75 to 8.91 units, and the pattern twists 2.2 turns over its
            // life.
            val expand = 1f + t * 0.55f
            val twist = 2.2f * t * 2f * kotlin.math.PI.toFloat()

            fxBillboardOut.ensureCapacity(fxBillboardOut.size + 36)
            for (i in 0 until 36) {
                val iNorm = i.toFloat()
                // y walks from 1 to −1 across the 36 points, with ring radius √(1 − y²), which
                // spirals the points over a sphere.
                val y = 1f - (iNorm / 35f) * 2f
                val ringRadius = sqrt((1f - y * y).coerceAtLeast(0f))
                val angle = iNorm * goldenAngle + twist
                val xUnit = ringRadius * cos(angle)
                val zUnit = ringRadius * sin(angle)

                val x = xUnit * radius * expand
                val z = zUnit * radius * expand
                // Point 0 starts 49 px up and point 35 at 0. By the end, point 35 has dropped to
                // about −13.5 px as the expansion grows.
                val rise = hemisphereRisePx + y * hemisphereDepthPx * expand
                val binaryMask = hemisphereWeight(t, i)
                val blendedFade = (binaryMask * fade).coerceIn(0f, 1f)

                fxBillboardOut.add(
                    CombatFxController.Billboard(
                        id = rec.id - i,
                        x = pos[0] + x,
                        y = pos[1],
                        z = pos[2] + z,
                        bitmap = img,
                        risePx = rise,
                        alpha = blendedFade,
                        scale = 0.95f,
                        drawOrder = -2,
                        tintR = rec.tintR,
                        tintG = rec.tintG,
                        tintB = rec.tintB,
                        additive = true,
                    )
                )
            }
        }
        return fxBillboardOut
    }

    private fun spamEnvenom(aid: Long) {
        // Falls back to plain pok1 when the tinted copy is missing.
        val img = envenomBmp ?: pok1Bmp ?: return
        spamPoisonish(aid, img)
    }

    private fun spamDetoxify(aid: Long) {
        val img = detoxifyBmp ?: pok1Bmp ?: return
        spamPoisonish(aid, img)
    }

    private fun spamSmoke(aid: Long) {
        // Needs smoke frames. The life is frames × delay clamped to 500–1200 ms, or 500 ms for a
        // single frame; 8 frames at 80 ms live 640 ms.
        val frames = smokeFrames.get()
        val first = frames.firstOrNull() ?: return
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        val delay = smokeFrameDelayMs.coerceAtLeast(40L)
        val lifeMs = if (frames.size > 1) (delay * frames.size).coerceIn(500L, 1200L) else 500L
        billboards.add(SpriteFx(
            id = idGen.decrementAndGet(), aid = aid, bitmap = first,
            x = pos[0], y = pos[1], z = pos[2],
            startMs = now, durationMs = lifeMs,
            risePx = 24f, riseExtra = 0f, scale = 12f / first.width, alphaMax = 1.15f,
            frames = if (frames.size > 1) frames else null,
            frameDelayMs = delay,
        ))
    }

    private fun spamPoisonish(aid: Long, bmp: Bitmap) {
        // Ten puffs 8 ms apart within ±1 unit, each lasting 1 s, sized 35–55 px of bitmap width,
        // with alpha 0.7–1.05 before clamping.
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        for (i in 0 until 10) {
            val dx = (Random.nextFloat() - 0.5f) * 2f
            val dz = (Random.nextFloat() - 0.5f) * 2f
            billboards.add(SpriteFx(
                id = idGen.decrementAndGet(), aid = aid, bitmap = bmp,
                x = pos[0], y = pos[1], z = pos[2],
                startMs = now + i * 8L, durationMs = 1000L,
                risePx = 4f + Random.nextFloat() * 8f, riseExtra = 0f,
                scale = (35f + Random.nextFloat() * 20f) / bmp.width,
                alphaMax = 0.7f + Random.nextFloat() * 0.35f,
                scalePulse = true, offX = dx, offZ = dz,
            ))
        }
    }

    private fun spamThrowStone(srcId: Long, targetId: Long) {
        // The stone flies for 200 ms at a constant 20-px lift with no arc factor, so only the base
        // 12-px hop in updateProjectiles curves it.
        val bmp = stoneBmp ?: return
        spawnTravel(
            srcId, targetId, bmp, 200L,
            scale = 0.55f, arcFactor = 0f, rise0 = 20f, rise1 = 20f,
        )
    }

    private fun spamSonicBlowRing(aid: Long) {
        val bmp = ring2Bmp ?: ringTex ?: alphaCenter ?: return
        // Returns early while the host has not set resolveWorldPos.
        val resolve = resolveWorldPos ?: return
        val pos = resolve(aid) ?: return
        val id = idGen.decrementAndGet()
        billboards.add(
            SpriteFx(
                id = id, aid = aid, bitmap = bmp,
                x = pos[0], y = pos[1], z = pos[2],
                startMs = System.currentTimeMillis(),
                durationMs = 400L,
                // Ring rises 12 units while scaling from scale0 to scale1.
                riseExtra = 12f,
                risePx    = 0f,
                scale     = sonicRingScale0,
                scaleEnd  = sonicRingScale1,
            )
        )
    }

    // ── Venom Knife — 200ms flight ──
    private fun spamVenomKnife(srcId: Long, targetId: Long) {
        // Uses the width-derived venomKnifeScale; with no knife bitmap it throws the stone
        // instead.
        val bmp = venomKnifeBmp ?: stoneBmp ?: return
        spawnTravel(
            srcId = srcId, targetId = targetId, bmp = bmp,
            durationMs = 200L,
            scale = venomKnifeScale,
            rise1 = 20f,
            rise0 = 20f,
        )
    }

    // ── Acid Terror — 300ms flight ──
    private fun spamAcidTerror(srcId: Long, targetId: Long) {
        // Loads the bottle synchronously on the first throw.
        ensureAcidBottle()
        val bmp = acidBottleBmp ?: stoneBmp ?: return
        spawnTravel(
            srcId = srcId, targetId = targetId, bmp = bmp,
            durationMs = 300L,
            scale = acidTerrorScale,
            rise1 = 20f,
            rise0 = 20f,
        )
    }

    // ── Potion Pitcher — 300ms flight ──
    private fun spamPotionPitcher(srcId: Long, targetId: Long) {
        // The potion falls back to the acid bottle only if that bottle was already loaded by Acid
        // Terror.
        ensurePotionBottle()
        val bmp = potionBottleBmp ?: acidBottleBmp ?: stoneBmp ?: return
        spawnTravel(
            srcId = srcId, targetId = targetId, bmp = bmp,
            durationMs = 300L,
            scale = potionPitcherScale,
            rise1 = 20f,
            rise0 = 20f,
        )
    }

    // ── Demonstration at the caster ──
    private fun spamDemonstration(aid: Long) {
        // Loads the frames synchronously on first use, then spawns one flame cycle at the caster's
        // current position.
        ensureDemonstrationFrames()
        val resolve = resolveWorldPos ?: return
        val pos = resolve(aid) ?: return
        spawnDemonstrationAt(pos[0], pos[1], pos[2], System.currentTimeMillis())
    }

    /** Registers a Demonstration ground unit; [tickDemonstrationUnits] emits its beams. */
    fun spawnDemonstrationUnit(unitId: Long, x: Float, y: Float, z: Float) {
        ensureDemonstrationFrames()
        // lastSpawnMs starts at 0, so the first tick spawns at once.
        demonstrationUnits[unitId] = DemonstrationUnit(x, y, z, 0L)
    }

    fun removeDemonstrationUnit(unitId: Long) {
        demonstrationUnits.remove(unitId)
    }

    /** Per-frame tick for [demonstrationUnits]. Emits one beam flipbook
     *  per unit every [demonstrationCycleMs]. */
    private fun tickDemonstrationUnits(nowMs: Long) {
        if (demonstrationUnits.isEmpty()) return
        ensureDemonstrationFrames()
        val cycle = demonstrationCycleMs
        for ((_, unit) in demonstrationUnits) {
            // With an 800 ms cycle, a unit spawns on its first tick and then on the first tick at
            // least 800 ms after the previous spawn.
            if (unit.lastSpawnMs != 0L && nowMs - unit.lastSpawnMs < cycle) continue
            unit.lastSpawnMs = nowMs
            spawnDemonstrationAt(unit.x, unit.y, unit.z, nowMs)
        }
    }

    /** Spawn one Demonstration beam flipbook at (x,y,z). Each SpriteFx lives
     *  for one cycle; the caller queues the next one after the cycle elapses. */
    private fun spawnDemonstrationAt(x: Float, y: Float, z: Float, startMs: Long) {
        val frames = demonstrationFrames.get()!!
        // With no frames loaded, nothing spawns.
        val base = frames.firstOrNull() ?: return
        val frameMs = demonstrationFrameDelayMs
        val id = idGen.decrementAndGet()
        val cycle = demonstrationCycleMs
        val scale = demonstrationScale
        // A single jet rises 8 units over [cycle] ms.
        billboards.add(
            SpriteFx(
                id = id, aid = 0L, bitmap = base,
                x = x, y = y, z = z,
                startMs = startMs, durationMs = cycle,
                riseExtra = 8f,
                risePx = 0f,
                scale = scale,
                frames = if (frames.size > 1) frames else null,
                frameDelayMs = frameMs,
            )
        )
    }

    fun spawnVenomDustUnit(unitId: Long, x: Float, y: Float, z: Float) {
        // lastSpawnMs starts at 0, so the first tick spawns a puff at once.
        venomDustUnits[unitId] = VenomDustUnit(x, y, z, 0L)
    }

    fun removeVenomDustUnit(unitId: Long) {
        venomDustUnits.remove(unitId)
    }

    /** Per-frame tick for [venomDustUnits]. Each unit emits one puff every 100 ms. */
    private fun tickVenomDustUnits(nowMs: Long) {
        if (venomDustUnits.isEmpty()) return
        // Nothing spawns until particle3 loads.
        val bmp = particle3Bmp ?: return
        val scale = venomDustScale
        val riseExtra = venomDustRiseExtra
        for ((_, unit) in venomDustUnits) {
            // Each puff lives 100 ms and each unit spawns one per 100 ms or more, so at most about
            // one puff per unit is alive at a time.
            if (nowMs - unit.lastSpawnMs >= 100L) {
                unit.lastSpawnMs = nowMs
                billboards.add(
                    SpriteFx(
                        id = idGen.decrementAndGet(), aid = 0L, bitmap = bmp,
                        x = unit.x, y = unit.y, z = unit.z,
                        startMs = nowMs, durationMs = 100L,
                        riseExtra = 0f,
                        risePx = riseExtra,
                        scale = scale,
                    )
                )
            }
        }
    }

    /** Routes an effect id through the EffectTable; ids 11 and 309 go
     *  straight to [spamEffect]. */
    private fun spamEffectTable(effectId: Int, aid: Long, event: SkillFxEvent?) {
        val id = effectId
        // Ids 11 and 309 bypass the table. Ids missing from the table are dropped.
        if (id == 11 || id == 309) {
            spamEffect(id, aid)
            return
        }
        val entry = EffectTableRepository.entry(id) ?: return
        dispatchTableEntry(entry, aid, event)
    }

    private fun spamNamed(name: String, srcId: Long, targetId: Long, count: Int = 1, cellX: Int = 0, cellY: Int = 0) {
        // Unknown names are dropped. Listed names spawn their own effect and return; song grounds
        // are ignored. The rest go to dispatchTableEntry with no event, aimed at the target or
        // else the caster.
        val entry = EffectTableRepository.named(name) ?: return
        // tid is null when the event has no target; most pair effects then fly from the caster to
        // itself.
        val tid: Long? = targetId.takeIf { it != 0L }
        when (entry.named) {
            "quake"              -> { scheduleQuake(0L); return }
            "firebolt"           -> {
                // Drops pok.bmp onto the target.
                val tBmp = pokBmp ?: return
                // One pok drop lasting 500 ms, with additive blending.
                spawnFallOnto(tid ?: srcId, tBmp, 500L, 1.2f, additive = true)
                EffectTableRepository.resolveWav(entry)?.let { play(it) }
                return
            }
            "absorb_spirits"     -> { spamAbsorbSpirits(srcId); return }
            "finger_projectile"  -> { spamFingerProjectile(srcId, tid ?: srcId); return }
            "arrow_projectile"   -> { spamArrowProjectile(srcId, tid ?: srcId); return }
            "arrow_shower_projectile" -> {
                // The raw target id and cell are passed on; the callee treats a positive x or y as
                // a cell.
                spamArrowShowerProjectile(srcId, targetId, cellX, cellY)
                return
            }
            "spear_projectile"   -> { spamSpearProjectile(srcId, tid ?: srcId); return }
            "shield_projectile"  -> { spamShieldProjectile(srcId, tid ?: srcId); return }
            "begin_asura"        -> { spamBeginAsura(srcId, champion = false); return }
            "begin_asura_champ"  -> { spamBeginAsura(srcId, champion = true); return }
            "asura_hit"          -> { spamTeihitStreak(tid ?: srcId); return }
            "quake_magnum"       -> { spamMagnum(srcId); return }
            "quake_falcon"       -> { scheduleQuake(300L); return }
            "fury"               -> { spamFury(srcId); return }
            "fury_lightning"     -> { spamFuryLightningCycle(srcId, System.currentTimeMillis()); return }
            "spirit_sphere"      -> return
            "soulstrike"         -> {
                spawnSoulStrike(srcId, tid ?: srcId)
                EffectTableRepository.resolveWav(entry)?.let { play(it) }
                return
            }
            "teihit_streak"      -> { spamTeihitStreak(tid ?: srcId); return }
            "frost_joke"         -> { maybeSayJoke(srcId); return }
            "scream"             -> { maybeSayScream(srcId); return }
            "coldbolt"           -> {
                // count is clamped to 1..10 inside spawnColdBolts.
                spawnColdBolts(tid ?: srcId, count)
                EffectTableRepository.resolveWav(entry)?.let { play(it) }
                return
            }
            "enemy_hit_normal1"  -> {
                EffectTableRepository.resolveWav(entry)?.let { play(it) }
                return
            }
            "ef_anklesnare",
            "white_pulse" -> return
            "chain_combo_ring"   -> { spawnCylinder(srcId, SkillCylinderFx.Kind.CHAIN_COMBO_RING); return }
        }
        // Song grounds matched here are skipped, so they get neither a sound nor extras from this
        // path.
        if (SongGroundFx.isSongGround(entry.named)) {
            // Song grounds are not dispatched from here.
            return
        }
        // Generic dispatch through the table entry.
        dispatchTableEntry(entry, tid ?: srcId, event = null)
    }

    private fun maybeSayJoke(aid: Long) {
        // Only the local player speaks. Remote casters, or a missing callback, do nothing.
        val isLocal = isLocalPlayer ?: return
        if (!isLocal(aid)) return
        val line = jokeScream.randomJoke() ?: return
        requestPublicSay?.invoke(line)
    }

    private fun maybeSayScream(aid: Long) {
        val isLocal = isLocalPlayer ?: return
        if (!isLocal(aid)) return
        val line = jokeScream.randomScream() ?: return
        requestPublicSay?.invoke(line)
    }

    private fun flushPendingGround(casterId: Long) {
        // Spawns the stored effect at the stored cell.
        val p = pendingGround.remove(casterId) ?: return
        spamGroundEffect(p.effectId, p.cellX, p.cellY)
    }

    /** Spawn a table-driven ground effect at a cell. Named object grounds and
     *  sage property grounds are skipped; otherwise the entry's WAV plays and
     *  STR / quad-horn kinds spawn their visual. */
    private fun spamGroundEffect(effectId: Int, cellX: Int, cellY: Int) {
        // Rows with these names are skipped entirely, so neither their sound nor their extras play
        // from this path.
        val entry = EffectTableRepository.entry(effectId) ?: return
        // These grounds draw their visuals elsewhere.
        when (entry.named) {
            "demonstration",
            "magnus", "portal", "readyportal", "icewall", "sanctuary",
            "firepillar_on" -> return
        }
        // Sage property grounds play neither the table WAV nor a visual here.
        if (isSageGroundNamed(entry.named)) return
        // The sound plays before the kind check, so WAV-only rows sound here too.
        EffectTableRepository.resolveWav(entry)?.let { play(it) }
        when (entry.kind) {
            EffectTableRepository.Kind.STR -> {
                val strFile = EffectTableRepository.resolveFile(entry)
                // Single burst anchored to the target cell.
                if (strFile != null) strFx?.spamAtCell(strFile, cellX, cellY)
            }
            EffectTableRepository.Kind.QUADHORN -> {
                spamQuadHornNamed(entry.named, cellX, cellY)
            }
            EffectTableRepository.Kind.PARTICLE, EffectTableRepository.Kind.SPRITE,
            EffectTableRepository.Kind.SONG, EffectTableRepository.Kind.RSM,
            EffectTableRepository.Kind.CYLINDER, EffectTableRepository.Kind.NONE,
            EffectTableRepository.Kind.WAV -> { /* no visual here — WAV handled above */ }
        }
        // Apply the entry's per-id extras.
        applyEntryExtras(entry)
    }

    /** True when [named] is one of the sage property-ground entries. */
    private fun isSageGroundNamed(named: String?): Boolean = when (named) {
        "land_protector",
        "property_ground_yellow",
        "property_ground_blue",
        "property_ground_red" -> true
        else -> false
    }

    /**
     * Dispatch one row of the effect table to the matching spawn.
     * Optional [event] supplies cell coords or src/target ids for rows that
     * aim at a position or pair.
     */
    private fun dispatchTableEntry(
        entry: EffectTableRepository.Entry,
        aid: Long,
        event: SkillFxEvent?,
    ) {
        // The row's sound plays first, for every kind, even when a branch below returns before
        // drawing.
        EffectTableRepository.resolveWav(entry)?.let { play(it) }
        when (entry.kind) {
            EffectTableRepository.Kind.STR ->
                EffectTableRepository.resolveFile(entry)?.let { strFile ->
                    if (entry.attachedEntity || event == null || (event.x == 0 && event.y == 0)) {
                        strFx?.spamFile(strFile, aid)
                    } else {
                        strFx?.spamAtCell(strFile, event.x, event.y)
                    }
                    // The resurrection STR also gets a ring around the entity.
                    if (strFile.equals("resurrection", ignoreCase = true)) {
                        spawnResurrectionRing(aid)
                    }
                }

            EffectTableRepository.Kind.QUADHORN -> {
                // Returning here also skips applyEntryExtras at the end, as do the other early
                // returns in this method.
                if (entry.named == "icewall") return
                val (cx, cy) = event?.let { it.x to it.y } ?: (0 to 0)
                val srcId = event?.srcId?.takeIf { it != 0L } ?: 0L
                if (cx != 0 || cy != 0) {
                    spamQuadHornNamed(entry.named, cx, cy, srcId)
                } else {
                    val pos = resolveWorldPos?.invoke(aid) ?: return
                    spamQuadHornAtWorld(entry.named, pos[0], pos[1], pos[2], srcAid = srcId)
                }
            }

            // For pair effects, the source and target come from the event. A missing event or a
            // zero id falls back to aid, so both ends can be the same actor.
            EffectTableRepository.Kind.PARTICLE ->
                when (entry.named) {
                    "steal" -> spamSteal(aid)
                    "sonicblow_ring" -> spamSonicBlowRing(aid)
                    "sightrasher" -> spamSightrasher(aid)
                    "teihit_streak", "asura_hit" -> spamTeihitStreak(aid)
                    "begin_asura_champ" -> spamBeginAsura(aid, champion = true)
                    "begin_asura" -> spamBeginAsura(aid, champion = false)
                    "decagi" -> spamDecAgi(aid)
                    "incagi" -> spamIncAgi(aid)
                    "envenom" -> spamEnvenom(aid)
                    "detoxify" -> spamDetoxify(aid)
                    "potionpitcher" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamPotionPitcher(srcId, tgtId)
                    }
                    "venomknife" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamVenomKnife(srcId, tgtId)
                    }
                    "acidterror" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamAcidTerror(srcId, tgtId)
                    }
                    "throwstone" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamThrowStone(srcId, tgtId)
                    }
                    "jupitel_hit" -> spamJupitelHit(aid)
                    "soulstrike" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spawnSoulStrike(srcId, tgtId)
                    }
                    "coldbolt" -> {
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spawnColdBolts(tgtId, event?.count ?: 1)
                    }
                    "frostdiver_travel" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spawnFrostDiverTrail(srcId, tgtId)
                    }
                    "arrow_projectile" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamArrowProjectile(srcId, tgtId)
                    }
                    "arrow_shower_projectile" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamArrowShowerProjectile(srcId, tgtId, event?.x ?: 0, event?.y ?: 0)
                    }
                    "shield_projectile" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamShieldProjectile(srcId, tgtId)
                    }
                    "spear_projectile" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamSpearProjectile(srcId, tgtId)
                    }
                    "sptime" -> spamSptime(aid)
                    "jupitel_ball" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamJupitelBall(srcId, tgtId)
                    }
                    "finger_projectile" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamFingerProjectile(srcId, tgtId)
                    }
                    "raid_lens" -> spamRaidLens(aid)
                    "absorb_spirits" -> spamAbsorbSpirits(aid)
                    "primecharge2" -> spamPrimeCharge2(aid)
                    "primecharge3" -> spamPrimeCharge3(aid)
                    "primecharge4" -> spamPrimeCharge4(aid)
                    "spirit_sphere" -> { /* no particle burst */
                    }
                    "waterball_travel" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamWaterBallTravel(srcId, tgtId)
                    }
                    "waterball_splash" -> spamWaterBallSplash(aid)
                    "rg_coin" -> spamRgCoin(aid)
                    "tarot_card" -> spamTarotCard(aid, entry.file)

                    else -> {
                        // Particle names not listed show a generic pok sprite.
                        val b = pokBmp ?: alphaCenter ?: return
                        spawnSprite(aid, b, 22f, 1.1f)
                    }
                }

            EffectTableRepository.Kind.SPRITE ->
                when (entry.named) {
                    "demonstration" -> spamDemonstration(aid)
                    "blessing" -> spamBlessing(aid)
                    "ruwach" -> { /* no sprite */ }
                    "fireball" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamFireball(srcId, tgtId)
                    }
                    "sight" -> activateSight(aid, SIGHT_DURATION_MS)
                    "smoke" -> spamSmoke(aid)
                    "cconfine" -> spamCconfine(aid)
                    "shockwave" -> spamShockwave(aid)
                    // fvoice and wink frames are loaded on first use and cached.
                    "fvoice" -> {
                        // Loaded synchronously on first use and then cached. Until the file
                        // exists, each dispatch tries again.
                        val bmp = fvoiceBmp
                            ?: loadSprFrame("sprite/\uc774\ud329\ud2b8/fvoice")
                                ?.also { fvoiceBmp = it }
                            ?: return
                        spawnSprite(aid, bmp, risePx = 24f, scale = 1.3f, durationMs = 1200L)
                    }
                    "wink" -> {
                        val bmp = winkBmp
                            ?: loadSprFrame("sprite/\uc774\ud329\ud2b8/wink")
                                ?.also { winkBmp = it }
                            ?: return
                        spawnSprite(aid, bmp, risePx = 28f, scale = 1.2f, durationMs = 1000L)
                    }
                    "aqua" -> {
                        val bmp = aquaBmp ?: return
                        spawnSprite(aid, bmp, risePx = 42f, scale = 1.2f,
                            durationMs = 1200L)
                    }
                    else -> {
                        val b = alphaCenter ?: return
                        spawnSprite(aid, b, 20f, 1.2f)
                    }
                }

            // These kinds draw nothing; only the joke, scream and spin callbacks run.
            EffectTableRepository.Kind.SONG,
            EffectTableRepository.Kind.WAV,
            EffectTableRepository.Kind.RSM,
            EffectTableRepository.Kind.NONE ->
                when (entry.named) {
                    "frost_joke" -> maybeSayJoke(aid)
                    "scream" -> maybeSayScream(aid)
                    "sonicblow_spin" -> bumpEntityDirection?.invoke(aid)
                }
            EffectTableRepository.Kind.CYLINDER -> {
                // Listed names spawn a cylinder on the actor, with particles added for heals.
                // Names whose ground visuals are handled elsewhere draw nothing here.
                when (entry.named) {
                    "teleport", "entry" -> spawnCylinder(aid, SkillCylinderFx.Kind.TELEPORT)
                    "fury_lightning" -> spamFuryLightningCycle(aid, System.currentTimeMillis())
                    "fury" -> spamFury(aid)
                    "guard" -> spawnCylinder(aid, SkillCylinderFx.Kind.GUARD)
                    "defender" -> spawnCylinder(aid, SkillCylinderFx.Kind.DEFENDER)
                    "reflectshield" -> spawnCylinder(aid, SkillCylinderFx.Kind.REFLECT_SHIELD)
                    "bash" -> spawnCylinder(aid, SkillCylinderFx.Kind.BASH)
                    "heal" -> { spawnCylinder(aid, SkillCylinderFx.Kind.HEAL); spamHealParticles(aid, offensive = false) }
                    "heal_hit" -> { spawnCylinder(aid, SkillCylinderFx.Kind.HEAL_HIT); spamHealParticles(aid, offensive = true) }
                    "item_heal" -> { spawnCylinder(aid, SkillCylinderFx.Kind.ITEM_HEAL); spamHealParticles(aid, offensive = false, item = true) }
                    "grandcross" -> spamGrandCross(aid, event)
                    "chain_combo_ring" -> spawnCylinder(aid, SkillCylinderFx.Kind.CHAIN_COMBO_RING)
                    "beginspell" -> spamBeginSpell(aid)
                    "portal", "readyportal" -> { /* no cylinder */ }
                    "magnus", "sanctuary", "firepillar_on" -> { /* no cylinder */ }
                    else -> { /* unmapped CYLINDER rows draw nothing */ }
                }
            }
        }
        // Per-ID extras that ride alongside whatever visual we just fired.
        applyEntryExtras(entry)
    }

    private fun applyEntryExtras(entry: EffectTableRepository.Entry) {
        // Each delayed WAV is scheduled independently. A quake is scheduled only when the row sets
        // a delay, and it overwrites any running quake.
        for ((delay, path) in entry.delayedWavs) playDelayed(path, delay)
        val qd = entry.quakeDelayMs
        if (qd != null) scheduleQuake(qd, entry.quakeDurationMs ?: QUAKE_MS)
    }

    /** Play [path] after [delayMs] ms (immediately when ≤0). */
    private fun playDelayed(path: String, delayMs: Long) {
        // Scheduled sounds run on the single delayedFx thread.
        if (delayMs <= 0L) { play(path); return }
        delayedFx.schedule({ play(path) }, delayMs, TimeUnit.MILLISECONDS)
    }

    // ── Custom skill projectiles ------------------------------------------

    /** Single spear projectile travelling from [srcId] to [targetId]. */
    private fun spamSpearProjectile(srcId: Long, targetId: Long) {
        // Prefer the dedicated spear frames; fall back to POK / alpha-center
        // if none decoded.
        val frames = spearFrames.get()
        // Uses the spear frames, otherwise a static pok or alphaCenter.
        val bmp = frames.firstOrNull() ?: pokBmp ?: alphaCenter ?: return
        // A 32-px frame scales to 0.667 and a 64-px frame to 0.333.
        val widthScale = (21.333334f / bmp.width.coerceAtLeast(1)).coerceIn(0.15f, 3.5f)
        spawnTravel(
            srcId, targetId, bmp,
            durationMs = 140L,
            scale = widthScale,
            arcFactor = 0.0f,
            additive = false,
            frames = frames.ifEmpty { null }, frameDelayMs = spearFrameDelayMs,
        )
    }

    /** Single boomerang shield projectile. */
    private fun spamShieldProjectile(srcId: Long, targetId: Long) {
        ensureShieldBoomerangBmp()
        // With no shield bitmap after the reload attempt, nothing flies.
        val bmp = shieldBoomerangBmp ?: return
        val widthScale = (1f / 3f).coerceIn(0.2f, 3.5f)
        spawnTravel(
            srcId, targetId, bmp,
            durationMs = 140L,
            scale = widthScale,
            arcFactor = 0.0f,
            additive = false,
        )
    }

    private fun ensureShieldBoomerangBmp() {
        val current = shieldBoomerangBmp
        // Reloads unless it already holds a live bitmap other than the alphaCenter fallback. While
        // the file is missing, each throw attempts the load synchronously again.
        if (current != null && !current.isRecycled && current !== alphaCenter) return
        loadBmp("texture/effect/shield_boomerang.bmp")?.let { shieldBoomerangBmp = it }
    }

    private fun spamGrandCross(aid: Long, event: SkillFxEvent?) {
        // A non-zero event cell centres the cross on that cell; otherwise it centres on the actor.
        val caster = if (event != null && (event.x != 0 || event.y != 0)) {
            resolveCellPos?.invoke(event.x, event.y)
        } else {
            resolveWorldPos?.invoke(aid)
        } ?: return
        val now = System.currentTimeMillis()
        // 21 shafts and 4 arcs, 5 world units per offset step, all starting now.
        for ((ox, oz) in GRANDCROSS_SHAFT_OFFSETS) {
            cylinders.add(SkillCylinderFx.Pulse(
                idGen.decrementAndGet(), caster[0] + ox * 5f, caster[1], caster[2] + oz * 5f, now,
                kind = SkillCylinderFx.Kind.GRANDCROSS,
            ))
        }
        for ((ox, oz, deg) in GRANDCROSS_ARC_OFFSETS) {
            cylinders.add(SkillCylinderFx.Pulse(
                idGen.decrementAndGet(), caster[0] + ox * 5f, caster[1], caster[2] + oz * 5f, now,
                kind = SkillCylinderFx.Kind.GRANDCROSS_ARC,
                angleYRad = (deg / 180.0 * Math.PI).toFloat(),
            ))
        }
    }

    /**
     * Store / overwrite an owner's devotion targets. Non-positive ids are
     * dropped; when none remain the owner's entry is removed.
     */
    fun setDevotionList(ownerAid: Long, targetAids: LongArray) {
        var clean = 0
        // Counts the positive ids first, so an all-positive array is copied once and a mixed array
        // is compacted.
        for (t in targetAids) if (t > 0L) clean++
        if (clean == 0) {
            devotionLinks.remove(ownerAid)
            return
        }
        if (clean == targetAids.size) {
            // The array is copied, so later changes by the caller do not reach the stored list.
            devotionLinks[ownerAid] = targetAids.copyOf()
        } else {
            val out = LongArray(clean)
            var i = 0
            for (t in targetAids) if (t > 0L) out[i++] = t
            devotionLinks[ownerAid] = out
        }
    }

    /**
     * Build a flat list of billboards spanning every active devotion link:
     * eight segments evenly spaced along each owner→target line. The
     * returned list is reused between calls.
     */
    fun devotionBillboards(nowMs: Long): List<CombatFxController.Billboard> {
        // Uses the shared output list.
        fxBillboardOut.clear()
        if (devotionLinks.isEmpty()) return fxBillboardOut
        val bmp = devotionLineBmp ?: alphaCenter ?: return fxBillboardOut
        // Reserve up front so the list doesn't grow mid-frame.
        fxBillboardOut.ensureCapacity(devotionLinks.size * 16)
        for ((owner, targets) in devotionLinks) {
            val c = resolveWorldPos?.invoke(owner) ?: continue
            for (tgt in targets) {
                if (tgt <= 0L) continue
                val t = resolveWorldPos?.invoke(tgt) ?: continue
                val dx = t[0] - c[0]
                val dy = t[1] - c[1]
                val dz = t[2] - c[2]
                // Segments sit at 1/16, 3/16 … 15/16 of each line, so neither end point is
                // covered.
                for (s in 0 until 8) {
                    val u = (s + 0.5f) / 8
                    val sx = c[0] + dx * u
                    val sy = c[1] + dy * u
                    val sz = c[2] + dz * u
                    // Mixing the owner, the target and the segment index gives each segment the
                    // same id every frame.
                    val id = -(owner xor (tgt shl 3) xor (s.toLong() shl 20))
                    fxBillboardOut.add(
                        CombatFxController.Billboard(
                            id, sx, sy, sz, bmp,
                            20f, 0.5f, 0.35f, -3, true,
                        ),
                    )
                }
            }
        }
        return fxBillboardOut
    }

    private fun spamShockwave(aid: Long) {
        val frames = shockwaveFrames.get()
        // Uses the shockwave frames, otherwise a static alphaCenter drawn for 700 ms.
        val bmp = frames.firstOrNull() ?: alphaCenter ?: return
        val target = resolveWorldPos?.invoke(aid) ?: return
        val delay = shockwaveFrameDelayMs.coerceAtLeast(40L)
        // The life is frames × delay, clamped to 400–700 ms.
        val life = if (frames.size > 1) (delay * frames.size).coerceIn(400L, 700L) else 700L
        billboards.add(SpriteFx(
            id = idGen.decrementAndGet(), aid = aid, bitmap = bmp,
            x = target[0], y = target[1], z = target[2],
            startMs = System.currentTimeMillis(), durationMs = life,
            risePx = 28f, riseExtra = 12f, scale = 1.35f,
            frames = if (frames.size > 1) frames else null,
            frameDelayMs = delay,
            additive = true,
        ))
    }

    private fun spamRgCoin(aid: Long) {
        // Whatever bitmap is chosen, including a fallback, is stored in coinABmp. Once a fallback
        // is used, coin_a.bmp is not looked up again.
        val bmp = coinABmp ?: loadBmp("texture/effect/coin_a.bmp")
            ?.also { coinABmp = it }
            ?: pok1Bmp ?: alphaCenter ?: return
        coinABmp = bmp
        val target = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        val coinLife = 1500L
        // 0.133 divided by any width of 1 px or more is below 0.15, so the clamp makes the scale
        // 0.15 for every texture.
        val widthScale = (0.13333334f / bmp.width.coerceAtLeast(1)).coerceIn(0.15f, 2.5f)
        // Twelve coins, started 50 ms apart.
        for (k in 0 until 12) {
            // Twelve coins within ±50 units, 50 ms apart. Each rises from 16–36 px by a further
            // 8–32 px over 1.5 s.
            val jx = (Random.nextFloat() - 0.5f) * 2f * 50f
            val jz = (Random.nextFloat() - 0.5f) * 2f * 50f
            val height = 16f + Random.nextFloat() * 20f
            val lift = 8f + Random.nextFloat() * 24f
            billboards.add(SpriteFx(
                id = idGen.decrementAndGet(), aid = aid, bitmap = bmp,
                x = target[0], y = target[1], z = target[2],
                startMs = now + k * 50L, durationMs = coinLife,
                risePx = height,
                riseExtra = lift,
                scale = widthScale,
                offX = jx, offZ = jz,
                additive = true,
            ))
        }
    }

    private fun spamRaidLens(aid: Long) {
        // Throttled per caster: at most one burst every 400 ms.
        val now = System.currentTimeMillis()
        val last = raidLensDedupe[aid] ?: 0L
        if (now - last < 400L) return
        raidLensDedupe[aid] = now
        // `lens1` ships as TGA; fall back to alphaCenter tinted
        // (0.1, 0.1, 1.0) if the TGA decode fails.
        val bmp = lens1Bmp ?: loadTga("texture/effect/lens1.tga")?.also { lens1Bmp = it }
            ?: alphaCenter?.let { tintMultiply(it, 0.1f, 0.1f, 1f) }?.also { lens1Bmp = it }
            ?: return
        // Without a target position, the throttle time has already been recorded.
        val target = resolveWorldPos?.invoke(aid) ?: return
        val worldW = 0.06666667f
        // 0.0667 divided by any width clamps to 0.05. The height scale is 1/height clamped to
        // 0.2–4, so a 128-px lens gets 0.2.
        val widthScale = (worldW / bmp.width.coerceAtLeast(1)).coerceIn(0.05f, 2f)
        val heightScale = (1f / bmp.height.coerceAtLeast(1)).coerceIn(0.2f, 4f)
        val frameDur = 550L
        val start = now + 100L
        // All ten lenses start 100 ms from now, jittered ±200 units. Each rises 20–50 px plus a
        // further 10–30 px over 550 ms.
        repeat(10) {
            val jx = (Random.nextFloat() - 0.5f) * 2f * 200f
            val jz = (Random.nextFloat() - 0.5f) * 2f * 200f
            val heightBase = 20f + Random.nextFloat() * 30f
            val heightOff = 10f + Random.nextFloat() * 20f
            billboards.add(SpriteFx(
                id = idGen.decrementAndGet(), aid = aid, bitmap = bmp,
                x = target[0], y = target[1], z = target[2],
                startMs = start,
                durationMs = frameDur,
                risePx = heightBase,
                riseExtra = heightOff,
                scale = widthScale,
                offX = jx, offZ = jz,
                additive = true,
                scaleY = heightScale,
            ))
        }
    }

    private fun spamCconfine(aid: Long) {
        // 이펙트/cconfine.spr + .act animation, no rotation.
        ensureCconfineFrames()
        val frames = cconfineFrames.get()
        val bmp = frames.firstOrNull() ?: alphaCenter ?: return
        val target = resolveWorldPos?.invoke(aid) ?: return
        val delay = cconfineFrameDelayMs.coerceAtLeast(40L)
        // The life is frames × delay, clamped to 400–1200 ms, or 1 200 ms for a single frame.
        val life = if (frames.size > 1) (delay * frames.size).coerceIn(400L, 1200L) else 1200L
        billboards.add(SpriteFx(
            id = idGen.decrementAndGet(), aid = aid, bitmap = bmp,
            x = target[0], y = target[1], z = target[2],
            startMs = System.currentTimeMillis(), durationMs = life,
            risePx = 24f, riseExtra = 0f, scale = 1.2f,
            frames = if (frames.size > 1) frames else null,
            frameDelayMs = delay,
            additive = false,
        ))
    }

    private fun ensureCconfineFrames() {
        // Loads synchronously on the first Cconfine; a failed load is not retried.
        if (cconfineLoadStarted) return
        if (cconfineFrames.get().isNotEmpty()) return
        cconfineLoadStarted = true
        val decoded = loadSprActFrames(CCONFINE_SPR)
        if (decoded != null) {
            cconfineFrames.set(decoded.first)
            cconfineFrameDelayMs = decoded.second
        }
    }

    private fun spamArrowProjectile(srcId: Long, targetId: Long) {
        // A single arrow with an exact end point.
        spawnArrowVolley(srcId, targetId, 1, 0f)
    }

    /**
     * Fires a 10-arrow volley from the caster, aimed at the given cell
     * when one is supplied, and plays the `ef_arrow_shower_projectile`
     * sound. Throttled to once per 400 ms per caster.
     */
    private fun spamArrowShowerProjectile(srcId: Long, targetId: Long, cellX: Int, cellY: Int) {
        // Throttled per caster like Raid lens. The named sound plays before the volley.
        val now = System.currentTimeMillis()
        val last = arrowShowerDedupe[srcId] ?: 0L
        if (now - last < 400L) return
        arrowShowerDedupe[srcId] = now

        EffectTableRepository.named("ef_arrow_shower_projectile")?.let { entry ->
            EffectTableRepository.resolveWav(entry)?.let { play(it) }
        }
        // A positive x or y counts as a cell; otherwise the arrows land around the target.
        val ground = if (cellX > 0 || cellY > 0) resolveCellPos?.invoke(cellX, cellY) else null
        spawnArrowVolley(srcId, targetId, 10, 7.5f, ground)
    }

    /**
     * One arrow per shot, each flying from the source to the target (or to
     * [toWorld]) with its impact point jittered by [endScatter]. Uses the
     * animated [arrowFrames] when loaded, otherwise the static [pokBmp] /
     * [alphaCenter].
     */
    private fun spawnArrowVolley(
        srcId: Long,
        targetId: Long,
        /** How many arrows this cast fired (at least one is spawned). */
        count: Int,
        /** Max XZ jitter of each arrow's impact point. */
        endScatter: Float,
        toWorld: FloatArray? = null,
    ) {
        val frames = arrowFrames.get()
        // Each arrow is its own travel with its own random end scatter, and all of them start now.
        val bmp = frames.firstOrNull() ?: pokBmp ?: alphaCenter ?: return
        // One arrow per shot; the impact jitter comes from endScatter.
        val shots = count.coerceAtLeast(1)
        repeat(shots) {
            spawnTravel(
                srcId, targetId, bmp, durationMs = 140L,
                scale = 0.6666667f.coerceIn(0.15f, 3.5f),
                arcFactor = 0f, additive = false, rise0 = 20f, rise1 = 20f,
                frames = frames.ifEmpty { null },
                frameDelayMs = arrowFrameDelayMs,
                faceTravel = true, endScatter = endScatter,
                toWorld = toWorld,
            )
        }
    }

    /** Gate for the magnum volley: allow one per source per 350 ms window. */
    private fun shouldSpawnMagnum(srcId: Long): Boolean {
        val now = System.currentTimeMillis()
        // The map is a plain HashMap, so it is locked. The check and the update happen under one
        // lock, so two callers cannot both pass.
        synchronized(magnumDedupe) {
            val last = magnumDedupe[srcId] ?: 0L
            if (now - last < 350L) return false
            magnumDedupe[srcId] = now
            return true
        }
    }

    /**
     * Soul Strike: 5 particle1 beams (72° apart around the caster, staggered
     * 36 ms) flying to the target over 450 ms, followed by 5 smaller pok motes.
     */
    private fun spawnSoulStrike(srcId: Long, targetId: Long) {
        val frames = particle1Frames.get()
        // particle1 frames are preferred, then particle2, then pok.
        val bmp = frames.firstOrNull() ?: particle2Bmp ?: pokBmp ?: return
        val src = resolveWorldPos?.invoke(srcId) ?: return
        val dst = resolveWorldPos?.invoke(targetId) ?: src
        val now = System.currentTimeMillis()
        // With a 64-px frame, the start scale is 0.667 and the end scale 3.33, so the beams widen
        // as they fly.
        val scale = (42.666668f / bmp.width).coerceIn(0.20f, 2.5f)
        val width = (213.33333f / bmp.width).coerceIn(0.4f, 6f)
        // Beams start on a 10-unit ring around the caster; animated frames when loaded.
        repeat(5) { i ->
            val ang = 72f * i * (Math.PI.toFloat() / 180f)
            val a = 10f * cos(ang)
            val b = 10f * sin(ang)
            val rise = 15f * (1f + 0.2f * i)
            val coreRise = 20f * (1f + 0.1f * i)
            projectiles.add(
                Projectile(
                    id = idGen.decrementAndGet(), bitmap = bmp,
                    x0 = src[0] + a, y0 = src[1], z0 = src[2] + b,
                    x1 = dst[0], y1 = dst[1], z1 = dst[2],
                    rise0 = 36f, rise1 = 14f,
                    startMs = now + i * 36L, durationMs = 450L,
                    scale = scale, scale1 = width, arcFactor = 0f,
                    additive = true, fall = false, alpha = 1f,
                    frames = frames.ifEmpty { null },
                    frameDelayMs = particle1FrameDelayMs,
                    retreat = rise, arcWorld = coreRise,
                ),
            )
        }
        // Follow-up pok motes on a 5-unit ring around the caster.
        pokBmp?.let { pok ->
            repeat(5) { i ->
                val ang = 72f * i * (Math.PI.toFloat() / 180f)
                // The motes start 280 ms after the beams, from a 5-unit ring, and live 360 ms.
                projectiles.add(
                    Projectile(
                        id = idGen.decrementAndGet(), bitmap = pok,
                        x0 = src[0] + 5f * cos(ang), y0 = src[1], z0 = src[2] + 5f * sin(ang),
                        x1 = dst[0], y1 = dst[1], z1 = dst[2],
                        rise0 = 44f, rise1 = 14f,
                        startMs = now + 280L + i * 36L, durationMs = 360L,
                        scale = 0.55f, scale1 = 0.55f, arcFactor = 0f,
                        additive = true, fall = false, alpha = 0.85f,
                        frames = null, frameDelayMs = 80L,
                        retreat = 9f * (1f + 0.15f * i), arcWorld = 14f * (1f + 0.1f * i),
                    ),
                )
            }
        }
    }

    /** 5 fireballs to the target; alpha grows with the index while the start
     *  delay shrinks from 160 ms down to 0. */
    private fun spamFireball(srcId: Long, targetId: Long) {
        // Fireball flight frames when loaded, otherwise the sight frames.
        val flight = fireballFrames.get().ifEmpty { sightFrames.get() }
        // Uses the fireball frames, then the sight frames, then a static pok.
        val bmp = flight.firstOrNull() ?: pokBmp ?: return
        val dur = FIREBALL_MS
        val now = System.currentTimeMillis()
        repeat(FIREBALL_DUPES) { i ->
            val frame = flight.getOrNull(i % flight.size.coerceAtLeast(1)) ?: bmp
            // A 64-px frame scales to 1.33.
            val scale = (85.333336f / frame.width).coerceIn(0.15f, 3.5f)
            spawnTravel(
                srcId, targetId, frame, dur,
                scale = scale,
                additive = false,
                rise0 = FIREBALL_RISE_PX, rise1 = FIREBALL_RISE_PX,
                startMs = now + (i * FIREBALL_DELAY_DELTA_MS + FIREBALL_DELAY_MS).coerceAtLeast(0L),
                alpha = (0.2f + 0.2f * i).coerceIn(0.15f, 1.0f),
                frames = flight.ifEmpty { null },
                frameDelayMs = fireballFrameDelayMs,
            )
        }
    }

    /** Frost Diver: 4–14 ice spikes placed along the caster→target line, each
     *  pushed sideways by a random offset, appearing in sequence over 450 ms
     *  and growing in place. */
    private fun spawnFrostDiverTrail(srcId: Long, targetId: Long) {
        // The frostdiverspikes images, otherwise the single ice arrow art.
        val spikes = frostSpikeBmps.get().ifEmpty { listOfNotNull(iceArrowBmp) }
        // Uses the spike images, else the ice arrow; with neither, no trail is drawn.
        if (spikes.isEmpty()) return
        val src = resolveWorldPos?.invoke(srcId) ?: return
        val dst = resolveWorldPos?.invoke(targetId) ?: src
        val dx = dst[0] - src[0]
        val dz = dst[2] - src[2]
        val dist = sqrt(dx * dx + dz * dz).coerceAtLeast(0.01f)
        // One spike per 4.25 units of distance, 4 to 14.
        val count = (dist / 4.25f).toInt().coerceIn(FROST_SPIKE_MIN, FROST_SPIKE_MAX)
        val now = System.currentTimeMillis()
        // The unit perpendicular in the xz plane, used for the sideways scatter.
        val perpX = -dz / dist
        val perpZ = dx / dist
        repeat(count) { i ->
            val tFrac = if (count <= 1) 1f else i.toFloat() / (count - 1)
            val bmp = spikes[i % spikes.size]
            // Sideways offset from the line.
            val scatter = (Random.nextFloat() - 0.5f) * 0.25f * 5f
            // Randomized full size; each spike grows to it from 8%.
            val targetScale = ((0.85f + Random.nextFloat() * 0.40f) * FROST_SPIKE_HEIGHT_PX /
                bmp.height.coerceAtLeast(1)).coerceIn(0.25f, 2.2f)
            // Spikes spawn at 8% of full size and grow in place. The start and end points are
            // equal, so they do not move.
            val spawnScale = targetScale * 0.08f
            val sx = src[0] + dx * tFrac + perpX * scatter
            val sy = src[1] + (dst[1] - src[1]) * tFrac
            val sz = src[2] + dz * tFrac + scatter * perpZ
            projectiles.add(
                Projectile(
                    id = idGen.decrementAndGet(), bitmap = bmp,
                    x0 = sx, y0 = sy, z0 = sz,
                    x1 = sx, y1 = sy, z1 = sz,
                    rise0 = spawnScale * bmp.height * 0.5f, rise1 = targetScale * bmp.height * 0.5f,
                    startMs = now + (tFrac * FROST_TRAVEL_MS).toLong(), durationMs = FROST_SPIKE_LIFE_MS,
                    scale = spawnScale, scale1 = targetScale, arcFactor = 0f,
                    additive = true, fall = true, alpha = 1f,
                    frames = null, frameDelayMs = 80L,
                ),
            )
        }
    }

    /**
     * Spawn one flying billboard from the caster to the target.
     * [retreat] pulls the mid-flight position back toward the caster by up to
     * that amount.
     */
    private fun spawnTravel(
        srcId: Long, targetId: Long, bmp: Bitmap,
        durationMs: Long,
        startMs: Long = System.currentTimeMillis(),
        scale: Float = 1.1f, arcFactor: Float = 0f, additive: Boolean = false,
        rise0: Float = 18f, rise1: Float = 10f, alpha: Float = 1f,
        frames: List<Bitmap>? = null, frameDelayMs: Long = 80L,
        retreat: Float = 0f, arcWorld: Float = 0f, faceTravel: Boolean = false,
        fadeEnds: Boolean = false,
        /** Max XZ scatter of the END point around the target; 0 = exact. */
        endScatter: Float = 0f,
        /** Absolute world destination (x,y,z). Null = the target's position. */
        toWorld: FloatArray? = null,
    ) {
        // Without a source position nothing flies. The end point is toWorld, else the target, else
        // the source.
        val src = resolveWorldPos?.invoke(srcId) ?: return
        val dst = toWorld ?: (resolveWorldPos?.invoke(targetId) ?: src)
        // Scatter is uniform within ±endScatter, separately on x and z.
        val ex = if (endScatter > 0f) (Random.nextFloat() * 2f - 1f) * endScatter else 0f
        val ez = if (endScatter > 0f) (Random.nextFloat() * 2f - 1f) * endScatter else 0f
        projectiles.add(
            Projectile(
                id = idGen.decrementAndGet(),
                bitmap = bmp,
                x0 = src[0], y0 = src[1], z0 = src[2],
                x1 = dst[0] + ex, y1 = dst[1], z1 = dst[2] + ez,
                rise0 = rise0, rise1 = rise1,
                startMs = startMs, durationMs = durationMs,
                scale = scale, scale1 = scale, arcFactor = arcFactor,
                additive = additive, fall = false, alpha = alpha,
                frames = frames, frameDelayMs = frameDelayMs,
                retreat = retreat, arcWorld = arcWorld, faceTravel = faceTravel,
                fadeEnds = fadeEnds,
            ),
        )
    }

    /** Drop a billboard from high above down onto the target entity. */
    private fun spawnFallOnto(
        targetId: Long, bmp: Bitmap, durationMs: Long,
        scale: Float = 1.1f, additive: Boolean = false,
    ) {
        // Without a target position, nothing falls.
        val dst = resolveWorldPos?.invoke(targetId) ?: return
        // Start point jittered by up to ±0.7 in X and Z; it lands on the target's exact position.
        val ox = (Random.nextFloat() - 0.5f) * 1.4f
        val oz = (Random.nextFloat() - 0.5f) * 1.4f
        projectiles.add(
            Projectile(
                id = idGen.decrementAndGet(),
                bitmap = bmp,
                x0 = dst[0] + ox, y0 = dst[1], z0 = dst[2] + oz,
                x1 = dst[0], y1 = dst[1], z1 = dst[2],
                rise0 = 95f, rise1 = 4f,
                startMs = System.currentTimeMillis(), durationMs = durationMs,
                scale = scale, scale1 = scale, arcFactor = 0f,
                additive = additive, fall = true, alpha = 1f,
                frames = null, frameDelayMs = 80L,
            ),
        )
    }

    /** Cold Bolt: [count] (1–10) ice bolts dropping onto the target, each
     *  landing with a [SkillCylinderFx.Kind.COLDBOLT_LAND] pulse. */
    private fun spawnColdBolts(targetId: Long, count: Int) {
        // The ice bolt sprite when present, otherwise the ice arrow.
        val bmp = iceBoltBmp ?: iceArrowBmp ?: return
        val dst = resolveWorldPos?.invoke(targetId) ?: return
        // The count is clamped to 1–10.
        val n = count.coerceIn(1, 10)
        val scale = 0.53333336f.coerceIn(0.2f, 2.5f)
        val now = System.currentTimeMillis()
        repeat(n) { i ->
            // Each bolt starts 350 ms after the previous one and lands 500 ms later.
            val volleyMs = BOLT_MS
            val startMs = now + i * BOLT_STAGGER_MS
            val landMs = startMs + volleyMs
            // Start offset from the target: 20–30 on X, 5–15 on Z.
            val ox = (5f + (Random.nextFloat() * 2f - 1f) * 1f) * 5f
            val oz = (2f + (Random.nextFloat() * 2f - 1f) * 1f) * 5f
            // rise0 466.67 equals poszToRisePx(20), so each bolt falls from that height to 0.
            projectiles.add(
                Projectile(
                    id = idGen.decrementAndGet(), bitmap = bmp,
                    x0 = dst[0] + ox, y0 = dst[1], z0 = dst[2] + oz,
                    x1 = dst[0], y1 = dst[1], z1 = dst[2],
                    rise0 = 466.66666f, rise1 = 0f,
                    startMs = startMs, durationMs = volleyMs,
                    scale = scale, scale1 = scale, arcFactor = 0f,
                    additive = false, fall = true, alpha = 1f,
                    frames = null, frameDelayMs = 80L,
                    faceTravel = false,
                ),
            )
            // Landing pulse at the bolt's landing time, following the target.
            val li = idGen.decrementAndGet()
            val x = dst[0]; val y = dst[1]; val z = dst[2]
            // The landing pulse is bound to the target, so cylinderPulses draws it at the target's
            // position once landMs arrives.
            cylinders.add(
                SkillCylinderFx.Pulse(
                    id = li, x = x, y = y, z = z,
                    startMs = landMs, kind = SkillCylinderFx.Kind.COLDBOLT_LAND,
                    aid = targetId,
                ),
            )
        }
    }


    private fun updateProjectiles(nowMs: Long, out: MutableList<CombatFxController.Billboard>) {
        // Appends every live projectile to the list updateBillboards has already filled.
        val it = projectiles.iterator()
        while (it.hasNext()) {
            val p = it.next()
            val t = nowMs - p.startMs
            if (t < 0) continue
            if (t >= p.durationMs) { it.remove(); continue }
            val f = (t.toFloat() / p.durationMs).coerceIn(0f, 1f)
            // XZ motion: linear; [retreat] pulls the mid-flight position back
            // toward the caster.
            val dxz = p.x1 - p.x0
            val dzz = p.z1 - p.z0
            val dlen = sqrt(dxz * dxz + dzz * dzz)
            var px = p.x0 + dxz * f
            var pz = p.z0 + dzz * f
            // retreat 30 pulls the sprite 30 units back toward the start at mid-flight, and 0 at
            // both ends.
            if (!p.fall && p.retreat > 0f && dlen > 0.001f) {
                val pull = p.retreat * sin(f * Math.PI.toFloat())
                px -= dxz / dlen * pull
                pz -= dzz / dlen * pull
            }
            // Vertical: fall = no arc; else an [arcWorld] world-up bulge or a rise arc.
            val arcWorld = if (p.fall) 0f else sin(f * Math.PI.toFloat()) * p.arcWorld
            // Without fall or arcWorld, the sprite hops 12 px plus 8 × distance × arcFactor at
            // mid-flight.
            val arcY = if (p.fall || p.arcWorld > 0f) 0f
                       else sin(f * Math.PI.toFloat()) * (12f + dlen * p.arcFactor * 8f)
            val h = p.rise0 + (p.rise1 - p.rise0) * f + arcY
            // [frames]: pick the animation frame for the elapsed travel time, looping.
            val bmp = p.frames?.let { fr ->
                if (fr.isEmpty()) p.bitmap
                else fr[((t / p.frameDelayMs).toInt()).mod(fr.size)]
            } ?: p.bitmap
            val scale = p.scale + (p.scale1 - p.scale) * f
            // fall = fade over the last 18%, fadeEnds = fade in and out, otherwise a light fade.
            val fade = when {
                // Falling sprites fade over the last 18% of the flight. fadeEnds sprites ramp in
                // and out. Plain sprites dim from 1 to 0.9.
                p.fall -> if (f > 0.82f) ((1f - f) / 0.18f).coerceIn(0f, 1f) else 1f
                p.fadeEnds -> when {
                    f < 0.25f -> f / 0.25f
                    f > 0.75f -> (1f - f) / 0.25f
                    else -> 1f
                }
                else -> (1f - 0.1f * f).coerceIn(0.15f, 1f)
            }
            // Face travel: heading = start − end.
            var hx = 0f; var hy = 0f; var hz = 0f
            if (p.faceTravel) { hx = p.x0 - p.x1; hy = p.y0 - p.y1; hz = p.z0 - p.z1 }
            // arcWorld is subtracted from the interpolated y, and every projectile draws at order
            // −2.
            out.add(
                CombatFxController.Billboard(
                    p.id, px, p.y0 + (p.y1 - p.y0) * f - arcWorld, pz, bmp,
                    h, (p.alpha * fade).coerceIn(0f, 1f), scale, -2, p.additive,
                    faceDirX = hx, faceDirY = hy, faceDirZ = hz,
                ),
            )
        }
    }

    private fun spawnCylinder(aid: Long, kind: SkillCylinderFx.Kind) {
        // Without a position, nothing spawns.
        val pos = resolveWorldPos?.invoke(aid) ?: return
        // Only the guard cylinder is rotated to match the actor's facing.
        val guardAngleYRad = if (kind == SkillCylinderFx.Kind.GUARD)
            SkillCylinderFx.guardAngleYRad(resolveFacingDir?.invoke(aid) ?: 0)
        else Float.NaN
        cylinders.add(SkillCylinderFx.Pulse(idGen.decrementAndGet(), pos[0], pos[1], pos[2],
            System.currentTimeMillis(), kind, aid = aid, angleYRad = guardAngleYRad))
    }

    private fun spamAnchoredCylinder(effectId: Int, aid: Long, cellX: Int, cellY: Int) {
        // Every id handled here becomes a TELEPORT cylinder; only the sound differs by row.
        val entry = EffectTableRepository.entry(effectId) ?: return
        EffectTableRepository.resolveWav(entry)?.let(::play)
        // A valid cell wins over the actor's position.
        val pos = (if (cellX >= 0 && cellY >= 0) resolveCellPos?.invoke(cellX, cellY)
                   else resolveWorldPos?.invoke(aid)) ?: return
        // aid 0 keeps the cylinder where it spawned.
        cylinders.add(SkillCylinderFx.Pulse(idGen.decrementAndGet(), pos[0], pos[1], pos[2],
            System.currentTimeMillis(), SkillCylinderFx.Kind.TELEPORT, aid = 0L))
    }

    private fun spamHealParticles(aid: Long, offensive: Boolean, item: Boolean = false) {
        val bmp = pokBmp ?: alphaCenter ?: return
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        // Counts: item 6 + 6, offensive 10 + 0, normal 15 + 7. Normal heals last 1 300 ms; the
        // others last 1 000 ms.
        val count = if (item) 6 else if (offensive) 10 else 15
        val duration = if (!item && !offensive) 1300L else 1000L
        val spread = if (offensive) 1.2f else 1.5f
        for (i in 0 until count) {
            val dx = (Random.nextFloat() - 0.5f) * 2f * spread * 5f * 0.35f
            val dz = (Random.nextFloat() - 0.5f) * 2f * spread * 5f * 0.35f
            // Positional order: start 400 ms later plus 10 ms per mote, duration, rise 4–12 px,
            // extra rise 55–90 px, scale 0.22–0.34 (not divided by width), additive, then the
            // offsets.
            billboards.add(SpriteFx(idGen.decrementAndGet(), aid, bmp, pos[0], pos[1], pos[2],
                now + 400L + i * 10L, duration, Random.nextFloat() * 8f + 4f,
                Random.nextFloat() * 35f + 55f, Random.nextFloat() * 0.12f + 0.22f,
                true, dx, dz))
        }
        // Second, slower wave of particles (none for offensive heals).
        val extra = if (item) 6 else if (offensive) 0 else 7
        if (extra <= 0) return
        for (i in 0 until extra) {
            // The second wave starts after 200 ms, spaced 50 ms apart, each lasting 1.1 s, within
            // ±1.5 units.
            val dx = (Random.nextFloat() - 0.5f) * 2f * 5f * 0.3f
            val dz = (Random.nextFloat() - 0.5f) * 2f * 5f * 0.3f
            billboards.add(SpriteFx(idGen.decrementAndGet(), aid, bmp, pos[0], pos[1], pos[2],
                now + 200L + i * 50L, 1100L, Random.nextFloat() * 12f + 2f,
                Random.nextFloat() * 25f + 45f, Random.nextFloat() * 0.12f + 0.22f,
                true, dx, dz))
        }
    }

    private fun spamIncAgi(aid: Long) {
        val ring = acCenter2 ?: alphaCenter
        val label = agiUpBmp
        val now = System.currentTimeMillis()
        val pos = resolveWorldPos?.invoke(aid) ?: return
        if (ring != null) {
            // effectSizeToScale(size, px) = size / (px × 1.5). A 64-px ring gives 0.026 for the
            // width and 0.47 for a height of 45 over 64 px.
            val scale = effectSizeToScale(2.5f, ring.width)
            val scaleY = effectSizeToScale(45f, ring.height)
            // Rising streaks.
            for (i in 0 until 7) {
                val dx = (Random.nextFloat() - 0.5f) * 1.5f
                val dz = (Random.nextFloat() - 0.5f) * 1.0f
                val id = idGen.decrementAndGet()
                // poszToRisePx(1) is 23.3 px and poszToRisePx(6) is 140 px, so each streak climbs
                // 116.7 px.
                val rise = poszToRisePx(1f)
                val riseDelta = poszToRisePx(6f) - poszToRisePx(1f)
                billboards.add(SpriteFx(id, aid, ring, pos[0], pos[1], pos[2],
                    now + i * 40L, 1000L, rise, riseDelta, scale, true, dx, dz,
                    drawOrder = -2, scaleY = scaleY))
            }
        }
        if (label != null) {
            // The label rises from 9.3 px to 70 px.
            spamAgiLabel(aid, label, 0.4f, 3.0f)
        }
    }

    private fun spamDecAgi(aid: Long) {
        val ring = acCenter2 ?: alphaCenter
        val label = slowBmp
        val now = System.currentTimeMillis()
        val pos = resolveWorldPos?.invoke(aid) ?: return
        if (ring != null) {
            val scale = effectSizeToScale(2.5f, ring.width)
            val scaleY = effectSizeToScale(45f, ring.height)
            // Falling streaks.
            for (i in 0 until 20) {
                val dx = (Random.nextFloat() - 0.5f) * 1.5f
                val dz = (Random.nextFloat() - 0.5f) * 1.0f
                val id = idGen.decrementAndGet()
                // Decrease streaks start at 140 px and drop to 23.3 px; there are twenty of them,
                // 20 ms apart.
                val rise = poszToRisePx(6f)
                val riseDelta = poszToRisePx(1f) - poszToRisePx(6f)
                billboards.add(SpriteFx(id, aid, ring, pos[0], pos[1], pos[2],
                    now + i * 20L, 1000L, rise, riseDelta, scale, true, dx, dz,
                    drawOrder = -2, scaleY = scaleY))
            }
        }
        if (label != null) {
            // The label sinks from 65.3 px to 9.3 px.
            spamAgiLabel(aid, label, 2.8f, 0.4f)
        }
    }

    private fun spamAgiLabel(aid: Long, bmp: Bitmap, poszStart: Float, poszEnd: Float) {
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val rise = poszToRisePx(poszStart)
        val riseEnd = poszToRisePx(poszEnd)
        val id = idGen.decrementAndGet()
        val now = System.currentTimeMillis()
        // Label width and height are converted separately, so the label can be non-square.
        val scale = effectSizeToScale(100f, bmp.width)
        val scaleY = effectSizeToScale(45f, bmp.height)
        billboards.add(SpriteFx(id, aid, bmp, pos[0], pos[1], pos[2], now, 1000L,
            rise, riseEnd - rise, scale, false,
            fade = true,
            drawOrder = 5, scaleY = scaleY))
    }

    private fun spamTarotCard(aid: Long, file: String) {
        if (file.isBlank()) return
        // A path without the texture/ prefix gets it added.
        val path = if (file.startsWith("texture/")) file else "texture/$file"
        // Results are cached by path. A failed load is not cached, so it is retried on the next
        // card.
        val bmp = tarotBmps[path] ?: (loadTga(path)?.also { tarotBmps[path] = it } ?: return)
        val pos = resolveWorldPos?.invoke(aid) ?: return
        // A 150-px card draws at 0.44 and shrinks to 0.31 over 3 s.
        val scale = effectSizeToScale(100f, bmp.width)
        val endScale = effectSizeToScale(70f, bmp.width)
        val id = idGen.decrementAndGet()
        val now = System.currentTimeMillis()
        val rise = poszToRisePx(4f)
        billboards.add(SpriteFx(id, aid, bmp, pos[0], pos[1], pos[2], now, TAROT_MS,
            rise, 0f, scale, false,
            fade = true,
            drawOrder = 10, scaleEnd = endScale))
    }

    /** Scale that draws a texture of [pixelDim] pixels at [size] effect units. */
    private fun effectSizeToScale(size: Float, pixelDim: Int): Float =
        size / (pixelDim.coerceAtLeast(1) * 1.5f)

    private fun spamBlessing(aid: Long) {
        val frames = blessingFrames.get()!!
        val main = frames.firstOrNull() ?: blessingBmp
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        if (main != null) {
            // A 200-px frame with a 30-px foot pad rises 100 − 30 + 120 = 190 px.
            val rise = main.height * 0.5f - blessingFootPadPx + BLESSING_RISE_PX
            val id = idGen.decrementAndGet()
            billboards.add(SpriteFx(id, aid, main, pos[0], pos[1], pos[2], now, BLESSING_MS,
                rise, 0f, 1f,
                frames = frames.takeIf { it.isNotEmpty() },
                frameDelayMs = blessingFrameDelayMs.coerceAtLeast(BLESSING_FRAME_MS)))
        }
        val spark = particle6Bmp ?: pokBmp ?: return
        // A 32-px spark scales to 0.33.
        val sparkScale = (10.666667f / spark.width).coerceIn(0.12f, 1.5f)

        fun spawnSparkBatch(delayMs: Long, spreadX: Float, spreadZ: Float, twinkle: Boolean) {
            for (i in 0 until BLESSING_SPARK_DUPES) {
                val dx = (Random.nextFloat() - 0.5f) * 2f * spreadX * 5f
                val dz = (Random.nextFloat() - 0.5f) * 2f * spreadZ * 5f
                // Start heights fall in 3.5–7.5 and end heights in 0.5–1.5, so the sparks fall.
                val startPosz = (Random.nextFloat() - 0.5f) * 2f * 2f + 5.5f
                val endPosz = (Random.nextFloat() - 0.5f) * 2f * 0.5f + 1f
                val rise = poszToRisePx(startPosz)
                val riseEnd = poszToRisePx(endPosz)
                billboards.add(SpriteFx(idGen.decrementAndGet(), aid, spark, pos[0], pos[1], pos[2],
                    now + delayMs, BLESSING_SPARK_MS, rise, riseEnd - rise, sparkScale, true, dx, dz,
                    fade = true,
                    sparkle = twinkle, sparkNumber = if (twinkle) 2 else 1))
            }
        }

        // A twinkling batch at 300 ms, then a wider, steady batch at 400 ms.
        spawnSparkBatch(300L, 1.2f, 1.0f, true)
        spawnSparkBatch(400L, 1.4f, 1.1f, false)
        val pok = blessingPokBmp ?: return
        // 140/150 ≈ 0.93.
        val pokScale = (BLESSING_GLOW_SIZE / 150f).coerceIn(0.2f, 3f)
        billboards.add(SpriteFx(idGen.decrementAndGet(), aid, pok, pos[0], pos[1], pos[2],
            now, BLESSING_GLOW_MS, 2f, 0f, pokScale, true,
            fade = true))
    }

    private fun spawnSprite(aid: Long, bmp: Bitmap, risePx: Float, scale: Float,
                            durationMs: Long = 700L, additive: Boolean = false) {
        val pos = resolveWorldPos?.invoke(aid) ?: return
        // Every sprite spawned here rises a further 18 px over its life.
        billboards.add(SpriteFx(idGen.decrementAndGet(), aid, bmp, pos[0], pos[1], pos[2],
            System.currentTimeMillis(), durationMs, risePx, 18f, scale, additive))
    }

    private fun play(path: String) {
        // Does nothing when no sound player was given.
        sounds?.play(path)
    }

    private fun loadTga(rel: String): Bitmap? {
        // A missing file gives null.
        val file = dataStore.ensureFile(rel) ?: return null
        return TgaBitmap.decode(file, true)
    }

    /**
     * lockon128.tga drawn twice onto one bitmap: as is, and rotated 45° about its centre.
     */
    private fun loadLockOnBitmap(): Bitmap? {
        // The base is drawn as is, then the same image is drawn rotated 45° about its centre onto
        // the same canvas, so the marker shows both orientations.
        val f = dataStore.ensureFile("texture/effect/lockon128.tga") ?: return null
        val base = TgaBitmap.decode(f) ?: return null
        val w = base.width
        val h = base.height
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawBitmap(base, 0f, 0f, null)
        c.save()
        c.rotate(45f, w * 0.5f, h * 0.5f)
        c.drawBitmap(base, 0f, 0f, null)
        c.restore()
        return out
    }

    /**
     * icearrow.tga cropped to its opaque bounds, stretched and rotated by 112.5°.
     */
    private fun loadIceBoltBitmap(): Bitmap? {
        // Reuses iceArrowBmp when ensureLoaded has already set it.
        val src0 = iceArrowBmp ?: loadTga("texture/effect/icearrow.tga") ?: return null
        // Crop near-opaque bounds so only the bolt itself is transformed.
        val base = cropOpaque(src0) ?: src0
        val m = android.graphics.Matrix().apply {
            postScale(ICE_BOLT_LENGTH, ICE_BOLT_THICKNESS)
            postRotate(ICE_BOLT_ANGLE_DEG)
        }
        // If createBitmap throws, only the rotation is applied.
        return runCatching {
            Bitmap.createBitmap(base, 0, 0, base.width, base.height, m, true)
        }.getOrElse {
            rotateBitmap(base, ICE_BOLT_ANGLE_DEG)
        }
    }

    private fun cropOpaque(src: Bitmap, alphaMin: Int = 24): Bitmap? {
        if (src.isRecycled) return null
        val w = src.width
        val h = src.height
        // Bitmaps 1 px wide or high give null, as do fully transparent ones.
        if (w <= 1 || h <= 1) return null
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        var minX = w
        var minY = h
        var maxX = -1
        var maxY = -1
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                // The top byte of an ARGB pixel is alpha; 24 out of 255 counts as visible.
                if ((px[row + x] ushr 24) >= alphaMin) {
                    if (x < minX) minX = x
                    if (y < minY) minY = y
                    if (x > maxX) maxX = x
                    if (y > maxY) maxY = y
                }
            }
        }
        if (maxX < minX || maxY < minY) return null
        val pad = 1
        val left = (minX - pad).coerceAtLeast(0)
        val top = (minY - pad).coerceAtLeast(0)
        // Opaque pixels at x 10–20 in a 32-px wide image give left 9 and width 13.
        val cw = (maxX - minX + 1 + pad * 2).coerceAtMost(w - left)
        val ch = (maxY - minY + 1 + pad * 2).coerceAtMost(h - top)
        if (cw <= 1 || ch <= 1) return null
        return runCatching { Bitmap.createBitmap(src, left, top, cw, ch) }.getOrNull()
    }

    private fun rotateBitmap(src: Bitmap, degrees: Float): Bitmap? {
        if (src.isRecycled) return null
        val m = android.graphics.Matrix().apply { postRotate(degrees) }
        return runCatching {
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        }.getOrNull()
    }

    /**
     * freeze_ice / freeze_iceb / freeze_icec, reshaped and tinted; missing or undecodable files are skipped.
     */
    private fun loadFrostSpikeBitmaps(): List<Bitmap> {
        val out = ArrayList<Bitmap>(FROST_SPIKE_BMPS.size)
        // Missing or undecodable files are skipped without a log.
        for (rel in FROST_SPIKE_BMPS) {
            val f = dataStore.ensureFile(rel) ?: continue
            val raw = UiBmp.decode(f, keyBlack = true) ?: continue
            // Stretch into a tall spike, then tint.
            val stretched = reshapeFrostSpike(raw) ?: raw
            val tinted = tintFrostSpikeWhite(stretched) ?: stretched
            out += tinted
        }
        return out
    }

    /** Thunder ball BMP frames, then the waterball SPR+ACT frames. */
    private fun loadWizardProjectileFrames() {
        // Thunder frames are published even when the list is empty; waterball frames are published
        // only when loading succeeds.
        val thunderFrames = ArrayList<Bitmap>(THUNDER_BALL_BMPS.size)
        for (rel in THUNDER_BALL_BMPS) {
            val b = loadBmp(rel) ?: continue
            thunderFrames += b
        }
        thunderBallFrames.set(thunderFrames)
        loadSprActFrames(WATERBALL_BASE)?.let { (frames, delay) ->
            waterBallFrames.set(frames)
            waterBallFrameDelayMs = delay
        }
    }

    /**
     * Narrows the bitmap and stretches it vertically (0.28 × 1.7).
     */
    private fun reshapeFrostSpike(src: Bitmap): Bitmap? {
        if (src.isRecycled) return null
        // A failure in createBitmap gives null, and the caller keeps the unshaped image.
        val m = android.graphics.Matrix().apply { postScale(FROST_SPIKE_NARROW, FROST_SPIKE_STRETCH) }
        return runCatching {
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        }.getOrNull()
    }

    /**
     * Tints the frost spike to a cool white.
     */
    private fun tintFrostSpikeWhite(src: Bitmap?): Bitmap? = src?.let {
        // Each output channel mixes all three inputs and adds 95–110, so a black pixel becomes
        // (95, 100, 110).
        tint(it, floatArrayOf(
            0.35f, 0.45f, 0.45f, 0f, 95f,
            0.35f, 0.45f, 0.45f, 0f, 100f,
            0.35f, 0.45f, 0.5f,  0f, 110f,
            0f,    0f,    0f,    1f, 0f,
        ))
    }

    private fun loadBmp(rel: String, keyBlack: Boolean = false): Bitmap? {
        // Missing files and undecodable files are logged separately.
        val file = dataStore.ensureFile(rel) ?: run {
            Log.w(TAG, "missing bmp $rel")
            return null
        }
        return UiBmp.decode(file, keyBlack = keyBlack) ?: run {
            Log.w(TAG, "decode failed $rel")
            null
        }
    }

    /**
     * First frame of a SPR that is larger than one pixel in both directions.
     */
    private fun loadSprFrame(baseRel: String): Bitmap? {
        val rel = "$baseRel.spr"
        // A missing file starts an HTTP prefetch and returns null. A later call can succeed once
        // the file arrives.
        val file = dataStore.ensureFile(rel) ?: run {
            dataStore.prefetchFromHttp(rel)
            return null
        }
        val spr = runCatching { SprFile.load(file) }.getOrNull() ?: return null
        val count = spr.frameCount()
        // Frames of 1 px in either direction are skipped.
        for (i in 0 until count) {
            val b = AvatarRenderer.frameToBitmap(spr, i) ?: continue
            if (b.width > 1 && b.height > 1) return b
        }
        return null
    }

    /**
     * 축복 SPR+ACT strip; falls back to a single SPR frame, then to a tinted pok bitmap.
     */
    private fun loadBlessingActFrames() {
        val sprRel = "$BLESSING_SPR.spr"
        val actRel = "$BLESSING_SPR.act"
        val sprFile = dataStore.ensureFile(sprRel)
        val actFile = dataStore.ensureFile(actRel)
        if (sprFile == null) dataStore.prefetchFromHttp(sprRel)
        if (actFile == null) dataStore.prefetchFromHttp(actRel)
        // If either file is missing, a single SPR frame is used, otherwise a tinted pok.
        if (sprFile == null || actFile == null) {
            blessingBmp = loadSprFrame(BLESSING_SPR) ?: tintCool(pokBmp)
            return
        }
        // The strip is rendered with both index arguments set to 0.
        val strip = AvatarRenderer.renderPathActionStrip(sprFile, actFile, 0, 0)
        if (strip != null && strip.frames.isNotEmpty()) {
            blessingFrames.set(strip.frames)
            blessingBmp = strip.frames.first()
            blessingFootPadPx = strip.bodyFootPadPx
            blessingFrameDelayMs = BLESSING_FRAME_MS
        } else {
            blessingBmp = loadSprFrame(BLESSING_SPR) ?: tintCool(pokBmp)
        }
    }

    private fun loadSightAssets() {
        loadSprActFrames(SIGHT_BASE)?.let { (frames, delay) ->
            sightFrames.set(frames)
            sightFrameDelayMs = delay
        }
        // When the fireball SPR is missing and no frames exist yet, the sight frames and their
        // delay are used instead.
        loadSprActFrames(FIREBALL_BASE)?.let { (frames, delay) ->
            fireballFrames.set(frames)
            fireballFrameDelayMs = delay
        } ?: run {
            if (fireballFrames.get().isEmpty()) {
                fireballFrames.set(sightFrames.get())
                fireballFrameDelayMs = sightFrameDelayMs
            }
        }
        loadSprActFrames(SPEAR_PROJ_BASE)?.let { (frames, delay) ->
            spearFrames.set(frames)
            spearFrameDelayMs = delay
        }
        loadSprActFrames("sprite/아이템/shockwave")?.let { (frames, delay) ->
            shockwaveFrames.set(frames)
            shockwaveFrameDelayMs = delay
        }
        loadSprActFrames("sprite/npc/skel_archer_arrow")?.let { (frames, delay) ->
            arrowFrames.set(frames)
            arrowFrameDelayMs = delay
        }
    }

    /**
     * Load a SPR+ACT pair into its usable frames and the delay of action 0, frame 0
     * (at least 40 ms; 80 ms when the ACT is missing or unreadable).
     */
    private fun loadSprActFrames(base: String): Pair<List<Bitmap>, Long>? {
        val sprRel = "$base.spr"
        val actRel = "$base.act"
        // A missing SPR prefetches both files. A missing ACT alone is prefetched, and loading
        // continues with the default delay.
        val sprFile = dataStore.ensureFile(sprRel) ?: run {
            dataStore.prefetchFromHttp(sprRel)
            dataStore.prefetchFromHttp(actRel)
            return null
        }
        if (dataStore.ensureFile(actRel) == null) {
            dataStore.prefetchFromHttp(actRel)
        }
        val spr = runCatching { SprFile.load(sprFile) }.getOrNull() ?: return null
        val frames = ArrayList<Bitmap>(spr.frameCount().coerceAtLeast(1))
        for (i in 0 until spr.frameCount()) {
            val b = AvatarRenderer.frameToBitmap(spr, i) ?: continue
            if (b.width > 1 && b.height > 1) frames += b
        }
        if (frames.isEmpty()) return null
        val actFile = dataStore.ensureFile(actRel)
            ?: java.io.File(dataStore.cacheRoot(), actRel).takeIf { it.isFile }
        val delay = actFile?.let { f ->
            runCatching { ActFile.load(f) }.getOrNull()?.delayMs(0, 0)?.toLong()?.coerceAtLeast(40L)
        } ?: 80L
        return frames to delay
    }

    /**
     * A colour-matrix recolour that leaves red low and lifts green and blue, so white (255, 255,
     * 255) becomes (102, 255, 255) once clamped.
     */
    private fun tintCyan(src: Bitmap?): Bitmap? = src?.let {
        tint(it, floatArrayOf(
            0.2f, 0.1f, 0.1f, 0f, 0f,
            0.3f, 0.9f, 0.3f, 0f, 20f,
            0.3f, 0.5f, 1.1f, 0f, 40f,
            0f,   0f,   0f,   1f, 0f,
        ))
    }

    private fun tintSteal(src: Bitmap?): Bitmap? = src?.let {
        tint(it, floatArrayOf(
            1.05f, 0.1f, 0.05f, 0f, 15f,
            0.1f, 1.0f, 0.05f, 0f, 10f,
            0.05f, 0.1f, 0.75f, 0f, 0f,
            0f,    0f,   0f,    1f, 0f,
        ))
    }

    private fun tintEnvenom(src: Bitmap?): Bitmap? = src?.let {
        tint(it, floatArrayOf(
            1.0f,  0.1f, 0.1f, 0f, 10f,
            0.15f, 0.75f, 0.15f, 0f, 5f,
            0.2f,  0.2f, 1.0f, 0f, 15f,
            0f,    0f,   0f,   1f, 0f,
        ))
    }

    private fun tintDetoxify(src: Bitmap?): Bitmap? = src?.let {
        tint(it, floatArrayOf(
            0.7f, 0.1f,  0.1f, 0f, 0f,
            0.2f, 1.0f,  0.2f, 0f, 15f,
            0.2f, 0.3f,  1.05f, 0f, 25f,
            0f,   0f,    0f,   1f, 0f,
        ))
    }

    // Color matrices are 4x5, row-major (R, G, B, A rows; last column is the offset).
    private fun tintWarm(src: Bitmap?): Bitmap? {
        if (src == null) return null
        return tint(src, floatArrayOf(
            1.1f, 0.2f, 0.05f, 0f, 20f,
            0.15f, 0.45f, 0.05f, 0f, 0f,
            0.05f, 0.05f, 0.2f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        ))
    }

    private fun tintCool(src: Bitmap?): Bitmap? {
        if (src == null) return null
        return tint(src, floatArrayOf(
            0.35f, 0.2f, 0.15f, 0f, 10f,
            0.2f, 0.55f, 0.35f, 0f, 15f,
            0.4f, 0.5f, 1f, 0f, 30f,
            0f, 0f, 0f, 1f, 0f,
        ))
    }

    /**
     * Scales each channel and keeps alpha. With (0.1, 0.1, 0.9), a pixel (200, 100, 50) becomes
     * (20, 10, 45).
     */
    private fun tintMultiply(src: Bitmap, r: Float, g: Float, b: Float): Bitmap {
        return tint(src, floatArrayOf(
            r, 0f, 0f, 0f, 0f,
            0f, g, 0f, 0f, 0f,
            0f, 0f, b, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        ))
    }

    private fun tintPurple(src: Bitmap?): Bitmap? {
        if (src == null) return null
        return tint(src, floatArrayOf(
            0.55f, 0.2f, 0.55f, 0f, 20f,
            0.15f, 0.2f, 0.35f, 0f, 10f,
            0.55f, 0.25f, 0.75f, 0f, 30f,
            0f, 0f, 0f, 1f, 0f,
        ))
    }

    private fun tintDark(src: Bitmap?): Bitmap? {
        if (src == null) return null
        return tint(src, floatArrayOf(
            0.2f, 0.05f, 0.05f, 0f, 0f,
            0.05f, 0.2f, 0.05f, 0f, 0f,
            0.05f, 0.05f, 0.2f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        ))
    }

    private fun tintDevotion(src: Bitmap?): Bitmap? {
        if (src == null) return null
        return tintMultiply(src, 0.1f, 0.1f, 0.9f)
    }

    /**
     * Each call allocates a new full-size ARGB_8888 bitmap; the source is only read.
     */
    private fun tint(source: Bitmap, matrix: FloatArray): Bitmap {
        val out = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        paint.colorFilter = ColorMatrixColorFilter(ColorMatrix(matrix))
        Canvas(out).drawBitmap(source, 0f, 0f, paint)
        return out
    }

    fun setSpiritBalls(aid: Long, num: Int) {
        // A count of zero or below removes the actor's spheres.
        if (num <= 0) {
            spiritBalls.remove(aid)
            return
        }
        // Counts above 15 are cut to 15, and every call restarts the fade from now.
        spiritBalls[aid] = SpiritBallState(num.coerceAtMost(15), System.currentTimeMillis())
        requestThunderCenter()
    }

    fun spiritBillboards(nowMs: Long): List<CombatFxController.Billboard> {
        val out = fxBillboardOut
        out.clear()
        // Uses the shared output list.
        if (spiritBalls.isEmpty()) return out
        requestThunderCenter()
        val bmp = thunderCenterBmp ?: thunderCenterFallback ?: run {
            if (!spiritTexWarned) {
                spiritTexWarned = true
                Log.w(TAG, "spiritBalls: no thunder_center texture")
            }
            return out
        }
        // identityHashCode separates the loaded texture from the fallback in the cache keys.
        val texKey = System.identityHashCode(bmp).toLong()
        for ((aid, state) in spiritBalls) {
            val wp = resolveWorldPos?.invoke(aid)
            if (wp == null) {
                if (spiritPosWarned.add(aid)) {
                    Log.w(TAG, "spiritBalls: no world pos for aid=$aid")
                }
                continue
            }
            val fade = SpiritSphereFx.fadeAlpha(state.startMs, nowMs)
            var index = 0
            // Stable negative billboard ids per actor, one slot per sphere.
            val baseId = -3_100_000L - (aid and 0xFFFFFL) * 40L
            SpiritSphereFx.forEachSphere(wp[0], wp[1], wp[2], state.num, nowMs, fade) { x, y, z, size, r, g, b, alpha ->
                // Texture identity in the high bits, sphere size bits in the low bits.
                val key = (texKey shl 32) xor (size.toBits().toLong() and 0xFFFFFFFFL)
                // The scale depends only on the texture and the sphere size, so it is cached under
                // the lock.
                val scale = synchronized(spiritScaleCache) {
                    spiritScaleCache.getOrPut(key) { SpiritSphereFx.billboardScale(size, bmp.width) }
                }
                out.add(CombatFxController.Billboard(
                    baseId - index, x, y, z, bmp, 0f, alpha.coerceIn(0f, 1f), scale, -1, true,
                    0f, 0f, 0f, 0f, r, g, b, true,
                ))
                index++
            }
        }
        return out
    }

    private fun requestThunderCenter() {
        // Nothing to do once the real texture is loaded.
        if (thunderCenterBmp != null) return
        if (thunderCenterFallback == null) {
            thunderCenterFallback = alphaCenter ?: ringBlue ?: alpha1
        }
        // Only one load runs at a time; the fallback is set before this check.
        if (!thunderCenterLoadStarted.compareAndSet(false, true)) return
        io.execute {
            try {
                loadThunderCenterBlocking()
            } finally {
                // Allow a later retry when the load failed.
                if (thunderCenterBmp == null) thunderCenterLoadStarted.set(false)
            }
        }
    }

    private fun loadThunderCenterBlocking() {
        if (thunderCenterBmp != null) return
        val bmp = loadBmp("texture/effect/thunder_center.bmp", keyBlack = true)
            ?: loadTga("texture/effect/thunder_center.tga")
            ?: return
        thunderCenterBmp = bmp
        // Cached scales were derived from the fallback's width, so they are dropped when the real
        // texture arrives.
        synchronized(spiritScaleCache) { spiritScaleCache.clear() }
    }

    private fun requestFurySuper() {
        // Returns when all five textures are present; otherwise only one load runs at a time.
        if (furySuperBmps.all { it != null }) return
        if (!furySuperLoadStarted.compareAndSet(false, true)) return
        io.execute {
            try {
                loadFurySuperBlocking()
            } finally {
                // Allow a later retry while any texture is still missing.
                if (furySuperBmps.any { it == null }) furySuperLoadStarted.set(false)
            }
        }
    }

    private fun loadFurySuperBlocking() {
        for (i in 1..5) {
            // Filled slots are skipped, so repeated calls retry only the missing textures.
            if (furySuperBmps[i - 1] != null) continue
            val relBmp = "texture/effect/super$i.bmp"
            val relTga = "texture/effect/super$i.tga"
            furySuperBmps[i - 1] = loadBmp(relBmp, keyBlack = true) ?: loadTga(relTga)
            if (furySuperBmps[i - 1] == null) {
                dataStore.prefetchFromHttp(relBmp)
                dataStore.prefetchFromHttp(relTga)
            }
        }
    }

    private fun fallbackPos(x: Float, y: Float, z: Float): FloatArray {
        // Returns the single shared array; the caller must read it before the next call.
        val pos = posFallback
        pos[0] = x
        pos[1] = y
        pos[2] = z
        return pos
    }

    private fun spamAbsorbSpirits(aid: Long) {
        // Spawns the absorb ring and a normal heal's particles on the actor.
        spawnCylinder(aid, SkillCylinderFx.Kind.ABSORB_RING)
        spamHealParticles(aid, false)
    }

    private fun spamFury(aid: Long) {
        spawnCylinder(aid, SkillCylinderFx.Kind.FURY)
    }

    /** Twelve lens sprites in a ring of radius 6 around the actor. */
    private fun spamTeihitStreak(aid: Long) {
        // The lens is loaded lazily on the calling thread.
        if (lens1Bmp == null) {
            loadTga("texture/effect/lens1.tga")?.let { lens1Bmp = it }
        }
        val bmp = lens1Bmp ?: alphaCenter ?: return
        val wp = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        for (i in 0 until 12) {
            // Twelve sprites every 30° on a 6-unit ring, starting after 100 ms and lasting 550 ms,
            // stretched to 1.76 in height.
            val ang = (6.2831855f * (i.toFloat() / 12)).toDouble()
            billboards.add(SpriteFx(
                idGen.decrementAndGet(), aid, bmp,
                wp[0] + cos(ang).toFloat() * 6f, wp[1], wp[2] + sin(ang).toFloat() * 6f,
                now + 100L, 550L, 40f, 0f, 0.8f, true,
                fadeEnds = true,
                scaleY = 0.8f * 2.2f,
            ))
        }
    }

    private fun spamFingerProjectile(srcId: Long, targetId: Long) {
        // A loaded blue_ivy is cached; fallbacks are not stored.
        val bmp = blueIvyBmp
            ?: loadBmp("texture/effect/blue_ivy.bmp")?.also { blueIvyBmp = it }
            ?: pokBmp
            ?: alphaCenter
            ?: return
        spawnTravel(
            srcId, targetId, bmp, 150L,
            scale = 1.4f,
            arcFactor = 0f,
            additive = true,
            rise0 = 20f,
            rise1 = 20f,
            alpha = 1f,
        )
    }

    /**
     * Asura ring plus six asura sprites (champion variant uses its own set), each growing
     * for 1200ms and then fading for 400ms, staggered by 100ms.
     */
    private fun spamBeginAsura(aid: Long, champion: Boolean) {
        spawnCylinder(aid, SkillCylinderFx.Kind.ASURA_RING)
        // The ring spawns even when the sprites cannot be placed.
        val bmps = if (champion) asuraChampBmps else asuraBmps
        val wp = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        for (i in 1..6) {
            val idx = i - 1
            // Missing slots are loaded synchronously. A failed load starts a prefetch, and that
            // sprite is skipped.
            if (bmps[idx] == null) {
                val rel = "texture/effect/" + (if (champion) "asura1" else "asura") + i + ".tga"
                val loaded = loadTga(rel)
                bmps[idx] = loaded
                if (loaded == null) dataStore.prefetchFromHttp(rel)
            }
            val bmp = bmps[idx] ?: continue
            val w = bmp.width.coerceAtLeast(1).toFloat()
            // Six sprites in a row from −30 to +30 units on x, 12 units apart, each starting 100
            // ms after the previous.
            val offsetX = (idx * 2.4f + -6f) * 5f
            val delay = idx * 100L
            // For a 128-px texture, the first phase scales from 0.83 to 0.4 over 1.2 s, and the
            // second from 0.4 to 0.67 over 400 ms while fading.
            val growScale = (106.666664f / w).coerceIn(0.2f, 6f)
            val midScale = (51.2f / w).coerceIn(0.15f, 6f)
            val endScale = (85.333336f / w).coerceIn(0.15f, 6f)
            // A 0.1 tint on every channel darkens both phases.
            billboards.add(SpriteFx(
                idGen.decrementAndGet(), aid, bmp, wp[0], wp[1], wp[2],
                now + delay, 1200L, 93.33333f, 0f, growScale, false, offsetX,
                fadeEnds = true,
                scaleEnd = midScale,
                tintR = 0.1f,
                tintG = 0.1f,
                tintB = 0.1f,
            ))
            billboards.add(SpriteFx(
                idGen.decrementAndGet(), aid, bmp, wp[0], wp[1], wp[2],
                now + 1200L + delay, 400L, 93.33333f, 0f, midScale, false, offsetX,
                fade = true,
                scaleEnd = endScale,
                tintR = 0.1f,
                tintG = 0.1f,
                tintB = 0.1f,
            ))
        }
    }

    /**
     * The job ids that remapEffectId treats as champions.
     */
    private fun isChampionJob(jobId: Int): Boolean =
        jobId == 4016 || jobId == 4070 || jobId == 4077 || jobId == 4106 || jobId == 4262 || jobId == 4342

    /**
     * Converts height units to pixels at 175/7.5 ≈ 23.33 px each, so 0.5 gives 11.7 and 6 gives
     * 140.
     */
    private fun poszToRisePx(posz: Float): Float = posz * 175f / 7.5f

    /**
     * Skills whose self-targeted ACK still shows success effects on the caster.
     */
    private fun successOnSelfAck(skillId: Int): Boolean = when (skillId) {
        276, 280, 281, 282, 283, 1008, 1017, 1018, 1019 -> true
        else -> false
    }

    /**
     * Skills whose ground effect handleAck does not spawn.
     */
    private fun usesNotifyGroundSkill(skillId: Int): Boolean = when (skillId) {
        83, 85, 89, 91, 110, 285, 286, 287, 288 -> true
        else -> false
    }

  /** Axis-aligned tile footprint centred on ([x], [z]) at height [y], with half-extent [half]. */
  data class LandProtectorTile(
    val x: Float,
    val y: Float,
    val z: Float,
    val half: Float,
  )

  /** Snapshot of a body bitmap drawn at a world position with a given alpha and draw order. */
  data class BodyGhost(
    val id: Long,
    val x: Float,
    val y: Float,
    val z: Float,
    val bitmap: Bitmap,
    val bodyFootPadPx: Float,
    val alpha: Float,
    val drawOrder: Int = -5,
  )

  /**
   * lastSpawnMs is updated in place by the per-frame tick through the map's value, so it is
   * volatile.
   */
  private data class DemonstrationUnit(
    val x: Float,
    val y: Float,
    val z: Float,
    @Volatile var lastSpawnMs: Long,
  )

  /**
   * One body snapshot in an Energy Coat trail, aged from startMs.
   */
  private data class EnergyCoatSnap(
    val x: Float,
    val y: Float,
    val z: Float,
    val bitmap: Bitmap,
    val footPadPx: Float,
    val startMs: Long,
  )

  /**
   * Cast bar timing; the bar expires when startMs + durationMs passes.
   */
  private data class CastBar(val startMs: Long, val durationMs: Long)

  /**
   * ix is the placement number that picks the pulse phase.
   */
  private data class LandProtectorPulse(val id: Long, val x: Float, val y: Float, val z: Float, val startMs: Long, val ix: Int)

  /**
   * HIT re-checks damage at flush time; SPAM_SKILL plays the skill parts.
   */
  private data class DeferredSkillFx(val atMs: Long, val kind: Kind, val event: SkillFxEvent) {
    enum class Kind { HIT, SPAM_SKILL }
  }

    /**
     * A lock-on or magic-target decal ready to draw, with its size already multiplied by 5.
     */
    data class LockOnDecal(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val size: Float,
        val brightness: Float,
        val rotationY: Float,
        val bitmap: Bitmap,
    )

    /** 프라임 차지 버스트 — 시작 ms / 지속 ms / 틴트 RGB / 선택적 위치(hasPos). */
    private data class PrimeChargeBurst(
        val id: Long,
        val aid: Long,
        val startMs: Long,
        val durationMs: Long,
        val tintR: Float,
        val tintG: Float,
        val tintB: Float,
        val x: Float,
        val y: Float,
        val z: Float,
        val hasPos: Boolean,
    )

    /** 락온 — 캐스터·타겟 id 기준, 또는 셀 좌표 기준 타일 락온. */
    private data class LockOn(
        val id: Long,
        val targetId: Long,
        val casterId: Long,
        val startMs: Long,
        val durationMs: Long,
        val cellX: Int = Int.MIN_VALUE, // MIN_VALUE = 타일 락온 아님
        val cellY: Int = Int.MIN_VALUE,
        val sizeCells: Float = 0f, // 타일 락온 크기(칸)
        val magicTarget: Boolean = false, // true=마법 타겟
    )

    /** 캐스터에게 걸릴 대기 중 이펙트 id 목록. */
    private data class PendingOnCaster(
        val ids: List<Int>,
        val quake: Boolean = false,
    )

    /**
     * The held ground effect and its cell, spawned when the cast ends.
     */
    private data class PendingGround(
        val effectId: Int,
        val cellX: Int,
        val cellY: Int,
    )

    // ---- Projectiles ----
    private data class Projectile(
        val id: Long,
        val bitmap: Bitmap,
        val x0: Float,
        val y0: Float,
        val z0: Float,
        val x1: Float,
        val y1: Float,
        val z1: Float,
        val rise0: Float,
        val rise1: Float,
        val startMs: Long,
        val durationMs: Long,
        val scale: Float,
        /** End scale; defaults to the start scale. */
        val scale1: Float = scale,
        val arcFactor: Float,
        val additive: Boolean,
        val fall: Boolean,
        val alpha: Float = 1f,
        /** Optional animation frames, advanced every [frameDelayMs]. */
        val frames: List<Bitmap>? = null,
        val frameDelayMs: Long = 80L,
        val retreat: Float = 0f,
        val arcWorld: Float = 0f,
        val faceTravel: Boolean = false,
        val fadeEnds: Boolean = false,
    )

    // ---- Resurrection rings ----
    private data class ResurrectionRing(
        val id: Long,
        val aid: Long,
        val startMs: Long,
        val durationMs: Long = RESURRECTION_RING_MS,
    )

    /**
     * World-space ring decal drawn for a resurrection effect.
     */
    data class ResurrectionRingDecal(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val size: Float,
        val alpha: Float,
        val bitmap: Bitmap,
    )

    // ---- Sight orbs ----
    private data class SightOrb(
        val id: Long,
        val aid: Long,
        val startMs: Long,
        val x: Float,
        val y: Float,
        val z: Float,
    )

    /** Spirit sphere count and the time they started. */
    private data class SpiritBallState(
        val num: Int,
        val startMs: Long,
    )

    /** Billboard sprite effect and its drawing options. */
    private data class SpriteFx(
        val id: Long,
        val aid: Long,
        val bitmap: Bitmap,
        val x: Float, val y: Float, val z: Float,
        val startMs: Long,
        val durationMs: Long,
        val risePx: Float,
        val riseExtra: Float,            // 向上額外偏移 px
        val scale: Float,
        val additive: Boolean = false,
        val offX: Float = 0f, val offZ: Float = 0f,
        val radialExtra: Float = 0f,
        val frames: List<Bitmap>? = null,
        val frameDelayMs: Long = 80L,
        val fade: Boolean = true,
        val fadeEnds: Boolean = false,
        val scalePulse: Boolean = true,
        val alphaMax: Float = 1f,        // 整體最大透明度
        val sparkle: Boolean = false,
        val sparkNumber: Int = 1,
        val drawOrder: Int = -2,         // sort key for drawing
        // Non-uniform scale values; NaN (default) means unset.
        val scaleY: Float = Float.NaN,
        val scaleEnd: Float = Float.NaN,
        val scaleYEnd: Float = Float.NaN,
        // Per-sprite color tint; 1,1,1 (default) leaves the color unchanged.
        val tintR: Float = 1f,
        val tintG: Float = 1f,
        val tintB: Float = 1f,
    )

    /** Venom dust position and the time of its last spawn. */
    private data class VenomDustUnit(
        val x: Float, val y: Float, val z: Float,
        @Volatile var lastSpawnMs: Long,
    )
}
