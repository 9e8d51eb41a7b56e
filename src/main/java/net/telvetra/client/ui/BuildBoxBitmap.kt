/*
 * Builds the dialog box background by fetching the nine sysbox pieces by file name through pieceOf
 * and passing them, with the width and box height, to UiBmp.stretchNine.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal suspend fun buildBoxBitmap(pieces: Map<String, Bitmap>, w: Int, boxH: Int): Bitmap {
    val lu = pieceOf(pieces, "sysbox_lu.bmp")
    val mu = pieceOf(pieces, "sysbox_mu.bmp")
    val ru = pieceOf(pieces, "sysbox_ru.bmp")
    val lm = pieceOf(pieces, "sysbox_lm.bmp")
    val bg = pieceOf(pieces, "sysbox_bg.bmp")
    val rm = pieceOf(pieces, "sysbox_rm.bmp")
    val ld = pieceOf(pieces, "sysbox_ld.bmp")
    val md = pieceOf(pieces, "sysbox_md.bmp")
    val rd = pieceOf(pieces, "sysbox_rd.bmp")
    return UiBmp.stretchNine(lu, mu, ru, lm, bg, rm, ld, md, rd, w, boxH)
}
