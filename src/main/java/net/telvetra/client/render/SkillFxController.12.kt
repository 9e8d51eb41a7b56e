package net.telvetra.client.render

import android.graphics.Bitmap
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import net.telvetra.client.net.SkillFxEvent
import net.telvetra.client.sprite.EffectTableRepository

class SkillFxController {

    private fun applyEntryExtras(entry: EffectTableRepository.Entry) {
        for ((delay, path) in entry.delayedWavs) playDelayed(path, delay)
        val qd = entry.quakeDelayMs
        // A quake is scheduled only when a delay is given. A missing duration defaults to 420 ms.
        if (qd != null) scheduleQuake(qd, entry.quakeDurationMs ?: 420L)
    }

    /** Play [path] after [delayMs] ms (immediately when ≤0). */
    private fun playDelayed(path: String, delayMs: Long) {
        // A non-positive delay plays on the calling thread right away, without the scheduler.
        if (delayMs <= 0L) { play(path); return }
        getDelayedFx().schedule({ play(path) }, delayMs, TimeUnit.MILLISECONDS)
    }

    // ── Custom skill projectiles ------------------------------------------

    /** Single spear projectile travelling from [srcId] to [targetId]. */
    private fun spamSpearProjectile(srcId: Long, targetId: Long) {
        // Prefer the dedicated spear frames; fall back to POK / alpha-center
        // if none decoded.
        val frames = spearFrames.get()
        // If no spear frame, POK or alphaCenter bitmap exists, nothing is spawned.
        val bmp = frames.firstOrNull() ?: pokBmp ?: alphaCenter ?: return
        // Width is floored at 1 to avoid dividing by zero. Example: a 64 px frame gives about
        // 0.333.
        val widthScale = (21.333334f / bmp.width.coerceAtLeast(1)).coerceIn(0.15f, 3.5f)
        spawnTravel(
            srcId, targetId, bmp,
            flightMs = 140L,
            scale = widthScale,
            heightScale = 0.0f,
            additive = false,
            minW = 20f, maxW = 20f,
            widthScale = 1.0f,
            frames = frames.ifEmpty { null }, frameDelayMs = spearFrameDelayMs,
            perpRandom = true,
        )
    }

    /** Single boomerang shield projectile. */
    private fun spamShieldProjectile(srcId: Long, targetId: Long) {
        ensureShieldBoomerangBmp()
        val bmp = shieldBoomerangBmp ?: return
        val widthScale = (1f / 3f).coerceIn(0.2f, 3.5f)
        spawnTravel(
            srcId, targetId, bmp,
            flightMs = 140L,
            scale = widthScale,
            heightScale = 0.0f,
            additive = false,
            minW = 20f, maxW = 20f,
            widthScale = 1.0f,
            perpRandom = true,
            perpAtStart = true,
        )
    }

    private fun ensureShieldBoomerangBmp() {
        val current = shieldBoomerangBmp
        // Reload when the bitmap is missing, recycled, or only the alphaCenter placeholder. If
        // loading fails, the current value is kept.
        if (current != null && !current.isRecycled && current !== alphaCenter) return
        loadBmp("texture/effect/shield_boomerang.bmp")?.let { shieldBoomerangBmp = it }
    }

