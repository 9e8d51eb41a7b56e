package net.telvetra.client.ui

import android.graphics.Bitmap

/** Load select mark */
private fun Ep5CharSelectV3Panel.loadMarkBitmap(): Bitmap? =
    textures.load("select_character/select_mark.bmp")
