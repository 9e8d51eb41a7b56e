/*
 * Builds pyramid-shaped horn meshes for skill effects, some short-lived and some persistent, and
 * turns them into per-frame vertex data. Spawn functions pick random or fixed sizes, offsets and
 * tilts for each preset. They return immutable Horn records stamped with a start time, and
 * spawnEarthSpikePath chains single-horn path presets along a line with staggered starts. Each
 * frame, sample turns a horn's age into an AnimSample. expandHorn needs that sample and the unit
 * pyramid to write rotated, scaled world vertices into a buffer the caller owns.
 */
package net.telvetra.client.render

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Procedural horn meshes for skill effects.
 * Expands a unit pyramid into world-space vertices at [WORLD_SCALE].
 */
object SkillQuadHornFx {

    /**
     * Total delay spread across a spike path; because fractions stop at 0.92, the last spike
     * starts about 257 ms after the first.
     */
    const val EARTH_PATH_TRAVEL_MS = 280f
    /**
     * Multiplier from cell-relative horn units to world units, applied to base size, height, lift
     * and offsets in expandHorn and to path jitter.
     */
    const val WORLD_SCALE = 5f
    /**
     * Fade-in length that sample uses for horns tied to a unit or lasting over 60 s; alpha reaches
     * its maximum after 400 ms of age.
     */
    private const val PERSISTENT_FADE_IN_MS = 400f

    /** Unit pyramid triangles, x,y,z,u,v per vertex (y > 0.5 marks the apex). */
    val UNIT_PYRAMID: FloatArray = floatArrayOf(
        0f, 1f, 0f, 0.5f, 0f, -1f, -1f, 1f, 0f, 1f, 1f, -1f, 1f, 1f, 1f,
        0f, 1f, 0f, 0.5f, 0f, 1f, -1f, 1f, 0f, 1f, 1f, -1f, -1f, 1f, 1f,
        0f, 1f, 0f, 0.5f, 0f, 1f, -1f, -1f, 0f, 1f, -1f, -1f, -1f, 1f, 1f,
        0f, 1f, 0f, 0.5f, 0f, -1f, -1f, -1f, 0f, 1f, -1f, -1f, 1f, 1f, 1f
    )

    /**
     * Each preset picks its own horn count, lifetime, animation mode and fade-out; only ICEWALL
     * forwards the unit and map cell arguments.
     */
    enum class Preset { ICEWALL, EARTHSPIKE, EARTHSPIKE_PATH, HEAVENDRIVE_CELL, GRIMTOOTH }

    /**
     * Immutable spawn record; age is measured from startMs, and sizes and offsets are in cell
     * units that expandHorn scales by WORLD_SCALE. offsetX and offsetZ are centred on 0.5,
     * animation selects a mode in sample (1, 2, 3 or a static fallback), and animationOut enables
     * the closing fade.
     */
    data class Horn(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val startMs: Long,
        val durationMs: Long,
        val height: Float,
        val bottomSize: Float,
        val offsetX: Float,
        val offsetZ: Float,
        val offsetY: Float,
        val rotateY: Float,
        val rotateZ: Float,
        val animation: Int,
        val animationSpeedMs: Long,
        val animationOut: Boolean,
        val red: Float = 1f,
        val green: Float = 1f,
        val blue: Float = 1f,
        val alphaMax: Float = 1f,
        /** 0 = ice wall, 1 = spike quads. */
        val texKind: Int = 0,
        /** Owning unit; 0 = local effect. */
        val unitKey: Long = 0L,
        /** Map cell; -1 = none. */
        val mapCellX: Int = -1,
        val mapCellY: Int = -1
    )

    /**
     * Per-frame result of sample: height and lift in cell units, alpha already clamped to 0..1.
     */
    data class AnimSample(val height: Float, val lift: Float, val alpha: Float)

    /**
     * Uniform value in [a, b) from the shared default Random, so spawns differ on each call.
     */
    private fun rand(a: Float, b: Float): Float = a + Random.nextFloat() * (b - a)