    private fun spamGrandCross(aid: Long, event: SkillFxEvent?) {
        // A (0, 0) cell counts as no cell, so the caster's own position is used. If either
        // resolver yields null, nothing is spawned.
        val caster = if (event != null && (event.x != 0 || event.y != 0)) {
            resolveCellPos?.invoke(event.x, event.y)
        } else {
            resolveWorldPos?.invoke(aid)
        } ?: return
        // One shared start time keeps every shaft and arc pulse in step.
        val now = System.currentTimeMillis()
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
                rotationRad = (deg / 180.0 * Math.PI).toFloat(),
            ))
        }
    }

    /**
     * Store / overwrite an owner's devotion targets. Non-positive ids are
     * dropped; when none remain the owner's entry is removed.
     */
    fun setDevotionList(ownerAid: Long, targetAids: LongArray) {
        // First pass counts only, so the common all-positive case needs a single allocation.
        // Example: [3, 0, -1, 7] stores [3, 7].
        var clean = 0
        for (t in targetAids) if (t > 0L) clean++
        if (clean == 0) {
            devotionLinks.remove(ownerAid)
            return
        }
        if (clean == targetAids.size) {
            // Stored as a copy, so later writes to the caller's array don't change the stored
            // links.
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
        // The list is shared. Callers must finish with one result before calling again, or its
        // contents are replaced.
        fxBillboardOut.clear()
        if (devotionLinks.isEmpty()) return fxBillboardOut
        val bmp = devotionLineBmp ?: alphaCenter ?: return fxBillboardOut
        // Reserve up front so the list doesn't grow mid-frame.
        fxBillboardOut.ensureCapacity(devotionLinks.size * 16)
        for ((owner, targets) in devotionLinks) {
            // If the owner's position can't be resolved, all of its links are skipped this frame.
            val c = resolveWorldPos?.invoke(owner) ?: continue
            for (tgt in targets) {
                if (tgt <= 0L) continue
                val t = resolveWorldPos?.invoke(tgt) ?: continue
                val dx = t[0] - c[0]
                val dy = t[1] - c[1]
                val dz = t[2] - c[2]
                for (s in 0 until 8) {
                    // Segment midpoints, so u runs 0.0625 … 0.9375 and no billboard sits exactly
                    // on the owner or the target.
                    val u = (s + 0.5f) / 8
                    val sx = c[0] + dx * u
                    val sy = c[1] + dy * u
                    val sz = c[2] + dz * u
                    // Id depends only on owner, target and segment, so each segment keeps the same
                    // id from frame to frame. Example: owner 5, target 2, segment 1 gives 5 xor 16
                    // xor 1048576 = 1048597, so the id is -1048597.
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
        val bmp = frames.firstOrNull() ?: alphaCenter ?: return
        val target = resolveWorldPos?.invoke(aid) ?: return
        val delay = shockwaveFrameDelayMs.coerceAtLeast(40L)
        // Lifetime covers one pass of the frames, clamped to 400–700 ms. Example: 12 frames at 50
        // ms gives 600, and 20 frames gives 700. A single frame lasts 700.
        val life = if (frames.size > 1) (delay * frames.size).coerceIn(400L, 700L) else 700L
        billboards.add(SpriteFx(
            id = idGen.decrementAndGet(), aid = aid, bitmap = bmp,
            worldX = target[0], worldY = target[1], worldZ = target[2],
            startMs = System.currentTimeMillis(), durationMs = life,
            anchorHeight = 28f, heightOffset = 12f, widthScale = 1.35f,
            frames = if (frames.size > 1) frames else null,
            frameDelayMs = delay,
            additive = true,
            rotate = false,
        ))
    }

    private fun spamRgCoin(aid: Long) {
        val bmp = coinABmp ?: loadBmp("texture/effect/coin_a.bmp")
            ?.also { coinABmp = it }
            ?: pok1Bmp ?: alphaCenter ?: return
        // Whatever bitmap was chosen is cached, fallbacks included, so coin_a is not loaded again
        // once a fallback is in use.
        coinABmp = bmp
        val target = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        val coinLife = 1500L
        val widthScale = (0.13333334f / bmp.width.coerceAtLeast(1)).coerceIn(0.15f, 2.5f)
        // Twelve coins, started 50 ms apart.
        for (k in 0 until 12) {
            // Jitter is uniform in [-50, 50) on each axis.
            val jx = (Random.nextFloat() - 0.5f) * 2f * 50f
            val jz = (Random.nextFloat() - 0.5f) * 2f * 50f
            val height = 16f + Random.nextFloat() * 20f
            val lift = 8f + Random.nextFloat() * 24f
            billboards.add(SpriteFx(
                id = idGen.decrementAndGet(), aid = aid, bitmap = bmp,
                worldX = target[0], worldY = target[1], worldZ = target[2],
                startMs = now + k * 50L, durationMs = coinLife,
                anchorHeight = height,
                heightOffset = lift,
                widthScale = widthScale,
                perspective = true,
                jitterX = jx, jitterZ = jz,
                additive = true,
                bounce = true,
                rotate = false,
                bounceDamping = 0.8f,
            ))
        }
    }

    private fun spamRaidLens(aid: Long) {
        // Throttled per caster: at most one burst every 400 ms.
        val now = System.currentTimeMillis()
        // A caster with no entry counts as last fired at 0, so its first cast always passes.
        val last = raidLensDedupe[aid] ?: 0L
        if (now - last < 400L) return
        raidLensDedupe[aid] = now
        // `lens1` ships as TGA; fall back to alphaCenter tinted
        // (0.1, 0.1, 1.0) if the TGA decode fails.
        val bmp = lens1Bmp ?: loadTga("texture/effect/lens1.tga")?.also { lens1Bmp = it }
            ?: alphaCenter?.let { tintMultiply(it, 0.1f, 0.1f, 1f) }?.also { lens1Bmp = it }
            ?: return
        val target = resolveWorldPos?.invoke(aid) ?: return
        val worldW = 0.06666667f
        val widthScale = (worldW / bmp.width.coerceAtLeast(1)).coerceIn(0.05f, 2f)
        val heightScale = (1f / bmp.height.coerceAtLeast(1)).coerceIn(0.2f, 4f)
        val frameDur = 550L
        // All ten lenses start together 100 ms after the cast. The throttle above uses the cast
        // time, not this start time.
        val start = now + 100L
        repeat(10) {
            // Jitter is uniform in [-200, 200) on each axis.
            val jx = (Random.nextFloat() - 0.5f) * 2f * 200f
            val jz = (Random.nextFloat() - 0.5f) * 2f * 200f
            val heightBase = 20f + Random.nextFloat() * 30f
            val heightOff = 10f + Random.nextFloat() * 20f
            billboards.add(SpriteFx(
                id = idGen.decrementAndGet(), aid = aid, bitmap = bmp,
                worldX = target[0], worldY = target[1], worldZ = target[2],
                startMs = start,
                durationMs = frameDur,
                anchorHeight = heightBase,
                heightOffset = heightOff,
                widthScale = widthScale,
                perspective = true,
                jitterX = jx, jitterZ = jz,
                additive = true,
                bounce = true,
                rotate = false,
                bounceDamping = 0.8f,
                texelHeightScale = heightScale,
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
        // Same rule with a 1200 ms ceiling. Example: 10 frames at 40 ms gives 400.
        val life = if (frames.size > 1) (delay * frames.size).coerceIn(400L, 1200L) else 1200L
        billboards.add(SpriteFx(
            id = idGen.decrementAndGet(), aid = aid, bitmap = bmp,
            worldX = target[0], worldY = target[1], worldZ = target[2],
            startMs = System.currentTimeMillis(), durationMs = life,
            anchorHeight = 24f, heightOffset = 0f, widthScale = 1.2f,
            frames = if (frames.size > 1) frames else null,
            frameDelayMs = delay,
            additive = false,
            rotate = false,
        ))
    }

    private fun ensureCconfineFrames() {
        // Decoding is attempted only once. If it fails, later casts keep using the alphaCenter
        // fallback and never retry.
        if (cconfineLoadStarted) return
        if (cconfineFrames.get().isNotEmpty()) return
        cconfineLoadStarted = true
        val decoded = loadSprActFrames("sprite/이펙트/cconfine")
        if (decoded != null) {
            cconfineFrames.set(decoded.first)
            cconfineFrameDelayMs = decoded.second
        }
    }

    private fun spamArrowProjectile(srcId: Long, targetId: Long) {
        spawnArrowVolley(srcId, targetId, 1, 0f)
    }

    /**
     * Fires a 10-arrow volley from the caster, aimed at the given cell
     * when one is supplied, and plays the `ef_arrow_shower_projectile`
     * sound. Throttled to once per 400 ms per caster.
     */
    private fun spamArrowShowerProjectile(srcId: Long, targetId: Long, cellX: Int, cellY: Int) {
        val now = System.currentTimeMillis()
        val last = arrowShowerDedupe[srcId] ?: 0L
        if (now - last < 400L) return
        arrowShowerDedupe[srcId] = now

        EffectTableRepository.named("ef_arrow_shower_projectile")?.let { entry ->
            EffectTableRepository.resolveWav(entry)?.let { play(it) }
        }
        // A (0, 0) cell means no ground target, so the volley aims at targetId.
        val ground = if (cellX > 0 || cellY > 0) resolveCellPos?.invoke(cellX, cellY) else null
        spawnArrowVolley(srcId, targetId, 10, 7.5f, ground)
    }

}
