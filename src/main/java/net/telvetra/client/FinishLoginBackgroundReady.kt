/*
 * Finishes login background preparation: on success it clears LoginBackground's memory cache,
 * calls clearPlainMiss for the boot backdrop and login paths of both orientations, then reloads
 * both login backgrounds; on failure it logs the data store's last error.
 */
package net.telvetra.client

import android.util.Log
import net.telvetra.client.ui.LoginBackground
import net.telvetra.client.ui.LoginDownloadStatusBar

internal fun MainActivity.finishLoginBackgroundReady(ok: Boolean, overlay: LoginDownloadStatusBar?) {
    if (ok) {
        Log.i("MainActivity", "login background ready")
        LoginBackground.clearMemoryCache()
        val rels = LoginBackground.bootBackdropRelPaths(true) +
            LoginBackground.bootBackdropRelPaths(false)
        for (rel in rels) {
            uiTextures.clearPlainMiss(rel)
        }
        uiTextures.clearPlainMiss("bgi_temp.bmp")
        uiTextures.clearPlainMiss(LoginBackground.loginRelPath(true))
        uiTextures.clearPlainMiss(LoginBackground.loginRelPath(false))
        authLoginBackground?.reload()
        loginBackground?.reload()
    } else {
        Log.w("MainActivity", "login background missing: ${dataStore.lastError}")
    }
    // The overlay is dismissed on success and on failure alike.
    overlay?.dismiss()
}