    /** Spawns the horns of [preset] at the given cell. */
    fun spawnPreset(
        preset: Preset,
        cellX: Float,
        cellY: Float,
        cellZ: Float,
        idGen: () -> Long,
        nowMs: Long = System.currentTimeMillis(),
        unitKey: Long = 0L,
        mapCellX: Int = -1,
        mapCellY: Int = -1
    ): List<Horn> = when (preset) {
        /**
         * Three tall ice horns with an effectively endless duration; since durationMs exceeds 60
         * 000, sample gives them only the 400 ms fade-in and never fades them out. Animation 1 at
         * 50 ms grows each to full height within 50 ms of age.
         */
        Preset.ICEWALL ->
            listOf(
                randHorn(
                    idGen(), cellX, cellY, cellZ, nowMs,
                    Long.MAX_VALUE / 4,
                    rand(5f, 6f),
                    rand(0.35f, 0.55f), rand(0.25f, 0.75f), rand(0.25f, 0.75f),
                    -0.1f, animation = 1, animationSpeedMs = 50L, animationOut = false, texKind = 0,
                    unitKey = unitKey, mapCellX = mapCellX, mapCellY = mapCellY
                ),
                randHorn(
                    idGen(), cellX, cellY, cellZ, nowMs,
                    Long.MAX_VALUE / 4,
                    rand(4.5f, 5.5f),
                    rand(0.35f, 0.55f), rand(0.25f, 0.75f), rand(0.25f, 0.75f),
                    -0.1f, animation = 1, animationSpeedMs = 50L, animationOut = false, texKind = 0,
                    unitKey = unitKey, mapCellX = mapCellX, mapCellY = mapCellY
                ),
                randHorn(
                    idGen(), cellX, cellY, cellZ, nowMs,
                    Long.MAX_VALUE / 4,
                    rand(4.7f, 5.7f),
                    rand(0.35f, 0.55f), rand(0.25f, 0.75f), rand(0.25f, 0.75f),
                    -0.1f, animation = 1, animationSpeedMs = 50L, animationOut = false, texKind = 0,
                    unitKey = unitKey, mapCellX = mapCellX, mapCellY = mapCellY
                )
            )
        // One tall spike plus four shorter ones.
        Preset.EARTHSPIKE -> buildList {
            // Main spike: 5 s life, tilted up to ±8 degrees, rising through animation 3 at one
            // unit per 120 ms until the added lift reaches half its height; height 1.2 stops
            // rising after 72 ms.
            add(
                randHorn(
                    idGen(), cellX, cellY, cellZ, nowMs,
                    5000L,
                    rand(0.95f, 1.5f), rand(0.5f, 0.6f), rand(0.4f, 0.6f), rand(0.4f, 0.6f),
                    -0.1f, rand(-8f, 8f), animation = 3,
                    animationSpeedMs = 120L, animationOut = true, texKind = 1
                )
            )
            // Side spikes use animation 2, whose lift only moves toward offsetY -0.1, reaching it
            // after 10 ms at 100 ms per unit.
            for (i in 0 until 4) {
                add(
                    randHorn(
                        idGen(), cellX, cellY, cellZ, nowMs,
                        5000L,
                        rand(0.2f, 0.4f), rand(0.1f, 0.2f),
                        rand(0f, 1f), rand(-0.2f, 1f),
                        -0.1f, rand(-15f, 15f), animation = 2,
                        animationSpeedMs = 100L, animationOut = true, texKind = 1
                    )
                )
            }
        }
        /**
         * One short spike living 900 ms; spawnEarthSpikePath calls this once per path point with a
         * delayed nowMs.
         */
        Preset.EARTHSPIKE_PATH ->
            listOf(
                randHorn(
                    idGen(), cellX, cellY, cellZ, nowMs,
                    900L,
                    rand(0.45f, 0.85f), rand(0.25f, 0.4f), rand(0.3f, 0.7f), rand(0.3f, 0.7f),
                    -0.1f, rand(-12f, 12f), animation = 3,
                    animationSpeedMs = 80L, animationOut = true, texKind = 1
                )
            )
        /**
         * Fixed offsets of 0.2 put the horn 1.5 world units off the cell centre on x and z, since
         * (0.2 - 0.5) * 5 = -1.5.
         */
        Preset.HEAVENDRIVE_CELL ->
            listOf(
                randHorn(
                    idGen(), cellX, cellY, cellZ, nowMs,
                    1000L,
                    rand(1.8f, 2.8f), rand(0.4f, 0.7f), 0.2f, 0.2f,
                    -0.1f, rand(-8f, 8f), animation = 3,
                    animationSpeedMs = 250L, animationOut = true, texKind = 1
                )
            )
        /**
         * One horn per GRIMTOOTH_SPECS entry, using the spec's fixed yaw and tilt instead of a
         * random yaw; height 2.5 and base 0.15 are shared by all three.
         */
        Preset.GRIMTOOTH ->
            GRIMTOOTH_SPECS.map { spec ->
                fixedHorn(
                    idGen(), cellX, cellY, cellZ, nowMs,
                    1500L,
                    2.5f, 0.15f, spec.ox, spec.oz, spec.oy, spec.rotY, spec.rotZ,
                    animation = 3, animationSpeedMs = 120L, animationOut = true, texKind = 1
                )
            }
    }

