package net.telvetra.client.render

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView

class MapRenderer : GLSurfaceView.Renderer {

    private var auraPikaTex = 0
    private var auraRingTex = 0
    private var auraWhiteTex = 0
    private var warpRingTex = 0

    private var skillBashTex = 0
    private var skillBeginSpellTex = 0
    private var skillDefenderTex = 0
    private var skillFirePillarTex = 0
    private var skillGuardTex = 0
    private var skillHealTex = 0
    private var skillLockOnTex = 0
    private var skillMagnumTex = 0
    private var skillPortalTex = 0
    private var skillReflectShieldTex = 0
    private var skillResurrectionRingTex = 0
    private var skillSafetyWallTex = 0
    private var skillSanctuaryTex = 0

    /** Active level 99 auras. */
    @Volatile private var level99Auras: List<Level99AuraController.Active> = emptyList()
    @Volatile private var lockOnDecals: List<SkillFxController.LockOnDecal> = emptyList()
    @Volatile private var resurrectionRingDecals: List<SkillFxController.ResurrectionRingDecal> = emptyList()

    /** Reusable vertex buffers — all use the **interleaved** format
     *  `[px, py, pz, u, v, rr, gg, bb]` (8 floats per vertex). */
    private val auraSwirlTris = FloatArray(Level99AuraFx.SWIRL_INDEX_COUNT * 8)
    private val auraGroundVerts = FloatArray(48)
    private val auraBubbleVerts = FloatArray(48)
    private val lockOnVerts = FloatArray(48)
    private val resurrectionRingVerts = FloatArray(48)

    @Volatile private var naviGroundDecals: List<NaviGroundDecal> = emptyList()
    private val naviGroundTexByBmp = HashMap<Bitmap, Int>(12)
    private val naviGroundVerts = FloatArray(48)

    /** Active quad horns. */
    @Volatile private var quadHorns: List<SkillQuadHornFx.Horn> = emptyList()
    private val quadHornVerts: FloatArray
    @Volatile private var skillIceHornBitmap: Bitmap? = null
    private var skillIceHornTex = 0
    @Volatile private var skillStoneHornBitmap: Bitmap? = null
    private var skillStoneHornTex = 0

    private var iceHornUploaded: Bitmap? = null
    private var stoneHornUploaded: Bitmap? = null

    private fun drawLevel99Auras() {
        // Single read of the volatile list. A list swapped in mid-frame is picked up on the next
        // call.
        val list = level99Auras
        if (list.isEmpty()) return
        // Nothing to draw when RenderPerf allows no aura passes.
        val passes = RenderPerf.auraPassCount()
        if (passes == 0) return

        ensureAuraTextures()

        // Depth test stays on, so walls still hide the aura. Writes are off so overlapping
        // translucent quads do not cut each other out.
        GLES20.glDepthMask(false)
        // Additive blend: the aura brightens whatever it overlaps.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)

        val right = cameraRight()
        val up = cameraUp()

        // Resolve textures once. The swirl falls back to warpRingTex when its own
        // texture is missing.
        val swirlTex = if (auraRingTex != 0) auraRingTex else warpRingTex
        val groundTex = auraPikaTex
        val bubbleTex = auraWhiteTex

        // ── Spiralling bands. ──
        if (swirlTex != 0) {
            for (i in list.indices) {
                val a = list[i]
                for (b in a.swirl) {
                    val n = Level99AuraFx.fillSwirlBandTris(
                        band = b, cx = a.x, cy = a.y, cz = a.z, out = auraSwirlTris,
                    )
                    // 120/255 is about 0.47 alpha for every swirl band.
                    drawInterleaved(swirlTex, auraSwirlTris, n, 120f / 255f)
                }
            }
        }

        // ── Ground pads, each layer rotated a further 23 degrees. ──
        if (groundTex != 0) {
            for (i in list.indices) {
                val a = list[i]
                // Sit the ground pad low, at the player's foot level.
                val baseY = a.y - 0.5f
                for (t in a.ground.indices) {
                    val g = a.ground[t]
                    val n = Level99AuraFx.fillGroundQuad(
                        cx = a.x, baseY = baseY, cz = a.z, size0 = g.size0, size1 = g.size1,
                        rotationY = t * 23f * 0.017453292f, out = auraGroundVerts,
                    )
                    drawInterleaved(groundTex, auraGroundVerts, n, 0.45f)
                }
            }
        }

        // ── Bubble sphere: billboard quads placed on the bubble anchors. ──
        if (bubbleTex != 0) {
            for (i in list.indices) {
                val a = list[i]
                val baseY = a.y - 0.5f
                for (b in a.bubbles) {
                    for (v in b.anchors) {
                        // Only anchors with y <= 0 are drawn.
                        if (v.y > 0f) continue // skip upper hemisphere
                        val alpha = Level99AuraFx.computeBubbleAlpha(v.y)
                        // Bubbles with almost no alpha are skipped before any vertex work.
                        if (alpha < 0.02f) continue
                        // Anchor offsets are scaled by 2.2 around the aura centre, with baseY as
                        // the vertical origin.
                        val bx = a.x + v.x * 2.2f
                        val by = baseY + v.y * 2.2f
                        val bz = a.z + v.z * 2.2f
                        val sz = 3.1680002f
                        val n = Level99AuraFx.fillBillboardQuad(
                            cx = bx, cy = by, cz = bz, size = sz, right = right, up = up,
                            tr = 80f / 255f, tg = 80f / 255f, tb = 255f / 255f, out = auraBubbleVerts,
                        )
                        // Repeat the bubble quad [RenderPerf.auraPassCount] times.
                        for (p in 0 until passes) {
                            // The blend is additive, so each extra pass adds the same light again.
                            // Two passes at alpha 0.3 add about 0.6.
                            drawInterleaved(bubbleTex, auraBubbleVerts, n, alpha)
                        }
                    }
                }
            }
        }

        // Restore normal alpha blending and depth writes. Later passes expect this state.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glDepthMask(true)
    }

