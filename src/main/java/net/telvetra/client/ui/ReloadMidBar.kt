package net.telvetra.client.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RoDialSlider.reloadMidBar(bars: ThumbBars) {
    // The piece is stored before refreshing, so this refresh and later sibling refreshes include
    // it.
    bars.barMid = withContext(Dispatchers.IO) { textures.reloadSkinUi("scroll1bar_mid.bmp") }
    withContext(Dispatchers.Main) { refreshThumb(bars.barLeft, bars.barMid, bars.barRight) }
}
