package net.telvetra.client.render

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.telvetra.client.world.MapWorld
import net.telvetra.client.world.WeatherSky

// This file holds one part of the MapRenderer class: the helpers that build the water mesh,
// draw the animated water, upload the player and shadow bitmaps, create the fallback textures,
// and turn image files into GL textures with optional colour keying and mipmaps.
// Members of the class used here but declared in other parts:
//   private fun uploadVbo(data: FloatArray): Int
//   private fun deleteTex(tex: Int)
//   private fun isPowerOfTwo(v: Int): Boolean
//   private class Draw
class MapRenderer : GLSurfaceView.Renderer {

    @Volatile private var playerBitmap: Bitmap? = null

    // Updated from the uploaded player bitmap's width × height.
    private var playerPixelW = 50f
    private var playerPixelH = 70f

    // ── Shadow billboard ─────────────────────────────────────────────────────
    @Volatile private var shadowBitmap: Bitmap? = null
    private var shadowTex = 0
    private var shadowTexDirty = false
    private var shadowPixelW = 35f        // updated from the uploaded shadow bitmap's size
    private var shadowPixelH = 17f

    private val mvp = FloatArray(16)

    private var program = 0
    private var playerTex = 0
    private var playerTexDirty = false

    private val texCache = HashMap<String, Int>()
    private var whiteTex = 0
    private var neutralLightmapTex = 0
    private var maxAnisotropy = 0f

    private fun applySkyClear(mapName: String) {
        val sky = WeatherSky.forMap(mapName)?.skyColor ?: WeatherSky.BLACK
        // If the sky colour has only three entries, alpha defaults to opaque.
        GLES20.glClearColor(sky[0], sky[1], sky[2], sky.getOrElse(3) { 1f })
    }

    // ── Water ──────────────────────────────────────────────────────────────────
    // Animated water plane cycling through up to 32 texture frames.
    private var waterDraw: Draw? = null
    private val waterFrameTex = IntArray(32)
    private var waterFrameCount = 0
    private var waterFallbackTex = 0        // 2×2 fallback when no water frame is available
    private var waterProgram = 0
    private var wAPos = 0;  private var wAUV = 0;  private var wUMVP = 0
    private var wUTex = 0;  private var wUWaveHeight = 0; private var wUWavePitch = 0
    private var wUWaterOffset = 0; private var wUOpacity = 0

    private fun buildWater(w: MapWorld): Draw? {
        val verts = w.waterVertices
        if (verts.isEmpty()) return null
        waterFrameCount = 0
        for (i in 0 until 32) {
            val f = w.waterFrameFiles.getOrNull(i) ?: continue
            if (!f.isFile) continue
            waterFrameTex[i] = texForFile(f, tile = true, colorKey = false)
            if (waterFrameTex[i] != 0) waterFrameCount++
        }
        // Frames load only when there are vertices. A missing or undecodable frame leaves its slot
        // unused, and waterFrameCount counts only the slots that loaded.
        return Draw(tex = 0, vbo = uploadVbo(verts), count = verts.size / 8)
    }

    private fun clearWaterFrames() {
        waterFrameTex.fill(0)
        waterFrameCount = 0
    }

