package net.telvetra.client.ui

import android.content.Context
import android.widget.FrameLayout

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Applies EP5 chrome to the wrapped [SkillOverlay] when [Ep5HudAssets.hasBasicInfo] reports the art; otherwise leaves its legacy chrome. */
class AdaptiveSkillOverlay(
    context: Context,
    delegate: SkillOverlay,
    textures: UiTextureLoader,
    scope: CoroutineScope,
) : FrameLayout(context) {

    init {
        addView(delegate)
        // The delegate keeps its legacy chrome until this IO check finishes. A false result
        // changes nothing.
        scope.launch {
            val useEp5 = withContext(Dispatchers.IO) { Ep5HudAssets.hasBasicInfo(textures) }
            if (useEp5) {
                withContext(Dispatchers.Main) {
                    delegate.applyEp5Chrome(textures, scope)
                }
            }
        }
    }
}
