/*
 * Full-screen map overlay that loads clickable region rectangles from a JSON asset and a
 * background bitmap off the main thread, then outlines the current map's region and reports taps
 * that land inside a region. Both loads run in the given scope and end by calling highlightCurrent
 * on the main thread, so the highlight is placed by whichever load finishes last. Regions are
 * stored in source-image pixels, and highlightCurrent and hitTest convert between view and image
 * space using the ratio of the view size to the drawable's intrinsic size. Sections are loaded
 * once, from init, while the image is reloaded on every show.
 */
package net.telvetra.client.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * EP5-styled full-screen World Map.
 *
 *   - Background image: `map/worldmap.jpg`, falling back to `map/midgard.bmp` and
 *     then `map/prontera.bmp`. If none can be loaded the panel just shows the dim
 *     background.
 *   - Hit-test data: `worldmap_sections.json` in the app assets, a list of clickable
 *     region rectangles (in source-image pixels), one per map.
 *
 * The overlay is closed through the title bar's close action or [toggle].
 */
class Ep5WorldMapOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val currentMap: () -> String,
    private val onSectionTap: (mapId: String, label: String) -> Unit = { _, _ -> },
) : FrameLayout(context) {

    private val scale: Ep5UiScale = Ep5UiScale.forFullscreen(context)

    private val dim = View(context).apply {
        setBackgroundColor(0xFF000000.toInt())
        setOnClickListener { /* swallow stray taps */ }
    }

    private val mapView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
    }

    private val highlight = View(context).apply {
        setBackgroundColor(0x44FFFF00.toInt())
        visibility = View.GONE
    }

    private val titleBar: Ep5TitleBar = Ep5OverlayChrome.makeEp5Title(
        context, textures, scope, scale,
        "World Map",
        { dismiss() },
    )

    // One clickable region in source-image pixels; hitTest treats left and top as inclusive and
    // left+width and top+height as exclusive.
    data class Section(val id: String, val name: String, val left: Int, val top: Int, val width: Int, val height: Int)

    private val sections = ArrayList<Section>()

    private var mapImagePath: String = "map/worldmap.jpg"

    init {
        visibility = View.GONE
        isClickable = true

        // Dim fills the whole overlay; tapping outside swallows and does NOT dismiss.
        addView(dim, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))

        val scroller = ScrollView(context)
        val inner = FrameLayout(context)
        inner.addView(mapView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
        // Starts at 1x1 and is resized by highlightCurrent; because it shares mapView's
        // FrameLayout origin, its margins line up with the image's top-left corner.
        inner.addView(highlight, FrameLayout.LayoutParams(1, 1))
        scroller.addView(inner, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
        addView(titleBar.root, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, titleBar.rootH, Gravity.TOP,
        ))
        // The top margin keeps the scrolling map below the title bar instead of underneath it.
        val contentLp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
        ).apply { topMargin = titleBar.rootH }
        addView(scroller, contentLp)

        loadSections()
        // Returning true for every event claims the gesture from ACTION_DOWN onward, so the
        // ACTION_UP arrives; only ACTION_UP runs the hit test.
        mapView.setOnTouchListener { v, e ->
            if (e.action == android.view.MotionEvent.ACTION_UP) hitTest(e.x, e.y, v)
            true
        }
    }

    fun show() {
        visibility = View.VISIBLE
        bringToFront()
        loadMapImage()
        // If sections have not loaded yet, no match is found and the highlight stays hidden until
        // loadSections calls this again.
        highlightCurrent()
    }

    fun dismiss() {
        visibility = View.GONE
        highlight.visibility = View.GONE
    }

    fun toggle() {
        if (visibility == View.VISIBLE) dismiss() else show()
    }

    private fun loadSections() {
        scope.launch {
            // A missing or unreadable asset yields null and the coroutine returns, leaving
            // sections empty, so nothing is highlighted and every tap is ignored.
            val assetText = withContext(Dispatchers.IO) {
                runCatching {
                    context.assets.open("worldmap_sections.json").bufferedReader().use { it.readText() }
                }.getOrNull()
            } ?: return@launch
            val arr = JSONArray(assetText)
            val list = ArrayList<Section>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Only name is optional and falls back to id; a missing id, left, top, width or
                // height makes getString or getInt throw.
                list += Section(
                    id = o.getString("id"),
                    name = o.optString("name", o.getString("id")),
                    left = o.getInt("left"),
                    top = o.getInt("top"),
                    width = o.getInt("width"),
                    height = o.getInt("height"),
                )
            }
            // The list is swapped on the main thread because highlightCurrent and hitTest read
            // sections there.
            withContext(Dispatchers.Main) {
                sections.clear()
                sections.addAll(list)
                highlightCurrent()
            }
        }
    }

    private fun loadMapImage() {
        scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                // Each path is tried in turn, and the first bitmap that loads wins.
                textures.load(mapImagePath)
                    ?: textures.load("map/midgard.bmp")
                    ?: textures.load("map/prontera.bmp")
            }
            // When all three loads fail, mapView keeps whatever bitmap it already showed.
            if (bmp != null) {
                withContext(Dispatchers.Main) {
                    mapView.setImageBitmap(bmp)
                    highlightCurrent()
                }
            }
        }
    }

    private fun highlightCurrent() {
        val map = currentMap().lowercase()
        val sec = sections.firstOrNull { it.id.equals(map, ignoreCase = true) } ?: run {
            highlight.visibility = View.GONE
            return
        }
        // Posting defers the sizing until after pending layout, so mapView's width and height
        // reflect the bitmap just set.
        mapView.post {
            val drawable = mapView.drawable ?: return@post
            // Clamping to 1 avoids dividing by zero before layout or with an empty drawable.
            val srcW = drawable.intrinsicWidth.coerceAtLeast(1)
            val srcH = drawable.intrinsicHeight.coerceAtLeast(1)
            val bounds = mapView.width.coerceAtLeast(1)
            val boundsH = mapView.height.coerceAtLeast(1)
            // Example: a 1024-pixel-wide image shown 512 wide gives sx 0.5, so a section at left
            // 200 with width 100 becomes leftMargin 100 and width 50.
            val sx = bounds.toFloat() / srcW
            val sy = boundsH.toFloat() / srcH
            val lp = (highlight.layoutParams as FrameLayout.LayoutParams).apply {
                width = (sec.width * sx).toInt().coerceAtLeast(1)
                height = (sec.height * sy).toInt().coerceAtLeast(1)
                leftMargin = (sec.left * sx).toInt()
                topMargin = (sec.top * sy).toInt()
            }
            highlight.layoutParams = lp
            highlight.visibility = View.VISIBLE
        }
    }

    // Inverse of highlightCurrent's scaling: with a 1024-pixel source shown 512 wide, a tap at x
    // 150 maps to px 300, which misses a section at left 200 with width 100 because that section
    // covers 200 to 299.
    private fun hitTest(x: Float, y: Float, v: View) {
        val drawable = mapView.drawable ?: return
        val srcW = drawable.intrinsicWidth.coerceAtLeast(1)
        val srcH = drawable.intrinsicHeight.coerceAtLeast(1)
        val viewW = v.width.coerceAtLeast(1)
        val viewH = v.height.coerceAtLeast(1)
        val px = (x * (srcW.toFloat() / viewW)).toInt()
        val py = (y * (srcH.toFloat() / viewH)).toInt()
        // When regions overlap, the one listed first in the JSON wins.
        val hit = sections.firstOrNull { sec ->
            px >= sec.left && px < sec.left + sec.width &&
                py >= sec.top && py < sec.top + sec.height
        } ?: return
        onSectionTap(hit.id, hit.name)
    }

}
