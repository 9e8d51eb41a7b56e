/*
 * Holds the set of indoor maps read from a text table and answers whether a map is in it. Every
 * name, both from the table and from callers, goes through the same normalization to a lower-case
 * .rsw file name. load swaps in the whole set at once.
 */
package net.telvetra.client.data

/**
 * Set of indoor map names, normalized to `.rsw` file names.
 */
object IndoorRswTable {
    @Volatile private var indoorMaps: Set<String> = emptySet()

    /**
     * Stays false after loading a table with no entries.
     */
    val isLoaded: Boolean get() = indoorMaps.isNotEmpty()

    fun load(text: String) {
        indoorMaps = parse(text)
    }

    fun parse(text: String): Set<String> {
        val out = LinkedHashSet<String>()
        for (line in text.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("//")) continue
            // Only one trailing '#' is removed, so "prontera#" becomes "prontera" and then
            // "prontera.rsw".
            val entry = trimmed.removeSuffix("#").trim()
            if (entry.isEmpty()) continue
            out += normalize(entry)
        }
        return out
    }

    fun isIndoor(mapName: String): Boolean {
        if (mapName.isBlank()) return false
        return normalize(mapName) in indoorMaps
    }

    /**
     * Example: " Prt_In.gat" becomes "prt_in.rsw" and "izlude" becomes "izlude.rsw".
     */
    fun normalize(mapName: String): String {
        var key = mapName.trim().lowercase()
        when {
            key.endsWith(".gat") -> key = key.dropLast(4) + ".rsw"
            key.endsWith(".rsw") -> Unit
            else -> key += ".rsw"
        }
        return key
    }
}
