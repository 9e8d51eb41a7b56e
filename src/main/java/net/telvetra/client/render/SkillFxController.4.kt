package net.telvetra.client.render

import android.graphics.Bitmap
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.ArrayDeque
import net.telvetra.client.audio.WavSoundPlayer
import net.telvetra.client.net.SkillFxEvent
import net.telvetra.client.sprite.SkillEffectRepository

class SkillFxController(
    private val effects: SkillEffectRepository,
    private val sounds: WavSoundPlayer?,
    private val strFx: StrFxController?,
) {
    /**
     * One daemon thread runs the bitmap loads one at a time, off the caller's thread, and does not
     * keep the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "classioro-skillfx").apply { isDaemon = true }
    }
    private val cylinders = ConcurrentLinkedQueue<SkillCylinderFx.Pulse>()
    private val landProtectors = ConcurrentLinkedQueue<LandProtectorPulse>()
    private val quadHorns = ConcurrentLinkedQueue<SkillQuadHornFx.Horn>()
    private val billboards = ConcurrentLinkedQueue<SpriteFx>()
    private val projectiles = ConcurrentLinkedQueue<Projectile>()
    private val magnumDedupe = HashMap<Long, Long>()

    private val raidLensDedupe = ConcurrentHashMap<Long, Long>()

    private val arrowShowerDedupe = ConcurrentHashMap<Long, Long>()
    private val castBars = ConcurrentHashMap<Long, CastBar>()
    private val lockOns = ConcurrentHashMap<Long, LockOn>()
    private val resurrectionRings = ConcurrentHashMap<Long, ResurrectionRing>()
    private val pendingGround = ConcurrentHashMap<Long, PendingGround>()
    private val pendingOnCaster = ConcurrentHashMap<Long, PendingOnCaster>()

    private val onCasterDedupe = ConcurrentHashMap<Long, Long>()
    private val spiritBalls = ConcurrentHashMap<Long, SpiritBallState>()
    private val fxBillboardOut = ArrayList<CombatFxController.Billboard>(64)
    private val spiritScaleCache = HashMap<Long, Float>()
    private val spiritPosWarned = ConcurrentHashMap.newKeySet<Long>()

    @Volatile private var spiritTexWarned = false
    @Volatile private var thunderCenterBmp: Bitmap? = null
    @Volatile private var thunderCenterFallback: Bitmap? = null
    private val thunderCenterLoadStarted = AtomicBoolean(false)
    private val devotionLinks = ConcurrentHashMap<Long, LongArray>()
    private val venomDustUnits = ConcurrentHashMap<Long, VenomDustUnit>()
    internal val songUnits = ConcurrentHashMap<Long, SongGroundFx.Unit>()

    private val songHoverBmps = ConcurrentHashMap<String, Bitmap>()
    private val songHoverLoading = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var songFlatCache: List<SongGroundFx.FlatTile> = emptyList()
    @Volatile private var songFlatCacheRev: Int = -1
    private val songRev = AtomicInteger(0)
    @Volatile private var quakeAmp: Float = 0f
    @Volatile private var quakeUntilMs: Long = 0L

    @Volatile private var quakeDurationMs: Long = 420L

    @Volatile var resolveWorldPos: ((Long) -> FloatArray?)? = null

    private val frozenAids: ConcurrentLinkedQueue<Long> = ConcurrentLinkedQueue()

    private val energyCoatAids = ConcurrentHashMap.newKeySet<Long>()

    private val energyCoatTrails = ConcurrentHashMap<Long, ArrayDeque<EnergyCoatSnap>>()

    private val energyCoatLastSampleMs = ConcurrentHashMap<Long, Long>()

    private val furyAids = ConcurrentHashMap.newKeySet<Long>()

    private val furyLastCycleMs = ConcurrentHashMap<Long, Long>()

    @Volatile private var furySuperBmps: Array<Bitmap?>? = null
    private val furySuperLoadStarted = AtomicBoolean(false)
    private val demonstrationUnits = ConcurrentHashMap<Long, DemonstrationUnit>()

    private val demonstrationFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var demonstrationFrameDelayMs: Long = 200L
    @Volatile private var demonstrationScale: Float = 1f
    @Volatile private var demonstrationCycleMs: Long = 800L
    @Volatile private var demonstrationLoadStarted = false

    private val forcedSightUntil = ConcurrentHashMap<Long, Long>()
    private val ruwachOrbs = ConcurrentLinkedQueue<SightOrb>()
    private val ruwachHeard = ConcurrentHashMap.newKeySet<Long>()

    private val cylinderLoopKeys = ConcurrentHashMap<Long, String>()
    private val portalDiscWavIndex = ConcurrentHashMap<Long, Long>()

    private val deferredSkillFx = ConcurrentLinkedQueue<DeferredSkillFx>()

    private val sightOrbs = ConcurrentLinkedQueue<SightOrb>()

    private val primeChargeBursts = ConcurrentLinkedQueue<PrimeChargeBurst>()

    private fun ensureDemonstrationFrames() {
        // The flag is set before loading, so a load that returns null is not tried again on later
        // calls.
        if (demonstrationLoadStarted) return
        if (demonstrationFrames.get().isNotEmpty()) return
        demonstrationLoadStarted = true
        val loaded = loadSprActFrames("sprite/\uc774\ud329\ud2b8/\ub370\ubaac\uc2a4\ud2b8\ub808\uc774\uc158")
        if (loaded != null) {
            val (frames, delayMs) = loaded
            demonstrationFrames.set(frames)
            demonstrationFrameDelayMs = delayMs.coerceAtLeast(40L)
            frames.firstOrNull()?.let { first ->
                demonstrationScale = (42.666668f / first.width.coerceAtLeast(1)).coerceIn(0.4f, 3.5f)
            }
            // Example: 6 frames × 200 ms = 1200 ms. 2 frames × 40 ms = 80 ms is raised to 400 ms.
            demonstrationCycleMs = (frames.size * demonstrationFrameDelayMs)
                .coerceIn(400L, 2000L)
        }
    }

    fun clear() {
        // The stored keys are the only handle for stopping loop sounds, so the loops are stopped
        // before the map is cleared.
        for (key in cylinderLoopKeys.values) sounds?.stopLoop(key)
        cylinderLoopKeys.clear()
        portalDiscWavIndex.clear()
        cylinders.clear(); landProtectors.clear(); quadHorns.clear(); billboards.clear(); projectiles.clear()
        sightOrbs.clear()
        ruwachOrbs.clear(); primeChargeBursts.clear(); ruwachHeard.clear(); forcedSightUntil.clear(); frozenAids.clear(); energyCoatAids.clear(); energyCoatTrails.clear(); energyCoatLastSampleMs.clear()
        furyAids.clear(); furyLastCycleMs.clear(); furySuperBmps = arrayOfNulls(5); furySuperLoadStarted.set(false)
        magnumDedupe.clear()
        raidLensDedupe.clear()
        arrowShowerDedupe.clear()
        castBars.clear(); lockOns.clear(); resurrectionRings.clear(); pendingGround.clear(); deferredSkillFx.clear(); pendingOnCaster.clear(); onCasterDedupe.clear(); spiritBalls.clear(); fxBillboardOut.clear()
        spiritScaleCache.clear(); spiritPosWarned.clear(); spiritTexWarned = false
        thunderCenterBmp = null; thunderCenterFallback = null
        thunderCenterLoadStarted.set(false)
        // songRev is bumped as well as resetting the cache rev, so no tiles built before the clear
        // are treated as current.
        devotionLinks.clear(); venomDustUnits.clear(); demonstrationUnits.clear(); songUnits.clear(); songFlatCache = emptyList(); songFlatCacheRev = -1; songRev.incrementAndGet()
        quakeAmp = 0f; quakeUntilMs = 0L; quakeDurationMs = 420L
    }

    fun spawnSongGround(unitId: Long, x: Float, y: Float, z: Float, named: String) {
        val unit = SongGroundFx.spawn(unitId, x, y, z, named) ?: return
        songUnits[unitId] = unit
        songRev.incrementAndGet()
        unit.hoverTexture?.let(::preloadSongHover)
    }

    fun removeSongGround(unitId: Long) {
        if (songUnits.remove(unitId) != null) songRev.incrementAndGet()
    }

    fun songFlatTiles(): List<SongGroundFx.FlatTile> {
        if (songUnits.isEmpty()) return emptyList()
        val r = songRev.get()
        // songFlatCacheRev starts at -1 and songRev only grows from 0, so the first call always
        // rebuilds the tiles. After that, tiles are rebuilt only when a spawn, remove or clear has
        // bumped songRev.
        if (r == songFlatCacheRev) return songFlatCache
        val tiles = SongGroundFx.flatTiles(songUnits.values)
        songFlatCache = tiles
        songFlatCacheRev = r
        return tiles
    }

    fun songHoverDraws(nowMs: Long): List<SongGroundFx.HoverDraw> {
        if (songUnits.isEmpty()) return emptyList()
        return SongGroundFx.hoverDraws(songUnits.values, nowMs)
    }

    fun songHoverBitmap(texture: String): Bitmap? {
        songHoverBmps[texture]?.let { return it }
        // The load runs on the io thread, so the second lookup usually still returns null. It
        // covers a load that finished meanwhile.
        preloadSongHover(texture)
        return songHoverBmps[texture]
    }

    private fun preloadSongHover(rel: String) {
        // add() returns false while a load for this texture is in flight, so each texture is
        // loaded at most once at a time.
        if (songHoverBmps.containsKey(rel) || !songHoverLoading.add(rel)) return
        io.execute {
            try {
                loadBmp(rel)?.let { songHoverBmps[rel] = it }
            } finally {
                // The flag is removed in finally, so a failed or null load can be retried on the
                // next request.
                songHoverLoading.remove(rel)
            }
        }
    }

    fun handle(event: SkillFxEvent) {
        ensureLoaded()
        val row = effects.entry(event.skillId)
        when (event.kind) {
            SkillFxEvent.Kind.ACK -> {
                val skipSpamSpell = row?.hideCastAura == true
                // Skill 61 always gets a 1000 ms cast time, whatever delayTime says, but it is
                // excluded from lock-on and ground targeting below.
                val bars = event.skillId == 61 || event.delayTime > 0
                val castDelayMs = when {
                    event.skillId == 61 -> 1000
                    event.delayTime > 0 -> event.delayTime
                    else -> 0
                }
                // hideCastAura and hideCastBar are checked separately. With no table row, both the
                // aura and the bar are shown.
                if (castDelayMs > 0 && !skipSpamSpell) {
                    spamBeginSpell(event.srcId, castDelayMs, event.property, event.skillId)
                }
                if (castDelayMs > 0 && row?.hideCastBar != true) {
                    startCastBar(event.srcId, castDelayMs)
                }
                if (bars && event.skillId != 61) {
                    // A target of 0 or the caster itself means no unit target. Then the ground
                    // cell is used, unless it is (0, 0), which is treated as no position.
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
                endCastBar(event.srcId)
                if (event.skillId == 136) strFx?.preload("sonicblow")
                row?.let { handleBeforeHit(event, it) }
            }
            SkillFxEvent.Kind.HIT -> {
                // A negative attackMT counts as 0. A positive one defers the hit effect to
                // wall-clock now plus that delay. Immediate hits need a table row and positive
                // damage.
                val strikeDelay = event.attackMT.coerceAtLeast(0)
                if (strikeDelay > 0) {
                    deferredSkillFx.add(
                        DeferredSkillFx(
                            atMs = System.currentTimeMillis() + strikeDelay,
                            kind = DeferredSkillFx.Kind.HIT,
                            ev = event,
                        ),
                    )
                } else if (row != null && event.damage > 0) {
                    handleHitNow(event, row)
                }
            }
            SkillFxEvent.Kind.SUCCESS -> {
                row?.let {
                    // With no target, success effects land on the caster.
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
        val out = ArrayList<SkillCylinderFx.Pulse>(cylinders.size)
        val it = cylinders.iterator()
        while (it.hasNext()) {
            val p = it.next()
            val age = nowMs - p.startMs
            // The expiry test runs before the age < 0 skip, so a pulse that has not started yet
            // stays queued. On expiry its loop sound is stopped and its step entry dropped, so
            // neither map keeps entries for dead pulses.
            if (age >= SkillCylinderFx.pulseLifetimeMs(p)) {
                cylinderLoopKeys.remove(p.id)?.let { key -> sounds?.stopLoop(key) }
                portalDiscWavIndex.remove(p.id)
                it.remove()
                continue
            }
            // A pulse whose startMs is still ahead of nowMs is kept but not returned for drawing.
            if (age < 0) continue
            if (p.kind == SkillCylinderFx.Kind.READY_PORTAL || p.kind == SkillCylinderFx.Kind.PORTAL) {
                tickPortalDiscWav(p.id, age)
            }
            if (p.aid != 0L) {
                val wp = resolveWorldPos?.invoke(p.aid)
                if (wp != null) {
                    // A pulse tied to an aid follows that unit's current position. The queued
                    // pulse keeps its stored coordinates, which are used whenever the position
                    // cannot be resolved.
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
        // Example: at age 650 ms the step is 3. If frames skip from step 0 to step 3, the sound
        // plays once, not once per missed step, and a step at or below the last one recorded is
        // never played again.
        val loop = ageMs / 200L
        val last = portalDiscWavIndex[pulseId]
        if (last != null && loop <= last) return
        portalDiscWavIndex[pulseId] = loop
        play("effect/ef_readyportal.wav")
    }

}
