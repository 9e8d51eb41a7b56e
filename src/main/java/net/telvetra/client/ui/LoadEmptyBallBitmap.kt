package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * Load empty ball
 */
private fun Ep5CharSelectV3Panel.loadEmptyBallBitmap(): Bitmap? =
    textures.load("select_character/page_ball_empty.bmp")