    private fun drawWater(w: MapWorld) {
        val d = waterDraw ?: return
        if (d.count <= 0 || d.vbo == 0 || waterProgram == 0) return
        // Time in 60 Hz ticks.
        val ticks = SystemClock.uptimeMillis() / 16.666666666666668
        // One tick is 1000/60 ms. With animSpeed 3 at 1000 ms: 60 ticks / 3 = 20, so frame 20. The
        // result wraps every 32 frames, and animSpeed below 1 counts as 1.
        val frame = ((ticks / w.water.animSpeed.coerceAtLeast(1)) % 32.0)
            .toInt().coerceIn(0, 31)
        // A slot that failed to load falls back to the first loaded frame, and to the fallback
        // texture when no frame loaded.
        val frameTex = waterFrameTex[frame].let {
            if (it != 0) it
            else if (waterFrameCount > 0) waterFrameTex.firstOrNull { t -> t != 0 } ?: waterFallbackTexture()
            else waterFallbackTexture()
        }
        // Wave phase in degrees, advancing with time and centred on zero.
        val waterOffset = (((ticks * w.water.waveSpeed) % 360.0) - 180.0).toFloat()
        // The translucent water writes no depth, so anything drawn after it is not hidden behind
        // it.
        GLES20.glDepthMask(false)
        GLES20.glUseProgram(waterProgram)
        GLES20.glUniformMatrix4fv(wUMVP, 1, false, mvp, 0)
        GLES20.glUniform1i(wUTex, 0)
        GLES20.glUniform1f(wUWaveHeight, w.water.waveHeight)
        GLES20.glUniform1f(wUWavePitch, w.water.wavePitch)
        GLES20.glUniform1f(wUWaterOffset, waterOffset)
        GLES20.glUniform1f(wUOpacity, w.water.opacity)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTex)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, d.vbo)
        GLES20.glEnableVertexAttribArray(wAPos)
        // The stride is 32 bytes, which is 8 floats per vertex and matches count = size / 8.
        // Position takes floats 0 to 2 and UV starts at byte offset 12.
        GLES20.glVertexAttribPointer(wAPos, 3, GLES20.GL_FLOAT, false, 32, 0)
        GLES20.glEnableVertexAttribArray(wAUV)
        GLES20.glVertexAttribPointer(wAUV, 2, GLES20.GL_FLOAT, false, 32, 12)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, d.count)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glDepthMask(true)          // restore for opaque/cutout
        GLES20.glUseProgram(program)      // restore main shader
    }

    /** Uploads the latest player bitmap and frees the old texture. */
    private fun uploadPlayer() {
        val bmp = playerBitmap
        if (bmp != null && !bmp.isRecycled) {
            // The new texture is created before the old one is deleted, so playerTex never points
            // to a freed id.
            val newTex = uploadBitmap(bmp, false, false)
            if (playerTex != 0) deleteTex(playerTex)
            playerTex = newTex
            // Sizes are kept at 1 or more so the billboard never collapses to zero.
            playerPixelW = bmp.width.toFloat().coerceAtLeast(1f)
            playerPixelH = bmp.height.toFloat().coerceAtLeast(1f)
        } else if (playerTex != 0) {
            deleteTex(playerTex)
            playerTex = 0
        }
        playerTexDirty = false
    }

    /**
     * Uploads the shadow bitmap to [shadowTex] and resizes its billboard.
     * Without a usable [shadowBitmap] the old texture is freed and the flag just clears.
     */
    private fun uploadShadow() {
        val bmp = shadowBitmap
        if (shadowTex != 0) { deleteTex(shadowTex); shadowTex = 0 }
        if (bmp != null && !bmp.isRecycled) {
            shadowTex = uploadBitmap(bmp, false, false)
            shadowPixelW = bmp.width.toFloat().coerceAtLeast(1f)
            shadowPixelH = bmp.height.toFloat().coerceAtLeast(1f)
        }
        shadowTexDirty = false
    }

    private fun waterFallbackTexture(): Int {
        // This is created lazily once and reused for later calls.
        if (waterFallbackTex != 0) return waterFallbackTex
        // Translucent blue 2×2 fallback (ARGB 0x90407FBF).
        val bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(0x90407FBF.toInt())
        waterFallbackTex = uploadBitmap(bmp, colorKey = false, tile = true)
        bmp.recycle()
        return waterFallbackTex
    }

    private fun whiteTexture(): Int {
        if (whiteTex != 0) return whiteTex
        val bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(0xFFFFFFFF.toInt())
        whiteTex = uploadBitmap(bmp, colorKey = false, tile = true)
        bmp.recycle()
        return whiteTex
    }

    private fun neutralLightmapTexture(): Int {
        if (neutralLightmapTex != 0) return neutralLightmapTex
        val bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(0xFF000000.toInt())
        neutralLightmapTex = uploadBitmap(bmp, colorKey = false, tile = true)
        bmp.recycle()
        return neutralLightmapTex
    }

    private fun texForFile(file: File?, tile: Boolean, colorKey: Boolean = true, mipmaps: Boolean = false): Int {
        // A missing file or failed decode returns the shared white texture, which is never cached
        // under this key.
        if (file == null || !file.isFile) return whiteTexture()
        // The flags are part of the key, so one file loaded with different wrap, key or mip
        // settings gets separate textures.
        val key = buildString {
            append(file.path)
            if (!tile) append("|clamp")
            if (!colorKey) append("|nokey")
            if (mipmaps) append("|mip")
        }
        texCache[key]?.let { return it }
        val opts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            // This keeps the file's own pixel size whatever the screen density.
            inScaled = false
        }
        val bmp = runCatching { BitmapFactory.decodeFile(file.absolutePath, opts) }.getOrNull()
            ?: run {
                Log.w("MapRenderer", "decode failed: ${file.path}")
                return whiteTexture()
            }
        val isBridgeSheet = file.path.contains("prt-bri", ignoreCase = true) ||
            file.path.contains("pron-b-01", ignoreCase = true)
        if (isBridgeSheet) {
            // This is a log-only sample of up to 512 pixels from the top rows and does not change
            // the upload.
            val n = minOf(512, bmp.width * bmp.height)
            val px = IntArray(n)
            bmp.getPixels(px, 0, minOf(bmp.width, n), 0, 0, minOf(bmp.width, n), maxOf(1, n / minOf(bmp.width, n)))
            var a0 = 0
            var a255 = 0
            for (c in px) {
                when (c ushr 24) {
                    0 -> a0++
                    255 -> a255++
                }
            }
            Log.i("MapRenderer", "bridge bmp decode ${file.name} ${bmp.width}x${bmp.height} cfg=${bmp.config} hasAlpha=${bmp.hasAlpha()} sample a0=$a0 a255=$a255 n=$n colorKey=$colorKey")
        }
        val tex = uploadBitmap(bmp, colorKey, tile, mipmaps)
        bmp.recycle()
        texCache[key] = tex
        return tex
    }

    private fun uploadBitmap(src: Bitmap, colorKey: Boolean, tile: Boolean, mipmaps: Boolean = false, nearest: Boolean = false): Int {
        var bmp = if (colorKey) applyColorKey(src) else src
        if (tile || mipmaps) {
            val pow2 = ensurePot(bmp)
            // Only a colour-keyed copy is recycled here, never the caller's bitmap.
            if (pow2 !== bmp && bmp !== src) bmp.recycle()
            bmp = pow2
        }
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        val tex = ids[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        val wrap = if (tile) GLES20.GL_REPEAT else GLES20.GL_CLAMP_TO_EDGE
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap)
        val magFilter = if (nearest) GLES20.GL_NEAREST else GLES20.GL_LINEAR
        val minFilter = when {
            mipmaps -> GLES20.GL_LINEAR_MIPMAP_LINEAR
            nearest -> GLES20.GL_NEAREST
            else -> GLES20.GL_LINEAR
        }
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
        if (mipmaps) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
            applyAnisotropy()
        }
        // The caller keeps ownership of src, and only temporary copies are freed.
        if (bmp !== src) bmp.recycle()
        return tex
    }

    /** Direct GL upload of raw RGBA8 bytes (no Bitmap round-trip — preserves exact bytes). */
    private fun uploadRgbaTexture(width: Int, height: Int, rgba: ByteArray, mipmaps: Boolean = false): Int {
        // On GLES2, mipmaps are generated only when both sides are powers of two.
        val mip = mipmaps && isPowerOfTwo(width) && isPowerOfTwo(height)
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        val tex = ids[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            if (mip) GLES20.GL_LINEAR_MIPMAP_LINEAR else GLES20.GL_LINEAR,
        )
        // GL reads from a direct buffer. The bytes are copied unchanged, so byte order does not
        // matter.
        val buf = ByteBuffer.allocateDirect(rgba.size).order(ByteOrder.nativeOrder())
        buf.put(rgba).position(0)
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
            width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf,
        )
        if (mip) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
            applyAnisotropy()
        }
        return tex
    }

    private fun applyAnisotropy() {
        val exts = GLES20.glGetString(GLES20.GL_EXTENSIONS) ?: return
        if (!exts.contains("GL_EXT_texture_filter_anisotropic") &&
            !exts.contains("GL_OES_texture_filter_anisotropic")) return
        // The device maximum is queried once and cached. The level used is capped at 8, and it
        // applies to the texture currently bound.
        if (maxAnisotropy <= 0f) {
            val v = floatArrayOf(1f)
            GLES20.glGetFloatv(34047 /* GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT */, v, 0)
            maxAnisotropy = v[0].coerceAtLeast(1f)
        }
        val aniso = minOf(8f, maxAnisotropy)
        if (aniso > 1f) {
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, 34046 /* GL_TEXTURE_MAX_ANISOTROPY_EXT */, aniso)
        }
    }

    private fun ensurePot(bmp: Bitmap): Bitmap {
        val w = nearestPot(bmp.width)
        val h = nearestPot(bmp.height)
        if (w == bmp.width && h == bmp.height) return bmp
        // This rescales with filtering instead of padding, so UVs still cover the whole image.
        return Bitmap.createScaledBitmap(bmp, w, h, true)
    }

    private fun applyColorKey(bmp: Bitmap): Bitmap {
        var b = bmp
        if (!b.isMutable || b.config != Bitmap.Config.ARGB_8888) {
            // If the copy fails, the original is returned without any keying.
            b = b.copy(Bitmap.Config.ARGB_8888, true) ?: return bmp
        }
        val w = b.width; val h = b.height
        val pixels = IntArray(w * h)
        b.getPixels(pixels, 0, w, 0, 0, w, h)

        // Pass 1: color-key bright magenta to transparent; make fully transparent pixels opaque.
        val keyed = ArrayList<Int>(w * h / 2)
        for (i in pixels.indices) {
            val c = pixels[i]
            val r = (c ushr 16) and 0xFF
            val g = (c ushr 8) and 0xFF
            val bl = c and 0xFF
            val a = (c ushr 24) and 0xFF
            // This covers near-magenta too, e.g. (235, 10, 240), not only exact 255/0/255.
            val isMagenta = r > 230 && g < 20 && bl > 230
            if (isMagenta) {
                pixels[i] = 0
                keyed.add(i)
            } else if (a == 0) {
                // Alpha-0 pixels that are not magenta become fully opaque with their stored RGB,
                // so only magenta cuts out.
                pixels[i] = (c and 0x00FFFFFF) or (0xFF shl 24)
            }
        }
        b.setHasAlpha(true)
        // Unpremultiplied storage lets setPixels keep the RGB written under alpha 0.
        b.setPremultiplied(false)

        // Pass 2: give each keyed pixel the average colour of its opaque neighbours (alpha stays 0)
        // so texture filtering does not darken the cut-out edges.
        if (keyed.isNotEmpty()) {
            keyed.forEach { idx ->
                val x = idx % w
                val y = idx / w
                var sr = 0; var sg = 0; var sb = 0; var n = 0
                for (yy in (y - 1).coerceAtLeast(0)..(y + 1).coerceAtMost(h - 1)) {
                    val row = yy * w
                    for (xx in (x - 1).coerceAtLeast(0)..(x + 1).coerceAtMost(w - 1)) {
                        val c = pixels[row + xx]
                        // Keyed pixels have alpha 0 and are skipped, so the order of filling does
                        // not matter. With opaque neighbours (200,100,0) and (100,50,0), the
                        // result is (150,75,0) at alpha 0.
                        if (c ushr 24 != 0) { sr += (c ushr 16) and 0xFF; sg += (c ushr 8) and 0xFF; sb += c and 0xFF; n += 1 }
                    }
                }
                // A keyed pixel with no opaque neighbour stays transparent black.
                if (n > 0) pixels[idx] = ((sr / n) shl 16) or ((sg / n) shl 8) or (sb / n)
            }
        }
        b.setPixels(pixels, 0, w, 0, 0, w, h)
        return b
    }

    private fun nearestPot(v: Int): Int {
        var p = 1
        while (p < v) p = p shl 1
        // This rounds up to a power of two, capped at 1024. For example, 300 becomes 512, 1500
        // becomes 1024 (a downscale), and 0 or 1 becomes 1.
        return p.coerceAtMost(1024)
    }
}
