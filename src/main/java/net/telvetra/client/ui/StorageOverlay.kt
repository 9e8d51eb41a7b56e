/*
 * Shows a storage window as a full-screen overlay that holds one draggable panel, and moves items
 * between the bound storage and inventory stores through the host's callbacks. The panel has two
 * looks: a classic grid of slots, or, after applyEp5Chrome, a skinned list filtered by three tabs
 * with a resizable row count. The host binds the stores and polls syncIfNeeded, which repaints
 * only when the storage revision differs from the one last painted. Taps and drops lead to the
 * amount prompt and then to onMoveToBody or onMoveFromBody with an item index and amount; storage
 * items dropped outside the panel go to onTryInventoryDrop. The capturingDrag flag is shared by
 * the title-bar drag, the resize grip and dispatchTouchEvent, so a drag keeps its events after the
 * finger leaves the panel.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.DragEvent
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewParent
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
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.net.InventoryPackets.InvItem
import net.telvetra.client.net.InventoryStore
import net.telvetra.client.sprite.ItemInfoRepository

/**
 * In-game Storage overlay: 7-column grid in an RO window frame (classic) or a tabbed item list (EP5).
 * Drag or tap items to move them between storage and the player inventory.
 */
class StorageOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val itemInfo: ItemInfoRepository,
    private val scope: CoroutineScope,
    private val onMoveToBody: (Int, Int) -> Unit,
    private val onMoveFromBody: (Int, Int) -> Unit,
    private val onCloseStorage: () -> Unit,
    /** Called when a storage item is dropped outside the panel; returns whether the drop was handled. */
    private val onTryInventoryDrop: (Int, Float, Float) -> Boolean = { _, _, _ -> false },
    /** Optional host-provided amount input; falls back to the built-in prompt. */
    private val onAskAmount: ((String, Int, (Int) -> Unit) -> Unit)? = null,
    private val onShowItemInfo: ((Int) -> Unit)? = null,
) : FrameLayout(context) {

    // Storage contents that are painted; bind replaces it and resets lastSeq so the next rebuild
    // or sync repaints.
    private var storage: InventoryStore? = null
    // Inventory store, only read to look up items dropped or offered from the inventory;
    // offerFromInventory refuses while it is null.
    private var inventory: InventoryStore? = null
    // Counts for the label come from setCountLabel, not from the store, so they can differ from
    // the rows shown.
    private var itemCount = 0
    private var maxCount = 0
    // Storage revision that was last painted; -1 marks that nothing has been painted for the
    // current store.
    private var lastSeq = -1

    /** Item tabs of the EP5 list. */
    private enum class UiTab { ITEM, EQUIP, ETC }
    // Tab filter for the EP5 list; the classic grid ignores it and shows every item.
    private var uiTab = UiTab.ITEM

    // All views of both looks are built once in init; the EP5-only views start GONE and
    // applyEp5Chrome makes them visible.
    private val panel: LinearLayout
    private val titleChrome: RoWindowChrome.TitleBar
    private val titleBar: FrameLayout
    private val titleLabel: TextView
    private val scroll: ScrollView
    private val grid: GridLayout
    private val list: LinearLayout
    private val hint: TextView

    private val scrollRow: LinearLayout
    private val tabStrip: FrameLayout
    private val ep5TabSprite: ImageView
    private val ep5TabHits: LinearLayout
    private val ep5TabBg: Ep5OverlayChrome.RibbedBarView
    private val footer: FrameLayout
    private val ep5FooterBg: Ep5OverlayChrome.HorizontalBarView
    private val countTv: TextView
    private val ep5ResizeGrip: ImageView
    // Created on the first applyEp5Chrome and appended to scrollRow beside the scroll view.
    private var ep5ScrollBar: Ep5OverlayChrome.AttachedScrollBar? = null

    // EP5 mode state
    private var ep5Mode = false
    // Scale taken in applyEp5Chrome; layoutEp5Chrome and reloadSkinArt do nothing while it is
    // null.
    private var ep5HudScale: Ep5UiScale? = null
    // Rows of list height visible at once; the resize grip changes it within
    // EP5_ROWS_MIN..EP5_ROWS_MAX.
    private var ep5VisibleRows = EP5_ROWS_DEFAULT
    private var ep5TitleRoot: FrameLayout? = null
    private var ep5TitleBar: Ep5TitleBar? = null
    private var ep5CloseBtn: RoBmpButton? = null
    // Slot art for EP5 rows; while null, rows draw the oval slot shape instead.
    private var ep5SlotBg: Drawable? = null
    /** Floating OK/Cancel amount prompt. */
    private var qtyPrompt: View? = null
    // Parent the prompt was added to; hideQtyPrompt removes the prompt from it, or from the
    // prompt's own parent if this is null.
    private var qtyPromptHost: ViewGroup? = null
    /** True while the window is being dragged by its title bar. */
    private var capturingDrag: Boolean = false

    init {
        // The title bar's close action dismisses with notifyServer = true, so the host's
        // onCloseStorage runs.
        titleChrome = RoWindowChrome.titleBar(
            context, "Storage", PANEL_W
        ) { dismiss(notifyServer = true) }
        titleBar = titleChrome.root
        titleLabel = titleChrome.title

        // Cells are placed by explicit row and column specs in rebuildClassicGrid, so COLS must
        // match the division used there.
        grid = GridLayout(context).apply {
            columnCount = COLS
            useDefaultMargins = false
            setPadding(css(4), css(4), css(4), css(4))
        }
        list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // The scroll view starts with the grid as its only child; EP5 mode swaps it for the list.
        scroll = ScrollView(context).apply {
            addView(grid)
            isFillViewport = true
        }
        // The scroll view takes weight 1, so a scrollbar appended later only takes its own width
        // on the right.
        scrollRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(scroll, LinearLayout.LayoutParams(0, css(GRID_H), 1f))
        }
        ep5TabSprite = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            visibility = View.GONE
        }
        ep5TabHits = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        ep5TabBg = Ep5OverlayChrome.RibbedBarView(context).apply {
            visibility = View.GONE
        }
        // Background bar, tab sprite and transparent hit views are stacked in one FrameLayout, so
        // the hit views lie over the drawn tabs.
        tabStrip = FrameLayout(context).apply {
            visibility = View.GONE
            addView(ep5TabBg, FrameLayout.LayoutParams(-1, -1))
            addView(ep5TabSprite)
            addView(ep5TabHits)
        }
        countTv = TextView(context).apply {
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(11).toFloat())
            typeface = Typeface.SANS_SERIF
            includeFontPadding = false
            text = "0/0"
            visibility = View.GONE
        }
        ep5FooterBg = Ep5OverlayChrome.HorizontalBarView(context).apply {
            visibility = View.GONE
        }
        ep5ResizeGrip = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            visibility = View.GONE
        }
        footer = FrameLayout(context).apply {
            visibility = View.GONE
            addView(ep5FooterBg, FrameLayout.LayoutParams(-1, -1))
            addView(countTv, FrameLayout.LayoutParams(-2, -2).apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                leftMargin = css(8)
            })
            addView(ep5ResizeGrip, FrameLayout.LayoutParams(css(13), css(13), Gravity.END or Gravity.BOTTOM))
        }
        // The footer's height is always reserved here, but a GONE footer takes no space, so
        // classic mode shows only the grid.
        val rightCol = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(scrollRow, LinearLayout.LayoutParams(-1, css(GRID_H)))
            addView(footer, LinearLayout.LayoutParams(-1, css(EP5_FOOTER_H)))
        }
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(tabStrip, LinearLayout.LayoutParams(css(EP5_TAB_W), -1))
            addView(rightCol, LinearLayout.LayoutParams(0, -1, 1f))
        }
        hint = TextView(context).apply {
            text = "Drag items ↔ Inventory"
            setTextColor(Color.DKGRAY)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(10).toFloat())
            gravity = Gravity.CENTER
            setPadding(css(4), css(2), css(4), css(6))
        }

        // The panel is centered in the overlay; title-bar dragging moves it by translation, not by
        // changing these layout params.
        panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = RoWindowChrome.panelBackground(css(1))
            elevation = css(8).toFloat()
            addView(titleBar)
            addView(body)
            addView(hint)
            layoutParams = LayoutParams(css(PANEL_W), LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
        }

        // Hidden until show(); which touches the overlay takes is decided in dispatchTouchEvent,
        // not by clickability.
        visibility = View.GONE
        isClickable = false
        isFocusable = false
        // Popup panels may extend beyond overlay bounds; disable clipping.
        clipChildren = false
        clipToPadding = false
        addView(panel)
        // Classic title drag; a touch that starts on a clickable child such as the close button is
        // left to that child.
        enableDrag(titleBar, panel)

        // Accept inventory drops on the panel, scroll area, grid and list.
        panel.setOnDragListener { _, ev -> handleStorageDrop(ev) }
        scroll.setOnDragListener { _, ev -> handleStorageDrop(ev) }
        grid.setOnDragListener { _, ev -> handleStorageDrop(ev) }
        list.setOnDragListener { _, ev -> handleStorageDrop(ev) }
        // The overlay itself also listens, so storage items dropped anywhere off the panel can be
        // passed to the inventory side.
        setOnDragListener { _, ev -> handleOverlayDrag(ev) }
        // Three hit views of equal weight stacked from top to bottom give the ITEM, EQUIP and ETC
        // tabs.
        ep5TabHits.addView(ep5TabHit { setUiTab(UiTab.ITEM) })
        ep5TabHits.addView(ep5TabHit { setUiTab(UiTab.EQUIP) })
        ep5TabHits.addView(ep5TabHit { setUiTab(UiTab.ETC) })
    }

    // The same store instance returns at once; a new one is repainted only if the overlay is
    // visible, otherwise show() repaints it.
    fun bind(storageStore: InventoryStore?) {
        if (this.storage === storageStore) return
        this.storage = storageStore
        lastSeq = -1
        if (visibility == VISIBLE) rebuild()
    }

    // Nothing is repainted because inventory contents are never displayed here.
    fun bindInventory(inv: InventoryStore?) {
        if (this.inventory === inv) return
        this.inventory = inv
    }

    // Negative values clamp to 0; for example (-3, 600) shows "0/600".
    fun setCountLabel(itemCount: Int, maxCount: Int) {
        this.itemCount = itemCount.coerceAtLeast(0)
        this.maxCount = maxCount.coerceAtLeast(0)
        refreshCountLabel()
    }

    // When EP5 slot art is missing, it loads on IO and is applied on Main, while the rebuild just
    // below paints at once with the oval fallback.
    fun show() {
        visibility = View.VISIBLE
        if (ep5Mode && ep5SlotBg == null) {
            scope.launch {
                val skin = withContext(Dispatchers.IO) { loadSlotBitmap() } ?: return@launch
                withContext(Dispatchers.Main) {
                    applySlotBackground(skin)
                }
            }
        }
        rebuild()
        // Raises the overlay above its siblings each time it opens.
        bringToFront()
    }

    // The prompt is removed first so it does not come back on the next show; notifyServer is true
    // only from close buttons and back.
    fun dismiss(notifyServer: Boolean = false) {
        hideQtyPrompt()
        visibility = View.GONE
        if (notifyServer) onCloseStorage()
    }

    // Returns true when the back press closed the window, false when it was already hidden.
    fun handleBack(): Boolean {
        if (visibility != View.VISIBLE) return false
        dismiss(notifyServer = true)
        return true
    }

    /** Repaint when the store revision changes. */
    fun syncIfNeeded() {
        // Cheap when hidden or unchanged, so it can be polled; a hidden window is repainted by
        // show() anyway.
        if (visibility != View.VISIBLE) return
        val store = storage ?: return
        val seq = store.revision()
        if (seq == lastSeq) return
        lastSeq = seq
        rebuild()
    }

    /**
     * Switches to the EP5 skin: bitmap title bar, item tabs, list rows, footer with count,
     * resize grip and close button.
     */
    fun applyEp5Chrome(textures: UiTextureLoader, scope: CoroutineScope, title: String = "Item Inventory") {
        // A repeated call only retitles; the passed textures and scope are then not used.
        if (ep5Mode) {
            ep5TitleBar?.setTitle(title)
            return
        }
        ep5Mode = true
        // The same scale is kept in ep5HudScale for later layout, resize math and skin reloads.
        val scale = Ep5UiScale.forHud(context).also { ep5HudScale = it }

        hint.visibility = View.GONE
        tabStrip.visibility = View.VISIBLE
        ep5TabSprite.visibility = View.VISIBLE
        ep5TabHits.visibility = View.VISIBLE
        ep5TabBg.visibility = View.VISIBLE
        footer.visibility = View.VISIBLE
        ep5FooterBg.visibility = View.VISIBLE
        countTv.visibility = View.VISIBLE
        ep5ResizeGrip.visibility = View.VISIBLE

        // A ScrollView holds a single child, so the grid is removed before the list goes in;
        // isFillViewport off keeps the list at its own height so the scrollbar can measure the
        // range.
        scroll.removeAllViews()
        scroll.addView(list)
        scroll.isFillViewport = false
        scroll.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        scroll.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(scale.px(1), 0xFFCCCCCC.toInt())
        }

        val tb = Ep5OverlayChrome.makeEp5Title(
            context, textures, scope, scale, title, { dismiss(notifyServer = true) }, classicWidth = EP5_PANEL_W
        )
        ep5TitleBar = tb
        ep5TitleRoot = tb.root
        // The classic title bar is swapped out for the bitmap one, and dragging is attached to the
        // new root.
        Ep5OverlayChrome.replaceTitleBar(panel, titleBar, tb.root)
        enableDrag(tb.root, panel, ignoreChildren = true)

        panel.background = null
        panel.elevation = scale.px(8).toFloat()
        (panel.layoutParams as FrameLayout.LayoutParams).width = scale.px(EP5_PANEL_W)

        countTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(11))
        countTv.setTextColor(Color.BLACK)

        // Tab bar and footer use the same bitmap: the tab bar at 3 classic pixels per tile, the
        // footer at the full footer height.
        Ep5OverlayChrome.installRibbedBar(textures, scope, ep5TabBg, scale, path = "basic_interface/btnbar_mid2.bmp", tileHeightClassic = 3)
        Ep5OverlayChrome.installHorizontalBar(textures, scope, ep5FooterBg, scale, path = "basic_interface/btnbar_mid2.bmp", barHeightClassic = EP5_FOOTER_H)
        // The footer's own background is cleared so only the bar view draws behind it.
        footer.background = null
        footer.setBackgroundColor(Color.TRANSPARENT)

        // The Elvis keeps a single scrollbar in scrollRow even if this code is reached again.
        ep5ScrollBar ?: Ep5OverlayChrome.AttachedScrollBar(context, scale).also { bar ->
            scrollRow.addView(bar, LinearLayout.LayoutParams(-2, -1))
            ep5ScrollBar = bar
        }

        ep5ScrollBar?.visibility = View.VISIBLE
        ep5ScrollBar?.attach(scroll, textures, scope)

        // Close button at the footer's bottom right; the fallback paths are other file names tried
        // for the same art.
        ep5CloseBtn = RoBmpButton(
            context, textures, scope,
            normalPath = "btn_close.bmp",
            hoverPath = "btn_close_a.bmp",
            pressedPath = "btn_close_b.bmp",
            fallbackPaths = listOf("BTN_CLOSE.BMP", "BTN_CLOSE.bmp", "basic_interface/btn_close.bmp"),
            scaleType = ImageView.ScaleType.FIT_XY,
        ) { dismiss(notifyServer = true) }.also { close ->
            footer.addView(close, FrameLayout.LayoutParams(scale.px(BTN_W), scale.px(BTN_H)).apply {
                gravity = Gravity.END or Gravity.BOTTOM
                rightMargin = scale.px(15)
                bottomMargin = scale.px(4)
            })
        }

        // Sizes are set before rebuild fills the list, and rebuild calls layoutEp5Chrome again
        // once the item count is known; grip and slot art arrive later, and the slot load triggers
        // one more rebuild.
        layoutEp5Chrome()
        installEp5Resize(scale)
        applyTabChrome()
        refreshCountLabel()
        rebuild()
        scope.launch { applyEp5ChromeGrip(textures, scale) }
        scope.launch { applyEp5Slot(textures) }
    }

    // A missing bitmap leaves the grip empty; on success the grip is re-anchored bottom-end at 13
    // scaled px.
    private suspend fun applyEp5ChromeGrip(textures: UiTextureLoader, scale: Ep5UiScale) {
        val gripBm = withContext(Dispatchers.IO) { textures.loadCi("btn_resize.bmp") }
        if (gripBm != null) {
            withContext(Dispatchers.Main) {
                ep5ResizeGrip.setImageBitmap(gripBm)
                ep5ResizeGrip.layoutParams = FrameLayout.LayoutParams(
                    scale.px(13),
                    scale.px(13),
                    Gravity.BOTTOM or Gravity.END,
                )
            }
        }
    }

    // Both this and the load started in show() set ep5SlotBg; whichever finishes last sets the
    // art, and each rebuilds after it.
    private suspend fun applyEp5Slot(textures: UiTextureLoader) {
        val bmp = withContext(Dispatchers.IO) { textures.load("basic_interface/itemwin_mid.bmp") }
        if (bmp != null) {
            withContext(Dispatchers.Main) {
                ep5SlotBg = BitmapDrawable(resources, bmp)
                rebuild()
            }
        }
    }

    // Runs on the IO dispatcher when called from show().
    private fun loadSlotBitmap(): Bitmap? {
        return textures.load("basic_interface/itemwin_mid.bmp")
    }

    // Repaints only while visible; a hidden window uses the art on its next show().
    private fun applySlotBackground(bmp: Bitmap) {
        ep5SlotBg = BitmapDrawable(resources, bmp)
        if (visibility == View.VISIBLE) rebuild()
    }

    /** Reloads EP5 skin art (resize grip, slot, tab sprite, bars). */
    fun reloadSkinArt() {
        // Without EP5 mode or a stored scale there is no skin to reload.
        if (!ep5Mode) return
        val scale = ep5HudScale ?: return
        // The tab index is read before the coroutine starts, so it reflects the tab at the moment
        // of the call.
        val tabIdx = when (uiTab) {
            UiTab.ITEM -> 0
            UiTab.EQUIP -> 1
            UiTab.ETC -> 2
        }
        // The four bitmaps are loaded one after another, then applied together on Main with a
        // single rebuild.
        scope.launch {
            val grip = withContext(Dispatchers.IO) { reloadGripBitmap() }
            val slot = withContext(Dispatchers.IO) { reloadSkinSlotBitmap() }
            val sprite = loadEp5TabSpriteBitmap(tabIdx, forceReload = true)
            val bar = withContext(Dispatchers.IO) { reloadBarBitmap() }
            withContext(Dispatchers.Main) {
                applyReloadedSkinArt(grip, slot, bar, scale, sprite)
            }
        }
    }

    private fun reloadGripBitmap(): Bitmap? =
        textures.reloadSkinUi("btn_resize.bmp")

    /** Re-reads the storage slot bitmap for the current skin. */
    private fun reloadSkinSlotBitmap(): Bitmap? =
        textures.reloadSkinUi("basic_interface/itemwin_mid.bmp")

    private fun reloadBarBitmap(): Bitmap? =
        textures.reloadSkinUi("basic_interface/btnbar_mid2.bmp")

    // A null bitmap leaves the old art in place; title bar, close button and scrollbar reload
    // their own art.
    private fun applyReloadedSkinArt(
        grip: Bitmap?,
        slotBmp: Bitmap?,
        barBmp: Bitmap?,
        scale: Ep5UiScale,
        tabBmp: Bitmap?,
    ) {
        ep5TitleBar?.reloadArt()
        ep5CloseBtn?.reload()
        grip?.let { ep5ResizeGrip.setImageBitmap(it) }
        slotBmp?.let {
            ep5SlotBg = BitmapDrawable(resources, it)
        }
        barBmp?.let {
            // The reloaded bar bitmap feeds both the 3-pixel tab tiles and the footer bar, as in
            // applyEp5Chrome.
            ep5TabBg.setSource(it, scale.px(3))
            ep5FooterBg.setSource(it, scale.px(EP5_FOOTER_H))
        }
        tabBmp?.let { ep5TabSprite.setImageBitmap(it) }
        ep5ScrollBar?.reloadArt(textures, scope)
        rebuild()
    }

    /**
     * Consume touches over the open storage panel; touches elsewhere pass through.
     * The qty prompt keeps normal dispatch so EditText/OK/Cancel respond.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A hidden overlay never takes touches, so the screen below stays usable.
        if (visibility != VISIBLE) return false
        // While the amount prompt is open, every touch is dispatched normally, including touches
        // outside the panel.
        if (qtyPrompt != null) return super.dispatchTouchEvent(ev)
        // Touches outside the panel return false so they reach the views beneath this full-screen
        // overlay. While a title-bar or resize drag is active, every event is still taken, so the
        // window keeps following a finger that slides off the panel.
        if (!capturingDrag && !touchHitsPanel(ev)) return false
        // Lifting a finger inside the panel raises the window if another sibling covers it.
        if (ev.actionMasked == MotionEvent.ACTION_UP) focusWindowIfNeeded()
        return super.dispatchTouchEvent(ev)
    }

    /** Brings the overlay to front unless it is already the top child. */
    private fun focusWindowIfNeeded() {
        // Returns at once if the overlay has no ViewGroup parent or is already the last, topmost
        // child.
        val vg = parent as? ViewGroup ?: return
        if (vg.indexOfChild(this) == vg.childCount - 1) return
        bringToFront()
    }

    // Compares raw screen coordinates with the panel's on-screen rectangle, which includes its
    // drag translation; right and bottom are exclusive, so a panel at (100, 200) that is 280 wide
    // covers x 100..379.
    private fun touchHitsPanel(ev: MotionEvent): Boolean {
        val panelLoc = IntArray(2)
        panel.getLocationOnScreen(panelLoc)
        val panelL = panelLoc[0]
        val panelT = panelLoc[1]
        val panelR = panelL + panel.width
        val panelB = panelT + panel.height
        return ev.rawX >= panelL && ev.rawX < panelR && ev.rawY >= panelT && ev.rawY < panelB
    }

    /** True when the screen point lies inside the visible storage panel. */
    fun containsScreenPoint(rawX: Float, rawY: Float): Boolean {
        if (visibility != VISIBLE) return false
        val panelLoc = IntArray(2)
        panel.getLocationOnScreen(panelLoc)
        val panelL = panelLoc[0]
        val panelT = panelLoc[1]
        return rawX >= panelL && rawX < panelL + panel.width &&
                rawY >= panelT && rawY < panelT + panel.height
    }

    /** Moves an inventory item into storage, asking for an amount when stacked. */
    fun offerFromInventory(index: Int): Boolean {
        // True means the move or the amount prompt was started, not that the server moved
        // anything.
        if (visibility != VISIBLE || inventory == null) return false
        val item = inventory?.get(index) ?: return false
        if (item.equipped) {
            toast("Cannot move equipped items")
            return false
        }
        promptMoveFromBody(item)
        return true
    }

    /** Moves a storage item to the inventory, asking for an amount when stacked. */
    fun offerMoveToInventory(index: Int): Boolean {
        // Unlike offerFromInventory, there is no equipped check here.
        if (visibility != VISIBLE || storage == null) return false
        val item = storage?.get(index) ?: return false
        promptMoveToBody(item)
        return true
    }

    // Converts dp to pixels and truncates, with a floor of 1; at density 2.75, css(32) is 88 and
    // css(0) is 1.
    private fun css(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
            .coerceAtLeast(1)

    // Classic mode puts the count in the title only when maxCount is above 0, e.g. "Storage
    // 12/600"; EP5 always shows it in the footer.
    private fun refreshCountLabel() {
        val subtitle = "$itemCount/$maxCount"
        if (ep5Mode) countTv.text = subtitle else {
            titleLabel.text = if (maxCount > 0) "Storage $subtitle" else "Storage"
        }
    }

    private fun rebuild() {
        // Records the revision being painted so syncIfNeeded skips it; without a store, the old
        // value is kept.
        lastSeq = storage?.revision() ?: lastSeq
        refreshCountLabel()
        if (ep5Mode) rebuildEp5List() else rebuildClassicGrid()
    }

    // The grid always has at least 42 cells, filled with empty slots; 45 items give 45 cells, with
    // 3 in the last row and no padding.
    private fun rebuildClassicGrid() {
        grid.removeAllViews()
        val items = storage?.snapshot().orEmpty()
        val cell = css(CELL)
        val pad = css(2)
        val minCells = 42
        val total = items.size.coerceAtLeast(minCells)
        for (i in 0 until total) {
            // Cell position comes from the flat index; i = 15 lands in row 2, column 1.
            val row = i / COLS
            val col = i % COLS
            val item = items.getOrNull(i)
            val cellView = if (item != null) itemSlotClassic(item, cell) else emptySlot(cell)
            val lp = GridLayout.LayoutParams().apply {
                width = cell
                height = cell
                rowSpec = GridLayout.spec(row)
                columnSpec = GridLayout.spec(col)
                setMargins(pad, pad, pad, pad)
            }
            grid.addView(cellView, lp)
        }
        // The drag hint shows only when storage is empty.
        hint.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    // One row per filtered item, then empty rows up to the visible count; 3 items with 8 visible
    // rows add 5 empty rows.
    private fun rebuildEp5List() {
        val scale = ep5HudScale ?: Ep5UiScale.forHud(context)
        list.removeAllViews()
        val items = filteredItems()
        val rowH = scale.px(ROW_H)
        for (item in items) {
            list.addView(itemRowEp5(item, scale), LinearLayout.LayoutParams(-1, rowH))
        }
        // Pad with empty rows up to the visible row count.
        repeat((ep5VisibleRows - items.size).coerceAtLeast(0)) {
            list.addView(emptyRowEp5(scale), LinearLayout.LayoutParams(-1, rowH))
        }
        layoutEp5Chrome()
        // Posted so the scrollbar reads sizes after the new rows are laid out.
        scrollRow.post { ep5ScrollBar?.sync() }
    }

    private fun filteredItems(): List<InvItem> {
        val src = storage?.snapshot().orEmpty()
        return src.filter { matchesTab(it, uiTab) }
    }

    // ETC is the complement of the ITEM and EQUIP type sets, so each item falls in exactly one
    // tab.
    private fun matchesTab(item: InvItem, tab: UiTab): Boolean = when (tab) {
        UiTab.ITEM -> item.type == 0 || item.type == 2 || item.type == 11 || item.type == 18
        UiTab.EQUIP -> item.type == 4 || item.type == 5 || item.type == 7 || item.type == 8
        UiTab.ETC -> !(item.type == 0 || item.type == 2 || item.type == 11 || item.type == 18 ||
            item.type == 4 || item.type == 5 || item.type == 7 || item.type == 8)
    }

    private fun setUiTab(next: UiTab) {
        // Selecting the current tab does nothing, so there is no extra repaint.
        if (uiTab == next) return
        uiTab = next
        applyTabChrome()
        rebuild()
    }

    private fun applyTabChrome() {
        // In classic mode there is no tab sprite to update.
        if (!ep5Mode) return
        val idx = when (uiTab) {
            UiTab.ITEM -> 0
            UiTab.EQUIP -> 1
            UiTab.ETC -> 2
        }
        loadEp5TabSprite(idx)
    }

    // Zero height with weight 1 makes the three hit views share the strip's height equally.
    private fun ep5TabHit(onClick: () -> Unit): View = View(context).apply {
        isClickable = true
        layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        setOnClickListener { onClick() }
    }

    private fun loadEp5TabSprite(index: Int) {
        scope.launch {
            // A null bitmap leaves the previous tab sprite showing.
            val bmp = loadEp5TabSpriteBitmap(index, forceReload = false)
            if (bmp != null) ep5TabSprite.setImageBitmap(bmp)
        }
    }

    private suspend fun loadEp5TabSpriteBitmap(index: Int, forceReload: Boolean): Bitmap? =
        withContext(Dispatchers.IO) {
            // The tab number is clamped to 1..3, so index 5 loads tab_itm_03.
            val path = "basic_interface/tab_itm_0${(index + 1).coerceIn(1, 3)}.bmp"
            if (forceReload) textures.reloadSkinUi(path) else textures.load(path)
        }

    private fun layoutEp5Chrome() {
        // Without an EP5 scale there is nothing to size.
        val scale = ep5HudScale ?: return
        // List height is whole rows plus the pads, which are both 0; if scale.px(ROW_H) is 48,
        // eight rows give 384 px.
        val listH = scale.px(ROW_H) * ep5VisibleRows + scale.px(EP5_PAD_TOP) + scale.px(EP5_PAD_BOTTOM)
        val tabW = scale.px(EP5_TAB_W)
        val tabH = scale.px(EP5_TAB_SPRITE_H)
        val footerH = scale.px(EP5_FOOTER_H)
        val rightH = listH + footerH
        val panelW = scale.px(EP5_PANEL_W)

        (panel.layoutParams as? FrameLayout.LayoutParams)?.let { it.width = panelW }
        (ep5TitleRoot?.layoutParams as? FrameLayout.LayoutParams)?.let { it.width = panelW }

        ep5TabSprite.layoutParams = FrameLayout.LayoutParams(tabW, tabH, Gravity.TOP)
        ep5TabHits.layoutParams = FrameLayout.LayoutParams(tabW, tabH, Gravity.TOP)
        // The tab strip spans list and footer together, while the sprite and hit areas fill only
        // its top EP5_TAB_SPRITE_H.
        tabStrip.layoutParams = LinearLayout.LayoutParams(tabW, rightH)
        scrollRow.layoutParams = LinearLayout.LayoutParams(-1, listH)
        scroll.layoutParams = LinearLayout.LayoutParams(0, listH, 1f)
        footer.layoutParams = LinearLayout.LayoutParams(-1, footerH)

        countTv.layoutParams = FrameLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            leftMargin = scale.px(8)
        }
        // The scrollbar steps one row at a time; totalRows is at least the visible count, so 3
        // items still report 8 rows.
        ep5ScrollBar?.setStepPx(scale.px(ROW_H))
        ep5ScrollBar?.updateGridMetrics(
            totalRows = filteredItems().size.coerceAtLeast(ep5VisibleRows),
            viewportRows = ep5VisibleRows,
            cellPx = scale.px(ROW_H),
        )
        scrollRow.post { ep5ScrollBar?.sync() }
    }

    // Start position and row count are kept in the closure for each gesture; capturingDrag keeps
    // the overlay taking moves after the finger leaves the panel.
    private fun installEp5Resize(scale: Ep5UiScale) {
        var startY = 0f
        var startRows = ep5VisibleRows
        ep5ResizeGrip.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startY = ev.rawY
                    startRows = ep5VisibleRows
                    capturingDrag = true
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val rowH = scale.px(ROW_H).toFloat().coerceAtLeast(1f)
                    // Rows change in whole steps: with 48 px rows, dragging 70 px down gives
                    // round(1.46) = 1 extra row, and dragging up removes rows.
                    val deltaRows = round((ev.rawY - startY) / rowH).toInt()
                    // Clamped to 8..17, and the list is rebuilt only when the count actually
                    // changes.
                    val next = (startRows + deltaRows).coerceIn(EP5_ROWS_MIN, EP5_ROWS_MAX)
                    if (next != ep5VisibleRows) {
                        ep5VisibleRows = next
                        rebuild()
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { capturingDrag = false; true }
                else -> false
            }
        }
    }

    // The oval is narrower by two insets and 55% as tall; an 88 px cell gives an 84×48 oval; empty
    // cells still accept inventory drops.
    private fun emptySlot(size: Int) = FrameLayout(context).apply {
        val slot = View(context).apply {
            background = RoWindowChrome.slotOval(css(1))
        }
        layoutParams = FrameLayout.LayoutParams(size, size)
        val inset = css(2)
        addView(
            slot,
            FrameLayout.LayoutParams(
                size - inset * 2,
                (size * 0.55f).toInt(),
                Gravity.CENTER,
            )
        )
        setOnDragListener { _, ev -> handleStorageDrop(ev) }
    }

    // Square cell of row height that shows the loaded slot art, or falls back to a centered oval
    // while the art is missing.
    private fun ep5IconSlot(scale: Ep5UiScale): FrameLayout {
        val rowH = scale.px(ROW_H)
        return FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(rowH, rowH)
            val slot = ep5SlotBg
            if (slot != null) {
                addView(
                    ImageView(context).apply {
                        scaleType = ImageView.ScaleType.FIT_XY
                        setImageDrawable(slot)
                        isClickable = false
                        isFocusable = false
                    },
                    FrameLayout.LayoutParams(rowH, rowH),
                )
            } else {
                val inset = scale.px(2)
                addView(
                    View(context).apply {
                        background = RoWindowChrome.slotOval(scale.px(1).coerceAtLeast(1))
                    },
                    FrameLayout.LayoutParams(
                        rowH - inset * 2,
                        (rowH * 0.55f).toInt(),
                        Gravity.CENTER,
                    ),
                )
            }
        }
    }

    private fun emptyRowEp5(scale: Ep5UiScale): FrameLayout {
        val rowH = scale.px(ROW_H)
        return FrameLayout(context).apply {
            // Empty rows still accept inventory drops.
            setOnDragListener { _, ev -> handleStorageDrop(ev) }
            addView(
                ep5IconSlot(scale),
                FrameLayout.LayoutParams(rowH, rowH).apply {
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    leftMargin = scale.px(4)
                },
            )
        }
    }

    // Tapping moves the item to the inventory, with a prompt for stacks; a long press passes
    // item.index to onShowItemInfo; dragging goes through installItemDrag.
    private fun itemRowEp5(item: InvItem, scale: Ep5UiScale): FrameLayout {
        val rowH = scale.px(ROW_H)
        val iconSize = scale.px(ICON)
        val icon = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            isClickable = false
            isFocusable = false
        }
        val amount = TextView(context).apply {
            text = item.amount.coerceAtLeast(0).toString()
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(9))
            typeface = Typeface.SANS_SERIF
            includeFontPadding = false
            gravity = Gravity.END or Gravity.BOTTOM
            // A white shadow offset up and left keeps the black count readable over the icon.
            setShadowLayer(1f, -1f, -1f, Color.WHITE)
            isClickable = false
            isFocusable = false
        }
        val name = TextView(context).apply {
            // The name is ellipsized to one line; its 40 px left margin clears the 4 px inset plus
            // the 32 px icon cell.
            text = itemInfo.itemName(item)
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(11))
            typeface = Typeface.SANS_SERIF
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            isClickable = false
            isFocusable = false
        }
        val cell = ep5IconSlot(scale).apply {
            addView(
                icon,
                FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER),
            )
            addView(
                amount,
                FrameLayout.LayoutParams(-1, -1).apply {
                    setMargins(0, 0, scale.px(1), scale.px(1))
                },
            )
        }
        val row = FrameLayout(context).apply {
            isClickable = true
            isFocusable = true
            setOnClickListener { promptMoveToBody(item) }
            setOnLongClickListener {
                onShowItemInfo?.invoke(item.index)
                true
            }
            setOnDragListener { _, ev -> handleStorageDrop(ev) }
            installItemDrag(this, item)
            addView(
                cell,
                FrameLayout.LayoutParams(rowH, rowH).apply {
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    leftMargin = scale.px(4)
                },
            )
            addView(
                name,
                FrameLayout.LayoutParams(-1, -2).apply {
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    leftMargin = scale.px(40)
                    rightMargin = scale.px(8)
                },
            )
        }
        // Loads the icon asynchronously; when there is no bitmap, the icon area turns light gray
        // instead.
        textures.bindItemIcon(scope, itemInfo.resourceName(item.itemId, item.identified)) { bmp ->
            if (bmp != null) {
                icon.setImageBitmap(bmp)
                icon.setBackgroundColor(Color.TRANSPARENT)
            } else {
                icon.setBackgroundColor(Color.LTGRAY)
            }
        }
        return row
    }

    // Classic grid cell with the same tap, drag and drop handling as an EP5 row, but no long-press
    // info.
    private fun itemSlotClassic(item: InvItem, size: Int): FrameLayout {
        val bg = View(context).apply {
            background = RoWindowChrome.slotOval(css(1))
        }
        val icon = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val amount = TextView(context).apply {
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
            setOnClickListener { promptMoveToBody(item) }
            setOnDragListener { _, ev -> handleStorageDrop(ev) }
            installItemDrag(this, item)
            val inset = css(2)
            addView(bg, FrameLayout.LayoutParams(size - inset * 2, (size * 0.55f).toInt(), Gravity.CENTER))
            addView(icon, FrameLayout.LayoutParams(css(ICON), css(ICON), Gravity.CENTER))
            addView(amount, FrameLayout.LayoutParams(-1, -1).apply {
                setMargins(0, 0, css(1), css(1))
            })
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

    // DOWN returns false so the view's own click and long-press handling still runs; a drag starts
    // only beyond 1.5× the touch slop, compared as squared distances, so a slop of 24 gives a 36
    // px radius.
    private fun installItemDrag(v: View, item: InvItem) {
        var startX = 0f
        var startY = 0f
        var dragging = false
        v.setOnTouchListener { touched, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = ev.rawX
                    startY = ev.rawY
                    dragging = false
                    false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (dragging) return@setOnTouchListener true
                    val dx = ev.rawX - startX
                    val dy = ev.rawY - startY
                    val slop = ViewConfiguration.get(context).scaledTouchSlop * 3 / 2
                    if (dx * dx + dy * dy > slop * slop) {
                        dragging = true
                        // Keeps ancestors such as the scroll view from taking the gesture, and
                        // cancels the pending long press so item info does not also open.
                        disallowParentIntercept(touched)
                        touched.cancelLongPress()
                        ItemDragHelper.startDrag(touched, ItemDragHelper.Payload.FromStorage(item.index), touched)
                        return@setOnTouchListener true
                    }
                    false
                }
                // Returns true on release after a drag, so the view's click does not also fire.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging
                else -> false
            }
        }
    }

    // Walks every ancestor that is a View, so none of them can intercept the rest of the gesture.
    private fun disallowParentIntercept(v: View) {
        var p: ViewParent? = v.parent
        while (p is View) {
            p.requestDisallowInterceptTouchEvent(true)
            p = p.parent
        }
    }

    private fun handleStorageDrop(ev: DragEvent): Boolean {
        when (ev.action) {
            // Takes part only in drags carrying an inventory payload; for other drags it gets no
            // further events.
            DragEvent.ACTION_DRAG_STARTED ->
                return ItemDragHelper.parse(ev) is ItemDragHelper.Payload.FromInventory
            DragEvent.ACTION_DRAG_ENTERED,
            DragEvent.ACTION_DRAG_LOCATION,
            DragEvent.ACTION_DRAG_EXITED,
            DragEvent.ACTION_DRAG_ENDED -> return true
            DragEvent.ACTION_DROP -> {
                val payload = ItemDragHelper.parse(ev) ?: return false
                if (payload !is ItemDragHelper.Payload.FromInventory) return false
                return offerFromInventory(payload.index)
            }
        }
        return false
    }

    // Overlay-level routing accepts both payload kinds, so it sees drops anywhere on the
    // full-screen overlay.
    private fun handleOverlayDrag(ev: DragEvent): Boolean {
        when (ev.action) {
            DragEvent.ACTION_DRAG_STARTED -> {
                val payload = ItemDragHelper.parse(ev) ?: return false
                return payload is ItemDragHelper.Payload.FromInventory ||
                    payload is ItemDragHelper.Payload.FromStorage
            }
            DragEvent.ACTION_DRAG_ENTERED,
            DragEvent.ACTION_DRAG_LOCATION,
            DragEvent.ACTION_DRAG_EXITED,
            DragEvent.ACTION_DRAG_ENDED -> return true
            DragEvent.ACTION_DROP -> {
                val payload = ItemDragHelper.parse(ev) ?: return false
                if (payload is ItemDragHelper.Payload.FromInventory) {
                    // The drop's x and y are relative to the overlay, so they are turned into
                    // screen coordinates before the panel test.
                    val loc = IntArray(2)
                    getLocationOnScreen(loc)
                    if (containsScreenPoint(loc[0] + ev.x, loc[1] + ev.y)) {
                        return offerFromInventory(payload.index)
                    }
                    return false
                }
                if (payload is ItemDragHelper.Payload.FromStorage) {
                    val loc = IntArray(2)
                    getLocationOnScreen(loc)
                    val sx = loc[0] + ev.x
                    val sy = loc[1] + ev.y
                    // A storage item dropped back on the panel does nothing; anywhere else the
                    // host decides.
                    if (containsScreenPoint(sx, sy)) return false
                    return onTryInventoryDrop(payload.index, sx, sy)
                }
            }
        }
        return false
    }

    private fun promptMoveFromBody(item: InvItem) {
        // Amounts of 1 or less, including 0, move one unit at once without asking.
        if (item.amount <= 1) {
            onMoveFromBody(item.index, 1)
            return
        }
        askAmount(itemInfo.itemName(item), item.amount) { n -> onMoveFromBody(item.index, n) }
    }

    private fun promptMoveToBody(item: InvItem) {
        if (item.amount <= 1) {
            onMoveToBody(item.index, 1)
            return
        }
        askAmount(itemInfo.itemName(item), item.amount) { n -> onMoveToBody(item.index, n) }
    }

    // A host-provided prompt replaces the built-in one.
    private fun askAmount(name: String, max: Int, onOk: (Int) -> Unit) {
        onAskAmount?.let {
            it(name, max, onOk)
            return
        }
        showQtyPrompt(name, max, onOk)
    }

    // Only one prompt at a time: any older one is removed first, and the field starts at the full
    // stack amount.
    private fun showQtyPrompt(name: String, max: Int, onOk: (Int) -> Unit) {
        hideQtyPrompt()
        val title = TextView(context).apply {
            text = name
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
            typeface = Typeface.SANS_SERIF
            includeFontPadding = false
        }
        val input = EditText(context).apply {
            setText(max.toString())
            imeOptions = EditorInfo.IME_ACTION_DONE
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(14).toFloat())
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(css(1), Color.GRAY)
            }
            ZenyFormat.polishNumberField(this)
        }
        val okBtn = RoWindowChrome.button(context, "OK") {
            // Input is parsed and clamped to 1..max; with max 20, "50" gives 20, "0" gives 1, and
            // empty or non-numeric text gives 20.
            val n = input.text?.toString()?.toIntOrNull()?.coerceIn(1, max) ?: max
            hideQtyPrompt()
            onOk(n)
        }
        val cancelBtn = RoWindowChrome.button(context, "Cancel") { hideQtyPrompt() }
        val prompt = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = RoWindowChrome.panelBackground(css(1))
            elevation = css(16).toFloat()
            setPadding(css(10), css(10), css(10), css(10))
            addView(title)
            addView(
                input,
                LinearLayout.LayoutParams(-1, css(28)).apply { topMargin = css(8) },
            )
            val ok = LinearLayout.LayoutParams(css(64), css(24))
            val cancel = LinearLayout.LayoutParams(css(64), css(24))
            // Cancel sits left of OK, with a gap after it.
            cancel.marginEnd = css(6)
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
                addView(cancelBtn, cancel)
                addView(okBtn, ok)
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = css(8) })
        }
        // The prompt is added to the overlay itself and centered over the screen, not inside the
        // panel.
        addView(
            prompt,
            LayoutParams(css(180), LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER },
        )
        qtyPrompt = prompt
        qtyPromptHost = this
        // Posted so the field is attached before it takes focus and the soft keyboard is
        // requested.
        prompt.post {
            input.requestFocus()
            imm()?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideQtyPrompt() {
        // Removes the prompt from its recorded host, or from its current parent, then clears both
        // fields.
        qtyPrompt?.let { v -> (qtyPromptHost ?: v.parent as? ViewGroup)?.removeView(v) }
        qtyPrompt = null
        qtyPromptHost = null
    }

    private fun imm(): InputMethodManager? =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    // Stores the panel's translation and the raw finger position at DOWN, then sets translation to
    // start plus finger delta, so repeated drags add up.
    private fun enableDrag(handle: View, moving: View, ignoreChildren: Boolean = false) {
        var dx = 0f
        var dy = 0f
        var ox = 0f
        var oy = 0f
        var active = false
        handle.setOnTouchListener { touched, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A press on a clickable child such as a close button is left to that child
                    // and does not start a drag.
                    if (ignoreChildren && touchHitsClickableChild(touched, ev.x, ev.y)) return@setOnTouchListener false
                    if (!ignoreChildren && touchHitsClickableChild(touched, ev.x, ev.y)) return@setOnTouchListener false
                    active = true
                    capturingDrag = true
                    ox = ev.rawX
                    oy = ev.rawY
                    dx = moving.translationX
                    dy = moving.translationY
                    // Keeps ancestors from stealing the gesture while the window is being moved.
                    disallowParentIntercept(touched)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!active) return@setOnTouchListener false
                    moving.translationX = dx + (ev.rawX - ox)
                    moving.translationY = dy + (ev.rawY - oy)
                    clampToParent(moving)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Reports whether this handler had taken the gesture, and clears the shared
                    // capture flag in either case.
                    val was = active
                    active = false
                    capturingDrag = false
                    was
                }
                else -> false
            }
        }
    }

    // Keeps at least 40 dp of the panel inside the parent on every edge; with a 1000 px parent and
    // a 110 px margin, a left edge at 950 is pulled back by 60.
    private fun clampToParent(target: View) {
        val parent = target.parent as? View ?: return
        // Before layout, sizes are zero, so no clamping is attempted.
        if (parent.width == 0 || parent.height == 0 || target.width == 0) return
        val margin = css(40).toFloat()
        val left = target.left + target.translationX
        val top = target.top + target.translationY
        val right = left + target.width
        val bottom = top + target.height

        var tx = target.translationX
        var ty = target.translationY
        if (right < margin) tx += margin - right
        if (left > parent.width - margin) tx -= left - (parent.width - margin)
        if (bottom < margin) ty += margin - bottom
        if (top > parent.height - margin) ty -= top - (parent.height - margin)
        target.translationX = tx
        target.translationY = ty
    }

    // Recursive hit test in each child's local coordinates; hidden children are skipped, and the
    // first clickable hit wins.
    private fun touchHitsClickableChild(group: View, x: Float, y: Float): Boolean {
        if (group !is ViewGroup) return false
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (!child.isShown) continue
            if (x < child.left || x >= child.right || y < child.top || y >= child.bottom) continue
            if (child.isClickable) return true
            if (touchHitsClickableChild(child, x - child.left, y - child.top)) return true
        }
        return false
    }

    private fun toast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    // Sizes are in dp or classic skin pixels and are converted through css or scale.px.
    companion object {
        private const val COLS = 7
        private const val ROWS_MIN = 6
        private const val PANEL_W = 260
        private const val CELL = 32
        private const val ROW_H = 32
        private const val ICON = 24
        private const val BTN_W = 42
        private const val BTN_H = 20
        private const val GRID_H = 220

        // EP5 storage layout
        private const val EP5_PANEL_W = 280
        private const val EP5_TAB_W = 20
        private const val EP5_TAB_SPRITE_H = 82
        private const val EP5_FOOTER_H = 27
        /**
         * The default row count is also the minimum, so the grip can only grow the list above 8
         * rows and shrink it back.
         */
        private const val EP5_ROWS_DEFAULT = 8
        private const val EP5_ROWS_MIN = 8
        private const val EP5_ROWS_MAX = 17
        private const val EP5_PAD_TOP = 0
        private const val EP5_PAD_BOTTOM = 0
    }
}
