package net.telvetra.client.render

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.ArrayList

class MapRenderer : GLSurfaceView.Renderer {

    companion object {
        /**
         * All angles are in radians. Each default lies inside its min..max range: indoor yaw 40 in
         * 25..60, indoor pitch 50 in 44..52, pitch 50 in 38..55.
         */
        val INDOOR_YAW_MIN: Float = Math.toRadians(25.0).toFloat()
        val INDOOR_YAW_MAX: Float = Math.toRadians(60.0).toFloat()
        val INDOOR_YAW_DEFAULT: Float = Math.toRadians(40.0).toFloat()
        val INDOOR_PITCH_MIN: Float = Math.toRadians(44.0).toFloat()
        val INDOOR_PITCH_MAX: Float = Math.toRadians(52.0).toFloat()
        val INDOOR_PITCH_DEFAULT: Float = Math.toRadians(50.0).toFloat()
        val PITCH_DEFAULT: Float = Math.toRadians(50.0).toFloat()
        val PITCH_MAX: Float = Math.toRadians(55.0).toFloat()
        val PITCH_MIN: Float = Math.toRadians(38.0).toFloat()

        // Object types whose entities stay on screen after they leave the snapshot.
        private fun shouldLingerEntity(objectType: Int): Boolean = when (objectType) {
            0, 12, 5, 6, 7, 8, 9, 10 -> true
            else -> false
        }
    }

    // CPU staging buffer for dynamic draws.
    private val quadBuf: FloatBuffer

    // GPU buffer mirroring quadBuf's contents. It is reallocated only when a
    // draw needs more bytes than it currently holds; otherwise the data is
    // written into the existing storage.
    private var quadVbo = 0
    private var quadVboBytes = 0

    // Draws stride-8 vertices through the shared dynamic VBO.
    private fun drawQuad(tex: Int, verts: FloatArray, alpha: Float = 1f) {
        // The vertex count is the float count divided by 8; leftover floats are ignored.
        drawDynamic(tex, verts, verts.size / 8, alpha)
    }

    // Lazily creates the shared dynamic VBO. Returns false if no buffer could
    // be generated.
    private fun ensureQuadVbo(): Boolean {
        if (quadVbo != 0) return true
        val ids = IntArray(1)
        GLES20.glGenBuffers(1, ids, 0)
        // If glGenBuffers yields 0, quadVbo stays 0 and the next call tries again.
        quadVbo = ids[0]
        // Zero forces the first drawDynamic to allocate with glBufferData.
        quadVboBytes = 0
        return quadVbo != 0
    }

