package net.telvetra.client.render

import android.graphics.Bitmap
import kotlin.math.cos
import kotlin.math.sin

class SkillFxController {
    @Volatile private var acCenter2: Bitmap? = null
    @Volatile private var acidBottleBmp: Bitmap? = null
    @Volatile private var acidBottleLoadStarted = false
    @Volatile private var agiUpBmp: Bitmap? = null
    @Volatile private var alpha1: Bitmap? = null
    @Volatile private var alphaCenter: Bitmap? = null
    @Volatile private var alphaDown: Bitmap? = null
    @Volatile private var aquaBmp: Bitmap? = null
    @Volatile private var blessingBmp: Bitmap? = null
    /**
     * Starts at 0f, so there is no padding until a value is written.
     */
    @Volatile private var blessingFootPadPx = 0f
    @Volatile private var blessingPokBmp: Bitmap? = null
    @Volatile private var blueIvyBmp: Bitmap? = null
    /**
     * This stays null until a callback is assigned. Kotlin requires a null check or ?.invoke
     * before calling it.
     */
    @Volatile private var bumpEntityDirection: ((Long) -> Unit)? = null
    @Volatile private var cconfineLoadStarted = false
    @Volatile private var coinABmp: Bitmap? = null
    @Volatile private var demonstrationLoadStarted = false
    @Volatile private var detoxifyBmp: Bitmap? = null

