package net.telvetra.client.data.thor

/**
 * Parses the patch manifest `plist.txt`: one `id filename` pair per line, e.g.
 * `12 2024-01-05_items.thor`.
 */
object ThorPlist {
    /** One manifest line: patch [id] and the patch file's name relative to the patch folder. */
    data class Entry(val id: Int, val fileName: String)

    /**
     * Entries of [text], sorted by ascending id. Blank lines, `//` comments and lines without a
     * numeric id and a file name are skipped; for an id listed twice the later line wins.
     */
    fun parse(text: String): List<Entry> {
        val byId = LinkedHashMap<Int, Entry>()
        for (raw in text.removePrefix("\uFEFF").lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("//")) continue
            val words = line.split(WHITESPACE)
            if (words.size < 2) continue
            val id = words[0].toIntOrNull() ?: continue
            byId[id] = Entry(id, words[1])
        }
        return byId.values.sortedBy { it.id }
    }

    private val WHITESPACE = Regex("\\s+")
}