    // glDrawArrays over a stride-8 vertex array. vertCount is the number of
    // vertices. Copies the caller's floats into the reused quadBuf, then mirrors
    // them into quadVbo: the GPU storage is reallocated (GL_DYNAMIC_DRAW) only
    // when it is too small, otherwise it is updated in place.
    private fun drawDynamic(
        tex: Int,
        verts: FloatArray,
        vertCount: Int,
        alpha: Float,
    ) {
        val n = vertCount * 8
        // Nothing is drawn for texture 0, for an empty array, or when vertCount needs more floats
        // than verts or the staging buffer holds.
        if (tex == 0 || n <= 0 || n > verts.size || n > quadBuf.capacity()) return
        if (!ensureQuadVbo()) return

        // Stage into the shared reused CPU buffer once
        quadBuf.clear()
        quadBuf.put(verts, 0, n)
        // put() left the position at n; GL reads from the current position, so it must be rewound
        // to 0.
        quadBuf.position(0)

        // Eight 4-byte floats per vertex, so 32 bytes each: a 6-vertex quad pair uploads 192
        // bytes.
        val bytes = vertCount * 32
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quadVbo)
        // quadVboBytes only grows, so after a large draw every smaller one goes through
        // glBufferSubData at offset 0 and never reallocates.
        if (bytes > quadVboBytes) {
            GLES20.glBufferData(
                GLES20.GL_ARRAY_BUFFER,
                bytes,
                quadBuf,
                GLES20.GL_DYNAMIC_DRAW
            )
            quadVboBytes = bytes
        } else {
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, bytes, quadBuf)
        }
        drawBound(tex, quadVbo, vertCount, alpha)
    }

    private fun modelDrawFromVerts(tex: Int, verts: FloatArray): Draw {
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var minZ = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        var maxZ = Float.NEGATIVE_INFINITY

        var i = 0
        // Only x, y, z at the start of each 8-float vertex feed the bounds. A trailing run of
        // fewer than three floats is skipped, and an empty array leaves min at +infinity and max
        // at -infinity.
        while (i + 2 < verts.size) {
            val x = verts[i]
            val y = verts[i + 1]
            val z = verts[i + 2]
            if (x < minX) minX = x
            if (y < minY) minY = y
            if (z < minZ) minZ = z
            if (x > maxX) maxX = x
            if (y > maxY) maxY = y
            if (z > maxZ) maxZ = z
            i += 8
        }

        // The returned Draw owns the new VBO; deleteDraws is what frees it.
        return Draw(
            tex = tex,
            vbo = uploadVbo(verts),
            count = verts.size / 8,
            minX = minX,
            minY = minY,
            minZ = minZ,
            maxX = maxX,
            maxY = maxY,
            maxZ = maxZ
        )
    }

    private fun uploadVbo(data: FloatArray): Int {
        val ids = IntArray(1)
        GLES20.glGenBuffers(1, ids, 0)
        val vbo = ids[0]
        // GL reads vertex data from native memory, so the buffer is direct and in native byte
        // order; 4 bytes per float.
        val fb = ByteBuffer.allocateDirect(data.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(data)
        fb.position(0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            data.size * 4,
            fb,
            GLES20.GL_STATIC_DRAW
        )
        // Unbinding keeps later buffer calls from writing into this static VBO.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        return vbo
    }

    private fun deleteVbo(vbo: Int) {
        // Id 0 is skipped, so an unset handle costs no GL call.
        if (vbo != 0) GLES20.glDeleteBuffers(1, intArrayOf(vbo), 0)
    }

    private fun deleteTex(tex: Int) {
        if (tex != 0) GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
    }

    // Frees the VBO of every draw in the list, then empties it.
    private fun deleteDraws(list: ArrayList<Draw>) {
        for (draw in list) {
            deleteVbo(draw.vbo)
        }
        // Emptying the list after deleting means no id can be deleted twice by a later call.
        list.clear()
    }

    // Compiles and links a program; returns 0 if any stage fails.
    private fun buildProgram(vs: String, fs: String): Int {
        val vertexShader = compile(GLES20.GL_VERTEX_SHADER, vs)
        val fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fs)
        // Either stage failing yields 0 without creating a program.
        if (vertexShader == 0 || fragmentShader == 0) return 0
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e("MapRenderer", "link: " + GLES20.glGetProgramInfoLog(program))
            GLES20.glDeleteProgram(program)
            return 0
        }
        return program
    }

    // Compiles one shader; returns 0 on failure.
    private fun compile(type: Int, src: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, src)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e("MapRenderer", "shader: " + GLES20.glGetShaderInfoLog(shader))
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    /**
     * A power of two has one bit set, so v and v-1 share none: 64 and 63 give 0, 48 and 47 give
     * 32. Zero and negatives fail on v > 0.
     */
    private fun isPowerOfTwo(v: Int): Boolean = v > 0 && (v and (v - 1)) == 0

    /**
     * The default bounds form an infinite box, which holds any point.
     */
    private class Draw(
        val tex: Int,
        val vbo: Int,
        val count: Int,
        val minX: Float = Float.NEGATIVE_INFINITY,
        val minY: Float = Float.NEGATIVE_INFINITY,
        val minZ: Float = Float.NEGATIVE_INFINITY,
        val maxX: Float = Float.POSITIVE_INFINITY,
        val maxY: Float = Float.POSITIVE_INFINITY,
        val maxZ: Float = Float.POSITIVE_INFINITY,
    )

    class EntityBillboard {
        var x = 0f
        var y = 0f
        var z = 0f
        var bitmap: Bitmap? = null
        var bodyFootPadPx = 0f
        var showShadow = true
        var risePx = 0f
        var slidePx = 0f
        var alpha = 1f
        var scale = 1f
        /**
         * NaN is the default here, unlike scale's 1. NaN never equals itself, so test it with
         * isNaN().
         */
        var scaleY = Float.NaN
        var centered = false
        var objectType = -1
        var jobId = 0
        var shadowScale = 1f
        var drawOrder = 0
        var nearestFilter = false
        var additive = false
        var tintR = 1f
        var tintG = 1f
        var tintB = 1f
        var faceDirX = 0f
        var faceDirY = 0f
        var faceDirZ = 0f
        var uiOverlay = false
        var noDepth = false
        var id = 0L
        /**
         * Copies every field, bitmap included as a shared reference, not a copy of its pixels.
         */
        fun copyFrom(o: EntityBillboard) {
            id = o.id
            x = o.x
            y = o.y
            z = o.z
            bitmap = o.bitmap
            bodyFootPadPx = o.bodyFootPadPx
            showShadow = o.showShadow
            risePx = o.risePx
            slidePx = o.slidePx
            alpha = o.alpha
            scale = o.scale
            scaleY = o.scaleY
            centered = o.centered
            objectType = o.objectType
            jobId = o.jobId
            shadowScale = o.shadowScale
            drawOrder = o.drawOrder
            nearestFilter = o.nearestFilter
            additive = o.additive
            tintR = o.tintR
            tintG = o.tintG
            tintB = o.tintB
            faceDirX = o.faceDirX
            faceDirY = o.faceDirY
            faceDirZ = o.faceDirZ
            uiOverlay = o.uiOverlay
            noDepth = o.noDepth
        }

        // Sets every field and returns `this` so call sites stay
        // inline-expression style.
        fun fill(
            id: Long,
            x: Float,
            y: Float,
            z: Float,
            bitmap: Bitmap?,
            bodyFootPadPx: Float,
            showShadow: Boolean,
            risePx: Float = 0f,
            slidePx: Float = 0f,
            alpha: Float = 1f,
            scale: Float = 1f,
            scaleY: Float = Float.NaN,
            centered: Boolean = false,
            objectType: Int = -1,
            jobId: Int = 0,
            shadowScale: Float = 1f,
            drawOrder: Int = 0,
            nearestFilter: Boolean = false,
            additive: Boolean = false,
            tintR: Float = 1f,
            tintG: Float = 1f,
            tintB: Float = 1f,
            faceDirX: Float = 0f,
            faceDirY: Float = 0f,
            faceDirZ: Float = 0f,
            uiOverlay: Boolean = false,
            noDepth: Boolean = false,
        ): EntityBillboard {
            this.id = id
            this.x = x
            this.y = y
            this.z = z
            this.bitmap = bitmap
            this.bodyFootPadPx = bodyFootPadPx
            this.showShadow = showShadow
            this.risePx = risePx
            this.slidePx = slidePx
            this.alpha = alpha
            this.scale = scale
            this.scaleY = scaleY
            this.centered = centered
            this.objectType = objectType
            this.jobId = jobId
            this.shadowScale = shadowScale
            this.drawOrder = drawOrder
            this.nearestFilter = nearestFilter
            this.additive = additive
            this.tintR = tintR
            this.tintG = tintG
            this.tintB = tintB
            this.faceDirX = faceDirX
            this.faceDirY = faceDirY
            this.faceDirZ = faceDirZ
            this.uiOverlay = uiOverlay
            this.noDepth = noDepth
            return this
        }
    }
}
