package net.telvetra.client.render

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sqrt
import net.telvetra.client.world.MapWorld

class MapRenderer : GLSurfaceView.Renderer {
    private var lightmapTex = 0
    private var lookX = 0f
    @Volatile
    private var pendingSkillUnitBatches: List<MapWorld.Batch>? = null
    private var pendingUpload = false
    private var softZViewReady = false
    private var tileColorTex = 0
    private var waterDraw: Draw? = null
    private var waterFrameCount = 0
    @Volatile
    private var world: MapWorld? = null
    private var lookZ = 1f
    @Volatile
    private var pitch = PITCH_DEFAULT
    private val billboardVerts = FloatArray(8 * 6)
    private val cameraRightScratch = FloatArray(3)
    private val cameraUpScratch = FloatArray(3)
    private val cameraUpPlanarScratch = FloatArray(3)
    private val groundDraws = ArrayList<Draw>()
    private val modelDraws = ArrayList<Draw>()
    private val skillUnitModelDraws = ArrayList<Draw>()
    private var skillUnitRevUploaded = 0
    private val view = FloatArray(16)
    private val invView = FloatArray(16)
    private val softZTmp = FloatArray(4)
    private val softZFoot = FloatArray(4)

    // Flattens every vertex onto the view-space depth of a point just in front of the sprite's foot.
    private fun applyDepthCorrection(
        verts: FloatArray,
        fx: Float,
        fy: Float,
        fz: Float,
        extraBias: Float,
    ) {
        // Until the view matrices are ready the vertices are left as built, so the sprite keeps
        // its plain geometric depth.
        if (!softZViewReady) return
        val pad = 2.5f
        // This is the horizontal look direction; the floor of 1e-6 avoids dividing by zero when
        // looking straight down.
        val flatLen = sqrt(lookX * lookX + lookZ * lookZ).coerceAtLeast(1e-6f)
        // Moves the foot 2.5 units against the look direction before its depth is taken, so the
        // sprite's depth comes from a point nearer the camera than the foot.
        val fxFoot = fx - lookX / flatLen * pad
        val fzFoot = fz - lookZ / flatLen * pad
        softZFoot[0] = fxFoot
        softZFoot[1] = fy
        softZFoot[2] = fzFoot
        softZFoot[3] = 1f
        Matrix.multiplyMV(softZFoot, 0, view, 0, softZFoot, 0)
        // The bias grows with pitch; for example, 50 degrees adds 50 / 50 * 5 = 5.
        val zShared = softZFoot[2] + spriteDepthBias() + extraBias

        var v = 0
        // The stride is 8 floats per vertex (xyz, uv, rgb); only the position is rewritten.
        while (v + 2 < verts.size) {
            softZTmp[0] = verts[v]
            softZTmp[1] = verts[v + 1]
            softZTmp[2] = verts[v + 2]
            softZTmp[3] = 1f
            Matrix.multiplyMV(softZTmp, 0, view, 0, softZTmp, 0)
            // Every vertex gets the same view depth, which flattens the quad into one depth plane
            // while its screen position stays put. This relies on invView being the inverse of
            // view.
            softZTmp[2] = zShared
            Matrix.multiplyMV(softZTmp, 0, invView, 0, softZTmp, 0)
            val w = softZTmp[3]
            // A near-zero w would blow up the divide, so that vertex keeps its original position.
            if (abs(w) > 1e-6f) {
                verts[v] = softZTmp[0] / w
                verts[v + 1] = softZTmp[1] / w
                verts[v + 2] = softZTmp[2] / w
            }
            v += 8
        }
    }

    private fun applySoftZ(
        verts: FloatArray,
        fx: Float,
        fy: Float,
        fz: Float,
        extraBias: Float,
        mode: RenderPerf.SoftZMode,
    ) {
        when (mode) {
            RenderPerf.SoftZMode.OFF -> {}
            // FULL and FOOT_ONLY currently run the same correction.
            RenderPerf.SoftZMode.FULL, RenderPerf.SoftZMode.FOOT_ONLY ->
                applyDepthCorrection(verts, fx, fy, fz, extraBias)
        }
    }

