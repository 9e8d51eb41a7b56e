/*
 * Extracts navigation data from Lua table source text without a full Lua parser. Comments are
 * stripped first, then the named table's outer braces are found by brace matching that skips
 * quoted strings, and inner braces are walked one level at a time. Flat entries become lists of
 * String and Long scalars, which asString, asLong and asInt coerce. The distance parsers fold rows
 * into mutable maps keyed by gid and drop malformed or out-of-range entries instead of failing.
 * GID coordinates are read by regex from the raw text, because they sit inside `--` comments that
 * stripComments would remove.
 */
package net.telvetra.client.data

/**
 * Targeted parser for the nested Lua tables of the Navi data files
 * (`Navi_Distance`, `Navi_NpcDistance`, GID coordinate rows and flat row tables).
 */
object NavigationLuaParser {

    /**
     * Strip `--` line comments, respecting double-quoted strings.
     */
    fun stripComments(text: String): String {
        // A `--` inside a double-quoted string is kept, and an escaped character inside a string
        // is copied as a pair, so `\"` does not end the string.
        val sb = StringBuilder(text.length)
        var i = 0
        var inStr = false
        while (i < text.length) {
            val c = text[i]
            if (inStr) {
                sb.append(c)
                if (c == '\\' && i + 1 < text.length) {
                    sb.append(text[i + 1])
                    i += 2
                    continue
                }
                if (c == '"') inStr = false
                i++
                continue
            }
            if (c == '"') {
                inStr = true
                sb.append(c)
                i++
                continue
            }
            if (c == '-' && i + 1 < text.length && text[i + 1] == '-') {
                // Stops at the newline without consuming it, so the newline is appended on the
                // next pass and line structure survives; for example, `x = 1 -- note\n` becomes `x
                // = 1 \n`.
                while (i < text.length && text[i] != '\n') i++
                continue
            }
            sb.append(c)
            i++
        }
        return sb.toString()
    }

    /** Balanced `{` … `}` starting at [openIdx]; returns index of the **closing** brace, or null. */
    fun findMatchingBrace(text: String, openIdx: Int): Int? {
        // Depth starts at zero, so openIdx must point at the opening `{` for the first brace to
        // raise depth to one.
        var depth = 0
        var i = openIdx
        var inStr = false
        while (i < text.length) {
            val c = text[i]
            if (inStr) {
                if (c == '"') {
                    inStr = false
                    i++
                } else if (c == '\\') {
                    // Skipping two characters steps over the escaped character, so `\"` inside a
                    // string does not close it.
                    i += 2
                } else {
                    i++
                }
                continue
            }
            when (c) {
                '"' -> {
                    inStr = true
                    i++
                }
                '{' -> {
                    depth++
                    i++
                }
                '}' -> {
                    depth--
                    if (depth == 0) return i
                    i++
                }
                else -> i++
            }
        }
        // Reached when the braces never balance or a string runs to the end of the text.
        return null
    }

    /** Parse comma-separated scalars inside a flat `{ ... }` body (no nested braces). */
    fun parseFlatValues(body: String): List<Any> {
        // Produces only String and Long values; characters that start neither a string nor a
        // number are skipped one at a time.
        val out = ArrayList<Any>()
        var i = 0
        while (i < body.length) {
            val c = body[i]
            when {
                c == ' ' || c == '\t' || c == '\n' || c == '\r' -> i++
                c == '"' -> {
                    val sb = StringBuilder()
                    i++
                    while (i < body.length) {
                        val cc = body[i]
                        // The escaped character is appended as-is with no translation, so `\"`
                        // yields a plain quote.
                        if (cc == '\\' && i + 1 < body.length) {
                            sb.append(body[i + 1])
                            i += 2
                            continue
                        }
                        if (cc == '"') {
                            i++
                            break
                        }
                        sb.append(cc)
                        i++
                    }
                    out.add(sb.toString())
                }
                c == ',' || c == ';' -> i++
                c == '-' || c.isDigit() -> {
                    // A lone `-` or a value too large for Long gives a substring that toLongOrNull
                    // rejects, so nothing is added; for example, `"a", -3, 7` yields ["a", -3, 7].
                    val start = i
                    if (c == '-') i++
                    while (i < body.length && body[i].isDigit()) i++
                    body.substring(start, i).toLongOrNull()?.let { out.add(it) }
                }
                else -> i++
            }
        }
        return out
    }

