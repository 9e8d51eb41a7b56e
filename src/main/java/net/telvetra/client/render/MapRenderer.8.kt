package net.telvetra.client.render

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView

// This file shows part of the class MapRenderer. This part holds the texture upload and
// refresh code for special-effect and skill sprites, the cached effect layer drawing, and the
// ordered drawing of nearby entities. The members listed below are declared in other parts.
//   companion object { private val SPRITE_PX: Float }
//   private fun drawPlayerShadow()
//   private fun drawPlayer()
//   private fun applyDepthCorrection(verts: FloatArray, fx: Float, fy: Float, fz: Float, extraBias: Float = 0f)
//   private fun cameraRight(): FloatArray
//   private fun cameraUpPlanar(): FloatArray
//   private fun cameraUp(): FloatArray
//   private fun uploadBitmap(bitmap: Bitmap, four Boolean options, the last two with defaults): Int
//   private fun drawQuad(tex: Int, verts: FloatArray, alpha: Float)
//   private fun drawDynamic(tex: Int, verts: FloatArray, vertCount: Int, alpha: Float)
//   private fun deleteTex(tex: Int)
//   private class EntityDraw
//   by name only: drawBillboard, drawCenteredBillboard
class MapRenderer() : GLSurfaceView.Renderer {

    // ── Camera ───────────────────────────────────────────────────────────────
    private var eyeX: Float = 0f
    private var eyeY: Float = 0f
    private var eyeZ: Float = 0f
    private var lookX: Float = 0f
    private var lookY: Float = 0f
    private var lookZ: Float = 1f
    /**
     * The point the camera follows; drawNearbyEntities also uses it as the player's position when
     * placing the player among the sprites.
     */
    @Volatile private var targetX: Float = 500f
    @Volatile private var targetY: Float = 0f
    @Volatile private var targetZ: Float = 500f

    // ── Warp textures ────────────────────────────────────────────────────────
    @Volatile private var warpPok1Bitmap: Bitmap? = null
    /**
     * 0 means no texture. warpPok1Uploaded holds the bitmap this texture was made from, so a new
     * Bitmap object in warpPok1Bitmap causes a reupload. The effects below use the same three
     * fields.
     */
    private var warpPok1Tex: Int = 0
    private var warpPok1Uploaded: Bitmap? = null

    @Volatile private var warpRingBitmap: Bitmap? = null
    private var warpRingTex: Int = 0
    private var warpRingUploaded: Bitmap? = null

    // ── Aura textures ────────────────────────────────────────────────────────
    @Volatile private var auraRingBitmap: Bitmap? = null
    private var auraRingTex: Int = 0
    private var auraRingUploaded: Bitmap? = null
    @Volatile private var auraPikapikaBitmap: Bitmap? = null
    private var auraPikaTex: Int = 0
    private var auraPikaUploaded: Bitmap? = null
    @Volatile private var auraWhitelightBitmap: Bitmap? = null
    private var auraWhiteTex: Int = 0
    private var auraWhiteUploaded: Bitmap? = null

