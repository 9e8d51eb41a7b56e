package net.telvetra.client.ui

import android.graphics.Bitmap

/** Load cancel-delete art */
private fun Ep5CharSelectV3Panel.loadCancelDeleteBitmap(): Bitmap? =
    textures.load("select_character/btn_delete_cancel_out.bmp")
        ?: textures.load("btn_cancel_res.bmp")
        ?: textures.load("btn_cancel.bmp")
