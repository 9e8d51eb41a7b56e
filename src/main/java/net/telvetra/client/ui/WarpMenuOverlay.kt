/*
 * Modal destination picker drawn over the screen. init builds a dimming backdrop and a centered
 * panel holding a title and a scrollable option column, with everything hidden. show() replaces
 * the option rows with one per map name plus a trailing Cancel row, stores the callback and makes
 * the overlay visible. Tapping a row goes through pick(), which hides the overlay and clears the
 * callback, then hands the raw map name, or "cancel", to the stored callback. All sizes are dp
 * values converted to pixels by css().
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class WarpMenuOverlay(context: Context) : FrameLayout(context) {

    private val dim: View
    private val panel: LinearLayout
    private val titleLabel: TextView
    private val listCol: LinearLayout

    private var skillId: Int = 0
    private var onPick: ((String) -> Unit)? = null

    init {
        dim = View(context).apply {
            setBackgroundColor(0x44000000)
            // The empty click listener makes the dim layer consume taps outside the panel instead
            // of passing them beneath.
            setOnClickListener {}
        }
        titleLabel = TextView(context).apply {
            text = "Please select a destination."
            setTextColor(Color.BLACK); setTextSize(TypedValue.COMPLEX_UNIT_PX, css(14).toFloat())
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false

            gravity = Gravity.START or Gravity.TOP; textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            setPadding(css(8), css(8), css(8), css(4))
        }
        listCol = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(css(6), css(4), css(6), css(6))
        }
        panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(0xFFF0F0F0.toInt())
                setStroke(css(1), 0xFF6A9BC8.toInt())
                cornerRadius = css(4).toFloat()
            }
            elevation = css(8).toFloat()
            addView(titleLabel)
            val sv = ScrollView(context).apply {
                addView(listCol)
                // The height is fixed at 180 dp, so longer destination lists scroll inside it.
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, css(180))
            }
            addView(sv)
        }
        visibility = View.GONE
        isClickable = true
        addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(panel, LayoutParams(css(PANEL_W), LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
    }

    fun show(
        title: String,
        skillId: Int,
        mapNames: List<String>,
        onPick: (String) -> Unit,
    ) {
        this.skillId = skillId
        this.onPick = onPick
        titleLabel.text = title
        // Clearing first keeps repeated show() calls from stacking rows left over from earlier
        // lists.
        listCol.removeAllViews()
        for (name in mapNames) {
            val label = displayName(name)
            // The row shows the friendly label but reports the raw name.
            listCol.addView(optionRow(label) { pick(name) })
        }
        listCol.addView(optionRow("Cancel") { pickCancel() })
        visibility = View.VISIBLE
    }

    fun dismiss() {
        visibility = View.GONE
        onPick = null
    }

    private fun pick(mapName: String) {
        // The callback is captured before dismiss(), which nulls onPick; reading it afterwards
        // would drop the selection.
        val cb = onPick
        dismiss()
        cb?.invoke(mapName)
    }

    private fun pickCancel() {
        pick("cancel")
    }

    private fun displayName(raw: String): String {
        return when {
            // Matching is case-insensitive, so "RANDOM" also becomes "Random Area". Other names
            // only lose a trailing ".gat" and then ".rsw", so "field01.gat" becomes "field01".
            raw.equals("Random", ignoreCase = true) -> "Random Area"
            raw.equals("SavePoint", ignoreCase = true) ||
                raw.equals("Save", ignoreCase = true) -> "Save Point"
            else -> raw.removeSuffix(".gat").removeSuffix(".rsw")
        }
    }

    private fun optionRow(label: String, onClick: () -> Unit): TextView =
        TextView(context).apply {
            text = label
            setTextColor(Color.BLACK); setTextSize(TypedValue.COMPLEX_UNIT_PX, css(13).toFloat())
            gravity = Gravity.CENTER
            setPadding(css(10), css(10), css(10), css(10))
            background = GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt())
                setStroke(css(1), 0xFFCCCCCC.toInt())
                cornerRadius = css(2).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ).also { it.bottomMargin = css(4) }
            isClickable = true
            setOnClickListener { onClick() }
        }

    /**
     * Converts dp to pixels and truncates the result. For example, 13 dp at density 2.75 gives
     * 35.75, which becomes 35 px.
     */
    private fun css(v: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            v.toFloat(),
            resources.displayMetrics,
        ).toInt()

    companion object {
        private const val PANEL_W = 220
    }
}