    /**
     * Parse a flat `Table = { { "a", 1 }, { 2, "b" }, ... }` block into rows of raw scalar values.
     *
     * Skips the outer brace and collects each inner `{ ... }` as a row; rows with nested braces
     * or without values are left out.
     */
    fun parseFlatRows(text: String, tableName: String): List<List<Any>> {
        val clean = stripComments(text)
        // Accepts both `Name =` and `Name=`; the first occurrence after comment stripping is used.
        val eq = clean.indexOf("$tableName =").takeIf { it >= 0 } ?: clean.indexOf("$tableName=")
        if (eq < 0) return emptyList()
        val open = clean.indexOf('{', eq).takeIf { it >= 0 } ?: return emptyList()
        val close = findMatchingBrace(clean, open) ?: return emptyList()
        // Excludes the outer braces so that the scan below sees only the row braces.
        val inner = clean.substring(open + 1, close)
        val rows = ArrayList<List<Any>>()
        var i = 0
        while (i < inner.length) {
            val ro = inner.indexOf('{', i).takeIf { it >= 0 } ?: break
            val rc = findMatchingBrace(inner, ro) ?: break
            val rowBody = inner.substring(ro + 1, rc)
            // A row that contains a nested table is dropped whole rather than flattened.
            if (!rowBody.contains('{')) {
                val vals = parseFlatValues(rowBody)
                if (vals.isNotEmpty()) rows.add(vals)
            }
            // Resumes after the row's closing brace so that its contents are not scanned again.
            i = rc + 1
        }
        return rows
    }

    /**
     * Any other type yields an empty string, which callers treat as invalid.
     */
    fun asString(v: Any?): String = when (v) {
        is String -> v
        is Number -> v.toString()
        else -> ""
    }

    /**
     * Unparseable strings and other types yield 0, which the range checks in the row parsers then
     * reject.
     */
    fun asLong(v: Any?): Long = when (v) {
        is Number -> v.toLong()
        is String -> v.toLongOrNull() ?: 0L
        else -> 0L
    }

    /**
     * Narrows with toInt, so values outside the Int range wrap.
     */
    fun asInt(v: Any?): Int = asLong(v).toInt()

    /**
     * Collect `{ gid, -- GID ( map, x, y )` rows into gid -> (lowercased map, x, y).
     */
    fun parseNaviDistanceGidCoords(text: String): Map<Long, Triple<String, Int, Int>> {
        // Works on the raw text, because the coordinates follow `--` and stripping comments would
        // erase them.
        if (text.isEmpty()) return emptyMap()
        val out = HashMap<Long, Triple<String, Int, Int>>()
        val re = Regex(
            """\{\s*(\d+)\s*,\s*--(?:\s*GID)?\s*\(\s*([A-Za-z0-9_]+)\s*,\s*(\d+)\s*,\s*(\d+)\s*\)"""
        )
        // For example, `{ 1234, -- GID ( map_a, 150, 180 )` maps 1234 to ("map_a", 150, 180); if a
        // gid appears more than once, the last match wins.
        re.findAll(text).forEach { m ->
            val gid = m.groupValues[1].toLongOrNull() ?: return@forEach
            val mapName = m.groupValues[2].trim().lowercase()
            val x = m.groupValues[3].toIntOrNull() ?: return@forEach
            val y = m.groupValues[4].toIntOrNull() ?: return@forEach
            if (mapName.isEmpty()) return@forEach
            out[gid] = Triple(mapName, x, y)
        }
        return out
    }