    // ── Skill effect textures ────────────────────────────────────────────────
    @Volatile private var skillBashBitmap: Bitmap? = null;          private var skillBashTex: Int = 0;          private var skillBashUploaded: Bitmap? = null
    @Volatile private var skillMagnumBitmap: Bitmap? = null;        private var skillMagnumTex: Int = 0;        private var skillMagnumUploaded: Bitmap? = null
    @Volatile private var skillFirePillarBitmap: Bitmap? = null;    private var skillFirePillarTex: Int = 0;    private var skillFirePillarUploaded: Bitmap? = null
    @Volatile private var skillBeginSpellBitmap: Bitmap? = null;    private var skillBeginSpellTex: Int = 0;    private var skillBeginSpellUploaded: Bitmap? = null
    @Volatile private var skillSafetyWallBitmap: Bitmap? = null;    private var skillSafetyWallTex: Int = 0;    private var skillSafetyWallUploaded: Bitmap? = null
    @Volatile private var skillHealBitmap: Bitmap? = null;          private var skillHealTex: Int = 0;          private var skillHealUploaded: Bitmap? = null
    @Volatile private var skillSanctuaryBitmap: Bitmap? = null;     private var skillSanctuaryTex: Int = 0;     private var skillSanctuaryUploaded: Bitmap? = null
    @Volatile private var skillGuardBitmap: Bitmap? = null;         private var skillGuardTex: Int = 0;         private var skillGuardUploaded: Bitmap? = null
    @Volatile private var skillDefenderBitmap: Bitmap? = null;      private var skillDefenderTex: Int = 0;      private var skillDefenderUploaded: Bitmap? = null
    @Volatile private var skillReflectShieldBitmap: Bitmap? = null; private var skillReflectShieldTex: Int = 0; private var skillReflectShieldUploaded: Bitmap? = null
    @Volatile private var skillPortalBitmap: Bitmap? = null;        private var skillPortalTex: Int = 0;        private var skillPortalUploaded: Bitmap? = null
    @Volatile private var skillPortalAlphaBitmap: Bitmap? = null;   private var skillPortalAlphaTex: Int = 0;   private var skillPortalAlphaUploaded: Bitmap? = null
    /**
     * These two have no published bitmap field; the bitmap is passed to ensureLockOnTexture and
     * ensureResurrectionRingTexture.
     */
    private var skillLockOnTex: Int = 0;           private var skillLockOnUploaded: Bitmap? = null
    private var skillResurrectionRingTex: Int = 0; private var skillResurrectionRingUploaded: Bitmap? = null

    // ── Nearby entities ──────────────────────────────────────────────────────
    private val entityDraws = HashMap<Long, EntityDraw>()
    // Scratch list reused by drawNearbyEntities() to avoid per-frame allocation.
    private val entitySortScratch = ArrayList<EntityDraw>(64)
    // Sort orders for the world pass and the UI overlay pass.
    private lateinit var entityDrawOrder: Comparator<EntityDraw>
    private lateinit var uiOverlayDrawOrder: Comparator<EntityDraw>

    // Pixel size of the feet-shadow oval, before the entity's shadow scale.
    private var shadowTex: Int = 0
    private var shadowPixelW = 35f
    private var shadowPixelH = 17f

    // ── STR effect layers ────────────────────────────────────────────────────
    // Snapshot of the layers to draw; replaced as a whole, read once per frame.
    @Volatile private var strLayers: List<StrFxController.LayerDraw> = emptyList()
    /** GLES20 texture cache for STR layer bitmaps, keyed by System.identityHashCode. */
    private lateinit var strTexCache: HashMap<Int, Int>

    // Scratch buffer for expandWorldQuad, allocated once.
    private val strLayerVerts = FloatArray(6 * 8)

    private fun drawStrEffects() {
        // Read the volatile list once so the whole frame draws one snapshot even if another thread
        // replaces it during the loop.
        val layers = strLayers
        if (layers.isEmpty()) return

        val right = cameraRight()
        val up    = cameraUp()
        val upP   = cameraUpPlanar()

        // Depth writes stay off for the whole pass so overlapping translucent layers do not hide
        // one another; they are turned back on at the end.
        GLES20.glDepthMask(false)
        // Layers flagged skipSoftZ draw with the depth test off; the state is
        // only toggled when it changes between consecutive layers.
        var noDepth = false
        for (layer in layers) {
            val bitmap = layer.bitmap
            if (bitmap.isRecycled) continue
            // Keyed by object identity, so two bitmaps with the same pixels get separate textures,
            // and a replacement bitmap gets a new entry.
            val key = System.identityHashCode(bitmap)
            var tex = strTexCache[key] ?: 0
            if (tex == 0) {
                tex = uploadBitmap(bitmap, false, false)
                // A failed upload is not cached: the layer is skipped this frame and the upload is
                // tried again next frame.
                if (tex == 0) continue
                strTexCache[key] = tex
            }
            // Layers flagged planarBillboard take their up vector from cameraUpPlanar instead of
            // cameraUp.
            val up = if (layer.planarBillboard) upP else up
            StrFxController.expandWorldQuad(layer, right, up, SPRITE_PX, strLayerVerts)
            // Depth test: off for skipSoftZ layers, back on otherwise.
            if (layer.skipSoftZ) {
                if (!noDepth) { GLES20.glDisable(GLES20.GL_DEPTH_TEST); noDepth = true }
            } else {
                if (noDepth) { GLES20.glEnable(GLES20.GL_DEPTH_TEST); noDepth = false }
                // Depth correction is applied only to layers that keep the depth test on.
                applyDepthCorrection(strLayerVerts, layer.x, layer.y, layer.z)
            }
            GLES20.glBlendFunc(StrFxController.glBlend(layer.srcBlend),
                               StrFxController.glBlend(layer.dstBlend))
            drawQuad(tex, strLayerVerts, layer.colorA)
        }
        // The last layer may have left the depth test off.
        if (noDepth) GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        // Each layer sets its own blend function, so the default alpha blend is restored for
        // whatever draws next.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glDepthMask(true)
    }

