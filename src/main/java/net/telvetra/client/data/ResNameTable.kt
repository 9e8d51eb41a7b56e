package net.telvetra.client.data

/**
 * Parses and applies resnametable.txt path mappings.
 */
object ResNameTable {
    /** Parse resnametable.txt (one `source#target` entity per line). */
    fun parse(text: String): Map<String, String> {
        val table = HashMap<String, String>()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("//")) continue
            val hash = line.indexOf('#')
            // A '#' at index 0 gives an empty source, so such lines are skipped along with lines
            // that have no '#'.
            if (hash <= 0) continue
            val source = line.substring(0, hash).trim().replace('\\', '/').lowercase()
            val targetField = line.substring(hash + 1)
            // Only the text up to a second '#' is the target, so `Data\A.bmp#b.bmp#` maps
            // "data/a.bmp" to "b.bmp".
            val targetEnd = targetField.indexOf('#')
            val target = (if (targetEnd >= 0) targetField.substring(0, targetEnd) else targetField)
                .trim()
                .replace('\\', '/')
                .lowercase()
            if (source.isEmpty() || target.isEmpty()) continue
            // A repeated source keeps the last line's target.
            table[source] = target
        }
        return table
    }

    /**
     * Returns the on-disk virtual path for [relativePath] per resnametable, or
     * [relativePath] unchanged when there is no mapping.
     */
    fun resolve(table: Map<String, String>, relativePath: String): String {
        // Normalised the same way as parsed sources, with leading slashes also dropped, so
        // "/Data\A.bmp" looks up "data/a.bmp".
        val key = relativePath.replace('\\', '/').trimStart('/').lowercase()
        if (key.isEmpty()) return relativePath
        return table[key] ?: relativePath
    }
}
