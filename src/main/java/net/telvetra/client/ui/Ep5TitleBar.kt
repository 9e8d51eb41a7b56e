/*
 * Assembles a fixed-width title bar as a frame. A tiled strip fills it, the caption spans it with
 * room kept free at the end, and a horizontal row holding the optional extra view and the chosen
 * system buttons is pinned to the end. Each system button takes its normal and hover/pressed art
 * from a skin bitmap pair, and is remembered so that reloadArt can refresh it together with the
 * strip after a skin change.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Episode-5 bitmap title bar: the `titlebar_mid` strip tiled across [classicWidth] classic px,
 * the caption at the start and, at the end, the optional [extra] view and the base, minimize
 * and close buttons from the `sys_*` skin art.
 */
class Ep5TitleBar(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val scale: Ep5UiScale,
    title: String,
    classicWidth: Int = Ep5OverlayChrome.PANEL_W,
    showBase: Boolean = false,
    showMini: Boolean = false,
    showClassicClose: Boolean = true,
    onMini: (() -> Unit)? = null,
    onClose: () -> Unit,
    extra: View? = null,
) {

    /** Height of the bar in device px. */
    val rootH: Int = scale.px(BAR_H)

    /**
     * Drawn first, under the caption and the buttons; init installs its art, and reloadArt
     * replaces its source.
     */
    private val strip = Ep5OverlayChrome.HorizontalBarView(context)

    private val caption = TextView(context).apply {
        text = title
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(11))
        typeface = Typeface.SANS_SERIF
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        includeFontPadding = false
        maxLines = 1
        ellipsize = android.text.TextUtils.TruncateAt.END
    }

    /**
     * Collects every button that sysButton creates, so reloadArt can call reload on each one.
     */
    private val buttons = ArrayList<RoBmpButton>()

    /** The bar view; callers add it to their window (its layout params carry [rootH]). */
    val root: FrameLayout = FrameLayout(context).apply {
        // At factor 2.7, the 17 classic px bar is 45 device px tall (45.9 truncated).
        layoutParams = ViewGroup.LayoutParams(scale.px(classicWidth), rootH)
        // The solid fill shows until the strip art loads.
        setBackgroundColor(0xFFD8DCE8.toInt())
        addView(strip, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        addView(caption, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ).apply {
            marginStart = scale.px(CAPTION_LEFT)
            // Keeps three button slots of 14 classic px free at the end whichever buttons are
            // shown; at factor 2.7 that is 37 × 3 = 111 device px, so the ellipsized caption ends
            // before them.
            marginEnd = scale.px(BTN + BTN_GAP) * 3
        })
    }

    init {
        val end = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        if (extra != null) {
            end.addView(extra, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = scale.px(BTN_GAP) })
        }
        // The base button is created with a click action that does nothing.
        if (showBase) end.addView(sysButton(context, "sys_base") { })
        if (showMini) end.addView(sysButton(context, "sys_mini") { onMini?.invoke() })
        if (showClassicClose) end.addView(sysButton(context, "sys_close") { onClose() })
        // Added after the strip and the caption, so the button row draws above them.
        root.addView(end, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.END or Gravity.CENTER_VERTICAL,
        ).apply { marginEnd = scale.px(BTN_GAP) })
        // Uses the same strip path and bar height that reloadArt later reloads.
        Ep5OverlayChrome.installHorizontalBar(textures, scope, strip, scale, STRIP, BAR_H)
    }

    private fun sysButton(context: Context, stem: String, onClick: () -> Unit): RoBmpButton =
        RoBmpButton(
            context, textures, scope,
            normalPath = "basic_interface/${stem}_off.bmp",
            hoverPath = "basic_interface/${stem}_on.bmp",
            pressedPath = "basic_interface/${stem}_on.bmp",
            scaleType = ImageView.ScaleType.FIT_XY,
            onClick = onClick,
        ).apply {
            // Each button is a BTN-sized square with a leading gap, so three buttons take 42
            // classic px before the row's own end margin.
            layoutParams = LinearLayout.LayoutParams(scale.px(BTN), scale.px(BTN)).apply {
                marginStart = scale.px(BTN_GAP)
            }
            buttons += this
        }

    /** Replaces the caption text. */
    fun setTitle(text: String) {
        caption.text = text
    }

    /** Reloads the strip and button art after a skin change. */
    fun reloadArt() {
        scope.launch {
            val bmp = withContext(Dispatchers.IO) { textures.reloadSkinUi(STRIP) }
            // If the skin reload yields nothing, the old strip stays and only a warning is logged.
            if (bmp == null) {
                Log.w(TAG, "no $STRIP after skin reload")
                return@launch
            }
            // Sets the strip source on the main thread, passing the bar height in device px.
            withContext(Dispatchers.Main) { strip.setSource(bmp, rootH) }
        }
        // Button reloads start right away on the caller's thread and do not wait for the strip.
        buttons.forEach { it.reload() }
    }

    private companion object {
        const val TAG = "Ep5TitleBar"
        const val STRIP = "basic_interface/titlebar_mid.bmp"

        /** Classic px. */
        const val BAR_H = 17
        const val BTN = 11
        const val BTN_GAP = 3
        const val CAPTION_LEFT = 8
    }
}