    /**
     * Re-uploads a warp texture only when a different Bitmap object is published (checked with
     * !==, not by content). The old texture is deleted first; a null or recycled bitmap leaves the
     * current texture in place.
     */
    private fun ensureWarpTextures() {
        warpRingBitmap?.let { b ->
            if (!b.isRecycled && b !== warpRingUploaded) {
                if (warpRingTex != 0) deleteTex(warpRingTex)
                // The bitmap is recorded even when uploadBitmap returns 0, so that upload is not
                // tried again until another bitmap object is published.
                warpRingTex = uploadBitmap(b, false, true)
                warpRingUploaded = b
            }
        }
        warpPok1Bitmap?.let { b ->
            if (!b.isRecycled && b !== warpPok1Uploaded) {
                if (warpPok1Tex != 0) deleteTex(warpPok1Tex)
                warpPok1Tex = uploadBitmap(b, false, false)
                warpPok1Uploaded = b
            }
        }
    }

    private fun ensureAuraTextures() {
        // With no aura ring bitmap, the warp ring bitmap is used. It still gets its own texture
        // here, since auraRingUploaded is tracked apart from warpRingUploaded; publishing an aura
        // ring later replaces it.
        val ring = auraRingBitmap ?: warpRingBitmap
        ring?.let { b ->
            if (!b.isRecycled && b !== auraRingUploaded) {
                if (auraRingTex != 0) deleteTex(auraRingTex)
                auraRingTex = uploadBitmap(b, false, true)
                auraRingUploaded = b
            }
        }
        auraPikapikaBitmap?.let { b ->
            if (!b.isRecycled && b !== auraPikaUploaded) {
                if (auraPikaTex != 0) deleteTex(auraPikaTex)
                auraPikaTex = uploadBitmap(b, false, false)
                auraPikaUploaded = b
            }
        }
        auraWhitelightBitmap?.let { b ->
            if (!b.isRecycled && b !== auraWhiteUploaded) {
                if (auraWhiteTex != 0) deleteTex(auraWhiteTex)
                auraWhiteTex = uploadBitmap(b, false, false)
                auraWhiteUploaded = b
            }
        }
    }