    companion object {
        /**
         * Asset paths must stay character for character as the asset names, including the Korean
         * folder and file names.
         */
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
        private val THUNDER_BALL_BMPS = listOf(
            "texture/effect/thunder_ball_a.bmp",
            "texture/effect/thunder_ball_b.bmp",
            "texture/effect/thunder_ball_c.bmp",
            "texture/effect/thunder_ball_d.bmp",
            "texture/effect/thunder_ball_e.bmp",
            "texture/effect/thunder_ball_f.bmp",
        )
        private const val SMOKE_BASE = "sprite/이팩트/smoke"
        private const val QUAKE_MS = 420L
        private const val QUAKE_AMP = 0.55f
        private const val FREEZE_GLOW_BMP = "texture/effect/freeze_a.bmp"
        private const val FROZEN_SHELL_SPR = "sprite/이팩트/얼음땡"
        private const val FROZEN_GLOW_SIZE_PX = 96f
        private const val FROZEN_SHELL_HEIGHT_PX = 110f
        private val FROST_SPIKE_BMPS = listOf(
            "texture/effect/freeze_ice.bmp",
            "texture/effect/freeze_iceb.bmp",
            "texture/effect/freeze_icec.bmp",
        )
        private const val FROST_SPIKE_MIN = 4
        private const val FROST_SPIKE_MAX = 14
        private const val FROST_SPIKE_STRETCH = 1.7f
        private const val FROST_SPIKE_NARROW = 0.28f
        private const val FROST_SPIKE_HEIGHT_PX = 150f
        private const val FROST_SPIKE_LIFE_MS = 420L
        private const val FROST_TRAVEL_MS = 450L
        private const val AQUA_SPR = "sprite/이팩트/성수뜨기"
        private const val AQUA_MS = 1200L

        private const val FIREBALL_MS = 250L
        private const val FIREBALL_RISE_PX = 28f
        private const val FIREBALL_SIZE = 200
        private const val FIREBALL_DUPES = 5
        private const val FIREBALL_DELAY_MS = 160L
        /**
         * The step is negative. If it is applied once per copy, the delays run 160, 120, 80, 40, 0
         * across FIREBALL_DUPES = 5, since 160 + 4 × (−40) = 0. More copies or a larger step would
         * take the delay below zero.
         */
        private const val FIREBALL_DELAY_DELTA_MS = -40L
        private const val FIREBALL_ALPHA_MAX = 0.2f
        private const val FIREBALL_ALPHA_DELTA = 0.2f
        private const val FIREBALL_FRAME_PX = 64f

        private const val SONIC_RING_MS = 400L
        /**
         * The ring triples in size over SONIC_RING_MS, going from 100 to 300.
         */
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
        private const val LOAD_RETRY_MS = 1500L
        private const val STEAL_COUNT = 7
        private const val SPRITE_MS = 700L
        private const val FAST_MOVE_SAMPLE_MS = 30L
        /**
         * This is an Int, unlike the other durations, which are Long. Kotlin arithmetic can mix
         * the two, but assigning this value to a Long needs toLong().
         */
        private const val AUTOCOUNTER_CAST_MS = 1000

        /**
         * Five pairs. The first value steps by 60 from -120 and the second by 1.25 from 20: (-120,
         * 20), (-60, 21.25), (0, 22.5), (60, 23.75), (120, 25). The first values are symmetric
         * around zero, so the middle entry sits at 0.
         */
        private val GRANDCROSS_SHAFT_OFFSETS = List(5) { k ->
            (-120f + 60f * k) to (20f + k * 1.25f)
        }
        /**
         * Eight points 45° apart on an ellipse 9.5 across in x and 7.5 in z, each paired with a
         * third value that rises by 0.08 from 2.2. For i = 1: dx ≈ 9.5 × 0.707 ≈ 6.72, dz ≈ 7.5 ×
         * 0.707 ≈ 5.30, third = 2.28. The last entry, i = 7, gets 2.76.
         */
        private val GRANDCROSS_ARC_OFFSETS = List(8) { i ->
            val angDeg = i * 45f
            val rad = Math.toRadians(angDeg.toDouble())
            val dx = (9.5f * cos(rad)).toFloat()
            val dz = (7.5f * sin(rad)).toFloat()
            Triple(dx, dz, 2.2 + i * 0.08)
        }
        private const val BLESSING_MS = 1500L
        private const val BLESSING_FRAME_MS = 30L
        private const val BLESSING_RISE_PX = 120f
        private const val BLESSING_SCALE = 1.0f
        private const val BLESSING_SPR = "sprite/이팩트/축복"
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
        private const val SIGHT_DURATION_MS = 12200L
        private const val SIGHT_ORB_COUNT = 10
        private const val SIGHT_ROTATE_LATE_DELTA = -0.1f
        private const val SIGHT_SIZE_DELTA = 20

        private const val RESURRECTION_RING_SIZE = 14f
        private const val RESURRECTION_RING_MS = 3200L

        private const val WINK_SPR = "sprite/이팩트/wink"

        private const val RUWACH_DURATION_MS = 12200L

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

        private const val DEVOTION_SEGMENTS = 8

        /**
         * The space inside the file name is part of the path and must be kept.
         */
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
        const val EF_TELEPORT = 304
        private const val FIRSTAID_BMP = "texture/effect/pikapika2.bmp"
        private const val FIRSTAID_MS = 1000L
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

        private const val REMOTE_CAST_IMPACT_MS = 450L
        private const val ICE_BOLT_START_X = 5f
        private const val ICE_BOLT_START_Z = 2f
        private const val ICE_BOLT_START_RAND = 1f
        private const val ICE_BOLT_ANGLE_DEG = 112.5f
        private const val ICE_BOLT_LENGTH = 1.75f
        private const val ICE_BOLT_THICKNESS = 0.72f
        private const val ICE_BOLT_SIZE = 80f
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
        /**
         * The size grows fivefold, from 100 to 500.
         */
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

        private const val RAID_LENS_DUPES = 10
        private const val RAID_LENS_DELAY_MS = 100L
        private const val RAID_LENS_MS = 550L
        private const val RAID_LENS_SIZE_X = 10f
        private const val RAID_LENS_SIZE_Y = 150f
        private const val RAID_LENS_END_RAND = 40f
        private const val RAID_LENS_ALPHA = 0.8f
        private const val RAID_LENS_DEDUPE_MS = 400L
        private const val RG_COIN_DUPES = 12
        private const val RG_COIN_DUP_MS = 50L
        private const val RG_COIN_SIZE_PX = 20f
        private const val RG_COIN_ALPHA = 0.8f
        private const val RG_COIN_END_RAND = 10f
        private const val RG_COIN_MS = 1500L
        private const val COIN_A_BMP = "texture/effect/coin_a.bmp"

        private const val PRIMECHARGE_COUNT = 36
        private const val PRIMECHARGE_MS = 1800L
        private const val PRIMECHARGE_TURNS = 2.2f
        private const val PRIMECHARGE_RADIUS = 1.15f
        private const val PRIMECHARGE_RADIUS_POSZ = 1.05f
        private const val PRIMECHARGE_EXPAND = 0.55f
        private const val PRIMECHARGE_BALL_SCALE = 0.95f
        private const val PRIMECHARGE_MID_POSZ = 1.05f

        private const val VENOM_DUST_SIZE = 80f
        private const val VENOM_DUST_INTERVAL_MS = 100L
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
         * Eight directions 45° apart, each scaled to length 4.8. The values come from
         * floating-point trig, so points on an axis are near zero but not exactly zero. i = 1
         * gives about (3.39, 3.39), and i = 2 gives about (0.0, 4.8).
         */
        private val SIGHTRASHER_DIRS = List(8) { i ->
            val ang = Math.toRadians(i * 45.0)
            (cos(ang) * 4.8).toFloat() to (sin(ang) * 4.8).toFloat()
        }
    }
}
