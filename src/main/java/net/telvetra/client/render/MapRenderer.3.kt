package net.telvetra.client.render

import android.opengl.GLSurfaceView
import android.opengl.Matrix
import net.telvetra.client.model.ActorObjectType
import net.telvetra.client.sprite.NpcSprites
import kotlin.collections.emptyList
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

/**
 * GLSurfaceView renderer for the field map.
 */
class MapRenderer : GLSurfaceView.Renderer {

    /**
     * Volatile, so values written by one thread are seen by the next read on another.
     */
    @Volatile private var targetX = 500f
    @Volatile private var targetZ = 500f
    @Volatile private var targetY = 0f
    private var playerPixelW = 50f
    private var playerPixelH = 70f
    @Volatile private var playerBodyFootPadPx = 0f
    @Volatile private var playerAlpha = 1f
    private var playerTex = 0
    /**
     * The list is replaced whole, never changed in place; the pick loop reads the reference once
     * and walks that list.
     */
    @Volatile private var warpEffects: List<WarpEffect> = emptyList()

    private val entityDraws = HashMap<Long, EntityDraw>()
    private val mvp = FloatArray(16)
    /**
     * Shared scratch vector for projectToScreen, so projections must not run on two threads at
     * once.
     */
    private val softZTmp = FloatArray(4)
    private var vpW = 0f
    private var vpH = 0f

