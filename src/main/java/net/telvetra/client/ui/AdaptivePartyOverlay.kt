/*
 * Wraps a PartyOverlay as the sole child and upgrades its chrome to EP5 art when the EP5 assets
 * are present. The asset check runs once synchronously at construction. If it fails, it runs once
 * more on the IO dispatcher, and the chrome is applied on Main if the assets now resolve. Tab
 * calls pass straight to the wrapped overlay.
 */
package net.telvetra.client.ui

import android.content.Context
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Swaps classic party chrome for EP5 art when the EP5 HUD assets are available.
 */
class AdaptivePartyOverlay(
    context: Context,
    val delegate: PartyOverlay,
    textures: UiTextureLoader,
    scope: CoroutineScope,
) : FrameLayout(context) {

    init {
        addView(delegate)
        // Unlike the helper overlay, this check also accepts the message-button bitmap.
        if (Ep5HudAssets.hasBasicInfo(textures) || textures.resolveFile("basic_interface/titlebar_mid.bmp") != null ||
            textures.resolveFile("basic_interface/mesbtn_mid.bmp") != null
        ) {
            delegate.applyEp5Chrome(textures, scope)
        } else {
            // This is a single retry. If the assets are still missing, the classic chrome stays
            // and is never checked again.
            scope.launch {
                val ready = withContext(Dispatchers.IO) {
                    Ep5HudAssets.hasBasicInfo(textures) ||
                        textures.resolveFile("basic_interface/titlebar_mid.bmp") != null ||
                        textures.resolveFile("basic_interface/mesbtn_mid.bmp") != null
                }
                if (ready) {
                    withContext(Dispatchers.Main) {
                        delegate.applyEp5Chrome(textures, scope)
                    }
                }
            }
        }
    }

    fun showFriendTab() = delegate.showFriendTab()

    fun showPartyTab() = delegate.showPartyTab()
}
