/*
 * Builds and runs a draggable equipment window drawn over the game screen. The window has a title
 * bar, an optional tab row, a fixed-size board of location slots around a paperdoll avatar and an
 * ammo box, and a footer with a Show Equip checkbox. Slot contents are looked up by location bit
 * in an InventoryStore, and refresh() repaints slots, ammo and avatar from that store whenever the
 * store, tab or sequence number changes. Item drags reaching the overlay, board, slots or ammo box
 * become onEquip or onUnequip callbacks, and the store is never edited here. showOther swaps in a
 * private snapshot store and turns every input handler into a no-op until exitOtherMode restores
 * the saved store and title.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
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
import android.view.ViewParent
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.math.max
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.ClientUi
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.EffectState
import net.telvetra.client.net.EquipMicroscopePackets
import net.telvetra.client.net.InventoryPackets
import net.telvetra.client.net.InventoryStore
import net.telvetra.client.net.LocalEquipLook
import net.telvetra.client.sprite.AvatarRepository
import net.telvetra.client.sprite.ItemInfoRepository
import net.telvetra.client.sprite.PaperdollFit

/**
 * Equipment window.
 *
 * Tabs: General (5 paired slots) / Costume (5 paired slots) / Title.
 * Paperdoll avatar in the middle of the board; "Show Equip" in the footer.
 * Tap shows the item name, long press opens item info; double-tap unequips.
 */