    /**
     * Returns the tag of the tap target with the lowest score, or null. Warp effects and entities
     * share bestScore, so an entity can beat a nearer warp only by scoring lower.
     */
    fun pickEntity(screenX: Float, screenY: Float): Long? {
        val right = cameraRight()
        val up = cameraUp()
        val rightX = right[0]
        val rightY = right[1]
        val rightZ = right[2]
        val upX = up[0]
        val upY = up[1]
        val upZ = up[2]

        var bestTag: Long? = null
        var bestScore = Float.MAX_VALUE

        val projected = FloatArray(2)
        for (warp in warpEffects) {
            if (!projectToScreen(warp.x, warp.y, warp.z, projected)) continue
            // Warp effects have no quad; they are scored by plain distance to their projected
            // point and must be within 72 px.
            val d = Math.hypot((screenX - projected[0]).toDouble(), (screenY - projected[1]).toDouble()).toFloat()
            if (d < 72f && d < bestScore) {
                bestScore = d
                bestTag = warp.id
            }
        }

        for ((id, d) in entityDraws) {
            val type = d.objectType
            val isWarp = ActorObjectType.isWarp(type)
            // Only mob, PC, NPC, item and warp types can be picked; everything else is skipped.
            if (!ActorObjectType.isMobLike(type) &&
                !ActorObjectType.isPcLike(type) &&
                !ActorObjectType.isNpcLike(type) &&
                !ActorObjectType.isItem(type) &&
                !isWarp
            ) {
                continue
            }
            // Tap halo around the projected quad; warps get a wider one.
            val clickRadius = if (isWarp) 48f else 12f
            if (d.tex == 0) {
                // Untextured hidden NPCs: pick against a fixed 50 x 45 px quad.
                if (NpcSprites.isHiddenClickable(d.jobId)) {
                    val w = 50f * SPRITE_PX * 0.5f
                    val h = SPRITE_PX * 45f
                    val x = d.x
                    val y = d.y
                    val z = d.z
                    var minX = Float.POSITIVE_INFINITY
                    var maxX = Float.NEGATIVE_INFINITY
                    var minY = Float.POSITIVE_INFINITY
                    var maxY = Float.NEGATIVE_INFINITY
                    var hit = false
                    for (ox in floatArrayOf(-w, w)) {
                        for (oy in floatArrayOf(0f, h)) {
                            val wx = x + rightX * ox + upX * oy
                            val wy = y + rightY * ox + upY * oy
                            val wz = z + rightZ * ox + upZ * oy
                            if (!projectToScreen(wx, wy, wz, projected)) {
                                continue
                            }
                            hit = true
                            val px = projected[0]
                            if (px < minX) minX = px
                            if (px > maxX) maxX = px
                            val py = projected[1]
                            if (py < minY) minY = py
                            if (py > maxY) maxY = py
                        }
                    }
                    // Hidden NPCs always use a fixed 12 px halo, even for warp types.
                    if (hit && !(screenX < minX - 12f) && !(screenX > maxX + 12f) &&
                        !(screenY < minY - 12f) && !(screenY > maxY + 12f)
                    ) {
                        val dist = Math.hypot(
                            (screenX - (minX + maxX) * 0.5f).toDouble(),
                            (screenY - (minY + maxY) * 0.5f).toDouble(),
                        ).toFloat()
                        if (dist < bestScore) {
                            bestScore = dist
                            bestTag = id
                        }
                    }
                }
                continue
            }
            val w = d.pixelW * SPRITE_PX * 0.5f
            val h = (d.pixelH * SPRITE_PX).coerceAtLeast(1f)
            // Negative foot pads are clamped to 0, so they never lift the quad.
            val footShiftPx = ((d.footPad - 0.0f) * SPRITE_PX).coerceAtLeast(0f)
            val rise = d.risePx * SPRITE_PX
            val x = d.x
            val y = d.y
            val z = d.z

            var minX = Float.POSITIVE_INFINITY
            var maxX = Float.NEGATIVE_INFINITY
            var minY = Float.POSITIVE_INFINITY
            var maxY = Float.NEGATIVE_INFINITY
            var hit = false

            // Centered quads straddle the anchor. Otherwise the bottom edge sits at the anchor
            // plus rise, less the foot pad. Example in SPRITE_PX units: h 70, pad 4, rise 0 gives
            // bottom -4 and top 66.
            val bottomOffset = if (d.centered) {
                rise - footShiftPx - h * 0.5f
            } else {
                rise + (-footShiftPx)
            }
            val topOffset = bottomOffset + h
            // Corners that fail to project are skipped, so a partly visible quad is bounded by its
            // visible corners only.
            for (ox in floatArrayOf(-w, w)) {
                for (oy in floatArrayOf(bottomOffset, topOffset)) {
                    val wx = x + rightX * ox + upX * oy
                    val wy = y + rightY * ox + upY * oy
                    val wz = z + rightZ * ox + upZ * oy
                    if (!projectToScreen(wx, wy, wz, projected)) {
                        continue
                    }
                    hit = true
                    val px = projected[0]
                    if (px < minX) minX = px
                    if (px > maxX) maxX = px
                    val py = projected[1]
                    if (py < minY) minY = py
                    if (py > maxY) maxY = py
                }
            }
            if (!hit) continue
            if (screenX < minX - clickRadius || screenX > maxX + clickRadius ||
                screenY < minY - clickRadius || screenY > maxY + clickRadius
            ) {
                continue
            }
            val cx = (minX + maxX) * 0.5f
            val cy = (minY + maxY) * 0.5f
            var score = Math.hypot((screenX - cx).toDouble(), (screenY - cy).toDouble()).toFloat()
            // Companions of kind 6 and 8 win taps more easily.
            if (CompanionLayout.isCompanion(id) &&
                (CompanionLayout.companionKind(id) == 6 || CompanionLayout.companionKind(id) == 8)
            ) {
                // Example: a 40 px distance scores 14, so it beats a plain entity 20 px away.
                score *= 0.35f
            }
            // Strict less-than keeps the earlier candidate on a tie, which depends on HashMap
            // order.
            if (score < bestScore) {
                bestScore = score
                bestTag = id
            }
        }
        return bestTag
    }