    private fun drawLockOns() {
        val list = lockOnDecals
        if (list.isEmpty()) return

        // Wall-through decal: no depth read or write so the reticule stays visible
        // over blocks.
        GLES20.glDepthMask(false)
        // Depth test goes off here and is turned back on at the end. The code assumes it was on
        // before.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val verts = lockOnVerts
        for (d in list) {
            // Tiny or nearly black decals are skipped before any texture work.
            if (d.size < 0.05f || d.brightness < 0.02f) continue
            // All lock-on decals share the single skillLockOnTex slot, which is filled from the
            // decal's bitmap.
            ensureLockOnTexture(d.bitmap)
            val tex = skillLockOnTex
            if (tex == 0) continue

            val half = d.size * 0.5f
            val cosR = Math.cos(d.rotationY.toDouble()).toFloat()
            val sinR = Math.sin(d.rotationY.toDouble()).toFloat()
            val lift = 0.15f
            val y = d.y - lift
            val b1 = d.brightness
            val b2 = d.brightness

            // Rotates the corner about Y by rotationY and writes one 8-float vertex into slot
            // 0..5. Six slots fill all 48 floats. For example, with rotationY = π/2, corner (half,
            // -half) becomes rx = half, rz = half.
            fun corner(dx: Float, dz: Float, u: Float, v: Float, slot: Int) {
                val rx = (dx * cosR - dz * sinR)
                val rz = (dx * sinR + dz * cosR)
                val b = slot * 8
                verts[b + 0] = d.x + rx
                verts[b + 1] = y
                verts[b + 2] = d.z + rz
                verts[b + 3] = u
                verts[b + 4] = v
                // Colour is (1, brightness, brightness). Brightness tints the reticule, and
                // drawQuad gets a fixed alpha of 1.
                verts[b + 5] = 1f
                verts[b + 6] = b1
                verts[b + 7] = b2
            }
            // Two triangles.
            corner(-half, -half, 0f, 0f, 0); corner(half, -half, 1f, 0f, 1); corner(half, half, 1f, 1f, 2)
            corner(half, half, 1f, 1f, 3); corner(-half, half, 0f, 1f, 4); corner(-half, -half, 0f, 0f, 5)
            drawQuad(tex, verts, 1f)
        }

        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(true)
    }

