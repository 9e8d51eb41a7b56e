/*
 * Landscape means strictly wider than tall, so a square display counts as portrait.
 */
package net.telvetra.client

internal fun MainActivity.isLandscape(): Boolean =
    resources.displayMetrics.widthPixels > resources.displayMetrics.heightPixels