    /**
     * Same rule as ensureWarpTextures for each skill bitmap; every one of these uploads with the
     * third option true.
     */
    private fun ensureSkillCylinderTextures() {
        skillBashBitmap?.let { b ->
            if (!b.isRecycled && b !== skillBashUploaded) {
                if (skillBashTex != 0) deleteTex(skillBashTex)
                skillBashTex = uploadBitmap(b, false, true); skillBashUploaded = b
            }
        }
        skillMagnumBitmap?.let { b ->
            if (!b.isRecycled && b !== skillMagnumUploaded) {
                if (skillMagnumTex != 0) deleteTex(skillMagnumTex)
                skillMagnumTex = uploadBitmap(b, false, true); skillMagnumUploaded = b
            }
        }
        skillFirePillarBitmap?.let { b ->
            if (!b.isRecycled && b !== skillFirePillarUploaded) {
                if (skillFirePillarTex != 0) deleteTex(skillFirePillarTex)
                skillFirePillarTex = uploadBitmap(b, false, true); skillFirePillarUploaded = b
            }
        }
        skillBeginSpellBitmap?.let { b ->
            if (!b.isRecycled && b !== skillBeginSpellUploaded) {
                if (skillBeginSpellTex != 0) deleteTex(skillBeginSpellTex)
                skillBeginSpellTex = uploadBitmap(b, false, true); skillBeginSpellUploaded = b
            }
        }
        skillSafetyWallBitmap?.let { b ->
            if (!b.isRecycled && b !== skillSafetyWallUploaded) {
                if (skillSafetyWallTex != 0) deleteTex(skillSafetyWallTex)
                skillSafetyWallTex = uploadBitmap(b, false, true); skillSafetyWallUploaded = b
            }
        }
        skillHealBitmap?.let { b ->
            if (!b.isRecycled && b !== skillHealUploaded) {
                if (skillHealTex != 0) deleteTex(skillHealTex)
                skillHealTex = uploadBitmap(b, false, true); skillHealUploaded = b
            }
        }
        skillSanctuaryBitmap?.let { b ->
            if (!b.isRecycled && b !== skillSanctuaryUploaded) {
                if (skillSanctuaryTex != 0) deleteTex(skillSanctuaryTex)
                skillSanctuaryTex = uploadBitmap(b, false, true); skillSanctuaryUploaded = b
            }
        }
        skillGuardBitmap?.let { b ->
            if (!b.isRecycled && b !== skillGuardUploaded) {
                if (skillGuardTex != 0) deleteTex(skillGuardTex)
                skillGuardTex = uploadBitmap(b, false, true); skillGuardUploaded = b
            }
        }
        skillDefenderBitmap?.let { b ->
            if (!b.isRecycled && b !== skillDefenderUploaded) {
                if (skillDefenderTex != 0) deleteTex(skillDefenderTex)
                skillDefenderTex = uploadBitmap(b, false, true); skillDefenderUploaded = b
            }
        }
        skillReflectShieldBitmap?.let { b ->
            if (!b.isRecycled && b !== skillReflectShieldUploaded) {
                if (skillReflectShieldTex != 0) deleteTex(skillReflectShieldTex)
                skillReflectShieldTex = uploadBitmap(b, false, true); skillReflectShieldUploaded = b
            }
        }
        skillPortalBitmap?.let { b ->
            if (!b.isRecycled && b !== skillPortalUploaded) {
                if (skillPortalTex != 0) deleteTex(skillPortalTex)
                skillPortalTex = uploadBitmap(b, false, true); skillPortalUploaded = b
            }
        }
        skillPortalAlphaBitmap?.let { b ->
            if (!b.isRecycled && b !== skillPortalAlphaUploaded) {
                if (skillPortalAlphaTex != 0) deleteTex(skillPortalAlphaTex)
                skillPortalAlphaTex = uploadBitmap(b, false, true); skillPortalAlphaUploaded = b
            }
        }
    }

    /**
     * The bitmap comes from the caller, not a volatile field; the identity check keeps it from
     * being uploaded again on every call.
     */
    private fun ensureLockOnTexture(bmp: Bitmap) {
        if (!bmp.isRecycled && bmp !== skillLockOnUploaded) {
            if (skillLockOnTex != 0) deleteTex(skillLockOnTex)
            skillLockOnTex = uploadBitmap(bmp, false, false); skillLockOnUploaded = bmp
        }
    }

    /**
     * Same rule as ensureLockOnTexture.
     */
    private fun ensureResurrectionRingTexture(bmp: Bitmap) {
        if (!bmp.isRecycled && bmp !== skillResurrectionRingUploaded) {
            if (skillResurrectionRingTex != 0) deleteTex(skillResurrectionRingTex)
            skillResurrectionRingTex = uploadBitmap(bmp, false, false); skillResurrectionRingUploaded = bmp
        }
    }

    private fun drawInterleaved(tex: Int, verts: FloatArray, vertCount: Int, alpha: Float) {
        drawDynamic(tex, verts, vertCount, alpha)
    }

