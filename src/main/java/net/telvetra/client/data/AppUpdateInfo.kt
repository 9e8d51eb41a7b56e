package net.telvetra.client.data

import org.json.JSONObject

/**
 * One release as described by the update manifest (`conf/<applicationId>.json` on the update
 * host), e.g.
 * ```
 * {"version_code": 42, "mandatory": false, "notes": "", "notes_path": "conf/notes.txt",
 *  "download_path": "apk/client-42.apk"}
 * ```
 */
data class AppUpdateInfo(
    /** versionCode of the published APK. */
    val versionCode: Int,
    /** True when the player may not keep using the installed version. */
    val mandatory: Boolean,
    /** Release notes; empty when the manifest has none inline. */
    val notes: String,
    /** Path of the shared release-notes text on the update host, used when [notes] is empty. */
    val notesPath: String,
    /** Path (or absolute URL) of the APK on the update host. */
    val downloadPath: String,
) {
    /** This release with [text] as its notes. */
    fun withNotes(text: String): AppUpdateInfo = copy(notes = text)

    companion object {
        /** Notes file used when the manifest names none. */
        private const val DEFAULT_NOTES_PATH = "conf/notes.txt"

        /**
         * Parses a manifest body. `version_code` and `download_path` are required; `mandatory`
         * defaults to false, `notes` to empty and `notes_path` to `conf/notes.txt`.
         *
         * @throws org.json.JSONException when the body is not JSON or a required key is missing,
         *   [IllegalArgumentException] when `download_path` is blank.
         */
        fun parse(body: String): AppUpdateInfo {
            val o = JSONObject(body)
            val downloadPath = o.getString("download_path").trim()
            require(downloadPath.isNotEmpty()) { "empty download_path" }
            return AppUpdateInfo(
                versionCode = o.getInt("version_code"),
                mandatory = o.optBoolean("mandatory", false),
                notes = o.optString("notes", "").trim(),
                notesPath = o.optString("notes_path", "").trim().ifEmpty { DEFAULT_NOTES_PATH },
                downloadPath = downloadPath,
            )
        }

        /** True when the [remote] versionCode is above the installed [local] one. */
        fun isNewer(remote: Int, local: Int): Boolean = remote > local

        /** URL of [path] on the update host [base]; an absolute http(s) [path] is returned as is. */
        fun manifestUrl(base: String, path: String): String {
            val p = path.trim()
            if (p.startsWith("http://", ignoreCase = true) || p.startsWith("https://", ignoreCase = true)) return p
            return base.trim().trimEnd('/') + "/" + p.trimStart('/')
        }

        /** URL of the APK at [downloadPath] on the update host [base] (absolute URLs kept). */
        fun apkUrl(base: String, downloadPath: String): String = manifestUrl(base, downloadPath)
    }
}
