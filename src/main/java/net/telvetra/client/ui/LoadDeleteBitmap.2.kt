package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * Load delete art
 */
private fun Ep5CharSelectV3Panel.loadDeleteBitmap(): Bitmap? =
    textures.load("select_character/btn_delete_out.bmp")
        ?: textures.load("btn_del_res.bmp")
        ?: textures.load("btn_del.bmp")