class EquipmentOverlay(
    context: Context,
    internal val textures: UiTextureLoader,
    private val itemInfo: ItemInfoRepository,
    internal val avatars: AvatarRepository,
    private val scope: CoroutineScope,
    private val onUnequip: (Int) -> Unit,
    private val onEquip: (itemIndex: Int, location: Long) -> Unit,
    private val onShowItemInfo: (Int) -> Unit,
    private val onToggleShowEquip: (Boolean) -> Unit = {},
    private val onRemoveOption: () -> Unit = {},
    private val onOpenCart: () -> Unit = {},
    /** An inventory drop landed outside the equip panel bounds. */
    private val onDropBlockedByEquipWin: () -> Unit = {},
    private val onClose: () -> Unit,
) : FrameLayout(context) {

    // AMMO_LOC is the key for the ammo box rather than for a board slot spec; refreshAmmo,
    // wireAmmo and tryEquipFromInventory all look the ammo item up by it.
    companion object {
        /** Ammo equip location bit. */
        private const val AMMO_LOC = 32768L

        /** Item type that always equips to the ammo slot. */
        private const val AMMO_ITEM_TYPE = 10
    }

    // The tab decides which specs rebuildSlots builds, whether the ammo box and avatar show, and
    // which gear layers refreshAvatar draws.
    private enum class Tab { GENERAL, COSTUME, TITLE }

    // Converts dp to whole pixels by truncation, never below 1. At density 2.0, css(280) = 560; at
    // density 0.75, css(1) computes 0.75, truncates to 0, and is raised to 1.
    private fun css(v: Int): Int =
        max(1, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt())

    private var tab = Tab.GENERAL
    // Store currently shown. It is the caller's store set through bind, or otherStore while
    // viewing another player.
    private var store: InventoryStore? = null
    // Template character for the paperdoll; while it is null, refreshAvatar draws nothing.
    private var baseChar: CharacterInfo? = null
    // These look ids override baseChar's gear on the General tab. They are set by updateAppearance
    // for the own character and by showOther for a snapshot.
    private var lookHeadTop = 0
    private var lookHeadMid = 0
    private var lookHeadBottom = 0
    private var lookRobe = 0
    private var lookWeapon = 0
    private var lookShield = 0
    // Local copy of the checkbox state. It is used to revert the box in viewer mode and to skip
    // redundant setShowEquip calls.
    private var showEquip: Boolean = false

    /** @see setAttachmentState */
    private var effectState: Int = 0

    /** @see setAttachmentState */
    private var cartType: Int = 0

    // Latest avatar load. It is cancelled before each new launch so an older, slower load cannot
    // overwrite a newer bitmap, and it is also cancelled on dismiss.
    private var avatarJob: Job? = null
    // Last sequence number seen by updateFromSeq. -1 makes the next sequence always refresh, so it
    // is reset whenever the store changes.
    private var lastSeq = -1

    /** Location mask of the item being dragged, or 0 when no drag is active. */
    internal var highlightLoc = 0L

    // Posts the delayed auto-hide of the name floater on the main thread.
    private val floaterHandler = Handler(Looper.getMainLooper())
    // Double-tap state shared by every slot and the ammo box; -1 means there is no pending first
    // tap.
    private var lastTapIndex = -1
    private var lastTapAtMs = 0L
    // A single Runnable instance, so removeCallbacks can cancel the pending hide before a new one
    // is posted.
    private val hideItemFloaterRunnable = Runnable { hideItemFloater() }
    // Name tooltip added as a direct child of the overlay, so its margins are overlay coordinates;
    // the high elevation keeps it above the panel.
    private val itemFloater: TextView = TextView(context).apply {
        visibility = GONE
        setTextColor(0xFFFFFFFF.toInt())
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
        maxLines = 2
        background = GradientDrawable().apply {
            setColor(0xB3000000.toInt())
            cornerRadius = css(3).toFloat()
        }
        setPadding(css(4), css(2), css(4), css(2))
        setShadowLayer(1f, 1f, 1f, 0xFF000000.toInt())
        elevation = css(24).toFloat()
        isClickable = false
    }

    /** Mask drawn behind valid drop targets during a drag. */
    internal var itemInvertBmp: android.graphics.Bitmap? = null
    /** Set once the mask load has been started. */
    internal var itemInvertLoadStarted: Boolean = false

    // ── "Viewing someone else" mode ──
    private var viewingOther = false
    // Saved only on the first showOther call, so chained showOther calls cannot overwrite the
    // own-character state with a snapshot.
    private var savedStore: InventoryStore? = null
    private var savedTitle: CharSequence = "Equipped items"
    // Snapshot store owned by this overlay; it is cleared whenever viewer mode ends.
    private val otherStore = InventoryStore()

    // ── EP5 layer ──
    private var ep5Mode = false

    /** Set by [applyEp5Chrome] — CSS px → physical px for the window frame. */
    private var ep5HudScale: Ep5UiScale? = null
    internal var ep5TitleBar: Ep5TitleBar? = null
    private var ep5TitleRoot: FrameLayout? = null
    // lateinit, so each use is guarded with isInitialized.
    private lateinit var ep5ShowEquipBtn: RoBmpButton
    // Full-size transparent backdrop; it is neither clickable nor focusable, so it takes no
    // touches.
    private val dim: View
    // True while the title bar is being dragged. It keeps dispatchTouchEvent delivering touches
    // after the finger slides off the panel.
    private var capturingDrag = false
    private val titleChrome: RoWindowChrome.TitleBar
    private val titleBar: FrameLayout
    private val titleLabel: TextView
    private val tabGeneral: TextView
    private val tabCostume: TextView
    private val tabTitle: TextView
    private val tabsRow: LinearLayout
    private val avatarView: ImageView
    private val ammoLabel: TextView
    private val ammoIcon: ImageView
    private val ammoBox: LinearLayout
    // Keyed by location bit; the LinkedHashMap keeps spec order. The map is emptied and refilled
    // by every rebuildSlots.
    private val slotViews = LinkedHashMap<Long, SlotView>()
    // ── Cart / attachment buttons ──
    private lateinit var cartItemsBtn: RoBmpButton
    private lateinit var removeOptionBtn: RoBmpButton
    private val board: FrameLayout
    private val showEquipBox: RoWindowChrome.CheckBox
    private val ep5ShowEquipLabel: TextView
    private val ep5FooterRow: LinearLayout
    private val ep5FooterBg: Ep5OverlayChrome.HorizontalBarView
    private val footerClassic: LinearLayout
    private val footer: FrameLayout
    private val panel: LinearLayout

    // The order matters here: views are built first, then the panel and listeners, and
    // applyTabChrome runs only once cartItemsBtn and removeOptionBtn exist, because it calls
    // syncAttachmentButtons.
    init {
        // Starts hidden. The overlay itself is not clickable, so touches outside the panel can
        // reach the views beneath.
        visibility = View.GONE
        isClickable = false
        isFocusable = false

        dim = View(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            isClickable = false
            isFocusable = false
        }
        addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // ── Title bar ──
        titleChrome = RoWindowChrome.titleBar(
            context = context,
            title = "Equipped items",
            widthDp = 280,
            showClose = true,
            onClose = { dismiss() },
        )
        // Kept so showOther and exitOtherMode can swap the title text, and so applyEp5Chrome can
        // replace the bar inside the panel.
        titleBar = titleChrome.root
        titleLabel = titleChrome.title

        // ── Tabs (General / Costume / Title) ──
        tabGeneral = RoWindowChrome.horizontalTab(context, "General") { selectTab(Tab.GENERAL) }
        tabCostume = RoWindowChrome.horizontalTab(context, "Costume") { selectTab(Tab.COSTUME) }
        tabTitle = RoWindowChrome.horizontalTab(context, "Title") { selectTab(Tab.TITLE) }
        tabsRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            // 280 css wide to match the panel; under EP5, layoutEp5Chrome replaces these params
            // with scaled ones.
            layoutParams = LinearLayout.LayoutParams(css(280), css(22))
            setBackgroundColor(0xFFFFFFFF.toInt())
            setPadding(css(2), css(2), 0, 0)
            addView(tabGeneral)
            addView(tabCostume)
            addView(tabTitle)
            // Tabs are optional per client UI setting.
            visibility = if (ClientUi.useEquipmentTabs) View.VISIBLE else View.GONE
        }

        // ── Avatar + ammo (middle band) ──
        avatarView = ImageView(context).apply {
            // The fitted avatar bitmap is stretched to fill the 48×90 box.
            scaleType = ImageView.ScaleType.FIT_XY
        }
        ammoLabel = TextView(context).apply {
            setTextColor(0xFF000000.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(10).toFloat())
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }
        ammoIcon = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        ammoBox = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = true
            isFocusable = true
            // Column with a 24×24 icon above a label 45 css wide, limited to two ellipsized lines.
            addView(ammoIcon, LinearLayout.LayoutParams(css(24), css(24)))
            addView(ammoLabel, LinearLayout.LayoutParams(css(45), LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        // Fixed 280×130 board. Slots are placed absolutely by margins in rebuildSlots, while the
        // avatar (top 8) and ammo box (top 28) are both centred horizontally.
        board = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(css(280), css(130))
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(
                avatarView,
                LayoutParams(css(48), css(90)).apply {
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    topMargin = css(8)
                },
            )
            addView(
                ammoBox,
                LayoutParams(css(50), css(50)).apply {
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    topMargin = css(28)
                },
            )

            // ── Cart / remove-option buttons ──
            cartItemsBtn = RoBmpButton(
                context = context,
                textures = textures,
                scope = scope,
                normalPath = "basic_interface/btn_items_off.bmp",
                pressedPath = "basic_interface/btn_items_on.bmp",
                fallbackPaths = listOf("btn_items_off.bmp", "basic_interface/btn_items.bmp"),
                scaleType = ImageView.ScaleType.FIT_CENTER,
                onClick = { if (!viewingOther) onOpenCart() },
            ).apply { visibility = View.GONE }
            addView(
                cartItemsBtn,
                LayoutParams(css(36), css(36)).apply {
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    topMargin = css(65)
                },
            )

            // Same as the cart button but lower on the board (top 90); it calls onRemoveOption.
            removeOptionBtn = RoBmpButton(
                context = context,
                textures = textures,
                scope = scope,
                normalPath = "basic_interface/btn_off.bmp",
                fallbackPaths = listOf("btn_off.bmp"),
                scaleType = ImageView.ScaleType.FIT_CENTER,
                onClick = { if (!viewingOther) onRemoveOption() },
            ).apply { visibility = View.GONE }
            addView(
                removeOptionBtn,
                LayoutParams(css(36), css(36)).apply {
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    topMargin = css(90)
                },
            )
        }

        // ── Footer (Show Equip) ──
        showEquipBox = RoWindowChrome.checkbox(context, "Show Equip", checked = false) { on ->
            if (viewingOther) {
                // Read-only viewer — revert the toggle visually.
                showEquipBox.setChecked(showEquip, notify = false)
                return@checkbox
            }
            // Otherwise the new state is stored, mirrored to the EP5 toggle if one exists, and
            // then reported.
            showEquip = on
            if (::ep5ShowEquipBtn.isInitialized) ep5ShowEquipBtn.setToggled(on)
            onToggleShowEquip(showEquip)
        }
        // The EP5 footer views start hidden, and layoutEp5Chrome keeps them hidden when tabs are
        // enabled.
        ep5FooterBg = Ep5OverlayChrome.HorizontalBarView(context).apply {
            visibility = View.GONE
        }
        ep5ShowEquipLabel = TextView(context).apply {
            text = "Show Equip"
            setTextColor(0xFF000000.toInt())
            typeface = Typeface.SANS_SERIF
            includeFontPadding = false
            gravity = Gravity.CENTER_VERTICAL
            visibility = View.GONE
        }
        ep5FooterRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            visibility = View.GONE
        }
        footerClassic = RoWindowChrome.footer(context, padH = 5, padV = 4).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(css(280), LinearLayout.LayoutParams.WRAP_CONTENT)
            addView(showEquipBox.root)
        }
        // Stacks the EP5 background, the classic footer and the EP5 row; their visibility flags
        // pick which one shows.
        footer = FrameLayout(context).apply {
            addView(ep5FooterBg, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            addView(footerClassic, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(ep5FooterRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

        // ── Panel ──
        panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            elevation = css(6).toFloat()
            background = RoWindowChrome.panelBackground(css(1))
            addView(titleBar)
            addView(tabsRow)
            addView(board)
            addView(footer)
        }

        // The panel is centred at 280 css. The floater is added after it so it draws on top.
        addView(panel, LayoutParams(css(280), LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER })
        addView(itemFloater, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Makes the panel consume taps on its blank areas, so they stay inside the window.
        panel.isClickable = true
        // Wires dragging on the classic title bar; applyEp5Chrome wires the replacement bar the
        // same way.
        enableDrag(titleBar, panel)

        // Drops on the overlay equip when over the panel; outside it the drop
        // is reported as blocked.
        setOnDragListener { _, ev -> handleOverlayDrag(ev) }

        // Board drops: inventory items are equipped, equipped items are unequipped.
        board.setOnDragListener { _, ev ->
            if (viewingOther) return@setOnDragListener false
            when (ev.action) {
                DragEvent.ACTION_DRAG_STARTED -> {
                    val p = ItemDragHelper.parse(ev)
                    p is ItemDragHelper.Payload.FromInventory ||
                        p is ItemDragHelper.Payload.FromEquipment
                }
                DragEvent.ACTION_DROP -> {
                    when (val p = ItemDragHelper.parse(ev)) {
                        is ItemDragHelper.Payload.FromInventory -> {
                            tryEquipFromInventory(p.index)
                        }
                        is ItemDragHelper.Payload.FromEquipment -> {
                            onUnequip(p.index)
                        }
                        else -> return@setOnDragListener false
                    }
                    true
                }
                else -> true
            }
        }

        // Runs last because it fills the board, tabs and ammo views built above.
        applyTabChrome()
        rebuildSlots()
        wireAmmo()
    }

    /** Accepts inventory/equipment drags; an inventory drop outside the panel is reported via [onDropBlockedByEquipWin]. */
    private fun handleOverlayDrag(ev: DragEvent): Boolean {
        // In viewer mode every drag is declined at DRAG_STARTED, so this overlay gets nothing
        // further from it.
        if (viewingOther) return false
        return when (ev.action) {
            DragEvent.ACTION_DRAG_STARTED -> {
                val p = ItemDragHelper.parse(ev)
                p is ItemDragHelper.Payload.FromInventory ||
                    p is ItemDragHelper.Payload.FromEquipment
            }

            // ev.x and ev.y are relative to this overlay, so the float overload of touchHitsPanel
            // is used. An equipment payload is accepted at start, but its drop returns false here;
            // unequipping is handled by the board, a slot or the ammo box.
            DragEvent.ACTION_DROP -> {
                when (val p = ItemDragHelper.parse(ev)) {
                    is ItemDragHelper.Payload.FromInventory -> {
                        if (touchHitsPanel(ev.x, ev.y)) {
                            tryEquipFromInventory(p.index)
                        } else {
                            onDropBlockedByEquipWin()
                        }
                    }
                    else -> return false
                }
                true
            }

            else -> true
        }
    }

    /** Equips an inventory item at its own location; false if it cannot be equipped. */
    private fun tryEquipFromInventory(index: Int): Boolean {
        // A null store or an unknown index gives false without calling onEquip.
        val item = store?.get(index) ?: return false
        // Unidentified, damaged or non-equip items are refused.
        if (!item.identified || item.damaged || !item.isEquipType) return false
        // An ammo-type item always goes to AMMO_LOC, whatever its own mask. Otherwise the item's
        // whole location mask is sent (for example 136 is sent as 136). primaryLocation is
        // consulted only when the location is 0.
        val loc = when {
            item.type == AMMO_ITEM_TYPE -> AMMO_LOC
            item.location != 0L -> item.location
            else -> InventoryPackets.primaryLocation(item.location)
        }
        // A zero location is refused. true only means onEquip was called; whether the equip
        // succeeds is not confirmed here.
        if (loc == 0L) return false
        onEquip(index, loc)
        return true
    }

    /** Show for the client's OWN character (uses the shared InventoryStore). */
    fun show() {
        // Item data is loaded before refresh so names and icon resources resolve. exitOtherMode
        // restores the own store first.
        itemInfo.ensureLoaded()
        exitOtherMode()
        visibility = View.VISIBLE
        bringToFront()
        refresh()
    }

    /** Read-only view of another player's equipment. */
    fun showOther(view: EquipMicroscopePackets.View, titleTemplate: String) {
        // The own store and title are saved only when entering viewer mode, not on a second
        // showOther call.
        if (!viewingOther) {
            savedStore = store
            savedTitle = titleLabel.text
        }
        viewingOther = true
        // The footer and remove-option button are hidden. The cart button is hidden by
        // syncAttachmentButtons through applyTabChrome below.
        footer.visibility = View.GONE
        removeOptionBtn.visibility = View.GONE

        // Replaces %s with the character name; when the result is blank, a generated title is used
        // instead.
        titleLabel.text = titleTemplate.replace("%s", view.characterName).ifBlank {
            "${view.characterName}'s Equipment"
        }

        // wear_state 0 falls back to the item's own location.
        val entries =
            view.items.map { item ->
                val w = item.wearState
                item.copy(location = if (w != 0L) w else item.location)
            }
        // The snapshot is loaded into the private store, which then becomes the active store;
        // lastSeq = -1 keeps sequence checks from matching a stale value.
        otherStore.clear()
        otherStore.setItems(entries)
        store = otherStore
        lastSeq = -1

        // Paperdoll look from the snapshot's equipped items.
        val look = InventoryPackets.lookFromEquip(entries)
        // Positional CharacterInfo; only name, job, hair, colours, head gear, robe, weapon, shield
        // and sex come from the snapshot, and every other argument is a zero or empty constant.
        baseChar =
            CharacterInfo(
                0L,
                view.characterName,
                0,
                1,
                1,
                view.jobId,
                view.hair,
                view.hairColor,
                view.clothesColor,
                look.headBottom ?: view.headBottom,
                look.headTop ?: view.headTop,
                look.headMid ?: view.headMid,
                look.robe ?: view.robe,
                look.weapon ?: 0,
                look.shield ?: 0,
                0L,
                0L,
                0L,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                "",
                view.sex,
            )
        // Mirrored into the look fields because refreshAvatar's General branch reads these fields,
        // not baseChar's gear.
        lookWeapon = look.weapon ?: 0
        lookShield = look.shield ?: 0
        lookHeadTop = look.headTop ?: view.headTop
        lookHeadMid = look.headMid ?: view.headMid
        lookHeadBottom = look.headBottom ?: view.headBottom
        lookRobe = look.robe ?: view.robe

        // Viewer mode always opens on General. rebuildSlots is called directly, since selectTab
        // would skip it when the tab is unchanged.
        tab = Tab.GENERAL
        applyTabChrome()
        rebuildSlots()
        visibility = View.VISIBLE
        bringToFront()
        refresh()
    }

    // Hiding the floater first also cancels its pending hide. Drag highlight, tap state and the
    // avatar load are then cleared, the own store is restored, and only then is onClose called.
    fun dismiss() {
        hideItemFloater()
        visibility = View.GONE
        highlightLoc = 0L
        lastTapIndex = -1
        avatarJob?.cancel()
        exitOtherMode()
        onClose()
    }

    /** Restore own-character mode + the shared (non-owning) store binding. */
    private fun exitOtherMode() {
        // Does nothing outside viewer mode, so show() and dismiss() can call it unconditionally.
        if (!viewingOther) return
        viewingOther = false
        // The footer comes back hidden under EP5 without tabs, matching layoutEp5Chrome; in every
        // other case it is visible.
        footer.visibility = if (ep5Mode && !ClientUi.useEquipmentTabs) View.GONE else View.VISIBLE
        titleLabel.text = savedTitle
        // savedStore may have been replaced by bind while viewing. No refresh happens here; show()
        // refreshes afterwards.
        store = savedStore
        otherStore.clear()
        lastSeq = -1
        syncAttachmentButtons()
    }

    fun setShowEquip(enabled: Boolean) {
        // Ignored while viewing. notify = false syncs the box without calling onToggleShowEquip
        // back.
        if (viewingOther) return
        if (showEquip == enabled) return
        showEquip = enabled
        showEquipBox.setChecked(enabled, notify = false)
        if (::ep5ShowEquipBtn.isInitialized) ep5ShowEquipBtn.setToggled(enabled)
    }

    /**
     * Attachment inputs for the Cart / remove-option buttons. [effect] is the
     * raw [EffectState]; [cart] is the cart type.
     */
    fun setAttachmentState(effect: Int, cart: Int) {
        // Both values are stored so later syncs, on a tab change or on leaving viewer mode, reuse
        // them.
        effectState = effect
        cartType = cart
        syncAttachmentButtons()
    }

    /**
     * The buttons show only when a cart or removable attachment exists; hidden
     * while viewing another player (read-only) and on the Title tab.
     */
    private fun syncAttachmentButtons() {
        val showForOwner = !viewingOther && tab != Tab.TITLE
        // The cart button needs a positive cart type or a cart number in the effect state.
        // Remove-option needs a removable attachment or any positive cart type. With cart 0 and an
        // effect state reporting neither, both buttons hide.
        val hasCart = cartType > 0 || EffectState.cartNum(effectState) > 0
        val hasAttachment = EffectState.hasRemovableAttachment(effectState) || cartType > 0
        cartItemsBtn.visibility = if (showForOwner && hasCart) View.VISIBLE else View.GONE
        removeOptionBtn.visibility = if (showForOwner && hasAttachment) View.VISIBLE else View.GONE
    }

    fun toggle() = if (visibility == View.VISIBLE) dismiss() else show()

    // A hidden overlay takes no touches. Touches outside the panel return false so they reach the
    // views beneath, unless a title drag is capturing, in which case a finger that slides off the
    // panel keeps moving it.
    override fun dispatchTouchEvent(ev: android.view.MotionEvent): Boolean {
        if (visibility != View.VISIBLE) return false
        if (capturingDrag || touchHitsPanel(ev)) {
            // The capture flag is cleared on UP or CANCEL, but this final event is still
            // dispatched because the check above already passed.
            if (ev.actionMasked == android.view.MotionEvent.ACTION_UP ||
                ev.actionMasked == android.view.MotionEvent.ACTION_CANCEL) {
                capturingDrag = false
            }
            return super.dispatchTouchEvent(ev)
        }
        return false
    }

    // Compares raw screen coordinates with the panel's current screen rect (half-open), which
    // includes any drag translation. Panel at (100, 200), size 560×400: x from 100 to 659 hits.
    private fun touchHitsPanel(ev: android.view.MotionEvent): Boolean {
        val panelLoc = IntArray(2)
        panel.getLocationOnScreen(panelLoc)
        val raw = ev.rawX
        val rawY = ev.rawY
        return raw >= panelLoc[0] && raw < panelLoc[0] + panel.width &&
            rawY >= panelLoc[1] && rawY < panelLoc[1] + panel.height
    }

    /** [x]/[y] are relative to this overlay (drag event coordinates). */
    private fun touchHitsPanel(x: Float, y: Float): Boolean {
        // Converts the panel's screen position into overlay coordinates by subtracting this
        // overlay's own screen position.
        val panelLoc = IntArray(2)
        val parentLoc = IntArray(2)
        panel.getLocationOnScreen(panelLoc)
        getLocationOnScreen(parentLoc)
        val panelX = panelLoc[0] - parentLoc[0]
        val panelY = panelLoc[1] - parentLoc[1]
        return x >= panelX && x < panelX + panel.width &&
            y >= panelY && y < panelY + panel.height
    }

    // Screen-coordinate hit test for callers outside this view; it is always false while the
    // overlay is hidden.
    fun containsScreenPoint(rawX: Float, rawY: Float): Boolean {
        if (visibility != View.VISIBLE) return false
        val panelLoc = IntArray(2)
        panel.getLocationOnScreen(panelLoc)
        val left = panelLoc[0]
        val top = panelLoc[1]
        return rawX >= left && rawX < left + panel.width &&
            rawY >= top && rawY < top + panel.height
    }

    /** Same equip rules as a board drop. */
    fun equipFromInventory(index: Int): Boolean = tryEquipFromInventory(index)

    // In viewer mode only savedStore is replaced, and it takes effect when viewing ends. Rebinding
    // the same instance does nothing; a new store resets lastSeq and refreshes only if visible,
    // because show() refreshes anyway.
    fun bind(store: InventoryStore?) {
        if (viewingOther) {
            // Restored when the other-player view closes.
            savedStore = store
            return
        }
        if (this.store === store) return
        this.store = store
        lastSeq = -1
        if (visibility == View.VISIBLE) refresh()
    }

    /**
     * Updates the own character's paperdoll look. The tab picks which gear
     * layers are shown (General = worn look, Costume = costume-location gear,
     * Title = none).
     */
    fun updateAppearance(character: CharacterInfo?, look: LocalEquipLook) {
        // Ignored in viewer mode so the inspected snapshot's look stays on screen.
        if (viewingOther) return // stay on the inspected player's snapshot
        baseChar = character
        lookWeapon = look.weapon
        lookShield = look.shield
        lookHeadTop = look.headTop
        lookHeadMid = look.headMid
        lookHeadBottom = look.headBottom
        lookRobe = look.robe
        // Only the avatar is redrawn; slots are unaffected by look changes.
        if (visibility == View.VISIBLE) refreshAvatar()
    }

    // Builds a LocalEquipLook with only weapon and shield named; its other fields take the
    // constructor's defaults.
    @Deprecated("Use updateAppearance(character, LocalEquipLook)")
    fun updateAppearance(character: CharacterInfo?, weapon: Int, shield: Int) =
        updateAppearance(character, LocalEquipLook(weapon = weapon, shield = shield))

    fun updateFromSeq(seq: Int) {
        // While hidden or viewing another player, lastSeq is left untouched; show() refreshes
        // regardless.
        if (visibility != View.VISIBLE || viewingOther) return
        // A repeated sequence number skips the repaint.
        if (seq == lastSeq) return
        lastSeq = seq
        refresh()
    }

    /** Start of a drag: highlight valid slots and switch to the tab that holds
     *  the target location. */
    fun setDragHighlight(itemLocation: Long) {
        // Ignored in viewer mode. Brings the window to the front and starts the mask load so the
        // markers can use it.
        if (viewingOther) return
        if (visibility == View.VISIBLE) bringToFront()
        ensureItemInvertLoaded()
        highlightLoc = itemLocation
        // A costume location switches to Costume, and any other non-zero location switches from
        // Costume to General. selectTab ends in refresh, which reapplies highlights, so only the
        // else branch needs applyHighlights itself. On Title there are no slots, so only the
        // hidden ammo state changes.
        when {
            InventoryPackets.isCostumeLocation(itemLocation) && tab != Tab.COSTUME ->
                selectTab(Tab.COSTUME)
            itemLocation != 0L && !InventoryPackets.isCostumeLocation(itemLocation) && tab == Tab.COSTUME ->
                selectTab(Tab.GENERAL)
            else -> applyHighlights()
        }
    }

    // Called from every slot's and the ammo box's DRAG_ENDED, so it may run several times per
    // drag; repeated calls give the same result.
    fun clearDragHighlight() {
        highlightLoc = 0L
        applyHighlights()
    }

    // Order: tab styling, new SlotViews, background art, then refresh, which fills the new slots
    // and reapplies drag highlights.
    private fun selectTab(next: Tab) {
        if (tab == next) return
        tab = next
        applyTabChrome()
        rebuildSlots()
        refreshBoardBackground()
        refresh()
    }

    private fun applyTabChrome() {
        val all = listOf(tabGeneral, tabCostume, tabTitle)
        // The index must match the order of the all list above.
        val active = when (tab) {
            Tab.GENERAL -> 0
            Tab.COSTUME -> 1
            Tab.TITLE -> 2
        }
        // EP5 with tabs uses this class's own tab style; every other case uses RoWindowChrome's
        // selection style.
        if (ep5Mode && ClientUi.useEquipmentTabs) {
            applyEquipmentV1TabChrome(all, active)
        } else {
            RoWindowChrome.applyTabSelection(context, all, active)
        }
        // Ammo shows only on General and the avatar hides only on Title; the cart buttons depend
        // on the tab too, hence the sync.
        ammoBox.visibility = if (tab == Tab.GENERAL) View.VISIBLE else View.GONE
        avatarView.visibility = if (tab == Tab.TITLE) View.GONE else View.VISIBLE
        board.visibility = View.VISIBLE
        syncAttachmentButtons()
    }

    private fun applyEquipmentV1TabChrome(tabs: List<TextView>, active: Int) {
        // Sizes go through dim so the EP5 HUD scale applies.
        val radiusPx = dim(3).toFloat()
        val borderPx = dim(1).coerceAtLeast(1)
        tabs.forEachIndexed { index, tab ->
            val selected = index == active
            tab.background = GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt())
                // Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so
                // only the top corners are rounded. The selected tab differs only in text colour
                // and bold type.
                cornerRadii = floatArrayOf(radiusPx, radiusPx, radiusPx, radiusPx, 0f, 0f, 0f, 0f)
                setStroke(borderPx, 0xFFC9C3BA.toInt())
            }
            tab.setTextColor(if (selected) 0xFF000000.toInt() else 0xFF42454A.toInt())
            tab.setTypeface(if (selected) Typeface.DEFAULT_BOLD else Typeface.SANS_SERIF)
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimText(11).toFloat())
            tab.gravity = Gravity.CENTER
            tab.includeFontPadding = false
            tab.setPadding(dim(4), dim(1), dim(4), dim(1))
            // Reuses the tab's existing LinearLayout params when present. Each tab is 60 units
            // wide, fills the row height and has a 1-unit gap after it.
            val lp = tab.layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(dim(60), LinearLayout.LayoutParams.MATCH_PARENT)
            lp.width = dim(60)
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT
            lp.marginEnd = dim(1)
            tab.layoutParams = lp
        }
    }

    /** Sets the board background to the EP5 art for the active tab. */
    internal fun refreshBoardBackground() {
        // Classic mode keeps the white board.
        if (!ep5Mode) return
        val path = if (tab == Tab.COSTUME) "basic_interface/equipwin_special.bmp"
                   else "basic_interface/equipwin_bg.bmp"
        // The load runs on IO; a null result leaves the current background in place.
        scope.launch {
            val bmp = withContext(Dispatchers.IO) { loadBoardBackground(path) } ?: return@launch
            board.background = android.graphics.drawable.BitmapDrawable(resources, bmp)
        }
    }

    /**
     * Loads the active board background. Falls back to `equipwin_bg.bmp` if the
     * given path can't be loaded. Returns null only if both fail.
     */
    private suspend fun loadBoardBackground(path: String): Bitmap? =
        run {
            // If the Costume art fails, the General art is tried. For the General path a failure
            // loads the same file twice and then gives null.
            val primary = textures.load(path)
            primary ?: textures.load("basic_interface/equipwin_bg.bmp")
        }

    private fun rebuildSlots() {
        // Old slot views must be detached from the board before the map is cleared, or stale slots
        // would stay on screen with no map entry.
        for (sv in slotViews.values) board.removeView(sv.root)
        slotViews.clear()
        val specs = when (tab) {
            Tab.GENERAL -> generalSpecs()
            Tab.COSTUME -> costumeSpecs()
            Tab.TITLE -> emptyList()
        }
        for (s in specs) {
            // Icon size 24 and text size 10 go through dim and dimText, so slots built after
            // applyEp5Chrome use the HUD scale.
            val sv = SlotView(context, s.loc, s.right, s.emptyLabel, dim(24), dimText(10))
            // refresh and applyHighlights find slots through this map.
            slotViews[s.loc] = sv
            board.addView(sv.root, LayoutParams(dim(s.w), dim(s.h)).apply {
                leftMargin = dim(s.x)
                topMargin = dim(s.y)
            })
            // Each slot's listeners capture that SlotView and its location.
            wireSlot(sv)
        }
    }

    // Once EP5 mode has a HUD scale, classic units are scaled by it; otherwise they are
    // dp-converted by css.
    private fun dim(classic: Int): Int =
        if (ep5Mode && ep5HudScale != null) ep5HudScale!!.px(classic) else css(classic)

    // Same rule as dim, kept separate for text sizes.
    private fun dimText(classic: Int): Int =
        if (ep5Mode && ep5HudScale != null) ep5HudScale!!.px(classic) else css(classic)

    // ── Slot layout ──
    private data class Spec(val loc: Long, val x: Int, val y: Int, val w: Int = 110, val h: Int = 24, val right: Boolean, val emptyLabel: String)

    // Two columns at x 4 and x 166, each 110 wide, so the right column ends at 276 inside the 280
    // board. Rows are 24 apart from y 3; the last row ends at 123 of 130. Each spec pairs a
    // location bit with its empty-slot label.
    private fun generalSpecs(): List<Spec> {
        val y = intArrayOf(3, 27, 51, 75, 99)
        return listOf(
            Spec(256L, 4, y[0], right = false, emptyLabel = "Head"),
            Spec(512L, 166, y[0], right = true, emptyLabel = "Head"),
            Spec(1L, 4, y[1], right = false, emptyLabel = "Head"),
            Spec(16L, 166, y[1], right = true, emptyLabel = "Armor"),
            Spec(2L, 4, y[2], right = false, emptyLabel = "Weapon"),
            Spec(32L, 166, y[2], right = true, emptyLabel = "Shield"),
            Spec(4L, 4, y[3], right = false, emptyLabel = "Garment"),
            Spec(64L, 166, y[3], right = true, emptyLabel = "Shoes"),
            Spec(8L, 4, y[4], right = false, emptyLabel = "Accessory"),
            Spec(128L, 166, y[4], right = true, emptyLabel = "Accessory"),
        )
    }

    // Same two columns as General, with rows 25–26 units apart starting at y 4.
    private fun costumeSpecs(): List<Spec> {
        val y = intArrayOf(4, 29, 55, 81, 107)
        return listOf(
            Spec(1024L, 4, y[0], right = false, emptyLabel = "Costume"),
            Spec(2048L, 166, y[0], right = true, emptyLabel = "Costume"),
            Spec(4096L, 4, y[1], right = false, emptyLabel = "Costume"),
            Spec(65536L, 166, y[1], right = true, emptyLabel = "Shadow"),
            Spec(131072L, 4, y[2], right = false, emptyLabel = "Shadow"),
            Spec(262144L, 166, y[2], right = true, emptyLabel = "Shadow"),
            Spec(8192L, 4, y[3], right = false, emptyLabel = "Costume"),
            Spec(524288L, 166, y[3], right = true, emptyLabel = "Shadow"),
            Spec(1048576L, 4, y[4], right = false, emptyLabel = "Shadow"),
            Spec(2097152L, 166, y[4], right = true, emptyLabel = "Shadow"),
        )
    }

    private fun wireAmmo() {
        // Tap shows the name floater, and a second quick tap unequips, through onEquippedItemTap.
        // An empty ammo location does nothing.
        ammoBox.setOnClickListener {
            if (viewingOther) return@setOnClickListener
            val item = store?.itemAtLocation(AMMO_LOC) ?: return@setOnClickListener
            onEquippedItemTap(item, ammoBox)
        }
        // Long press hides the floater and opens item info; it returns false, so the press is not
        // consumed, when nothing is equipped there.
        ammoBox.setOnLongClickListener {
            if (viewingOther) return@setOnLongClickListener false
            val item = store?.itemAtLocation(AMMO_LOC) ?: return@setOnLongClickListener false
            hideItemFloater()
            onShowItemInfo(item.index)
            true
        }
        // Per-listener gesture state. A drag can start only if the ammo location was occupied at
        // DOWN.
        var downX = 0f
        var downY = 0f
        var dragStarted = false
        ammoIcon.setOnTouchListener { v, ev ->
            if (viewingOther) return@setOnTouchListener false
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX
                    downY = ev.rawY
                    dragStarted = store?.itemAtLocation(AMMO_LOC) != null
                    // DOWN only records the start point and returns false, so it does not claim
                    // the gesture.
                    false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!dragStarted) return@setOnTouchListener false
                    val dx = ev.rawX - downX
                    val dy = ev.rawY - downY
                    val slop = ViewConfiguration.get(context).scaledTouchSlop
                    // Squared distance against squared slop avoids a square root. With slop 16: a
                    // move of (10, 10) gives 200 ≤ 256, so no drag; (12, 12) gives 288, so the
                    // drag starts.
                    if (dx * dx + dy * dy <= slop * slop) return@setOnTouchListener false
                    val item = store?.itemAtLocation(AMMO_LOC)
                        ?: return@setOnTouchListener false
                    // Cleared so one gesture starts at most one drag.
                    dragStarted = false
                    ItemDragHelper.startDrag(v, ItemDragHelper.Payload.FromEquipment(item.index))
                    true
                }
                else -> false
            }
        }
        // Returns true for every event it does not reject, including DRAG_STARTED, so the ammo box
        // receives the rest of each drag. ENDED clears highlights.
        ammoBox.setOnDragListener { _, ev ->
            if (viewingOther) return@setOnDragListener false
            when (ev.action) {
                DragEvent.ACTION_DRAG_ENTERED -> {
                    ammoHot = true
                    paintAmmoBg()
                }
                DragEvent.ACTION_DRAG_EXITED -> {
                    ammoHot = false
                    paintAmmoBg()
                }
                DragEvent.ACTION_DRAG_ENDED -> {
                    ammoHot = false
                    paintAmmoBg()
                    clearDragHighlight()
                }
                DragEvent.ACTION_DROP -> {
                    ammoHot = false
                    paintAmmoBg()
                    val payload = ItemDragHelper.parse(ev) ?: return@setOnDragListener false
                    when (payload) {
                        is ItemDragHelper.Payload.FromInventory -> {
                            val item = store?.get(payload.index)
                                ?: return@setOnDragListener false
                            // Items that fit the ammo location or are ammo type are equipped
                            // there. Anything else falls back to tryEquipFromInventory with the
                            // item's own location, and the drop is refused only if that also
                            // fails.
                            val targetsAmmo =
                                InventoryPackets.fitsSlot(item.location, AMMO_LOC) ||
                                    item.type == AMMO_ITEM_TYPE
                            if (targetsAmmo) {
                                onEquip(
                                    payload.index,
                                    ItemDragHelper.equipLocation(item, AMMO_LOC),
                                )
                            } else if (!tryEquipFromInventory(payload.index)) {
                                return@setOnDragListener false
                            }
                        }
                        is ItemDragHelper.Payload.FromEquipment -> onUnequip(payload.index)
                        else -> return@setOnDragListener false
                    }
                }
            }
            true
        }
    }

    // Tap, long-press and drag-out behave as for the ammo box, but keyed by this slot's location.
    private fun wireSlot(slot: SlotView) {
        slot.root.setOnClickListener {
            if (viewingOther) return@setOnClickListener
            val item = store?.itemAtLocation(slot.loc) ?: return@setOnClickListener
            onEquippedItemTap(item, slot.root)
        }
        slot.root.setOnLongClickListener {
            if (viewingOther) return@setOnLongClickListener false
            val item = store?.itemAtLocation(slot.loc) ?: return@setOnLongClickListener false
            hideItemFloater()
            onShowItemInfo(item.index)
            true
        }
        var downX = 0f
        var downY = 0f
        var dragStarted = false
        slot.icon.setOnTouchListener { v, ev ->
            if (viewingOther) return@setOnTouchListener false
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX
                    downY = ev.rawY
                    dragStarted = store?.itemAtLocation(slot.loc) != null
                    false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!dragStarted) return@setOnTouchListener false
                    val dx = ev.rawX - downX
                    val dy = ev.rawY - downY
                    val slop = ViewConfiguration.get(context).scaledTouchSlop
                    if (dx * dx + dy * dy <= slop * slop) return@setOnTouchListener false
                    val item = store?.itemAtLocation(slot.loc)
                        ?: return@setOnTouchListener false
                    dragStarted = false
                    ItemDragHelper.startDrag(v, ItemDragHelper.Payload.FromEquipment(item.index))
                    true
                }
                else -> false
            }
        }
        // Hover calls setHot, which has no visual effect. ENDED clears the drag highlight for the
        // whole window.
        slot.root.setOnDragListener { _, ev ->
            if (viewingOther) return@setOnDragListener false
            when (ev.action) {
                DragEvent.ACTION_DRAG_ENTERED -> slot.setHot(true)
                DragEvent.ACTION_DRAG_EXITED -> slot.setHot(false)
                DragEvent.ACTION_DRAG_ENDED -> {
                    slot.setHot(false); clearDragHighlight()
                }
                DragEvent.ACTION_DROP -> {
                    slot.setHot(false)
                    val payload = ItemDragHelper.parse(ev) ?: return@setOnDragListener false
                    when (payload) {
                        is ItemDragHelper.Payload.FromInventory -> {
                            val item = store?.get(payload.index)
                                ?: return@setOnDragListener false
                            // An ammo-type item never fits a board slot here; it falls through to
                            // tryEquipFromInventory, which sends the ammo location.
                            val fits =
                                InventoryPackets.fitsSlot(item.location, slot.loc) &&
                                    item.type != AMMO_ITEM_TYPE
                            // An item fitting this slot is equipped at equipLocation for it.
                            // Otherwise it is equipped at its own location, so dropping it onto an
                            // unrelated slot still equips it where it belongs.
                            if (fits) {
                                onEquip(payload.index, ItemDragHelper.equipLocation(item, slot.loc))
                            } else if (!tryEquipFromInventory(payload.index)) {
                                return@setOnDragListener false
                            }
                        }
                        is ItemDragHelper.Payload.FromEquipment -> onUnequip(payload.index)
                        else -> return@setOnDragListener false
                    }
                }
            }
            true
        }
    }

    // The anchor's window position places the floater. A tap is a double only when it hits the
    // same item index within the system double-tap timeout; for example, taps at 1000 ms and 1200
    // ms with a 300 ms timeout unequip.
    private fun onEquippedItemTap(item: InventoryPackets.InvItem, anchor: View) {
        val anchorLoc = IntArray(2)
        anchor.getLocationInWindow(anchorLoc)
        val now = SystemClock.uptimeMillis()
        val isDouble = item.index == lastTapIndex &&
            now - lastTapAtMs <= ViewConfiguration.getDoubleTapTimeout()
        // Every tap restarts the double-tap window, even a double.
        lastTapIndex = item.index
        lastTapAtMs = now
        showItemFloater(item, anchorLoc[0], anchorLoc[1])
        // On a double the floater is hidden and the tap state reset to -1, so a third tap starts a
        // fresh pair instead of unequipping again.
        if (isDouble) {
            hideItemFloater()
            lastTapIndex = -1
            onUnequip(item.index)
        }
    }

    private fun showItemFloater(item: InventoryPackets.InvItem, anchorWindowX: Int, anchorWindowY: Int) {
        // Size, padding and radius are reapplied on each show; unidentified items are drawn grey.
        itemFloater.setTextSize(TypedValue.COMPLEX_UNIT_PX, css(11).toFloat())
        itemFloater.setPadding(css(4), css(2), css(4), css(2))
        (itemFloater.background as? GradientDrawable)?.cornerRadius = css(3).toFloat()
        itemFloater.text = itemInfo.itemName(item)
        itemFloater.setTextColor(if (item.identified) 0xFFFFFFFF.toInt() else 0xFFAAAAAA.toInt())
        itemFloater.visibility = View.VISIBLE
        bringChildToFront(itemFloater)
        // Measured UNSPECIFIED so its natural size is known before it is placed.
        itemFloater.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val rootLoc = IntArray(2)
        getLocationInWindow(rootLoc)
        // Places it 28 css to the right of the anchor's left edge, level with its top, in overlay
        // coordinates. Overlay at (0, 0), 1000 px wide, floater 200 wide, anchor at 900 with
        // css(28) = 56: 956 is clamped to 800.
        val rightOfAnchor = anchorWindowX - rootLoc[0] + css(28)
        val belowAnchor = anchorWindowY - rootLoc[1]
        // coerceAtLeast(0) keeps the clamp range valid when the floater is larger than the
        // overlay.
        val maxX = (width - itemFloater.measuredWidth).coerceAtLeast(0)
        val maxY = (height - itemFloater.measuredHeight).coerceAtLeast(0)
        val x = rightOfAnchor.coerceIn(0, maxX)
        val y = belowAnchor.coerceIn(0, maxY)
        (itemFloater.layoutParams as LayoutParams).apply {
            leftMargin = x
            topMargin = y
        }
        itemFloater.requestLayout()
        // Restarts the 2.5 s auto-hide.
        floaterHandler.removeCallbacks(hideItemFloaterRunnable)
        floaterHandler.postDelayed(hideItemFloaterRunnable, 2500L)
    }

    private fun hideItemFloater() {
        floaterHandler.removeCallbacks(hideItemFloaterRunnable)
        itemFloater.visibility = View.GONE
    }

    private var ammoHot = false

    // Whether the dragged item fits the ammo location; paintAmmoBg reads it.
    private var ammoValid = false

    private fun refresh() {
        // A null store gives an empty map, so every slot shows its empty state.
        val byLoc = store?.wornByLocation() ?: emptyMap()
        for ((loc, sv) in slotViews) {
            val item = byLoc[loc]
            if (item == null) {
                sv.bindEmpty(sv.emptyLabel)
                continue
            }
            sv.bindItem(item.index, itemInfo.itemName(item))
            // Icons load asynchronously. The callback paints only if the same inventory index
            // still occupies this location, so a late icon from an older refresh cannot land in a
            // slot whose item changed.
            textures.bindItemIcon(scope, itemInfo.resourceName(item.itemId, item.identified)) { bmp ->
                store?.itemAtLocation(loc)
                    ?.takeIf { it.index == item.index }
                    ?.let { sv.setIcon(bmp) }
            }
        }
        // Highlights are applied last so freshly rebuilt slots get their drop markers.
        refreshAmmo(byLoc)
        refreshAvatar()
        applyHighlights()
    }

    private fun refreshAmmo(byLoc: Map<Long, InventoryPackets.InvItem>) {
        // Off General the box is hidden and no icon is requested.
        if (tab != Tab.GENERAL) {
            ammoBox.visibility = View.GONE
            return
        }
        ammoBox.visibility = View.VISIBLE
        val item = byLoc[AMMO_LOC]
        if (item == null) {
            ammoIcon.setImageDrawable(null)
            ammoLabel.text = ""
            if (ep5Mode) ammoLabel.visibility = View.GONE
            return
        }
        if (ep5Mode) {
            // EP5 shows the ammo icon only.
            ammoLabel.visibility = View.GONE
        } else {
            ammoLabel.visibility = View.VISIBLE
        }
        ammoLabel.text = itemInfo.itemName(item)
        // Same stale-icon guard as the slots; a null bitmap leaves the current icon in place.
        textures.bindItemIcon(scope, itemInfo.resourceName(item.itemId, item.identified)) { bmp ->
            store?.itemAtLocation(AMMO_LOC)
                ?.takeIf { it.index == item.index }
                ?.let { if (bmp != null) ammoIcon.setImageBitmap(bmp) }
        }
    }

    private fun refreshAvatar() {
        // Nothing is drawn until a character is known.
        val base = baseChar ?: return
        // Title tab shows no avatar.
        if (tab == Tab.TITLE) {
            avatarView.setImageDrawable(null)
            return
        }
        val byLoc = store?.wornByLocation() ?: emptyMap()
        val view = when (tab) {
            Tab.GENERAL -> {
                // General draws the base character with the stored look ids.
                base.copy(
                    headTop = lookHeadTop,
                    headMid = lookHeadMid,
                    headBottom = lookHeadBottom,
                    robe = lookRobe,
                    weapon = lookWeapon,
                    shield = lookShield,
                )
            }
            // Costume reads view ids at locations 1024, 2048, 4096 and 8192 into head top, mid,
            // bottom and robe; an empty location gives 0.
            Tab.COSTUME -> {
                // Costume tab: costume-location gear only; no weapon or shield.
                base.copy(
                    headTop = viewAt(byLoc, 1024),
                    headMid = viewAt(byLoc, 2048),
                    headBottom = viewAt(byLoc, 4096),
                    robe = viewAt(byLoc, 8192),
                    weapon = 0,
                    shield = 0,
                )
            }
            Tab.TITLE -> base // handled above
        }
        // Slot size is read on the calling thread before the load starts.
        val w = dim(48); val h = dim(90)
        avatarJob?.cancel()
        avatarJob = scope.launch {
            val bmp = withContext(Dispatchers.IO) { loadAvatarBitmap(view, w, h) }
            // A failed load keeps the previous image.
            if (bmp != null) avatarView.setImageBitmap(bmp)
        }
    }

    /** Loads the character avatar bitmap for the given [actor], fitted to [slotW]×[slotH]. */
    private suspend fun loadAvatarBitmap(
        actor: CharacterInfo,
        slotW: Int,
        slotH: Int,
    ): Bitmap? {
        // Uses the first frame of the 0, 0, 0 animation strip, else a plain avatar load; null when
        // both fail.
        val strip = avatars.animationStrip(actor, 0, 0, 0)
        // Prefer the first animation frame; fall back to a plain avatar load.
        val frame = strip?.frames?.firstOrNull() ?: avatars.load(actor, 0) ?: return null
        // Without a strip, the foot pad defaults to 12% of frame height, so a 100 px frame gives
        // 12 px.
        val footPad = strip?.bodyFootPadPx ?: frame.height * 0.12f
        return fitPaperdoll(frame, footPad, slotW, slotH)
    }

    // Fits the frame through PaperdollFit.toSlot; the last argument is 0 under EP5 and dim(10)
    // otherwise.
    internal fun fitPaperdoll(
        src: android.graphics.Bitmap,
        footPadPx: Float,
        slotW: Int,
        slotH: Int,
    ): android.graphics.Bitmap =
        PaperdollFit.toSlot(
            src,
            footPadPx,
            slotW,
            slotH,
            dim(if (ep5Mode) 0 else 10),
        )

    // The Int location is widened to match the Long map keys; a missing item gives view id 0.
    private fun viewAt(byLoc: Map<Long, InventoryPackets.InvItem>, loc: Int): Int =
        byLoc[loc.toLong()]?.let { InventoryPackets.viewId(it) } ?: 0

    internal fun applyHighlights() {
        // highlightLoc 0 means no drag, so nothing is marked valid. Each slot is valid when the
        // dragged mask fits its location.
        ammoValid = highlightLoc != 0L && InventoryPackets.fitsSlot(highlightLoc, AMMO_LOC)
        paintAmmoBg()
        for ((loc, slot) in slotViews) {
            slot.setValid(highlightLoc != 0L && InventoryPackets.fitsSlot(highlightLoc, loc))
        }
    }

    /** A valid drop target gets the marker behind the icon; hover does not change pixels. */
    private fun paintAmmoBg() {
        // The box background is always cleared; only the icon carries the marker.
        ammoBox.background = null
        ammoIcon.background = if (ammoValid) dragValidOval(ammoIcon) else null
    }

    /**
     * Loads the item invert mask once; if it arrives while a drag is active,
     * the highlights are repainted.
     */
    private fun ensureItemInvertLoaded() {
        // The load starts at most once. If it returns null the flag stays set, so the fallback
        // oval is used until reloadSkinArt installs a mask.
        if (itemInvertBmp != null || itemInvertLoadStarted) return
        itemInvertLoadStarted = true
        scope.launch {
            val bmp = withContext(Dispatchers.IO) { loadItemInvertBitmap() }
            itemInvertBmp = bmp
            // Repaints only if a drag is still active when the mask arrives.
            if (highlightLoc != 0L) applyHighlights()
        }
    }

    /** Marker drawn behind a valid drop target's icon. */
    private fun dragValidOval(forIcon: ImageView): Drawable {
        // Marker width comes from the icon's layout width, or css(24) when none is set.
        val slot = forIcon.layoutParams?.width?.coerceAtLeast(1) ?: css(24)
        val inv = itemInvertBmp
        if (inv != null && inv.width > 0 && inv.height > 0) {
            // Keeps the mask's aspect ratio: a 56×30 mask in a 48-wide slot gives h = 25.7,
            // rounded to 26. The mask is reused when already that size and scaled otherwise.
            val h = (inv.height * slot.toFloat() / inv.width).roundToInt().coerceAtLeast(1)
            val scaled = if (inv.width == slot && inv.height == h) {
                inv
            } else {
                Bitmap.createScaledBitmap(inv, slot, h, true)
            }
            return BitmapDrawable(resources, scaled).apply {
                gravity = Gravity.CENTER
            }
        }
        // Fallback oval when the invert mask is not loaded.
        val h = (slot * 15f / 28f).roundToInt().coerceAtLeast(1)
        val oval = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xCC3A5A8C.toInt())
            setSize(slot, h)
        }
        val pad = ((slot - h) / 2).coerceAtLeast(0)
        return InsetDrawable(oval, 0, pad, 0, pad)
    }

    /**
     * Drags [target] by touches on [handle]. Touches that land on an
     * interactive child (e.g. the X button) are left to that child.
     */
    private fun enableDrag(handle: View, target: View, ignoreChildren: Boolean = false) {
        // Gesture state is captured per handle, so the classic and EP5 title bars track drags
        // separately.
        var downX = 0f; var downY = 0f; var startTx = 0f; var startTy = 0f
        var dragging = false
        handle.setOnTouchListener { v, ev ->
            if (ignoreChildren && ev.actionMasked == MotionEvent.ACTION_DOWN) {
                if (touchHitsInteractiveChild(v, ev.x, ev.y)) return@setOnTouchListener false
            }
            if (!ignoreChildren && ev.actionMasked == MotionEvent.ACTION_DOWN) {
                if (touchHitsInteractiveChild(v, ev.x, ev.y)) return@setOnTouchListener false
            }
            when (ev.actionMasked) {
                // Records the start, sets capturingDrag so dispatchTouchEvent keeps delivering
                // touches off the panel, and stops every ancestor from intercepting. Returning
                // true claims the following MOVE events.
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX; downY = ev.rawY
                    startTx = target.translationX; startTy = target.translationY
                    dragging = true
                    capturingDrag = true
                    disallowParentIntercept(v)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!dragging) return@setOnTouchListener false
                    // New translation is start plus finger delta, then clamped. For example, start
                    // 10, down at raw 300, move to 340 gives 50.
                    target.translationX = startTx + (ev.rawX - downX)
                    target.translationY = startTy + (ev.rawY - downY)
                    clampToParent(target)
                    true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    // UP or CANCEL consumes the event only if a drag was active.
                    val wasDragging = dragging
                    dragging = false
                    capturingDrag = false
                    wasDragging
                }
                else -> false
            }
        }
    }

    // Walks every ancestor up to the root.
    private fun disallowParentIntercept(v: View) {
        var p: ViewParent? = v.parent
        while (p != null) {
            p.requestDisallowInterceptTouchEvent(true)
            p = p.parent
        }
    }

    // Keeps at least 40 css of the target inside the parent on each side. It is skipped before
    // layout, when sizes are 0.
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
        if (right < margin) tx += margin - right
        // Parent 1000 wide with an 80 px margin: a left edge at 950 exceeds 920, so translation
        // drops by 30.
        if (left > parent.width - margin) tx -= left - (parent.width - margin)
        if (bottom < margin) ty += margin - bottom
        if (top > parent.height - margin) ty -= top - (parent.height - margin)
        target.translationX = tx
        target.translationY = ty
    }

    // Recursive hit test; child bounds are compared in the parent's coordinates, and the point is
    // shifted by the child's left and top before descending.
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

    // One-way switch: a second call returns at once. The scale is set before anything calls dim.
    fun applyEp5Chrome(textures: UiTextureLoader, scope: CoroutineScope, title: String = "Equipment") {
        if (ep5Mode) return
        ep5Mode = true
        val scale = Ep5UiScale.forHud(context)
        ep5HudScale = scale
        // With tabs, the tab row and footer are shown; without them both are hidden.
        if (ClientUi.useEquipmentTabs) {
            tabGeneral.visibility = View.VISIBLE
            tabCostume.visibility = View.VISIBLE
            tabTitle.visibility = View.VISIBLE
            tabsRow.visibility = View.VISIBLE
            footer.visibility = View.VISIBLE
            footerClassic.visibility = View.VISIBLE
        } else {
            tabCostume.visibility = View.GONE
            tabTitle.visibility = View.GONE
            tabsRow.visibility = View.GONE
            footer.visibility = View.GONE
        }
        // The title bar uses the textures and scope passed here, which shadow the constructor's;
        // other loads in this class still use the fields.
        val bar = Ep5OverlayChrome.makeEp5Title(
            context,
            textures,
            scope,
            scale,
            title,
            onClose = ::dismiss,
            classicWidth = 280,
        )
        ep5TitleBar = bar
        ep5TitleRoot = bar.root
        // The classic bar is swapped for the EP5 one, which gets its own drag wiring with
        // interactive children left alone.
        Ep5OverlayChrome.replaceTitleBar(panel, titleBar, bar.root)
        enableDrag(bar.root, panel, ignoreChildren = true)
        panel.setBackground(null)
        panel.elevation = scale.px(8).toFloat()
        // Later steps: layoutEp5Chrome resizes and rebuilds the slots at the new scale, then the
        // background loads, and refresh fills the new slots.
        ensureItemInvertLoaded() // so the first drag can use the mask
        layoutEp5Chrome()
        refreshBoardBackground()
        refresh()
    }

    /** Reloads the button art and the invert mask after a skin switch. */
    fun reloadSkinArt() {
        // Button art reloads in both modes; the mask, title and background reload only under EP5.
        cartItemsBtn.reload()
        removeOptionBtn.reload()
        if (!ep5Mode) return
        scope.launch {
            // Reloads the mask on IO through the skin UI cache.
            val bmp = withContext(Dispatchers.IO) { reloadItemInvertBitmap() }
            // The art is applied on the main thread, since applySkinArt changes views.
            withContext(Dispatchers.Main) {
                applySkinArt(bmp)
            }
        }
    }

    /**
     * Loads `item_invert.bmp`, used to highlight equipment slots.
     */
    private suspend fun loadItemInvertBitmap(): Bitmap? =
        textures.load("basic_interface/item_invert.bmp")

    /** Reloads `item_invert.bmp` through the texture cache's skin UI reload. */
    private suspend fun reloadItemInvertBitmap(): Bitmap? =
        textures.reloadSkinUi("basic_interface/item_invert.bmp")

    /**
     * Refreshes the title bar art and board background, and installs the reloaded
     * [itemInvertBmp] when one is given, reapplying highlights if any are active.
     */
    private suspend fun applySkinArt(invert: Bitmap?) {
        // A null mask keeps the old one. Setting the flag stops ensureItemInvertLoaded from
        // starting another load over the new mask.
        ep5TitleBar?.reloadArt()
        refreshBoardBackground()
        invert?.let {
            itemInvertBmp         = it
            itemInvertLoadStarted = true
            if (highlightLoc != 0L) applyHighlights()
        }
    }

    private fun layoutEp5Chrome() {
        // Needs the HUD scale and does nothing without it. Sizes are classic units through s.px:
        // 280 wide, board 130, tab row 15.
        val s = ep5HudScale ?: return
        val w = s.px(280)
        val boardH = s.px(130)
        val useTabs = ClientUi.useEquipmentTabs
        (panel.layoutParams as? LayoutParams)?.apply { width = w }
        (ep5TitleRoot?.layoutParams as? LayoutParams)?.apply { width = w }
        if (useTabs) {
            tabsRow.visibility = View.VISIBLE
            tabsRow.layoutParams = LinearLayout.LayoutParams(w, s.px(15))
            tabsRow.setBackgroundColor(0xFFFFFFFF.toInt())
            tabsRow.setPadding(s.px(2), s.px(1), 0, 0)
            footer.visibility = View.VISIBLE
            footerClassic.visibility = View.VISIBLE
            footerClassic.layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            )
            ep5FooterBg.visibility = View.GONE
            ep5FooterRow.visibility = View.GONE
            footer.layoutParams = LinearLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT)
        } else {
            tabsRow.visibility = View.GONE
            footer.visibility = View.GONE
        }
        board.layoutParams = LinearLayout.LayoutParams(w, boardH)
        // Under EP5 the avatar moves down to top 28, the same offset as the ammo box; the cart
        // buttons keep their classic offsets, scaled.
        avatarView.layoutParams = LayoutParams(s.px(48), s.px(90)).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            topMargin = s.px(28)
        }
        ammoBox.layoutParams = LayoutParams(s.px(50), s.px(50)).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            topMargin = s.px(28)
        }

        // These buttons are set during init, but the checks keep this method from throwing if it
        // runs first.
        if (::cartItemsBtn.isInitialized) {
            cartItemsBtn.layoutParams = LayoutParams(s.px(36), s.px(36)).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                topMargin = s.px(65)
            }
        }
        if (::removeOptionBtn.isInitialized) {
            removeOptionBtn.layoutParams = LayoutParams(s.px(36), s.px(36)).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                topMargin = s.px(90)
            }
        }
        (ammoIcon.layoutParams as? LinearLayout.LayoutParams)?.apply {
            height = s.px(24)
            width = s.px(24)
        }
        // The label stays hidden under EP5; refreshAmmo keeps it hidden after each refresh.
        ammoLabel.visibility = View.GONE // see refreshAmmo EP5 note
        // Restyles the tabs and rebuilds the slots so both use the new scale.
        applyTabChrome()
        rebuildSlots()
    }

    // Inner class, so it reads ep5Mode and the HUD scale when built; slots built before the EP5
    // switch keep classic sizing until the next rebuildSlots.
    private inner class SlotView(
        context: Context,
        val loc: Long,
        rightAlign: Boolean,
        val emptyLabel: String,
        iconPx: Int,
        textPx: Int,
    ) {
        private var valid = false

        val icon = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(iconPx, iconPx)
        }
        val label = TextView(context).apply {
            setTextColor(0xFF000000.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx.toFloat())
            typeface = Typeface.SANS_SERIF
            includeFontPadding = false
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        /**
         * Right-column slots put the label before the icon. In both columns the edge padding sits
         * on the icon side and the inner padding on the label side: 2 and 2 in classic mode, 2 and
         * 4 scaled under EP5.
         */
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            if (!ep5Mode) background = RoWindowChrome.slotFrame(context)
            if (rightAlign) {
                addView(label); addView(icon)
            } else {
                addView(icon); addView(label)
            }
            val edge = if (ep5Mode && ep5HudScale != null) {
                ep5HudScale!!.px(2)
            } else {
                css(2)
            }
            val inner = if (ep5Mode) {
                ep5HudScale?.px(4) ?: css(4)
            } else {
                css(2)
            }
            setPadding(if (rightAlign) inner else edge, 0, if (rightAlign) edge else inner, 0)
        }

        /**
         * Under EP5 an empty slot shows nothing; classic shows the slot name in grey.
         */
        fun bindEmpty(slotName: String) {
            icon.setImageDrawable(null)
            if (ep5Mode) {
                // EP5 shows no empty-slot label.
                label.text = ""
                label.visibility = View.GONE
            } else {
                label.text = slotName
                label.setTextColor(0xFF888888.toInt())
                label.visibility = View.VISIBLE
            }
        }

        /**
         * Only the label is set here; refresh's icon callback supplies the icon.
         */
        fun bindItem(idx: Int, name: String) {
            label.text = name
            label.setTextColor(0xFF000000.toInt())
            label.visibility = View.VISIBLE
        }

        fun setIcon(bmp: Bitmap?) {
            if (bmp != null) icon.setImageBitmap(bmp) else icon.setImageDrawable(null)
        }

        fun setValid(on: Boolean) {
            valid = on
            paintBg()
        }

        /**
         * The classic frame is reapplied on every repaint and EP5 slots have no frame; the marker
         * is rebuilt from the current mask each time.
         */
        private fun paintBg() {
            // The slot cell stays plain; only a valid drop target gets the
            // marker behind its icon.
            root.background = if (ep5Mode) null else RoWindowChrome.slotFrame(context)
            icon.background = if (valid) dragValidOval(icon) else null
        }

        // Hover gives no visual feedback.
        fun setHot(on: Boolean) {}
    }
}
