package net.telvetra.client.render

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import net.telvetra.client.net.SkillFxEvent
import net.telvetra.client.sprite.EffectTableRepository

class SkillFxController {

    // ── Sonic Blow ring — start and end scale of the ring billboard ──
    @Volatile private var sonicRingScale0: Float = 50f / 512f
    @Volatile private var sonicRingScale1: Float = 180f / 512f
    // ── Venom Knife / Acid Terror ──
    @Volatile private var venomKnifeScale: Float = 20f / 256f
    @Volatile private var acidTerrorScale: Float = 20f / 256f

    // ── Potion Pitcher ──
    @Volatile private var potionPitcherScale: Float = 20f / 256f

    // ── Venom Dust — persistent puff spawn per ground unit ──
    @Volatile private var venomDustScale: Float = 0.5f
    /** Extra rise over the puff lifetime. */
    @Volatile private var venomDustRiseExtra: Float = 1f
    /** Active Venom Dust emitters, keyed by unit id. */
    private val venomDustUnits = ConcurrentHashMap<Long, VenomDustUnit>()

    // ── Demonstration ──
    private val demonstrationUnits = ConcurrentHashMap<Long, DemonstrationUnit>()
    /** Flipbook frames loaded by [ensureDemonstrationFrames]. */
    private val demonstrationFrames = AtomicReference<List<Bitmap>>()
    /**
     * With 30 ms frames, about 23 frame steps fit in one 700 ms cycle.
     */
    @Volatile private var demonstrationFrameDelayMs = 30L
    @Volatile private var demonstrationScale = 5.5f
    @Volatile private var demonstrationCycleMs = 700L
    private fun spamSonicBlowRing(aid: Long) {
        // The bitmap falls back through ring2Bmp, ringTex, then alphaCenter. If none is loaded, no
        // ring is spawned.
        val bmp = ring2Bmp ?: ringTex ?: alphaCenter ?: return
        val resolve = resolveWorldPos ?: return
        val pos = resolve(aid) ?: return
        // decrementAndGet is atomic, so concurrent spawns never receive the same id.
        val id = idGen.decrementAndGet()
        billboards.add(
            SpriteFx(
                id = id, casterId = aid, bitmap = bmp,
                startX = pos[0], startY = pos[1], startZ = pos[2],
                startMs = System.currentTimeMillis(),
                durationMs = 400L,
                // Ring rises 12 units while scaling from scale0 to scale1.
                totalRise = 12f,
                peakRise  = 0f,
                scale0    = sonicRingScale0,
                scale1    = sonicRingScale1,
                orientToCamera = true,
            )
        )
    }

    // ── Venom Knife — 200ms flight ──
    private fun spamVenomKnife(srcId: Long, targetId: Long) {
        val bmp = venomKnifeBmp ?: stoneBmp ?: return
        spawnTravel(
            casterId = srcId, targetId = targetId, bmp = bmp,
            travelMs = 200L,
            scale = venomKnifeScale, rotateDegPerSecond = 0f,
            horizontalArc = false, heightToChest = 20f,
            fallbackHeight = 20f,
        )
    }

    // ── Acid Terror — 300ms flight ──
    private fun spamAcidTerror(srcId: Long, targetId: Long) {
        // Loading happens before the read so the first cast can use the bottle. If it is still
        // null, stoneBmp is used.
        ensureAcidBottle()
        val bmp = acidBottleBmp ?: stoneBmp ?: return
        spawnTravel(
            casterId = srcId, targetId = targetId, bmp = bmp,
            travelMs = 300L,
            scale = acidTerrorScale, rotateDegPerSecond = 0f,
            horizontalArc = false, heightToChest = 20f,
            fallbackHeight = 20f,
        )
    }

    // ── Potion Pitcher — 300ms flight ──
    private fun spamPotionPitcher(srcId: Long, targetId: Long) {
        ensurePotionBottle()
        // Only the potion bottle is loaded here. The acid bottle is used only if an earlier Acid
        // Terror loaded it.
        val bmp = potionBottleBmp ?: acidBottleBmp ?: stoneBmp ?: return
        spawnTravel(
            casterId = srcId, targetId = targetId, bmp = bmp,
            travelMs = 300L,
            scale = potionPitcherScale, rotateDegPerSecond = 0.15f,
            horizontalArc = false, heightToChest = 20f,
            fallbackHeight = 20f,
        )
    }