    /** Target spacing between path spikes (GL units). */
    private const val PATH_SPIKE_CELL_SPACING = 4.25f

    /**
     * Spawns 3–16 path spikes along the line from the source to the target,
     * each delayed by its share of [EARTH_PATH_TRAVEL_MS].
     */
    fun spawnEarthSpikePath(
        fromX: Float,
        fromY: Float,
        fromZ: Float,
        toX: Float,
        toY: Float,
        toZ: Float,
        idGen: () -> Long,
        nowMs: Long = System.currentTimeMillis()
    ): List<Horn> {
        // Only horizontal distance sets spike count and sideways direction; y is just
        // interpolated.
        val dx = toX - fromX
        val dz = toZ - fromZ
        // The 0.01 floor avoids dividing by zero when source and target coincide; then px and pz
        // are 0, jitter does nothing and the spikes stack at the source.
        val segLen = sqrt(dx * dx + dz * dz).coerceAtLeast(0.01f)
        // A 30-unit path gives 30 / 4.25 = 7.06, so 7 spikes; any path under 12.75 units still
        // gets 3.
        val segments = (segLen / PATH_SPIKE_CELL_SPACING).toInt().coerceIn(3, 16)
        val out = ArrayList<Horn>(segments)
        // Unit vector perpendicular to the path in the xz plane, used to push each spike sideways.
        val px = -dz / segLen
        val pz = dx / segLen
        for (seg in 0 until segments) {
            // Spreads spikes evenly from 0 to 0.92 of the way, so none lands on the target; with 3
            // spikes frac is 0, 0.46 and 0.92.
            val frac = (if (segments <= 1) 1f else seg / (segments - 1).toFloat()) * 0.92f
            // Random sideways offset in [-0.75, 0.75) world units.
            val jitter = (Random.nextFloat() - 0.5f) * 0.3f * WORLD_SCALE
            val cx = fromX + dx * frac + px * jitter
            val cz = fromZ + dz * frac + jitter * pz
            // Start time grows with frac, so 3 spikes begin at 0, 128 and 257 ms and the wave
            // travels toward the target.
            out += spawnPreset(
                Preset.EARTHSPIKE_PATH,
                cx, fromY + (toY - fromY) * frac, cz,
                idGen, nowMs + (frac * EARTH_PATH_TRAVEL_MS).toLong()
            )
        }
        return out
    }

