/*
 * Shows a popup that loads service connections in the background, lists them as selectable rows
 * and reports the chosen one through callbacks. Construction builds a window of title bar,
 * fixed-height scrolling list and OK/Exit footer, puts a loading row in the list and starts a load
 * on the given scope. Each load passes any master config or unavailable reason to the callbacks on
 * the main dispatcher, then rebuilds the rows. The row handlers, setSelectedIndex and confirm all
 * share the selected index. When exactly one connection loads, it is confirmed without waiting for
 * the user.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.data.ClientInfoParser
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.data.master.BrandingHelper
import net.telvetra.client.data.master.MasterApiClient
import net.telvetra.client.data.thor.ThorPatcher

/**
 * Service Selection popup (long vertical list of top-level servers).
 */
class ServiceSelectPanel(
    context: Context,
    private val dataStore: RemoteDataStore,
    textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val callbacks: ServiceSelectPanelCallbacks,
    private val patcher: ThorPatcher? = null,
) : FrameLayout(context), ServiceSelectPanelView {

    /**
     * Declares no members of its own beyond those of ServiceSelectPanelCallbacks.
     */
    interface Callbacks : ServiceSelectPanelCallbacks

    /**
     * Read by px to scale every size in this window to the device.
     */
    private val density = resources.displayMetrics.density
    private val masterApi = MasterApiClient(context.applicationContext)

    private val listHost = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val rowViews = ArrayList<TextView>()
    /**
     * Replaced on each load, and confirm reads the chosen entry from it.
     */
    private var connections: List<ClientInfoParser.Connection> = emptyList()
    /**
     * May hold an out-of-range index while no connections are loaded; loadConnections clamps it
     * once a non-empty list arrives.
     */
    private var selected = 0

    private val titleChrome = RoWindowChrome.titleBar(
        context,
        "Select Service",
        252.coerceAtLeast(240),
        showMinimize = false,
        onClose = { callbacks.onExitClicked() },
    )

    /**
     * OK confirms the current selection, while Exit and the title bar's close both go to
     * onExitClicked.
     */
    private val okBtn = RoWindowChrome.button(context, "OK", onClick = { confirm() })
    private val exitBtn = RoWindowChrome.button(context, "Exit", onClick = { callbacks.onExitClicked() })

    private val footer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        setPadding(px(8f), px(6f), px(8f), px(8f))
        setBackgroundColor(0xFFF0F0F0.toInt())
        addView(
            okBtn,
            LinearLayout.LayoutParams(px(BTN_W), px(BTN_H)).apply { marginEnd = px(6f) },
        )
        addView(exitBtn, LinearLayout.LayoutParams(px(BTN_W), px(BTN_H)))
    }

    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(RoWindowChrome.css(context, 1))
        elevation = px(4f).toFloat()
        addView(titleChrome.root)
        addView(
            ScrollView(context).apply {
                isVerticalScrollBarEnabled = true
                overScrollMode = OVER_SCROLL_IF_CONTENT_SCROLLS
                setBackgroundColor(Color.WHITE)
                addView(listHost)
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(LIST_H)),
        )
        addView(footer)
    }

    init {
        // The panel and this view both take the WIN_W width, and their height follows the content.
        addView(panel, LayoutParams(px(WIN_W), LayoutParams.WRAP_CONTENT))
        layoutParams = LayoutParams(px(WIN_W), LayoutParams.WRAP_CONTENT)
        titleChrome.root.layoutParams = LinearLayout.LayoutParams(px(WIN_W), RoWindowChrome.css(context, 30))
        // Shows a placeholder until the first load replaces every child of listHost.
        showLoadingRow()
        reloadConnections()
    }

    override fun applyAccentColor(color: Int?) {
        if (color == null) {
            titleChrome.root.background = RoWindowChrome.titleBarBackground()
            return
        }
        titleChrome.root.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            BrandingHelper.titleGradient(color),
        )
    }

    override fun applyBrandLabel(label: String?) {
        label?.trim()?.takeIf { it.isNotEmpty() }?.let {
            titleChrome.title.text = it
        }
    }

    /**
     * Before any connections load, the raw index is kept and clamped later. With 3 connections,
     * index 9 becomes 2.
     */
    override fun setSelectedIndex(index: Int) {
        if (connections.isEmpty()) {
            selected = index
            return
        }
        selected = index.coerceIn(0, connections.lastIndex)
        refreshSelection()
    }

    override fun reloadConnections() {
        scope.launch { loadConnections() }
    }

    private fun showLoadingRow() {
        // Adds nothing if the list already has rows, so the placeholder never stacks on top of
        // them.
        if (listHost.childCount > 0) return
        val row = TextView(context).apply {
            text = "Loading…"
            setTextColor(Color.DKGRAY)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(12f).toFloat())
            setPadding(px(8f), px(4f), px(8f), px(4f))
            minHeight = px(ROW_H)
            gravity = Gravity.CENTER_VERTICAL
        }
        listHost.addView(row)
    }

    private suspend fun loadConnections() {
        val loaded = ServiceSelectConnectionLoader.load(masterApi, dataStore, patcher)
        // The config and the unavailable reason are reported before the rows are rebuilt, and each
        // is reported only when present.
        loaded.masterConfig?.let { config ->
            withContext(Dispatchers.Main) { callbacks.onMasterConfig(config) }
        }
        loaded.unavailableReason?.let { reason ->
            withContext(Dispatchers.Main) { callbacks.onMasterUnavailable(reason) }
        }

        connections = loaded.connections
        // Clears rows and rowViews together so that each index in rowViews matches its child in
        // listHost.
        listHost.removeAllViews()
        rowViews.clear()

        // On an empty result the loader's message replaces the list, and the selection is left
        // unchanged.
        if (loaded.connections.isEmpty()) {
            listHost.addView(
                TextView(context).apply {
                    text = loaded.emptyMessage
                    setTextColor(Color.DKGRAY)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, px(12f).toFloat())
                    setPadding(px(8f), px(4f), px(8f), px(4f))
                    minHeight = px(ROW_H)
                    gravity = Gravity.CENTER_VERTICAL
                },
            )
            return
        }

        // Clamps a selection carried over from before the load. For example, 5 with 2 connections
        // gives 1.
        selected = selected.coerceIn(0, loaded.connections.lastIndex)
        loaded.connections.forEachIndexed { index, conn ->
            val row = RoWindowChrome.listRow(
                context,
                conn.plainLabel,
                index == selected,
            ) {
                // A tap only moves the highlight, while a long press below selects and confirms at
                // once.
                selected = index
                refreshSelection()
            }.apply {
                typeface = Typeface.SANS_SERIF
                setTextSize(TypedValue.COMPLEX_UNIT_PX, px(12f).toFloat())
                setPadding(px(8f), px(3f), px(8f), px(3f))
                minHeight = px(ROW_H)
                gravity = Gravity.CENTER_VERTICAL
                setOnLongClickListener {
                    selected = index
                    refreshSelection()
                    confirm()
                    // Returning true consumes the long press.
                    true
                }
            }
            rowViews.add(row)
            listHost.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(ROW_H)))
        }

        // Applies the highlight styling to the row that starts out selected.
        refreshSelection()
        // A single service is chosen right away without showing the list.
        if (loaded.connections.size == 1) {
            // Empties the list before confirming, so no rows show for the single service.
            listHost.removeAllViews()
            rowViews.clear()
            withContext(Dispatchers.Main) { confirm() }
        }
    }

    /**
     * The selected row gets a blue background, white bold text. All other rows are transparent
     * with black sans-serif text.
     */
    private fun refreshSelection() {
        rowViews.forEachIndexed { index, text ->
            val on = index == selected
            text.setBackgroundColor(if (on) 0xFF6B8CC8.toInt() else Color.TRANSPARENT)
            text.setTextColor(if (on) Color.WHITE else Color.BLACK)
            text.typeface = if (on) Typeface.DEFAULT_BOLD else Typeface.SANS_SERIF
        }
    }

    private fun confirm() {
        // Does nothing when no connections are loaded or the index falls outside the list.
        val conn = connections.getOrNull(selected) ?: return
        callbacks.onServiceChosen(conn, selected)
    }

    /**
     * Converts a size to pixels as size × 1.35 × density / 1.5, truncated. ROW_H 20 at density 3.0
     * gives 20 × 1.35 × 3 / 1.5 = 54 px.
     */
    private fun px(classic: Float): Int =
        (classic * SCALE * density / DENSITY_REF).toInt()

    companion object {
        // Sizes here are given before px scaling.
        private const val WIN_W = 280f
        private const val LIST_H = 320f
        private const val ROW_H = 20f
        private const val BTN_W = 56f
        private const val BTN_H = 24f
        private const val SCALE = 1.35f
        private const val DENSITY_REF = 1.5f
        private const val VISIBLE_ROWS = 16f
    }
}