    /**
     * Parse `Navi_Distance`: each quoted key is followed by a block of rows
     * `{ gid, { kind, toGid, idx }, ... }`, grouped by gid.
     */
    fun parseNaviDistance(text: String): Map<Long, List<NaviDistPeer>> {
        if (text.isEmpty()) return emptyMap()
        val clean = stripComments(text)
        val nameEq = clean.indexOf("Navi_Distance =").takeIf { it >= 0 } ?: clean.indexOf("Navi_Distance=")
        if (nameEq < 0) return emptyMap()
        val outerOpen = clean.indexOf('{', nameEq).takeIf { it >= 0 } ?: return emptyMap()
        val outerClose = findMatchingBrace(clean, outerOpen) ?: return emptyMap()
        val inner = clean.substring(outerOpen + 1, outerClose)

        val byFrom = HashMap<Long, ArrayList<NaviDistPeer>>()
        var i = 0
        while (i < inner.length) {
            val c = inner[i]
            if (c.isWhitespace()) {
                i++
                continue
            }
            // Only a quoted key starts a block; any other character outside one is skipped.
            if (c == '"') {
                // skip quoted key
                i++
                while (i < inner.length && inner[i] != '"') {
                    if (inner[i] == '\\' && i + 1 < inner.length) i += 2 else i++
                }
                if (i < inner.length) i++
                // skip whitespace and one optional bare number, then advance to the block or the next key
                i = skipWs(inner, i)
                if (i < inner.length && (inner[i].isDigit() || inner[i] == '-')) {
                    if (inner[i] == '-') i++
                    while (i < inner.length && inner[i].isDigit()) i++
                }
                // Stops at a quote as well, so a key with no block of its own lets the loop move
                // on to the next key.
                while (i < inner.length && inner[i] != '{' && inner[i] != '"') i++
                if (i < inner.length && inner[i] == '{') {
                    // An unbalanced block ends parsing and returns the rows collected so far.
                    val blockClose = findMatchingBrace(inner, i) ?: return byFrom
                    val blockBody = inner.substring(i + 1, blockClose)
                    // Every key's block writes into the same map, so a gid that appears under
                    // several keys collects all of their peers.
                    parseDistanceMapBlock(blockBody, byFrom)
                    i = blockClose + 1
                }
                continue
            }
            i++
        }
        return byFrom
    }

    private fun parseDistanceMapBlock(block: String, out: HashMap<Long, ArrayList<NaviDistPeer>>) {
        var i = 0
        while (i < block.length) {
            val ro = block.indexOf('{', i).takeIf { it >= 0 } ?: break
            val rc = findMatchingBrace(block, ro) ?: break
            parseDistanceWarpRow(block.substring(ro + 1, rc), out)
            i = rc + 1
        }
    }

    private fun parseDistanceWarpRow(rowBody: String, out: HashMap<Long, ArrayList<NaviDistPeer>>) {
        var i = 0
        while (i < rowBody.length && rowBody[i].isWhitespace()) i++
        val fromStart = i
        // A row must begin with a number, or it is ignored.
        if (i >= rowBody.length || !(rowBody[i].isDigit() || rowBody[i] == '-')) return
        if (rowBody[i] == '-') i++
        while (i < rowBody.length && rowBody[i].isDigit()) i++
        val fromGid = rowBody.substring(fromStart, i).toLongOrNull() ?: return
        // The list is created before any entry is checked, so a gid whose entries are all rejected
        // still maps to an empty list.
        val list = out.getOrPut(fromGid) { ArrayList() }
        while (i < rowBody.length) {
            val br = rowBody.indexOf('{', i).takeIf { it >= 0 } ?: break
            val cr = findMatchingBrace(rowBody, br) ?: break
            val entBody = rowBody.substring(br + 1, cr)
            i = cr + 1
            val v = parseFlatValues(entBody)
            if (v.size < 3) continue
            val kindRaw = asString(v[0]).trim().uppercase()
            if (kindRaw == "NULL" || kindRaw.isEmpty()) continue
            // A kind other than P or E skips the entry through the `continue` in the else branch.
            val kind = when (kindRaw) {
                "P" -> NaviDistPeer.Kind.P
                "E" -> NaviDistPeer.Kind.E
                else -> continue
            }
            val toGid = asLong(v[1])
            val idx = asInt(v[2])
            // For example, `5, { "P", 9, 0 }, { "X", 3, 1 }` gives gid 5 one peer (P, 9, 0),
            // because the X entry is skipped.
            if (toGid <= 0L || idx < 0) continue
            list.add(NaviDistPeer(kind, toGid, idx))
        }
    }

    private fun skipWs(s: String, start: Int): Int {
        var i = start
        while (i < s.length && s[i].isWhitespace()) i++
        return i
    }

