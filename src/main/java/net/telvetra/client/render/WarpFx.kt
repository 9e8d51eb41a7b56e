/*
 * Computes per-frame geometry, tint and fade values for a warp effect made of shrinking cylinder
 * layers and rising particles. generateUnitCylinder builds a unit mesh with 5 floats per vertex.
 * expandCylinder scales that mesh by an AnimSample from sampleAnim and writes 8 floats per vertex
 * into a buffer the caller supplies. duplicateAges gives staggered ages to feed sampleAnim, so
 * several copies of each layer play at once. particlesForWarp places particles around the centre,
 * with placement fixed per seed and index and timing taken from elapsed milliseconds.
 */
package net.telvetra.client.render

import kotlin.math.cos
import kotlin.math.sin

/**
 * Geometry, duplication and particle scheduling for portal warp FX.
 */
object WarpFx {
    /**
     * With 4 copies spaced 1000 ms apart, the copies cover one 4000 ms cycle evenly, starting at
     * ages 0, 1000, 2000 and 3000.
     */
    const val DURATION_MS = 4000L
    const val TIME_BETWEEN_DUPLI_MS = 1000L
    const val DUPLICATE = 4

    /** World scale factor for the effect. */
    const val WORLD_SCALE = 5f

    /** Vertex tint (R,G,B) and peak alpha. */
    const val RED = 0.5f
    const val GREEN = 0.5f
    const val BLUE = 1f
    const val ALPHA_MAX = 0.4f

    /** Particle: how many rise simultaneously (each with a staggered phase). */
    const val PARTICLE_DUPLICATE = 5
    /**
     * With a 300 ms gap, five particles start at phases 0, 300, 600, 900 and 200, since 1200 mod
     * 1000 is 200.
     */
    const val PARTICLE_DURATION_MS = 1000L
    const val PARTICLE_GAP_MS = 300L
    /** Spawn ring radius around the portal centre (world blocks). */
    const val PARTICLE_SPAWN_RADIUS = 15f

    /** Maximum rise height of a particle. */
    const val PARTICLE_RISE = 10f

    const val PARTICLE_SIZE_PX = 50f

    /**
     * The sizes multiply the unit-circle x and z of the mesh, so they act as radii in world units.
     */
    data class CylinderLayer(val bottomSize: Float, val topSize: Float, val height: Float)

    /** Cylinder layers drawn for each warp. */
    val LAYERS = listOf(
        CylinderLayer(bottomSize = 10f, topSize = 16.5f, height = 5.5f),
        CylinderLayer(bottomSize = 9.5f, topSize = 16f, height = 5.5f),
    )

    data class AnimSample(
        val bottomSize: Float,
        val topSize: Float,
        val height: Float,
        val alpha: Float,
    )

    /**
     * The age is clamped to 0..DURATION_MS. Size shrinks linearly to zero, height rises to a peak
     * at the midpoint and then falls, and alpha ramps up, holds, then ramps down. For example,
     * t=1000 gives scale 0.75, height half of layer.height, and alpha 0.4.
     */
    fun sampleAnim(layer: CylinderLayer, renderCountMs: Long): AnimSample {
        val t = renderCountMs.toFloat().coerceIn(0f, DURATION_MS.toFloat())
        var scale = 1f
        scale -= t / DURATION_MS
        val bottom = layer.bottomSize * scale
        val top = layer.topSize * scale
        val height = if (t < DURATION_MS / 2f) {
            layer.height * t / (DURATION_MS / 2f)
        } else {
            layer.height * (DURATION_MS - t) / (DURATION_MS / 2f)
        }
        var alpha = ALPHA_MAX
        /**
         * For example, t=500 gives alpha 0.4*500/1000, which is 0.2.
         */
        if (t < DURATION_MS / 4f) {
            alpha = ALPHA_MAX * t / (DURATION_MS / 4f)
        } else if (t > DURATION_MS * 3f / 4f) {
            alpha = ALPHA_MAX * (DURATION_MS - t) / (DURATION_MS / 4f)
        }
        return AnimSample(bottom, top, height, alpha.coerceIn(0f, 1f))
    }

