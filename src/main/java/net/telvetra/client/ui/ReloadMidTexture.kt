package net.telvetra.client.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RoDialSlider.reloadMidTexture() {
    // Loading happens on the IO dispatcher, and only displaying moves to Main.
    val bmp = withContext(Dispatchers.IO) { textures.reloadSkinUi("scroll1mid.bmp") }
    withContext(Dispatchers.Main) { showMidTexture(bmp) }
}
