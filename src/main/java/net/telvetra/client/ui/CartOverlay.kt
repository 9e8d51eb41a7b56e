/*
 * Shows a draggable cart window over sibling views: a grid of slot views built from an
 * InventoryStore snapshot, plus a name label, an amount prompt and an optional EP5 skin. bind and
 * show or syncIfNeeded lead to rebuild, which recreates every slot; slot gestures show the name on
 * tap, call onShowItemInfo on long press, or start an ItemDragHelper drag. Drops reach
 * handleCartDrop or handleOverlayDrag, then offerFromInventory and askAmount, and end in the
 * onMoveFromBody or onMoveToBody callbacks. The capturingDrag flag is set by the title, chip and
 * resize handlers and read by dispatchTouchEvent, so a window drag keeps getting moves after the
 * finger leaves the panel. applyEp5Chrome switches layouts once and loads skin art in coroutines
 * that rebuild again when the art arrives.
 */
package net.telvetra.client.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.DragEvent
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.net.InventoryPackets.InvItem
import net.telvetra.client.net.InventoryStore
import net.telvetra.client.sprite.ItemInfoRepository

/**
 * Cart storage window: a grid of cart items with drag to and from the inventory, plus an optional
 * EP5 skin with a resizable grid.
 *
 * Cart uses a **32px classic** grid.
 *
 * Visual: RO gray panel ([RoWindowChrome]), item icons via [ItemInfoRepository] /
 * [UiTextureLoader.bindItemIcon], sub-cell count labels.
 */