    /**
     * Age is clamped to 0..durationMs, so a delayed spike with negative age reads as age 0 with
     * alpha 0. Short local horns fade in over the first 10 % of their life and, with animationOut,
     * fade out over the last 30 %; a 5000 ms spike has alpha 0.5 at 250 ms and again at 4250 ms.
     * Unit-owned or long horns use only the 400 ms fade-in.
     */
    fun sample(horn: Horn, ageMs: Long): AnimSample {
        // A 1 ms floor keeps the fade divisions from dividing by zero.
        val dur = horn.durationMs.toFloat().coerceAtLeast(1f)
        val t = ageMs.toFloat().coerceIn(0f, dur)
        val alpha = if (horn.unitKey == 0L && horn.durationMs <= 60_000L) {
            val fadeIn = 0.1f * dur
            when {
                t < fadeIn -> t / fadeIn
                horn.animationOut && t > dur * 0.7f -> ((dur - t) / (dur * 0.3f)).coerceIn(0f, 1f)
                else -> 1f
            } * horn.alphaMax
        } else {
            ((t / PERSISTENT_FADE_IN_MS).coerceIn(0f, 1f)) * horn.alphaMax
        }.coerceIn(0f, 1f)
        // Same 1 ms floor for the step speed, which every mode divides by.
        val speedMs = horn.animationSpeedMs.toFloat().coerceAtLeast(1f)
        return when (horn.animation) {
            // Mode 1 grows height linearly to full at age speedMs, floored at 0.05 so a new horn
            // is never flat; speed 50 at age 25 gives half height.
            1 -> AnimSample(
                height = (minOf(horn.height, (t / speedMs) * horn.height)).coerceAtLeast(0.05f),
                lift = horn.offsetY,
                alpha = alpha
            )
            // Mode 2 keeps full height and moves lift toward offsetY by one unit per speedMs,
            // keeping offsetY's sign and stopping at its magnitude.
            2 -> {
                val steps = t / speedMs
                val liftSign = if (horn.offsetY >= 0f) 1f else -1f
                AnimSample(
                    height = horn.height,
                    lift = liftSign * minOf(kotlin.math.abs(horn.offsetY), steps),
                    alpha = alpha
                )
            }
            // Mode 3 adds one unit per speedMs to offsetY until the added amount reaches half the
            // height.
            3 -> AnimSample(
                height = horn.height,
                lift = horn.offsetY + minOf(horn.height * 0.5f, t / speedMs),
                alpha = alpha
            )
            else -> AnimSample(horn.height, horn.offsetY, alpha)
        }
    }

