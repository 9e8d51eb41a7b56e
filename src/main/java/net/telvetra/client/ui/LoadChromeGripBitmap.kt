package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * The grip art sits at the texture root, not under basic_interface.
 */
private suspend fun loadChromeGripBitmap(textures: UiTextureLoader): Bitmap? = textures.loadCi("btn_resize.bmp")