class CartOverlay(
    context: Context,
    internal val textures: UiTextureLoader,
    private val itemInfo: ItemInfoRepository,
    private val scope: CoroutineScope,
    private val onMoveToBody: (Int, Int) -> Unit,
    private val onMoveFromBody: (Int, Int) -> Unit,
    private val onClose: () -> Unit = {},
    private val onTryInventoryDrop: (Int, Float, Float) -> Boolean = { _, _, _ -> false },
    private val onAskAmount: ((name: String, max: Int, (Int) -> Unit) -> Unit)? = null,
    private val onShowItemInfo: ((Int) -> Unit)? = null,
) : FrameLayout(context) {

    // Store whose snapshot fills the grid; its revision is compared with lastSeq to decide whether
    // syncIfNeeded rebuilds.
    private var cart: InventoryStore? = null
    // Looked up by offerFromInventory to resolve a dragged inventory index; while null, every
    // inventory drop is rejected.
    private var inventory: InventoryStore? = null
    // Name label added as a child of this overlay and positioned by its margins in
    // showItemFloater; hidden again by hideItemFloater or by a 2.5 s timer.
    private val itemFloater =
        TextView(context).apply {
            visibility = GONE
            setTextColor(Color.WHITE)
            typeface = Typeface.SANS_SERIF
            includeFontPadding = false
            maxLines = 1
            background =
                android.graphics.drawable.GradientDrawable().apply {
                    setColor(0xB3000000.toInt())
                    cornerRadius = css(3).toFloat()
                }
            setPadding(css(4), css(2), css(4), css(2))
            setShadowLayer(1f, 1f, 1f, Color.BLACK)
            elevation = css(24).toFloat()
            isClickable = false
        }
    // -1 means no revision has been recorded, so the next syncIfNeeded after bind rebuilds, unless
    // the store reports -1 itself.
    private var lastSeq = -1
    // When set, offerMoveToInventory refuses cart-to-body moves and the hint names Vending; slot
    // drags still start with a FromCart payload.
    private var vendDragOnly = false
    // The raw values are kept so that refreshCountLabel can redraw the label when the mode changes
    // without a new setCountLabel call.
    private var itemCount = 0
    private var maxCount = 0
    private var weight = 0L
    private var maxWeight = 0L
    private var countText = "Cart"

    // Set only by applyEp5Chrome; nothing here clears it, so the skinned layout stays once
    // applied.
    private var ep5Mode = false
    // Null until applyEp5Chrome runs; every size method falls back to css units while it is null.
    private var ep5HudScale: Ep5UiScale? = null
    // Column and row counts are changed only by the resize grip, within EP5_COLS_MIN..MAX and
    // EP5_ROWS_MIN..MAX.
    private var ep5GridCols = 6
    private var ep5VisibleRows = 4
    // Keeps show() from resetting a position set by placeForVendPair.
    private var vendPairPlaced = false
    // Scroll height override stored by applyScrollHeight; layoutEp5Chrome uses it before the
    // row-based height.
    private var vendPairScrollH: Int? = null
    // True from ACTION_DOWN on a window drag handle or on the resize grip until up or cancel;
    // dispatchTouchEvent then forwards touches that fall outside the panel.
    private var capturingDrag = false
    private var ep5TitleRoot: FrameLayout? = null
    internal var ep5TitleBar: Ep5TitleBar? = null
    // Non-null while the inline amount prompt is attached; dispatchTouchEvent skips its panel hit
    // test for as long as it is set.
    private var qtyPrompt: View? = null
    private var qtyPromptHost: ViewGroup? = null
    // The close button hides the overlay and then calls onClose.
    private val titleChrome: RoWindowChrome.TitleBar =
        RoWindowChrome.titleBar(
            context,
            "Cart",
            widthDp = PANEL_W,
            showClose = true,
            onClose = { visibility = GONE; onClose() },
        )
    private val titleBar = titleChrome.root
    private val titleLabel = titleChrome.title
    // columnCount is set again on every rebuild, because EP5 mode uses ep5GridCols instead of
    // COLS.
    private val grid = GridLayout(context).apply {
        columnCount = COLS
        useDefaultMargins = false
        setPadding(css(4), css(4), css(4), css(4))
    }
    // Classic height is a fixed GRID_H in css units; applyScrollHeight and layoutEp5Chrome replace
    // these layout params later.
    private val scroll = ScrollView(context).apply {
        addView(grid)
        layoutParams = LinearLayout.LayoutParams(-1, css(GRID_H))
        isFillViewport = true
    }
    // Shown only in classic mode with an empty cart; rebuild decides this each time.
    private val hint = TextView(context).apply {
        text = "Tap name · Long-press info · Drag to Inventory"
        setTextColor(Color.DKGRAY)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(10).toFloat())
        gravity = Gravity.CENTER
        setPadding(css(4), css(2), css(4), css(6))
    }

    // The only count display in EP5 mode; classic mode writes the count into the title label
    // instead.
    private val footerCount =
        TextView(context).apply {
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(11).toFloat())
            typeface = Typeface.SANS_SERIF
            includeFontPadding = false
            text = "Num: 0/0 Weight: 0/0"
            visibility = GONE
        }

    internal val ep5FooterBg = Ep5OverlayChrome.HorizontalBarView(context).apply { visibility = GONE }
    internal val ep5ResizeGrip =
        ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            visibility = GONE
        }

    // Stacks the skin bar, the count text and the resize grip in one 27-css-unit row; it stays
    // hidden until applyEp5Chrome.
    private val footer =
        FrameLayout(context).apply {
            visibility = GONE
            addView(ep5FooterBg, LayoutParams(-1, -1))
            addView(
                footerCount,
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    leftMargin = css(10)
                },
            )
            addView(
                ep5ResizeGrip,
                LayoutParams(css(13), css(13), Gravity.BOTTOM or Gravity.END),
            )
        }

    // Null until applyEp5Slot or applySkinArt loads the art; slot backgrounds built before that
    // have no image.
    internal var ep5SlotBg: Drawable? = null

    // The visible window; its on-screen rectangle is the hit area for both touches and drops. It
    // stays centred until placeForVendPair pins it.
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        elevation = css(8).toFloat()
        background = RoWindowChrome.panelBackground(css(1))
        addView(titleBar)
        addView(scroll)
        addView(hint)
        addView(footer, LinearLayout.LayoutParams(-1, css(27)))
        layoutParams = LayoutParams(css(PANEL_W), LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }
    }

    init {
        // The overlay starts hidden; show() or toggle() makes it visible.
        visibility = GONE
        // Window body passes touches through; the panel hit test is in dispatchTouchEvent.
        isClickable = false
        isFocusable = false
        addView(panel)
        addView(itemFloater, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        enableDrag(titleBar, panel)
        // Drops anywhere on the panel, scroll, grid or a slot go to handleCartDrop. It only
        // accepts inventory payloads at drag start, so cart payloads are left to the overlay's own
        // listener below.
        panel.setOnDragListener { _, ev -> handleCartDrop(ev) }
        scroll.setOnDragListener { _, ev -> handleCartDrop(ev) }
        grid.setOnDragListener { _, ev -> handleCartDrop(ev) }
        setOnDragListener { _, ev -> handleOverlayDrag(ev) }
    }

    // A store that is the same instance is ignored. A new store clears lastSeq, and a hidden
    // overlay defers its rebuild to show().
    fun bind(cartStore: InventoryStore?) {
        if (cart === cartStore) return
        cart = cartStore
        lastSeq = -1
        if (visibility == VISIBLE) rebuild()
    }

    // Stored only; nothing is rebuilt, since the inventory is read only when a drop arrives.
    fun bindInventory(inv: InventoryStore?) {
        if (inventory === inv) return
        inventory = inv
    }

    fun setVendDragOnly(enabled: Boolean) {
        vendDragOnly = enabled
        hint.text =
            if (enabled) {
                "Tap name · Long-press info · Drag to Vending"
            } else {
                "Tap name · Long-press info · Drag to Inventory"
            }
    }

    // Integer division by 10 with negatives clamped to 0: weight 4567 and maxWeight 8000 give
    // "Cart 3/100  Wt 456/800" when the count is 3/100.
    fun setCountLabel(
        itemCount: Int,
        maxCount: Int,
        weight: Long,
        maxWeight: Long,
    ) {
        this.itemCount = itemCount
        this.maxCount = maxCount
        this.weight = weight
        this.maxWeight = maxWeight
        countText = "Cart $itemCount/$maxCount  Wt ${(weight / 10).coerceAtLeast(0)}/${(maxWeight / 10).coerceAtLeast(0)}"
        refreshCountLabel()
    }

    // In classic mode the title label is overwritten with countText, and countText is only
    // recomputed by setCountLabel. In EP5 mode the footer gets a differently worded string built
    // from the same fields.
    private fun refreshCountLabel() {
        val wU = (weight / 10).coerceAtLeast(0)
        val wMax = (maxWeight / 10).coerceAtLeast(0)
        if (ep5Mode) {
            footerCount.text = "Num: $itemCount/$maxCount Weight: $wU/$wMax"
        } else {
            titleLabel.text = countText
        }
    }

    // Any position not pinned by placeForVendPair is reset to centred, so a title-bar drag from
    // the last session is lost. rebuild also records the current revision.
    fun show() {
        visibility = VISIBLE
        hideItemFloater()
        if (!vendPairPlaced) clearVendPairPlacement()
        rebuild()
        bringToFront()
    }

    /** Pins the panel at [left]/[top] for the vending pair layout. */
    fun placeForVendPair(left: Int, top: Int, scrollHeightPx: Int?) {
        // The flag is set before layout so that a later show() keeps this position.
        vendPairPlaced = true
        // Translation is cleared because a title-bar drag may have offset the panel, and the
        // margins below are meant as its exact position.
        panel.translationX = 0f
        panel.translationY = 0f
        applyScrollHeight(scrollHeightPx)
        // If the panel's params are not FrameLayout params, fresh ones at the current panel width
        // are built.
        val lp = panel.layoutParams as? LayoutParams ?: LayoutParams(panelWidthPx(), LayoutParams.WRAP_CONTENT)
        lp.width = panelWidthPx()
        lp.height = LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.TOP or Gravity.START
        // Negative coordinates clamp to 0, so the panel cannot be pinned off the parent's top or
        // left edge.
        lp.leftMargin = left.coerceAtLeast(0)
        lp.topMargin = top.coerceAtLeast(0)
        panel.layoutParams = lp
        requestLayout()
    }

    // Undoes placeForVendPair: translation cleared, scroll height back to the default, and the
    // panel centred at its mode's width.
    fun clearVendPairPlacement() {
        vendPairPlaced = false
        vendPairScrollH = null
        panel.translationX = 0f
        panel.translationY = 0f
        applyScrollHeight(null)
        (panel.layoutParams as? LayoutParams)?.let { p ->
            p.gravity = Gravity.CENTER
            p.leftMargin = 0
            p.topMargin = 0
            p.width = panelWidthPx()
            panel.layoutParams = p
        }
    }

    // EP5 width follows the column count: 6 columns give 6*32+8 = 200 unscaled px before
    // ep5HudScale.px.
    fun panelWidthPx(): Int =
        if (ep5Mode) {
            ep5HudScale?.px(ep5PanelWidthClassic(ep5GridCols)) ?: css(PANEL_W)
        } else {
            css(PANEL_W)
        }

    // The title and footer heights are added without the scroll area: classic is css(30)+css(20),
    // EP5 is px(17)+px(27).
    fun panelChromeHeightPx(): Int {
        val titleH = if (ep5Mode) ep5HudScale?.px(17) ?: css(30) else css(30)
        val footerH = if (ep5Mode) ep5HudScale?.px(EP5_FOOTER_H) ?: css(27) else css(20)
        return titleH + footerH
    }

    // EP5 height is one scaled 32 px cell per visible row plus 8 px padding; the default 4 rows
    // give px(32)*4+px(8), with 128+8 = 136 before scaling.
    fun defaultScrollHeightPx(): Int =
        if (ep5Mode) {
            ep5HudScale?.let { scale -> scale.px(32) * ep5VisibleRows + scale.px(8) } ?: css(GRID_H)
        } else {
            css(GRID_H)
        }

    // The passed height is also stored in vendPairScrollH, so a null argument clears the override
    // and later layoutEp5Chrome calls use the row-based height.
    private fun applyScrollHeight(scrollHeightPx: Int?) {
        vendPairScrollH = scrollHeightPx
        val h = scrollHeightPx ?: defaultScrollHeightPx()
        scroll.layoutParams = LinearLayout.LayoutParams(-1, h)
    }

    // Hiding closes any open amount prompt and name label first, so neither outlives the window.
    fun toggle() {
        if (visibility == VISIBLE) {
            hideQtyPrompt()
            hideItemFloater()
            visibility = GONE
            onClose()
        } else {
            show()
        }
    }

    /** @return true if consumed. */
    fun handleBack(): Boolean {
        // Returns false while hidden so the caller can handle back itself.
        if (visibility != VISIBLE) return false
        hideQtyPrompt()
        hideItemFloater()
        visibility = GONE
        onClose()
        return true
    }

    /** Rebuilds when the cart revision changes. */
    fun syncIfNeeded() {
        // Hidden windows and missing stores are skipped; repeated calls with an unchanged revision
        // do nothing.
        if (visibility != VISIBLE) return
        val c = cart ?: return
        val seq = c.revision()
        if (seq == lastSeq) return
        lastSeq = seq
        rebuild()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning false while hidden or outside the panel leaves the touch to views behind this
        // overlay.
        if (visibility != VISIBLE) return false
        // While a prompt is open, every touch is dispatched to children without the panel hit
        // test.
        if (qtyPrompt != null) {
            return super.dispatchTouchEvent(ev)
        }
        // capturingDrag keeps delivering a title-bar or resize drag after the finger leaves the
        // panel; without it the move would be dropped mid-drag.
        if (!capturingDrag && !touchHitsPanel(ev)) {
            return false
        }
        // A gesture that ends on the window raises it above its siblings, and it also ends any
        // capture.
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            capturingDrag = false
            focusWindowIfNeeded()
        }
        return super.dispatchTouchEvent(ev)
    }

    /** Brings this window to the front of its parent (click-to-front). */
    private fun focusWindowIfNeeded() {
        // bringToFront is skipped when this overlay is already the parent's last child.
        val parent = parent as? ViewGroup ?: return
        val topIdx = parent.childCount - 1
        if (parent.indexOfChild(this) == topIdx) return
        bringToFront()
    }

    // Compares raw screen coordinates with the panel's on-screen rectangle, which includes its
    // translation; the right and bottom edges are exclusive.
    private fun touchHitsPanel(ev: MotionEvent): Boolean {
        val pos = IntArray(2)
        panel.getLocationOnScreen(pos)
        return ev.rawX >= pos[0] &&
            ev.rawX < pos[0] + panel.width &&
            ev.rawY >= pos[1] &&
            ev.rawY < pos[1] + panel.height
    }

    /** True when [rawX]/[rawY] are over the visible cart panel. */
    fun containsScreenPoint(rawX: Float, rawY: Float): Boolean {
        if (visibility != VISIBLE) return false
        val pos = IntArray(2)
        panel.getLocationOnScreen(pos)
        return rawX >= pos[0] &&
            rawX < pos[0] + panel.width &&
            rawY >= pos[1] &&
            rawY < pos[1] + panel.height
    }

    /** Inventory slot released over cart — body → cart. */
    fun offerFromInventory(index: Int): Boolean {
        if (visibility != VISIBLE) return false
        val store = inventory ?: return false
        val item = store.get(index) ?: return false
        if (item.equipped) {
            toast("Cannot move equipped items")
            return false
        }
        promptMoveFromBody(item)
        return true
    }

    /** Cart → body, asking for the amount when the slot holds more than one. */
    fun offerMoveToInventory(index: Int): Boolean {
        if (visibility != VISIBLE || vendDragOnly) return false
        val item = cart?.get(index) ?: return false
        if (item.amount <= 1) {
            onMoveToBody(item.index, 1)
        } else {
            askAmount(itemInfo.itemName(item), item.amount) { qty ->
                onMoveToBody(item.index, qty)
            }
        }
        return true
    }

    // Every cell view is thrown away and recreated, so gesture closures and icons always match the
    // current snapshot. Items are placed by list position i, not by item.index, and items beyond
    // totalCells are not shown.
    internal fun rebuild() {
        cart?.let { lastSeq = it.revision() }
        refreshCountLabel()
        grid.removeAllViews()
        val cols = if (ep5Mode) ep5GridCols else COLS
        grid.columnCount = cols
        // EP5 cells are one scaled 32 px slot; classic cells are CELL in css units.
        val cell = if (ep5Mode) ep5HudScale?.px(32) ?: css(CELL) else css(CELL)
        // EP5 cells have no margin, so the slot art tiles edge to edge; classic cells have css(2)
        // on each side.
        val margin = if (ep5Mode) ep5HudScale?.px(0) ?: 0 else css(2)
        // Classic mode always has 100 cells in 7 columns, which gives 15 rows with 2 cells in the
        // last. EP5 mode uses at least 100 cells, so 8 columns by 6 rows (48) still yields 100.
        val totalCells =
            if (ep5Mode) {
                maxOf(MAX_SLOTS, ep5VisibleRows * cols)
            } else {
                MAX_SLOTS
            }
        // A null cart gives an empty list, and the grid is filled with empty slots only.
        val items = cart?.snapshot().orEmpty()

        for (i in 0 until totalCells) {
            val row = i / cols
            val col = i % cols
            val slot = items.getOrNull(i)
            val slotViewRaw: View =
                if (slot != null) {
                    itemSlot(slot, cell)
                } else {
                    emptySlot(cell)
                }
            val lp = GridLayout.LayoutParams().apply {
                width = cell
                height = cell
                rowSpec = GridLayout.spec(row)
                columnSpec = GridLayout.spec(col)
                setMargins(margin, margin, margin, margin)
            }
            grid.addView(slotViewRaw, lp)
        }
        hint.visibility = if (!ep5Mode && items.isEmpty()) VISIBLE else GONE
    }

    // Reads ep5SlotBg as it is at build time, so new art appears only after the next rebuild.
    private fun ep5SlotBackground(cell: Int): View =
        ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            setImageDrawable(ep5SlotBg)
            layoutParams = LayoutParams(cell, cell)
            isClickable = false
            isFocusable = false
        }

    // Empty cells get their own drop listener, so an inventory item can be dropped on any free
    // cell.
    private fun emptySlot(cell: Int): View =
        if (ep5Mode) {
            FrameLayout(context).apply {
                layoutParams = LayoutParams(cell, cell)
                addView(ep5SlotBackground(cell))
                setOnDragListener { _, ev -> handleCartDrop(ev) }
            }
        } else {
            val slotView =
                View(context).apply {
                    background = RoWindowChrome.slotOval(css(1))
                }
            FrameLayout(context).apply {
                layoutParams = LayoutParams(cell, cell)
                val inset = css(2)
                // The oval spans the cell minus css(2) on each side and 55% of its height: a
                // 32-unit cell gives (32*0.55).toInt() = 17 in css-scaled pixels.
                val ovalH = (cell * 0.55f).toInt()
                addView(
                    slotView,
                    LayoutParams(cell - inset * 2, ovalH).apply {
                        gravity = Gravity.CENTER
                    },
                )
                setOnDragListener { _, ev -> handleCartDrop(ev) }
            }
        }

    // Layers the slot background, a centred 24 px icon and a count pinned to the bottom-end
    // corner. Gestures are installed on the returned frame.
    private fun itemSlot(item: InvItem, cell: Int): View {
        val slotViewRaw: View?
        if (!ep5Mode) {
            slotViewRaw =
                View(context).apply {
                    background = RoWindowChrome.slotOval(css(1))
                }
        } else {
            slotViewRaw = null
        }
        val icon =
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
        val countTv =
            TextView(context).apply {
                // Negative amounts display as 0, and a count of 1 is still drawn.
                text = item.amount.coerceAtLeast(0).toString()
                setTextColor(Color.BLACK)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, css(10).toFloat())
                typeface = Typeface.SANS_SERIF
                includeFontPadding = false
                gravity = Gravity.END or Gravity.BOTTOM
                setShadowLayer(1f, -1f, -1f, Color.WHITE)
            }
        return FrameLayout(context).apply {
            isClickable = true
            isFocusable = true
            setOnDragListener { _, ev -> handleCartDrop(ev) }
            installItemGestures(this, item)
            if (ep5Mode) {
                addView(ep5SlotBackground(cell))
            } else {
                val inset = css(2)
                val ovalH = (cell * 0.55f).toInt()
                addView(
                    slotViewRaw!!,
                    LayoutParams(cell - inset * 2, ovalH).apply {
                        gravity = Gravity.CENTER
                    },
                )
            }
            val iconPx = (if (ep5Mode) ep5HudScale?.px(24) else null) ?: css(24)
            addView(
                icon,
                LayoutParams(iconPx, iconPx).apply {
                    gravity = Gravity.CENTER
                },
            )
            addView(
                countTv,
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                    setMargins(0, 0, css(1), css(1))
                },
            )
            // The icon is filled when the bitmap arrives; a null bitmap leaves a light-gray square
            // as the placeholder.
            textures.bindItemIcon(scope, itemInfo.resourceName(item.itemId, item.identified)) { bmp ->
                if (bmp != null) {
                    icon.setImageBitmap(bmp)
                    icon.setBackgroundColor(Color.TRANSPARENT)
                } else {
                    icon.setBackgroundColor(Color.LTGRAY)
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun installItemGestures(slot: View, item: InvItem) {
        // The threshold is 1.5 times the system touch slop, so a system slop of 24 px needs more
        // than 36 px of movement before a drag starts.
        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop * 3 / 2
        val longMs = ViewConfiguration.getLongPressTimeout().toLong()
        var downX = 0f
        var downY = 0f
        // The flags are boxed because the click listener, the long press and the touch handler
        // share them.
        val dragging = Ref.BooleanRef()
        val longFired = Ref.BooleanRef()
        // A long press is ignored once a drag has begun or when no info callback exists; otherwise
        // it marks longFired so that the following ACTION_UP does not count as a tap.
        val longPress =
            Runnable {
                if (dragging.element || onShowItemInfo == null) return@Runnable
                longFired.element = true
                hideItemFloater()
                onShowItemInfo?.invoke(item.index)
            }

        // The click listener receives the same boxed flags, so it sees the state that the touch
        // handler set.
        slot.setOnClickListener(CartOverlayClickListener(dragging, longFired, this, item, slot))

        slot.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                // Returning true on down is what makes the later move and up events arrive here.
                // Both flags are reset for the new gesture.
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX
                    downY = ev.rawY
                    dragging.element = false
                    longFired.element = false
                    if (onShowItemInfo != null) {
                        slot.removeCallbacks(longPress)
                        slot.postDelayed(longPress, longMs)
                    }
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!dragging.element && !longFired.element) {
                        val dx = ev.rawX - downX
                        val dy = ev.rawY - downY
                        // Squared distances are compared to avoid a square root; once past the
                        // slop, a system drag with a FromCart payload starts and ancestors such as
                        // the ScrollView are told not to intercept.
                        if (dx * dx + dy * dy > touchSlop * touchSlop) {
                            dragging.element = true
                            slot.removeCallbacks(longPress)
                            hideItemFloater()
                            disallowParentIntercept(v)
                            ItemDragHelper.startDrag(v, ItemDragHelper.Payload.FromCart(item.index), v)
                        }
                    }
                    dragging.element
                }
                // performClick runs only for a plain tap. longFired is left set until the next
                // ACTION_DOWN clears it.
                MotionEvent.ACTION_UP -> {
                    slot.removeCallbacks(longPress)
                    val wasDrag = dragging.element
                    val wasLong = longFired.element
                    dragging.element = false
                    if (!wasDrag && !wasLong) v.performClick()
                    wasDrag || wasLong
                }
                // A cancel clears both flags and reports whether the gesture had turned into a
                // drag or long press.
                MotionEvent.ACTION_CANCEL -> {
                    slot.removeCallbacks(longPress)
                    val wasDrag = dragging.element || longFired.element
                    dragging.element = false
                    longFired.element = false
                    wasDrag
                }
                else -> false
            }
        }
    }

    // Runs the auto-hide on the main looper; the same runnable instance is removed before every
    // post, so only one timer is pending.
    private val floaterHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private val hideItemFloaterRunnable = Runnable { hideItemFloater() }

    // Sizes are applied again on every show before the text is set. The label is measured with
    // unspecified specs to get its size before layout, so its position can be clamped inside this
    // overlay.
    private fun showItemFloater(item: InvItem, anchor: View) {
        itemFloater.setTextSize(TypedValue.COMPLEX_UNIT_PX, css(11).toFloat())
        itemFloater.setPadding(css(4), css(2), css(4), css(2))
        (itemFloater.background as? android.graphics.drawable.GradientDrawable)?.cornerRadius =
            css(3).toFloat()
        itemFloater.text = itemInfo.itemName(item)
        itemFloater.setTextColor(if (item.identified) Color.WHITE else 0xFFAAAAAA.toInt())
        itemFloater.visibility = VISIBLE
        bringChildToFront(itemFloater)
        itemFloater.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val anchorPos = IntArray(2)
        anchor.getLocationInWindow(anchorPos)
        val selfPos = IntArray(2)
        getLocationInWindow(selfPos)
        // Placed css(28) to the right of the anchor's top-left. If the anchor sits at x 100 in an
        // overlay at 0, that is 128; with an overlay width of 400 and a 300 px label, the limit is
        // 100, so the margin becomes 100.
        val x = anchorPos[0] - selfPos[0] + css(28)
        val y = anchorPos[1] - selfPos[1]
        val maxX = (width - itemFloater.measuredWidth).coerceAtLeast(0)
        val maxY = (height - itemFloater.measuredHeight).coerceAtLeast(0)
        val lp = itemFloater.layoutParams as LayoutParams
        lp.leftMargin = x.coerceIn(0, maxX)
        lp.topMargin = y.coerceIn(0, maxY)
        itemFloater.requestLayout()
        floaterHandler.removeCallbacks(hideItemFloaterRunnable)
        // Each show restarts the 2.5 s hide timer.
        floaterHandler.postDelayed(hideItemFloaterRunnable, 2500L)
    }

    private fun hideItemFloater() {
        floaterHandler.removeCallbacks(hideItemFloaterRunnable)
        itemFloater.visibility = GONE
    }

    // Returning true at drag start for inventory payloads only is what lets these views receive
    // the drop. The drop result is the result of offerFromInventory.
    private fun handleCartDrop(ev: DragEvent): Boolean {
        return when (ev.action) {
            DragEvent.ACTION_DRAG_STARTED ->
                ItemDragHelper.parse(ev) is ItemDragHelper.Payload.FromInventory
            DragEvent.ACTION_DRAG_ENTERED,
            DragEvent.ACTION_DRAG_EXITED,
            DragEvent.ACTION_DRAG_LOCATION,
            DragEvent.ACTION_DRAG_ENDED,
            -> true
            DragEvent.ACTION_DROP -> {
                val src = ItemDragHelper.parse(ev) as? ItemDragHelper.Payload.FromInventory ?: return false
                offerFromInventory(src.index)
            }
            else -> false
        }
    }

    /**
     * Container-level drag listener. Accepts inventory and cart drags; on
     * [DragEvent.ACTION_DROP] the event point ([DragEvent.getX]/[DragEvent.getY], local to this
     * container) is converted to screen coordinates via the container's on-screen location.
     * Inventory items dropped over the panel ([containsScreenPoint]) move into the cart; cart
     * items dropped outside the panel are handed to [onTryInventoryDrop].
     */
    private fun handleOverlayDrag(ev: DragEvent): Boolean =
        when (ev.action) {
            // Unlike the panel listeners, this one accepts cart payloads too, so a cart item
            // released off the panel still reaches it.
            DragEvent.ACTION_DRAG_STARTED -> {
                val p = ItemDragHelper.parse(ev)
                p is ItemDragHelper.Payload.FromInventory || p is ItemDragHelper.Payload.FromCart
            }
            DragEvent.ACTION_DRAG_ENTERED,
            DragEvent.ACTION_DRAG_EXITED,
            DragEvent.ACTION_DRAG_LOCATION,
            DragEvent.ACTION_DRAG_ENDED,
            -> true
            DragEvent.ACTION_DROP -> {
                when (val p = ItemDragHelper.parse(ev)) {
                    is ItemDragHelper.Payload.FromInventory -> {
                        // ev.x and ev.y are local to this overlay, so adding its screen position
                        // gives raw coordinates for containsScreenPoint.
                        val cLoc = IntArray(2).also { getLocationOnScreen(it) }
                        if (containsScreenPoint(cLoc[0] + ev.x, cLoc[1] + ev.y)) {
                            offerFromInventory(p.index)
                        } else {
                            false
                        }
                    }
                    is ItemDragHelper.Payload.FromCart -> {
                        val cLoc = IntArray(2).also { getLocationOnScreen(it) }
                        val rx = cLoc[0] + ev.x
                        val ry = cLoc[1] + ev.y
                        // A cart item released over its own panel is not moved and the drop
                        // reports false.
                        if (containsScreenPoint(rx, ry)) false
                        else onTryInventoryDrop(p.index, rx, ry)
                    }
                    else -> false
                }
            }
            else -> false
        }

    // Stacks of one or less move one item at once; larger stacks go through askAmount.
    private fun promptMoveFromBody(item: InvItem) {
        if (item.amount <= 1) {
            onMoveFromBody(item.index, 1)
            return
        }
        askAmount(itemInfo.itemName(item), item.amount) { qty ->
            onMoveFromBody(item.index, qty)
        }
    }

    // An external prompt supplied by the caller wins; the inline chip is the fallback.
    private fun askAmount(name: String, max: Int, onOk: (Int) -> Unit) {
        val prompt = onAskAmount
        if (prompt != null) {
            prompt(name, max, onOk)
        } else {
            showQtyPrompt(name, max, onOk)
        }
    }

    /** Inline RO-style quantity chip (stackable amounts). */
    private fun showQtyPrompt(name: String, max: Int, onOk: (Int) -> Unit) {
        // Any earlier prompt is removed first, so at most one is attached.
        hideQtyPrompt()
        val title =
            TextView(context).apply {
                text = name
                setTextColor(Color.BLACK)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
                typeface = Typeface.SANS_SERIF
                includeFontPadding = false
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
            }
        val qty =
            EditText(context).apply {
                imeOptions = EditorInfo.IME_ACTION_DONE
                setText(max.toString())
                setTextColor(Color.BLACK)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, css(14).toFloat())
                setPadding(css(8), css(4), css(8), css(4))
                minWidth = css(56)
                background =
                    android.graphics.drawable.GradientDrawable().apply {
                        setColor(0xFFEEEEEE.toInt())
                        setStroke(css(1), 0xFFAAAAAA.toInt())
                    }
                gravity = Gravity.CENTER
                isSingleLine = true
                ZenyFormat.polishNumberField(this)
            }
        val okBtn =
            TextView(context).apply {
                text = "OK"
                setTextColor(Color.BLACK)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
                gravity = Gravity.CENTER
                setPadding(css(14), css(6), css(14), css(6))
                background =
                    android.graphics.drawable.GradientDrawable().apply {
                        setColor(0xFFE8E8E8.toInt())
                        setStroke(css(1), 0xFF888888.toInt())
                        cornerRadius = css(4).toFloat()
                    }
                isClickable = true
            }
        val chip =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(css(10), css(8), css(10), css(8))
                background =
                    android.graphics.drawable.GradientDrawable().apply {
                        setColor(Color.WHITE)
                        setStroke(css(1), 0xFF666666.toInt())
                        cornerRadius = css(4).toFloat()
                    }
                elevation = css(12).toFloat()
            }
        chip.addView(title, LinearLayout.LayoutParams(-1, -2))
        val row =
            LinearLayout(chip.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
        row.addView(qty, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(okBtn, LinearLayout.LayoutParams(-2, -2).apply { marginStart = css(8) })
        chip.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = css(6) })

        fun confirm() {
            val n = qty.text?.toString()?.trim()?.toIntOrNull()
            if (n == null || n < 1) {
                toast("Enter 1–$max")
                return
            }
            hideKeyboard(qty)
            hideQtyPrompt()
            // The prompt is removed before onOk runs, so the callback can open another prompt
            // without it being removed straight away.
            onOk(n.coerceAtMost(max))
        }
        okBtn.setOnClickListener { confirm() }
        qty.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) {
                confirm()
                true
            } else {
                false
            }
        }

        val chipLp = LayoutParams(css(220), LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            topMargin = css(96)
        }
        // The scrim is clickable so that touches do not reach views behind it; tapping it
        // dismisses the prompt without calling onOk.
        val modal = FrameLayout(context).apply {
            isClickable = true
            setBackgroundColor(0x99000000.toInt())
            elevation = css(50).toFloat()
            setOnClickListener {
                hideKeyboard(qty)
                hideQtyPrompt()
            }
            addView(chip, chipLp)
        }
        // Both the title and the empty chip area drag the chip; with ignoreChildren, presses on
        // the field or OK button are left to them.
        enableDrag(title, chip)
        enableDrag(chip, chip, ignoreChildren = true)
        qtyPrompt = modal
        // The prompt is hosted in this overlay's parent when there is one, so it covers sibling
        // windows as well; otherwise it is hosted in this overlay.
        val host = parent as? ViewGroup ?: this
        qtyPromptHost = host
        host.addView(modal, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        modal.bringToFront()
        // Focus and keyboard wait until after the modal is attached. The identity check skips this
        // if the prompt was dismissed or replaced in the meantime.
        modal.post {
            if (qtyPrompt !== modal) return@post
            modal.bringToFront()
            qty.requestFocus()
            qty.selectAll()
            inputMethodManager()?.showSoftInput(qty, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun inputMethodManager(): InputMethodManager? =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    private fun hideKeyboard(field: EditText) {
        inputMethodManager()?.hideSoftInputFromWindow(field.windowToken, 0)
    }

    // Removes the modal from whichever parent holds it and clears both references; calling it with
    // no prompt open only resets the fields and elevation.
    private fun hideQtyPrompt() {
        qtyPrompt?.let { prompt ->
            (prompt.parent as? ViewGroup)?.removeView(prompt)
        }
        qtyPrompt = null
        qtyPromptHost = null
        elevation = 0f
    }

    // Moves target by translation, relative to where the finger went down. A down on an
    // interactive descendant returns false so that view handles it. capturingDrag is set so
    // dispatchTouchEvent keeps forwarding moves outside the panel.
    private fun enableDrag(handle: View, target: View, ignoreChildren: Boolean = false) {
        var downX = 0f
        var downY = 0f
        var startTx = 0f
        var startTy = 0f
        var dragging = false
        handle.setOnTouchListener { v, ev ->
            if (ignoreChildren && ev.actionMasked == MotionEvent.ACTION_DOWN) {
                if (touchHitsInteractiveChild(v, ev.x, ev.y)) return@setOnTouchListener false
            }
            if (!ignoreChildren && ev.actionMasked == MotionEvent.ACTION_DOWN) {
                if (touchHitsInteractiveChild(v, ev.x, ev.y)) return@setOnTouchListener false
            }
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX
                    downY = ev.rawY
                    startTx = target.translationX
                    startTy = target.translationY
                    dragging = true
                    capturingDrag = true
                    disallowParentIntercept(v)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!dragging) return@setOnTouchListener false
                    disallowParentIntercept(v)
                    // New translation is the start translation plus the finger's travel: 10 px at
                    // down plus 50 px of movement gives 60, before clamping.
                    target.translationX = startTx + (ev.rawX - downX)
                    target.translationY = startTy + (ev.rawY - downY)
                    clampToParent(target)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val was = dragging
                    dragging = false
                    capturingDrag = false
                    was
                }
                else -> false
            }
        }
    }

    // Walks visible descendants depth first, converting the point to each child's local
    // coordinates by subtracting left and top; a child counts as interactive if it is an EditText,
    // clickable or focusable.
    private fun touchHitsInteractiveChild(parent: View, x: Float, y: Float): Boolean {
        if (parent !is ViewGroup) return false
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!child.isShown) continue
            if (x < child.left || x >= child.right || y < child.top || y >= child.bottom) continue
            if (child is EditText || child.isClickable || child.isFocusable) return true
            if (child is ViewGroup && touchHitsInteractiveChild(child, x - child.left, y - child.top)) {
                return true
            }
        }
        return false
    }

    // Every ancestor, not only the direct parent, is asked not to intercept, so no enclosing
    // scroll container can steal the gesture.
    private fun disallowParentIntercept(v: View) {
        var p = v.parent
        while (p != null) {
            p.requestDisallowInterceptTouchEvent(true)
            p = p.parent
        }
    }

    // Keeps at least css(40) of the target inside its parent on each side. With a parent width of
    // 1000 the limit is 960, so a left edge at 980 pulls translationX back by 20. Unmeasured views
    // are skipped.
    private fun clampToParent(target: View) {
        val parent = target.parent as? View ?: return
        if (parent.width == 0 || parent.height == 0 || target.width == 0) return
        val margin = css(40).toFloat()
        val left = target.left + target.translationX
        val top = target.top + target.translationY
        val right = left + target.width
        val bottom = top + target.height
        var tx = target.translationX
        var ty = target.translationY
        if (right < margin) tx += (margin - right)
        if (left > parent.width - margin) tx -= left - (parent.width - margin)
        if (bottom < margin) ty += (margin - bottom)
        if (top > parent.height - margin) ty -= top - (parent.height - margin)
        target.translationX = tx
        target.translationY = ty
    }

    private fun toast(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

    // All classic sizes go through RoWindowChrome.css with this view's context.
    private fun css(v: Int): Int = RoWindowChrome.css(context, v)

    // A second call only changes the title. The first call switches to EP5 mode: default grid
    // size, skinned title and footer, and a layout pass before the rebuild so cells use the scaled
    // size. Grip and slot art load in separate coroutines after the first rebuild.
    fun applyEp5Chrome(textures: UiTextureLoader, scope: CoroutineScope, title: String = "Cart Items") {
        if (ep5Mode) {
            ep5TitleBar?.setTitle(title)
            return
        }
        ep5Mode = true
        ep5GridCols = EP5_COLS_DEFAULT
        ep5VisibleRows = EP5_ROWS_DEFAULT
        val sc = Ep5UiScale.forHud(context)
        ep5HudScale = sc
        hint.visibility = GONE
        footer.visibility = VISIBLE
        footerCount.visibility = VISIBLE
        ep5FooterBg.visibility = VISIBLE
        ep5ResizeGrip.visibility = VISIBLE
        scroll.apply {
            background =
                android.graphics.drawable.GradientDrawable().apply {
                    setColor(Color.WHITE)
                    setStroke(sc.px(1), 0xFFCCCCCC.toInt())
                }
            isFillViewport = false
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        }
        grid.setPadding(sc.px(4), sc.px(4), sc.px(4), sc.px(4))
        ep5TitleBar =
            Ep5OverlayChrome.makeEp5Title(
                context,
                textures,
                scope,
                sc,
                title,
                onClose = {
                    visibility = GONE
                    onClose()
                },
                classicWidth = ep5PanelWidthClassic(ep5GridCols),
            )
        ep5TitleRoot = ep5TitleBar!!.root
        // The skinned title replaces the classic bar in the panel and gets its own drag handler;
        // ignoreChildren keeps its close button tappable.
        Ep5OverlayChrome.replaceTitleBar(panel, titleBar, ep5TitleBar!!.root)
        enableDrag(ep5TitleBar!!.root, panel, ignoreChildren = true)
        panel.apply {
            // The gray panel background is dropped; the title, scroll and footer draw the skin.
            background = null
            elevation = sc.px(8).toFloat()
        }
        Ep5OverlayChrome.installHorizontalBar(
            textures,
            scope,
            ep5FooterBg,
            sc,
            "basic_interface/btnbar_mid2.bmp",
            EP5_FOOTER_H,
        )
        footer.apply {
            background = null
            setBackgroundColor(Color.TRANSPARENT)
        }
        footerCount.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sc.sp(11))
            setTextColor(Color.BLACK)
        }
        layoutEp5Chrome()
        installEp5Resize(sc)
        refreshCountLabel()
        rebuild()
        // Resize grip art.
        scope.launch { applyEp5ChromeGrip(textures, sc) }
        // Slot background art; slots pick it up on the next rebuild.
        scope.launch { applyEp5Slot(textures) }
    }

    // The grip image and its scaled size are applied only when the bitmap loads; otherwise the
    // grip keeps no image.
    private suspend fun applyEp5ChromeGrip(textures: UiTextureLoader, scale: Ep5UiScale) {
        // Decode off the main thread, then touch the views on the UI thread.
        val grip = withContext(Dispatchers.IO) { textures.loadCi("btn_resize.bmp") }
        if (grip != null) {
            withContext(Dispatchers.Main) {
                ep5ResizeGrip.setImageBitmap(grip)
                ep5ResizeGrip.layoutParams = FrameLayout.LayoutParams(
                    scale.px(13), scale.px(13),
                    Gravity.END or Gravity.BOTTOM,
                )
            }
        }
    }

    // On success the slot drawable is replaced and the grid is rebuilt so existing cells pick it
    // up; a null bitmap changes nothing.
    private suspend fun applyEp5Slot(textures: UiTextureLoader) {
        val bmp = withContext(Dispatchers.IO) {
            textures.load("basic_interface/itemwin_mid.bmp")
        }
        if (bmp != null) withContext(Dispatchers.Main) {
            ep5SlotBg = BitmapDrawable(resources, bmp)
            rebuild()
        }
    }

    // No-op outside EP5 mode. The three bitmaps are fetched one after another on the IO dispatcher
    // and applied together on the main dispatcher.
    fun reloadSkinArt() {
        if (!ep5Mode) return
        val sc = ep5HudScale ?: return
        scope.launch {
            val grip = withContext(Dispatchers.IO) { reloadGripBitmap() }
            val slotBmp = withContext(Dispatchers.IO) { reloadSlotBitmap() }
            val barBmp = withContext(Dispatchers.IO) { reloadBarBitmap() }
            withContext(Dispatchers.Main) {
                applySkinArt(grip, slotBmp, barBmp, sc)
                footer.apply {
                    background = null
                    setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }
    }

    /**
     * The same file applyEp5ChromeGrip loads with loadCi, fetched here through reloadSkinUi.
     */
    private suspend fun reloadGripBitmap(): Bitmap? =
        textures.reloadSkinUi("btn_resize.bmp")

    // Both this and reloadBarBitmap use the same paths that applyEp5Slot and applyEp5Chrome load.
    private suspend fun reloadSlotBitmap(): Bitmap? =
        textures.reloadSkinUi("basic_interface/itemwin_mid.bmp")

    private suspend fun reloadBarBitmap(): Bitmap? =
        textures.reloadSkinUi("basic_interface/btnbar_mid2.bmp")

    // Each null bitmap leaves its current art in place; only new slot art triggers a rebuild, and
    // the title bar reloads its art either way.
    private suspend fun applySkinArt(
        grip: Bitmap?,
        slotBmp: Bitmap?,
        barBmp: Bitmap?,
        scale: Ep5UiScale,
    ) {
        ep5TitleBar?.reloadArt()
        if (grip != null) ep5ResizeGrip.setImageBitmap(grip)
        if (slotBmp != null) {
            ep5SlotBg = BitmapDrawable(resources, slotBmp)
            rebuild()
        }
        if (barBmp != null) {
            ep5FooterBg.setSource(barBmp, scale.px(EP5_FOOTER_H))
        }
    }

    // With the default 6 columns and 4 rows, unscaled sizes are width 200, grid 136 and footer 27,
    // each passed through the scale; a stored vendPairScrollH replaces the grid height.
    private fun layoutEp5Chrome() {
        val sc = ep5HudScale ?: return
        val slot = sc.px(32)
        val gridH = vendPairScrollH ?: (slot * ep5VisibleRows + sc.px(8))
        val footerH = sc.px(EP5_FOOTER_H)
        val panelW = sc.px(ep5PanelWidthClassic(ep5GridCols))
        (panel.layoutParams as? LayoutParams)?.width = panelW
        (ep5TitleRoot?.layoutParams as? LayoutParams)?.width = panelW
        scroll.layoutParams = LinearLayout.LayoutParams(-1, gridH)
        footer.layoutParams = LinearLayout.LayoutParams(-1, footerH)
        panel.requestLayout()
    }

    // One scaled 32 px slot of drag equals one column or row, rounded. With px(32) = 48, dragging
    // 70 px right gives round(1.46) = 1, so 6 columns become 7. Layout and rebuild run only when a
    // count changes, and dispatchTouchEvent clears capturingDrag on up or cancel.
    private fun installEp5Resize(sc: Ep5UiScale) {
        var downX = 0f
        var downY = 0f
        var startCols = ep5GridCols
        var startRows = ep5VisibleRows
        ep5ResizeGrip.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX
                    downY = ev.rawY
                    startCols = ep5GridCols
                    startRows = ep5VisibleRows
                    capturingDrag = true
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val slotW = sc.px(32).toFloat().coerceAtLeast(1f)
                    val dCols = round((ev.rawX - downX) / slotW).toInt()
                    val dRows = round((ev.rawY - downY) / slotW).toInt()
                    val nc = (startCols + dCols).coerceIn(EP5_COLS_MIN, EP5_COLS_MAX)
                    val nr = (startRows + dRows).coerceIn(EP5_ROWS_MIN, EP5_ROWS_MAX)
                    if (nc != ep5GridCols || nr != ep5VisibleRows) {
                        ep5GridCols = nc
                        ep5VisibleRows = nr
                        layoutEp5Chrome()
                        rebuild()
                    }
                    true
                }
                else -> true
            }
        }
    }

    /** Classic EP5 panel width in unscaled px: 32px per column plus 8px padding. */
    private fun ep5PanelWidthClassic(cols: Int) = cols * 32 + 8

    companion object {
        /** A tap that ended no drag and no long press shows the item's name floater. */
        internal fun handleItemClick(
            dragging: Ref.BooleanRef,
            longFired: Ref.BooleanRef,
            overlay: CartOverlay,
            item: InvItem,
            anchor: View,
            view: View,
        ) {
            if (!dragging.element && !longFired.element) {
                overlay.showItemFloater(item, anchor)
            }
        }

        /**
         * Classic width fits the grid exactly: 7 cells of 32 plus 2+2 margin is 252, and 4+4 grid
         * padding makes 260.
         */
        private const val PANEL_W = 260
        private const val COLS = 7
        /**
         * Classic mode always builds this many cells; EP5 mode uses it as the minimum.
         */
        private const val MAX_SLOTS = 100
        private const val CELL = 32
        private const val GRID_H = 220

        /**
         * Resize limits: 6 to 8 columns and 2 to 6 visible rows, starting at 6 by 4.
         */
        private const val EP5_FOOTER_H = 27
        private const val EP5_COLS_DEFAULT = 6
        private const val EP5_COLS_MIN = 6
        private const val EP5_COLS_MAX = 8
        private const val EP5_ROWS_DEFAULT = 4
        private const val EP5_ROWS_MIN = 2
        private const val EP5_ROWS_MAX = 6
    }
}