    /**
     * This is pitch in degrees divided by 10.
     */
    private fun spriteDepthBias(): Float = Math.toDegrees(pitch.toDouble()).toFloat() / 50f * 5f

    private fun drawCenteredBillboard(
        tex: Int,
        fx: Float,
        fy: Float,
        fz: Float,
        pixelW: Float,
        pixelH: Float,
        depthTest: Boolean,
        depthMask: Boolean = depthTest,
        softDepth: Boolean = false,
        softZMode: RenderPerf.SoftZMode = RenderPerf.SoftZMode.FULL,
        alpha: Float = 1f,
        restoreDepthMask: Boolean = true,
    ) {
        // Both helpers return shared scratch arrays, so their components are copied out at once
        // before any further call overwrites them.
        val right = cameraRight()
        val up = cameraUp()
        val rx = right[0]; val ry = right[1]; val rz = right[2]
        val ux = up[0]; val uy = up[1]; val uz = up[2]
        val halfW = pixelW * SPRITE_PX * 0.5f
        val halfH = pixelH * SPRITE_PX * 0.5f
        val v = billboardVerts
        fun put(i: Int, ox: Float, oy: Float, u: Float, uvy: Float) {
            v[i + 0] = fx + rx * ox + ux * oy
            v[i + 1] = fy + ry * ox + uy * oy
            v[i + 2] = fz + rz * ox + uz * oy
            v[i + 3] = u
            v[i + 4] = uvy
            v[i + 5] = 1f
            v[i + 6] = 1f
            v[i + 7] = 1f
        }
        put(0, -halfW, -halfH, 0f, 1f)
        put(8, halfW, -halfH, 1f, 1f)
        put(16, halfW, halfH, 1f, 0f)
        put(24, -halfW, -halfH, 0f, 1f)
        put(32, halfW, halfH, 1f, 0f)
        put(40, -halfW, halfH, 0f, 0f)
        if (softDepth) applySoftZ(v, fx, fy, fz, 0f, softZMode)
        if (!depthTest) GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        if (!depthMask) GLES20.glDepthMask(false)
        drawQuad(tex, v, alpha)
        // With restoreDepthMask false, depth writes stay off for the draws that follow, and the
        // caller must turn them back on.
        if (!depthMask && restoreDepthMask) GLES20.glDepthMask(true)
        if (!depthTest) GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    private fun drawBillboard(
        tex: Int,
        fx: Float,
        fy: Float,
        fz: Float,
        pixelW: Float,
        pixelH: Float,
        footPadPx: Float,
        liftPx: Float,
        risePx: Float = 0f,
        slidePx: Float = 0f,
        depthTest: Boolean,
        depthMask: Boolean = depthTest,
        softDepth: Boolean = depthTest,
        softZMode: RenderPerf.SoftZMode = RenderPerf.SoftZMode.FULL,
        softDepthBias: Float = 0f,
        alpha: Float = 1f,
        centered: Boolean = false,
        tintR: Float = 1f,
        tintG: Float = 1f,
        tintB: Float = 1f,
        /** Facing direction; all zero keeps the billboard camera-facing. */
        faceDirX: Float = 0f,
        faceDirY: Float = 0f,
        faceDirZ: Float = 0f,
    ) {
        val right = cameraRight()
        val up = cameraUp()
        val rx = right[0]; val ry = right[1]; val rz = right[2]
        val ux = up[0]; val uy = up[1]; val uz = up[2]
        // The height is kept at one unit or more, so yMid and yBot stay apart.
        val h = (pixelH * SPRITE_PX).coerceAtLeast(1f)
        val halfW = pixelW * SPRITE_PX * 0.5f
        val pad = ((footPadPx - liftPx) * SPRITE_PX).coerceAtLeast(0f)
        val slide = slidePx * SPRITE_PX
        // The foot pad moves the quad by the padding less the lift, and never by a negative
        // amount.
        val rise = risePx * SPRITE_PX - pad
        val yTop = if (centered) rise - h * 0.5f else rise
        val yBot = yTop + h
        val v = billboardVerts
        val yMid = yTop + h * 0.5f
        val fdx: Float
        val fdy: Float
        val u1x: Float
        val u1y: Float
        val u1z: Float
        if (faceDirX != 0f || faceDirY != 0f || faceDirZ != 0f) {
            val pu = cameraUpPlanar()
            val pux = pu[0]; val puy = pu[1]; val puz = pu[2]
            // The facing is projected onto the camera's right and planar-up axes. Its length
            // normalises (fdx, fdy) into a cosine and sine pair.
            val m = hypot(faceDirX * rx + faceDirY * ry + faceDirZ * rz, faceDirX * pux + faceDirY * puy + faceDirZ * puz)
            if (m > 1e-6f) {
                fdx = (faceDirX * pux + faceDirY * puy + faceDirZ * puz) / m
                fdy = (faceDirX * rx + faceDirY * ry + faceDirZ * rz) / m
                u1x = pux; u1y = puy; u1z = puz
            } else {
                fdx = 1f; fdy = 0f
                u1x = ux; u1y = uy; u1z = uz
            }
        } else {
            fdx = 1f; fdy = 0f
            u1x = ux; u1y = uy; u1z = uz
        }
        // Rotates each corner around the quad's middle by the facing direction.
        fun put(i: Int, ox: Float, oyBase: Float, u: Float, uvy: Float) {
            val sx = oyBase - yMid
            val fx2 = fdx * ox + fdy * sx + slide
            val fy2 = yMid - fdy * ox + sx * fdx
            v[i + 0] = fx + rx * fx2 + u1x * fy2
            v[i + 1] = fy + ry * fx2 + u1y * fy2
            v[i + 2] = fz + rz * fx2 + u1z * fy2
            v[i + 3] = u
            v[i + 4] = uvy
            v[i + 5] = tintR
            v[i + 6] = tintG
            v[i + 7] = tintB
        }
        put(0, -halfW, yTop, 0f, 1f)
        put(8, halfW, yTop, 1f, 1f)
        put(16, halfW, yBot, 1f, 0f)
        put(24, -halfW, yTop, 0f, 1f)
        put(32, halfW, yBot, 1f, 0f)
        put(40, -halfW, yBot, 0f, 0f)
        if (softDepth) applySoftZ(v, fx, fy, fz, softDepthBias, softZMode)
        if (!depthTest) GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        if (!depthMask) GLES20.glDepthMask(false)
        drawQuad(tex, v, alpha)
        // Unlike drawCenteredBillboard, this always restores depth writes.
        if (!depthMask) GLES20.glDepthMask(true)
        if (!depthTest) GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    private fun cameraRight(): FloatArray {
        val vx = view[0]; val vy = view[4]; val vz = view[8]
        // This is the first row of the column-major view matrix, the camera's right axis in world
        // space.
        val m = sqrt(vx * vx + vy * vy + vz * vz).coerceAtLeast(1e-6f)
        cameraRightScratch[0] = vx / m
        cameraRightScratch[1] = vy / m
        cameraRightScratch[2] = vz / m
        return cameraRightScratch
    }

    private fun cameraUpPlanar(): FloatArray {
        val vx = view[1]; val vy = view[5]; val vz = view[9]
        val m = sqrt(vx * vx + vy * vy + vz * vz).coerceAtLeast(1e-6f)
        cameraUpPlanarScratch[0] = vx / m
        cameraUpPlanarScratch[1] = vy / m
        cameraUpPlanarScratch[2] = vz / m
        return cameraUpPlanarScratch
    }

    private fun cameraUp(): FloatArray {
        val ux = view[1]; val uy = view[5]; val uz = view[9]
        val fx = view[2]; val fy = view[6]; val fz = view[10]
        // Pitch is clamped to at least 1 degree, so vert stays at most 1.5. For example, at 50
        // degrees horiz is 1 and vert is 1.01.
        val pitchDeg = Math.toDegrees(pitch.toDouble()).toFloat().coerceAtLeast(1f)
        val horiz = pitchDeg / 50f
        val vert = 0.5f / pitchDeg + 1f
        // The result is not unit length. The up row is blended with the third view row, so sprites
        // lean and stretch as pitch grows.
        cameraUpScratch[0] = ux * vert + fx * horiz
        cameraUpScratch[1] = uy * vert + fy * horiz
        cameraUpScratch[2] = uz * vert + fz * horiz
        return cameraUpScratch
    }

    private fun uploadWorld() {
        val w = world ?: run {
            // With no world there is nothing to upload, so the request is dropped instead of
            // retried every frame.
            pendingUpload = false
            return
        }
        applySkyClear(w.mapName)

        deleteDraws(groundDraws)
        deleteDraws(modelDraws)
        deleteDraws(skillUnitModelDraws)
        pendingSkillUnitBatches = null
        // -1 matches no uploaded revision, so skill-unit models are rebuilt after the map changes.
        skillUnitRevUploaded = -1
        waterDraw?.let { deleteVbo(it.vbo) }
        waterDraw = null
        clearWaterFrames()
        // A missing atlas leaves the previous lightmap texture in place.
        w.lightmapAtlas?.let { atlas ->
            if (lightmapTex != 0) {
                deleteTex(lightmapTex)
                lightmapTex = 0
            }
            lightmapTex = uploadRgbaTexture(atlas.width, atlas.height, atlas.rgba, mipmaps = true)
        }
        w.tileColorMap?.let { tc ->
            if (tileColorTex != 0) {
                deleteTex(tileColorTex)
                tileColorTex = 0
            }
            tileColorTex = uploadRgbaTexture(tc.width, tc.height, tc.rgba, mipmaps = true)
        }

        var totalTris = 0
        for (b in w.groundBatches) {
            if (b.vertices.isEmpty()) continue
            val tex = texForFile(b.textureFile, tile = false, colorKey = false, mipmaps = true)
            // Ground vertices are 12 floats each; count is a vertex count, which the log divides
            // by 3 to give triangles.
            groundDraws.add(Draw(tex, uploadVbo(b.vertices), b.vertices.size / 12))
            totalTris += b.vertices.size / 12
        }

        for (b in w.modelBatches) {
            if (b.vertices.isEmpty()) continue
            val texPath = b.textureFile?.path ?: ""
            // These texture names only add a log line; the bridges are drawn like any other model.
            val isBridge = texPath.contains("prt-bri", ignoreCase = true) ||
                texPath.contains("pron-b-01", ignoreCase = true)
            val tex = texForFile(b.textureFile, tile = false, colorKey = true)
            val draw = modelDrawFromVerts(tex, b.vertices)
            if (isBridge) {
                Log.i(
                    "MapRenderer",
                    "upload bridge draw tex=${draw.tex} count=${draw.count} " +
                        "aabb=[${draw.minX},${draw.maxX}] y=[${draw.minY},${draw.maxY}] " +
                        "z=[${draw.minZ},${draw.maxZ}] file=$texPath",
                )
            }
            modelDraws.add(draw)
        }

        waterDraw = buildWater(w)
        pendingUpload = false
        Log.i(
            "MapRenderer",
            "uploaded map=${w.mapName} groundTris=${totalTris / 3} groundBatches=${groundDraws.size} " +
                "modelBatches=${modelDraws.size} waterFrames=$waterFrameCount " +
                "lightmap=${lightmapTex != 0} tileColor=${tileColorTex != 0}",
        )
    }

    private fun uploadSkillUnitModelsIfNeeded() {
        val batches = pendingSkillUnitBatches ?: return
        // The reference is cleared before uploading, so a set posted later is picked up on a later
        // frame. An empty list only removes the current draws.
        pendingSkillUnitBatches = null
        deleteDraws(skillUnitModelDraws)
        for (b in batches) {
            if (b.vertices.isEmpty()) continue
            val tex = texForFile(b.textureFile, tile = false, colorKey = true)
            skillUnitModelDraws.add(modelDrawFromVerts(tex, b.vertices))
        }
    }

    companion object {
        private val SPRITE_PX: Float
    }

}
