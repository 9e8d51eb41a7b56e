package net.telvetra.client.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RoDialSlider.reloadRightBar(bars: ThumbBars) {
    bars.barRight = withContext(Dispatchers.IO) { textures.reloadSkinUi("scroll1bar_right.bmp") }
    // Every piece load triggers its own Main-thread refresh, using whichever pieces are set.
    withContext(Dispatchers.Main) { refreshThumb(bars.barLeft, bars.barMid, bars.barRight) }
}