    /**
     * Parse `Navi_NpcDistance`: each quoted key is followed by a block of rows
     * `{ npcGid, { "map", x, y }, ... }`, grouped by npcGid into entrances.
     */
    fun parseNaviNpcDistance(text: String): Map<Long, List<NaviNpcEntrance>> {
        if (text.isEmpty()) return emptyMap()
        val clean = stripComments(text)
        val nameEq = clean.indexOf("Navi_NpcDistance =").takeIf { it >= 0 } ?: clean.indexOf("Navi_NpcDistance=")
        if (nameEq < 0) return emptyMap()
        val outerOpen = clean.indexOf('{', nameEq).takeIf { it >= 0 } ?: return emptyMap()
        val outerClose = findMatchingBrace(clean, outerOpen) ?: return emptyMap()
        val inner = clean.substring(outerOpen + 1, outerClose)

        val byNpc = HashMap<Long, ArrayList<NaviNpcEntrance>>()
        var i = 0
        while (i < inner.length) {
            val c = inner[i]
            if (c.isWhitespace()) {
                i++
                continue
            }
            // Reads keys and blocks in the same way as parseNaviDistance, and all blocks are
            // merged into one map keyed by npc gid.
            if (c == '"') {
                i++
                while (i < inner.length && inner[i] != '"') {
                    if (inner[i] == '\\' && i + 1 < inner.length) i += 2 else i++
                }
                if (i < inner.length) i++
                i = skipWs(inner, i)
                // one optional bare number before the block
                if (i < inner.length && (inner[i].isDigit() || inner[i] == '-')) {
                    if (inner[i] == '-') i++
                    while (i < inner.length && inner[i].isDigit()) i++
                }
                while (i < inner.length && inner[i] != '{' && inner[i] != '"') i++
                if (i < inner.length && inner[i] == '{') {
                    val listC = findMatchingBrace(inner, i) ?: return byNpc
                    val listBody = inner.substring(i + 1, listC)
                    parseNpcDistanceMapBlock(listBody, byNpc)
                    i = listC + 1
                }
                continue
            }
            i++
        }
        return byNpc
    }

    private fun parseNpcDistanceMapBlock(block: String, out: HashMap<Long, ArrayList<NaviNpcEntrance>>) {
        var i = 0
        while (i < block.length) {
            val ro = block.indexOf('{', i).takeIf { it >= 0 } ?: break
            val rc = findMatchingBrace(block, ro) ?: break
            parseNpcDistanceNpcRow(block.substring(ro + 1, rc), out)
            i = rc + 1
        }
    }

    private fun parseNpcDistanceNpcRow(listBody: String, out: HashMap<Long, ArrayList<NaviNpcEntrance>>) {
        var i = 0
        while (i < listBody.length && listBody[i].isWhitespace()) i++
        val ks = i
        if (i >= listBody.length || !(listBody[i].isDigit() || listBody[i] == '-')) return
        if (listBody[i] == '-') i++
        while (i < listBody.length && listBody[i].isDigit()) i++
        val npcGid = listBody.substring(ks, i).toLongOrNull() ?: return
        // Unlike warp rows, a non-positive npc gid is rejected before its list is created.
        if (npcGid <= 0L) return
        val list = out.getOrPut(npcGid) { ArrayList() }
        while (i < listBody.length) {
            val br = listBody.indexOf('{', i).takeIf { it >= 0 } ?: break
            val cr = findMatchingBrace(listBody, br) ?: break
            val entBody = listBody.substring(br + 1, cr)
            i = cr + 1
            val v = parseFlatValues(entBody)
            if (v.size < 3) continue
            val mapName = asString(v[0]).trim()
            // x is kept as Long while y is narrowed to Int, matching the NaviNpcEntrance arguments
            // below.
            val x = asLong(v[1])
            val y = asInt(v[2])
            // Requires a non-empty map name, a positive x and a non-negative y; the map name is
            // passed through NavigationRepository.normalizeMap before it is stored.
            if (mapName.isEmpty() || x <= 0L || y < 0) continue
            list.add(NaviNpcEntrance(NavigationRepository.normalizeMap(mapName), x, y))
        }
    }
}
