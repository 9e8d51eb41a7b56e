package net.telvetra.client.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import android.view.MotionEvent
import android.view.View
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.data.TownInfoEntry
import net.telvetra.client.world.GatFile
import net.telvetra.client.world.MapWorld

/**
 * HUD mini map: the map's `map/<name>.bmp` (or, when the data has none, the GAT's walkable cells),
 * the town info markers with their names and the character's cell. It shows only while a map is
 * bound and the `/minimap` option ([setPrefsEnabled]) is on; a tap runs [onTap].
 */
class MiniMapOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onTap: () -> Unit = {},
) : View(context) {

    private var mapName: String? = null
    private var mapBitmap: Bitmap? = null
    private var gatW = 0
    private var gatH = 0
    private var markers: List<TownInfoEntry> = emptyList()
    private var playerX = -1f
    private var playerY = -1f
    private var prefsEnabled = true

    private val density = resources.displayMetrics.density
    private val bitmapPaint = Paint().apply { isFilterBitmap = false }
    private val framePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = density
        color = 0xFF404040.toInt()
    }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 8f * density
        setShadowLayer(1.5f * density, 0f, 0f, Color.BLACK)
    }
    private val playerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF4040.toInt() }
    private val playerRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
        color = Color.WHITE
    }

    init {
        visibility = View.GONE
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /** Shows [world]'s map: its mini map art, else a picture of the GAT's walkable cells. */
    fun bind(world: MapWorld) {
        val name = world.mapName.substringBeforeLast('.').lowercase()
        mapName = name
        gatW = world.gat.width
        gatH = world.gat.height
        mapBitmap = null
        markers = emptyList()
        updateVisibility()
        invalidate()
        scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                textures.load("map/$name.bmp") ?: walkableBitmap(world.gat)
            }
            if (mapName != name) return@launch
            mapBitmap = bmp
            invalidate()
        }
    }

    /** The town info markers of the bound map (names at their cells). */
    fun setTownInfo(markers: List<TownInfoEntry>) {
        this.markers = markers
        Log.d(TAG, "town info ${markers.size} markers on $mapName")
        invalidate()
    }

    /** The character's cell. */
    fun setPlayerPos(x: Float, y: Float) {
        if (x == playerX && y == playerY) return
        playerX = x
        playerY = y
        invalidate()
    }

    /** Forgets the map (leaving the map server). */
    fun clearMap() {
        mapName = null
        mapBitmap = null
        gatW = 0
        gatH = 0
        markers = emptyList()
        playerX = -1f
        playerY = -1f
        updateVisibility()
        invalidate()
    }

    /** The `/minimap` option: off hides the mini map. */
    fun setPrefsEnabled(enabled: Boolean) {
        prefsEnabled = enabled
        updateVisibility()
    }

    private fun updateVisibility() {
        visibility = if (prefsEnabled && mapName != null) View.VISIBLE else View.GONE
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) onTap()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(0xB0000000.toInt())
        if (gatW <= 0 || gatH <= 0) return
        // The map keeps its aspect ratio inside the view.
        val s = min(width.toFloat() / gatW, height.toFloat() / gatH)
        val dw = gatW * s
        val dh = gatH * s
        val ox = (width - dw) / 2f
        val oy = (height - dh) / 2f
        mapBitmap?.let { canvas.drawBitmap(it, null, RectF(ox, oy, ox + dw, oy + dh), bitmapPaint) }
        canvas.drawRect(ox, oy, ox + dw, oy + dh, framePaint)

        val r = 2.5f * density
        for (m in markers) {
            val mx = ox + m.x * s
            // GAT y=0 is south, the screen's y=0 is north.
            val my = oy + (gatH - m.y) * s
            markerPaint.color = MARKER_COLORS[Math.floorMod(m.type, MARKER_COLORS.size)]
            canvas.drawRect(mx - r, my - r, mx + r, my + r, markerPaint)
            if (m.name.isNotBlank()) canvas.drawText(m.name, mx + r * 1.5f, my + labelPaint.textSize / 3f, labelPaint)
        }

        if (playerX >= 0f && playerY >= 0f) {
            val px = ox + playerX * s
            val py = oy + (gatH - playerY) * s
            canvas.drawCircle(px, py, r * 1.2f, playerPaint)
            canvas.drawCircle(px, py, r * 1.2f, playerRing)
        }
    }

    /** One pixel per cell: walkable cells light, the rest dark (north up). */
    private fun walkableBitmap(gat: GatFile): Bitmap? {
        if (gat.width <= 0 || gat.height <= 0) return null
        val px = IntArray(gat.width * gat.height)
        for (y in 0 until gat.height) {
            for (x in 0 until gat.width) {
                val walkable = gat.isWalkable(x, y)
                px[x + (gat.height - 1 - y) * gat.width] = if (walkable) WALKABLE else BLOCKED
            }
        }
        return Bitmap.createBitmap(px, gat.width, gat.height, Bitmap.Config.ARGB_8888)
    }

    companion object {
        private const val TAG = "MiniMapOverlay"
        private const val WALKABLE = 0xFFB8C4A8.toInt()
        private const val BLOCKED = 0xFF303830.toInt()
        private val MARKER_COLORS = intArrayOf(
            0xFFFFD040.toInt(), 0xFF40C0FF.toInt(), 0xFF60E060.toInt(),
            0xFFFF8040.toInt(), 0xFFE060E0.toInt(), 0xFFFFFFFF.toInt(),
        )
    }
}