    /**
     * Same fixed 50 x 45 px quad as untextured hidden NPCs in pickEntity, but over targets passed
     * in by the caller. Returns null for an empty list or no hit.
     */
    fun pickHiddenNpc(screenX: Float, screenY: Float, targets: List<HiddenPickTarget>): Long? {
        if (targets.isEmpty()) return null

        val right = cameraRight()
        val up = cameraUp()
        val rightX = right[0]
        val rightY = right[1]
        val rightZ = right[2]
        val upX = up[0]
        val upY = up[1]
        val upZ = up[2]
        val projected = FloatArray(2)
        val w = 50f * SPRITE_PX * 0.5f
        val h = SPRITE_PX * 45f
        var bestTag: Long? = null
        var bestScore = Float.MAX_VALUE

        for (target in targets) {
            val x = target.x
            val y = target.y
            val z = target.z
            var minX = Float.POSITIVE_INFINITY
            var maxX = Float.NEGATIVE_INFINITY
            var minY = Float.POSITIVE_INFINITY
            var maxY = Float.NEGATIVE_INFINITY
            var hit = false
            for (ox in floatArrayOf(-w, w)) {
                for (oy in floatArrayOf(0f, h)) {
                    val wx = x + rightX * ox + upX * oy
                    val wy = y + rightY * ox + upY * oy
                    val wz = z + rightZ * ox + upZ * oy
                    if (!projectToScreen(wx, wy, wz, projected)) {
                        continue
                    }
                    hit = true
                    val px = projected[0]
                    if (px < minX) minX = px
                    if (px > maxX) maxX = px
                    val py = projected[1]
                    if (py < minY) minY = py
                    if (py > maxY) maxY = py
                }
            }
            if (!hit) continue
            if (screenX < minX - 12f || screenX > maxX + 12f ||
                screenY < minY - 12f || screenY > maxY + 12f
            ) {
                continue
            }
            val dist = Math.hypot(
                (screenX - (minX + maxX) * 0.5f).toDouble(),
                (screenY - (minY + maxY) * 0.5f).toDouble(),
            ).toFloat()
            if (dist < bestScore) {
                bestScore = dist
                bestTag = target.id
            }
        }
        return bestTag
    }

    fun hitTestPlayer(screenX: Float, screenY: Float): Boolean {
        // An untextured or almost fully faded player (alpha below 0.02) is never hit.
        if (playerTex == 0) return false
        if (playerAlpha < 0.02f) return false
        val right = cameraRight()
        val up = cameraUp()
        val rightX = right[0]
        val rightY = right[1]
        val rightZ = right[2]
        val upX = up[0]
        val upY = up[1]
        val upZ = up[2]
        val projected = FloatArray(2)
        // Screen bounds of the player quad.
        val h = (playerPixelH * SPRITE_PX).coerceAtLeast(1f)
        val w = playerPixelW * SPRITE_PX * 0.5f
        val footShiftPx = ((playerBodyFootPadPx - 0.0f) * SPRITE_PX).coerceAtLeast(0f)
        val cx = targetX
        val cy = targetY
        val cz = targetZ
        // The player quad is never centered and has no rise, so only the foot pad moves its bottom
        // edge below the anchor.
        val bottom = -footShiftPx
        val top = h - footShiftPx
        var minX = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        var hit = false
        for (ox in floatArrayOf(-w, w)) {
            for (oy in floatArrayOf(bottom, top)) {
                val wx = cx + rightX * ox + upX * oy
                val wy = cy + rightY * ox + upY * oy
                val wz = cz + rightZ * ox + upZ * oy
                if (!projectToScreen(wx, wy, wz, projected)) {
                    continue
                }
                hit = true
                val px = projected[0]
                if (px < minX) minX = px
                if (px > maxX) maxX = px
                val py = projected[1]
                if (py < minY) minY = py
                if (py > maxY) maxY = py
            }
        }
        if (!hit) return false
        // Both ranges are inclusive, so a tap exactly 12 px outside the bounds still hits.
        return screenX in (minX - 12f)..(maxX + 12f) && screenY in (minY - 12f)..(maxY + 12f)
    }

    /**
     * Writes screen pixels into out[0] and out[1] and returns false when the point cannot be
     * placed. mvp, vpW and vpH must already be set.
     */
    private fun projectToScreen(wx: Float, wy: Float, wz: Float, out: FloatArray): Boolean {
        softZTmp[0] = wx
        softZTmp[1] = wy
        softZTmp[2] = wz
        softZTmp[3] = 1f
        Matrix.multiplyMV(softZTmp, 0, mvp, 0, softZTmp, 0)
        val tw = softZTmp[3]
        // A clip w near zero would blow up the perspective divide.
        if (abs(tw) < 1e-6f) {
            return false
        }
        val nx = softZTmp[0] / tw
        val ny = softZTmp[1] / tw
        val nz = softZTmp[2] / tw
        // Depth outside NDC [-1, 1], with 0.1 of slack, is treated as off screen.
        if (nz < -1.1f || nz > 1.1f) {
            return false
        }
        val sx = (nx * 0.5f + 0.5f) * vpW
        // GL NDC y points up and screen y points down, hence the flip. Example: vpH 1920 gives ny
        // 1 at sy 0 and ny -1 at sy 1920.
        val sy = (1f - (ny * 0.5f + 0.5f)) * vpH
        out[0] = sx
        out[1] = sy
        return true
    }
}
