/*
 * Wraps a status window that starts as the legacy StatusOverlay. A check on the IO dispatcher for
 * the EP5 status-window art decides whether it is swapped for an Ep5StatusOverlay on the main
 * dispatcher. Every public call forwards through the current Delegate, so callers keep holding
 * this frame across the swap. Showing, or toggling to visible, raises the frame through HudZOrder.
 */
package net.telvetra.client.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.net.CharStatusPackets

/** EP5 status-window chrome when [Ep5HudAssets.hasStatusWindow] reports the art, otherwise legacy [StatusOverlay]. */
class AdaptiveStatusOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onStatusUp: (Int) -> Unit,
    private val onClose: () -> Unit,
) : FrameLayout(context) {

    private interface Delegate {
        val view: View
        fun show()
        fun dismiss()
        fun toggle()
        fun update(s: CharStatusPackets.Sheet)
    }

    private val classicDelegate =
        object : Delegate {
            val overlay = StatusOverlay(context, textures, scope, onStatusUp, onClose)
            override val view get() = overlay
            override fun show() = overlay.show()
            override fun dismiss() = overlay.dismiss()
            override fun toggle() = overlay.toggle()
            override fun update(s: CharStatusPackets.Sheet) = overlay.update(s)
        }

    /**
     * Starts as the classic delegate and is replaced only by promoteToEp5, which runs on the main
     * dispatcher.
     */
    private var delegate: Delegate = classicDelegate

    init {
        addView(classicDelegate.view)
        resolveStyle()
    }

    fun show() {
        delegate.show()
        HudZOrder.raise(this)
    }

    fun dismiss() = delegate.dismiss()
    fun toggle() {
        delegate.toggle()
        // Raises the frame only when the toggle left the current delegate's view visible.
        if (isOverlayVisible()) HudZOrder.raise(this)
    }
    fun update(s: CharStatusPackets.Sheet) = delegate.update(s)

    fun reloadSkinArt() {
        val current = delegate.view
        // While still classic, this re-runs the art check, which may promote the window to EP5.
        if (current is Ep5StatusOverlay) current.reloadSkinArt() else resolveStyle()
    }

    fun isOverlayVisible(): Boolean = delegate.view.visibility == VISIBLE

    fun bringOverlayToFront() {
        HudZOrder.raise(this)
    }

    fun isVisible(): Boolean = isOverlayVisible()

    /**
     * Overrides the View method so every z-order change goes through HudZOrder.
     */
    override fun bringToFront() {
        HudZOrder.raise(this)
    }

    private fun resolveStyle() {
        scope.launch {
            val useEp5 =
                withContext(Dispatchers.IO) { Ep5HudAssets.hasStatusWindow(textures) }
            withContext(Dispatchers.Main) {
                val current = delegate.view
                when {
                    // The type check makes promotion happen once, so a second resolve never
                    // rebuilds an existing EP5 overlay. If the art is absent, the classic view
                    // stays and nothing happens.
                    useEp5 && current !is Ep5StatusOverlay -> promoteToEp5()
                    // Reached when the window is already EP5, whether or not the art check passed
                    // this time.
                    current is Ep5StatusOverlay -> current.reloadSkinArt()
                }
            }
        }
    }

    private fun promoteToEp5() {
        // Drops the classic view before adding the EP5 one. The new overlay receives no sheet here
        // and shows data only after the next update call.
        removeAllViews()
        val overlay = Ep5StatusOverlay(context, textures, scope, onStatusUp, onClose)
        delegate =
            object : Delegate {
                override val view get() = overlay
                override fun show() = overlay.show()
                override fun dismiss() = overlay.dismiss()
                override fun toggle() = overlay.toggle()
                override fun update(s: CharStatusPackets.Sheet) = overlay.update(s)
            }
        addView(overlay)
    }
}
