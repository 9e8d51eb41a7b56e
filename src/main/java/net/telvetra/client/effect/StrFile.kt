/*
 * Parses a binary particle effect into layers of texture names and keyframe records, then
 * evaluates one layer at a given frame. load reads a header and, for each layer, a texture list
 * and a list of fixed-layout animation records. List capacities are clamped by the input size, so
 * a bogus count does not preallocate a huge list. calculateAnimation picks the type-0 and type-1
 * keys that apply at the frame and writes an interpolated or held state into a caller-owned
 * AnimState. It returns false when the layer should not be drawn.
 */
package net.telvetra.client.effect

import java.io.File
import net.telvetra.client.world.RoReader

/**
 * In-memory `.str` particle effect (format version 148).
 */
class StrFile(
    val fps: Int,
    val maxKey: Int,
    val layers: List<Layer>,
) {
    class Layer(
        val texNames: List<String>,
        val animations: List<Animation>,
    ) {
        val texcnt: Int get() = texNames.size
        val anikeynum: Int get() = animations.size
    }

    class Animation(
        val frame: Int,
        val type: Int,
        val pos: FloatArray,
        val uv: FloatArray,
        val xy: FloatArray,
        val aniframe: Float,
        val anitype: Int,
        val delay: Float,
        val angle: Float,
        val color: FloatArray,
        val srcalpha: Int,
        val destalpha: Int,
        val mtpreset: Int,
    )

    /** Reusable scratch filled by [calculateAnimation]. */
    class AnimState {
        var aniframe: Float = 0f
        var angle: Float = 0f
        var srcalpha: Int = 5
        var destalpha: Int = 6
        /**
         * Key colors were already divided by 255 in load, so values copied here are on that scale.
         */
        val color = FloatArray(4)
        val pos = FloatArray(2)
        val uv = FloatArray(8)
        val xy = FloatArray(8)
    }

    companion object {
        private const val VERSION = 148

        /**
         * Any failure in reading or parsing yields null, including the require checks in the
         * byte-array overload.
         */
        fun load(file: File, texturePath: String = ""): StrFile? {
            return try {
                load(file.readBytes(), texturePath)
            } catch (_: Throwable) {
                null
            }
        }

        fun load(data: ByteArray, texturePath: String = ""): StrFile {
            val r = RoReader(data)
            val magic = r.magic(4)
            require(magic == "") { "STR header \"$magic\", expected STRM" }
            val version = r.i32()
            require(version == VERSION) { "STR version $version, expected $VERSION" }
            val fps = r.i32()
            val maxKey = r.i32()
            val layerCount = r.i32()
            // These 16 header bytes are read past and not kept.
            r.skip(16)

            // The capacity is only a hint, and the list still grows if more entries are read.
            // Example: a declared count of 1,000,000 in a 4,000-byte input gives an initial
            // capacity of 500.
            val layers = ArrayList<Layer>(listCapacity(layerCount, data.size / 8, "layer"))
            repeat(layerCount) {
                val texCount = r.i32()
                val texNames = ArrayList<String>(listCapacity(texCount, data.size / 128, "texture"))
                repeat(texCount) {
                    // Each name takes a fixed 128-byte field, and backslashes become forward
                    // slashes before the prefix is joined.
                    val name = r.str(128).replace('\\', '/')
                    texNames.add(joinTex(texturePath, name))
                }

                val animCount = r.i32()
                val animations = ArrayList<Animation>(listCapacity(animCount, data.size / 124, "animation"))
                repeat(animCount) {
                    val frame = r.i32()
                    val type = r.i32()
                    val pos = floatArrayOf(r.f32(), r.f32())
                    val uv = FloatArray(8) { r.f32() }
                    val xy = FloatArray(8) { r.f32() }
                    val aniFrame = r.f32()
                    val anitype = r.i32()
                    val delay = r.f32()
                    val angle = r.f32() / (1024f / 360f)
                    // Colors are stored divided by 255, so a raw 255 becomes 1.0.
                    val color = FloatArray(4) { r.f32() / 255f }
                    val srcAlpha = r.i32()
                    val destAlpha = r.i32()
                    val mtPreset = r.i32()
                    animations.add(
                        Animation(
                            frame, type, pos, uv, xy, aniFrame, anitype, delay, angle,
                            color, srcAlpha, destAlpha, mtPreset,
                        ),
                    )
                }
                layers.add(Layer(texNames, animations))
            }
            return StrFile(fps, maxKey, layers)
        }

        /**
         * Interpolates a type-0 keyframe with the type-1 key directly after it when both share
         * the same frame; otherwise holds the type-0 key as-is.
         */
        fun calculateAnimation(layer: Layer, f: Float, out: AnimState): Boolean {
            val anis = layer.animations
            val size = anis.size
            var lastFrame = 0
            var lastType0Frame = 0
            var a0 = -1
            var a1 = -1
            // Keys are scanned in list order, so a0 and a1 end on the last matching key at or
            // before f in the list, not on the highest frame. lastFrame and lastType0Frame track
            // maxima over all keys, including ones after f.
            for (i in 0 until size) {
                val an = anis[i]
                if (an.frame <= f) {
                    if (an.type == 0) a0 = i
                    if (an.type == 1) a1 = i
                }
                if (an.frame > lastFrame) lastFrame = an.frame
                if (an.type == 0 && an.frame > lastType0Frame) lastType0Frame = an.frame
            }
            if (a0 < 0) return false
            // With no type-1 key in range, a frame past every key's frame means the effect has
            // ended.
            if (a1 < 0 && lastFrame < f) return false
            val k0 = anis[a0]
            val k1 = if (a1 >= 0) anis[a1] else null

            val diff = f - k0.frame
            out.srcalpha = k0.srcalpha
            out.destalpha = k0.destalpha

            // Interpolation needs the type-1 key directly after the type-0 key in the list, on the
            // same frame. Its fields then act as per-frame deltas. Example: k0.angle 10, k1.angle
            // 2 and f three frames after k0 give an angle of 16.
            if (k1 != null && a1 == a0 + 1 && k1.frame == k0.frame) {
                for (i in 0 until 4) out.color[i] = k0.color[i] + k1.color[i] * diff
                for (i in 0 until 8) {
                    out.uv[i] = k0.uv[i] + k1.uv[i] * diff
                    out.xy[i] = k0.xy[i] + k1.xy[i] * diff
                }
                out.angle = k0.angle + k1.angle * diff
                out.pos[0] = k0.pos[0] + k1.pos[0] * diff
                out.pos[1] = k0.pos[1] + k1.pos[1] * diff

                val texCount = layer.texcnt
                // Mode 2 clamps to the last texture index. Modes 3 and 4 wrap forward or backward
                // into [0, texCount). Example: mode 4 with texCount 4 and v = -1 gives ((-1 % 4) +
                // 4) % 4 = 3. Any other mode gives 0.
                out.aniframe = when (k1.anitype) {
                    1 -> k0.aniframe + k1.aniframe * diff
                    2 -> (k0.aniframe + k1.delay * diff).coerceAtMost((texCount - 1).toFloat())
                    3 -> {
                        if (texCount <= 0) 0f
                        else {
                            val v = k0.aniframe + k1.delay * diff
                            val m = texCount.toFloat()
                            ((v % m) + m) % m
                        }
                    }
                    4 -> {
                        if (texCount <= 0) 0f
                        else {
                            val v = k0.aniframe - k1.delay * diff
                            val m = texCount.toFloat()
                            ((v % m) + m) % m
                        }
                    }
                    else -> 0f
                }
                return true
            }

            // An unpaired type-1 key with no type-0 key on a later frame than k0 hides the layer.
            if (k1 != null && lastType0Frame <= k0.frame) return false

            // Holding copies k0's values unchanged, so the result is the same for every f until
            // the next key.
            out.angle = k0.angle
            out.aniframe = k0.aniframe
            System.arraycopy(k0.color, 0, out.color, 0, 4)
            System.arraycopy(k0.pos, 0, out.pos, 0, 2)
            System.arraycopy(k0.uv, 0, out.uv, 0, 8)
            System.arraycopy(k0.xy, 0, out.xy, 0, 8)
            return true
        }

        /**
         * Negative counts fail the load, while oversized counts are only clamped for allocation.
         */
        private fun listCapacity(count: Int, maxEntries: Int, what: String): Int {
            require(count >= 0) { "STR $what count $count is negative" }
            return count.coerceAtMost(maxEntries)
        }

        /**
         * The name is returned as is when it is empty, when the prefix is empty, when it contains
         * a slash, or when it starts with "texture/" in any case. Otherwise the prefix is joined
         * with a slash, so prefix "effect" and name "a.bmp" give "effect/a.bmp".
         */
        fun joinTex(prefix: String, name: String): String {
            val n = name.replace('\\', '/').trimStart(*charArrayOf())
            if (n.isEmpty()) return n
            if (prefix.isEmpty() || n.contains('/') || n.startsWith("texture/", true)) return n
            return prefix.trimEnd(*charArrayOf()) + "/" + n
        }
    }
}
