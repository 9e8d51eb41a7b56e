package net.telvetra.client.data

/**
 * Parses `code#name#` map name tables and resolves display names for map codes.
 */
object MapNameTable {
    fun parse(text: String): Map<String, String> {
        val out = HashMap<String, String>()
        for (line in text.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("//")) continue
            val hash = trimmed.indexOf('#')
            // Lines with no '#', or with '#' as the first character, are skipped.
            if (hash <= 0) continue
            val code = trimmed.substring(0, hash).trim()
            var rest = trimmed.substring(hash + 1)
            val second = rest.indexOf('#')
            // Text after a second '#' is dropped, so "abc.rsw#Town#x" maps "abc" to "Town".
            if (second >= 0) rest = rest.substring(0, second)
            val name = rest.trim()
            if (code.isEmpty() || name.isEmpty()) continue
            // The key is cut and lowercased the same way lookup cuts its input, so "ABC.gat" finds
            // "abc". A later duplicate code overwrites an earlier one.
            val key = code.substringBefore('.').substringBefore('\u0000').trim().lowercase()
            if (key.isEmpty()) continue
            out[key] = name
        }
        return out
    }

    /** Looks up a map's name by its code, ignoring any extension and case. */
    fun lookup(table: Map<String, String>, mapName: String): String? {
        val key = mapName.substringBefore('.').substringBefore('\u0000').trim().lowercase()
        if (key.isEmpty()) return null
        return table[key]
    }

    /** Table name when known, else the map code with its first letter capitalized. */
    fun display(table: Map<String, String>, mapName: String): String {
        val match = lookup(table, mapName)
        if (match != null) return match
        val cleaned = mapName.substringBefore('.').substringBefore('\u0000').trim()
        if (cleaned.isEmpty()) return ""
        // Only a lowercase first letter is changed, so "abc.rsw" shows as "Abc".
        return cleaned.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase() else c.toString() }
    }
}
