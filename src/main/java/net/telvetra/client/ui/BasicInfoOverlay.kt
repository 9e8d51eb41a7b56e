package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.Config
import net.telvetra.client.data.master.MasterApiClient
import net.telvetra.client.net.StatusPackets
import net.telvetra.client.sprite.JobNames

/**
 * Classic basic-info HUD: name, job and levels, HP/SP and EXP bars, weight and zeny, plus a
 * collapsible grid of menu buttons. A tap on a menu button calls [onMenu] with its id; a long
 * press calls [onAssignHotkey] with it.
 */
class BasicInfoOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onMenu: (String) -> Unit,
    private val onAssignHotkey: (String) -> Unit = {},
) : FrameLayout(context), BasicInfoView {

    /** What the panel shows; MainActivity fills it from the character's status. */
    data class State(
        val name: String = "",
        val jobId: Int = 0,
        val baseLevel: Int = 0,
        val jobLevel: Int = 0,
        val baseExp: Long = 0,
        val baseExpNext: Long = 0,
        val jobExp: Long = 0,
        val jobExpNext: Long = 0,
        val hp: Long = 0,
        val maxHp: Long = 0,
        val sp: Long = 0,
        val maxSp: Long = 0,
        val zeny: Long = 0,
        val weight: Int = 0,
        val maxWeight: Int = 0,
    )

    /** Icon art of a menu button: [iconFile] first, then [fallbackFiles] in order. */
    data class MenuArt(val iconFile: String, val fallbackFiles: List<String>)

    private var menuOpen = false
    private var chromeBottomListener: ((Int, Boolean) -> Unit)? = null

    private val nameTv = label(13, bold = true).apply { ellipsize = TextUtils.TruncateAt.END }
    private val jobTv = label(11)
    private val levelTv = label(11)
    private val hpBar = Bar(0xFFE04040.toInt())
    private val spBar = Bar(0xFF4060E0.toInt())
    private val baseExpBar = Bar(0xFF4262A5.toInt())
    private val jobExpBar = Bar(0xFF4262A5.toInt())
    private val extraTv = label(11)

    private val menuToggle = RoWindowChrome.iconButton(context, "≡", 18) { toggleMenu() }

    private val menuGrid = GridLayout(context).apply {
        columnCount = MENU_COLUMNS
        visibility = View.GONE
        setPadding(css(4), css(4), css(4), css(4))
    }

    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(css(1))
        setPadding(css(6), css(4), css(6), css(6))
    }

    init {
        isClickable = true
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(nameTv, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(jobTv, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginEnd = css(4)
            })
            addView(menuToggle, LinearLayout.LayoutParams(css(18), css(18)))
        }
        panel.addView(header)
        panel.addView(levelTv)
        panel.addView(hpBar.root, barLp())
        panel.addView(spBar.root, barLp())
        panel.addView(baseExpBar.root, barLp())
        panel.addView(jobExpBar.root, barLp())
        panel.addView(extraTv)
        panel.addView(menuGrid, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        buildMenus()
        // The chrome bottom is reported after every layout, so listeners follow menu toggles and
        // size changes.
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> reportChromeBottom() }
        update(State())
    }

    override fun update(state: State) {
        val hp = state.hp.coerceAtLeast(0L)
        val mhp = state.maxHp.coerceAtLeast(0L)
        val sp = state.sp.coerceAtLeast(0L)
        val msp = state.maxSp.coerceAtLeast(0L)
        nameTv.text = state.name.ifBlank { "…" }
        jobTv.text = JobNames.display(state.jobId)
        levelTv.text = "Base Lv. ${state.baseLevel}   Job Lv. ${state.jobLevel}"
        hpBar.set(hp, mhp, "HP  $hp / $mhp")
        spBar.set(sp, msp, "SP  $sp / $msp")
        baseExpBar.set(state.baseExp, state.baseExpNext, "Base Exp. ${formatExpPct(state.baseExp, state.baseExpNext)}")
        jobExpBar.set(state.jobExp, state.jobExpNext, "Job Exp. ${formatExpPct(state.jobExp, state.jobExpNext)}")
        // The displayed weight is weight / 10, rounded down; the colour uses the raw values.
        val weightKg = (state.weight / 10).coerceAtLeast(0)
        val maxWeightKg = (state.maxWeight / 10).coerceAtLeast(0)
        extraTv.setTextColor(
            when (StatusPackets.overweightLevel(state.weight, state.maxWeight)) {
                2 -> Color.RED
                1 -> 0xFFE0A000.toInt()
                else -> Color.BLACK
            },
        )
        extraTv.text = "Weight : $weightKg / $maxWeightKg   Zeny : ${formatZeny(state.zeny.coerceAtLeast(0L))}"
    }

    override fun clear() {
        update(State())
        collapseMenu()
    }

    override fun handleBack(): Boolean {
        // The back press is consumed only when it closes the open menu.
        if (!menuOpen) return false
        collapseMenu()
        return true
    }

    override fun collapseMenu() {
        setMenuOpen(false)
    }

    override fun bringToFront() = super.bringToFront()

    /** Rebuilds the menu buttons, since the master config may have turned tenant menus on or off. */
    override fun refreshTenantMenus() {
        buildMenus()
    }

    override fun setOnChromeBottomChanged(listener: ((bottomPx: Int, hasMainMenu: Boolean) -> Unit)?) {
        chromeBottomListener = listener
        reportChromeBottom()
    }

    private fun toggleMenu() = setMenuOpen(!menuOpen)

    private fun setMenuOpen(open: Boolean) {
        if (menuOpen == open) return
        menuOpen = open
        menuGrid.visibility = if (open) View.VISIBLE else View.GONE
        if (open) bringToFront()
        requestLayout()
    }

    /** Reports the panel's bottom edge in screen coordinates and whether the menu is open. */
    private fun reportChromeBottom() {
        val listener = chromeBottomListener ?: return
        val loc = IntArray(2)
        panel.getLocationOnScreen(loc)
        listener(loc[1] + panel.height, menuOpen)
    }

    private fun buildMenus() {
        menuGrid.removeAllViews()
        for (id in menuIds()) {
            menuGrid.addView(
                menuButton(id),
                GridLayout.LayoutParams().apply {
                    width = 0
                    height = LayoutParams.WRAP_CONTENT
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(css(1), css(1), css(1), css(1))
                },
            )
        }
    }

    /** The classic menu order, with the market and Discord menus only when the master enables them, less the cash shop. */
    private fun menuIds(): List<String> {
        val endpoints = MasterApiClient.getActive()?.endpoints
        return HotkeyPrefs.MENU_IDS.filter { id ->
            when (id) {
                "market" -> endpoints?.playerMarket == true
                "discord" -> !endpoints?.discord.isNullOrBlank()
                // No request opens a cash shop by itself; a cash shop opens from its NPC.
                "cash" -> false
                else -> true
            }
        }
    }

    private fun menuButton(id: String): View {
        val icon = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        val caption = label(9).apply {
            text = labelFor(id)
            gravity = Gravity.CENTER
        }
        val cell = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = RoWindowChrome.buttonBackground(context)
            setPadding(css(2), css(2), css(2), css(2))
            isClickable = true
            addView(icon, LinearLayout.LayoutParams(css(24), css(24)))
            addView(caption, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            setOnClickListener {
                collapseMenu()
                onMenu(id)
            }
            setOnLongClickListener {
                onAssignHotkey(id)
                true
            }
        }
        val art = menuArt(id)
        if (art == null) {
            icon.visibility = View.GONE
        } else {
            scope.launch {
                val bmp = withContext(Dispatchers.IO) {
                    // The first file that loads wins; without any the caption stands alone.
                    textures.loadCi(art.iconFile)
                        ?: art.fallbackFiles.firstNotNullOfOrNull { textures.loadCi(it) }
                }
                if (bmp != null) {
                    icon.setImageBitmap(bmp)
                } else {
                    Log.d(TAG, "no menu art for $id")
                    icon.visibility = View.GONE
                }
            }
        }
        return cell
    }

    private fun barLp() = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, css(13)).apply {
        topMargin = css(2)
    }

    private fun label(sp: Int, bold: Boolean = false) = TextView(context).apply {
        setTextColor(Color.BLACK)
        textSize = sp.toFloat()
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.SANS_SERIF
        includeFontPadding = false
        maxLines = 1
    }

    private fun css(v: Int): Int = RoWindowChrome.css(context, v)

    /** A filled track with its caption drawn over it. */
    private inner class Bar(fillColor: Int) {
        private val fill = View(context).apply { setBackgroundColor(fillColor) }
        private val text = label(9).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setShadowLayer(1f, 1f, 1f, Color.BLACK)
        }
        private var frac = 0f
        val root = FrameLayout(context).apply {
            setBackgroundColor(0xFF404040.toInt())
            addView(fill, LayoutParams(0, LayoutParams.MATCH_PARENT))
            addView(text, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            // The fill width follows the track width, which is only known after layout.
            addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> applyFill(v.width) }
        }

        fun set(cur: Long, max: Long, caption: String) {
            // A zero or negative max shows an empty bar instead of dividing by zero.
            frac = if (max > 0) (cur.toFloat() / max.toFloat()).coerceIn(0f, 1f) else 0f
            text.text = caption
            applyFill(root.width)
        }

        private fun applyFill(trackW: Int) {
            val w = (trackW * frac).toInt()
            val lp = fill.layoutParams
            if (lp.width == w) return
            lp.width = w
            fill.layoutParams = lp
        }
    }

    companion object {
        private const val TAG = "BasicInfoOverlay"
        private const val MENU_COLUMNS = 4

        private val LABELS = mapOf(
            "info" to "Status",
            "equip" to "Equipment",
            "item" to "Item",
            "skill" to "Skill",
            "guild" to "Guild",
            "quest" to "Quest",
            "map" to "Map",
            "party" to "Party",
            "option" to "Option",
            "replay" to "Replay",
            "booking" to "Booking",
            "market" to "Market",
            "cash" to "Cash Shop",
            "mail" to "Mail",
            "attendance" to "Attendance",
            "battle" to "Battle",
            "discord" to "Discord",
            "friend" to "Friend",
            "chat" to "Chat",
        )

        /**
         * Classic menu art for [id] (`menu_icon/bt_<id>.bmp`, then `ro_menu_icon/<id>_1.bmp`).
         * Null for an unknown id, and when the tenant's own UI art is off.
         */
        fun menuArt(id: String): MenuArt? {
            if (!Config.useTelveTraUiArt || id !in HotkeyPrefs.MENU_IDS) return null
            return MenuArt("menu_icon/bt_$id.bmp", listOf("ro_menu_icon/${id}_1.bmp"))
        }

        /** Caption of a menu id; an unknown id is shown as it is. */
        fun labelFor(id: String): String = LABELS[id] ?: id

        /** EXP progress as a percentage with one decimal, e.g. 12.3%; 0.0% when [next] is not positive. */
        fun formatExpPct(cur: Long, next: Long): String {
            if (next <= 0L) return "0.0%"
            val pct = (cur.toDouble() * 100.0 / next.toDouble()).coerceIn(0.0, 100.0)
            return String.format(Locale.US, "%.1f%%", pct)
        }

        /** Zeny with thousands separators, e.g. 1,234,567. */
        fun formatZeny(zeny: Long): String = ZenyFormat.formatCommas(zeny)
    }
}
