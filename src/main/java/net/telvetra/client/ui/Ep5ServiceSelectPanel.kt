/*
 * Builds a fixed-size service selection window from a stretched background bitmap, a scrollable
 * list of connection rows and two bitmap buttons, all sized from classic-client pixel values
 * through px. On construction it shows a placeholder row, then launches coroutines on the given
 * scope that load connections through ServiceSelectConnectionLoader and decode the window art on
 * the IO dispatcher. A loaded result replaces the list and passes the master config or an
 * unavailability reason to the callbacks. A tap on a row selects it, and a long press or OK
 * reports the selected connection through onServiceChosen.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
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
import net.telvetra.client.data.ClientInfoParser
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.data.master.MasterApiClient
import net.telvetra.client.data.thor.ThorPatcher

internal class Ep5ServiceSelectPanel(
    context: Context,
    private val dataStore: RemoteDataStore,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val callbacks: ServiceSelectPanelCallbacks,
    private val patcher: ThorPatcher? = null,
) : FrameLayout(context), ServiceSelectPanelView {
    /**
     * With density 3.0, px(280) = 280 * 1.35 * 3.0 / 1.5 = 756 device pixels; at density 1.5 the
     * same window is 378.
     */
    private val density = resources.displayMetrics.density

    // Converts classic client pixels to device pixels.
    private fun px(classic: Int): Int = (classic * SCALE * density / DENSITY_REF).toInt()

    private val masterApi = MasterApiClient(context.applicationContext)

    private val shell = FrameLayout(context)
    private val windowBg = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }

    private val listHost = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.TRANSPARENT)
    }

    private val listScroll = ScrollView(context).apply {
        isVerticalScrollBarEnabled = true
        overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        isFillViewport = false
        setBackgroundColor(Color.TRANSPARENT)
        addView(listHost)
    }

    private var connections: List<ClientInfoParser.Connection> = emptyList()
    /**
     * Can be set before any connections arrive; loadConnections clamps it once the list is known.
     */
    private var selected = 0
    /**
     * Holds one row per connection in the same order, so rowViews[i] matches connections[i];
     * refreshSelection relies on this pairing.
     */
    private val rowViews = ArrayList<TextView>()

    private val okBtn: RoBmpButton
    private val cancelBtn: RoBmpButton

    /**
     * windowBg is added to shell first, so it is drawn beneath the list and the buttons.
     */
    init {
        val winW = px(WIN_W)
        val winH = px(WIN_H)

        shell.addView(windowBg, LayoutParams(winW, winH))
        shell.addView(
            listScroll,
            LayoutParams(px(LIST_W), px(LIST_H)).apply {
                leftMargin = px(LIST_LEFT)
                topMargin = px(LIST_TOP)
            },
        )

        // The same bitmap is passed for the normal, hover and pressed states, so OK looks the same
        // in every state.
        okBtn = bmpButton("$PREFIX/btn_ok.bmp", "$PREFIX/btn_ok.bmp", "$PREFIX/btn_ok.bmp") { confirm() }
        cancelBtn = bmpButton("$PREFIX/btn_cancel.bmp", "$PREFIX/btn_cancel.bmp", "$PREFIX/btn_cancel.bmp") {
            callbacks.onExitClicked()
        }

        shell.addView(
            okBtn,
            LayoutParams(px(BTN_W), px(BTN_H)).apply {
                // Both buttons are anchored bottom-end. OK ends 50 classic px from the right and
                // Cancel covers 5 to 47, leaving a 3 px gap between them.
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = px(OK_RIGHT)
                bottomMargin = px(BTN_BOTTOM)
            },
        )
        shell.addView(
            cancelBtn,
            LayoutParams(px(BTN_W), px(BTN_H)).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = px(CANCEL_RIGHT)
                bottomMargin = px(BTN_BOTTOM)
            },
        )

        addView(shell, LayoutParams(winW, winH))
        layoutParams = LayoutParams(winW, winH)
        elevation = px(4).toFloat()

        // The placeholder keeps the list from being blank while loading; loadConnections removes
        // it when results arrive.
        showLoadingRow()
        reloadConnections()
        loadArt()
    }

    override fun setSelectedIndex(index: Int) {
        if (connections.isEmpty()) {
            selected = index
            return
        }
        // With 3 connections, an index of 7 becomes 2.
        selected = index.coerceIn(0, connections.lastIndex)
        refreshSelection()
    }

    override fun applyAccentColor(color: Int?) {}

    override fun applyBrandLabel(label: String?) {}

    override fun reloadConnections() {
        scope.launch { loadConnections() }
    }

    fun reloadArt() {
        loadArt()
    }

    private fun showLoadingRow() {
        // Skips when rows already exist, so a later call never stacks placeholders or hides loaded
        // rows.
        if (listHost.childCount > 0) return
        listHost.addView(listLabel("Loading…", muted = true))
    }

    private suspend fun loadConnections() {
        val result = ServiceSelectConnectionLoader.load(masterApi, dataStore, patcher)
        result.masterConfig?.let { config ->
            withContext(Dispatchers.Main) { callbacks.onMasterConfig(config) }
        }
        result.unavailableReason?.let { reason ->
            withContext(Dispatchers.Main) { callbacks.onMasterUnavailable(reason) }
        }

        connections = result.connections
        listHost.removeAllViews()
        rowViews.clear()

        // With no connections, rowViews stays empty and confirm finds nothing at the selected
        // index, so no service is reported.
        if (result.connections.isEmpty()) {
            listHost.addView(listLabel(result.emptyMessage, muted = true))
            return
        }

        // Keeps the previous choice across reloads. A saved index of 4 with 2 connections becomes
        // 1.
        selected = selected.coerceIn(0, result.connections.lastIndex)
        for (i in result.connections.indices) {
            val row = listLabel(result.connections[i].plainLabel)
            row.setOnClickListener {
                selected = i
                refreshSelection()
            }
            // Selects and confirms in one gesture. Returning true consumes the event.
            row.setOnLongClickListener {
                selected = i
                refreshSelection()
                confirm()
                true
            }
            rowViews += row
            listHost.addView(
                row,
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px(ROW_H)),
            )
        }
        refreshSelection()

        // A single service is chosen automatically.
        if (result.connections.size == 1) {
            // The rows are cleared but connections is kept, and selected is already clamped to 0,
            // so confirm reports the single connection.
            listHost.removeAllViews()
            rowViews.clear()
            withContext(Dispatchers.Main) { confirm() }
        }
    }

    private fun listLabel(text: String, muted: Boolean = false): TextView =
        TextView(context).apply {
            this.text = text
            setTextColor(if (muted) 0xFF666666.toInt() else Color.BLACK)
            // A 12 classic px text size is scaled but never drops below 10 device pixels.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, maxOf(10f, px(12).toFloat()))
            setPadding(px(5), px(2), px(5), px(2))
            minHeight = px(ROW_H)
            gravity = Gravity.CENTER_VERTICAL
            typeface = Typeface.SANS_SERIF
        }

    private fun refreshSelection() {
        for (i in rowViews.indices) {
            val rowView = rowViews[i]
            if (i == selected) {
                rowView.setBackgroundColor(SELECTED_BG)
                rowView.setTextColor(Color.WHITE)
                rowView.typeface = Typeface.DEFAULT_BOLD
            } else {
                rowView.setBackgroundColor(Color.TRANSPARENT)
                rowView.setTextColor(Color.BLACK)
                rowView.typeface = Typeface.SANS_SERIF
            }
        }
    }

    private fun confirm() {
        // An empty list or an out-of-range index produces no callback.
        val connection = connections.getOrNull(selected) ?: return
        callbacks.onServiceChosen(connection, selected)
    }

    private fun bmpButton(normal: String, hover: String, pressed: String, onClick: () -> Unit): RoBmpButton =
        RoBmpButton(
            context,
            textures,
            scope,
            normal,
            hover,
            pressed,
            scaleType = ImageView.ScaleType.FIT_XY,
            onClick = onClick,
        )

    private fun loadArt() {
        scope.launch {
            // The bitmap is decoded off the main thread. If it comes back null, the window keeps
            // no background image.
            val bmp = withContext(Dispatchers.IO) {
                buildWindowBitmap(textures, px(WIN_W), px(WIN_H))
            }
            if (bmp != null) windowBg.setImageBitmap(bmp)
        }
    }

    companion object {
        const val PREFIX = "login_interface"
        private const val SCALE = 1.35f
        private const val DENSITY_REF = 1.5f

        const val WIN_W = 280
        const val WIN_H = 200

        const val HEADER_SRC = 22
        const val FOOTER_SRC = 28

        /**
         * The list spans 10 to 270 of the 280-wide window and 22 to 162 vertically. The buttons
         * start at 176 (200 − 4 − 20), so they sit below the list.
         */
        const val LIST_LEFT = 10
        /**
         * Equal to HEADER_SRC, so the list starts where that header height ends in the source
         * bitmap.
         */
        const val LIST_TOP = 22
        const val LIST_W = 260
        const val LIST_H = 140
        const val ROW_H = 17

        const val BTN_W = 42
        const val BTN_H = 20
        const val OK_RIGHT = 50
        const val CANCEL_RIGHT = 5
        const val BTN_BOTTOM = 4

        const val WINDOW_BMP = "$PREFIX/win_service.bmp"
        private const val SELECTED_BG = 0xFF6B8CC8.toInt()

        /**
         * Checks only that the window bitmap resolves, not the button bitmaps.
         */
        fun hasAssets(textures: UiTextureLoader): Boolean =
            textures.resolveFile(WINDOW_BMP) != null

        fun buildWindowBitmap(
            textures: UiTextureLoader,
            destWidthPx: Int,
            destHeightPx: Int,
        ): Bitmap? {
            // Returns null when the texture cannot be loaded. Otherwise it returns
            // UiBmp.stretchVertical's result for the destination size with the HEADER_SRC and
            // FOOTER_SRC values.
            val src = textures.load(WINDOW_BMP) ?: return null
            return UiBmp.stretchVertical(
                src,
                destWidthPx,
                destHeightPx,
                HEADER_SRC,
                FOOTER_SRC,
            )
        }
    }
}
