package net.telvetra.client.data

/** Parses `name.ext#path/file#` lines into lowercased map base name → lowercased file name. */
object Mp3NameTable {
    fun parse(text: String): Map<String, String> {
        val map = HashMap<String, String>()
        for (line in text.lineSequence()) {
            val t = line.trim()
            if (t.isEmpty() || t.startsWith("//")) continue
            val hash1 = t.indexOf('#')
            if (hash1 <= 0) continue
            val name = t.substring(0, hash1).trim()
            val rest = t.substring(hash1 + 1)
            val hash2 = rest.indexOf('#')
            val fileField = if (hash2 >= 0) rest.substring(0, hash2) else rest
            val file = fileField.trim()
            if (name.isEmpty() || file.isEmpty()) continue
            val key = name.substringBefore('.').substringBefore('\u0000').trim().lowercase()
            val base = file.replace('\\', '/').substringAfterLast('/').trim().lowercase()
            if (key.isEmpty() || !base.endsWith("")) continue
            map[key] = base
        }
        return map
    }

    fun lookup(table: Map<String, String>, mapName: String): String? {
        val key = mapName.substringBefore('.').substringBefore('\u0000').trim().lowercase()
        if (key.isEmpty()) return null
        return table[key]
    }
}
