/*
 * Returns true when any of three UI images loads locally, stopping at the first hit.
 */
package net.telvetra.client.ui

internal suspend fun NpcDialogOverlay.isEp5ChromeReady(): Boolean =
    textures.loadCiLocalFirst("sysbox_lu.bmp") != null ||
        textures.loadCiLocalFirst("btn_next.bmp") != null ||
        textures.loadCiLocalFirst("BTN_NEXT.BMP") != null
