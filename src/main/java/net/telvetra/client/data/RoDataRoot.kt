package net.telvetra.client.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * Root folder that holds extracted Ragnarok resources.
 *
 * Default location is `data` under the app's external files dir (or internal files dir
 * when external storage is unavailable), so folders are `data/sprite/`, `data/texture/`, etc.
 *
 * A stored override path takes precedence when it looks like a data folder.
 */
class RoDataRoot(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Falls back to internal storage when external storage is unavailable.
     */
    private val appFiles: File = context.getExternalFilesDir(null) ?: context.filesDir

    /** Effective data root, or null if nothing extracted there yet. */
    fun root(): File? {
        val override = prefs.getString(KEY_PATH, null)?.trim().orEmpty()
        if (override.isNotEmpty()) {
            val dir = File(override)
            // An override without a sprite folder is ignored and the default location is tried
            // instead.
            if (looksLikeData(dir)) return dir
        }
        val def = File(appFiles, "data")
        if (looksLikeData(def)) return def
        return null
    }

    fun expectedPath(): File = File(appFiles, "data")

    fun setOverridePath(path: String?) {
        // Null is stored as an empty string, which root() treats as no override.
        prefs.edit().putString(KEY_PATH, path?.trim().orEmpty()).apply()
    }

    fun looksLikeData(dir: File): Boolean {
        // Only the sprite subfolder is checked; other resource folders may still be absent.
        if (!dir.isDirectory) return false
        return File(dir, "sprite").isDirectory
    }

    companion object {
        private const val PREFS = "telvetra_data"
        private const val KEY_PATH = "data_root"
    }
}
