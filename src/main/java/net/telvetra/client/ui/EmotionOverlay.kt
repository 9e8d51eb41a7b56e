/*
 * Shows the emotion picker list as a modal, paged grid of 6 by 5 cells inside a titled panel over
 * a dimmed backdrop. show() and movePage() both go through refreshGrid(), which clamps the page,
 * updates the page label and the Prev/Next enabled state, and rebuilds every cell. Each filled
 * cell loads its icon on the IO dispatcher and applies it on the main thread only if the overlay
 * is still visible and on the same page. Until then, the cell's text label stays in view. A tap
 * plays the emotion through a debounced callback, and a long press passes its type to
 * onAssignHotkey.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Typeface
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.sprite.EmotionSpriteCache
import net.telvetra.client.sprite.Emotions

class EmotionOverlay(
    context: Context,
    private val sprites: EmotionSpriteCache,
    private val scope: CoroutineScope,
    private val onPlay: (Int) -> Unit,
    private val onAssignHotkey: (Int) -> Unit,
) : FrameLayout(context) {
    /**
     * Zero-based index of the shown page, kept within 0 until pageCount(). It also serves as the
     * generation value that icon loads compare against.
     */
    private var page = 0

    private val dim = View(context).apply {
        setBackgroundColor(0x44000000)
        // The empty listener makes the backdrop clickable, so taps outside the panel are consumed
        // there. They neither reach views behind the overlay nor dismiss it.
        setOnClickListener {}
    }

    private val titleChrome = RoWindowChrome.titleBar(context, "Emotion icon List", PANEL_W, showHelp = false) { dismiss() }

    private val grid = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }

    private val pageLabel = TextView(context).apply {
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(11).toFloat())
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
        gravity = Gravity.CENTER
    }
    private val prevBtn = RoWindowChrome.button(context, "Prev") { movePage(-1) }
    private val nextBtn = RoWindowChrome.button(context, "Next") { movePage(1) }
    private val nav = RoWindowChrome.footer(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        addView(prevBtn, LinearLayout.LayoutParams(css(BTN_W), css(24)))
        addView(pageLabel, LinearLayout.LayoutParams(css(56), css(24)).apply {
            marginStart = css(8)
            marginEnd = css(8)
        })
        addView(nextBtn, LinearLayout.LayoutParams(css(BTN_W), css(24)))
    }

    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        elevation = css(10).toFloat()
        background = RoWindowChrome.panelBackground(css(1))
        isClickable = true
        addView(titleChrome.root)
        addView(grid, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setMargins(css(10), css(6), css(10), css(4))
        })
        addView(nav)
        layoutParams = LayoutParams(css(PANEL_W), LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }
    }

    init {
        visibility = GONE
        isClickable = true
        isFocusable = true
        addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(panel)
        panel.alpha = 1f
    }

    fun toggle() {
        if (visibility == VISIBLE) dismiss() else show()
    }

    fun show() {
        // pageCount() is at least 1, so the range 0..0 stays valid when the list is empty. This
        // also pulls the page back if the list shrank while the overlay was hidden.
        page = page.coerceIn(0, pageCount() - 1)
        visibility = VISIBLE
        bringToFront()
        panel.requestFocus()
        refreshGrid()
    }

    fun dismiss() {
        visibility = GONE
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When hidden, returns false so the touch falls through to views below. When visible,
        // returns true whatever the children did, so nothing underneath receives the event.
        if (visibility != VISIBLE) return false
        super.onTouchEvent(event)
        return true
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (visibility != VISIBLE) return false
        super.dispatchTouchEvent(ev)
        return true
    }

    fun handleBack(): Boolean {
        if (visibility != VISIBLE) return false
        dismiss()
        return true
    }

    private fun movePage(delta: Int) {
        // On page 0 with a delta of -1, next is clamped to 0 and equals page, so the grid is not
        // rebuilt.
        val next = (page + delta).coerceIn(0, pageCount() - 1)
        if (next == page) return
        page = next
        refreshGrid()
    }

    /**
     * Ceiling division: 31 entries give (31 + 29) / 30 = 2 pages. 0 entries give 0, which is
     * raised to 1.
     */
    private fun pageCount(): Int = ((Emotions.pickerList.size + PER_PAGE - 1) / PER_PAGE).coerceAtLeast(1)

    private fun refreshGrid() {
        val menu = Emotions.pickerList
        val pages = pageCount()
        page = page.coerceIn(0, pages - 1)
        val from = page * PER_PAGE
        pageLabel.text = "${page + 1} / $pages"
        RoWindowChrome.setButtonEnabled(context, prevBtn, page > 0)
        RoWindowChrome.setButtonEnabled(context, nextBtn, page < pages - 1)

        // Old cells are dropped and recreated on every refresh, so each cell's icon load and
        // listeners belong to a single build.
        grid.removeAllViews()
        // Captures the page this build is for. An icon load finishing after a page change sees gen
        // != page and leaves the image unset.
        val gen = page
        for (r in 0 until ROWS) {
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            for (c in 0 until COLS) {
                // On page 1, row 2, column 3, the index is 30 + 10 + 3 = 43. Past the end of the
                // list, getOrNull yields null and the cell is left empty.
                val entry = menu.getOrNull(from + r * COLS + c)
                row.addView(makeCell(entry, gen))
            }
            grid.addView(row)
        }
    }

    private fun makeCell(entry: Emotions.Entry?, gen: Int): FrameLayout =
        FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(css(CELL), css(CELL)).apply {
                setMargins(css(2), css(2), css(2), css(2))
            }
            background = RoWindowChrome.slotFrame(context)
            // Empty cells keep only the slot frame and get no click handling.
            if (entry == null) return@apply

            isClickable = true
            setOnClickListener { play(entry.type) }
            setOnLongClickListener {
                onAssignHotkey(entry.type)
                // Returning true consumes the long press, so the tap handler does not also fire.
                true
            }

            val img = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                adjustViewBounds = true
                isClickable = false
                isFocusable = false
            }
            val label = TextView(context).apply {
                text = "/" + entry.command
                setTextColor(0xFF444444.toInt())
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_PX, css(9).toFloat())
                includeFontPadding = false
                maxLines = 1
                isClickable = false
                isFocusable = false
            }
            // The label is added first and the image on top of it. The label stays visible until a
            // bitmap arrives, then it is hidden.
            addView(label, fillLp())
            addView(img, fillLp())

            scope.launch(Dispatchers.IO) {
                // The icon is looked up by actionIndex, while playing and hotkeys use entry.type.
                val bmp = sprites.icon(entry.actionIndex)
                withContext(Dispatchers.Main) {
                    // Ignore the result if the overlay was hidden or paged since loading started.
                    if (this@EmotionOverlay.visibility == VISIBLE && gen == page && bmp != null) {
                        img.setImageBitmap(bmp)
                        label.visibility = GONE
                    }
                }
            }
        }

    private fun play(type: Int) {
        val now = SystemClock.uptimeMillis()
        // uptimeMillis does not jump with wall-clock changes. Taps within 2050 ms of the last
        // accepted play are ignored, and ignored taps do not restart the window.
        if (now - lastPlayAtMs < PLAY_DEBOUNCE_MS) return
        lastPlayAtMs = now
        onPlay(type)
    }

    /**
     * Starts at 0, so the first tap passes once uptime exceeds PLAY_DEBOUNCE_MS.
     */
    private var lastPlayAtMs = 0L

    /**
     * Both the label and the image fill the cell, inset by one css unit on each side.
     */
    private fun fillLp() = LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT,
    ).apply { setMargins(css(1), css(1), css(1), css(1)) }

    private fun css(v: Int) = RoWindowChrome.css(context, v)

    companion object {
        private const val ROWS = 6
        private const val COLS = 5
        private const val CELL = 40
        private const val PANEL_W = 260
        private const val BTN_W = 64
        // 30 cells per page, the divisor in pageCount() and the offset step in refreshGrid().
        private const val PER_PAGE = ROWS * COLS
        private const val PLAY_DEBOUNCE_MS = 2050L
    }
}
