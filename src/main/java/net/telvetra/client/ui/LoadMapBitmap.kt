/*
 * Loads the bitmap for a map base name from the map folder.
 */
package net.telvetra.client.ui

internal fun NavigationOverlay.loadMapBitmap(base: String) =
    textures.load("map/$base.bmp")
