/*
 * Builds a fixed-width modal with a title bar, a scrollable list of server rows and an OK/Cancel
 * footer, all sized in classic units through px. setServers rebuilds the rows from CharServerInfo
 * labels and keeps the selected index in range. Taps and setSelectedIndex move the highlight
 * through refreshSelection, which restyles every row. OK and a long-press report the selected
 * index to onServerChosen, while Cancel and the title bar's close both go to onCancel. Until
 * setServers gives a non-empty list, confirming reports nothing.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import net.telvetra.client.model.CharServerInfo

/** `Select Server` modal: fixed list, OK / Cancel. */
internal class ServerSelectPanel(
    context: Context,
    private val msgTable: List<String>,
    private val callbacks: ServerSelectPanelCallbacks,
) : FrameLayout(context), ServerSelectPanelView {

    /**
     * Last list given to setServers. Until a non-empty list arrives, confirm does nothing and
     * setSelectedIndex stores its index without clamping.
     */
    private var servers: List<CharServerInfo> = emptyList()
    /**
     * Holds the row views in the same order as servers, so a row's position is the index it
     * reports. refreshSelection restyles only these, never the empty-list label.
     */
    private val rowViews = ArrayList<TextView>()

    companion object {
        private const val BTN_H = 24f
        private const val BTN_W = 56f
        private const val ROW_H = 20f
        private const val WIN_W = 280f
        private const val VISIBLE_ROWS = 16f
        // Declared after ROW_H and VISIBLE_ROWS, which it reads. 16 × 20 = 320
        // classic units shows sixteen rows before scrolling.
        private const val LIST_H = VISIBLE_ROWS * ROW_H
        private const val SCALE = 1.35f
        private const val DENSITY_REF = 1.5f
    }

    private val panel: LinearLayout
    private val listHost: LinearLayout
    private val titleChrome: RoWindowChrome.TitleBar
    private val okBtn: TextView
    private val cancelBtn: TextView
    private val footer: LinearLayout
    /**
     * Index of the highlighted row. It may hold an out-of-range value while the list is empty,
     * because setServers clamps it to the new list before drawing.
     */
    private var selected = 0
    private val density = resources.displayMetrics.density

    init {
        listHost = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        titleChrome =
            RoWindowChrome.titleBar(
                context = context,
                title = "Select Server",
                // Title width is scaled without the device density.
                widthDp = (WIN_W * SCALE / DENSITY_REF).toInt().coerceAtLeast(240),
                onClose = callbacks::onCancel,
            )
        okBtn = RoWindowChrome.button(context, "OK") { confirm() }
        cancelBtn = RoWindowChrome.button(context, "Cancel") { callbacks.onCancel() }
        footer =
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                setPadding(px(8f), px(6f), px(8f), px(8f))
                setBackgroundColor(0xFFF0F0F0.toInt())
                addView(
                    okBtn,
                    LinearLayout.LayoutParams(px(BTN_W), px(BTN_H)).apply { marginEnd = px(6f) },
                )
                addView(cancelBtn, LinearLayout.LayoutParams(px(BTN_W), px(BTN_H)))
            }
        panel =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = RoWindowChrome.panelBackground(RoWindowChrome.css(context, 1))
                elevation = px(4f).toFloat()
                addView(titleChrome.root)
                addView(
                    ScrollView(context).apply {
                        isVerticalScrollBarEnabled = true
                        overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                        setBackgroundColor(0xFFFFFFFF.toInt())
                        addView(listHost)
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        px(LIST_H),
                    ),
                )
                addView(footer)
            }
        addView(panel, LayoutParams(px(WIN_W), ViewGroup.LayoutParams.WRAP_CONTENT))
        // The frame and the panel are both WIN_W wide, with height following the content. At
        // density 1.5 that is 280 × 1.35 × 1.5 / 1.5 = 378 px.
        layoutParams = LayoutParams(px(WIN_W), ViewGroup.LayoutParams.WRAP_CONTENT)
        // Replaces the title bar's params after it was added, so its width matches the window in
        // px rather than the widthDp given when it was built.
        titleChrome.root.layoutParams =
            LinearLayout.LayoutParams(px(WIN_W), RoWindowChrome.css(context, 30))
    }

    /**
     * Scales by 1.35 and by the device density relative to 1.5, then truncates. A 20-unit row is
     * 27 px at density 1.5 and 54 px at density 3.0.
     */
    private fun px(classic: Float): Int = (classic * SCALE * density / DENSITY_REF).toInt()

    override fun setServers(servers: List<CharServerInfo>) {
        this.servers = servers
        listHost.removeAllViews()
        rowViews.clear()
        val rowH = px(ROW_H)
        // An empty list shows one label instead of rows and leaves selected untouched, so a later
        // non-empty list can still apply it.
        if (servers.isEmpty()) {
            listHost.addView(emptyLabel("No servers available"))
            return
        }
        // Clamps a stale index to the new list, so with three servers a previous 7 becomes 2.
        selected = selected.coerceIn(0, servers.lastIndex)
        servers.forEachIndexed { index, srv ->
            val row =
                RoWindowChrome.listRow(
                    context = context,
                    text = srv.selectLabel(msgTable),
                    selected = index == selected,
                ) {
                    // A tap only moves the highlight. Choosing a server needs OK or a long-press.
                    selected = index
                    refreshSelection()
                }.apply {
                    typeface = Typeface.SANS_SERIF
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, px(12f).toFloat())
                    setPadding(px(8f), px(3f), px(8f), px(3f))
                    minHeight = rowH
                    gravity = Gravity.CENTER_VERTICAL
                    // Selects and confirms in one step. Returning true consumes the long-press, so
                    // no click follows it.
                    setOnLongClickListener {
                        selected = index
                        refreshSelection()
                        confirm()
                        true
                    }
                }
            rowViews.add(row)
            listHost.addView(
                row,
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowH),
            )
        }
        // Restyles every row once all of them exist.
        refreshSelection()
    }

    override fun setSelectedIndex(index: Int) {
        // With no rows the index is stored as given. The next setServers clamps it.
        if (servers.isEmpty()) {
            selected = index
            return
        }
        selected = index.coerceIn(0, servers.lastIndex)
        refreshSelection()
    }

    private fun refreshSelection() {
        rowViews.forEachIndexed { index, row ->
            val active = index == selected
            row.setBackgroundColor(if (active) 0xFF6B8CC8.toInt() else 0x00000000)
            row.setTextColor(if (active) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
            row.typeface =
                if (active) Typeface.DEFAULT_BOLD else Typeface.SANS_SERIF
        }
    }

    private fun confirm() {
        // Returns early on an empty list. Because selected is clamped whenever servers is
        // non-empty, onServerChosen only gets an index inside servers.
        if (servers.isEmpty()) return
        callbacks.onServerChosen(selected)
    }

    private fun emptyLabel(text: String): TextView =
        TextView(context).apply {
            this.text = text
            setTextColor(0xFF444444.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(12f).toFloat())
            setPadding(px(8f), px(4f), px(8f), px(4f))
            minHeight = px(ROW_H)
            gravity = Gravity.CENTER_VERTICAL
        }
}
