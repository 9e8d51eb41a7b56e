/*
 * Shows an item info window as an overlay: item art, name, a scrolling description and an optional
 * row of card names. Callers either call bind and then showItem for an inventory slot, or call
 * showItemId for a bare item id. Both paths go through applyContent, which fills the text,
 * rebuilds the card row, starts a background art load guarded by a generation counter, and makes
 * the overlay visible. resizeToContent then fixes the window sizes and sets the attached scroll
 * bar from the measured description height. Touches outside the panel pass through, except during
 * a title drag, which sets the shared capturingDrag flag.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.net.InventoryStore
import net.telvetra.client.sprite.ItemInfoRepository

/**
 * Item info window drawn over `collection_bg.bmp`: item art, name, a fixed-size scrolling
 * description and an optional row of card names. Dragged by its title.
 *
 * All classic UI coordinates are multiplied by [scale].
 */
class ItemInfoOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val itemInfo: ItemInfoRepository,
    private val scope: CoroutineScope
) : FrameLayout(context) {

    /**
     * Set by bind; until then showItem records the index but shows nothing.
     */
    private var store: InventoryStore? = null
    /**
     * Slot being shown, or -1 after showItemId or dismiss.
     */
    private var index: Int = -1
    // Counts art loads so only the most recent one is applied.
    private var artGen = 0

    /**
     * Every classic coordinate in this class goes through px, so one scale factor sizes the whole
     * window.
     */
    private val scale = Ep5UiScale.forHud(context)
    private fun px(classic: Int) = scale.px(classic)

    /**
     * Transparent and not clickable, so it covers the overlay area without taking taps.
     */
    private val dim = View(context).apply {
        setBackgroundColor(Color.TRANSPARENT)
        isClickable = false
        isFocusable = false
    }
    private val windowBg = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
        layoutParams = FrameLayout.LayoutParams(px(PANEL_W), px(BG_H)).apply {
            gravity = Gravity.START or Gravity.TOP
        }
    }
    private val collection = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        layoutParams = FrameLayout.LayoutParams(px(COL_W), px(COL_H)).apply {
            leftMargin = px(10); topMargin = px(11)
        }
    }
    private val title = TextView(context).apply {
        setTextColor(Color.BLACK)
        // Uses the 11-px classic size, but never goes below 9 raw pixels on small scales.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11)
            .toFloat().coerceAtLeast(9f))
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
        setShadowLayer(1f, 1f, 1f, Color.WHITE)
        setPadding(px(4), px(6), 0, 0)
        layoutParams = FrameLayout.LayoutParams(px(TITLE_W), px(TITLE_H)).apply {
            leftMargin = px(86); topMargin = px(3)
        }
    }
    // Description text; scrolls inside a fixed-size frame only when it overflows.
    private val desc = TextView(context).apply {
        setTextColor(Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11)
            .toFloat().coerceAtLeast(9f))
        includeFontPadding = false
        // The extra spacing is the gap between the 11-px font and the 18-px classic line pitch,
        // which matches the step given to the scroll bar in init.
        setLineSpacing((px(18) - px(11))
            .toFloat().coerceAtLeast(0f), 1f)
        // Lets the link spans built in applyContent receive taps; the transparent highlight hides
        // the tap flash.
        movementMethod = android.text.method.LinkMovementMethod.getInstance()
        highlightColor = Color.TRANSPARENT
    }
    private val descScroll = ScrollView(context).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        isFillViewport = false
        addView(desc, FrameLayout.LayoutParams(px(DESC_INNER_W), ViewGroup.LayoutParams.WRAP_CONTENT))
        // Don't let parents steal the vertical drag from the inner scroll.
        setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE -> v.parent?.requestDisallowInterceptTouchEvent(true)
            }
            // Returning false leaves the ScrollView's own scrolling intact.
            false
        }
    }
    private val descScrollBar = Ep5OverlayChrome.AttachedScrollBar(context, scale).apply {
        alwaysVisible = false
    }
    private val description = FrameLayout(context).apply {
        // The frame keeps this fixed size; resizeToContent sets the same values again rather than
        // growing it to fit the text.
        layoutParams = FrameLayout.LayoutParams(px(DESC_W), px(DESC_H_MIN)).apply {
            leftMargin = px(100); topMargin = px(DESC_TOP)
        }
        addView(descScroll, FrameLayout.LayoutParams(
            px(DESC_INNER_W), FrameLayout.LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.START or Gravity.TOP
        })
        // The scroll bar sits at the right edge of the frame, inside the space DESC_W leaves
        // beyond DESC_INNER_W (170 - 150 = 20 classic px for a 13-px bar).
        addView(descScrollBar, FrameLayout.LayoutParams(
            px(SCROLL_W), FrameLayout.LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.END or Gravity.TOP
        })
    }
    private var closeOnBmp: Bitmap? = null
    private var closeOffBmp: Bitmap? = null
    private val closeBtn = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
        isClickable = true
        isFocusable = true
        contentDescription = "Close"
        // The click still fires because the touch listener set in init returns false.
        setOnClickListener { dismiss() }
        val closeIcon = px(CLOSE_S)
        // Touch target is at least 44dp; the icon sits in the top-right corner of it.
        val closeSize = maxOf(px(CLOSE_HIT), (resources.displayMetrics.density * 44f).toInt())
        val closeShift = (closeSize - closeIcon).coerceAtLeast(0)
        setPadding(closeShift, 0, 0, closeShift)
        layoutParams = FrameLayout.LayoutParams(closeSize, closeSize).apply {
            gravity = Gravity.END or Gravity.TOP
            topMargin = px(3)
            marginEnd = px(3)
        }
    }
    // Card names shown directly below the window frame.
    private val cardsRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(px(6), px(4), px(6), px(4))
        visibility = View.GONE
    }
    private val container = FrameLayout(context).apply {
        // White backing behind collection_bg.
        setBackgroundColor(Color.WHITE)
        clipChildren = false
        clipToPadding = false
        // Fixed size; resizeToContent resets it to the same values.
        layoutParams = LinearLayout.LayoutParams(px(PANEL_W), px(PANEL_H_MIN))
        addView(windowBg); addView(collection); addView(title); addView(description); addView(closeBtn)
    }
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Clickable so taps on empty panel areas are consumed here and don't reach views behind
        // the overlay.
        isClickable = true
        clipChildren = false
        clipToPadding = false
        addView(container)
        // Card names are optional content: the row starts hidden.
        addView(cardsRow, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = px(3)
        })
    }

    /** Latched when a drag begins on [title] — keeps the gesture going past the panel edge. */
    private var capturingDrag = false

    init {
        // Hidden and not clickable until applyContent shows it; the overlay itself only holds the
        // panel.
        visibility = View.GONE
        isClickable = false
        isFocusable = false
        addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(panel, LayoutParams(px(PANEL_W), LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
        // Order matters: the title drag listener and scroll bar wiring need the views built above.
        enableDrag(title, panel)
        descScrollBar.attach(descScroll, textures, scope)
        descScrollBar.setStepPx(px(18))
        // Swaps to the pressed image on down and back on up or cancel; returns false so the click
        // listener runs.
        closeBtn.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    closeOnBmp?.let { closeBtn.setImageBitmap(it) }
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    closeOffBmp?.let { closeBtn.setImageBitmap(it) }
                }
            }
            false
        }
        // Textures are read on the IO dispatcher and set on the main thread; until this finishes,
        // the background and close button show no image.
        scope.launch(Dispatchers.IO) {
            val bgBmp = textures.load("basic_interface/collection_bg.bmp")
            val closeOff = textures.load("basic_interface/sys_close_off.bmp")
            val closeOn = textures.load("basic_interface/sys_close_on.bmp")
            withContext(Dispatchers.Main) {
                bgBmp?.let { windowBg.setImageBitmap(it) }
                closeOffBmp = closeOff
                closeOnBmp = closeOn
                closeOff?.let { closeBtn.setImageBitmap(it) }
            }
        }
    }

    /**
     * Touches outside [panel] pass through the overlay. Once a title drag has begun, the whole
     * gesture keeps going to the overlay so it can't slip under the window mid-drag.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A hidden overlay reports touches as unhandled so views beneath get them.
        if (visibility != View.VISIBLE) return false
        // The drag flag overrides the hit test, so a drag that moves the finger past the panel
        // edge still reaches the title listener.
        if (!capturingDrag && !touchHitsPanel(ev)) return false
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Cleared before dispatch as a fallback, so the next gesture is hit-tested again.
            capturingDrag = false
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Uses raw screen coordinates against the panel's on-screen bounds, so both are in the same
     * space even after the panel is dragged.
     */
    private fun touchHitsPanel(ev: MotionEvent): Boolean {
        val loc = IntArray(2)
        panel.getLocationOnScreen(loc)
        val x = ev.rawX; val y = ev.rawY
        return x >= loc[0] && x < loc[0] + panel.width &&
            y >= loc[1] && y < loc[1] + panel.height
    }

    fun bind(store: InventoryStore) { this.store = store }

    fun showItem(index: Int) {
        this.index = index
        // The index is kept even when there is no store or the slot is empty, and the window is
        // left as it was.
        val store = store ?: return
        // An empty slot leaves the window unchanged.
        val item = store.get(index) ?: return
        val info = itemInfo.info(item.itemId)
        applyContent(
            name = itemInfo.itemName(item),
            damaged = item.damaged,
            // Unidentified items show their unidentified description.
            lines = if (item.identified) info.description else info.unidentDescription,
            fallbackName = if (item.identified) itemInfo.itemName(item) else "Unidentified item",
            // Card slots are shown only for identified items.
            cardSlots = if (item.identified) info.slotCount.coerceIn(0, 4) else 0,
            cards = item.cards,
            resourceId = item.itemId,
            identified = item.identified
        )
    }

    /** Show info for a bare item definition (RO item-link tap). */
    fun showItemId(itemId: Int, refine: Int = 0, cards: IntArray = IntArray(4)) {
        // Ids of zero or below are ignored without changing the window.
        if (itemId <= 0) return
        index = -1
        val info = itemInfo.info(itemId)
        // Linked items are shown as identified, with the link's refine and cards.
        applyContent(
            name = itemInfo.itemName(itemId, identified = true, refine = refine, cards = cards),
            damaged = false,
            lines = info.description,
            fallbackName = itemInfo.itemName(itemId, identified = true, refine = refine, cards = cards),
            cardSlots = if (cards.any { it > 0 }) info.slotCount.coerceIn(0, 4) else 0,
            cards = cards,
            resourceId = itemId,
            identified = true
        )
    }

    private fun applyContent(
        name: String,
        damaged: Boolean,
        lines: List<String>,
        fallbackName: String,
        cardSlots: Int,
        cards: IntArray,
        resourceId: Int,
        identified: Boolean
    ) {
        // A damaged item gets a red text shadow instead of white.
        title.text = name
        title.setShadowLayer(1f, 1f, 1f, if (damaged) Color.RED else Color.WHITE)
        // With no description lines the fallback name becomes the body text, so the frame is never
        // blank.
        val raw = if (lines.isEmpty()) fallbackName else lines.joinToString("\n")
        // Tapping an item link in the description replaces this window's content through
        // showItemId.
        desc.text = RoMsgFormat.toSpanned(raw, onLink = { link ->
            link.itemId?.let { showItemId(it, link.refine, link.cards) }
        })

        bindCards(cardSlots, cards)

        // Each call takes a new generation; a load started for an earlier item finds artGen
        // changed and drops its result. Example: showing A then B gives generations 1 and 2, so
        // A's late art is discarded.
        val gen = ++artGen
        scope.launch(Dispatchers.IO) {
            // Collection art first, item icon as fallback.
            val artKey = itemInfo.resourceName(resourceId, identified)
            val art = textures.load("collection/$artKey.bmp")
                ?: textures.loadItemIcon(artKey)
            withContext(Dispatchers.Main) {
                if (gen != artGen) return@withContext
                // No art clears the previous item's image instead of leaving it visible.
                if (art != null) collection.setImageBitmap(art) else collection.setImageDrawable(null)
                resizeToContent()
            }
        }

        visibility = View.VISIBLE
        // Brings the close button forward so the other children can't cover its touch area.
        bringToFront(); container.bringChildToFront(closeBtn)
        // Posted so it runs after the new text and visibility have been laid out once.
        post { resizeToContent() }
    }

    /** One name per card slot below the window; empty slots show a dash. No slots hides the row. */
    private fun bindCards(slots: Int, cards: IntArray) {
        // Rows are rebuilt on every call, so old card views never build up.
        cardsRow.removeAllViews()
        if (slots <= 0) {
            cardsRow.visibility = View.GONE
            return
        }
        cardsRow.visibility = View.VISIBLE
        cardsRow.setBackgroundColor(Color.WHITE)
        for (i in 0 until slots) {
            // A cards array shorter than the slot count reads the missing slots as empty.
            val id = cards.getOrNull(i) ?: 0
            val tv = TextView(context).apply {
                text = if (id > 0) itemInfo.displayName(id, identified = true) else "\u2014"  // — empty slot
                setTextColor(if (id > 0) Color.rgb(34, 68, 170) else Color.rgb(170, 170, 170))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, px(10).toFloat())
                setPadding(px(4), px(2), px(4), px(2))
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
            }
            // Zero width with weight 1 splits the row evenly across the slots.
            cardsRow.addView(tv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = if (i < slots - 1) px(4) else 0
            })
        }
    }

    /** Keep the window at its fixed size; only the description frame scrolls. */
    internal fun resizeToContent() {
        // Exact width and unspecified height give the full wrapped text height, which can be
        // taller than the frame.
        desc.measure(
            MeasureSpec.makeMeasureSpec(px(DESC_INNER_W), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        val lines = desc.measuredHeight

        // The panel and frame heights are constants, so long text scrolls instead of growing the
        // window.
        val h = px(PANEL_H_MIN)
        // Height of the description scroll frame.
        val frameH = px(DESC_H_MIN)
        container.layoutParams = (container.layoutParams as LinearLayout.LayoutParams).apply {
            width = px(PANEL_W); height = h
        }
        description.layoutParams = (description.layoutParams as FrameLayout.LayoutParams).apply {
            width = px(DESC_W)
            height = frameH
            leftMargin = px(100)
            topMargin = px(DESC_TOP)
        }
        container.requestLayout()

        // The first sync uses the measured text against the fixed frame height; the nested post
        // repeats it with the real laid-out heights.
        description.post {
            syncScrollBar(lines, frameH)
            // Layout pass must commit before the inner ScrollView's height is accurate.
            descScroll.post { syncScrollBar(desc.measuredHeight, descScroll.height) }
        }
    }

    private fun syncScrollBar(contentH: Int, viewportH: Int) {
        // Description lines step at 18 classic px.
        val lineStep = px(18).coerceAtLeast(1)
        val viewH = viewportH.coerceAtLeast(1)
        val excess = (contentH - viewH).coerceAtLeast(0)
        if (excess > 0) {
            // Rounds up and uses at least 2 lines, so a scrollable text always has more lines than
            // fit.
            val totalLines = ((contentH + lineStep - 1) / lineStep).coerceAtLeast(2)
            val visibleLines = (viewH / lineStep).coerceAtLeast(1)
            descScrollBar.updateGridMetrics(totalLines, visibleLines, lineStep)
        } else {
            // With nothing to scroll the bar gets a single line that fully fits.
            descScrollBar.updateGridMetrics(1, 1, lineStep)
        }
        descScrollBar.sync()
    }

    /**
     * Only hides the window; the content and bitmaps stay until the next show.
     */
    fun dismiss() { visibility = View.GONE; index = -1 }

    private fun enableDrag(handle: View, target: View) {
        // Each handle gets its own start values captured in this listener's closure.
        var dx = 0f; var dy = 0f; var ox = 0f; var oy = 0f; var dragging = false
        handle.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    dx = e.rawX; dy = e.rawY
                    // The drag adds the finger's movement to the translation at touch-down.
                    // Example: down at rawX 100 with translationX 20, then move to rawX 130, gives
                    // translationX 50.
                    ox = target.translationX; oy = target.translationY
                    dragging = true; capturingDrag = true
                    var p = v.parent
                    // Walks every ancestor so no parent, including scrolling ones, takes over the
                    // gesture.
                    while (p != null) { p.requestDisallowInterceptTouchEvent(true); p = p.parent }
                    // Consuming the down event is required to receive the later move and up
                    // events.
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!dragging) return@setOnTouchListener false
                    target.translationX = ox + (e.rawX - dx)
                    target.translationY = oy + (e.rawY - dy)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val wasDragging = dragging
                    // Reports the up as handled only if this listener was tracking a drag.
                    dragging = false; capturingDrag = false; wasDragging
                }
                else -> false
            }
        }
    }

    companion object {
        // ── Classic layout px (× Ep5UiScale) ─────────────────────────
        private const val PANEL_W = 280
        private const val PANEL_H_MIN = 120
        private const val PANEL_H_MAX = 448
        // Item art.
        private const val COL_W = 75;   private const val COL_H = 100
        private const val TITLE_W = 160; private const val TITLE_H = 20
        private const val DESC_INNER_W = 150
        private const val DESC_W = 170
        private const val SCROLL_W = 13
        // Description scroll frame.
        private const val DESC_H_MIN = 75
        /**
         * The frame spans classic y 35 to 110, inside the 120-px panel and background.
         */
        private const val DESC_TOP   = 35
        private const val BG_H = 120
        private const val CHROME_V = 45
        private const val CLOSE_S = 11
        /**
         * Minimum touch size for the close button before the 44dp floor is applied.
         */
        private const val CLOSE_HIT = 28
    }
}
