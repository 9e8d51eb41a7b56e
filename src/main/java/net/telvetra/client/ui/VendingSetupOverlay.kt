package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.text.InputFilter
import android.util.Log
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
import net.telvetra.client.net.VendingPackets
import net.telvetra.client.net.VendingUiEvent
import net.telvetra.client.sprite.ItemInfoRepository

/**
 * Vending setup: after the vending skill the server sends how many slots the shop has; the
 * player names the shop, picks items from the cart with an amount and a unit price each, and
 * opens it. The sell list shows every cart item; at most the allowed number can be picked.
 * Classic chrome until [applyEp5Chrome] swaps in the Ep5 title bar and the `itemwin_mid` rows.
 */
class VendingSetupOverlay(
    context: Context,
    internal val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    internal val itemInfo: ItemInfoRepository,
    private val onOpen: (title: String, offers: List<VendingPackets.VendOffer>) -> Unit,
    private val onCancel: () -> Unit,
) : FrameLayout(context) {

    /** The choice made for one cart item. */
    private data class Pick(val selected: Boolean = false, val amount: Int = 0, val price: Int = 0)

    private var cart: InventoryStore? = null
    private var slots = 0
    private val picks = HashMap<Int, Pick>()
    private var ep5Title: Ep5TitleBar? = null
    private val scale = Ep5UiScale.forHud(context)

    /** Row background art of the Ep5 sell list; null draws the classic rows. */
    internal var itemWinMidBmp: Bitmap? = null

    private fun css(v: Int): Int = RoWindowChrome.css(context, v)

    private val classicTitle = RoWindowChrome.titleBar(context, "Vending", PANEL_W, showMinimize = false) { cancel() }
    private val shopTitle = RoWindowChrome.textField(context).apply {
        hint = "Shop name"
        filters = arrayOf(InputFilter.LengthFilter(TITLE_MAX))
    }
    private val slotsView = TextView(context).apply {
        setTextColor(TEXT)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(11).toFloat())
        setPadding(css(8), css(2), css(8), css(2))
    }
    private val sellCol = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val sellScroll = ScrollView(context).apply { addView(sellCol) }
    private val footer = RoWindowChrome.footer(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        addView(RoWindowChrome.button(context, "OK") { submit() }, LinearLayout.LayoutParams(css(BTN_W), css(BTN_H)))
        addView(RoWindowChrome.button(context, "Cancel") { cancel() }, LinearLayout.LayoutParams(css(BTN_W), css(BTN_H)).apply {
            marginStart = css(6)
        })
    }

    private val panel = object : LinearLayout(context) {
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) requestFocus()
            return super.dispatchTouchEvent(ev)
        }
    }.apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(css(1))
        elevation = css(8).toFloat()
        addView(classicTitle.root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, css(22)))
        addView(shopTitle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(css(8), css(6), css(8), css(2))
        })
        addView(slotsView)
        addView(sellScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, css(LIST_H)))
        addView(footer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    init {
        visibility = View.GONE
        addView(panel, LayoutParams(css(PANEL_W), ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER })
        RoWindowChrome.attachFocusOpacity(panel)
    }

    /** True while the setup window is on screen. */
    val isShowing: Boolean get() = visibility == View.VISIBLE

    /** The cart, whose items can be put up for sale. */
    fun bindCart(store: InventoryStore?) {
        cart = store
        if (isShowing) rebuildSellList()
    }

    /** Opens the setup window for a shop of [slots] items. */
    fun show(slots: Int) {
        this.slots = slots
        picks.clear()
        shopTitle.setText("")
        visibility = View.VISIBLE
        HudZOrder.raise(this)
        rebuildSellList()
    }

    /** Applies the vending events that concern the setup: the open request and its answer. */
    fun handle(ev: VendingUiEvent) {
        when (ev) {
            is VendingUiEvent.OpenVendSetup -> show(ev.slots)
            VendingUiEvent.SetupAck -> dismiss()
            VendingUiEvent.Close -> dismiss()
            // A refused stall brings the setup back with its picks and the refusal.
            is VendingUiEvent.OpenFailed -> {
                visibility = View.VISIBLE
                slotsView.text = "Shop not opened (${ev.result})"
            }
            else -> Unit
        }
    }

    /** Hides the window without sending anything. */
    fun dismiss() {
        visibility = View.GONE
        picks.clear()
        shopTitle.clearFocus()
    }

    /** Swaps in the Ep5 title bar and footer strip and loads the `itemwin_mid` row art. */
    fun applyEp5Chrome() {
        val bar = ep5Title
        if (bar != null) {
            bar.reloadArt()
        } else {
            val tb = Ep5OverlayChrome.makeEp5Title(
                context, textures, scope, scale,
                title = classicTitle.title.text.toString(),
                onClose = { cancel() },
                classicWidth = PANEL_W,
            )
            ep5Title = tb
            Ep5OverlayChrome.replaceTitleBar(panel, classicTitle.root, tb.root)
        }
        Ep5OverlayChrome.tiledBackground(
            context, textures, scope, footer,
            "basic_interface/btnbar_mid2.bmp", "basic_interface/btnbar_mid.bmp",
        )
        scope.launch {
            val mid = withContext(Dispatchers.IO) { applyEp5ChromeLoadMid() }
            withContext(Dispatchers.Main) { applyEp5ChromeSetMid(mid) }
        }
    }

    /** Reloads the row art after a skin change. */
    fun reloadSkinArt() {
        ep5Title?.reloadArt()
        scope.launch {
            val mid = withContext(Dispatchers.IO) { reloadSkinArtLoadMid() }
            withContext(Dispatchers.Main) { reloadSkinArtSetMid(mid) }
        }
    }

    /** Redraws the cart items with their picks. */
    internal fun rebuildSellList() {
        sellCol.removeAllViews()
        val items = cart?.snapshot().orEmpty()
        picks.keys.retainAll(items.map { it.index }.toSet())
        val mid = itemWinMidBmp
        for (item in items) {
            val pick = picks[item.index] ?: Pick(amount = item.amount)
            val icon = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                tag = item.itemId
            }
            scope.launch { sellRowApplyIcon(icon, item.itemId, this@VendingSetupOverlay, item.identified) }
            val amount = RoWindowChrome.textField(context).apply {
                setText(pick.amount.toString())
                setOnFocusChangeListener { _, has ->
                    if (!has) {
                        val n = ZenyFormat.parseDigits(text).coerceIn(1L, item.amount.toLong()).toInt()
                        picks[item.index] = (picks[item.index] ?: Pick(amount = item.amount)).copy(amount = n)
                        setText(n.toString())
                    }
                }
                ZenyFormat.polishNumberField(this)
            }
            val price = RoWindowChrome.textField(context).apply {
                setText(if (pick.price > 0) pick.price.toString() else "")
                hint = "Price"
                setOnFocusChangeListener { _, has ->
                    if (!has) {
                        val p = ZenyFormat.parseDigits(text).coerceIn(0L, PRICE_MAX).toInt()
                        picks[item.index] = (picks[item.index] ?: Pick(amount = item.amount)).copy(price = p)
                    }
                }
                ZenyFormat.polishNumberField(this, restoreZeroOnBlur = false)
            }
            val check = RoWindowChrome.checkbox(context, "", pick.selected) { on ->
                val chosen = picks.values.count { it.selected }
                if (on && chosen >= slots) {
                    Log.d(TAG, "all $slots slots taken")
                    rebuildSellList()
                    return@checkbox
                }
                picks[item.index] = (picks[item.index] ?: Pick(amount = item.amount)).copy(selected = on)
                refreshSlots()
            }
            sellCol.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(css(4), css(2), css(4), css(2))
                if (mid != null) background = BitmapDrawable(resources, mid).apply {
                    setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP)
                }
                addView(check.root)
                addView(icon, LinearLayout.LayoutParams(css(ICON), css(ICON)).apply { marginStart = css(4) })
                addView(TextView(context).apply {
                    text = "${itemInfo.itemName(item)} (${item.amount})"
                    setTextColor(TEXT)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, css(11).toFloat())
                    maxLines = 2
                    setPadding(css(4), 0, css(4), 0)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(amount, LinearLayout.LayoutParams(css(AMOUNT_W), ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(price, LinearLayout.LayoutParams(css(PRICE_W), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = css(4)
                })
            })
        }
        refreshSlots()
    }

    private fun refreshSlots() {
        slotsView.text = "Items for sale: ${picks.values.count { it.selected }} / $slots"
    }

    private fun submit() {
        // A field still being edited commits its value when focus leaves it.
        panel.requestFocus()
        val title = shopTitle.text?.toString()?.trim().orEmpty()
        if (title.isEmpty()) {
            shopTitle.requestFocus()
            return
        }
        val offers = picks.filter { it.value.selected && it.value.price > 0 && it.value.amount > 0 }
            .map { (index, p) -> VendingPackets.VendOffer(index, p.amount, p.price) }
        if (offers.isEmpty()) return
        visibility = View.GONE
        onOpen(title, offers.take(slots))
    }

    private fun cancel() {
        dismiss()
        onCancel()
    }

    private companion object {
        const val TAG = "VendingSetupOverlay"
        const val PANEL_W = 360
        const val LIST_H = 220
        const val ICON = 24
        const val AMOUNT_W = 56
        const val PRICE_W = 96
        const val BTN_W = 64
        const val BTN_H = 24
        const val TITLE_MAX = 79
        /** Highest unit price a shop accepts. */
        const val PRICE_MAX = 1_000_000_000L
        const val TEXT = 0xFF000000.toInt()
    }
}
