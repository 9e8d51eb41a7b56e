/*
 * Shows one message box at a time, starting with the classic panel and swapping in the Ep5 panel
 * once its assets are found. The style is checked off the main thread at construction and on
 * reloadArt, and again synchronously in show. OK and Cancel callbacks are wrapped so this
 * container hides itself before the caller's code runs.
 */
package net.telvetra.client.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Classic [MsgBoxPanel] until [Ep5MsgBoxPanel] assets are present, then [Ep5MsgBoxPanel]. */
class AdaptiveMsgBoxPanel(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
) : FrameLayout(context) {

    private val classic = MsgBoxPanel(context, textures, scope)
    private var ep5: Ep5MsgBoxPanel? = null
    /**
     * Whichever panel is currently the child view; show and dismiss route through it.
     */
    private var active: View = classic

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        visibility = GONE
        addView(classic, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        resolveStyle()
    }

    fun show(
        text: String,
        onOk: () -> Unit,
        onCancel: (() -> Unit)? = null,
        okOnly: Boolean = false,
    ) {
        // Checked on the calling thread, so assets that appeared after the last background check
        // are used for this message.
        if (active !is Ep5MsgBoxPanel && Ep5MsgBoxPanel.hasAssets(textures)) promoteToEp5()
        when (val v = active) {
            is Ep5MsgBoxPanel -> {
                v.reloadArt()
                v.show(text, { visibility = GONE; onOk() }, onCancel?.let { cb ->
                    { visibility = GONE; cb() }
                }, okOnly)
            }
            else -> classic.show(text, {
                visibility = GONE
                onOk()
            }, onCancel?.let { cb ->
                {
                    visibility = GONE
                    cb()
                }
            }, okOnly)
        }
        visibility = VISIBLE
        // Raised above sibling views so the message box is not drawn beneath them.
        bringToFront()
    }

    fun dismiss() {
        when (val v = active) {
            is Ep5MsgBoxPanel -> v.dismiss()
            else -> classic.dismiss()
        }
        visibility = GONE
    }

    fun reloadArt() = resolveStyle()

    private fun resolveStyle() {
        scope.launch {
            val use = withContext(Dispatchers.IO) { Ep5MsgBoxPanel.hasAssets(textures) }
            withContext(Dispatchers.Main) {
                when {
                    // Assets present and Ep5 already active: only refresh its art instead of
                    // rebuilding the panel.
                    use && active is Ep5MsgBoxPanel -> ep5?.reloadArt()
                    use -> promoteToEp5()
                    // Assets missing while Ep5 is active, so fall back to the classic instance
                    // kept in the field.
                    active !is MsgBoxPanel -> promoteToClassic()
                }
            }
        }
    }

    private fun promoteToEp5() {
        // Clearing first keeps exactly one child; each promotion builds a fresh Ep5 panel and
        // drops any earlier one.
        removeAllViews()
        ep5 = Ep5MsgBoxPanel(context, textures, scope)
        active = ep5!!
        addView(ep5!!, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun promoteToClassic() {
        removeAllViews()
        ep5 = null
        active = classic
        addView(classic, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
