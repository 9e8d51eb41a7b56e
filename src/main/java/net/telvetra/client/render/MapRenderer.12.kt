package net.telvetra.client.render

import android.graphics.Bitmap
import android.opengl.GLSurfaceView

/**
 * GLSurfaceView calls these Renderer methods on its own GL thread, not the UI thread. In
 * EntityDraw, scaleY defaults to NaN rather than a number, so checks on it need isNaN(), because
 * NaN never equals itself.
 */
class MapRenderer : GLSurfaceView.Renderer {

    // A single entity to draw.
    private class EntityDraw(
        var id: Long = 0,
        var tex: Int = 0,
        var pixelW: Float = 1f,
        var pixelH: Float = 1f,
        var footPad: Float = 0f,
        var risePx: Float = 0f,
        var slidePx: Float = 0f,
        var alpha: Float = 1f,
        var scale: Float = 1f,
        var scaleY: Float = Float.NaN,
        var centered: Boolean = false,
        var showShadow: Boolean = true,
        var shadowScale: Float = 1f,
        var objectType: Int = -1,
        var jobId: Int = 0,
        var nearestFilter: Boolean = false,
        var drawOrder: Int = 0,
        var additive: Boolean = false,
        // Per-draw colour multiplier. Default opaque white = identity.
        var tintR: Float = 1f, var tintG: Float = 1f, var tintB: Float = 1f,
        // Render position.
        var x: Float = 0f, var y: Float = 0f, var z: Float = 0f,
        // Facing direction; all zero by default.
        var faceDirX: Float = 0f, var faceDirY: Float = 0f, var faceDirZ: Float = 0f,
        var uiOverlay: Boolean = false,
        var noDepth: Boolean = false,
        var lastBmp: android.graphics.Bitmap? = null,
        var lingerUntilMs: Long = 0L
    )

    /**
     * As a data class, equality and hashCode cover all four fields, so one id at two positions
     * gives two distinct keys.
     */
    data class HiddenPickTarget(val id: Long, val x: Float, val y: Float, val z: Float)

    // A bitmap decal placed at (x, y, z) with the given size and alpha.
    data class NaviGroundDecal(
        val x: Float,
        val y: Float,
        val z: Float,
        val size: Float,
        val bitmap: Bitmap?,
        val alpha: Float = 1f
    )

    // Warp effect at (x, y, z), started at startMs.
    data class WarpEffect(val id: Long, val x: Float, val y: Float, val z: Float, val startMs: Long)

}