    private fun drawNavigationGround() {
        val list = naviGroundDecals
        if (list.isEmpty()) return

        GLES20.glDepthMask(false)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val verts = naviGroundVerts
        for (d in list) {
            // Null or recycled bitmaps are skipped, so nothing is uploaded from them.
            val bmp = d.bitmap ?: continue
            if (bmp.isRecycled) continue
            if (d.size < 0.05f || d.alpha < 0.02f) continue
            // Textures are cached per Bitmap key, so each bitmap is uploaded only once.
            val tex = ensureNaviGroundTexture(bmp)
            if (tex == 0) continue

            val half = d.size * 0.5f
            val lift = 0.15f
            val y = d.y - lift

            fun corner(dx: Float, dz: Float, u: Float, v: Float, slot: Int) {
                val b = slot * 8
                verts[b + 0] = d.x + dx
                verts[b + 1] = y
                verts[b + 2] = d.z + dz
                verts[b + 3] = u
                verts[b + 4] = v
                verts[b + 5] = 1f
                verts[b + 6] = 1f
                verts[b + 7] = 1f
            }
            corner(-half, -half, 0f, 0f, 0); corner(half, -half, 1f, 0f, 1); corner(half, half, 1f, 1f, 2)
            corner(half, half, 1f, 1f, 3); corner(-half, half, 0f, 1f, 4); corner(-half, -half, 0f, 0f, 5)
            drawQuad(tex, verts, d.alpha)
        }

        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(true)
    }

    private fun ensureNaviGroundTexture(bmp: Bitmap): Int {
        // A failed upload (0) is not cached, so it is tried again the next time that bitmap is
        // drawn.
        naviGroundTexByBmp[bmp]?.let { return it }
        val t = uploadBitmap(bmp, false, false)
        if (t != 0) naviGroundTexByBmp[bmp] = t
        return t
    }

    private fun drawResurrectionRings() {
        val list = resurrectionRingDecals
        if (list.isEmpty()) return

        GLES20.glDepthMask(false)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        // Additive blend.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)

        val verts = resurrectionRingVerts
        for (d in list) {
            if (d.size < 0.05f || d.alpha < 0.02f) continue
            ensureResurrectionRingTexture(d.bitmap)
            val tex = skillResurrectionRingTex
            if (tex == 0) continue

            val half = d.size * 0.5f
            val lift = 0.12f
            val y = d.y - lift

            fun corner(dx: Float, dz: Float, u: Float, v: Float, slot: Int) {
                val b = slot * 8
                verts[b + 0] = d.x + dx
                verts[b + 1] = y
                verts[b + 2] = d.z + dz
                verts[b + 3] = u
                verts[b + 4] = v
                verts[b + 5] = 1f
                verts[b + 6] = 1f
                verts[b + 7] = 1f
            }
            corner(-half, -half, 0f, 0f, 0); corner(half, -half, 1f, 0f, 1); corner(half, half, 1f, 1f, 2)
            corner(half, half, 1f, 1f, 3); corner(-half, half, 0f, 1f, 4); corner(-half, -half, 0f, 0f, 5)
            drawQuad(tex, verts, d.alpha)
        }

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(true)
    }

