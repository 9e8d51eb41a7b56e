package net.telvetra.client.ui

import android.graphics.Bitmap

/** Resize handle bitmap for [SkillOverlay]. */
internal fun loadEp5Grip(textures: UiTextureLoader): Bitmap? =
    textures.loadCi("btn_resize.bmp")