    // ── Demonstration at the caster ──
    private fun spamDemonstration(aid: Long) {
        ensureDemonstrationFrames()
        val resolve = resolveWorldPos ?: return
        val pos = resolve(aid) ?: return
        spawnDemonstrationAt(pos[0], pos[1], pos[2], System.currentTimeMillis())
    }

    /** Registers a Demonstration ground unit; [tickDemonstrationUnits] emits its beams. */
    fun spawnDemonstrationUnit(unitId: Long, x: Float, y: Float, z: Float) {
        ensureDemonstrationFrames()
        // A zero lastSpawnMs makes the next tick emit right away. Registering an existing id
        // replaces the unit and restarts its timer.
        demonstrationUnits[unitId] = DemonstrationUnit(x, y, z, 0L)
    }
    fun removeDemonstrationUnit(unitId: Long) {
        demonstrationUnits.remove(unitId)
    }

    /** Per-frame tick for [demonstrationUnits]. Emits one beam flipbook
     *  per unit every [demonstrationCycleMs]. */
    private fun tickDemonstrationUnits(nowMs: Long) {
        // Returning early skips frame loading while no units exist.
        if (demonstrationUnits.isEmpty()) return
        ensureDemonstrationFrames()
        // Volatile settings are read once, so every unit in this tick uses the same cycle.
        val cycle = demonstrationCycleMs
        // ConcurrentHashMap iteration tolerates units being added or removed from other threads
        // during the loop.
        for ((_, unit) in demonstrationUnits) {
            // A zero lastSpawnMs marks a unit that has never fired, so it spawns on its first
            // tick. After that it waits a full cycle: with a 700 ms cycle and a last spawn at
            // 1000, a tick at 1600 skips and one at 1700 spawns.
            if (unit.lastSpawnMs != 0L && nowMs - unit.lastSpawnMs < cycle) continue
            unit.lastSpawnMs = nowMs
            spawnDemonstrationAt(unit.x, unit.y, unit.z, nowMs)
        }
    }

    /** Spawn one Demonstration beam flipbook at (x,y,z). Each SpriteFx lives
     *  for one cycle; the caller queues the next one after the cycle elapses. */
    private fun spawnDemonstrationAt(x: Float, y: Float, z: Float, startMs: Long) {
        // Every caller runs ensureDemonstrationFrames first, so the reference is expected to be
        // set here. An empty list returns without spawning.
        val frames = demonstrationFrames.get()!!
        // The first frame is the base bitmap. A one-frame list is drawn as a still image, because
        // frames is passed only when there is more than one.
        val base = frames.firstOrNull() ?: return
        val frameMs = demonstrationFrameDelayMs
        val id = idGen.decrementAndGet()
        val cycle = demonstrationCycleMs
        val scale = demonstrationScale
        // A single jet rises 8 units over [cycle] ms.
        billboards.add(
            SpriteFx(
                id = id, casterId = 0L, bitmap = base,
                startX = x, startY = y, startZ = z,
                startMs = startMs, durationMs = cycle,
                totalRise = 8f,
                peakRise = 0f,
                scale0 = scale,
                frames = if (frames.size > 1) frames else null,
                frameMs = frameMs,
            )
        )
    }

    fun spawnVenomDustUnit(unitId: Long, x: Float, y: Float, z: Float) {
        // Registering an existing id replaces the unit, and its first puff comes on the next tick.
        venomDustUnits[unitId] = VenomDustUnit(x, y, z, 0L)
    }
    fun removeVenomDustUnit(unitId: Long) {
        venomDustUnits.remove(unitId)
    }

    /** Per-frame tick for [venomDustUnits]. Each unit emits one puff every 100 ms. */
    private fun tickVenomDustUnits(nowMs: Long) {
        if (venomDustUnits.isEmpty()) return
        // Without the particle bitmap no puffs spawn, but units stay registered.
        val bmp = particle3Bmp ?: return
        val scale = venomDustScale
        val riseExtra = venomDustRiseExtra
        for ((_, unit) in venomDustUnits) {
            // There is no zero check here. A fresh unit's lastSpawnMs of 0 makes any wall-clock
            // nowMs pass the 100 ms test, so the first tick spawns. Each puff lives 100 ms, the
            // same as the interval, so about one puff per unit is alive at a time.
            if (nowMs - unit.lastSpawnMs >= 100L) {
                unit.lastSpawnMs = nowMs
                billboards.add(
                    SpriteFx(
                        id = idGen.decrementAndGet(), casterId = 0L, bitmap = bmp,
                        startX = unit.x, startY = unit.y, startZ = unit.z,
                        startMs = nowMs, durationMs = 100L,
                        totalRise = 0f,
                        peakRise = riseExtra,
                        scale0 = scale,
                        orientToCamera = false,
                    )
                )
            }
        }
    }