    /** Picks the texture for a cylinder effect; a missing texture falls back to a related one. */
    private fun skillCylinderTex(kind: SkillCylinderFx.Kind): Int = when (kind) {
        SkillCylinderFx.Kind.GUARD -> skillGuardTex.takeIf { it != 0 } ?: skillHealTex
        SkillCylinderFx.Kind.BASH -> skillBashTex
        SkillCylinderFx.Kind.MAGNUM -> skillMagnumTex
        SkillCylinderFx.Kind.BEGIN_SPELL, SkillCylinderFx.Kind.BEGIN_SPELL_EARTH ->
            skillBeginSpellTex
        SkillCylinderFx.Kind.HEAL, SkillCylinderFx.Kind.HEAL_HIT -> skillHealTex
        SkillCylinderFx.Kind.ITEM_HEAL ->
            skillHealTex
        SkillCylinderFx.Kind.BEGIN_SPELL_WATER,
        SkillCylinderFx.Kind.READY_PORTAL, SkillCylinderFx.Kind.PORTAL, SkillCylinderFx.Kind.TELEPORT ->
            skillPortalTex
        SkillCylinderFx.Kind.BEGIN_SPELL_POISON, SkillCylinderFx.Kind.SAFETY_WALL -> skillSafetyWallTex
        SkillCylinderFx.Kind.SANCTUARY -> skillSanctuaryTex.takeIf { it != 0 } ?: skillHealTex
        SkillCylinderFx.Kind.DEFENDER -> skillDefenderTex.takeIf { it != 0 } ?: skillBashTex
        SkillCylinderFx.Kind.REFLECT_SHIELD ->
            skillReflectShieldTex.takeIf { it != 0 } ?: skillBeginSpellTex
        SkillCylinderFx.Kind.FIRE_PILLAR ->
            skillFirePillarTex.takeIf { it != 0 } ?: skillMagnumTex
        SkillCylinderFx.Kind.PROPERTY_GROUND_BLUE -> skillPortalTex
        SkillCylinderFx.Kind.PROPERTY_GROUND_YELLOW -> skillBeginSpellTex
        SkillCylinderFx.Kind.FURY, SkillCylinderFx.Kind.CHAIN_COMBO_RING -> skillBeginSpellTex
        SkillCylinderFx.Kind.ABSORB_RING -> skillPortalTex
        SkillCylinderFx.Kind.ASURA_RING -> skillHealTex
        SkillCylinderFx.Kind.MAGNUS, SkillCylinderFx.Kind.PROPERTY_GROUND_RED,
        SkillCylinderFx.Kind.GRANDCROSS, SkillCylinderFx.Kind.GRANDCROSS_ARC -> skillMagnumTex
        SkillCylinderFx.Kind.BEGIN_SPELL_FIRE -> skillMagnumTex
        SkillCylinderFx.Kind.BEGIN_SPELL_WIND, SkillCylinderFx.Kind.BEGIN_SPELL_HOLY -> skillHealTex
        SkillCylinderFx.Kind.COLDBOLT_LAND -> skillPortalTex
    }

    /** Draws each active quad horn, one draw per horn per frame, with alpha blending.
     *  Progress and alpha come from [SkillQuadHornFx.sample]. */
    private fun drawQuadHorns() {
        val list = quadHorns
        if (list.isEmpty()) return
        ensureQuadHornTextures()
        // Wall-clock time, compared against each horn's startMs.
        val nowMs = System.currentTimeMillis()
        GLES20.glDepthMask(false)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        for (h in list) {
            val elapsed = nowMs - h.startMs
            // Horns that have not started yet or have already ended are skipped. elapsed is kept
            // within [0, durationMs).
            if (elapsed < 0L || elapsed >= h.durationMs) continue
            val s = SkillQuadHornFx.sample(h, elapsed)
            if (s.alpha < 0.02f) continue
            // texKind 0 selects the ice horn. Any other value selects the stone horn.
            val tex = when (h.texKind) {
                0 -> skillIceHornTex.takeIf { it != 0 } ?: skillPortalTex   // portal texture as fallback
                else -> skillStoneHornTex.takeIf { it != 0 } ?: skillBashTex // bash texture as fallback
            }
            if (tex == 0) continue
            // n is the vertex count that expandHorn wrote into quadHornVerts.
            val n = SkillQuadHornFx.expandHorn(SkillQuadHornFx.UNIT_PYRAMID, h, s, quadHornVerts)
            drawInterleaved(tex, quadHornVerts, n, s.alpha)
        }
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glDepthMask(true)
    }

    private fun ensureQuadHornTextures() {
        val ib = skillIceHornBitmap
        // Upload again only when a different Bitmap instance arrives. The old texture is deleted
        // first so the handle does not leak. If the bitmap is recycled, the last uploaded texture
        // stays in use.
        if (ib != null && !ib.isRecycled && ib !== iceHornUploaded) {
            if (skillIceHornTex != 0) deleteTex(skillIceHornTex)
            skillIceHornTex = uploadBitmap(ib, false, true)
            iceHornUploaded = ib
        }
        val sb = skillStoneHornBitmap
        if (sb != null && !sb.isRecycled && sb !== stoneHornUploaded) {
            if (skillStoneHornTex != 0) deleteTex(skillStoneHornTex)
            skillStoneHornTex = uploadBitmap(sb, false, true)
            stoneHornUploaded = sb
        }
    }

}
