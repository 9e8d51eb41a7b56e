/*
 * Builds a frame layout whose children are sized and offset from classic coordinates converted
 * through scale.px, with a full-size background image view underneath them. The background bitmap
 * is loaded on the IO dispatcher and applied on the main thread, while children added later are
 * drawn above it.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Window shell where children are positioned using **classic coordinates** scaled to device px.
 */
class Ep5BmpShell(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    val scale: Ep5UiScale,
    classicWidth: Int,
    classicHeight: Int,
) : FrameLayout(context) {

    val shellW: Int = scale.px(classicWidth)
    val shellH: Int = scale.px(classicHeight)

    private val windowBg = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
    }

    init {
        // Added in init, before any place call, so it is the first child and later children are
        // drawn over it.
        addView(windowBg, LayoutParams(shellW, shellH))
    }

    fun loadBackground(
        primaryPath: String,
        fallbacks: Array<String>,
        onLoaded: ((Bitmap?) -> Unit)? = null,
    ) {
        scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                // Tries the primary path first, then each fallback in order, and stops at the
                // first non-null bitmap; the result is null if every load fails.
                textures.load(primaryPath)
                    ?: fallbacks.firstNotNullOfOrNull { textures.load(it) }
            }
            withContext(Dispatchers.Main) {
                bmp?.let { windowBg.setImageBitmap(it) }
                // Runs even when nothing loaded, so the caller sees null, and the current
                // background stays unchanged.
                onLoaded?.invoke(bmp)
            }
        }
    }

    fun place(child: View, classicLeft: Int, classicTop: Int, classicW: Int, classicH: Int) {
        addView(
            child,
            LayoutParams(scale.px(classicW), scale.px(classicH)).apply {
                // Position comes only from the margins, because FrameLayout otherwise stacks
                // children at its top-left.
                leftMargin = scale.px(classicLeft)
                topMargin = scale.px(classicTop)
            },
        )
    }

    fun placeMatchParent(child: View, classicTop: Int = 0) {
        addView(
            child,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                // The child fills the shell, shifted down by classicTop in px; the default 0
                // leaves no offset.
                topMargin = scale.px(classicTop)
            },
        )
    }
}
