package net.telvetra.client.render

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.SystemClock

class MapRenderer : GLSurfaceView.Renderer {
    private val warpUnitCylinder = WarpFx.generateUnitCylinder(20)

    private val squareUnitCylinder = WarpFx.generateUnitCylinder(4)

    private val guardArcCylinder = WarpFx.generateUnitCylinder(8, 5, 5f)

    private val grandcrossArcCylinder = WarpFx.generateUnitCylinder(
        20,
        5,
        1f
    )

    /**
     * `warpUnitCylinder` has 5 floats per vertex, and the expanded form has 8 (position, UV, RGB).
     * The skill cylinder meshes are expanded into this same buffer.
     */
    private val warpCylinderVerts = FloatArray(warpUnitCylinder.size / 5 * 8)

    private val cylinderAgesScratch = ArrayList<Long>(8)

    private var warpRingTex: Int = 0
    private var warpPok1Tex: Int = 0

    private var skillPortalTex: Int = 0
    private var skillPortalAlphaTex: Int = 0

    /**
     * These lists are replaced whole from outside the render thread. Each draw pass reads one into
     * a local so it works on a single snapshot.
     */
    @Volatile
    private var nearbyEntities: List<EntityBillboard> = emptyList()

    @Volatile
    private var warpEffects: List<WarpEffect> = emptyList()

    @Volatile
    private var skillCylinders: List<SkillCylinderFx.Pulse> = emptyList()

    @Volatile
    private var songTiles: List<SongGroundFx.FlatTile> = emptyList()

    @Volatile
    private var landProtectorTiles: List<SkillFxController.LandProtectorTile> = emptyList()

    private val landProtectorVerts = FloatArray(6 * 8)

    @Volatile
    private var landProtectorBitmap: Bitmap? = null

    private var landProtectorTex = 0

    private var landProtectorUploaded: Bitmap? = null

    @Volatile
    private var songTileTex = 0

    private val entityDraws = HashMap<Long, EntityDraw>()

    /** Reused each [syncNearbyTextures] to avoid per-frame allocations. */
    private val nearbyKeepIds = HashSet<Long>(64)
    private val nearbyStaleIds = ArrayList<Long>(16)

    private fun syncNearbyTextures() {
        val list = nearbyEntities
        val now = SystemClock.uptimeMillis()
        val keepIds = nearbyKeepIds
        keepIds.clear()
        for (e in list) {
            keepIds.add(e.id)
        }
        for ((id, st) in entityDraws) {
            if (id in keepIds) {
                st.lingerUntilMs = 0L
            } else if (shouldLingerEntity(st.objectType)) {
                if (st.lingerUntilMs == 0L) {
                    // A missing entity of a lingering type gets its deadline once, so it stays
                    // drawn 1500 ms after it first leaves the list. Later passes keep that
                    // deadline instead of pushing it forward.
                    st.lingerUntilMs = now + 1500L
                }
            } else {
                // A deadline of `now` expires in the removal pass below, so entities that don't
                // linger lose their texture in this same call.
                st.lingerUntilMs = now
            }
        }
        val stale = nearbyStaleIds
        stale.clear()
        // Stale ids are collected first and removed afterwards because removing while iterating
        // `entityDraws` would break the iteration.
        for (id in entityDraws.keys) {
            if (id in keepIds) continue
            val st = entityDraws[id]
            val deadline = st?.lingerUntilMs ?: 0L
            if (deadline != 0L && now >= deadline) {
                stale.add(id)
            }
        }
        for (id in stale) {
            val s = entityDraws.remove(id)
            if (s != null && s.tex != 0) deleteTex(s.tex)
        }
        for (b in list) {
            val st = entityDraws.getOrPut(b.id) { EntityDraw() }
            st.id = b.id
            st.x = b.x
            st.y = b.y
            st.z = b.z
            st.faceDirX = b.faceDirX
            st.faceDirY = b.faceDirY
            st.faceDirZ = b.faceDirZ
            st.uiOverlay = b.uiOverlay || CompanionLayout.isUiOverlay(b.id)
            st.noDepth = b.noDepth
            st.risePx = b.risePx
            st.slidePx = b.slidePx
            st.alpha = b.alpha.coerceIn(0f, 1f)
            st.scale = b.scale.coerceAtLeast(0f)
            st.scaleY = b.scaleY
            st.centered = b.centered
            st.showShadow = b.showShadow
            st.shadowScale = b.shadowScale
            st.objectType = b.objectType
            st.jobId = b.jobId
            st.drawOrder = b.drawOrder
            st.additive = b.additive
            st.tintR = b.tintR
            st.tintG = b.tintG
            st.tintB = b.tintB
            st.lingerUntilMs = 0L
            val bmp = b.bitmap
            // Re-upload only when there is no texture yet, the bitmap is a different instance, or
            // the filter mode changed. A null or recycled bitmap keeps the previous texture.
            if (bmp != null && !bmp.isRecycled &&
                (st.tex == 0 || bmp !== st.lastBmp || b.nearestFilter != st.nearestFilter)
            ) {
                // The new texture is created before the old one is deleted, so a failed upload
                // never leaves `st.tex` pointing at a deleted name.
                val newTex = uploadBitmap(bmp, mipmap = false, uuidTile = false, nearestFilter = b.nearestFilter)
                if (st.tex != 0) deleteTex(st.tex)
                st.tex = newTex
                st.lastBmp = bmp
                st.nearestFilter = b.nearestFilter
                st.pixelW = bmp.width.toFloat().coerceAtLeast(1f)
                st.pixelH = bmp.height.toFloat().coerceAtLeast(1f)
                st.footPad = b.bodyFootPadPx
                continue
            }
            // When the bitmap is unchanged, a foot pad of zero or less does not overwrite the
            // stored value.
            if (bmp != null && b.bodyFootPadPx > 0f) {
                st.footPad = b.bodyFootPadPx
            }
        }
    }

