/*
 * Logs the data base URL, then fetches the login music file, which may be null.
 */
package net.telvetra.client

import android.util.Log
import java.io.File

internal suspend fun MainActivity.loadLoginBgmFile(): File? {
    Log.i("MainActivity", "ensureLoginBgmReady data_base_url=${dataStore.baseUrl()}")
    return dataStore.ensureBgm("01.mp3")
}
