/*
 * Builds a horizontal 0–100 slider from skin bitmaps: a tiled groove between two arrow buttons,
 * with a three-piece thumb laid over it. Arrow clicks step the value by 5, and touches on the
 * thumb or groove are mapped from an x position to a value. Every input path goes through
 * setProgress, which clamps the value, moves the thumb and reports it to onUserChange. placeThumb
 * and progressFromLocalX use the same geometry, so a value and the x that produces it line up. Art
 * is loaded by coroutines at construction and can later be reapplied or reloaded; the coroutine
 * paths switch to Dispatchers.Main before touching the views.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Horizontal scroll slider drawn from the scroll1 skin bitmaps, with arrow buttons at both ends.
 */
class RoDialSlider(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val scale: Ep5UiScale,
    classicWidth: Int,
    classicHeight: Int = BTN_CLASSIC,
    private val onUserChange: (Int) -> Unit,
) : FrameLayout(context) {

    /**
     * One size serves as the arrow width and height, the thumb view size, the track height and the
     * track's start and end margins.
     */
    private val btnSize = scale.px(classicHeight)
    private val leftBtn = RoBmpButton(
        context,
        textures,
        scope,
        "scroll1left.bmp",
        scaleType = ImageView.ScaleType.FIT_XY,
        onClick = { nudge(-STEP) },
    )
    private val rightBtn = RoBmpButton(
        context,
        textures,
        scope,
        "scroll1right.bmp",
        scaleType = ImageView.ScaleType.FIT_XY,
        onClick = { nudge(STEP) },
    )
    /**
     * Internal rather than private, so code in the same module can reach the groove view directly.
     */
    internal val track = GrooveTrackView(context, scale)
    /**
     * Added last in init, so FrameLayout draws it above the track and arrows.
     */
    private val thumb = ThumbView(context, scale) // scroll1bar_{left,mid,right}.bmp

    /**
     * Starts at 50, so the thumb sits mid-track until setProgress is called.
     */
    private var progress = 50

    /**
     * Only moves change the value; a press on the thumb alone never jumps it.
     */
    private val thumbTouch = OnTouchListener { _, ev ->
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the gesture while the thumb is
                // dragged. It is released on UP or CANCEL.
                parent?.requestDisallowInterceptTouchEvent(true)
                true
            }
            MotionEvent.ACTION_MOVE -> {
                setProgress(progressFromLocalX(localX(ev)), notify = true)
                true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                true
            }
            else -> false
        }
    }

    /**
     * A press on the groove jumps straight to that x. Later events return false, so dragging on
     * the groove does not move the thumb.
     */
    private val trackTouch = OnTouchListener { _, ev ->
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            setProgress(progressFromLocalX(localX(ev)), notify = true)
            true
        } else {
            false
        }
    }

    /**
     * Any field may be null. A null groove leaves the track blank, and any null cap leaves the
     * thumb blank.
     */
    data class ScrollArt(
        val groove: Bitmap?,
        val barLeft: Bitmap?,
        val barMid: Bitmap?,
        val barRight: Bitmap?,
    )

    companion object {
        /**
         * Art files used by the slider's groove, thumb and arrow buttons.
         */
        val SCROLL_ART_PATHS: List<String> = listOf(
            PATH_GROOVE,
            PATH_BAR_LEFT,
            PATH_BAR_MID,
            PATH_BAR_RIGHT,
            "scroll1left.bmp",
            "scroll1right.bmp",
        )

        fun loadScrollArtLocal(textures: UiTextureLoader): ScrollArt =
            ScrollArt(
                groove = textures.loadCiLocal(PATH_GROOVE),
                barLeft = textures.loadCiLocal(PATH_BAR_LEFT),
                barMid = textures.loadCiLocal(PATH_BAR_MID),
                barRight = textures.loadCiLocal(PATH_BAR_RIGHT),
            )

        /** Cached counterpart of [loadScrollArtLocal]. */
        fun loadScrollArtFromCache(textures: UiTextureLoader): ScrollArt =
            ScrollArt(
                groove = textures.loadCiLocalFirst(PATH_GROOVE),
                barLeft = textures.loadCiLocalFirst(PATH_BAR_LEFT),
                barMid = textures.loadCiLocalFirst(PATH_BAR_MID),
                barRight = textures.loadCiLocalFirst(PATH_BAR_RIGHT),
            )

        private const val PATH_GROOVE = "scroll1mid.bmp"
        private const val PATH_BAR_LEFT = "scroll1bar_left.bmp"
        private const val PATH_BAR_MID = "scroll1bar_mid.bmp"
        private const val PATH_BAR_RIGHT = "scroll1bar_right.bmp"
        /**
         * Default classic height, which also sizes the arrows and the thumb view.
         */
        private const val BTN_CLASSIC = 13
        /**
         * Must match in placeThumb and progressFromLocalX, or touches and the drawn thumb drift
         * apart.
         */
        private const val THUMB_CLASSIC_W = 12

        private const val MAX = 100
        /**
         * Arrow step; at 98, a right click gives 103, which clamps to 100.
         */
        private const val STEP = 5
    }

    init {
        minimumWidth = scale.px(classicWidth)
        minimumHeight = btnSize

        // The margins keep the groove between the arrows, so it spans width minus two btnSize.
        addView(
            track,
            LayoutParams(LayoutParams.MATCH_PARENT, btnSize).apply {
                gravity = Gravity.CENTER_VERTICAL
                marginStart = btnSize
                marginEnd = btnSize
            },
        )
        addView(leftBtn, LayoutParams(btnSize, btnSize).apply { gravity = Gravity.START })
        addView(rightBtn, LayoutParams(btnSize, btnSize).apply { gravity = Gravity.END })
        addView(thumb, LayoutParams(btnSize, btnSize))

        // Asynchronous, so the views first draw without art until the coroutine applies it.
        loadArt()
        thumb.setOnTouchListener(thumbTouch)
        track.setOnTouchListener(trackTouch)
    }

    fun setProgress(value: Int, notify: Boolean = false) {
        val next = value.coerceIn(0, MAX)
        // An unchanged value returns early. It skips layout and the callback, so repeated moves or
        // arrow clicks at 0 or 100 notify nothing.
        if (progress == next) return
        progress = next
        placeThumb()
        // notify defaults to false, so programmatic updates do not echo back; the touch and arrow
        // paths pass true.
        if (notify) onUserChange(progress)
    }

    fun progress(): Int = progress

    fun reloadArt() {
        leftBtn.reload()
        rightBtn.reload()
        // Four child coroutines load the groove and the three caps independently. They share one
        // ThumbBars, so each refresh passes whatever caps have arrived so far, and the thumb draws
        // nothing until all three are set.
        scope.launch {
            val bars = ThumbBars()

            launch {
                reloadMidTexture()
            }
            launch {
                reloadLeftBar(bars)
            }
            launch {
                reloadMidBar(bars)
            }
            launch {
                reloadRightBar(bars)
            }
        }
    }

    private fun refreshThumb(barLeft: Bitmap?, barMid: Bitmap?, barRight: Bitmap?) {
        thumb.setCaps(barLeft, barMid, barRight)
        placeThumb()
    }

    private suspend fun reloadMidTexture() {
        val bmp = withContext(Dispatchers.IO) { textures.reloadSkinUi(PATH_GROOVE) }
        withContext(Dispatchers.Main) { track.setGroove(bmp) }
    }

    private suspend fun reloadLeftBar(bars: ThumbBars) {
        bars.barLeft = withContext(Dispatchers.IO) { textures.reloadSkinUi(PATH_BAR_LEFT) }
        withContext(Dispatchers.Main) { refreshThumb(bars.barLeft, bars.barMid, bars.barRight) }
    }

    private suspend fun reloadMidBar(bars: ThumbBars) {
        bars.barMid = withContext(Dispatchers.IO) { textures.reloadSkinUi(PATH_BAR_MID) }
        withContext(Dispatchers.Main) { refreshThumb(bars.barLeft, bars.barMid, bars.barRight) }
    }

    private suspend fun reloadRightBar(bars: ThumbBars) {
        bars.barRight = withContext(Dispatchers.IO) { textures.reloadSkinUi(PATH_BAR_RIGHT) }
        withContext(Dispatchers.Main) { refreshThumb(bars.barLeft, bars.barMid, bars.barRight) }
    }

    /** Paint groove/thumb and arrows from local assets. */
    fun applySkinArtLocal() {
        applyScrollArt(loadScrollArtLocal(textures))
        applyArrowArtLocal()
    }

    /** Refresh groove/thumb and arrows from the shared cache. */
    fun applySkinArtFromCache() {
        applyScrollArt(loadScrollArtFromCache(textures))
        applyArrowArtFromCache()
    }

    fun applyScrollArt(art: ScrollArt) {
        track.setGroove(art.groove)
        thumb.setCaps(art.barLeft, art.barMid, art.barRight)
        placeThumb()
    }

    fun applyArrowArtLocal() {
        leftBtn.applyLocalArt()
        rightBtn.applyLocalArt()
    }

    /** Apply arrow art from the shared cache. */
    fun applyArrowArtFromCache() {
        leftBtn.applyCachedArt()
        rightBtn.applyCachedArt()
    }

    private fun loadScrollArtFromCache(): ScrollArt = loadScrollArtFromCache(textures)

    /**
     * fresh is passed through to every loadCi call; init uses the default false.
     */
    private fun loadArt(fresh: Boolean = false) {
        scope.launch {
            val loaded = ScrollArt(
                groove = textures.loadCi(PATH_GROOVE, fresh),
                barLeft = textures.loadCi(PATH_BAR_LEFT, fresh),
                barMid = textures.loadCi(PATH_BAR_MID, fresh),
                barRight = textures.loadCi(PATH_BAR_RIGHT, fresh),
            )
            withContext(Dispatchers.Main) {
                applyScrollArt(loaded)
            }
        }
    }

    private fun nudge(delta: Int) = setProgress(progress + delta, notify = true)

    private fun placeThumb() {
        val w = width
        // Before the first layout the width is 0, so nothing is placed; onLayout calls this again
        // once a size exists.
        if (w <= 0) return
        val btn = btnSize
        val usable = (w - btn - btn).coerceAtLeast(1)
        val tw = scale.px(THUMB_CLASSIC_W)
        val span = (usable - tw).coerceAtLeast(0)
        // Example: w=300, btn=20 and a thumb width of 16 give usable 260 and span 244; at progress
        // 50, 20 + 244*50/100 = 142.
        val thumbArtLeft = btn + span * progress / MAX
        // The thumb view is btn wide with its art centered, so it is shifted left by half the
        // spare width so the art starts at thumbArtLeft. With the numbers above: 114 - 1 = 113.
        val thumbLeft = thumbArtLeft - (btn - tw) / 2
        // Centers the btn-tall thumb view vertically; with a height of 20 and btn 20 it spans 0 to
        // 20.
        val h = (height - btn) / 2
        thumb.layout(thumbLeft, h, thumbLeft + btn, (height + btn) / 2)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Must follow super.onLayout, which would otherwise leave the thumb, which has no gravity,
        // at the top-left corner.
        placeThumb()
    }

    private fun progressFromLocalX(x: Float): Int {
        val btn = btnSize
        val w = width
        val usable = (w - btn - btn).coerceAtLeast(1)
        val tw = scale.px(THUMB_CLASSIC_W)
        val trackRange = (usable - tw).coerceAtLeast(1).toFloat()
        // Measures from the thumb art's centre, so a touch at 150 in the example above gives
        // 150-20-8 = 122, and 122/244*100 = 50.
        val center = x - btn - tw / 2f
        // Touches over the arrows clamp to 0 or trackRange, so they yield 0 or 100.
        val clamped = center.coerceIn(0f, trackRange)
        return ((clamped / trackRange * MAX).toInt()).coerceIn(0, MAX)
    }

    private fun localX(ev: MotionEvent): Float {
        val loc = IntArray(2)
        getLocationOnScreen(loc)
        // Uses raw screen x minus the slider's own screen position, so both listeners get
        // slider-relative x whichever child received the event.
        return ev.rawX - loc[0]
    }

    /** Groove tile repeated along the track at scaled width, stretched to bar height. */
    internal class GrooveTrackView(
        context: Context,
        private val scale: Ep5UiScale,
    ) : View(context) {
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        private val src = Rect()
        private val dst = Rect()
        private var groove: Bitmap? = null

        fun setGroove(tile: Bitmap?) {
            groove = tile
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            val tile = groove ?: return
            val barH = height
            if (barH <= 0 || width <= 0) return

            // Example: width 260 with a tile width of 100 gives tiles at 0, 100 and 200. The last
            // is 60 wide, and because src stays the whole tile it is squeezed, not cropped.
            val dstTileW = scale.px(tile.width).coerceAtLeast(1)
            var x = 0
            while (x < width) {
                val drawW = minOf(dstTileW, width - x)
                src.set(0, 0, tile.width, tile.height)
                dst.set(x, 0, x + drawW, barH)
                canvas.drawBitmap(tile, src, dst, paint)
                x += dstTileW
            }
        }
    }

    /** scroll1bar_* thumb: left cap, mid and right cap drawn side by side, centered in the view. */
    private class ThumbView(
        context: Context,
        private val scale: Ep5UiScale,
    ) : View(context) {
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        private var leftCap: Bitmap? = null
        private var mid: Bitmap? = null
        private var rightCap: Bitmap? = null
        private val src = Rect()
        private val dst = Rect()

        fun setCaps(left: Bitmap?, mid: Bitmap?, right: Bitmap?) {
            leftCap = left
            this.mid = mid
            rightCap = right
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            val L = leftCap ?: return
            val M = mid ?: return
            val R = rightCap ?: return
            val h = height
            if (h <= 0) return

            val leftDstW = scale.px(L.width).coerceAtLeast(1)
            val rightDstW = scale.px(R.width).coerceAtLeast(1)
            val midDstW = scale.px(M.width).coerceAtLeast(1)
            val w = width
            val interior = w - (leftDstW + midDstW + rightDstW)
            // Example: a view 20 wide with pieces 3, 10 and 3 gives interior 4 and a start of 2.
            // If the pieces are wider than the view, drawing starts at 0 and runs past the right
            // edge.
            var x = (interior / 2).coerceAtLeast(0)

            src.set(0, 0, L.width, L.height)
            dst.set(x, 0, x + leftDstW, h)
            canvas.drawBitmap(L, src, dst, paint)
            x += leftDstW

            src.set(0, 0, M.width, M.height)
            dst.set(x, 0, x + midDstW, h)
            canvas.drawBitmap(M, src, dst, paint)
            x += midDstW

            src.set(0, 0, R.width, R.height)
            dst.set(x, 0, x + rightDstW, h)
            canvas.drawBitmap(R, src, dst, paint)
        }
    }
}
