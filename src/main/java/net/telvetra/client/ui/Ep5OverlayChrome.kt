package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Episode-5 overlay chrome: title bars, tiled and ribbed backgrounds and an
 * attached scrollbar, all built from skin BMP art.
 */
object Ep5OverlayChrome {

    /** Default classic dialog width. */
    const val PANEL_W = 280

    /**
     * Sets [view]'s background to [path], or to the first loadable of
     * [fallbacks]. Off-main IO decode, then the drawable is assigned on main.
     */
    fun tiledBackground(
        context: Context,
        textures: UiTextureLoader,
        scope: CoroutineScope,
        view: View,
        path: String,
        vararg fallbacks: String,
    ) {
        scope.launch {
            val tile = withContext(Dispatchers.IO) {
                // Fallbacks are tried in order, and only when path fails. If none loads, the
                // background stays unchanged.
                textures.load(path) ?: fallbacks.firstNotNullOfOrNull { textures.load(it) }
            } ?: return@launch
            withContext(Dispatchers.Main) {
                view.background = BitmapDrawable(context.resources, tile)
            }
        }
    }

    /**
     * Builds a Quick Chat-style [Ep5TitleBar]; [extra] lets the caption bar
     * carry dialog-specific widgets.
     */
    fun makeEp5Title(
        context: Context,
        textures: UiTextureLoader,
        scope: CoroutineScope,
        scale: Ep5UiScale,
        title: String,
        onClose: () -> Unit,
        onMini: (() -> Unit)? = null,
        /** Classic dialog width (see [PANEL_W]). */
        classicWidth: Int = PANEL_W,
        showBase: Boolean = false,
        showMini: Boolean = onMini != null,
        extra: View? = null,
    ): Ep5TitleBar = Ep5TitleBar(
        context, textures, scope, scale, title = title,
        classicWidth = classicWidth,
        showBase = showBase, showMini = showMini, showClassicClose = true,
        onMini = onMini, onClose = onClose, extra = extra,
    )