    /** Routes an effect id through the EffectTable; ids 11 and 309 go
     *  straight to [spamEffect]. */
    private fun spamEffectTable(effectId: Int, aid: Long, event: SkillFxEvent?) {
        val id = effectId
        // Ids 11 and 309 skip the EffectTable lookup entirely.
        if (id == 11 || id == 309) {
            spamEffect(id, aid)
            return
        }
        // An id missing from the table draws and plays nothing.
        val entry = EffectTableRepository.entry(id) ?: return
        dispatchTableEntry(entry, aid, event)
    }

    private fun spamNamed(name: String, srcId: Long, targetId: Long, count: Int = 1, cellX: Int = 0, cellY: Int = 0) {
        val entry = EffectTableRepository.named(name) ?: return
        // A targetId of 0 means no target. Most branches below then aim at the caster through tid
        // ?: srcId.
        val tid: Long? = targetId.takeIf { it != 0L }
        when (entry.named) {
            "quake"              -> { scheduleQuake(0L); return }
            "firebolt"           -> {
                // Drops pok.bmp onto the target.
                val tBmp = pokBmp ?: return
                // With no target, the effect falls onto the caster.
                spawnFallOnto(tid ?: srcId, tBmp, 500L, 1.2f, additive = true)
                EffectTableRepository.resolveWav(entry)?.let { play(it) }
                return
            }
            "absorb_spirits"     -> { spamAbsorbSpirits(srcId); return }
            "finger_projectile"  -> { spamFingerProjectile(srcId, tid ?: srcId); return }
            "arrow_projectile"   -> { spamArrowProjectile(srcId, tid ?: srcId); return }
            "arrow_shower_projectile" -> {
                // This branch passes the raw targetId, which may be 0, together with the cell
                // coordinates.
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
        // Named entries not matched above reach this point. Song grounds stop here, and everything
        // else goes through generic dispatch.
        if (SongGroundFx.isSongGround(entry.named)) {
            // Song grounds are not dispatched from here.
            return
        }
        // Generic dispatch through the table entry.
        dispatchTableEntry(entry, tid ?: srcId, event = null)
    }

    private fun maybeSayJoke(aid: Long) {
        // Only the local player's casts produce a chat line. Without the isLocalPlayer callback,
        // nothing is said.
        val isLocal = isLocalPlayer ?: return
        if (!isLocal(aid)) return
        val line = getJokeScream().randomJoke() ?: return
        requestPublicSay?.invoke(line)
    }

    private fun maybeSayScream(aid: Long) {
        val isLocal = isLocalPlayer ?: return
        if (!isLocal(aid)) return
        val line = getJokeScream().randomScream() ?: return
        requestPublicSay?.invoke(line)
    }

    /** Pops the ground effect deferred for [casterId], if any, and spawns
     *  it at its cell. No-op if no pending entry exists. */
    private val pendingGround = ConcurrentHashMap<Long, PendingGround>()
    private fun flushPendingGround(casterId: Long) {
        // remove makes the flush one-shot, so a repeated call is a no-op.
        val p = pendingGround.remove(casterId) ?: return
        spamGroundEffect(p.effectId, p.cellX, p.cellY)
    }

    /** Spawn a table-driven ground effect at a cell. Named object grounds and
     *  sage property grounds are skipped; otherwise the entry's WAV plays and
     *  STR / quad-horn kinds spawn their visual. */
    private fun spamGroundEffect(effectId: Int, cellX: Int, cellY: Int) {
        val entry = EffectTableRepository.entry(effectId) ?: return
        // These grounds draw their visuals elsewhere.
        when (entry.named) {
            "demonstration",
            "magnus", "portal", "readyportal", "icewall", "sanctuary",
            "firepillar_on" -> return
        }
        // Sage property grounds play neither the table WAV nor a visual here.
        if (isSageGroundNamed(entry.named)) return
        // The WAV plays before the kind switch, so it sounds for every remaining kind, even an STR
        // whose file fails to resolve.
        EffectTableRepository.resolveWav(entry)?.let { play(it) }
        when (entry.kind) {
            EffectTableRepository.Kind.STR -> {
                val strFile = EffectTableRepository.resolveFile(entry)
                // Single burst anchored to the target cell.
                if (strFile != null) strFx?.spamAtCell(strFile, cellX, cellY, seam = false)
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
}
