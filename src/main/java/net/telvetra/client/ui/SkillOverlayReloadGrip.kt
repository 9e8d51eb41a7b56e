/*
 * Reloads the skill overlay's resize grip bitmap from skin art, possibly null.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal fun SkillOverlay.loadGrip(): Bitmap? =
    textures.reloadSkinUi("btn_resize.bmp")
