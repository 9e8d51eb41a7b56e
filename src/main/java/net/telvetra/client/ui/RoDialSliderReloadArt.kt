/*
 * Passes a groove bitmap, which may be null, straight to the slider's track.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

fun RoDialSlider.reloadArtGroove(bmp: Bitmap?) {
    track.setGroove(bmp)
}