    private fun drawWarpEffects() {
        val effects = warpEffects
        if (effects.isEmpty()) return
        ensureWarpTextures()
        val ringTex = warpRingTex
        if (ringTex == 0) return

        val now = System.currentTimeMillis()
        // Additive cylinders and particles don't write depth, so overlapping layers don't hide
        // each other. Both states are restored to normal alpha blending at the end. The early
        // returns happen before any state change.
        GLES20.glDepthMask(false)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)

        for (fx in effects) {
            val ages = WarpFx.duplicateAges(now, fx.startMs)
            for (layer in WarpFx.LAYERS) {
                for (age in ages) {
                    val sample = WarpFx.sampleAnim(layer, age)
                    // Nearly invisible or flat samples are skipped, so they are never drawn.
                    if (sample.alpha < 0.02f || sample.height < 0.05f) continue
                    val vertCount = WarpFx.expandCylinder(
                        warpUnitCylinder,
                        fx.x,
                        fx.y,
                        fx.z,
                        sample,
                        warpCylinderVerts,
                    )
                    drawInterleaved(ringTex, warpCylinderVerts, vertCount, sample.alpha)
                }
            }
        }

        val pokTex = warpPok1Tex
        if (pokTex != 0) {
            for (fx in effects) {
                val particles = WarpFx.particlesForWarp(fx.id, fx.x, fx.y, fx.z, now, fx.startMs, 0L)
                for (pt in particles) {
                    if (pt.alpha < 0.02f) continue
                    drawCenteredBillboard(
                        tex = pokTex,
                        x = pt.x,
                        y = pt.y,
                        z = pt.z,
                        widthPx = pt.sizePx,
                        heightPx = pt.sizePx,
                        additive = true,
                        sparkle = false,
                        noDepth = false,
                        alphaMul = pt.alpha,
                        uiOverlay = false,
                    )
                }
            }
        }

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glDepthMask(true)
    }

    private fun drawSkillCylinders() {
        val cylinders = skillCylinders
        if (cylinders.isEmpty()) return
        ensureSkillCylinderTextures()

        val now = System.currentTimeMillis()
        GLES20.glDepthMask(false)
        // This tracks the blend mode currently set so `glBlendFunc` is called only when a pulse
        // needs a different one. It must match the call below.
        var additiveBlend = true
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)

        for (pulse in cylinders) {
            val elapsed = (now - pulse.startMs).coerceAtLeast(0L)
            val totalMs = SkillCylinderFx.effectiveDurationMs(pulse)
            val loopUntilKill = SkillCylinderFx.isPersistent(pulse.kind)
            if (elapsed >= SkillCylinderFx.pulseLifetimeMs(pulse)) continue

            val wantBlend = SkillCylinderFx.additiveBlend(pulse.kind)
            if (wantBlend != additiveBlend) {
                additiveBlend = wantBlend
                if (wantBlend) {
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
                } else {
                    GLES20.glBlendFunc(
                        GLES20.GL_SRC_ALPHA,
                        GLES20.GL_ONE_MINUS_SRC_ALPHA,
                    )
                }
            }

            val spinY = if (SkillCylinderFx.rotates(pulse.kind)) {
                // This advances one degree every 4 ms, a full turn per 1440 ms. Wrapping into [0,
                // 2π) keeps the angle small even though `now` is wall-clock milliseconds.
                var spin = (now / 4.0) / 180.0 * Math.PI
                spin %= Math.PI * 2.0
                if (spin < 0) spin += Math.PI * 2.0
                spin.toFloat()
            } else {
                SkillCylinderFx.pulseAngleY(pulse)
            }

            val cylinderMesh = when (pulse.kind) {
                SkillCylinderFx.Kind.SANCTUARY,
                SkillCylinderFx.Kind.MAGNUS,
                SkillCylinderFx.Kind.GRANDCROSS -> squareUnitCylinder
                SkillCylinderFx.Kind.GUARD -> guardArcCylinder
                SkillCylinderFx.Kind.GRANDCROSS_ARC -> grandcrossArcCylinder
                else -> warpUnitCylinder
            }

            for ((layerIdx, layer) in SkillCylinderFx.layers(pulse.kind).withIndex()) {
                val layerElapsedMs = elapsed - SkillCylinderFx.layerDelayMs(pulse.kind, layerIdx)
                // A layer is skipped before its start delay has passed, and, unless the pulse
                // persists until killed, once it has run for the full duration.
                if (layerElapsedMs < 0 || (!loopUntilKill && layerElapsedMs >= totalMs)) continue
                val ages = SkillCylinderFx.overlappingInstanceAges(layer, layerElapsedMs, cylinderAgesScratch)
                val tex = when {
                    layer.useAlpha1Texture ->
                        skillPortalAlphaTex.takeIf { it != 0 } ?: skillPortalTex
                    else -> skillCylinderTex(pulse.kind)
                }
                if (tex == 0) continue
                // Layers without a positive repeat cycle animate once over the whole pulse
                // duration.
                val cycle = layer.repeatCycleMs.takeIf { it > 0 } ?: totalMs
                // A persistent, non-repeating layer holds its final frame instead of ending,
                // except for animation type 4.
                val endHold = loopUntilKill &&
                    layer.animation != 4 &&
                    layer.repeatCycleMs <= 0L
                for (age in ages) {
                    val sample = SkillCylinderFx.sample(layer, age, cycleDurationMs = cycle, holdEnd = endHold)
                    if (sample.alpha < 0.02f || sample.height < 0.05f) continue
                    val vertCount = SkillCylinderFx.expandCylinder(
                        cylinderMesh,
                        pulse.x,
                        pulse.y,
                        pulse.z,
                        sample,
                        layer,
                        warpCylinderVerts,
                        spinY,
                    )
                    drawInterleaved(tex, warpCylinderVerts, vertCount, sample.alpha)
                }
            }
        }

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glDepthMask(true)
    }

    private fun drawSongTiles() {
        val tiles = songTiles
        if (tiles.isEmpty()) return
        ensureSongTileTexture()
        if (songTileTex == 0) return
        GLES20.glDepthMask(false)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        val v = FloatArray(6 * 8)
        for (t in tiles) {
            if (t.a < 0.01f) continue
            // This lifts the quad 0.05 above the tile height. Each quad is two triangles,
            // (-h,-h)(h,-h)(h,h) and (-h,-h)(h,h)(-h,h), with 8 floats per vertex.
            val ty = t.y + 0.05f
            val h = t.half
            fun corner(dx: Float, dz: Float, u: Float, w: Float, off: Int) {
                v[off] = t.x + dx
                v[off + 1] = ty
                v[off + 2] = t.z + dz
                v[off + 3] = u
                v[off + 4] = w
                v[off + 5] = t.r
                v[off + 6] = t.g
                v[off + 7] = t.b
            }
            corner(-h, -h, 0f, 1f, 0)
            corner(h, -h, 1f, 1f, 8)
            corner(h, h, 1f, 0f, 16)
            corner(-h, -h, 0f, 1f, 24)
            corner(h, h, 1f, 0f, 32)
            corner(-h, h, 0f, 0f, 40)
            drawInterleaved(songTileTex, v, 6, t.a)
        }
        GLES20.glDepthMask(true)
    }

    private fun drawLandProtectorTiles() {
        val tiles = landProtectorTiles
        if (tiles.isEmpty()) return
        ensureLandProtectorTexture()
        if (landProtectorTex == 0) return
        GLES20.glDepthMask(false)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // A shared buffer is reused here. Vertex colour is fixed white so the texture shows
        // untinted.
        val v = landProtectorVerts
        for (t in tiles) {
            val ty = t.y + 0.05f
            val h = t.half
            fun corner(dx: Float, dz: Float, u: Float, w: Float, off: Int) {
                v[off] = t.x + dx
                v[off + 1] = ty
                v[off + 2] = t.z + dz
                v[off + 3] = u
                v[off + 4] = w
                v[off + 5] = 1f
                v[off + 6] = 1f
                v[off + 7] = 1f
            }
            corner(-h, -h, 0f, 1f, 0)
            corner(h, -h, 1f, 1f, 8)
            corner(h, h, 1f, 0f, 16)
            corner(-h, -h, 0f, 1f, 24)
            corner(h, h, 1f, 0f, 32)
            corner(-h, h, 0f, 0f, 40)
            drawInterleaved(landProtectorTex, v, 6, 1f)
        }
        GLES20.glDepthMask(true)
    }

    private fun ensureLandProtectorTexture() {
        val current = landProtectorBitmap
        if (current == null || current.isRecycled) return
        // A new texture is uploaded only when a different bitmap instance is set. A null or
        // recycled bitmap keeps whatever was uploaded last.
        if (current === landProtectorUploaded) return
        if (landProtectorTex != 0) deleteTex(landProtectorTex)
        landProtectorTex = uploadBitmap(current, mipmap = false, uuidTile = false)
        landProtectorUploaded = current
    }

    private fun ensureSongTileTexture() {
        if (songTileTex != 0) return
        // A 4×4 opaque white texture lets each tile's vertex RGB and alpha set its colour. It is
        // created once and reused while `songTileTex` is nonzero.
        val bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(0xffffffff.toInt())
        songTileTex = uploadBitmap(bmp, mipmap = false, uuidTile = false)
    }
}
