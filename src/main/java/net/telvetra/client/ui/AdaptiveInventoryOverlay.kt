package net.telvetra.client.ui

import android.content.Context
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wrapper that wraps [InventoryOverlay] and applies EP5 chrome when the EP5
 * HUD assets are available, without delegating any API methods — callers use
 * the concrete [InventoryOverlay] type directly.
 */
class AdaptiveInventoryOverlay(
    context: Context,
    delegate: InventoryOverlay,
    textures: UiTextureLoader,
    scope: CoroutineScope
) : FrameLayout(context) {
    init {
        // Shown at once in classic chrome; EP5 chrome is added later only if its assets exist.
        addView(delegate)
        scope.launch {
            // The asset check runs on IO, and view changes go back to Main.
            val hasEp5 = withContext(Dispatchers.IO) { Ep5HudAssets.hasBasicInfo(textures) }
            if (hasEp5) {
                withContext(Dispatchers.Main) { delegate.applyEp5Chrome(textures, scope) }
            }
        }
    }
}
