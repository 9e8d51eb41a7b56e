/*
 * Plays .str and .ezv effect animations for actors, cells and accessory hats, turning them each
 * frame into textured quads. Effect files and their textures are fetched, parsed and decoded on
 * one background thread, then published through shared concurrent maps. Spawn calls add an
 * instance to the live queue at once, even before its file has loaded. `update` runs once per
 * frame: it picks up loaded files, advances or ends each instance and places it through the two
 * resolver callbacks. It returns a list of `LayerDraw` values that `expandWorldQuad` turns into
 * vertices.
 */
package net.telvetra.client.render

import android.graphics.Bitmap
import android.opengl.GLES30
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.effect.EzvFile
import net.telvetra.client.effect.StrFile
import net.telvetra.client.ui.TgaBitmap
import net.telvetra.client.ui.UiBmp

/** Spawns & animates .str / .ezv effects loaded through the remote data store. */
class StrFxController(
    private val dataStore: RemoteDataStore,
) {
    /**
     * Cache entry holding a parsed file; an entry exists only after a load has succeeded.
     */
    private class CachedStr(val str: StrFile)

    /**
     * One running effect. `str` and `startMs` are volatile because `update` fills them in once the
     * background load has put the file in the cache.
     */
    private class Instance(
        val id: Long,
        val aid: Long,           // 0 = positioned by cell
        val cellX: Int, val cellY: Int,
        val fileKey: String,
        @Volatile var startMs: Long,
        @Volatile var str: StrFile?,
        val loop: Boolean,
        val unitKey: Long,      // non-zero when attached to a map unit
        val skipSoftZ: Boolean,
        val skipRingBmp: Boolean,
        val hatEfId: Int = 0,   // non-zero when this instance is an accessory hat anim
        val extraOffsetX: Float = 0f,
        val extraOffsetY: Float = 0f,
        val renderBefore: Boolean = false,  // hat: behind body
    )

    /**
     * One visible layer of one instance for the current frame. `xy` holds the four corner x values
     * followed by the four corner y values, and `offsetX`/`offsetY` are the layer position
     * relative to the effect origin.
     */
    data class LayerDraw(
        val id: Long,
        val bitmap: Bitmap,
        val x: Float,
        val y: Float,
        val z: Float,
        val xy: FloatArray,
        val colorR: Float,
        val colorG: Float,
        val colorB: Float,
        val colorA: Float,
        val angleDeg: Float,
        val offsetX: Float,
        val offsetY: Float,
        val srcBlend: Int,
        val dstBlend: Int,
        val skipSoftZ: Boolean = false,
        val planarBillboard: Boolean = false,
        val isHat: Boolean = false,
        val renderBefore: Boolean = false,
        val texName: String = "",
    )

    /**
     * All loads run one at a time on this thread. It is a daemon thread, so it does not keep the
     * process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "str-fx").apply { isDaemon = true }
    }
    /**
     * Counts down from -900000. Instance ids and non-hat layer ids therefore share one sequence of
     * negative values.
     */
    private val idGen = AtomicLong(-900_000)
    private val cache = ConcurrentHashMap<String, CachedStr>()
    /**
     * Names with a load in progress, so repeated spawns of an uncached effect queue only one load.
     */
    private val loading = ConcurrentHashMap.newKeySet<String>()
    private val live = ConcurrentLinkedQueue<Instance>()
    /**
     * Decoded textures keyed by the name as written in the effect file, not by the resolved path.
     */
    private val texBitmaps = ConcurrentHashMap<String, Bitmap>()

    /** Resolve an actor id or a cell to a render position. */
    @Volatile var resolveWorldPos: ((aid: Long) -> FloatArray?)? = null
    /**
     * Both resolvers return x, y, z in indices 0..2. A null result skips the instance for that
     * frame but keeps it alive.
     */
    @Volatile var resolveCellPos: ((cx: Int, cy: Int) -> FloatArray?)? = null

    fun spamFile(baseName: String, aid: Long, loop: Boolean = false) {
        if (baseName.isBlank()) return
        spawn(baseName, aid, loop)
    }

    /**
     * Only ids listed in `strFileFor` produce an effect; any other id does nothing.
     */
    fun spam(effectId: Int, aid: Long) {
        val file = strFileFor(effectId) ?: return
        spamFile(file, aid)
    }

    /** Accessory effect: loop [fileKey] on [aid] until [stopHat] is called; ignored if already running. */
    fun spamHat(aid: Long, hatEfId: Int, fileKey: String, extraOffsetX: Float = 0f, extraOffsetY: Float = 0f, renderBefore: Boolean = false) {
        if (aid == 0L || hatEfId <= 0 || fileKey.isBlank()) return
        // Linear scan of the live queue, so a second call for the same actor and hat id is
        // dropped.
        if (live.any { it.aid == aid && it.hatEfId == hatEfId }) return
        spawn(fileKey, aid, loop = true, hatEfId = hatEfId, extraOffsetX = extraOffsetX, extraOffsetY = extraOffsetY, renderBefore = renderBefore)
    }

    /** Stop hat animation(s) on [aid]; [hatEfId]=0 stops all hats on that unit. */
    fun stopHat(aid: Long, hatEfId: Int = 0) {
        if (aid == 0L) return
        // The iterator of `ConcurrentLinkedQueue` supports `remove` while `update` iterates the
        // same queue on another thread.
        val it = live.iterator()
        while (it.hasNext()) {
            val inst = it.next()
            if (inst.aid == aid && inst.hatEfId > 0 && (hatEfId <= 0 || inst.hatEfId == hatEfId)) {
                it.remove()
            }
        }
    }

    /**
     * `cellX`/`cellY` default to `Int.MIN_VALUE`, which `update` reads as "not placed by cell".
     */
    private fun spawn(
        fileKey: String,
        aid: Long,
        loop: Boolean,
        hatEfId: Int = 0,
        extraOffsetX: Float = 0f,
        extraOffsetY: Float = 0f,
        renderBefore: Boolean = false,
        cellX: Int = Int.MIN_VALUE,
        cellY: Int = Int.MIN_VALUE,
        unitKey: Long = 0L,
    ) {
        // Loading is asynchronous, so on first use the cache read below usually misses. The
        // instance then starts with a null file and a zero start time, and `update` sets both when
        // the file arrives.
        ensureLoaded(fileKey)
        val cached = cache[fileKey]
        val now = System.currentTimeMillis()
        // Ground effects from `isLargeGroundStr` and all hats are flagged to skip soft-Z. Only
        // "resurrection" drops its ring textures.
        live += Instance(
            idGen.decrementAndGet(), aid, cellX, cellY, fileKey,
            if (cached?.str != null) now else 0L,
            cached?.str,
            loop,
            unitKey,
            skipSoftZ = hatEfId > 0 || isLargeGroundStr(fileKey),
            skipRingBmp = fileKey.equals("resurrection", ignoreCase = true),
            hatEfId = hatEfId,
            extraOffsetX = extraOffsetX,
            extraOffsetY = extraOffsetY,
            renderBefore = renderBefore,
        )
    }

    /**
     * Warms the cache without spawning anything, so a later spawn can start on its first frame.
     */
    fun preload(baseName: String) {
        if (baseName.isBlank()) return
        ensureLoaded(baseName)
    }

    /**
     * `aid` is 0 here, so the cell decides the position. A non-zero `unitKey` lets `stopUnit`
     * remove the instance later.
     */
    fun spamAtCell(baseName: String, cellX: Int, cellY: Int, loop: Boolean = false, unitKey: Long = 0L) {
        if (baseName.isBlank()) return
        spawn(baseName, aid = 0L, loop = loop, cellX = cellX, cellY = cellY, unitKey = unitKey)
    }

    fun stopUnit(unitKey: Long) {
        // 0 is the default key of instances not tied to a unit, so allowing it would remove all of
        // them.
        if (unitKey == 0L) return
        val it = live.iterator()
        while (it.hasNext()) {
            if (it.next().unitKey == unitKey) it.remove()
        }
    }

    fun spamFrozenShatter(aid: Long) {
        spamFile(FROZEN_CRASH_STR, aid, loop = false)
    }

    fun update(nowMs: Long): List<LayerDraw> {
        val out = ArrayList<LayerDraw>(32)
        // One animation state is reused for every layer; `calculateAnimation` overwrites it each
        // time.
        val st = StrFile.AnimState()
        val it = live.iterator()
        while (it.hasNext()) {
            val inst = it.next()
            // The first frame after the load lands adopts the cached file and restarts the clock,
            // so playback begins at frame 0 instead of part way through.
            val str = inst.str ?: cache[inst.fileKey]?.str?.also {
                inst.str = it
                inst.startMs = nowMs
            } ?: continue
            // Elapsed time in animation frames, for example 500 ms at 20 fps gives 10.
            val elapsed = ((nowMs - inst.startMs) / 1000f) * str.fps
            // Past the last key, a looping instance restarts at frame 0. Anything else, including
            // a looping file whose `maxKey` is not positive, is removed from the queue.
            val frame = if (elapsed >= str.maxKey) {
                if (inst.loop && str.maxKey > 0f) {
                    inst.startMs = nowMs
                    0f
                } else {
                    it.remove()
                    continue
                }
            } else {
                elapsed
            }
            // The actor id takes priority over the cell, and an instance with neither is never
            // drawn.
            val pos = if (inst.aid != 0L) {
                resolveWorldPos?.invoke(inst.aid)
            } else if (inst.cellX != Int.MIN_VALUE) {
                resolveCellPos?.invoke(inst.cellX, inst.cellY)
            } else null
            pos ?: continue
            var localLayer = 0
            for (layer in str.layers) {
                // Layers whose animation reports nothing to show, or whose texture failed to load,
                // produce no draw.
                if (layer.texNames.isEmpty()) continue
                if (!StrFile.calculateAnimation(layer, frame, st)) continue
                // The animation frame is truncated and clamped, for example 3.7 with three
                // textures gives index 2.
                val texIdx = st.aniframe.toInt().coerceIn(0, layer.texcnt - 1)
                val texName = layer.texNames[texIdx]
                val bmp = texBitmaps[texName] ?: continue
                // Layers with alpha at or below 0.01 are skipped as invisible.
                if (bmp.isRecycled || st.color[3] <= 0.01f) continue
                if (inst.skipRingBmp && texName.contains("ring", ignoreCase = true)) continue
                // Hat layers get an id that is stable across frames, for example aid 5, hat 2,
                // first layer gives -5201. Other layers take a new id from the shared counter.
                val uniqueId = if (inst.hatEfId > 0) {
                    -(inst.aid * 1000 + inst.hatEfId * 100L + localLayer + 1)
                } else {
                    idGen.decrementAndGet()
                }
                // Counts only layers that reached this point, so skipped layers do not shift the
                // hat ids.
                localLayer++
                val isHat = inst.hatEfId > 0
                val isTenta = isHat && texName.contains("tenta", ignoreCase = true)
                val isSmoke = isHat && texName.contains("smoke", ignoreCase = true)
                // Hat layers with a degenerate quad get a fallback size.
                var xy = st.xy.copyOf()
                // With a bitmap of 128x64, a tenta layer gets corners at ±64 by ±32, a smoke layer
                // ±96, and any other hat ±8.
                if (isHat && xySpan(xy) < 1f) {
                    val fullX = if (isTenta) bmp.width * 0.5f else if (isSmoke) 96f else 8f
                    val fullY = if (isTenta) bmp.height * 0.5f else if (isSmoke) 96f else 8f
                    xy = floatArrayOf(-fullX, fullX, fullX, -fullX, -fullY, -fullY, fullY, fullY)
                }
                val strOffX = STR_ORIGIN_X
                // Hats drawn behind the body (other than tenta and smoke layers) use the normal
                // origin. All other hat layers use the lower particle origin.
                val strOffY = if (isHat && inst.renderBefore && !isTenta && !isSmoke) {
                    STR_ORIGIN_Y
                } else if (isHat) {
                    HAT_PARTICLE_ORIGIN_Y
                } else {
                    STR_ORIGIN_Y
                }
                // A normal layer at (330, 300) gives an offset of (10, -20).
                var offX = st.pos[0] - strOffX
                var offY = st.pos[1] - strOffY
                if (isHat) {
                    offX += inst.extraOffsetX
                    offY += inst.extraOffsetY
                    // Lowering `offsetY` moves the quad along `up`, because `expandWorldQuad`
                    // negates it.
                    if (inst.renderBefore && !isTenta && !isSmoke) offY -= HAT_BODY_RISE_PX
                }
                out += LayerDraw(
                    uniqueId, bmp,
                    pos[0], pos[1], pos[2],
                    xy,
                    st.color[0], st.color[1], st.color[2], st.color[3],
                    st.angle,
                    offX, offY,
                    st.srcalpha, st.destalpha,
                    skipSoftZ = inst.skipSoftZ,
                    planarBillboard = false,
                    isHat = isHat,
                    renderBefore = inst.renderBefore,
                    texName = texName,
                )
            }
        }
        return out
    }

    /**
     * With `keepHats`, only accessory loops survive, for example across a map change.
     */
    fun clear(keepHats: Boolean = false) {
        if (!keepHats) {
            live.clear()
            return
        }
        val it = live.iterator()
        while (it.hasNext()) {
            if (it.next().hatEfId <= 0) it.remove()
        }
    }

    fun syncFrozen(@Suppress("UNUSED_PARAMETER") aids: Set<Long>) {
        // Intentionally a no-op.
    }

    /**
     * Maps effect ids to file base names; unlisted ids give null.
     */
    private fun strFileFor(effectId: Int): String? = when (effectId) {
        158, 339 -> "joblvup"
        371, 582, 338 -> "angel"
        else -> null
    }

    /**
     * The cache check and the add to the loading set keep one load per name. The name is removed
     * from the set in `finally`, so a failed load can be retried by a later call.
     */
    private fun ensureLoaded(baseName: String) {
        if (cache.containsKey(baseName)) return
        if (!loading.add(baseName)) return
        io.execute {
            try {
                val dir = effectDir(baseName)
                val strRel = "texture/effect/$baseName.str"
                val ezvRel = "texture/effect/$baseName.ezv"
                val strFile = ensureEffectFile(strRel)
                // The .ezv file is fetched only when no .str file exists.
                val ezvFile = if (strFile == null) ensureEffectFile(ezvRel) else null
                val parsed = when {
                    strFile != null -> StrFile.load(strFile, dir)
                    ezvFile != null -> EzvFile.load(ezvFile, dir)
                    else -> {
                        Log.w(TAG, "missing $strRel (and $ezvRel)")
                        return@execute
                    }
                }
                if (parsed == null) {
                    Log.w(TAG, "parse failed ${if (strFile != null) strRel else ezvRel}")
                    return@execute
                }
                var texCount = 0
                // Textures are decoded before the file is published to the cache, so `update`
                // never sees a file whose successful textures are still pending.
                for (layer in parsed.layers) {
                    for (tex in layer.texNames) {
                        if (loadTexture(tex)) texCount++
                    }
                }
                Log.i(
                    TAG,
                    "loaded $baseName layers=${parsed.layers.size} tex=$texCount " +
                        if (strFile != null) "via=str" else "via=ezv",
                )
                // Publishing is the last step. Any missing file, parse failure or exception leaves
                // the cache without an entry.
                cache[baseName] = CachedStr(parsed)
            } catch (t: Throwable) {
                Log.w(TAG, "load $baseName", t)
            } finally {
                loading.remove(baseName)
            }
        }
    }

    /**
     * Returns true when the texture is already decoded, so textures shared between layers are
     * decoded only once.
     */
    private fun loadTexture(name: String): Boolean {
        if (texBitmaps.containsKey(name)) return true
        // Backslashes become slashes and the prefix is added when absent, for example "\fx\a.bmp"
        // becomes "texture/effect/fx/a.bmp".
        val rel = name.replace('\\', '/').trimStart('/')
        val relTex = if (rel.startsWith("texture/effect/", ignoreCase = true)) rel
        else "texture/effect/$rel"
        val f = ensureEffectFile(relTex) ?: run {
            Log.w(TAG, "missing tex $relTex")
            return false
        }
        // The decoder is chosen by extension: .tga files go to `TgaBitmap`, everything else to
        // `UiBmp`.
        val bmp = if (relTex.endsWith(".tga", ignoreCase = true)) {
            TgaBitmap.decode(f, true)
        } else {
            UiBmp.decode(f, true)
        } ?: run {
            Log.w(TAG, "decode failed $relTex")
            return false
        }
        texBitmaps[name] = bmp
        Log.i(TAG, "tex $relTex ${bmp.width}x${bmp.height}")
        return true
    }

    /**
     * "a/b" gives "texture/effect/a/" and "b" gives "texture/effect/".
     */
    private fun effectDir(baseName: String): String {
        val slash = baseName.lastIndexOf('/')
        return if (slash >= 0) "texture/effect/${baseName.substring(0, slash)}/" else "texture/effect/"
    }

    /** Try the lowercased path first, then the exact one. */
    private fun ensureEffectFile(rel: String): File? {
        // The lowercase lookup is skipped when the path is already lowercase, so the store is
        // never asked twice for the same path.
        val lower = rel.lowercase()
        if (lower != rel) {
            dataStore.ensureFile(lower)?.let { return it }
        }
        return dataStore.ensureFile(rel)
    }

    companion object {
        private const val TAG = "StrFx"
        /** One-shot ice shatter effect. */
        private const val FROZEN_CRASH_STR = "ice_status_crash"
        /** STR layer positions are relative to this origin. */
        private const val STR_ORIGIN_X = 320f
        private const val STR_ORIGIN_Y = 320f
        /** Vertical origin for hat particle layers. */
        private const val HAT_PARTICLE_ORIGIN_Y = 240f
        /** Extra lift for hat layers drawn behind the body. */
        private const val HAT_BODY_RISE_PX = 48f

        /**
         * Range across all eight values, x and y together. An all-zero quad, or an array shorter
         * than 8, gives 0 and triggers the hat fallback size.
         */
        private fun xySpan(xy: FloatArray): Float {
            if (xy.size < 8) return 0f
            var mn = xy[0]
            var mx = xy[0]
            for (v in xy) {
                if (v < mn) mn = v
                if (v > mx) mx = v
            }
            return mx - mn
        }

        private fun isLargeGroundStr(fileKey: String): Boolean {
            val k = fileKey.lowercase()
            return k == "stormgust" || k == "storm_min" || k == "lord" || k.startsWith("meteor")
        }

        /**
         * Maps integer blend codes to GL blend factors. Codes not listed fall back to
         * `GL_SRC_ALPHA`.
         */
        fun glBlend(d3d: Int): Int = when (d3d) {
            1 -> GLES30.GL_ZERO
            2 -> GLES30.GL_ONE
            3 -> GLES30.GL_SRC_COLOR
            4 -> GLES30.GL_ONE_MINUS_SRC_COLOR
            6 -> GLES30.GL_ONE_MINUS_SRC_ALPHA
            7 -> GLES30.GL_DST_ALPHA
            8 -> GLES30.GL_ONE_MINUS_DST_ALPHA
            9 -> GLES30.GL_DST_COLOR
            10 -> GLES30.GL_ONE_MINUS_DST_COLOR
            11 -> GLES30.GL_SRC_ALPHA_SATURATE
            else -> GLES30.GL_SRC_ALPHA
        }

        /**
         * Expands [draw] into two triangles (6 vertices of x,y,z,u,v,r,g,b) along [right] / [up],
         * rotated by the negated layer angle and scaled by [pixelScale].
         */
        fun expandWorldQuad(draw: LayerDraw, right: FloatArray, up: FloatArray, pixelScale: Float, out: FloatArray) {
            // The layer angle is negated before rotating.
            val rad = (-draw.angleDeg / 180f * PI.toFloat()).toDouble()
            val c = cos(rad).toFloat()
            val s = sin(rad).toFloat()
            // Two triangles over corners 0,1,2 and 1,2,3, giving 48 floats in `out`. The corner
            // arrays take `xy[3]` before `xy[2]`, so corner 2 gets texture (0,1) and corner 3 gets
            // (1,1).
            val ix = intArrayOf(0, 1, 2, 1, 2, 3)
            val cx = floatArrayOf(draw.xy[0], draw.xy[1], draw.xy[3], draw.xy[2])
            val cy = floatArrayOf(draw.xy[4], draw.xy[5], draw.xy[7], draw.xy[6])
            val tu = floatArrayOf(0f, 1f, 0f, 1f)
            val tv = floatArrayOf(0f, 0f, 1f, 1f)
            var o = 0
            for (qi in 0 until 6) {
                val i = ix[qi]
                val rx = cx[i] * c - cy[i] * s + draw.offsetX
                // The rotated y plus the offset is negated, so an increasing layer y moves against
                // `up`.
                val ry = -(cx[i] * s + cy[i] * c + draw.offsetY)
                // Each corner is scaled by `pixelScale` and laid out along `right` and `up` from
                // the draw's world position.
                out[o++] = draw.x + (rx * pixelScale) * right[0] + (ry * pixelScale) * up[0]
                out[o++] = draw.y + (rx * pixelScale) * right[1] + (ry * pixelScale) * up[1]
                out[o++] = draw.z + (rx * pixelScale) * right[2] + (ry * pixelScale) * up[2]
                out[o++] = tu[i]
                out[o++] = tv[i]
                out[o++] = draw.colorR
                out[o++] = draw.colorG
                out[o++] = draw.colorB
            }
        }
    }
}
