package net.telvetra.client.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RoDialSlider.reloadLeftBar(bars: ThumbBars) {
    bars.barLeft = withContext(Dispatchers.IO) { textures.reloadSkinUi("scroll1bar_left.bmp") }
    // All three pieces are passed, so pieces that have not loaded yet arrive as null.
    withContext(Dispatchers.Main) { refreshThumb(bars.barLeft, bars.barMid, bars.barRight) }
}
