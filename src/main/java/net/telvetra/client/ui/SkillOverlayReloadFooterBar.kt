/*
 * Reloads the skill overlay's footer bar bitmap from skin art, possibly null.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal fun SkillOverlay.loadFooterBar(): Bitmap? =
    textures.reloadSkinUi("basic_interface/btnbar_mid2.bmp")