    // Draws the nearby entities in sorted order. In the world pass the player is drawn
    // in between, at its depth along the view direction; the UI overlay pass draws only
    // overlay entities and never the player.
    private fun drawNearbyEntities(uiOverlaysOnly: Boolean) {
        // With no entities the world pass still draws the player, shadow first.
        if (!uiOverlaysOnly && entityDraws.isEmpty()) {
            drawPlayerShadow(); drawPlayer(); return
        }
        if (entityDraws.isEmpty()) return
        entitySortScratch.clear()
        // Copying into the reused scratch list sorts without touching the map and without a new
        // list each frame.
        entitySortScratch.addAll(entityDraws.values)
        entitySortScratch.sortWith(if (uiOverlaysOnly) uiOverlayDrawOrder else entityDrawOrder)

        // Player depth along the view direction; -inf in the UI pass so it never triggers.
        val playerLookZ = if (!uiOverlaysOnly)
            (targetX - eyeX) * lookX + (targetY - eyeY) * lookY + (targetZ - eyeZ) * lookZ
        else Float.NEGATIVE_INFINITY
        // Both depths are dot products of (position − eye) with the look vector. With the eye at
        // the origin, look (0, 0, 1) and target (500, 0, 500), playerLookZ is 500; an entity at z
        // 300 gives 300 and brings the player in before it. Starting true in the UI pass also
        // keeps the fallback draw at the end from running.
        var playerDrawn = uiOverlaysOnly
        for (e in entitySortScratch) {
            // Draw the player just before the first sprite that is nearer the camera than
            // the player. Sprites with a negative drawOrder never trigger this.
            if (!uiOverlaysOnly && !playerDrawn) {
                val e_lookZ = (e.x - eyeX) * lookX + (e.y - eyeY) * lookY + (e.z - eyeZ) * lookZ
                // This check runs before the tex and uiOverlay skips below, so an entity that
                // draws nothing still decides where the player goes. The insertion point is right
                // only while entityDrawOrder puts farther sprites ahead of nearer ones.
                if (e_lookZ < playerLookZ && e.drawOrder >= 0) {
                    // Reset blending from a possible additive sprite before drawing the player.
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
                    drawPlayerShadow(); drawPlayer()
                    playerDrawn = true
                }
            }
            if (e.tex == 0) continue
            if (e.uiOverlay != uiOverlaysOnly) continue
            // Shadows are drawn only in the world pass, and before the sprite so the sprite covers
            // them. At shadowScale 2 the oval is 70 by 34 px, placed 0.05 below the entity's y.
            if (!uiOverlaysOnly && e.showShadow && shadowTex != 0 && e.shadowScale > 0f) {
                val s = e.shadowScale
                drawCenteredBillboard(shadowTex, e.x, e.y - 0.05f, e.z,
                    shadowPixelW * s, shadowPixelH * s,
                    true, false, true,
                    RenderPerf.SoftZMode.FULL)
            }
            // Set for every entity, since the previous sprite may have used the other mode.
            if (e.additive) {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
            } else {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            }
            // A NaN scaleY means no separate height scale: pixelH 100 with scale 1.5 gives a
            // height of 150.
            val dh = if (e.scaleY.isNaN()) e.scale else e.scaleY
            // Passed to two of drawBillboard's flags; false in the UI pass and for entities
            // flagged noDepth. The argument after SoftZMode is 3 in the world pass and 0 in the UI
            // pass.
            val cullDepth = !uiOverlaysOnly && !e.noDepth
            drawBillboard(e.tex, e.x, e.y, e.z,
                          e.pixelW * e.scale, e.pixelH * dh, e.footPad,
                          0f, e.risePx, e.slidePx,
                          cullDepth,
                          false,
                          cullDepth,
                          RenderPerf.SoftZMode.FULL,
                          if (uiOverlaysOnly) 0f else 3f,
                          e.alpha,
                          e.centered,
                          e.tintR, e.tintG, e.tintB,
                          e.faceDirX,
                          e.faceDirY,
                          e.faceDirZ)
        }
        // No entity was nearer than the player: draw it last.
        if (!playerDrawn) {
            // The last sprite may have switched to additive blending.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            drawPlayerShadow(); drawPlayer()
        }
        // Restore standard alpha blending.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    }

}
