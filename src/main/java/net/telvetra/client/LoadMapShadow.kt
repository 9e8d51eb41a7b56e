/*
 * Loads the shadow bitmap and applies it to the map view on the main thread; a load failure or
 * null bitmap skips the shadow.
 */
package net.telvetra.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.telvetra.client.render.MapGlView

internal suspend fun MainActivity.loadMapShadow(view: MapGlView) {
    val shadow = runCatching { avatars.loadShadow() }.getOrNull() ?: return
    withContext(Dispatchers.Main) { view.applyMapShadow(shadow) }
}
