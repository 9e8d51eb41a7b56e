package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * Load filled ball
 */
private fun Ep5CharSelectV3Panel.loadFillBallBitmap(): Bitmap? =
    textures.load("select_character/page_ball_fill.bmp")
