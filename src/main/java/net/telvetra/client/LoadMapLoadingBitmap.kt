package net.telvetra.client

import android.graphics.Bitmap

import net.telvetra.client.ui.LoadingOverlay

/**
 * Returns the first loading-screen bitmap that loads from [LoadingOverlay.loadingRelPaths]
 * for [mapName], or null if none does.
 */
internal fun MainActivity.loadMapLoadingBitmap(mapName: String, landscape: Boolean): Bitmap? {
  val rels = LoadingOverlay.loadingRelPaths(mapName, landscape)
  // Paths are tried in the order given; the first that loads wins and later ones are not loaded.
  for (rel in rels) {
    uiTextures.loadPlain(rel)?.let { return it }
  }
  return null
}