    /**
     * Expand a [Horn] into world vertices; returns the vertex count.
     * out layout: x,y,z,u,v,r,g,b per vertex.
     */
    fun expandHorn(unit: FloatArray, horn: Horn, sample: AnimSample, out: FloatArray): Int {
        // One count per 5-float vertex, so the 60-float pyramid yields 12 and out must hold at
        // least 96 floats; this value is returned.
        val triCount = unit.size / 5
        require(out.size >= triCount * 8)
        val baseRotY = Math.toRadians(horn.rotateY.toDouble())
        // The extra 180 degrees flips the pyramid: with rotateZ 0, cosZ is -1 and sinZ about 0, so
        // x and y are negated and the apex ends at baseY minus the height.
        val baseRotZ = Math.toRadians((horn.rotateZ + 180f).toDouble())
        val cosY = cos(baseRotY).toFloat()
        val sinY = sin(baseRotY).toFloat()
        val cosZ = cos(baseRotZ).toFloat()
        val sinZ = sin(baseRotZ).toFloat()

        // bottomSize 0.5 puts base corners at ±2.5 before rotation.
        val skinSize = horn.bottomSize * WORLD_SCALE
        val height = sample.height * WORLD_SCALE
        // Offsets are cell fractions centred on 0.5; offsetX 0.75 gives +1.25 world units.
        val offX = (horn.offsetX - 0.5f) * WORLD_SCALE
        val offZ = (horn.offsetZ - 0.5f) * WORLD_SCALE
        // Lift is subtracted from y, like the flipped apex height, so growing lift and growing
        // height move along the same axis direction.
        val baseY = horn.y - sample.lift * WORLD_SCALE

        var read = 0
        var write = 0
        while (read < unit.size) {
            var ux = unit[read] * skinSize
            // Apex vertices get the full height, base vertices sit at 0.
            val uy = if (unit[read + 1] > 0.5f) height else 0f
            var uz = unit[read + 2] * skinSize

            // Tilt: rotation in the x-y plane by rotateZ + 180 degrees; z is untouched.
            var rx = ux * cosZ - uy * sinZ
            val ry = ux * sinZ + uy * cosZ
            var rz = uz

            // Yaw: rotation of the tilted point in the x-z plane by rotateY, so tilt is applied
            // before yaw.
            ux = rx * cosY - rz * sinY
            uz = rx * sinY + rz * cosY
            rx = ux
            rz = uz

            val wx = horn.x + offX + rx
            val wy = baseY + ry
            val wz = horn.z + offZ + rz

            out[write++] = wx
            out[write++] = wy
            out[write++] = wz
            // Texture coordinates are copied unchanged and every vertex gets the horn's flat tint;
            // alpha is not written here.
            out[write++] = unit[read + 3]
            out[write++] = unit[read + 4]
            out[write++] = horn.red
            out[write++] = horn.green
            out[write++] = horn.blue
            read += 5
        }
        return triCount
    }

    /**
     * Builds a horn with a random yaw in [1, 360) degrees; tilt defaults to 0, and unitKey and the
     * map cells default to none.
     */
    private fun randHorn(
        id: Long, x: Float, y: Float, z: Float, nowMs: Long,
        durationMs: Long, height: Float, bottom: Float,
        ox: Float, oz: Float, oy: Float,
        rotZ: Float = 0f, animation: Int, animationSpeedMs: Long, animationOut: Boolean,
        texKind: Int,
        unitKey: Long = 0L, mapCellX: Int = -1, mapCellY: Int = -1
    ) = Horn(
        id, x, y, z, nowMs, durationMs, height, bottom, ox, oz, oy,
        rotateY = rand(1f, 360f), rotateZ = rotZ,
        animation = animation, animationSpeedMs = animationSpeedMs,
        animationOut = animationOut, texKind = texKind,
        unitKey = unitKey, mapCellX = mapCellX, mapCellY = mapCellY
    )

    /** Horn with a fixed rotation instead of a random yaw. */
    private fun fixedHorn(
        id: Long, x: Float, y: Float, z: Float, nowMs: Long,
        durationMs: Long, height: Float, bottom: Float,
        ox: Float, oz: Float, oy: Float,
        rotY: Float, rotZ: Float, animation: Int, animationSpeedMs: Long,
        animationOut: Boolean, texKind: Int
    ) = Horn(
        id, x, y, z, nowMs, durationMs, height, bottom, ox, oz, oy,
        rotateY = rotY, rotateZ = rotZ,
        animation = animation, animationSpeedMs = animationSpeedMs,
        animationOut = animationOut, texKind = texKind
    )

    /**
     * Fixed offsets and rotation for one GRIMTOOTH horn, in Horn's cell units and degrees.
     */
    private data class GrimtoothSpec(
        val ox: Float, val oz: Float, val oy: Float, val rotY: Float, val rotZ: Float
    )

    /**
     * One untilted horn with no yaw, plus two at 45 degrees yaw tilted ±15 degrees as mirror
     * images.
     */
    private val GRIMTOOTH_SPECS = listOf(
        GrimtoothSpec(0.5f, 0.3f, 0.4f, 0f, 0f),
        GrimtoothSpec(0.5f, 0.5f, 0.5f, 45f, -15f),
        GrimtoothSpec(0.5f, 0.5f, 0.5f, 45f, 15f)
    )
}
