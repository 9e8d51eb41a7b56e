/*
 * Extracts per-map marker rows from Lua source by scanning characters by hand rather than
 * evaluating the Lua. After comments are stripped, parse finds the `mapNPCInfoTable = {` block and
 * walks its `mapId = { ... }` entries. Each entry's braces go to parseMapRows, which splits out `{
 * ... }` rows for parseRow. parseRow pulls four keyed values through findKey and the string and
 * int readers, and drops any row that lacks one.
 */
package net.telvetra.client.data

/**
 * Parses the `mapNPCInfoTable` of Towninfo.lub into per-map entries with
 * `X`, `Y`, `name`, and `TYPE`.
 */
object TownInfoLuaParser {
    fun parse(text: String): Map<String, List<TownInfoEntry>> {
        val code = NavigationLuaParser.stripComments(text)
        // A missing table or an unbalanced outer brace yields an empty map rather than an
        // exception.
        val tableOpen = findNamedTableOpen(code, "mapNPCInfoTable") ?: return emptyMap()
        val tableClose = NavigationLuaParser.findMatchingBrace(code, tableOpen) ?: return emptyMap()
        // The findMatchingBrace result is used as the index of the closing brace, so body excludes
        // both braces.
        val body = code.substring(tableOpen + 1, tableClose)
        val out = LinkedHashMap<String, MutableList<TownInfoEntry>>()
        var i = 0
        while (i < body.length) {
            while (i < body.length && body[i].isWhitespace()) i++
            if (i >= body.length) break
            if (body[i] == ',') {
                i++
                continue
            }
            // Only bare identifier keys are recognised. A character that cannot start one is
            // skipped singly at 120, which guarantees the loop always advances.
            val idStart = i
            while (i < body.length && (body[i].isLetterOrDigit() || body[i] == '_')) i++
            if (i == idStart) {
                i++
                continue
            }
            val mapId = body.substring(idStart, i).trim().lowercase()
            while (i < body.length && body[i].isWhitespace()) i++
            if (i >= body.length || body[i] != '=') continue
            i++
            while (i < body.length && body[i].isWhitespace()) i++
            if (i >= body.length || body[i] != '{') continue
            // An unbalanced entry brace ends the whole scan, but the entries collected so far are
            // kept.
            val listClose = NavigationLuaParser.findMatchingBrace(body, i) ?: break
            val listBodyStart = i + 1
            val listBody = body.substring(listBodyStart, listClose)
            val rows = parseMapRows(listBody)
            // Keys are lowercased and rows are appended, so `Prontera` and `prontera` entries
            // merge into one list. Entries with no valid rows are left out entirely.
            if (mapId.isNotEmpty() && rows.isNotEmpty()) {
                out.getOrPut(mapId) { mutableListOf() }.addAll(rows)
            }
            i = listClose + 1
        }
        return out
    }

    /**
     * Returns the index of `{` after the first occurrence of name that is followed by `=` and `{`.
     * Any other occurrence is passed over by restarting the search one character later.
     */
    private fun findNamedTableOpen(text: String, name: String): Int? {
        var i = 0
        while (i < text.length) {
            val idx = text.indexOf(name, i)
            if (idx < 0) return null
            var j = idx + name.length
            while (j < text.length && text[j].isWhitespace()) j++
            if (j < text.length && text[j] == '=') {
                j++
                while (j < text.length && text[j].isWhitespace()) j++
                if (j < text.length && text[j] == '{') return j
            }
            i = idx + 1
        }
        return null
    }

    /**
     * Only brace-enclosed rows count, and stray characters between them are skipped. An unbalanced
     * row brace stops the scan.
     */
    private fun parseMapRows(listBody: String): List<TownInfoEntry> {
        val out = mutableListOf<TownInfoEntry>()
        var i = 0
        while (i < listBody.length) {
            while (i < listBody.length && listBody[i].isWhitespace()) i++
            if (i >= listBody.length) break
            if (listBody[i] == ',') {
                i++
                continue
            }
            if (listBody[i] != '{') {
                i++
                continue
            }
            val rowClose = NavigationLuaParser.findMatchingBrace(listBody, i) ?: break
            val row = listBody.substring(i + 1, rowClose)
            parseRow(row)?.let(out::add)
            i = rowClose + 1
        }
        return out
    }

    /**
     * All four keys are required, so a row missing any of them, or with a non-numeric coordinate,
     * is dropped. Lookup is case-sensitive, so `x` does not satisfy X.
     */
    private fun parseRow(row: String): TownInfoEntry? {
        val name = readNamedString(row, "name") ?: return null
        val x = readNamedInt(row, "X") ?: return null
        val y = readNamedInt(row, "Y") ?: return null
        val type = readNamedInt(row, "TYPE") ?: return null
        return TownInfoEntry(name = name, x = x, y = y, type = type)
    }

    private fun readNamedString(row: String, key: String): String? {
        val valueStart = findKey(row, key) ?: return null
        var i = valueStart
        while (i < row.length && row[i].isWhitespace()) i++
        if (i >= row.length) return null
        return when {
            // Long bracket strings such as `[[...]]` or `[==[...]==]` are handled by
            // readLongString.
            row[i] == '[' -> readLongString(row, i)
            row[i] == '"' || row[i] == '\'' -> {
                val q = row[i]
                i++
                val start = i
                // A backslash skips the next character, so an escaped quote does not end the
                // string, but the escape sequences remain in the returned text. An unterminated
                // string runs to the end of the row.
                while (i < row.length && row[i] != q) {
                    if (row[i] == '\\') i++
                    i++
                }
                row.substring(start, i)
            }
            else -> null
        }
    }

    /**
     * Counts `=` signs to build the matching closer. For `[==[abc]==]`, level is 2, close is
     * `]==]`, and the result is abc, taken verbatim.
     */
    private fun readLongString(row: String, openBracket: Int): String? {
        var i = openBracket + 1
        var level = 0
        while (i < row.length && row[i] == '=') {
            i++
            level++
        }
        if (i >= row.length || row[i] != '[') return null
        i++
        val close = "]" + "=".repeat(level) + "]"
        val end = row.indexOf(close, i)
        if (end < 0) return null
        return row.substring(i, end)
    }

    private fun readNamedInt(row: String, key: String): Int? {
        val valueStart = findKey(row, key) ?: return null
        var i = valueStart
        while (i < row.length && row[i].isWhitespace()) i++
        val start = i
        // Reads an optional sign and then digits only, so `X = -12` gives -12 and `X = 12.5` gives
        // 12.
        if (i < row.length && (row[i] == '-' || row[i] == '+')) i++
        while (i < row.length && row[i].isDigit()) i++
        if (i == start || (i == start + 1 && !row[start].isDigit())) return null
        return row.substring(start, i).toIntOrNull()
    }

    /**
     * Returns the index just past the `=` that follows key. The letter-or-digit check on both
     * sides stops X from matching inside a word like MAX, and each failed hit resumes one
     * character later.
     */
    private fun findKey(row: String, key: String): Int? {
        var search = 0
        while (search < row.length) {
            val idx = row.indexOf(key, search)
            if (idx < 0) return null
            val beforeOk = idx == 0 || !row[idx - 1].isLetterOrDigit()
            val afterIdx = idx + key.length
            val afterOk = afterIdx >= row.length || !row[afterIdx].isLetterOrDigit()
            if (beforeOk && afterOk) {
                var i = afterIdx
                while (i < row.length && row[i].isWhitespace()) i++
                if (i < row.length && row[i] == '=') return i + 1
            }
            search = idx + 1
        }
        return null
    }
}
