package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope

import net.telvetra.client.Config
import net.telvetra.client.net.CharStatusPackets

/**
 * Classic status window: the six base stats with their bonus, the points each raise costs and an
 * up button, the derived stats and the remaining status points. An up button calls [onStatusUp]
 * with the stat's SP_* id; the close box hides the window and calls [onClose].
 */
class StatusOverlay(
    context: Context,
    textures: UiTextureLoader,
    scope: CoroutineScope,
    private val onStatusUp: (Int) -> Unit,
    private val onClose: () -> Unit,
) : FrameLayout(context) {

    private var sheet = CharStatusPackets.Sheet()

    private val shell = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(css(1))
        // Taps on blank areas are kept from the map underneath.
        isClickable = true
    }

    private val statRows = STAT_IDS.map { StatRow(it) }
    private val derived = DERIVED_LABELS.associateWith { valueTv() }
    private val pointTv = valueTv()

    init {
        // Starts hidden; show() or toggle() opens it.
        visibility = GONE
        val header = RoWindowChrome.titleBar(context, "Status", PANEL_W, showMinimize = false) {
            dismiss()
            onClose()
        }
        shell.addView(header.root, LinearLayout.LayoutParams(css(PANEL_W), css(30)))

        val body = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.WHITE)
            setPadding(css(8), css(6), css(8), css(6))
        }
        val statGrid = GridLayout(context).apply { columnCount = 4 }
        for (row in statRows) {
            statGrid.addView(labelTv(row.label))
            statGrid.addView(row.value)
            statGrid.addView(row.need)
            statGrid.addView(row.up, GridLayout.LayoutParams().apply {
                width = css(16)
                height = css(16)
                setMargins(css(2), css(1), 0, css(1))
            })
        }
        body.addView(statGrid)
        val derivedGrid = GridLayout(context).apply {
            columnCount = 2
            setPadding(css(12), 0, 0, 0)
        }
        for ((label, tv) in derived) {
            derivedGrid.addView(labelTv(label))
            derivedGrid.addView(tv)
        }
        derivedGrid.addView(labelTv("Status Point"))
        derivedGrid.addView(pointTv)
        body.addView(derivedGrid)
        shell.addView(body, LinearLayout.LayoutParams(css(PANEL_W), LayoutParams.WRAP_CONTENT))

        addView(shell, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        update(sheet)
    }

    fun show() {
        visibility = VISIBLE
        bringToFront()
    }

    fun dismiss() {
        visibility = GONE
    }

    fun toggle() = if (visibility == VISIBLE) dismiss() else show()

    /** Shows [s]; an up button is enabled only while the points cover that stat's cost. */
    fun update(s: CharStatusPackets.Sheet) {
        sheet = s
        for (row in statRows) row.bind(s)
        derived.getValue("Atk").text = "${s.atk} ${CharStatusPackets.formatPlus(s.atk2)}"
        derived.getValue("Matk").text =
            "${s.matkMin} ${CharStatusPackets.formatMatkMax(s.matkMax, Config.isRenewal)}"
        derived.getValue("Hit").text = "${s.hit}"
        derived.getValue("Critical").text = "${s.critical}"
        derived.getValue("Def").text = "${s.def} ${CharStatusPackets.formatPlus(s.def2)}"
        derived.getValue("Mdef").text = "${s.mdef} ${CharStatusPackets.formatPlus(s.mdef2)}"
        derived.getValue("Flee").text = "${s.flee} ${CharStatusPackets.formatPlus(s.flee2)}"
        derived.getValue("Aspd").text = "${CharStatusPackets.displayAspd(s.aspdAmotion)}"
        pointTv.text = "${s.statusPoint}"
    }

    /** Hidden, or outside the window, the touch goes on to the views underneath. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (visibility != VISIBLE) return false
        val loc = IntArray(2)
        shell.getLocationOnScreen(loc)
        val inside = ev.rawX >= loc[0] && ev.rawX < loc[0] + shell.width &&
            ev.rawY >= loc[1] && ev.rawY < loc[1] + shell.height
        if (!inside) return false
        super.dispatchTouchEvent(ev)
        return true
    }

    private inner class StatRow(val statId: Int) {
        val label = STAT_LABELS.getValue(statId)
        val value = valueTv()
        val need = valueTv().apply { setTextColor(0xFF808080.toInt()) }
        val up = RoWindowChrome.button(context, "+", 10) {
            Log.d(TAG, "status up $label")
            onStatusUp(statId)
        }

        fun bind(s: CharStatusPackets.Sheet) {
            val (base, bonus, cost) = statOf(s, statId)
            value.text = "$base ${CharStatusPackets.formatBonus(bonus)}"
            need.text = "$cost"
            RoWindowChrome.setButtonEnabled(context, up, s.statusPoint >= cost)
        }
    }

    private fun labelTv(text: String) = TextView(context).apply {
        this.text = text
        setTextColor(0xFF3366CC.toInt())
        textSize = 11f
        minWidth = css(44)
    }

    private fun valueTv() = TextView(context).apply {
        setTextColor(Color.BLACK)
        textSize = 11f
        minWidth = css(40)
        setPadding(css(2), 0, css(2), 0)
    }

    private fun css(v: Int): Int = RoWindowChrome.css(context, v)

    companion object {
        private const val TAG = "StatusOverlay"
        private const val PANEL_W = 280

        /** The raisable stats, in window order. */
        internal val STAT_IDS = listOf(
            CharStatusPackets.SP_STR, CharStatusPackets.SP_AGI, CharStatusPackets.SP_VIT,
            CharStatusPackets.SP_INT, CharStatusPackets.SP_DEX, CharStatusPackets.SP_LUK,
        )

        internal val STAT_LABELS = mapOf(
            CharStatusPackets.SP_STR to "Str",
            CharStatusPackets.SP_AGI to "Agi",
            CharStatusPackets.SP_VIT to "Vit",
            CharStatusPackets.SP_INT to "Int",
            CharStatusPackets.SP_DEX to "Dex",
            CharStatusPackets.SP_LUK to "Luk",
        )

        private val DERIVED_LABELS = listOf("Atk", "Matk", "Hit", "Critical", "Def", "Mdef", "Flee", "Aspd")

        /** Base value, bonus and raise cost of [statId] in [s]. */
        internal fun statOf(s: CharStatusPackets.Sheet, statId: Int): Triple<Int, Int, Int> = when (statId) {
            CharStatusPackets.SP_STR -> Triple(s.str, s.strBonus, s.strNeed)
            CharStatusPackets.SP_AGI -> Triple(s.agi, s.agiBonus, s.agiNeed)
            CharStatusPackets.SP_VIT -> Triple(s.vit, s.vitBonus, s.vitNeed)
            CharStatusPackets.SP_INT -> Triple(s.intStat, s.intBonus, s.intNeed)
            CharStatusPackets.SP_DEX -> Triple(s.dex, s.dexBonus, s.dexNeed)
            else -> Triple(s.luk, s.lukBonus, s.lukNeed)
        }
    }
}
