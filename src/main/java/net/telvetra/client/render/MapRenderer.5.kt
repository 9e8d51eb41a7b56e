package net.telvetra.client.render

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import net.telvetra.client.world.MapWorld
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class MapRenderer : GLSurfaceView.Renderer {

    // ── 摄像机 ────────────────────────────────────────────────────────────
    @Volatile var targetX = 500f
    @Volatile var targetZ = 500f
    @Volatile var targetY = 0f        // 玩家脚下高度
    @Volatile var distance = 250f
    @Volatile var yaw = 0.4f
    @Volatile var pitch = PITCH_DEFAULT

    private var eyeX = 0f; private var eyeY = 0f; private var eyeZ = 0f
    /** 镜头震动偏移；null 表示无偏移。 */
    @Volatile private var quakeOffsetProvider: (() -> Float)? = null
    /** 视线方向单位向量（每帧由眼睛指向目标计算）。 */
    private var lookX = 0f; private var lookY = 0f; private var lookZ = 1f

    // ── 地图 & 角色 ──────────────────────────────────────────────────────
    @Volatile private var world: MapWorld? = null

    /** 玩家精灵染色（RGB）。 */
    @Volatile private var playerTintR = 1f
    @Volatile private var playerTintG = 1f
    @Volatile private var playerTintB = 1f
    /** 阴影尺寸缩放；<=0 时不画阴影。 */
    @Volatile private var playerShadowScale = 1f
    /** 角色精灵脚底距 Bitmap 底边的像素数。 */
    @Volatile private var playerBodyFootPadPx = 0f

    /** 是否画玩家脚底阴影。 */
    @Volatile private var showPlayerShadow = true
    /** 玩家透明度；0=完全透明，1=完全不透明。 */
    @Volatile private var playerAlpha = 1f

    // 玩家与阴影精灵的像素尺寸
    private var playerPixelW = 50f
    private var playerPixelH = 70f
    private var shadowPixelW = 35f
    private var shadowPixelH = 17f

    @Volatile private var fpsStats: FpsStats? = null

    // ── 光照贴图 ─────────────────────────────────────────────────────────
    @Volatile var lightmapEnabled = true   // 关闭时使用中性光照贴图

    private var pendingUpload = false
    private var nearbyDirty = false

    // ── GL 资源（GL 线程写，仅在 GL 线程读）───────────────────────────────
    private var program = 0
    private var groundProgram = 0
    private var lightmapTex = 0
    private var tileColorTex = 0
    private var playerTex = 0
    private var playerTexDirty = false
    private var shadowTexDirty = false
    private var shadowTex = 0
    private var uMVP = 0;   private var uTex = 0;   private var uAlpha = 0
    private var aPos = 0;   private var aUV = 0;    private var aColor = 0
    // 地表专用着色器 uniforms / attribs（顶点 stride=48）
    private var gUMVP = 0; private var gUTex = 0; private var gULightmap = 0; private var gUTileColor = 0
    private var gALightUV = 0; private var gATileUV = 0; private var gAColor = 0; private var gAPos = 0; private var gAUV = 0

    private val groundDraws = ArrayList<Draw>()
    private val modelDraws = ArrayList<Draw>()
    private val skillUnitModelDraws = ArrayList<Draw>()

    // 每帧复用，避免 GC
    private val proj = FloatArray(16)
    private val view = FloatArray(16)
    private val mvp  = FloatArray(16)
    private val invView = FloatArray(16)
    private var softZViewReady = false
    // 广告牌顶点缓冲：6 顶点 × 8 float（位置、UV、颜色）。
    private val billboardVerts = FloatArray(8 * 6)

    private var aspect = 0f

    // ── 渲染 ──────────────────────────────────────────────────────────────
    private fun drawFrame() {
        if (pendingUpload) {
            // notifyUploadComplete still runs when uploadWorld throws, so waiters are released
            // either way.
            try { uploadWorld() } catch (t: Throwable) { Log.e("MapRenderer","uploadWorld failed",t) }
            notifyUploadComplete()
        }
        if (playerTexDirty) {
            try { uploadPlayer() } catch (t: Throwable) { Log.e("MapRenderer","uploadPlayer failed",t) }
        }
        if (shadowTexDirty) {
            try { uploadShadow() } catch (t: Throwable) { Log.e("MapRenderer","uploadShadow failed",t) }
        }

        if (nearbyDirty) {
            try { syncNearbyTextures() } catch (t: Throwable) { Log.e("MapRenderer","syncNearby failed",t) }
            // The flag is cleared even after a failure, so a failing sync is not retried every
            // frame.
            nearbyDirty = false
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // The screen is cleared before this check, so a cleared frame is shown even before the
        // shader or world exists.
        if (program == 0) return
        val w = world ?: return
        // The clamped value is written back into the shared field, so setters see it bounded to
        // 100..distanceMax().
        distance = distance.coerceIn(100f, distanceMax())
        clampCamera()

        Matrix.perspectiveM(proj, 0, 15f, aspect, 5f, 5000f)
        val hyp = distance * cos(pitch)
        // targetY 是脚下高度；眼睛沿 -Y（上方）偏移 distance*sin(pitch)。
        val quakePad = quakeOffsetProvider?.invoke() ?: 0f
        eyeX = targetX + sin(yaw) * hyp + quakePad
        // -Y is up, so subtracting lifts the eye. With distance 250, pitch 0.5 and yaw 0.4: hyp ≈
        // 219.4, eyeY ≈ targetY - 119.9, eyeX ≈ targetX + 85.4, eyeZ ≈ targetZ - 202.1.
        eyeY = targetY - distance * sin(pitch)
        // 震动偏移时，z 也略微跟随
        eyeZ = targetZ - hyp * cos(yaw) + quakePad * 0.7f
        run {
            val dx = targetX - eyeX
            val dy = targetY - eyeY
            val dz = targetZ - eyeZ
            // The floor on len avoids division by zero if the eye lands on the target.
            val len = sqrt(dx * dx + dy * dy + dz * dz).coerceAtLeast(1e-6f)
            lookX = dx / len; lookY = dy / len; lookZ = dz / len
        }
        // up 向量取 (0, -1, 0)：-Y 朝上。
        Matrix.setLookAtM(view, 0, eyeX, eyeY, eyeZ, targetX, targetY, targetZ, 0f, -1f, 0f)
        Matrix.multiplyMM(mvp, 0, proj, 0, view, 0)

        // A. 地面（独立 shader，顶点含 lightmap / tileColor UV）
        if (groundProgram != 0 && groundDraws.isNotEmpty()) {
            GLES20.glUseProgram(groundProgram)
            GLES20.glUniformMatrix4fv(gUMVP, 1, false, mvp, 0)
            GLES20.glUniform1i(gUTex, 0)
            GLES20.glUniform1i(gULightmap, 1)
            // 纹理单元 2：tileColor（未上传时用白色纹理）
            GLES20.glUniform1i(gUTileColor, 2)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            val lm = if (lightmapEnabled) lightmapTex.takeIf { it != 0 } else null
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lm ?: neutralLightmapTexture())
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
            val tc = tileColorTex.takeIf { it != 0 } ?: whiteTexture()
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tc)
            // Unit 0 must be active again before the batches, because drawGroundBatch binds d.tex
            // to whichever unit is active.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            for (d in groundDraws) drawGroundBatch(d)
        }

        // B. 模型
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(uMVP, 1, false, mvp, 0)
        GLES20.glUniform1i(uTex, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // 视锥剔除 + draw 计数
        var modelCulled = 0
        for (d in modelDraws) {
            if (!drawVisible(d)) { modelCulled++; continue }
            drawBatch(d)
        }
        // Batch counts are totals, and modelCulled counts the batches skipped this frame.
        fpsStats?.let {
            it.setGroundBatches(groundDraws.size)
            it.setModelBatches(modelDraws.size)
            it.setModelCulled(modelCulled)
        }

        uploadSkillUnitModelsIfNeeded()
        for (d in skillUnitModelDraws) { if (drawVisible(d)) drawBatch(d) }
        // invView is computed only after the models are drawn. softZViewReady is false when the
        // view matrix cannot be inverted.
        softZViewReady = Matrix.invertM(invView, 0, view, 0)

        // C. 技能/地面特效，然后水面；实体在水面之后绘制
        drawWarpEffects()
        drawSkillCylinders()
        drawSongTiles()
        drawLandProtectorTiles()
        drawQuadHorns()
        drawLevel99Auras()
        drawLockOns()
        drawNavigationGround()
        drawResurrectionRings()
        drawWater(w)

        drawNearbyEntities(uiOverlays = false)
        drawStrEffects()
        drawNearbyEntities(uiOverlays = true)
    }

    /** 绑定 Draw 的 VBO/纹理并一次 drawArrays；d.count<=0 或 vbo==0 时 no-op */
    private fun drawGroundBatch(d: Draw) {
        if (d.count <= 0 || d.vbo == 0) return
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, d.tex)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, d.vbo)
        GLES20.glEnableVertexAttribArray(gAPos)
        // The ground vertex stride is 48 bytes (12 floats): pos 3 at 0, uv 2 at 12, lightmap UV 2
        // at 20, tile UV 2 at 28, color 3 at 36. Any change to the layout must keep these offsets
        // in step.
        GLES20.glVertexAttribPointer(gAPos, 3, GLES20.GL_FLOAT, false, 48, 0)
        GLES20.glEnableVertexAttribArray(gAUV)
        GLES20.glVertexAttribPointer(gAUV, 2, GLES20.GL_FLOAT, false, 48, 12)
        GLES20.glEnableVertexAttribArray(gALightUV)
        GLES20.glVertexAttribPointer(gALightUV, 2, GLES20.GL_FLOAT, false, 48, 20)
        GLES20.glEnableVertexAttribArray(gATileUV)
        GLES20.glVertexAttribPointer(gATileUV, 2, GLES20.GL_FLOAT, false, 48, 28)
        GLES20.glEnableVertexAttribArray(gAColor)
        GLES20.glVertexAttribPointer(gAColor, 3, GLES20.GL_FLOAT, false, 48, 36)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, d.count)
        // Unbinding the array buffer keeps later attribute pointers from being read as offsets
        // into this VBO.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    /** 绑定 Draw 的 VBO/纹理并一次 drawArrays；d.count<=0 或 vbo==0 时 no-op。alpha 透明渐变用。 */
    private fun drawBatch(d: Draw, alpha: Float = 1f) = drawBound(d.tex, d.vbo, d.count, alpha)

    /** 共享模型/形象精灵着色器的 VBO 绘制；资源句柄由调用方持有。 */
    private fun drawBound(tex: Int, vbo: Int, count: Int, alpha: Float = 1f) {
        if (count <= 0 || vbo == 0) return
        // Alpha is clamped to 0..1 before it reaches the shader.
        GLES20.glUniform1f(uAlpha, alpha.coerceIn(0f, 1f))
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        GLES20.glEnableVertexAttribArray(aPos)
        // The model vertex stride is 32 bytes (8 floats): pos 3, uv 2, color 3. billboardVerts
        // uses the same 8-float layout.
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, 32, 0)
        GLES20.glEnableVertexAttribArray(aUV)
        GLES20.glVertexAttribPointer(aUV,  2, GLES20.GL_FLOAT, false, 32, 12)
        GLES20.glEnableVertexAttribArray(aColor)
        GLES20.glVertexAttribPointer(aColor, 3, GLES20.GL_FLOAT, false, 32, 20)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    /**
     * 球形视锥剔除：包围球是否整个落在摄像机后方。
     * 简化原则：球心沿 forward 投影 < -radius 才剔除。FOV 判断放过一些（多画一点），
     * 但避免边缘遮挡。distance 远裁剪也过滤。
     */
    private fun drawVisible(d: Draw): Boolean {
        // A minX of NEGATIVE_INFINITY marks a batch without bounds, and such a batch is always
        // drawn.
        if (d.minX == Float.NEGATIVE_INFINITY) return true
        val cx = (d.minX + d.maxX) * 0.5f
        val cy = (d.minY + d.maxY) * 0.5f
        val cz = (d.minZ + d.maxZ) * 0.5f
        val rx = (d.maxX - d.minX) * 0.5f
        val ry = (d.maxY - d.minY) * 0.5f
        val rz = (d.maxZ - d.minZ) * 0.5f
        val radius = sqrt(rx * rx + ry * ry + rz * rz)
        // 球心相对相机
        val dx = cx - eyeX; val dy = cy - eyeY; val dz = cz - eyeZ
        val dist2 = dx * dx + dy * dy + dz * dz
        // 沿 forward 方向的有向距离；< -radius 表示全在相机后面 → 剔除
        val dotFwd = dx * lookX + dy * lookY + dz * lookZ
        // This culls only when the whole sphere lies behind the eye. With dotFwd = -30 and radius
        // 20 the batch is kept; with dotFwd = -30 and radius 10 it is culled.
        if (dotFwd + radius < 0f) return false
        // 远裁剪（与透视矩阵远平面 5000 对齐）
        val far = 5000f
        // Squared distances are compared, so no sqrt is needed per batch.
        if (dist2 > (far + radius) * (far + radius)) return false
        return true
    }

    /**
     * 在玩家脚底画阴影 billboard。
     */
    private fun drawPlayerShadow() {
        if (!showPlayerShadow || shadowTex == 0 || playerShadowScale <= 0f) return
        // Below 0.02 alpha the player counts as invisible, and its shadow is skipped too.
        if (playerAlpha < 0.02f) return

        val rightRaw = cameraRight()
        val upRaw = cameraUp()
        val rxf = rightRaw[0]; val ryf = rightRaw[1]; val rzf = rightRaw[2]
        val uxf = upRaw[0]; val uyf = upRaw[1]; val uzf = upRaw[2]

        // worldW and worldH are half extents, used as ±, so the full shadow width is shadowPixelW
        // × SPRITE_PX × playerShadowScale.
        val worldW = shadowPixelW * SPRITE_PX * 0.5f * playerShadowScale
        val worldH = shadowPixelH * SPRITE_PX * 0.5f * playerShadowScale
        val cx = targetX
        val cz = targetZ
        // 阴影贴在 targetY（脚底），略抬高 0.05
        val groundY = targetY - 0.05f
        drawShadowCorner(cx, rxf, uxf, groundY, ryf, uyf, cz, rzf, uzf,
            -worldW, -worldH, 0f, 1f, billboardVerts, 0)
        drawShadowCorner(cx, rxf, uxf, groundY, ryf, uyf, cz, rzf, uzf,
            worldW, -worldH, 1f, 1f, billboardVerts, 8)
        drawShadowCorner(cx, rxf, uxf, groundY, ryf, uyf, cz, rzf, uzf,
            worldW, worldH, 1f, 0f, billboardVerts, 16)
        // Vertices 3 and 4 repeat vertices 0 and 2, so the six vertices form triangles (0,1,2) and
        // (0,2,5) of one quad.
        drawShadowCorner(cx, rxf, uxf, groundY, ryf, uyf, cz, rzf, uzf,
            -worldW, -worldH, 0f, 1f, billboardVerts, 24)
        drawShadowCorner(cx, rxf, uxf, groundY, ryf, uyf, cz, rzf, uzf,
            worldW, worldH, 1f, 0f, billboardVerts, 32)
        drawShadowCorner(cx, rxf, uxf, groundY, ryf, uyf, cz, rzf, uzf,
            -worldW, worldH, 0f, 0f, billboardVerts, 40)

        applyDepthCorrection(billboardVerts, cx, groundY, cz, extraBias = 3f)
        // Depth writes are off, so the billboard does not hide things drawn after it. Writes are
        // turned back on right after.
        GLES20.glDepthMask(false)
        drawQuad(shadowTex, billboardVerts)
        GLES20.glDepthMask(true)
    }

    private fun drawShadowCorner(
        cx: Float, rx: Float, ux: Float, cy: Float,
        ry: Float, uy: Float, cz: Float,
        rz: Float, uz: Float, right: Float, up: Float, u: Float, v: Float,
        dst: FloatArray, off: Int
    ) {
        dst[off]     = cx  + rx * right  + ux * up
        dst[off + 1] = cy  + ry * right  + uy * up
        dst[off + 2] = cz  + rz * right  + uz * up
        dst[off + 3] = u
        dst[off + 4] = v
        // The shadow vertex color is fixed at white, so the player tint does not apply to it.
        dst[off + 5] = 1f
        dst[off + 6] = 1f
        dst[off + 7] = 1f
    }

    /**
     * 在角色当前位置画 Billboard——始终面朝摄像机。
     */
    private fun drawPlayer() {
        val tex = playerTex
        if (tex == 0) return
        val alpha = playerAlpha.coerceIn(0f, 1f)
        if (alpha < 0.02f) return

        val rightRaw = cameraRight()
        val upRaw = cameraUp()
        val rxf = rightRaw[0]; val ryf = rightRaw[1]; val rzf = rightRaw[2]
        val uxf = upRaw[0]; val uyf = upRaw[1]; val uzf = upRaw[2]

        // 精灵像素尺寸 × SPRITE_PX → 世界单位；高度至少 1
        val frameH = (playerPixelH * SPRITE_PX).coerceAtLeast(1f)
        val frameW = playerPixelW * SPRITE_PX
        // 脚底透明留白换算为世界单位，精灵整体下移这么多
        val footPad = (playerBodyFootPadPx * SPRITE_PX).coerceAtLeast(0f)
        // The transparent rows under the feet push the sprite down. With playerPixelH 70 and a
        // foot pad of 10 px, the quad spans -10 to 60 pixels times SPRITE_PX.
        val bottomY = -footPad
        val topY = frameH - footPad
        val leftX = -frameW * 0.5f
        val rightX = frameW * 0.5f
        val cx = targetX
        val cy = targetY
        val cz = targetZ

        val u0 = 0f; val u1 = 1f
        // v is 1 at the bottom and 0 at the top, so row 0 of the bitmap appears at the top of the
        // quad.
        val v0 = 1f; val v1 = 0f

        // 构造 2 三角 billboard（6 顶点，带 UV 与玩家染色）
        drawPlayerCorner(cx, rxf, uxf, cy, ryf, uyf, cz, rzf, uzf, leftX, bottomY, u0, v0, billboardVerts, 0)
        drawPlayerCorner(cx, rxf, uxf, cy, ryf, uyf, cz, rzf, uzf, rightX, bottomY, u1, v0, billboardVerts, 8)
        drawPlayerCorner(cx, rxf, uxf, cy, ryf, uyf, cz, rzf, uzf, rightX, topY, u1, v1, billboardVerts, 16)
        drawPlayerCorner(cx, rxf, uxf, cy, ryf, uyf, cz, rzf, uzf, leftX, bottomY, u0, v0, billboardVerts, 24)
        drawPlayerCorner(cx, rxf, uxf, cy, ryf, uyf, cz, rzf, uzf, rightX, topY, u1, v1, billboardVerts, 32)
        drawPlayerCorner(cx, rxf, uxf, cy, ryf, uyf, cz, rzf, uzf, leftX, topY, u0, v1, billboardVerts, 40)
        applyDepthCorrection(billboardVerts, cx, cy, cz, extraBias = 3f)
        GLES20.glDepthMask(false)
        drawQuad(tex, billboardVerts, alpha)
        GLES20.glDepthMask(true)
    }

    private fun drawPlayerCorner(
        cx: Float, rx: Float, ux: Float, cy: Float, ry: Float, uy: Float, cz: Float, rz: Float, uz: Float,
        horz: Float, vert: Float, u: Float, v: Float, dst: FloatArray, off: Int
    ) {
        dst[off]     = cx  + rx * horz  + ux * vert
        dst[off + 1] = cy  + ry * horz  + uy * vert
        dst[off + 2] = cz  + rz * horz  + uz * vert
        dst[off + 3] = u
        dst[off + 4] = v
        dst[off + 5] = playerTintR
        dst[off + 6] = playerTintG
        dst[off + 7] = playerTintB
    }

}
