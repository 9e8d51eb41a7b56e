/*
 * Builds a fixed-size status window once, at construction, and from then on only rewrites the text
 * of its cells from each sheet passed to update. The constructor stacks the title bar over a panel
 * whose children are placed in classic pixels. It keeps the value, cost and up-button views in
 * maps keyed by stat id, and the derived cells in a map keyed by label, then starts an
 * asynchronous background load. Up buttons and the title bar's close button report through the
 * constructor callbacks. Touches are consumed only inside the window's bounds.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.Config
import net.telvetra.client.net.CharStatusPackets

/**
 * EP5 status window: the `statwin` skin background under a bitmap title bar, with the six base
 * stats (value, bonus, raise cost and an up button) on the left and the derived stats on the
 * right. An up button calls [onStatusUp] with the stat's SP_* id; the close button hides the
 * window and calls [onClose].
 */
class Ep5StatusOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onStatusUp: (Int) -> Unit,
    private val onClose: () -> Unit,
) : FrameLayout(context) {

    /**
     * Every classic size below goes through this scale; at factor 2.7, WIN_W of 280 becomes a
     * panel 756 device px wide.
     */
    private val scale = Ep5UiScale.forHud(context)
    private val shell = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val panel = Ep5ClassicFrame(context, scale)
    private val panelBg = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    private val titleBar = Ep5OverlayChrome.makeEp5Title(
        context = context,
        textures = textures,
        scope = scope,
        scale = scale,
        title = "Status",
        onClose = {
            dismiss()
            onClose()
        },
        classicWidth = WIN_W,
    )

    /**
     * Filled in the init loop and keyed by stat id; update reads these maps with getValue, so it
     * relies on the same STAT_IDS list having created each entry.
     */
    private val values = HashMap<Int, TextView>()
    private val needs = HashMap<Int, TextView>()
    private val ups = HashMap<Int, TextView>()
    /**
     * Keyed by the DERIVED labels; the names update looks up must match those strings exactly, or
     * getValue throws.
     */
    private val derived = LinkedHashMap<String, TextView>()
    private val pointTv = text(Color.BLACK)

    init {
        // Starts hidden; show() or toggle() opens it.
        visibility = GONE
        shell.addView(titleBar.root)
        shell.addView(panel, LinearLayout.LayoutParams(scale.px(WIN_W), scale.px(WIN_H)))
        // A clickable panel takes in taps on its empty areas.
        panel.isClickable = true
        panel.addView(panelBg, panel.classicLpFill())

        // Row i sits at y = 4 + 16i, so the first row is at 4 and index 5 is at 84, ending at 96
        // inside the 104 px panel; each row holds a label, the value, the up button and the grey
        // cost.
        StatusOverlay.STAT_IDS.forEachIndexed { i, id ->
            val y = ROW_TOP + i * ROW_H
            panel.addView(text(LABEL_BLUE).apply { text = StatusOverlay.STAT_LABELS.getValue(id) }, panel.classicLp(10, y, 24, 12))
            panel.addView(text(Color.BLACK).also { values[id] = it }, panel.classicLp(36, y, 40, 12))
            panel.addView(upButton(id).also { ups[id] = it }, panel.classicLp(78, y, 12, 12))
            panel.addView(text(GREY).also { needs[id] = it }, panel.classicLp(94, y, 16, 12))
        }
        DERIVED.forEachIndexed { i, label ->
            // Two columns of four: Atk, Matk, Hit, Critical, then Def, Mdef, Flee, Aspd.
            val x = if (i < 4) 118 else 200
            val y = ROW_TOP + (i % 4) * ROW_H
            panel.addView(text(LABEL_BLUE).apply { text = label }, panel.classicLp(x, y, 34, 12))
            // Example: Def is index 4, so it lands at x 200, y 4, and its value cell spans 234 to
            // 280, the panel's right edge.
            panel.addView(text(Color.BLACK).also { derived[label] = it }, panel.classicLp(x + 34, y, 46, 12))
        }
        // Shares y 84 with the stat row at index 5, but sits in the right-hand column.
        panel.addView(text(LABEL_BLUE).apply { text = "Status Point" }, panel.classicLp(118, ROW_TOP + 5 * ROW_H, 70, 12))
        panel.addView(pointTv, panel.classicLp(200, ROW_TOP + 5 * ROW_H, 40, 12))

        addView(shell, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Passing false uses the local-first loader; reloadSkinArt passes true to go through the
        // skin reload instead.
        loadBackground(fresh = false)
        // An empty sheet gives each cell default text before the first real sheet arrives.
        update(CharStatusPackets.Sheet())
    }

    fun show() {
        visibility = VISIBLE
        bringToFront()
    }

    fun dismiss() {
        visibility = GONE
    }

    fun toggle() = if (visibility == VISIBLE) dismiss() else show()

    /** Shows [s]; an up button is lit only while the points cover that stat's cost. */
    fun update(s: CharStatusPackets.Sheet) {
        for (id in StatusOverlay.STAT_IDS) {
            val (base, bonus, cost) = StatusOverlay.statOf(s, id)
            values.getValue(id).text = "$base ${CharStatusPackets.formatBonus(bonus)}"
            needs.getValue(id).text = "$cost"
            val up = ups.getValue(id)
            // Example: with 5 points and a cost of 6 the button is disabled and dimmed to 35%; at
            // 6 points it is lit again.
            up.isEnabled = s.statusPoint >= cost
            up.alpha = if (up.isEnabled) 1f else 0.35f
        }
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

    /** Reloads the background and title art after a skin change. */
    fun reloadSkinArt() {
        loadBackground(fresh = true)
        titleBar.reloadArt()
    }

    /** Hidden, or outside the window, the touch goes on to the views underneath. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // While hidden, the overlay reports the touch as unhandled, so the view system offers it
        // to the views beneath.
        if (visibility != VISIBLE) return false
        val loc = IntArray(2)
        shell.getLocationOnScreen(loc)
        // Compares raw screen coordinates with the on-screen rectangle of the shell (title bar
        // plus panel), not with the whole overlay.
        val inside = ev.rawX >= loc[0] && ev.rawX < loc[0] + shell.width &&
            ev.rawY >= loc[1] && ev.rawY < loc[1] + shell.height
        if (!inside) return false
        // Inside the window the event goes to the children, and true is returned whatever they
        // did, so taps on gaps do not fall through.
        super.dispatchTouchEvent(ev)
        return true
    }

    /** statwin0_bg, then statwin_bg, then the basic-info background. */
    private fun loadBackground(fresh: Boolean) {
        scope.launch {
            // Tries the three paths in order on the IO dispatcher and keeps the first one that
            // yields a bitmap.
            val bmp = withContext(Dispatchers.IO) {
                listOf(Ep5HudAssets.STATWIN0_BG, Ep5HudAssets.STATWIN_BG, Ep5HudAssets.BASEWIN_BG)
                    .firstNotNullOfOrNull { if (fresh) textures.reloadSkinUi(it) else textures.loadCiLocalFirst(it) }
            }
            withContext(Dispatchers.Main) {
                // Falls back to a flat light fill when none of the paths loads.
                if (bmp != null) panelBg.setImageBitmap(bmp) else panelBg.setBackgroundColor(0xFFF5F5F5.toInt())
            }
        }
    }

    private fun upButton(statId: Int) = TextView(context).apply {
        text = "+"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(10))
        includeFontPadding = false
        background = RoWindowChrome.buttonBackground(context)
        isClickable = true
        setOnClickListener {
            // A second check beside the disabled state that update sets whenever the points do not
            // cover the cost.
            if (!isEnabled) return@setOnClickListener
            Log.d(TAG, "status up $statId")
            onStatusUp(statId)
        }
    }

    private fun text(color: Int) = TextView(context).apply {
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(10))
        includeFontPadding = false
        maxLines = 1
        gravity = Gravity.CENTER_VERTICAL
    }

    companion object {
        private const val TAG = "Ep5StatusOverlay"
        private const val WIN_W = 280
        private const val WIN_H = 104
        private const val ROW_TOP = 4
        private const val ROW_H = 16
        private const val LABEL_BLUE = 0xFF3366CC.toInt()
        private const val GREY = 0xFF808080.toInt()
        private val DERIVED = listOf("Atk", "Matk", "Hit", "Critical", "Def", "Mdef", "Flee", "Aspd")
    }
}