    /** Unit cylinder with [sides] sides (20 by default). */
    fun generateUnitCylinder(sides: Int = 20): FloatArray = generateUnitCylinder(sides, sides, 1f)

    /** Cylinder over [circleSides] of [totalCircleSides] sides, with U repeated [repeatTextureX] times. */
    fun generateUnitCylinder(
        totalCircleSides: Int,
        circleSides: Int,
        repeatTextureX: Float = 1f,
    ): FloatArray {
        // Fewer than 3 sides becomes 3. circleSides is clamped to 1..fullSides, so a value below
        // fullSides builds only an arc.
        val fullSides = totalCircleSides.coerceAtLeast(3)
        val count = circleSides.coerceIn(1, fullSides)
        val floatsPerVertex = 5
        // Each side is two triangles of 3 vertices, and each vertex holds x, z, h, u, v. With 20
        // sides that is 600 floats.
        val fs = FloatArray(count * 2 * 3 * floatsPerVertex)
        var i = 0
        fun put(x: Float, z: Float, h: Float, u: Float, v: Float) {
            fs[i++] = x; fs[i++] = z; fs[i++] = h; fs[i++] = u; fs[i++] = v
        }
        // This stride makes U run from 0 to repeatTextureX across the drawn arc. For example, with
        // full 20, count 5 and repeat 1, uStride is 4 and the last u1 is 5/20*4, which is 1.
        val uStride = fullSides.toFloat() / count.toFloat() * repeatTextureX
        var k = 0
        while (k < count) {
            val u0 = (k.toFloat() / fullSides) * uStride
            val u1 = ((k + 1).toFloat() / fullSides) * uStride
            val a0 = (2f * Math.PI.toFloat()) * (k.toFloat() / fullSides)
            val s0 = sin(a0.toDouble()).toFloat()
            val c0 = cos(a0.toDouble()).toFloat()
            val a1 = (2f * Math.PI.toFloat()) * ((k + 1).toFloat() / fullSides)
            val s1 = sin(a1.toDouble()).toFloat()
            val c1 = cos(a1.toDouble()).toFloat()
            // Bottom vertices, where h is 0, get v=1 and top vertices get v=0.
            put(s0, c0, 0f, u0, 1f)
            put(s0, c0, 1f, u0, 0f)
            put(s1, c1, 0f, u1, 1f)
            put(s0, c0, 1f, u0, 0f)
            put(s1, c1, 0f, u1, 1f)
            put(s1, c1, 1f, u1, 0f)
            k++
        }
        return fs
    }

    /**
     * Expand one unit cylinder into world-space interleaved verts (8 floats each:
     * x,y,z,u,v,r,g,b) for a single shared VBO upload.
     */
    fun expandCylinder(
        unit: FloatArray,
        fx: Float,
        fy: Float,
        fz: Float,
        sample: AnimSample,
        out: FloatArray,
    ): Int {
        // The input must use a 5-float stride. require throws IllegalArgumentException when out is
        // too small. The returned vertex count is one sixth of the unit floats times 5 over 5,
        // i.e. unit.size/5.
        val vertCount = unit.size / 5
        require(out.size >= vertCount * 8)
        var e = 0
        var inIndex = 0
        while (inIndex < unit.size) {
            val lx = unit[inIndex]
            val lz = unit[inIndex + 1]
            val h = unit[inIndex + 2]
            val u = unit[inIndex + 3]
            val v = unit[inIndex + 4]
            // The generator only emits h of 0 or 1, so the 0.5 threshold splits the bottom ring
            // from the top ring.
            val size = if (h >= 0.5f) sample.topSize else sample.bottomSize
            // The top ring lands at fy - height, and the bottom ring stays at fy.
            val wy = fy - h * sample.height
            out[e++] = fx + lx * size
            out[e++] = wy
            out[e++] = fz + lz * size
            out[e++] = u
            out[e++] = v
            out[e++] = RED
            out[e++] = GREEN
            out[e++] = BLUE
            inIndex += 5
        }
        return vertCount
    }

