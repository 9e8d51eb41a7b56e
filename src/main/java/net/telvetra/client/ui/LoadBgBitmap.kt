package net.telvetra.client.ui

import android.graphics.Bitmap

/** Load bg art */
private fun Ep5CharSelectV3Panel.loadBgBitmap(): Bitmap? =
    textures.load("select_character/bg_select_character.bmp")
