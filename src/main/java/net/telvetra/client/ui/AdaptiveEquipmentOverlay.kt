package net.telvetra.client.ui

import android.content.Context
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Title-aware container for the full-screen equipment overlay.
 *
 * The same [EquipmentOverlay] instance stays resident; when the Episode 5 basic-info
 * assets are present, Episode 5 chrome is applied to it on the main thread.
 */
class AdaptiveEquipmentOverlay(
    context: Context,
    delegate: EquipmentOverlay,
    textures: UiTextureLoader,
    scope: CoroutineScope,
) : FrameLayout(context) {

    init {
        // The delegate is attached straight away, so the overlay works before the asset probe
        // finishes; Ep5 chrome is applied later to this same view.
        addView(delegate)

        scope.launch {
            // The asset check runs on the IO dispatcher, and the chrome is applied on Main because
            // it changes views.
            val hasEp5Basic = withContext(Dispatchers.IO) { Ep5HudAssets.hasBasicInfo(textures) }
            if (hasEp5Basic) {
                withContext(Dispatchers.Main) {
                    delegate.applyEp5Chrome(textures, scope)
                }
            }
        }
    }
}
