/*
 * Shows an inventory window: a full-screen, transparent FrameLayout holding a panel you can drag,
 * whose tabs pick one bag from the bound InventoryStore and whose grid refresh() rebuilds from
 * scratch. Taps, long presses and drags on cells become the constructor callbacks (use, equip,
 * drop, hotkey, move to cart or storage). Drops on the overlay and on the panel are routed by
 * their drag payload. The item menu, desktop chooser, amount prompt and name floater open above
 * the panel. Classic and EP5 layouts share the same views: applyEp5Chrome switches to EP5 once,
 * which resizes the grid, swaps tab and footer art and routes grid touches through the scroll
 * view's gesture handler. In that mode a refresh or store sequence that arrives during a scroll
 * gesture is held until finishScrollGesture replays it.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.DragEvent
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.net.InventoryPackets
import net.telvetra.client.net.InventoryPackets.InvItem
import net.telvetra.client.net.InventoryPackets.Tab
import net.telvetra.client.net.InventoryStore
import net.telvetra.client.net.StatusPackets
import net.telvetra.client.sprite.ItemInfoRepository

/** Inventory window: tabbed icon grid, weight bar and item popup menu. */
class InventoryOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val itemInfo: ItemInfoRepository,
    private val scope: CoroutineScope,
    private val onUse: (Int) -> Unit,
    private val onEquip: (Int, Long) -> Unit,
    private val onDrop: (Int, Int) -> Unit,
    private val onUseCard: (Int) -> Unit,
    private val onUnequip: (Int) -> Unit,
    private val onShowItemInfo: (Int) -> Unit,
    private val onDragHighlight: (Long) -> Unit,
    private val onDragEnd: () -> Unit,
    private val onClose: () -> Unit,
    private val onPlaceHotkey: (itemId: Int, screenX: Float, screenY: Float) -> Unit = { _, _, _ -> },
    private val onPlaceHotkeyDock: (itemId: Int) -> Unit = { _ -> },
    private val onTryTradeDrop: (index: Int, screenX: Float, screenY: Float) -> Boolean = { _, _, _ -> false },
    private val onTryCartDrop: (index: Int, screenX: Float, screenY: Float) -> Boolean = { _, _, _ -> false },
    private val onTryStorageDrop: (index: Int, screenX: Float, screenY: Float) -> Boolean = { _, _, _ -> false },
    private val onReceiveFromCart: (cartIndex: Int) -> Unit = {},
    private val onReceiveFromStorage: (storageIndex: Int) -> Unit = {},
    private val onMoveToCart: ((invIndex: Int, amount: Int) -> Unit)? = null,
    private val onMoveToStorage: ((invIndex: Int, amount: Int) -> Unit)? = null,
    private val hasCart: () -> Boolean = { false },
    private val hasStorage: () -> Boolean = { false },
    private val isEquipmentOpen: () -> Boolean = { false },
    private val onDropBlockedByEquipWin: () -> Unit = {},
    private val onTryEquipDrop: (index: Int, screenX: Float, screenY: Float) -> Boolean = { _, _, _ -> false },
) : FrameLayout(context) {

    // Null until bind() supplies a store. Every read goes through ?., so a missing store shows
    // empty bags and empty labels rather than failing.
    private var store: InventoryStore? = null
    // The tab whose bag the grid shows. It changes only through setUiTab, which also clears the
    // selection, or through preferNonEmptyTab when the window opens.
    private var uiTab: UiTab = UiTab.CON
    // Store index (item.index) of the highlighted item, or -1 for none. itemSlot draws the
    // highlight from it and updateSelectionLabel names it. Tab changes and dismiss() reset it.
    private var selectedIndex = -1
    // Time and index of the previous tap. onItemTap counts a second tap on the same index within
    // the platform double-tap timeout as a double tap.
    private var lastTapAtMs = 0L
    private var lastTapIndex = -1
    /** Last store sequence the grid was built from. */
    private var lastSeq = -1
    // Column count used only in EP5 mode (see gridCols). The resize grip moves it between
    // EP5_COLS_MIN and EP5_COLS_MAX, and applyEp5Chrome resets it to EP5_COLS_DEFAULT.
    private var ep5GridCols = 6

    // Main-looper handler that hides the name floater 2500 ms after it was last shown.
    private val floaterHandler = Handler(Looper.getMainLooper())
    // Single-line name and quantity tip. showItemFloater places it with top-left margins. It is
    // not clickable, so taps go to the views beneath it.
    private val itemFloater = TextView(context).apply {
        visibility = GONE
        setTextColor(Color.WHITE)
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
        maxLines = 1
        background = GradientDrawable().apply {
            setColor(0xB3000000.toInt())
            cornerRadius = css(3).toFloat()
        }
        setPadding(css(4), css(2), css(4), css(2))
        setShadowLayer(1f, 1f, 1f, Color.BLACK)
        elevation = css(24).toFloat()
        isClickable = false
    }
    // Kept as one instance so removeCallbacks can cancel the pending hide before a new one is
    // posted. Otherwise an older timer could hide a freshly shown tip early.
    private val hideItemFloaterRunnable = Runnable { hideItemFloater() }
    // The slot index and point captured when the desktop chooser opens. The option handlers read
    // them again at click time. hideDesktopChooser sets the index back to -1, so each handler
    // reads it before hiding.
    private var pendingDesktopIndex = -1
    private var pendingDesktopX = 0f
    private var pendingDesktopY = 0f
    // Full-size dim layer behind the chooser; tapping it closes the chooser. Its elevation (20)
    // sits under the chooser panel (22), and both sit under the item menu and floater (24).
    private val desktopChooserDim = View(context).apply {
        setBackgroundColor(0x66000000)
        visibility = GONE
        elevation = css(20).toFloat()
        setOnClickListener { hideDesktopChooser() }
    }
    private val desktopChooserPanel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        isClickable = true
        visibility = GONE
        elevation = css(22).toFloat()
        background = GradientDrawable().apply {
            setColor(0xFFF0F0F0.toInt())
            setStroke(css(1), 0xFF6A9BC8.toInt())
            cornerRadius = css(4).toFloat()
        }
        setPadding(css(8), css(8), css(8), css(8))
    }
    // Holds the menu rows and separators. showItemMenu refills it each time and hideItemMenu
    // empties it.
    private val itemMenuList = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(css(2), css(2), css(2), css(2))
    }
    // Clickable so that taps inside the menu box do not fall through to itemMenu's own click
    // listener, which closes the menu.
    private val itemMenuPanel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        isClickable = true
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(css(1), Color.GRAY)
            cornerRadius = css(2).toFloat()
        }
        elevation = css(12).toFloat()
        addView(itemMenuList)
    }
    // Kept as a field because positionItemMenu changes its margins and gravity and then reassigns
    // it to itemMenuPanel.
    private val itemMenuPanelLp = FrameLayout.LayoutParams(css(MENU_W), LayoutParams.WRAP_CONTENT)
    // Full-screen backdrop for the item menu. Any tap outside itemMenuPanel reaches its click
    // listener and closes the menu.
    private val itemMenu = FrameLayout(context).apply {
        visibility = GONE
        isClickable = true
        elevation = css(24).toFloat()
        setOnClickListener { hideItemMenu() }
        addView(itemMenuPanel, itemMenuPanelLp)
    }

    // ── Chrome views ─────────────────────────────────────────────────

    private val titleChrome: RoWindowChrome.TitleBar = RoWindowChrome.titleBar(
        context,
        "Inventory",
        PANEL_W,
        showClose = true,
        onClose = { dismiss() },
    )
    // Classic title bar. The init block makes it the drag handle for the panel, and applyEp5Chrome
    // replaces it in the panel with the EP5 title.
    private val titleBar = titleChrome.root

    // Classic tab views. Each click goes to setUiTab, which ignores a click on the tab already
    // shown.
    private val tabCon = RoWindowChrome.verticalTab(context, "Con") { setUiTab(UiTab.CON) }
    private val tabEqp = RoWindowChrome.verticalTab(context, "Eqp") { setUiTab(UiTab.EQP) }
    private val tabEtc = RoWindowChrome.verticalTab(context, "Etc") { setUiTab(UiTab.ETC) }
    private val tabFav = RoWindowChrome.verticalTab(context, "Fav") { setUiTab(UiTab.FAV) }

    // columnCount starts at COLS, but refresh() sets it again from gridCols() before it adds
    // cells.
    private val grid = GridLayout(context).apply {
        columnCount = COLS
        useDefaultMargins = false
    }
    // Fixed GRID_H tall in classic mode; applyEp5ScrollHeight replaces this height in EP5.
    // Scrolling hides the floater, because the floater was placed at the slot's window position
    // before the scroll.
    private val scroll = TouchPassScrollView(context).apply {
        addView(grid, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, css(GRID_H))
        isVerticalScrollBarEnabled = false
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(css(1), 0xFFCCCCCC.toInt())
        }
        setOnScrollChangeListener { _, _, _, _, _ -> hideItemFloater() }
    }

    // Shows the selected item's name, filled by updateSelectionLabel. A long press opens item info
    // for the selection. With nothing selected it returns false, so the long press is left
    // unconsumed.
    private val nameLine = TextView(context).apply {
        setTextColor(Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(10).toFloat())
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setPadding(css(4), css(2), css(4), 0)
        setOnLongClickListener {
            val idx = selectedIndex
            if (idx < 0) return@setOnLongClickListener false
            onShowItemInfo(idx)
            true
        }
    }

    // Set by the checkbox below. requestDrop refuses drops while it is set, and showDesktopChooser
    // leaves out the DROP option.
    private var lockItemDrop = false
    private val lockDropBox = RoWindowChrome.checkbox(context, "Lock item drop", false) { lockItemDrop = it }

    // Starts hidden together with its row and bar. updateWeight fills in its text and colour but
    // does not change whether it is visible.
    private val weightLabel = TextView(context).apply {
        setTextColor(Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(10).toFloat())
        includeFontPadding = false
        text = "Weight : 0 / 0"
        isVisible = false
    }
    // Its width is set in pixels by updateWeight, starting from 0, inside the padded
    // weightBarTrack.
    private val weightBarFill = View(context).apply {
        setBackgroundColor(0xFF4262A5.toInt())
    }
    private val weightBarTrack = FrameLayout(context).apply {
        setBackgroundColor(0xFFFAFAFA.toInt())
        setPadding(css(1), css(1), css(1), css(1))
        isVisible = false
        addView(weightBarFill, FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT))
    }
    private val weightRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isVisible = false
        addView(weightLabel, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(weightBarTrack, LinearLayout.LayoutParams(css(72), css(8)).apply { marginStart = css(4) })
    }

    // Classic tab column with all four tabs, Fav included. applyEp5Chrome hides it.
    private val tabsCol = RoWindowChrome.verticalTabColumn(context, TAB_W, GRID_H, listOf(tabCon, tabEqp, tabEtc, tabFav))

    // Ribbed background behind the EP5 tabs, hidden until applyEp5Chrome turns it on.
    private val ep5TabBg = Ep5OverlayChrome.RibbedBarView(context).apply {
        isVisible = false
    }
    /** Tab art for the active EP5 tab. */
    private val ep5TabSprite = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
        isVisible = false
    }
    // Column of three transparent hit areas placed over the EP5 tab sprite: Con, Eqp and Etc from
    // top to bottom. There is no Fav area.
    private val ep5TabHits = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        isVisible = false
    }
    // Layers, from back to front: EP5 background, EP5 tab sprite, EP5 hit areas, classic column.
    // layoutEp5Chrome later raises the hit areas above the classic column so they get the taps.
    private val tabStrip = FrameLayout(context).apply {
        addView(ep5TabBg, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(ep5TabSprite, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        addView(ep5TabHits, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        addView(tabsCol, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Each hit area has weight 1 and height 0 (see ep5TabHit), so the three split the sprite's
        // height evenly.
        ep5TabHits.addView(ep5TabHit { setUiTab(UiTab.CON) })
        ep5TabHits.addView(ep5TabHit { setUiTab(UiTab.EQP) })
        ep5TabHits.addView(ep5TabHit { setUiTab(UiTab.ETC) })
    }

    // Chooses the EP5 layout in refresh, the cell builders and the touch paths. applyEp5Chrome
    // sets it, and nothing here sets it back to false.
    private var ep5Mode = false
    // Resize grip at the bottom-end of the footer. installEp5Resize maps horizontal drags on it to
    // column counts.
    private val ep5ResizeGrip = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        isVisible = false
    }
    // Art for the slot well drawn behind every EP5 cell. It is null until the slot bitmap loads,
    // and the refresh after the load rebuilds the cells with it.
    private var ep5SlotBg: Drawable? = null
    // Null in classic mode. ep5CellPx and ep5Dim then fall back to css() dp sizes.
    private var ep5HudScale: Ep5UiScale? = null
    private var ep5TitleRoot: FrameLayout? = null
    private val ep5FooterBg = Ep5OverlayChrome.HorizontalBarView(context).apply {
        isVisible = false
    }
    private var ep5TitleBar: Ep5TitleBar? = null
    /** Content row count last passed to the scrollbar. */
    private var ep5ContentRows = EP5_VISIBLE_ROWS
    // Scrollbar created once by applyEp5Chrome and added to the right of the scroll view in
    // scrollRow.
    private var ep5ScrollBar: Ep5OverlayChrome.AttachedScrollBar? = null
    // Viewport height last applied. It starts at -1 so the first applyEp5ScrollHeight always sets
    // the layout params.
    private var ep5ScrollHeightApplied = -1

    // Classic footer content: name line, lock checkbox and weight row. EP5 hides the whole column.
    private val footerRenewal = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(nameLine)
        addView(lockDropBox.root)
        addView(weightRow)
    }
    // Layers: EP5 bar art behind, the classic footer column over it, and the resize grip anchored
    // bottom-end.
    private val footer = FrameLayout(context).apply {
        addView(ep5FooterBg, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(footerRenewal, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(
            ep5ResizeGrip,
            FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END),
        )
    }

    // Row holding the grid scroll view, which takes all the spare width, and in EP5 the attached
    // scrollbar after it.
    private val scrollRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(scroll, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    }
    // Tabs on the left; on the right a column with the grid above the footer, sharing the
    // remaining width.
    private val bodyRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP
        addView(tabStrip)
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(scrollRow)
                addView(footer)
            },
            LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
        )
    }
    // The visible window. Dragging moves it through translationX/Y, and all hit tests use its
    // on-screen bounds.
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        elevation = css(6).toFloat()
        background = RoWindowChrome.panelBackground(css(1))
        addView(titleBar)
        addView(bodyRow)
    }

    // The overlay starts hidden and not clickable. Later children draw above earlier ones, and the
    // elevations order the pop-ups above the panel.
    init {
        isVisible = false
        isClickable = false
        isFocusable = false
        setBackgroundColor(Color.TRANSPARENT)
        addView(panel, LayoutParams(css(PANEL_W), LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(desktopChooserDim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(
            desktopChooserPanel,
            LayoutParams(css(160), LayoutParams.WRAP_CONTENT, Gravity.CENTER),
        )
        addView(
            itemFloater,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START),
        )
        addView(itemMenu, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The classic title bar drags the panel. In EP5 a second enableDrag is installed on the
        // new title view.
        enableDrag(titleBar, panel)
        // Drops outside the panel are handled by handleDesktopDrop. The panel's own listener below
        // answers true to every other action, so it takes drops made on the panel.
        setOnDragListener { target, ev -> handleDesktopDrop(target, ev) }
        // Drops on the panel bring items in from equipment, cart or storage. An inventory item
        // dropped back on its own panel is accepted with no action, so it is not treated as a
        // ground drop.
        panel.setOnDragListener { _, ev ->
            when (ev.action) {
                DragEvent.ACTION_DROP -> {
                    when (val payload = ItemDragHelper.parse(ev)) {
                        is ItemDragHelper.Payload.FromEquipment -> onUnequip(payload.index)
                        is ItemDragHelper.Payload.FromCart       -> onReceiveFromCart(payload.index)
                        is ItemDragHelper.Payload.FromStorage    -> onReceiveFromStorage(payload.index)
                        is ItemDragHelper.Payload.FromInventory  -> return@setOnDragListener true
                        else                                     -> return@setOnDragListener false
                    }
                    true
                }
                // Ends whatever highlight onDragHighlight started when the drag began.
                DragEvent.ACTION_DRAG_ENDED -> {
                    onDragEnd()
                    true
                }
                else -> true
            }
        }
        // Draws the CON tab as selected, matching the initial uiTab.
        applyTabChrome()
    }

    /**
     * Only touches on the panel (or while the panel is being dragged) reach the children;
     * touches elsewhere fall through to views behind this overlay.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A hidden overlay takes no touches, so views behind it receive them.
        if (!isVisible) return false
        // The item menu and the chooser's dim layer cover the whole overlay. They need every
        // touch, including ones outside the panel, so that a tap outside closes them.
        if (itemMenu.isVisible || desktopChooserDim.isVisible) {
            return super.dispatchTouchEvent(ev)
        }
        // While the amount prompt is open, touches go to the children as usual.
        if (dropPrompt != null) {
            return super.dispatchTouchEvent(ev)
        }
        // Touches outside the panel return false so views behind this full-screen overlay get
        // them. capturingDrag keeps delivering a title-bar or resize drag even after the finger
        // leaves the panel.
        if (!capturingDrag && !touchHitsPanel(ev)) return false
        // The end of a gesture stops drag capture and raises this window above the others.
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            capturingDrag = false
            focusWindowIfNeeded()
        }
        return super.dispatchTouchEvent(ev)
    }

    /** Bring this overlay in front of its siblings. */
    private fun focusWindowIfNeeded() {
        // Returns early when the overlay is already the last child and so already drawn on top.
        // This avoids a needless bringToFront.
        val parentGroup = parent as? ViewGroup ?: return
        if (parentGroup.indexOfChild(this) == parentGroup.childCount - 1) return
        bringToFront()
    }

    /** True when [ev] falls inside the panel, not the full-screen overlay. */
    private fun touchHitsPanel(ev: MotionEvent): Boolean {
        // Uses raw screen coordinates against the panel's on-screen position. That position
        // includes the translation applied by dragging, so the test follows the moved panel.
        val pos = IntArray(2)
        panel.getLocationOnScreen(pos)
        val x = ev.rawX
        val y = ev.rawY
        return x >= pos[0] && x < pos[0] + panel.width &&
            y >= pos[1] && y < pos[1] + panel.height
    }

    /** True when the raw screen point lies inside the visible panel. */
    fun containsScreenPoint(rawX: Float, rawY: Float): Boolean {
        // Same bounds test for callers outside, in raw screen coordinates. A hidden overlay never
        // contains the point.
        if (!isVisible) return false
        val pos = IntArray(2)
        panel.getLocationOnScreen(pos)
        return rawX >= pos[0] && rawX < pos[0] + panel.width &&
            rawY >= pos[1] && rawY < pos[1] + panel.height
    }

    // Set on ACTION_DOWN by the title-bar drag handle and the EP5 resize grip. Cleared on
    // UP/CANCEL by the handle's listener or by dispatchTouchEvent. While it is set, moves outside
    // the panel still reach the children.
    private var capturingDrag = false

    fun show() {
        // ensureLoaded runs before the grid is built. The tab may switch to a non-empty bag before
        // the refresh that draws it.
        itemInfo.ensureLoaded()
        isVisible = true
        bringToFront()
        preferNonEmptyTab()
        refresh()
    }

    // Clears the selection and double-tap memory so the first tap after reopening is not taken as
    // a double tap. It closes every pop-up before telling the owner through onClose.
    fun dismiss() {
        isVisible = false
        selectedIndex = -1
        lastTapIndex = -1
        lastTapAtMs = 0L
        hideItemFloater()
        hideDropPrompt()
        hideDesktopChooser()
        hideItemMenu()
        onClose()
    }

    fun toggle() {
        if (isVisible) dismiss() else show()
    }

    // Binding the same store reference again does nothing. A new store sets lastSeq to -1, so the
    // next updateFromSeq with any sequence of 0 or more refreshes.
    fun bind(store: InventoryStore?) {
        if (this.store === store) return
        this.store = store
        lastSeq = -1
        if (isVisible) refresh()
    }

    // While hidden, sequences are ignored and lastSeq stays put; show() refreshes anyway. Example:
    // lastSeq 5, seq 6 during an EP5 scroll gesture stores deferredSeq 6, and finishScrollGesture
    // later sets lastSeq 6 and refreshes.
    fun updateFromSeq(seq: Int) {
        if (!isVisible || seq == lastSeq) return
        if (ep5Mode && scrollTouchActive) {
            deferredSeq = seq
            return
        }
        lastSeq = seq
        refresh()
    }

    /**
     * Shows weight and max weight divided by 10 and tints the label by
     * [StatusPackets.overweightLevel].
     */
    fun updateWeight(weight: Int, maxWeight: Int) {
        // The EP5 layout shows no weight row, so updates are skipped.
        if (ep5Mode) return
        // Integer division with negatives clamped to 0. Example: weight 12345 and max 24000 give
        // "Weight : 1234 / 2400".
        val weightDisplay = (weight / 10).coerceAtLeast(0)
        val maxDisplay = (maxWeight / 10).coerceAtLeast(0)
        weightLabel.text = "Weight : $weightDisplay / $maxDisplay"

        // The two level values from overweightLevel pick the warning colours; any other level is
        // black.
        weightLabel.setTextColor(
            when (StatusPackets.overweightLevel(weight, maxWeight)) {
                2 -> 0xFFFF0000.toInt()
                1 -> 0xFFE0A000.toInt()
                else -> Color.BLACK
            },
        )

        // A max of 0 or less gives an empty bar instead of a division by zero.
        val fraction = if (maxWeight <= 0) 0f else (weight.toFloat() / maxWeight)
        // Posted so the track has been laid out and its width is known. css(2) removes the 1 dp
        // padding on each side. Example: a 144 px track at css(2)=4 and fraction 0.5 gives a fill
        // of 70 px.
        weightBarFill.post {
            val inner = (weightBarTrack.width - css(2)).coerceAtLeast(0)
            val w = (inner * fraction.coerceIn(0f, 1f)).toInt()
            weightBarFill.layoutParams = FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT)
        }
    }

    /** Opens the drop flow for a bag slot, unless the item is equipped. */
    fun promptDrop(index: Int) {
        // Returns silently when the index has no item or the item is equipped. It shows the window
        // first so the prompt opens over it.
        val item = store?.get(index) ?: return
        if (item.equipped) return
        if (!isVisible) show()
        requestDrop(index, item)
    }

    /** Opens the amount prompt, capped at [max] (at least 1). */
    fun promptAmount(name: String, max: Int, onConfirm: (Int) -> Unit) {
        if (!isVisible) show()
        showAmountPrompt(name, max.coerceAtLeast(1), onConfirm)
    }

    /** A single item drops one; a stack asks for the quantity first. */
    private fun requestDrop(index: Int, item: InvItem) {
        // Checks run in order: drop lock, then open equipment window, then stack size. Example:
        // amount 0 or 1 gives max 1 and drops one item at once with no prompt.
        if (lockItemDrop) {
            Toast.makeText(context, "Item drop is locked.", Toast.LENGTH_SHORT).show()
            return
        }
        if (isEquipmentOpen()) {
            onDropBlockedByEquipWin()
            return
        }
        val max = item.amount.coerceAtLeast(1)
        if (max <= 1) {
            onDrop(index, 1)
            return
        }
        // Opens the prompt with both its starting amount and its cap set to the full stack.
        showAmountPrompt(itemInfo.itemName(item), max) { qty ->
            onDrop(index, qty)
        }
    }

    // Converts a drag point to overlay-local coordinates: the target's screen origin minus the
    // overlay's screen origin, plus the event's offset inside the target.
    private fun dropXYInOverlay(target: View, ev: DragEvent): Pair<Float, Float> {
        val targetLoc = IntArray(2)
        val overlayLoc = IntArray(2)
        target.getLocationOnScreen(targetLoc)
        getLocationOnScreen(overlayLoc)
        return (targetLoc[0] - overlayLoc[0] + ev.x) to (targetLoc[1] - overlayLoc[1] + ev.y)
    }

    // Overlay drop handler. Cart and storage items come back into the bag. Inventory items are
    // offered to trade, cart, storage and the equip zone in that order, then fall to the
    // ground-drop prompt.
    private fun handleDesktopDrop(target: View, ev: DragEvent): Boolean {
        return when (ev.action) {
            DragEvent.ACTION_DROP -> {
                when (val payload = ItemDragHelper.parse(ev)) {
                    is ItemDragHelper.Payload.FromCart    -> { onReceiveFromCart(payload.index); true }
                    is ItemDragHelper.Payload.FromStorage -> { onReceiveFromStorage(payload.index); true }
                    is ItemDragHelper.Payload.FromInventory -> {
                        // A missing or equipped item refuses the drop.
                        val item = store?.get(payload.index) ?: return false
                        if (item.equipped) return false

                        // Trade drop takes precedence over all other targets.
                        if (tryTradeDrop(target, ev, payload.index)) return true
                        // Cart / storage are tried before the equip zone; both return false
                        // when that window is not available.
                        if (tryCartDrop(target, ev, payload.index)) return true
                        if (tryStorageDrop(target, ev, payload.index)) return true
                        // The equip-drop zone is tried before dropping to the ground.
                        val loc = IntArray(2)
                        target.getLocationOnScreen(loc)
                        val screenX = loc[0] + ev.x
                        val screenY = loc[1] + ev.y
                        if (onTryEquipDrop(payload.index, screenX, screenY)) return true
                        // If the equip window is open but the drop wasn't in the zone, block the
                        // ground drop so items cannot be thrown while the equip UI is shown.
                        if (isEquipmentOpen()) {
                            onDropBlockedByEquipWin()
                            return true
                        }
                        // Reached only when every window target declined and no equipment window
                        // is open. Lock and stack checks still apply inside requestDrop.
                        promptDrop(payload.index)
                        true
                    }
                    else -> false
                }
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                onDragEnd()
                true
            }
            // Accepting DRAG_STARTED only for inventory, cart and storage payloads means the
            // overlay takes part in those drags only. Equipment drags are refused here and are
            // accepted only by the panel.
            DragEvent.ACTION_DRAG_STARTED -> {
                val payload = ItemDragHelper.parse(ev)
                payload is ItemDragHelper.Payload.FromInventory ||
                    payload is ItemDragHelper.Payload.FromCart ||
                    payload is ItemDragHelper.Payload.FromStorage
            }
            else -> true
        }
    }

    // ── Drop amount prompt overlay ────────────────────────────────────
    private var dropPrompt: View? = null
    // Points to the same view as dropPrompt. dispatchTouchEvent tests dropPrompt, while this typed
    // reference is used for dismiss and skin reloads.
    private var amountInput: Ep5InputBoxOverlay? = null

    // Trade is tried first, without an availability check; the callback decides by screen
    // position.
    private fun tryTradeDrop(target: View, ev: DragEvent, index: Int): Boolean {
        val loc = IntArray(2); target.getLocationOnScreen(loc)
        return onTryTradeDrop(index, loc[0] + ev.x, loc[1] + ev.y)
    }

    private fun tryCartDrop(target: View, ev: DragEvent, index: Int): Boolean {
        // Returns false at once when no cart is open, so the next target in handleDesktopDrop is
        // tried.
        if (!hasCart()) return false
        val loc = IntArray(2); target.getLocationOnScreen(loc)
        return onTryCartDrop(index, loc[0] + ev.x, loc[1] + ev.y)
    }

    private fun tryStorageDrop(target: View, ev: DragEvent, index: Int): Boolean {
        // Same short-circuit for storage.
        if (!hasStorage()) return false
        val loc = IntArray(2); target.getLocationOnScreen(loc)
        return onTryStorageDrop(index, loc[0] + ev.x, loc[1] + ev.y)
    }

    // Rebuilds the option list on every open. HOTKEY needs an unequipped hotkeyable item, CART and
    // STORAGE need the window open and a move callback, and DROP needs the drop lock to be off.
    private fun showDesktopChooser(index: Int, x: Float, y: Float) {
        pendingDesktopIndex = index
        pendingDesktopX = x
        pendingDesktopY = y

        desktopChooserPanel.removeAllViews()
        desktopChooserPanel.addView(TextView(context).apply {
            text = "Place on desktop?"
            setTextColor(Color.BLACK)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
            setPadding(css(4), css(4), css(4), css(8))
        })

        val item = store?.get(index)
        if (item != null && !item.equipped && item.isHotkeyableType) {
            desktopChooserPanel.addView(desktopChooserOption("HOTKEY") {
                // Reads the item again at click time from the saved index, because the store may
                // have changed while the chooser was open.
                val item = store?.get(pendingDesktopIndex)
                hideDesktopChooser()
                if (item != null && !item.equipped && item.isHotkeyableType) {
                    onPlaceHotkey(item.itemId, pendingDesktopX, pendingDesktopY)
                }
            })
        }
        if (hasCart() && onMoveToCart != null) {
            desktopChooserPanel.addView(desktopChooserOption("CART") {
                val idx = pendingDesktopIndex
                val item = store?.get(idx)
                hideDesktopChooser()
                if (item != null && !item.equipped && idx >= 0)
                    // Moves the whole stack, at least 1.
                    onMoveToCart?.invoke(idx, item.amount.coerceAtLeast(1))
            })
        }
        if (hasStorage() && onMoveToStorage != null) {
            desktopChooserPanel.addView(desktopChooserOption("STORAGE") {
                val idx = pendingDesktopIndex
                val item = store?.get(idx)
                hideDesktopChooser()
                if (item != null && !item.equipped && idx >= 0)
                    onMoveToStorage?.invoke(idx, item.amount.coerceAtLeast(1))
            })
        }
        if (!lockItemDrop) {
            desktopChooserPanel.addView(desktopChooserOption("DROP") {
                // The index is read before hideDesktopChooser resets it to -1.
                val idx = pendingDesktopIndex
                hideDesktopChooser()
                if (idx >= 0) promptDrop(idx)
            })
        }
        desktopChooserDim.isVisible = true
        desktopChooserPanel.isVisible = true
    }

    // One full-width option row with a bottom gap; the click runs the given action.
    private fun desktopChooserOption(label: String, onClick: () -> Unit) = TextView(context).apply {
        text = label
        setTextColor(Color.BLACK)
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(14).toFloat())
        setPadding(css(10), css(10), css(10), css(10))
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(css(1), 0xFFCCCCCC.toInt())
            cornerRadius = css(2).toFloat()
        }
        layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = css(4)
        }
        setOnClickListener { onClick() }
    }

    // Resetting the pending index means a late click from a stale option finds nothing to act on.
    private fun hideDesktopChooser() {
        desktopChooserDim.isVisible = false
        desktopChooserPanel.isVisible = false
        pendingDesktopIndex = -1
    }

    // Closes any other pop-up first. Rows: View for every item, Hotkey only for unequipped
    // hotkeyable items.
    private fun showItemMenu(item: InvItem, screenX: Float, screenY: Float) {
        hideItemMenu()
        hideDesktopChooser()
        hideItemFloater()

        data class MenuRow(val label: String, val onClick: () -> Unit)

        val rows = mutableListOf<MenuRow>()
        rows += MenuRow("View") {
            hideItemMenu()
            onShowItemInfo(item.index)
        }
        if (!item.equipped && item.isHotkeyableType) {
            rows += MenuRow("Hotkey") {
                hideItemMenu()
                onPlaceHotkeyDock(item.itemId)
            }
        }
        if (rows.isEmpty()) return

        itemMenuList.removeAllViews()
        rows.forEachIndexed { i, row ->
            if (i > 0) {
                itemMenuList.addView(View(context).apply {
                    setBackgroundColor(0xFFCECECE.toInt())
                    layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, css(1)).apply {
                        topMargin = css(2)
                        bottomMargin = css(2)
                    }
                })
            }
            // Each row gets its own drawable so a press tints only that row. The touch listener
            // returns false, so the click still fires.
            val rowBg = GradientDrawable().apply { setColor(Color.WHITE) }
            itemMenuList.addView(TextView(context).apply {
                text = row.label
                setTextColor(Color.BLACK)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
                typeface = Typeface.SANS_SERIF
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                includeFontPadding = false
                setPadding(css(10), css(8), css(10), css(8))
                background = rowBg
                isClickable = true
                setOnClickListener { row.onClick() }
                setOnTouchListener { _, ev ->
                    when (ev.actionMasked) {
                        MotionEvent.ACTION_DOWN -> rowBg.setColor(0xFFD0E8FF.toInt())
                        MotionEvent.ACTION_UP,
                        MotionEvent.ACTION_CANCEL -> rowBg.setColor(Color.WHITE)
                    }
                    false
                }
                layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            })
        }

        // Raises the overlay among its siblings, then the menu among the overlay's children.
        bringToFront()
        itemMenu.isVisible = true
        itemMenu.bringToFront()
        // Posted so itemMenu has been laid out and its screen position and size are known.
        itemMenu.post { positionItemMenu(screenX, screenY) }
    }

    // Measures the panel at its fixed width and turns the screen point into menu-local
    // coordinates. Past the right or bottom edge it flips the panel to the left or above the
    // point. Example: width 1000, w 240, pad 8 gives maxX 752, so a point at 900 places the menu
    // at 660.
    private fun positionItemMenu(screenX: Float, screenY: Float) {
        val loc = IntArray(2)
        itemMenu.getLocationOnScreen(loc)
        itemMenuPanel.measure(
            MeasureSpec.makeMeasureSpec(css(MENU_W), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val w = itemMenuPanel.measuredWidth
        val h = itemMenuPanel.measuredHeight
        val pad = css(4)
        val maxX = (itemMenu.width - w - pad).coerceAtLeast(0)
        val maxY = (itemMenu.height - h - pad).coerceAtLeast(0)
        var x = (screenX - loc[0]).toInt()
        var y = (screenY - loc[1]).toInt()
        if (x > maxX) x = (x - w).coerceIn(0, maxX)
        if (y > maxY) y = (y - h).coerceIn(0, maxY)
        itemMenuPanelLp.leftMargin = x.coerceIn(0, maxX)
        itemMenuPanelLp.topMargin = y.coerceIn(0, maxY)
        itemMenuPanelLp.gravity = Gravity.TOP or Gravity.START
        itemMenuPanel.layoutParams = itemMenuPanelLp
    }

    // Emptying the list drops the row closures, which hold the item.
    private fun hideItemMenu() {
        itemMenu.isVisible = false
        itemMenuList.removeAllViews()
    }

    // Removes the prompt from whichever parent showAmountPrompt attached it to, then clears both
    // references so dispatchTouchEvent stops passing all touches through.
    private fun hideDropPrompt() {
        amountInput?.dismiss()
        (amountInput?.parent as? ViewGroup)?.removeView(amountInput)
        amountInput = null
        dropPrompt?.let { (it.parent as? ViewGroup)?.removeView(it) }
        dropPrompt = null
        elevation = 0f
    }

    private fun showAmountPrompt(name: String, max: Int, onConfirm: (Int) -> Unit) {
        // Any open prompt is replaced. The confirm callback removes this prompt before onConfirm
        // runs.
        hideDropPrompt()
        bringToFront()
        val overlay = Ep5InputBoxOverlay(context, textures, scope)
        amountInput = overlay
        dropPrompt = overlay
        // Attach to the parent when there is one, otherwise to this overlay.
        (parent as? ViewGroup ?: this).addView(overlay, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        overlay.bringToFront()
        overlay.show(name, max, max) { qty ->
            hideDropPrompt()
            onConfirm(qty)
        }
    }

    // ── Drag ─────────────────────────────────────────────────────────

    private fun enableDrag(handle: View, target: View, ignoreChildren: Boolean = false) {
        var downRawX = 0f
        var downRawY = 0f
        var originTx = 0f
        var originTy = 0f
        var active = false
        handle.setOnTouchListener { touched, ev ->
            if (ignoreChildren && ev.actionMasked == MotionEvent.ACTION_DOWN &&
                touchHitsInteractiveChild(touched, ev.x, ev.y)
            ) {
                return@setOnTouchListener false
            }
            if (!ignoreChildren && ev.actionMasked == MotionEvent.ACTION_DOWN &&
                touchHitsInteractiveChild(touched, ev.x, ev.y)
            ) {
                return@setOnTouchListener false
            }
            when (ev.actionMasked) {
                // Records the raw start point and the current translation, so each move sets an
                // absolute offset instead of adding up deltas.
                MotionEvent.ACTION_DOWN -> {
                    downRawX = ev.rawX
                    downRawY = ev.rawY
                    originTx = target.translationX
                    originTy = target.translationY
                    active = true
                    capturingDrag = true
                    // Stops ancestor views, such as scrolling containers, from taking over the
                    // drag.
                    disallowParentIntercept(touched)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!active) return@setOnTouchListener false
                    target.translationX = originTx + (ev.rawX - downRawX)
                    target.translationY = originTy + (ev.rawY - downRawY)
                    // Clamps after every move so the window cannot be dragged fully off screen.
                    clampToParent(target)
                    true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
                -> {
                    // Reports whether this listener owned the gesture, so a release with no drag
                    // is not consumed.
                    val consumed = active
                    active = false
                    capturingDrag = false
                    consumed
                }
                else -> false
            }
        }
    }

    // Walks up every ancestor, not just the direct parent.
    private fun disallowParentIntercept(v: View) {
        var p = v.parent
        while (p != null) {
            p.requestDisallowInterceptTouchEvent(true)
            p = p.parent
        }
    }

    // Recursive hit test using layout bounds. Coordinates are shifted into each child's local
    // space by subtracting its left and top. Hidden children are skipped.
    private fun touchHitsInteractiveChild(container: View, x: Float, y: Float): Boolean {
        if (container !is ViewGroup) return false
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (!child.isShown) continue
            if (x < child.left || x >= child.right || y < child.top || y >= child.bottom) continue
            if (child is EditText || child.isClickable || child.isFocusable) return true
            if (child is ViewGroup) {
                val cx = x - child.left
                val cy = y - child.top
                if (touchHitsInteractiveChild(child, cx, cy)) return true
            }
        }
        return false
    }

    // Keeps at least 40 dp of the window inside each parent edge. It does nothing before layout,
    // while sizes are zero. Example: parent 1080 px, margin 80 and left at 1050 give dx -50, so
    // left becomes 1000.
    private fun clampToParent(target: View) {
        val parent = target.parent as? View ?: return
        if (parent.width == 0 || parent.height == 0 || target.width == 0) return
        val margin = css(40).toFloat()
        val left = target.left + target.translationX
        val top = target.top + target.translationY
        val right = left + target.width
        val bottom = top + target.height
        var dx = 0f
        var dy = 0f
        if (right < margin) dx += margin - right
        if (left > parent.width - margin) dx -= left - (parent.width - margin)
        if (bottom < margin) dy += margin - bottom
        if (top > parent.height - margin) dy -= top - (parent.height - margin)
        target.translationX += dx
        target.translationY += dy
    }

    // ── Grid ─────────────────────────────────────────────────────────

    private enum class UiTab { CON, EQP, ETC, FAV }

    // Clears the selection and refreshes so the new bag is drawn without a stale highlight.
    private fun setUiTab(next: UiTab) {
        if (uiTab == next) return
        uiTab = next
        selectedIndex = -1
        applyTabChrome()
        refresh()
    }

    // Switches only when the current tab is empty, trying CON, EQP, then ETC. FAV is never chosen
    // because its bag is always empty. No refresh here; show() refreshes afterwards.
    private fun preferNonEmptyTab() {
        if (store == null) return
        if (bagForUiTab(uiTab).isNotEmpty()) return
        val first = listOf(UiTab.CON, UiTab.EQP, UiTab.ETC).firstOrNull { bagForUiTab(it).isNotEmpty() } ?: return
        uiTab = first
        applyTabChrome()
    }

    // Maps UI tabs to store tabs. FAV always yields an empty list.
    private fun bagForUiTab(t: UiTab): List<InvItem> {
        val s = store ?: return emptyList()
        return when (t) {
            UiTab.CON -> s.bagFor(Tab.USABLE)
            UiTab.EQP -> s.bagFor(Tab.EQUIP)
            UiTab.ETC -> s.bagFor(Tab.ETC)
            UiTab.FAV -> emptyList()
        }
    }

    // Index 0..3 in tab order. EP5 has art for three tabs, so index 3 is clamped to 2.
    private fun applyTabChrome() {
        val selected = when (uiTab) {
            UiTab.CON -> 0
            UiTab.EQP -> 1
            UiTab.ETC -> 2
            UiTab.FAV -> 3
        }
        if (ep5Mode) {
            // EP5 swaps the tab sprite; Fav shares the Etc art.
            loadEp5TabSprite(selected.coerceAtMost(2))
            return
        }
        RoWindowChrome.applyTabSelection(
            context,
            listOf(tabCon, tabEqp, tabEtc, tabFav),
            selected,
        )
    }

    // ── Refresh ──────────────────────────────────────────────────────

    private fun ep5TabHit(onClick: () -> Unit): View {
        return View(context).apply {
            isClickable = true
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
            setOnClickListener { onClick() }
        }
    }

    /** Loads the EP5 tab sprite for [tabIndex]. */
    private fun loadEp5TabSprite(tabIndex: Int) {
        // Loads off the main thread and sets the image back on the scope. A null bitmap leaves the
        // current sprite in place.
        scope.launch {
            val bmp = loadEp5TabSpriteBitmap(tabIndex, fresh = false)
            if (bmp != null) ep5TabSprite.setImageBitmap(bmp)
        }
    }

    private suspend fun loadEp5TabSpriteBitmap(tabIndex: Int, fresh: Boolean): Bitmap? =
        withContext(Dispatchers.IO) {
            loadTabSpriteArt(tabIndex, fresh)
        }

    private suspend fun loadTabSpriteArt(
        tabIndex: Int,
        fresh: Boolean,
    ): Bitmap? {
        // The file suffix is the clamped index plus one: index 0 gives tab_itm_01, index 2 and
        // above give tab_itm_03. fresh=true goes through the skin reload path instead of the plain
        // load.
        val name = "basic_interface/tab_itm_0${(tabIndex + 1).coerceIn(1, 3)}.bmp"
        return if (fresh) {
            textures.reloadSkinUi(name)
        } else {
            textures.load(name)
        }
    }

    /** Scaled cell size for the HUD grid (32×32 classic). */
    private fun ep5CellPx(): Int = ep5HudScale?.px(CELL) ?: css(CELL)

    private fun ep5Dim(classic: Int): Int = ep5HudScale?.px(classic) ?: css(classic)

    /** Viewport height for the grid: six rows plus top/bottom padding. */
    private fun ep5ScrollViewportHeight(scale: Ep5UiScale): Int {
        val cell = scale.px(CELL)
        return scale.px(EP5_PAD_TOP) + cell * EP5_VISIBLE_ROWS + scale.px(EP5_PAD_BOTTOM)
    }

    // Returns early when the height is unchanged, so repeated refreshes do not replace layout
    // params and request layout. The row, the scroll view and the scrollbar all get the same
    // height.
    private fun applyEp5ScrollHeight(scale: Ep5UiScale) {
        val h = ep5ScrollViewportHeight(scale)
        if (h == ep5ScrollHeightApplied) return
        ep5ScrollHeightApplied = h
        scrollRow.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h)
        scroll.layoutParams = LinearLayout.LayoutParams(0, h, 1f)
        ep5ScrollBar?.layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, h)
        scrollRow.requestLayout()
    }

    /** Applies the scroll height and updates the scrollbar for [contentRows] rows. */
    private fun syncEp5ScrollBar(contentRows: Int) {
        // The row count is stored even before layout so layoutEp5Chrome can reuse it. The
        // scrollbar sync is posted until after the grid lays out.
        if (!ep5Mode) return
        val scale = ep5HudScale ?: return
        ep5ContentRows = contentRows
        applyEp5ScrollHeight(scale)
        ep5ScrollBar?.updateGridMetrics(contentRows, EP5_VISIBLE_ROWS, ep5CellPx())
        grid.post { ep5ScrollBar?.sync() }
    }

    private fun applyEp5ScrollPadding(scale: Ep5UiScale) {
        scroll.setPadding(
            scale.px(EP5_PAD_H),
            scale.px(EP5_PAD_TOP),
            scale.px(EP5_PAD_H),
            scale.px(EP5_PAD_BOTTOM),
        )
    }

    // Classic mode always uses COLS.
    private fun gridCols(): Int = if (ep5Mode) ep5GridCols else COLS

    /** Deferred until scroll gesture ends so GridLayout never detaches slots under the active drag. */
    private var refreshPending = false
    // True from ACTION_DOWN in the EP5 touch handler until finishScrollGesture. refresh() and
    // updateFromSeq defer while it is set.
    private var scrollTouchActive = false
    // Store sequence held back during a gesture; -1 means none.
    private var deferredSeq: Int = -1

    private fun refresh() {
        // Rebuilding during a scroll would detach the cell under the finger. The request is only
        // marked here and replayed by finishScrollGesture.
        if (ep5Mode && scrollTouchActive) {
            refreshPending = true
            return
        }
        refreshPending = false
        // The scroll offset is saved before the cells are removed, so EP5 can restore it after the
        // rebuild.
        val scrollY = scroll.scrollY
        val items = bagForUiTab(uiTab)
        val cols = gridCols()
        grid.columnCount = cols
        // Every cell is thrown away and built again; no views are reused.
        grid.removeAllViews()

        val cell = if (ep5Mode) ep5CellPx() else css(CELL)
        val margin = if (ep5Mode) 0 else css(2)

        // HUD: every slot lives in one GridLayout (no recycling), at least six rows.
        // Classic keeps a fixed six-row grid.
        val contentRows = if (ep5Mode) {
            // Example with 6 columns: 40 items need (40+5)/6 = 7 rows (42 slots), while 10 items
            // still get the 6-row minimum (36 slots).
            maxOf(ROWS_MIN, if (items.isEmpty()) 0 else (items.size + cols - 1) / cols)
        } else {
            ROWS_MIN
        }
        val viewSlots = cols * contentRows
        // Classic always builds 36 slots, but more items than that are all still added. With 40
        // items the grid gets a seventh row of 4 cells.
        val cellCount = items.size.coerceAtLeast(viewSlots)
        for (i in 0 until cellCount) {
            val row = i / cols
            val col = i % cols
            val item = items.getOrNull(i)
            val cellView = if (item != null) itemSlot(item, cell) else emptySlot(cell)
            // Explicit row and column specs put cell i at row i/cols, column i%cols.
            val lp = GridLayout.LayoutParams().apply {
                width = cell
                height = cell
                rowSpec = GridLayout.spec(row)
                columnSpec = GridLayout.spec(col)
                setMargins(margin, margin, margin, margin)
            }
            grid.addView(cellView, lp)
        }
        // Run after the rebuild so the name line matches the new store contents.
        updateSelectionLabel()
        if (ep5Mode) {
            syncEp5ScrollBar(contentRows)
            if (!scrollTouchActive) {
                scroll.post {
                    // Posted so the rebuilt grid has its height. The old offset is clamped to the
                    // new scroll range, 0 when the content fits.
                    val maxScroll = (grid.height - scroll.height + scroll.paddingTop + scroll.paddingBottom)
                        .coerceAtLeast(0)
                    scroll.scrollTo(0, scrollY.coerceIn(0, maxScroll))
                }
            }
        }
    }

    /** Finger-scroll grid for HUD; a drag past the slop starts an item drag, a long press opens the menu. */
    private fun installEp5ScrollGestures() {
        scroll.setEp5GestureMode(true)
        // In EP5 the grid and its cells are not clickable. Taps, long presses and drags are
        // resolved here by hit-testing in findSlot.
        grid.isClickable = false
        grid.isFocusable = false

        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        val longPressMs = ViewConfiguration.getLongPressTimeout().toLong()
        var downRawX = 0f
        var downRawY = 0f
        var dragStarted = false
        var pendingLayout: FrameLayout? = null
        var pendingItem: InvItem? = null
        // Fires when a finger rests on an item past the long-press timeout without moving past the
        // slop. It selects the item and opens the menu at the slot's centre. Clearing the pending
        // slot and item keeps the later UP from also counting as a tap.
        val longPressRun = Runnable {
            val slot = pendingLayout ?: return@Runnable
            val item = pendingItem ?: return@Runnable
            selectedIndex = item.index
            updateSelectionLabel()
            val loc = IntArray(2)
            slot.getLocationOnScreen(loc)
            showItemMenu(item, loc[0] + slot.width / 2f, loc[1] + slot.height / 2f)
            pendingLayout = null
            pendingItem = null
        }

        // Returning false leaves the gesture to the scroll view. Returning true after a drag
        // starts keeps the later events.
        scroll.setOverlayTouchHandler { ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    scrollTouchActive = true
                    downRawX = ev.rawX
                    downRawY = ev.rawY
                    dragStarted = false
                    // View-local touch converted to grid content coordinates. Example: y 50,
                    // paddingTop 6, scrollY 128 gives gy 172, which is row 2 with 64 px cells.
                    val gx = ev.x - scroll.paddingLeft
                    val gy = ev.y - scroll.paddingTop + scroll.scrollY
                    val (slot, item) = findSlot(gx, gy)
                    pendingLayout = slot
                    pendingItem = item
                    // Cancels any long press still pending from an earlier touch. A new one is
                    // armed only when an item lies under the finger.
                    scroll.removeCallbacks(longPressRun)
                    if (item != null) {
                        scroll.postDelayed(longPressRun, longPressMs)
                    }
                    false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (dragStarted) return@setOverlayTouchHandler true
                    val dx = ev.rawX - downRawX
                    val dy = ev.rawY - downRawY
                    // Compares squared distances to avoid a square root. Example: a slop of 16 px
                    // means a movement over 256 px² counts.
                    if (dx * dx + dy * dy > touchSlop * touchSlop) {
                        scroll.removeCallbacks(longPressRun)
                        val slot = pendingLayout
                        val item = pendingItem
                        // When the finger went down on an empty cell, moving past the slop only
                        // scrolls.
                        if (slot != null && item != null) {
                            dragStarted = true
                            selectedIndex = item.index
                            updateSelectionLabel()
                            onDragHighlight(item.location)
                            ItemDragHelper.startDrag(
                                slot,
                                ItemDragHelper.Payload.FromInventory(item.index),
                                slot,
                            )
                            return@setOverlayTouchHandler true
                        }
                    }
                    false
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
                -> {
                    scroll.removeCallbacks(longPressRun)
                    // The UP is consumed only if it ended an item drag.
                    val consumed = dragStarted
                    if (dragStarted) {
                        onDragEnd()
                    } else {
                        // A tap within the slop acts like tapping the slot.
                        val item = pendingItem
                        val slot = pendingLayout
                        if (item != null && slot != null) {
                            val dx = ev.rawX - downRawX
                            val dy = ev.rawY - downRawY
                            // A release within the slop is a tap; a larger movement was a scroll
                            // and selects nothing.
                            if (dx * dx + dy * dy <= touchSlop * touchSlop) {
                                onItemTap(item, slot)
                            }
                        }
                    }
                    dragStarted = false
                    pendingLayout = null
                    pendingItem = null
                    // Replays any refresh or store sequence that was deferred while the finger was
                    // down.
                    finishScrollGesture()
                    consumed
                }
                else -> false
            }
        }
    }

    /** [gx]/[gy] are in grid content coordinates (scroll + padding already applied). */
    private fun findSlot(gx: Float, gy: Float): Pair<FrameLayout?, InvItem?> {
        for (i in 0 until grid.childCount) {
            val view = grid.getChildAt(i) as? FrameLayout ?: continue
            if (gx >= view.left && gx < view.right &&
                gy >= view.top && gy < view.bottom
            ) {
                val item = view.getTag(TAG_EP5_ITEM) as? InvItem
                return view to item
            }
        }
        return null to null
    }

    // A pending refresh takes priority. Otherwise a deferred sequence is applied only if it
    // differs from lastSeq, and then it is consumed.
    private fun finishScrollGesture() {
        scrollTouchActive = false
        if (refreshPending) {
            refreshPending = false
            refresh()
            return
        }
        val seq = deferredSeq
        if (seq >= 0 && seq != lastSeq) {
            deferredSeq = -1
            lastSeq = seq
            refresh()
        }
    }

    /** Slot well on every EP5 cell (filled and empty). */
    private fun ep5SlotBackground(cell: Int): ImageView =
        ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            setImageDrawable(ep5SlotBg)
            layoutParams = FrameLayout.LayoutParams(cell, cell)
            // Cell FrameLayout owns taps/drags; well must not steal touches.
            isClickable = false
            isFocusable = false
        }

    // ── Cells ────────────────────────────────────────────────────────

    private fun emptySlot(cell: Int): FrameLayout {
        if (ep5Mode) {
            return FrameLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(cell, cell)
                addView(ep5SlotBackground(cell))
            }
        }
        val slot = View(context).apply {
            background = RoWindowChrome.slotOval(css(1))
        }
        return FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(cell, cell)
            addView(
                slot,
                FrameLayout.LayoutParams((cell - css(2) * 2), (cell * 0.55f).toInt()).apply {
                    gravity = Gravity.CENTER
                },
            )
        }
    }

    // EP5 cells are inert and tagged with their item for findSlot. Classic cells are clickable and
    // carry their own click, long-click and touch handlers.
    private fun itemSlot(item: InvItem, cell: Int): FrameLayout {
        val slot = if (ep5Mode) null else View(context).apply {
            background = RoWindowChrome.slotOval(css(1))
        }
        val iconView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            isClickable = false
            isFocusable = false
        }
        val qty = TextView(context).apply {
            // A negative amount is shown as 0.
            text = item.amount.coerceAtLeast(0).toString()
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(10).toFloat())
            typeface = Typeface.SANS_SERIF
            includeFontPadding = false
            gravity = Gravity.BOTTOM or Gravity.END
            setShadowLayer(1f, -1f, -1f, Color.WHITE)
            isClickable = false
            isFocusable = false
        }
        val container = FrameLayout(context).apply {
            if (ep5Mode) {
                isClickable = false
                isFocusable = false
                isLongClickable = false
                setTag(TAG_EP5_ITEM, item)
            } else {
                isClickable = true
                isFocusable = true
            }
            // A tinted foreground with a border marks the selected item.
            foreground = if (item.index == selectedIndex) {
                GradientDrawable().apply {
                    setColor(0x443388CC)
                    setStroke(css(1), 0xFF3388CC.toInt())
                }
            } else {
                null
            }
            if (!ep5Mode) {
                setOnClickListener { onItemTap(item, it) }
                setOnLongClickListener {
                    selectedIndex = item.index
                    updateSelectionLabel()
                    val loc = IntArray(2)
                    it.getLocationOnScreen(loc)
                    showItemMenu(item, loc[0] + it.width / 2f, loc[1] + it.height / 2f)
                    true
                }

                // Each cell gets fresh boxes, so every cell keeps its own start point and drag
                // flag.
                setOnTouchListener(
                    InventoryOverlayTouchListener(Ref.FloatRef(), Ref.FloatRef(), Ref.BooleanRef(), this, this@InventoryOverlay, item),
                )
            }
        }
        // EP5 layout: well, icon centred at the top with a margin, quantity centred at the bottom,
        // all sized through ep5Dim.
        if (ep5Mode) {
            qty.setTextSize(TypedValue.COMPLEX_UNIT_PX, ep5Dim(EP5_QTY_TEXT).toFloat())
            qty.gravity = Gravity.CENTER
            container.addView(ep5SlotBackground(cell))
            container.addView(
                iconView,
                FrameLayout.LayoutParams(ep5Dim(EP5_ICON), ep5Dim(EP5_ICON), Gravity.CENTER_HORIZONTAL or Gravity.TOP)
                    .apply { topMargin = ep5Dim(EP5_ICON_TOP) },
            )
            container.addView(
                qty,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
                    .apply { bottomMargin = ep5Dim(EP5_QTY_BOTTOM) },
            )
        } else {
            // Classic layout: centred oval, a 24 dp icon and a quantity label filling the cell but
            // aligned bottom-end by its gravity.
            container.addView(slot!!, FrameLayout.LayoutParams((cell - css(2) * 2), (cell * 0.55f).toInt()).apply { gravity = Gravity.CENTER })
            container.addView(iconView, FrameLayout.LayoutParams(css(24), css(24)).apply { gravity = Gravity.CENTER })
            container.addView(qty, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { setMargins(0, 0, css(1), css(1)) })
        }

        // The icon resource depends on whether the item is identified.
        textures.bindItemIcon(scope, itemInfo.resourceName(item.itemId, item.identified)) { bmp ->
            if (bmp != null) {
                iconView.setImageBitmap(bmp)
                iconView.setBackgroundColor(Color.TRANSPARENT)
            } else {
                // A missing bitmap leaves a grey square as the icon.
                iconView.setBackgroundColor(0xFFCCCCCC.toInt())
            }
        }
        return container
    }

    /**
     * Touch handling of a classic item cell: past the touch slop the item is dragged; otherwise the
     * cell's own click and long-click handling runs. The start point and the drag flag live in the
     * listener's boxes between events.
     */
    internal fun handleItemTouch(
        downRawX: Ref.FloatRef,
        downRawY: Ref.FloatRef,
        dragStarted: Ref.BooleanRef,
        layout: FrameLayout,
        item: InvItem,
        v: View,
        ev: MotionEvent,
    ): Boolean {
        return when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // DOWN returns false so the cell's own click and long-click detection still
                // starts.
                downRawX.element = ev.rawX; downRawY.element = ev.rawY; dragStarted.element = false; false
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragStarted.element) return true
                val dx = ev.rawX - downRawX.element; val dy = ev.rawY - downRawY.element
                val slop = ViewConfiguration.get(layout.context).scaledTouchSlop
                if (dx * dx + dy * dy > slop * slop) {
                    dragStarted.element = true
                    // Stops the scroll view from taking the gesture once the item drag begins.
                    disallowParentIntercept(v)
                    // Cancel the pending long press so the item menu does not open mid-drag.
                    v.cancelLongPress()
                    selectedIndex = item.index; updateSelectionLabel()
                    onDragHighlight(item.location)
                    ItemDragHelper.startDrag(v, ItemDragHelper.Payload.FromInventory(item.index), v)
                    true
                } else false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The gesture is consumed only when it was a drag, so a plain release still
                // reaches the click handling.
                if (dragStarted.element) { onDragEnd(); true } else false
            }
            else -> false
        }
    }

    private fun itemFloaterText(item: InvItem): String {
        // Example: an identified item with amount 0 reads "Name : 1 ea.", because the count is at
        // least 1.
        val qty = item.amount.coerceAtLeast(1)
        return "${itemInfo.itemName(item)} : $qty ea."
    }

    /** Name + quantity tip shown beside the tapped slot. */
    private fun showItemFloater(item: InvItem, anchorWindowX: Int, anchorWindowY: Int) {
        // Padding, text size and corner radius follow the HUD scale in EP5 and dp otherwise.
        val generic = if (ep5Mode) ep5Dim(4) else css(4)
        val textPx = if (ep5Mode) ep5Dim(11).toFloat() else css(11).toFloat()
        itemFloater.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
        itemFloater.setPadding(generic, generic / 2, generic, generic / 2)
        (itemFloater.background as? GradientDrawable)?.cornerRadius =
            if (ep5Mode) ep5Dim(3).toFloat() else css(3).toFloat()
        itemFloater.text = itemFloaterText(item)
        itemFloater.setTextColor(if (item.identified) Color.WHITE else 0xFFAAAAAA.toInt())
        itemFloater.isVisible = true
        bringChildToFront(itemFloater)
        itemFloater.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val loc = IntArray(2)
        // Converts the slot's window position to overlay-local coordinates. It shifts 35 units to
        // the right so the tip sits beside the slot rather than over it.
        getLocationInWindow(loc)
        val slotOffsetX = if (ep5Mode) ep5Dim(35) else css(35)
        val x = anchorWindowX - loc[0] + slotOffsetX
        val y = anchorWindowY - loc[1]
        // Positioned by margins from the top-left, clamped inside this overlay.
        val maxX = (width - itemFloater.measuredWidth).coerceAtLeast(0)
        val maxY = (height - itemFloater.measuredHeight).coerceAtLeast(0)
        (itemFloater.layoutParams as FrameLayout.LayoutParams).apply {
            leftMargin = x.coerceIn(0, maxX)
            topMargin = y.coerceIn(0, maxY)
        }
        itemFloater.requestLayout()
        // Restarts the 2500 ms auto-hide timer on each show.
        floaterHandler.removeCallbacks(hideItemFloaterRunnable)
        floaterHandler.postDelayed(hideItemFloaterRunnable, 2500)
    }

    private fun hideItemFloater() {
        floaterHandler.removeCallbacks(hideItemFloaterRunnable)
        itemFloater.isVisible = false
    }

    // The anchor's position is read before refresh(), because the refresh detaches the old cell.
    // The first tap on an unselected item only selects it. A second tap on the same item within
    // the double-tap timeout runs the tab's action.
    private fun onItemTap(item: InvItem, anchor: View) {
        val loc = IntArray(2)
        anchor.getLocationInWindow(loc)
        val now = SystemClock.uptimeMillis()
        val isDoubleTap =
            item.index == lastTapIndex &&
                now - lastTapAtMs <= ViewConfiguration.getDoubleTapTimeout()
        lastTapIndex = item.index
        lastTapAtMs = now

        if (selectedIndex != item.index) {
            selectedIndex = item.index
            // A full rebuild is needed to move the highlight foreground to the new cell.
            refresh()
            showItemFloater(item, loc[0], loc[1])
            return
        }
        showItemFloater(item, loc[0], loc[1])
        if (!isDoubleTap) return
        hideItemFloater()
        when (item.tab()) {
            Tab.USABLE -> onUse(item.index)
            Tab.EQUIP -> {
                if (item.identified && !item.damaged) {
                    // When the item's location is 0, the value from
                    // InventoryPackets.primaryLocation is used instead.
                    val loc = item.location.takeIf { it != 0L }
                        ?: InventoryPackets.primaryLocation(item.location)
                    onEquip(item.index, loc)
                } else {
                    Toast.makeText(context, "Cannot equip", Toast.LENGTH_SHORT).show()
                }
            }
            // Checked in order: type 10 must be identified; type 6 goes to onUseCard even when
            // unidentified; any other unidentified item opens its info; anything else does
            // nothing.
            Tab.ETC -> when {
                item.type == 10 && item.identified -> onEquip(item.index, 0x8000L)
                item.type == 6 -> onUseCard(item.index)
                !item.identified -> onShowItemInfo(item.index)
                else -> Unit
            }
        }
    }

    private fun updateSelectionLabel() {
        val item = store?.get(selectedIndex)
        nameLine.text = when {
            item == null -> ""
            // The count is appended only for stacks larger than one.
            item.amount > 1 -> "${itemInfo.itemName(item)} × ${item.amount}"
            else -> itemInfo.itemName(item)
        }
    }

    // Converts dp to pixels and truncates, with a minimum of 1. Example: css(10) at density 2.625
    // gives 26, and css(0) gives 1.
    private fun css(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt().coerceAtLeast(1)

    private fun ep5FooterHeight(scale: Ep5UiScale): Int = scale.px(EP5_FOOTER_H)

    // Applies the column count and scale to the EP5 chrome. Example: 6 columns give a panel of
    // 6*32+55 = 247 classic px, 8 columns give 311. The tab strip spans the viewport plus the
    // footer.
    private fun layoutEp5Chrome() {
        val scale = ep5HudScale ?: return
        val tabW = scale.px(EP5_TAB_W)
        val tabSpriteH = scale.px(EP5_TAB_SPRITE_H)
        val panelW = scale.px(ep5PanelWidthClassic(ep5GridCols))
        val footerH = ep5FooterHeight(scale)

        (panel.layoutParams as? FrameLayout.LayoutParams)?.width = panelW
        (ep5TitleRoot?.layoutParams as? FrameLayout.LayoutParams)?.width = panelW

        ep5TabSprite.layoutParams = FrameLayout.LayoutParams(tabW, tabSpriteH, Gravity.TOP)
        ep5TabHits.layoutParams = FrameLayout.LayoutParams(tabW, tabSpriteH, Gravity.TOP)
        val barH = ep5ScrollViewportHeight(scale) + footerH
        tabStrip.layoutParams = LinearLayout.LayoutParams(tabW, barH)
        // Raises the hit areas above the classic tab column, which was added last, so they get the
        // taps.
        tabStrip.bringChildToFront(ep5TabHits)

        applyEp5ScrollHeight(scale)
        applyEp5ScrollPadding(scale)
        ep5ScrollBar?.setStepPx(scale.px(CELL))
        // Reuses the last content row count so the scrollbar keeps its range after a resize.
        ep5ScrollBar?.updateGridMetrics(ep5ContentRows, EP5_VISIBLE_ROWS, scale.px(CELL))

        ep5TabBg.requestLayout()
        scrollRow.post { ep5ScrollBar?.sync() }
    }

    // Turns horizontal grip drags into whole cell steps from the column count at touch-down.
    // Example: a 64 px step and dx 100 give round(1.56) = 2, so 6 becomes 8. It rebuilds only when
    // the clamped count changes.
    private fun installEp5Resize(scale: Ep5UiScale) {
        var downRawX = 0f
        var startCols = ep5GridCols
        ep5ResizeGrip.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = ev.rawX
                    startCols = ep5GridCols
                    // Captures the gesture so moves outside the panel still reach the grip;
                    // dispatchTouchEvent clears the flag on UP.
                    capturingDrag = true
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val step = scale.px(CELL).toFloat().coerceAtLeast(1f)
                    val dx = ev.rawX - downRawX
                    val delta = kotlin.math.round(dx / step).toInt()
                    val newCols = (startCols + delta).coerceIn(EP5_COLS_MIN, EP5_COLS_MAX)
                    if (newCols != ep5GridCols) {
                        ep5GridCols = newCols
                        layoutEp5Chrome()
                        refresh()
                    }
                    true
                }
                else -> true
            }
        }
    }

    /** Classic width: 32 px per column plus the side chrome. */
    private fun ep5PanelWidthClassic(cols: Int): Int =
        cols * CELL + EP5_CHROME_W

    // One-way switch to the EP5 layout; a second call returns at once. The passed textures and
    // scope load the title, bars, grip and slot art.
    fun applyEp5Chrome(textures: UiTextureLoader, scope: CoroutineScope, title: String = "Inventory") {
        if (ep5Mode) return
        ep5Mode = true
        ep5GridCols = EP5_COLS_DEFAULT
        val scale = Ep5UiScale.forHud(context).also { ep5HudScale = it }

        // Hides Fav, the classic tab column and every classic footer widget. EP5 has no weight or
        // lock controls.
        tabFav.isVisible = false
        tabsCol.isVisible = false
        ep5TabHits.isVisible = true
        ep5TabSprite.isVisible = true
        ep5TabBg.isVisible = true
        ep5FooterBg.isVisible = true
        nameLine.isVisible = false
        lockDropBox.root.isVisible = false
        weightRow.isVisible = false
        weightLabel.isVisible = false
        weightBarTrack.isVisible = false
        ep5ResizeGrip.isVisible = true

        footerRenewal.isVisible = false

        val footerH = ep5FooterHeight(scale)

        val title9 = Ep5OverlayChrome.makeEp5Title(
            context, textures, scope, scale, title, { dismiss() },
            classicWidth = ep5PanelWidthClassic(ep5GridCols),
        )
        ep5TitleBar = title9
        ep5TitleRoot = title9.root
        // The new title is put in the panel in place of the classic one. The classic drag handle
        // leaves the layout with it.
        Ep5OverlayChrome.replaceTitleBar(panel, titleBar, title9.root)
        // Drag from the title bar itself; touches on its interactive children are ignored.
        enableDrag(title9.root, panel, ignoreChildren = true)

        layoutEp5Chrome()

        scroll.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(scale.px(1), 0xFFCCCCCC.toInt())
        }
        // Content shorter than the viewport is not stretched, and overscroll shows only when the
        // content can scroll.
        scroll.isFillViewport = false
        scroll.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        installEp5ScrollGestures()

        // Created only once and then reused on later attach calls.
        if (ep5ScrollBar == null) {
            val bar = Ep5OverlayChrome.AttachedScrollBar(context, scale)
            scrollRow.addView(bar, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
            ep5ScrollBar = bar
        }
        ep5ScrollBar?.isVisible = true
        // Scrolling through the scrollbar also hides the name floater.
        ep5ScrollBar?.attach(scroll, textures, scope) { hideItemFloater() }
        scrollRow.post { ep5ScrollBar?.sync() }

        grid.background = null

        Ep5OverlayChrome.installRibbedBar(
            textures,
            scope,
            ep5TabBg,
            scale,
            path = "basic_interface/btnbar_mid2.bmp",
            tileHeightClassic = 3,
        )
        Ep5OverlayChrome.installHorizontalBar(textures, scope, ep5FooterBg, scale, "basic_interface/btnbar_mid2.bmp", barHeightClassic = 20)
        // The footer shows only the bar art behind it.
        footer.background = null
        footer.setBackgroundColor(Color.TRANSPARENT)
        // Fixed footer height, so the bar art and the tab strip height computed in layoutEp5Chrome
        // agree.
        footer.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, footerH)
        footer.setPadding(0, 0, 0, 0)

        // Slot wells are per-cell children in [emptySlot]/[itemSlot]; no slot rail behind the grid.
        panel.background = null
        panel.elevation = scale.px(8).toFloat()

        // The grip is sized at 13 classic px only once its bitmap has loaded.
        scope.launch {
            val grip = withContext(Dispatchers.IO) { loadChromeGripBitmap(textures) }
            if (grip != null) {
                ep5ResizeGrip.setImageBitmap(grip)
                ep5ResizeGrip.layoutParams = FrameLayout.LayoutParams(
                    scale.px(13),
                    scale.px(13),
                    Gravity.BOTTOM or Gravity.END,
                )
            }
        }
        installEp5Resize(scale)
        // Cells built before this load have a null well. The refresh after the load rebuilds them
        // with the art.
        scope.launch {
            val slot = withContext(Dispatchers.IO) { loadChromeSlotBitmap(textures) }
            if (slot != null) {
                ep5SlotBg = BitmapDrawable(context.resources, slot)
                refresh()
            }
        }
        applyTabChrome()
        refresh()
    }

    // Only for EP5. It loads grip, slot, tab and bar art one after another through the skin reload
    // path, then applies them together on the main thread.
    fun reloadSkinArt() {
        if (!ep5Mode) return
        val scale = ep5HudScale ?: return
        val tabIndex = when (uiTab) {
            UiTab.CON -> 0; UiTab.EQP -> 1; UiTab.ETC -> 2; UiTab.FAV -> 3
        }.coerceAtMost(2)
        scope.launch {
            val grip = withContext(Dispatchers.IO) { reloadSkinGripBitmap() }
            val slot = withContext(Dispatchers.IO) { reloadSkinSlotBitmap() }
            val tab = loadEp5TabSpriteBitmap(tabIndex, fresh = true)
            val bar = withContext(Dispatchers.IO) { reloadSkinBarBitmap() }
            withContext(Dispatchers.Main) {
                applyReloadedSkinArt(grip, slot, bar, scale, tab)
            }
        }
    }

    private suspend fun loadChromeGripBitmap(textures: UiTextureLoader): Bitmap? = textures.loadCi("btn_resize.bmp")

    private suspend fun loadChromeSlotBitmap(textures: UiTextureLoader): Bitmap? =
        textures.load("basic_interface/itemwin_mid.bmp")

    private suspend fun reloadSkinGripBitmap(): Bitmap? =
        textures.reloadSkinUi("btn_resize.bmp")

    /**
     * applyReloadedSkinArt wraps this as a BitmapDrawable for ep5SlotBg.
     */
    private suspend fun reloadSkinSlotBitmap(): Bitmap? =
        textures.reloadSkinUi("basic_interface/itemwin_mid.bmp")

    private suspend fun reloadSkinBarBitmap(): Bitmap? =
        textures.reloadSkinUi("basic_interface/btnbar_mid2.bmp")

    // A null bitmap keeps the current art for that part. The refresh rebuilds the cells so they
    // pick up the new slot drawable. While visible, the scrollbar is synced after the next layout.
    private suspend fun applyReloadedSkinArt(
        grip: Bitmap?,
        slotBmp: Bitmap?,
        barBmp: Bitmap?,
        scale: Ep5UiScale,
        tabBmp: Bitmap?,
    ) {
        ep5TitleBar?.reloadArt()
        grip?.let { ep5ResizeGrip.setImageBitmap(it) }
        slotBmp?.let {
            ep5SlotBg =
                BitmapDrawable(
                    context.resources,
                    it,
                )
        }
        barBmp?.let {
            // One bitmap feeds both bars: the tab strip uses 3 classic px tiles and the footer
            // uses the footer height.
            ep5TabBg.setSource(it, scale.px(3))
            ep5FooterBg.setSource(it, scale.px(EP5_FOOTER_H))
        }
        tabBmp?.let {
            ep5TabSprite.setImageBitmap(it)
        }
        ep5ScrollBar?.reloadArt(textures, scope)
        amountInput?.reloadSkinArt()
        refresh()
        if (visibility == View.VISIBLE) {
            post { syncEp5ScrollBar(ep5ContentRows) }
        }
    }

    companion object {
        /**
         * Classic grid sizes: 6 columns, at least 6 rows and 32-unit cells. Classic code converts
         * them with css() as dp; EP5 code converts CELL with scale.px.
         */
        private const val COLS = 6
        private const val ROWS_MIN = 6
        private const val CELL = 32

        /**
         * Classic panel width, grid viewport height and tab column width, in dp.
         */
        private const val PANEL_W = 260
        private const val GRID_H = 210
        private const val TAB_W = 26

        /**
         * Item menu width in dp, fixed when the menu is measured.
         */
        private const val MENU_W = 120

        // ── EP5 HUD layout (classic px) ─────────────────────────────
        private const val EP5_COLS_DEFAULT = 6
        /**
         * Range for the resize grip's column count.
         */
        private const val EP5_COLS_MIN = 6
        private const val EP5_COLS_MAX = 8
        private const val EP5_TAB_W = 20
        /**
         * Width of the side chrome added to the columns when sizing the EP5 panel.
         */
        private const val EP5_CHROME_W = 55
        private const val EP5_FOOTER_H = 20
        private const val EP5_TAB_SPRITE_H = 82
        private const val EP5_PAD_H = 6
        private const val EP5_PAD_TOP = 3
        private const val EP5_PAD_BOTTOM = 4
        private const val EP5_VISIBLE_ROWS = 6
        private const val EP5_ICON_TOP = 5
        private const val EP5_ICON = 20
        private const val EP5_QTY_TEXT = 9
        private const val EP5_QTY_BOTTOM = 1
        /**
         * Key for setTag/getTag on EP5 cells. itemSlot stores the item under it and findSlot reads
         * it back.
         */
        private const val TAG_EP5_ITEM = 0x50170001
    }
}
