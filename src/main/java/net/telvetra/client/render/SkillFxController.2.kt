package net.telvetra.client.render

import android.graphics.Bitmap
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

/**
 * Owns skill-effect state and textures. Textures arrive from the single "skill-fx" thread, so an
 * effect can be rendered before its bitmap or frames exist. Rendering must tolerate null bitmaps
 * and empty frame lists.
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
    @Volatile private var thunderCenterFallback: Bitmap? = null
    @Volatile private var thunderPangBmp: Bitmap? = null
    @Volatile private var venomKnifeBmp: Bitmap? = null
    @Volatile private var waterOutBmp: Bitmap? = null
    @Volatile private var winkBmp: Bitmap? = null

    @Volatile private var nextRetryMs: Long = 0L
    @Volatile private var potionBottleLoadStarted: Boolean = false
    @Volatile private var quakeAmp: Float = 0f
    @Volatile private var quakeUntilMs: Long = 0L
    @Volatile private var spiritTexWarned: Boolean = false

    /**
     * The repository is created on first access, not when the controller is constructed.
     */
    private val jokeScream by lazy { JokeScreamRepository(dataStore) }

    private val songUnits = ConcurrentHashMap<Long, SongGroundFx.Unit>()
    private val songHoverBmps = ConcurrentHashMap<String, Bitmap>()
    private val songHoverLoading: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    @Volatile private var songFlatCache: List<SongGroundFx.FlatTile> = emptyList()
    /** Song revision the flat cache was built for; -1 = never built. */
    @Volatile private var songFlatCacheRev: Int = -1
    /**
     * Starts at 0 while songFlatCacheRev starts at -1, so the two differ until the flat cache has
     * been built once.
     */
    private val songRev = AtomicInteger(0)
    private val tarotBmps = ConcurrentHashMap<String, Bitmap>()
    /**
     * Frame lists start empty rather than null, so readers get no frames before loading. The whole
     * list is swapped in one set, so a reader never sees a half-filled list.
     */
    private val cconfineFrames = AtomicReference<List<Bitmap>>(emptyList())
    /**
     * At 80 ms per frame, a 10-frame animation lasts 800 ms.
     */
    @Volatile private var cconfineFrameDelayMs: Long = 80L
    private val raidLensDedupe = ConcurrentHashMap<Long, Long>()
    private val arrowShowerDedupe = ConcurrentHashMap<Long, Long>()
    @Volatile private var quakeDurationMs: Long = 420L
    private val cylinders = ConcurrentLinkedQueue<SkillCylinderFx.Pulse>()
    private val landProtectors = ConcurrentLinkedQueue<LandProtectorPulse>()
    private val landProtectorIx = AtomicInteger(0)
    private val quadHorns = ConcurrentLinkedQueue<SkillQuadHornFx.Horn>()
    private val billboards = ConcurrentLinkedQueue<SpriteFx>()
    private val projectiles = ConcurrentLinkedQueue<Projectile>()
    /** Source of ids for client-side effects. */
    private val idGen = AtomicLong(-700000L)
    /**
     * This is a plain HashMap, unlike the concurrent maps around it, so every access must stay on
     * one thread.
     */
    private val magnumDedupe = HashMap<Long, Long>()
    private val castBars = ConcurrentHashMap<Long, CastBar>()
    private val lockOns = ConcurrentHashMap<Long, LockOn>()
    private val resurrectionRings = ConcurrentHashMap<Long, ResurrectionRing>()
    private val pendingGround = ConcurrentHashMap<Long, PendingGround>()
    private val pendingOnCaster = ConcurrentHashMap<Long, PendingOnCaster>()
    private val onCasterDedupe = ConcurrentHashMap<Long, Long>()
    private val spiritBalls = ConcurrentHashMap<Long, SpiritBallState>()
    /**
     * This is a reused output list. 64 is only the initial capacity, and the list grows past it if
     * needed.
     */
    private val fxBillboardOut = ArrayList<CombatFxController.Billboard>(64)
    /**
     * This is a plain HashMap, so it needs the same single-thread access as magnumDedupe.
     */
    private val spiritScaleCache = HashMap<Long, Float>(16)
    /**
     * This is a one-shot claim flag, like loadStarted, so the thunder centre texture is requested
     * at most once.
     */
    private val thunderCenterLoadStarted = AtomicBoolean(false)
    private val spiritPosWarned: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Six slots stay null until loaded. Readers must handle a null slot and must not index past 5.
     */
    @Volatile private var asuraBmps: Array<Bitmap?> = arrayOfNulls(6)
    @Volatile private var asuraChampBmps: Array<Bitmap?> = arrayOfNulls(6)
    /**
     * This is one reused 3-element buffer, so its contents hold only until the next write. Copy
     * any value that must outlive that.
     */
    private val posFallback = FloatArray(3)

    /** Single daemon thread for texture loading. */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "skill-fx").apply { isDaemon = true }
    }

    /**
     * This is atomic so that only one caller across threads can claim the start of loading.
     * loadComplete is the separate flag that turns true afterwards.
     */
    private val loadStarted = AtomicBoolean(false)
    @Volatile private var loadComplete = false
    private val frostSpikeBmps = AtomicReference<List<Bitmap>>(emptyList())
    private val frozenShellFrames = AtomicReference<List<Bitmap>>(emptyList())

    /** Ids of entities currently shown frozen. */
    private val frozenAids = ConcurrentLinkedQueue<Long>()

    private val energyCoatAids: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * The map is concurrent but each ArrayDeque inside it is not, so a single trail must only be
     * changed by one thread at a time.
     */
    private val energyCoatTrails = ConcurrentHashMap<Long, ArrayDeque<EnergyCoatSnap>>()
    private val energyCoatLastSampleMs = ConcurrentHashMap<Long, Long>()

    private val furyAids: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    private val furyLastCycleMs = ConcurrentHashMap<Long, Long>()
    /**
     * Five slots, null until loaded.
     */
    @Volatile private var furySuperBmps: Array<Bitmap?> = arrayOfNulls(5)
    private val furySuperLoadStarted = AtomicBoolean(false)

    // Render scales of individual skill effects.
    @Volatile var sonicRingScale0: Float = 1.0f
    @Volatile var sonicRingScale1: Float = 3.0f

    @Volatile var venomKnifeScale: Float = 0.4f
    @Volatile var acidTerrorScale: Float = 0.4f
    @Volatile var potionPitcherScale: Float = 0.4f
    @Volatile var venomDustScale: Float = 0.5f
    /** Extra rise applied to Venom Dust particles. */
    @Volatile var venomDustRiseExtra: Float = 12f

    private val venomDustUnits = ConcurrentHashMap<Long, VenomDustUnit>()

    private val demonstrationFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var demonstrationFrameDelayMs: Long = 80L
    @Volatile var demonstrationScale: Float = 1.2f
    /** Length of one Demonstration flame cycle. */
    @Volatile var demonstrationCycleMs: Long = 800L

    private val demonstrationUnits = ConcurrentHashMap<Long, DemonstrationUnit>()

    private val thunderBallFrames = AtomicReference<List<Bitmap>>(emptyList())
    private val waterBallFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var waterBallFrameDelayMs: Long = 80L
    private val blessingFrames = AtomicReference<List<Bitmap>>(emptyList())
    /**
     * This is shorter than the 80 ms used elsewhere: 30 ms per frame plays 10 frames in 300 ms.
     */
    @Volatile private var blessingFrameDelayMs: Long = 30L
    private val smokeFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var smokeFrameDelayMs: Long = 80L
    private val particle1Frames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var particle1FrameDelayMs: Long = 80L
    private val sightFrames = AtomicReference<List<Bitmap>>(emptyList())
    private val fireballFrames = AtomicReference<List<Bitmap>>(emptyList())
    private val spearFrames = AtomicReference<List<Bitmap>>(emptyList())
    private val devotionLinks = ConcurrentHashMap<Long, LongArray>()
    private val shockwaveFrames = AtomicReference<List<Bitmap>>(emptyList())
    private val arrowFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var sightFrameDelayMs: Long = 80L
    @Volatile private var fireballFrameDelayMs: Long = 80L
    @Volatile private var spearFrameDelayMs: Long = 80L
    @Volatile private var shockwaveFrameDelayMs: Long = 80L
    @Volatile private var arrowFrameDelayMs: Long = 80L
    private val forcedSightUntil = ConcurrentHashMap<Long, Long>()
    private val ruwachOrbs = ConcurrentLinkedQueue<SightOrb>()
    private val ruwachHeard: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    private val cylinderLoopKeys = ConcurrentHashMap<Long, String>()
    private val portalDiscWavIndex = ConcurrentHashMap<Long, Long>()

    /** Daemon scheduler for delayed effects, created on first use. */
    private val delayedFx by lazy {
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "skill-fx-delay").apply { isDaemon = true }
        }
    }

    private val deferredSkillFx = ConcurrentLinkedQueue<DeferredSkillFx>()

    private val sightOrbs = ConcurrentLinkedQueue<SightOrb>()

    private val primeChargeBursts = ConcurrentLinkedQueue<PrimeChargeBurst>()

    /**
     * These hooks are all nullable and unset by default. Each use must cope with the hook being
     * null and with a null result.
     */
    @Volatile var resolveWorldPos: ((Long) -> FloatArray?)? = null
    @Volatile var resolveCellPos: ((Int, Int) -> FloatArray?)? = null
    @Volatile var resolveJobId: ((Long) -> Int?)? = null
    @Volatile var resolveFacingDir: ((Long) -> Int?)? = null
    @Volatile var bumpEntityDirection: ((Long) -> Unit)? = null
    @Volatile var requestPublicSay: ((String) -> Unit)? = null
    @Volatile var isLocalPlayer: ((Long) -> Boolean)? = null
    @Volatile var lastLocalGroundSkill: (() -> Pair<Int, Int>?)? = null

    /**
     * In SIGHTRASHER_DIRS, 5.66 is 8/√2 rounded, so the diagonal entries are also about 8 units
     * long (5.66² × 2 ≈ 64.1). All these tables are built once and shared by every instance.
     */
    companion object {
        /** Cell offsets of the Grand Cross shafts: centre, the four arms out to 4 cells, and the diagonals. */
        private val GRANDCROSS_SHAFT_OFFSETS: List<Pair<Float, Float>> = buildList {
            add(0f to 0f)
            // i runs 1 to 4, so each arm gets cells 1 through 4. With the centre and the four
            // diagonals that gives 1 + 16 + 4 = 21 offsets.
            for (i in 1 until 5) {
                val d = i.toFloat()
                add(-d to 0f)
                add(d to 0f)
                add(0f to d)
                add(0f to -d)
            }
            // Diagonals sit only at distance 1, unlike the arms, which reach 4 cells.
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

        /** Eight Sightrasher directions, 8 units long. */
        private val SIGHTRASHER_DIRS: List<Pair<Float, Float>> = listOf(
            0f to -8f,
            5.66f to -5.66f,
            8f to 0f,
            5.66f to 5.66f,
            0f to 8f,
            -5.66f to 5.66f,
            -8f to 0f,
            -5.66f to -5.66f,
        )
    }
}
