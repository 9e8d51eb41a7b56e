/*
 * Runs both login-asset preparation steps and reports whether either succeeded.
 */
package net.telvetra.client

import android.util.Log

internal fun MainActivity.ensureLoginBackgroundAssets(landscape: Boolean): Boolean {
    Log.i("MainActivity", "ensureLoginBackgroundReady data_base_url=${dataStore.baseUrl()}")
    val loginPlates = dataStore.ensureLoginBrandingPlates()
    val backdrop = dataStore.ensureBootLoginBackdrop(landscape)
    // Both steps have already run by here, so the || cannot skip either one.
    return loginPlates || backdrop
}