    /**
     * Replaces a panel´s title bar in place; the new bar keeps its own height
     * when positive, otherwise it wraps its content.
     */
    fun replaceTitleBar(panel: LinearLayout, oldTitle: FrameLayout, newTitle: FrameLayout) {
        // This does nothing when oldTitle is not a child of the panel.
        val idx = panel.indexOfChild(oldTitle).takeIf { it >= 0 } ?: return
        // The height is read before the new params replace the title bar's own params.
        val h = (newTitle.layoutParams?.height?.takeIf { it > 0 }
            ?: ViewGroup.LayoutParams.WRAP_CONTENT)
        panel.removeViewAt(idx)
        panel.addView(newTitle, idx,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h))
    }

    /**
     * Loads [path] into [view] with a tile height of [tileHeightClassic]
     * scaled to screen px.
     */
    fun installRibbedBar(
        textures: UiTextureLoader,
        scope: CoroutineScope,
        view: RibbedBarView,
        scale: Ep5UiScale,
        path: String,
        tileHeightClassic: Int,
    ) {
        scope.launch {
            val raw = withContext(Dispatchers.IO) { textures.load(path) } ?: return@launch
            // The tile height is kept at least 1 px because RibbedBarView divides by it.
            val tilePx = scale.px(tileHeightClassic).coerceAtLeast(1)
            withContext(Dispatchers.Main) { view.setSource(raw, tilePx) }
        }
    }

    /**
     * Loads [path] into [view] with a bar height of [barHeightClassic]
     * scaled to screen px.
     */
    fun installHorizontalBar(
        textures: UiTextureLoader,
        scope: CoroutineScope,
        view: HorizontalBarView,
        scale: Ep5UiScale,
        path: String,
        barHeightClassic: Int,
    ) {
        scope.launch {
            val raw = withContext(Dispatchers.IO) { textures.load(path) } ?: return@launch
            val barPx = scale.px(barHeightClassic).coerceAtLeast(1)
            withContext(Dispatchers.Main) { view.setSource(raw, barPx) }
        }
    }

    /**
     * Manual overlay scrollbar: up button, tiled track, draggable/clickable
     * thumb and down button, using the skin's `scroll0*.bmp` art (with a
     * `basic_interface/` fallback).
     */
    class AttachedScrollBar(
        context: Context,
        private val scale: Ep5UiScale,
    ) : FrameLayout(context) {
        internal val upBtn = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
        internal val downBtn = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
        internal val track = TiledImageView(context)     // scroll0mid tiles the track
        internal val thumb = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
        private var scroll: ScrollView? = null
        private val barW = scale.px(13)
        private val upH = scale.px(12)
        private val downH = scale.px(13)
        private var stepPx = scale.px(32)
        /**
         * A value of -1 makes the first sync size the thumb and build its bitmap.
         */
        private var lastThumbH = -1
        /** When true the bar stays visible even when there is nothing to scroll. */
        var alwaysVisible = false
        private var contentRows = 0
        private var visibleRows = 0
        private var cellPx = 1
        private var trackDragging = false
        private var dragStartRawY = 0f
        private var dragStartThumbY = 0f

        /** Scroll travel implied by the grid metrics: rows beyond the viewport times the cell height. */
        private fun logicalScrollRange(): Int =
            (contentRows - visibleRows).coerceAtLeast(0) * cellPx

        private fun measuredScrollRange(sv: ScrollView): Int {
            val child = sv.getChildAt(0) ?: return 0
            val inner = (sv.height - sv.paddingTop - sv.paddingBottom).coerceAtLeast(0)
            return (child.height - inner).coerceAtLeast(0)
        }

        /** Measured vs logical overflow — use for visibility and thumb travel. */
        private fun overflowRange(sv: ScrollView): Int =
            maxOf(measuredScrollRange(sv), logicalScrollRange())

        /**
         * Feeds logical grid metrics so scrolling and the thumb can fall back to
         * [logicalScrollRange] when the measured scroll range is empty.
         */
        fun updateGridMetrics(totalRows: Int, viewportRows: Int, cellPx: Int) {
            contentRows = totalRows.coerceAtLeast(0)
            // At least one visible row is assumed, so an empty viewport cannot inflate the logical
            // range.
            visibleRows = viewportRows.coerceAtLeast(1)
            this.cellPx = cellPx.coerceAtLeast(1)
            sync()
        }

        /**
         * Scrolling is capped to the measured range whenever it is positive, and falls back to the
         * grid range only when nothing measurable overflows. Visibility uses the larger of the two
         * instead.
         */
        private fun scrollMax(sv: ScrollView): Int {
            val measured = measuredScrollRange(sv)
            return if (measured > 0) measured else logicalScrollRange()
        }

        init {
            // The bar stays hidden until sync finds something to scroll, or alwaysVisible is set.
            visibility = View.GONE
            // This solid fill shows until the scroll0mid tile loads.
            track.setBackgroundColor(0xFFD8D8E8.toInt())
            track.isClickable = true            // eat + dispatch track taps (page up/down)
            // The track is added first so it draws beneath the buttons and thumb. It spans the
            // full height, behind both buttons.
            addView(track, LayoutParams(barW, LayoutParams.MATCH_PARENT))
            addView(upBtn, LayoutParams(barW, upH, Gravity.TOP))
            addView(downBtn, LayoutParams(barW, downH, Gravity.BOTTOM))
            // The thumb is added last, so it is drawn on top and receives touches before the
            // track.
            addView(thumb, LayoutParams(barW, scale.px(20)))
            upBtn.setOnClickListener {
                val sv = scroll ?: return@setOnClickListener
                sv.scrollTo(0, (sv.scrollY - stepPx).coerceAtLeast(0)); sync()
            }
            downBtn.setOnClickListener {
                val sv = scroll ?: return@setOnClickListener
                val max = scrollMax(sv)
                sv.scrollTo(0, (sv.scrollY + stepPx).coerceAtMost(max)); sync()
            }
            installThumbDrag()
            installTrackClick()
        }

        fun attach(
            scrollView: ScrollView,
            textures: UiTextureLoader,
            scope: CoroutineScope,
            /** Runs after each scroll change. */
            onScroll: (() -> Unit)? = null,
        ) {
            scroll = scrollView
            // This replaces any scroll-change listener already set on the ScrollView.
            scrollView.setOnScrollChangeListener { _, _, _, _, _ ->
                if (!trackDragging) sync()
                onScroll?.invoke()
            }
            // Posting lets the first sync run after the ScrollView has been laid out.
            post { sync() }
            scope.launch { loadScrollArt(textures, fresh = false) }
        }

        /** Reloads the scroll art through [UiTextureLoader.reloadSkinUi]. */
        fun reloadArt(textures: UiTextureLoader, scope: CoroutineScope) {
            scope.launch { loadScrollArt(textures, fresh = true) }
        }

        private suspend fun loadScrollArt(textures: UiTextureLoader, fresh: Boolean) {
            fun load(name: String): Bitmap? = if (fresh) {
                // Each piece tries the skin path first, then the basic_interface copy.
                textures.reloadSkinUi(name) ?: textures.reloadSkinUi("basic_interface/$name")
            } else {
                textures.load(name) ?: textures.load("basic_interface/$name")
            }
            val up = withContext(Dispatchers.IO) { load("scroll0up.bmp") }
            val middle = withContext(Dispatchers.IO) { load("scroll0mid.bmp") }
            val down = withContext(Dispatchers.IO) { load("scroll0down.bmp") }
            val barMid = withContext(Dispatchers.IO) { load("scroll0bar_mid.bmp") }
            withContext(Dispatchers.Main) {
                up?.let { upBtn.setImageBitmap(it) }
                down?.let { downBtn.setImageBitmap(it) }
                middle?.let { track.setTile(it) }
                thumbBmp = barMid
                // Unlike the buttons and track, a missing thumb image clears the thumb instead of
                // keeping the previous art.
                thumb.setImageBitmap(barMid)
                sync()
            }
        }

        internal var thumbBmp: Bitmap? = null

        /** Px to scroll per button tap. */
        fun setStepPx(px: Int) { stepPx = px.coerceAtLeast(1) }

        private fun trackMetrics(): Triple<Int, Int, Int> {
            val trackTop = upH
            val trackBottom = height - downH
            // The track height is kept at least 1 px because it is used as a divisor and a clamp
            // bound.
            return Triple(trackTop, trackBottom, (trackBottom - trackTop).coerceAtLeast(1))
        }

        /** Thumb height from content/viewport ratio, clamped to a usable px range. */
        private fun thumbHeight(sv: ScrollView, trackH: Int): Int {
            val child = sv.getChildAt(0)
            val inner = (sv.height - sv.paddingTop - sv.paddingBottom).coerceAtLeast(1)
            val contentH = maxOf(
                child?.height ?: 0,
                (contentRows.coerceAtLeast(1)) * cellPx,
            ).coerceAtLeast(inner + 1)
            val raw = (trackH.toFloat() * inner / contentH).toInt()
            // The minimum is capped at the track height because coerceIn throws when its minimum
            // exceeds its maximum, which would happen on a track shorter than 10 scaled px.
            val minH = minOf(scale.px(10), trackH)
            return raw.coerceIn(minH, trackH)
        }

        fun sync() {
            val sv = scroll ?: return
            // Do not fight the user while dragging the thumb (sync drives thumb from scroll).
            if (trackDragging) return
            val range = overflowRange(sv)
            if (range <= 0 && !alwaysVisible) { visibility = View.GONE; return }
            // When the bar first turns visible it has no layout height yet, so the thumb is not
            // placed now. A later pass repeats the sync once layout has run.
            if (visibility != View.VISIBLE) {
                visibility = View.VISIBLE
                requestLayout()
                post { sync() }
                return
            }
            // Layout may not have run yet (made visible before first measure/layout).
            if (height <= 0) {
                post { sync() }
                return
            }
            if (range <= 0) {
                // No scroll but keep the bar in layout.
                thumb.translationY = 0f
                return
            }
            val (trackTop, _, trackH) = trackMetrics()
            val thumbH = thumbHeight(sv, trackH)
            val slide = (trackH - thumbH).coerceAtLeast(0)
            // Use the same logical range scrolling is capped to so thumb can hit the end.
            val scrollRange = scrollMax(sv).coerceAtLeast(1)
            // With trackH 100 and thumbH 20 the slide is 80; at scrollY 150 of a 300 range, frac
            // is 0.5 and the thumb sits 40 px down the track.
            val frac = if (slide == 0) 0f else sv.scrollY.toFloat() / scrollRange
            // Only rebuild the thumb bitmap when height changes (avoids GC on scroll).
            if (thumbH != lastThumbH) {
                lastThumbH = thumbH
                // The thumb was added with FrameLayout params, so the cast normally succeeds.
                // topMargin places it below the up button.
                val lp = (thumb.layoutParams as? LayoutParams) ?: LayoutParams(barW, thumbH)
                lp.width = barW
                lp.height = thumbH
                lp.topMargin = trackTop
                lp.gravity = Gravity.TOP
                thumb.layoutParams = lp
                val src = thumbBmp
                if (src != null) {
                    // The scaled copy is made only when the thumb height changes, not on every
                    // scroll.
                    thumb.setImageBitmap(Bitmap.createScaledBitmap(src, barW, thumbH, true))
                }
            }
            thumb.translationY = slide * frac
        }

        /** Moves the thumb to [thumbY] (track-local px) and scrolls proportionally. */
        private fun scrollFromThumbY(sv: ScrollView, thumbY: Float) {
            val (_, _, trackH) = trackMetrics()
            val thumbH = thumb.height.coerceAtLeast(1)
            val slide = (trackH - thumbH).coerceAtLeast(0)
            if (slide <= 0) return
            val range = scrollMax(sv)
            // This inverts the thumb mapping. With range 300 and slide 80, a thumb at 40 scrolls
            // to 150.
            val targetScroll = (range * (thumbY / slide)).toInt().coerceIn(0, range)
            sv.scrollTo(0, targetScroll)
            thumb.translationY = thumbY
        }

        /**
         * Jump scroll on a tap in the track: tapping above the thumb pages up,
         * below pages down (by one viewport).
         */
        private fun installTrackClick() {
            track.setOnTouchListener { _, ev ->
                val sv = scroll ?: return@setOnTouchListener false
                if (ev.actionMasked != MotionEvent.ACTION_DOWN) return@setOnTouchListener false
                if (scrollMax(sv) <= 0) return@setOnTouchListener false
                val (trackTop, _, trackH) = trackMetrics()
                val thumbH = thumb.height.coerceAtLeast(1)
                val slide = (trackH - thumbH).coerceAtLeast(0)
                if (slide <= 0) return@setOnTouchListener false
                // Track taps are converted to the same coordinates as thumb.translationY, which is
                // measured from the top of the track, below the up button.
                val localY = (ev.y - trackTop).coerceIn(0f, trackH.toFloat())
                val thumbTop = thumb.translationY
                // The page size is never smaller than one button step.
                val viewportH = (sv.height - sv.paddingTop - sv.paddingBottom)
                    .coerceAtLeast(stepPx) * slide.toFloat() / scrollMax(sv)
                val target = when {
                    localY < thumbTop -> (thumbTop - viewportH).coerceAtLeast(0f)
                    localY > thumbTop + thumbH -> (thumbTop + viewportH).coerceAtMost(slide.toFloat())
                    else -> return@setOnTouchListener false    // tapped within the thumb itself
                }
                scrollFromThumbY(sv, target)
                sync()
                true
            }
        }

        private fun installThumbDrag() {
            thumb.setOnTouchListener { _, ev ->
                val sv = scroll ?: return@setOnTouchListener false
                // With nothing to scroll, the touch is not consumed and passes through.
                if (scrollMax(sv) <= 0) return@setOnTouchListener false
                val (_, _, trackH) = trackMetrics()
                val thumbH = thumb.height.coerceAtLeast(1)
                val slide = (trackH - thumbH).coerceAtLeast(0)
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // While this flag is set, the scroll listener and onLayout skip sync, so
                        // the thumb follows the finger rather than being recomputed from scrollY.
                        trackDragging = true
                        // rawY is stable while the thumb translates (window coords).
                        dragStartRawY = ev.rawY
                        dragStartThumbY = thumb.translationY
                        // This keeps an enclosing scrolling parent from taking over the gesture
                        // while the thumb is dragged.
                        parent?.requestDisallowInterceptTouchEvent(true)
                        return@setOnTouchListener true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Moves are still consumed when dragging is off, so they do not reach
                        // views below the thumb.
                        if (!trackDragging || slide <= 0) return@setOnTouchListener true
                        val dy = ev.rawY - dragStartRawY
                        val newY = (dragStartThumbY + dy).coerceIn(0f, slide.toFloat())
                        scrollFromThumbY(sv, newY)
                        return@setOnTouchListener true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        trackDragging = false
                        parent?.requestDisallowInterceptTouchEvent(false)
                        // On release the thumb snaps to the position derived from the final
                        // scrollY.
                        sync()
                        return@setOnTouchListener true
                    }
                }
                false
            }
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            super.onLayout(changed, l, t, r, b)
            // Layout pass gives a real height — resync unless the thumb is being dragged.
            if (!trackDragging) sync()
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The width is always the scaled bar width, whatever the parent offers. The height
            // follows the parent's spec.
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(barW, MeasureSpec.EXACTLY),
                heightMeasureSpec,
            )
        }
    }

    /**
     * Repeats a strip BMP across the view´s width at [barHeightPx] tall,
     * centred vertically.
     */
    class HorizontalBarView(context: Context) : View(context) {
        private var source: Bitmap? = null
        private var barHeightPx = 1
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        private val dst = RectF()
        private val srcRect = Rect()

        fun setSource(bmp: Bitmap, barHeightPx: Int) {
            source = bmp
            this.barHeightPx = barHeightPx.coerceAtLeast(1)
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            val src = source ?: return
            if (width <= 0 || height <= 0) return
            // The bar height is capped at the view height so the strip never extends past the top
            // or bottom.
            val h = barHeightPx.coerceAtMost(height)
            // The tile width keeps the source aspect at the drawn height. A 8x16 strip drawn 8 px
            // tall becomes 4 px wide.
            val srcW = (src.width.toFloat() * h / src.height).toInt().coerceAtLeast(1)
            var x = 0
            val y = (height - h) / 2f
            while (x < width) {
                val w = srcW.coerceAtMost(width - x)
                srcRect.set(0, 0, (src.width * w / srcW).coerceAtLeast(1), src.height)
                dst.set(x.toFloat(), y, (x + w).toFloat(), y + h)
                canvas.drawBitmap(src, srcRect, dst, paint)
                x += srcW
            }
        }
    }

    /**
     * Paints a BMP as stacked horizontal tiles, each stretched to the view´s
     * width, with the tile height adjusted so a whole number of tiles fills
     * the view´s height.
     */
    class RibbedBarView(context: Context) : View(context) {
        private var source: Bitmap? = null
        private var tileHeightPx = 1
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        private val dst = RectF()

        fun setSource(bmp: Bitmap, tileHeightPx: Int) {
            source = bmp
            this.tileHeightPx = tileHeightPx.coerceAtLeast(1)
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            val src = source ?: return
            if (width <= 0 || height <= 0) return
            // Whole tiles only: a partial tail would squash the strip, so the
            // tile height adjusts to fit instead.
            val tiles = kotlin.math.max(1, Math.rint((height.toFloat() / tileHeightPx).toDouble()).toInt())
            val exactH = height.toFloat() / tiles
            for (t in 0 until tiles) {
                val top = t * exactH
                dst.set(0f, top, width.toFloat(), top + exactH)
                canvas.drawBitmap(src, null, dst, paint)
            }
        }
    }

    /**
     * Repeats a BMP in both directions from the top-left at its native size;
     * the right and bottom tails are clipped rather than stretched.
     */
    class TiledImageView(context: Context) : ImageView(context) {
        private var tileBmp: Bitmap? = null
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        private val src = Rect()
        private val dst = Rect()

        fun setTile(bmp: Bitmap) { tileBmp = bmp; invalidate() }

        override fun onDraw(canvas: Canvas) {
            val b = tileBmp ?: return
            // A zero-sized bitmap would otherwise stop x and y from advancing and loop forever.
            val tw = b.width.coerceAtLeast(1)
            val th = b.height.coerceAtLeast(1)
            var y = 0
            while (y < height) {
                val h = th.coerceAtMost(height - y)
                var x = 0
                while (x < width) {
                    val w = tw.coerceAtMost(width - x)
                    // Cropping the source to the remaining width and height clips the edge tiles
                    // instead of scaling them.
                    src.set(0, 0, w, h)
                    dst.set(x, y, x + w, y + h)
                    canvas.drawBitmap(b, src, dst, paint)
                    x += tw
                }
                y += th
            }
        }
    }
}