    /**
     * A negative elapsed time is treated as 0, and count is clamped to 0..DUPLICATE. For example,
     * elapsed 3500 with 4 copies gives ages 3500, 500, 1500 and 2500.
     */
    fun duplicateAges(nowMs: Long, startMs: Long, count: Int = RenderPerf.warpDuplicate()): LongArray {
        val n = count.coerceIn(0, DUPLICATE)
        val ages = LongArray(n)
        val elapsed = (nowMs - startMs).coerceAtLeast(0L)
        for (i in 0 until n) {
            ages[i] = (elapsed + TIME_BETWEEN_DUPLI_MS * i) % DURATION_MS
        }
        return ages
    }

    data class Particle(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val riseY: Float,
        val startMs: Long,
        val alpha: Float,
        val sizePx: Float,
    )

    /**
     * Periodic rising pok particles around a warp. Each particle cycles with a staggered
     * phase; its spawn offset and rise height come from a deterministic hash of
     * (seed, index), and alpha fades in and out over the cycle.
     */
    fun particlesForWarp(
        seed: Long,
        fx: Float,
        fy: Float,
        fz: Float,
        nowMs: Long,
        startMs: Long,
        idBase: Long,
    ): List<Particle> {
        val elapsed = (nowMs - startMs).coerceAtLeast(0L)
        /**
         * The count is clamped to 0..PARTICLE_DUPLICATE, and 0 returns an empty list.
         */
        val total = RenderPerf.warpParticleDuplicate().coerceIn(0, PARTICLE_DUPLICATE)
        if (total == 0) return emptyList()
        val out = ArrayList<Particle>(total)
        for (i in 0 until total) {
            val phase = (elapsed + PARTICLE_GAP_MS * i) % PARTICLE_DURATION_MS
            val t = phase / PARTICLE_DURATION_MS.toFloat()
            // The particle fades in over the first quarter of its cycle and out over the last
            // quarter. For example, phase 900 gives t=0.9 and nt=0.4.
            val nt = when {
                t < 0.25f -> t / 0.25f
                t > 0.75f -> (1f - t) / 0.25f
                else -> 1f
            }
            // Deterministic per-particle distance, rise height and angle.
            val h = hash(seed, i)
            // Distance comes from the upper 16 bits and falls in 0..15. Rise comes from bits 8–15
            // and falls in 0..10. Angle comes from the lower 16 bits, so rise and angle share
            // bits.
            val dist = PARTICLE_SPAWN_RADIUS * (((h ushr 16) and 0xFFFF) / 65535f)
            val rise = PARTICLE_RISE * (((h ushr 8) and 0xFF) / 255f)
            val ang = ((h and 0xFFFF) / 65535f) * (2f * Math.PI.toFloat())
            val px = fx + sin(ang.toDouble()).toFloat() * dist
            val pz = fz + cos(ang.toDouble()).toFloat() * dist
            out.add(
                Particle(
                    id = idBase - i,
                    x = px,
                    y = fy - t * rise,
                    z = pz,
                    riseY = rise,
                    startMs = nowMs - phase,
                    alpha = nt.coerceIn(0f, 1f),
                    sizePx = PARTICLE_SIZE_PX,
                )
            )
        }
        return out
    }

    /** Murmur-style mix of (portal seed, duplicate index). */
    private fun hash(seed: Long, i: Int): Int {
        // The index is mixed into the seed and then put through xor-shift and multiply rounds, and
        // the result is truncated to 32 bits. Equal inputs always yield equal output.
        var x = seed xor (i.toLong() * 0x9E3779B9L)
        x = x xor (x ushr 16)
        x *= 0x85EBCA6BL
        x = x xor (x ushr 13)
        x *= 0xC2B2AE35L
        x = x xor (x ushr 16)
        return x.toInt()
    }
}
