/*
 * Returns whatever textures.load yields for the footer background path.
 */
package net.telvetra.client.ui

internal fun NavigationOverlay.ep5FooterBitmap() = textures.load("navigation_interface3/bg_down.bmp")
