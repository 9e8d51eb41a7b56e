package net.telvetra.client.data.grf

import android.util.Log
import java.io.File
import java.util.Locale

/**
 * Reads `DATA.INI`, the list of GRF archives in mount order, and decides which archives to
 * download.
 *
 * The file has one `[Data]` section of numbered keys, lowest number first:
 * ```
 * [Data]
 * 0=a.grf
 * 1=b.grf
 * ```
 */
object DataIni {
    private const val TAG = "DataIni"

    /**
     * Archive names from the `[Data]` section of [file], ordered by their numeric keys. Keys that
     * are not numbers, other sections, comments (`;`, `#`, `//`) and blank values are ignored; a
     * name listed twice (ignoring case) is kept once. A missing or unreadable file gives an empty
     * list.
     */
    fun parse(file: File): List<String> {
        val text = try {
            file.readText()
        } catch (t: Throwable) {
            Log.w(TAG, "cannot read ${file.path}: ${t.message}")
            return emptyList()
        }
        val byKey = sortedMapOf<Int, String>()
        var inData = false
        for (raw in text.removePrefix("\uFEFF").lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#") || line.startsWith("//")) continue
            if (line.startsWith("[") && line.endsWith("]")) {
                inData = line.substring(1, line.length - 1).trim().equals("Data", ignoreCase = true)
                continue
            }
            if (!inData) continue
            val eq = line.indexOf('=')
            if (eq <= 0) continue
            val key = line.substring(0, eq).trim().toIntOrNull() ?: continue
            val name = line.substring(eq + 1).trim()
            // A later line with the same number replaces an earlier one.
            if (name.isNotEmpty()) byKey[key] = name
        }
        return distinctNames(byKey.values)
    }

    /**
     * The archives to download: the host's DATA.INI list, then the master server's list, then
     * the tenant branding defaults, merged in that order without repeats (ignoring case). Any of
     * the lists may be empty; archives the host doesn't publish are skipped by the installer.
     */
    fun resolveDownloadList(host: List<String>, master: List<String>, branding: List<String>): List<String> =
        distinctNames(host + master + branding)

    private fun distinctNames(names: Collection<String>): List<String> =
        names.map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase(Locale.ROOT) }
}
