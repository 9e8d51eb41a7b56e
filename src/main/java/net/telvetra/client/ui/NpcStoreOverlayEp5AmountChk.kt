/*
 * Sets bmp on ep5AmountChk, and does nothing when that view is null.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal fun NpcStoreOverlay.applyEp5AmountChk(bmp: Bitmap) {
    ep5AmountChk?.setImageBitmap(bmp)
}
