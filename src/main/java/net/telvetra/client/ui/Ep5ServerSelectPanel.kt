/*
 * Builds a fixed-size server picker laid out in classic units and converted to device pixels
 * through px: a bitmap window background, a scrollable list of server rows, and bitmap OK and
 * Cancel buttons. The host supplies rows through setServers and can move the highlight with
 * setSelectedIndex. Tapping a row only highlights it. Long-pressing a row or pressing OK passes
 * the highlighted index to callbacks.onServerChosen, and Cancel calls onCancel. The window bitmap
 * is built on the IO dispatcher inside the given scope, at construction and again on reloadArt.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.model.CharServerInfo

/**
 * Ep5 world-server picker, 280×200 classic units.
 * Scrollable server list plus classic bitmap OK / Cancel.
 */
class Ep5ServerSelectPanel(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val msgTable: List<String>,
    private val callbacks: ServerSelectPanelCallbacks,
) : FrameLayout(context), ServerSelectPanelView {

    /**
     * Density is read once at construction, so px uses that value for the panel's whole life. For
     * example, at density 3.0, px(280) = 280 × 1.35 × 3.0 / 1.5 = 756, and toInt truncates any
     * fraction.
     */
    private val density = resources.displayMetrics.density

    /** Classic units → pixels: scale 1.35 relative to a 1.5 reference density. */
    private fun px(classic: Int): Int =
        (classic * SCALE * density / DENSITY_REF).toInt()

    private val shell = FrameLayout(context)
    private val windowBg = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    private val listHost = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.TRANSPARENT)
    }
    /**
     * Only this scroll view is placed at the list rectangle; the rows themselves are added to
     * listHost, which scrolls inside it.
     */
    private val listScroll = ScrollView(context).apply {
        isVerticalScrollBarEnabled = true
        overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        isFillViewport = false
        setBackgroundColor(Color.TRANSPARENT)
        addView(listHost)
    }
    private var okBtn: RoBmpButton? = null
    private var cancelBtn: RoBmpButton? = null

    /**
     * The selection is kept across setServers calls and is clamped to the new list there, so a
     * refreshed list keeps the same highlighted position where it still exists.
     */
    private var servers: List<CharServerInfo> = emptyList()
    private var selected = 0
    private val rowViews = mutableListOf<TextView>()

    init {
        val winW = px(WIN_W)
        val winH = px(WIN_H)
        shell.addView(windowBg, FrameLayout.LayoutParams(winW, winH))

        // The margins are measured from the shell's top-left corner, so the list sits at classic
        // (10, 22) with a size of 260×140.
        val listLp = FrameLayout.LayoutParams(px(LIST_W), px(LIST_H)).apply {
            leftMargin = px(LIST_LEFT)
            topMargin = px(LIST_TOP)
        }
        shell.addView(listScroll, listLp)

        val prefix = "$PREFIX/"
        // The same bitmap is passed for the normal, hover and pressed states, so the button looks
        // the same in every state.
        okBtn = bmpButton(prefix + "btn_ok.bmp", prefix + "btn_ok.bmp", prefix + "btn_ok.bmp") { confirm() }
        cancelBtn = bmpButton(prefix + "btn_cancel.bmp", prefix + "btn_cancel.bmp", prefix + "btn_cancel.bmp") {
            callbacks.onCancel()
        }
        val btnW = px(BTN_W)
        val btnH = px(BTN_H)
        shell.addView(
            okBtn!!,
            FrameLayout.LayoutParams(btnW, btnH).apply {
                // Both buttons are anchored bottom-right. OK's 50-unit right margin minus Cancel's
                // 5 and the 42-unit width leaves a 3-unit gap, with OK to the left.
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = px(OK_RIGHT)
                bottomMargin = px(BTN_BOTTOM)
            },
        )
        shell.addView(
            cancelBtn!!,
            FrameLayout.LayoutParams(btnW, btnH).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = px(CANCEL_RIGHT)
                bottomMargin = px(BTN_BOTTOM)
            },
        )

        addView(shell, LayoutParams(winW, winH))
        layoutParams = LayoutParams(winW, winH)
        elevation = px(4).toFloat()
        loadArt()
    }

    override fun setServers(servers: List<CharServerInfo>) {
        this.servers = servers
        listHost.removeAllViews()
        rowViews.clear()
        val rowH = px(ROW_H)
        // The placeholder row has no listeners, and selected is left unchanged here, so an earlier
        // index survives an empty update.
        if (servers.isEmpty()) {
            listHost.addView(listLabel("No servers available", muted = true))
            return
        }
        // For example, selected 5 with three servers becomes 2.
        selected = selected.coerceIn(0, servers.lastIndex)
        servers.forEachIndexed { i, cs ->
            val row = listLabel(cs.selectLabel(msgTable))
            row.setOnClickListener {
                selected = i
                refreshSelection()
            }
            // Returning true consumes the long press, so the row's click handler does not also
            // run.
            row.setOnLongClickListener {
                selected = i
                refreshSelection()
                confirm()
                true
            }
            rowViews += row
            listHost.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowH))
        }
        refreshSelection()
    }

    override fun setSelectedIndex(index: Int) {
        // With no rows, the index is stored as given and is clamped later by setServers.
        if (servers.isEmpty()) {
            selected = index
            return
        }
        selected = index.coerceIn(0, servers.lastIndex)
        refreshSelection()
    }

    /**
     * Each call restyles every row, so exactly the row at selected is highlighted; if selected is
     * out of range, none is.
     */
    private fun refreshSelection() {
        rowViews.forEachIndexed { i, tv ->
            if (i == selected) {
                tv.setBackgroundColor(SELECTED_BG)
                tv.setTextColor(Color.WHITE)
                tv.typeface = Typeface.DEFAULT_BOLD
            } else {
                tv.setBackgroundColor(Color.TRANSPARENT)
                tv.setTextColor(Color.BLACK)
                tv.typeface = Typeface.SANS_SERIF
            }
        }
    }

    private fun confirm() {
        // This guard makes OK do nothing while the placeholder row is shown.
        if (servers.isEmpty()) return
        callbacks.onServerChosen(selected)
    }

    override fun reloadArt() {
        loadArt()
    }

    private fun listLabel(text: String, muted: Boolean = false) =
        TextView(context).apply {
            this.text = text
            setTextColor(if (muted) 0xFF666666.toInt() else Color.BLACK)
            // The text size is never smaller than 10 px, even on low-density screens.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, maxOf(10f, px(12).toFloat()))
            setPadding(px(5), px(2), px(5), px(2))
            minHeight = px(ROW_H)
            gravity = Gravity.CENTER_VERTICAL
            typeface = Typeface.SANS_SERIF
        }

    private fun bmpButton(normal: String, hover: String, pressed: String, onClick: () -> Unit) =
        RoBmpButton(
            context,
            textures,
            scope,
            normalPath = normal,
            hoverPath = hover,
            pressedPath = pressed,
            scaleType = ImageView.ScaleType.FIT_XY,
            onClick = onClick,
        )

    private fun loadArt() {
        scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                Ep5ServiceSelectPanel.buildWindowBitmap(textures, px(WIN_W), px(WIN_H))
            }
            // A null bitmap leaves the previous background in place.
            bmp?.let { windowBg.setImageBitmap(it) }
        }
    }

    companion object {
        private const val SCALE = 1.35f
        private const val DENSITY_REF = 1.5f
        private const val PREFIX = "login_interface"

        private const val WIN_W = 280
        private const val WIN_H = 200
        private const val LIST_TOP = 22
        private const val LIST_LEFT = 10
        private const val LIST_W = 260
        private const val LIST_H = 140
        private const val ROW_H = 17
        private const val BTN_W = 42
        private const val BTN_H = 20
        private const val OK_RIGHT = 50
        private const val CANCEL_RIGHT = 5
        private const val BTN_BOTTOM = 4

        private const val SELECTED_BG = 0xFF6B8CC8.toInt()
    }
}
