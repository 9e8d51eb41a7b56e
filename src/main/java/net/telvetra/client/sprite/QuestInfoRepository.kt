/*
 * Keeps quest text by id in one map held in the companion object, so every instance of the class
 * shares it. ensureLoaded starts a single background load that reads the Lua quest list first and
 * then the #-delimited text file. Each stage bumps a revision counter that callers can poll to
 * notice new data. Until data arrives, get builds placeholder entries.
 */
package net.telvetra.client.sprite

import android.util.Log
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.world.RoReader
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Quest titles, summaries and descriptions.
 *
 * Loads "System/OngoingQuestInfoList.lub" and "questid2display.txt" through
 * RemoteDataStore on a background thread. Text files are decoded as UTF-8 when
 * that succeeds cleanly, otherwise as CP949.
 */
class QuestInfoRepository(private val dataStore: RemoteDataStore? = null) {
    /**
     * Records from the text file keep the default icon unless they carry one, and they never carry
     * NPC fields, so those stay null.
     */
    data class Info(
        val questId: Int,
        val title: String,
        val summary: String,
        val description: String,
        val iconName: String = "ico_nq.bmp",
        val npcNavi: String? = null,
        val npcPosX: Int? = null,
        val npcPosY: Int? = null
    )

    /**
     * This resolves to the companion map, so a clear or write through any instance affects all of
     * them.
     */
    private val byId: ConcurrentHashMap<Int, Info>
        get() = entries

    fun ensureLoaded() {
        // Once a load has finished, later calls return here; while one is running, compareAndSet
        // lets only the first caller start a thread, and the others return without waiting.
        if (loaded.get()) return
        if (!loadStarted.compareAndSet(false, true)) return
        val exec = Executors.newSingleThreadExecutor { r ->
            Thread(r, "quest-info").apply { isDaemon = true }
        }
        exec.execute {
            try { loadFromDisk() } catch (e: Exception) {
                Log.w(TAG, "quest info load failed", e)
            } finally {
                // This runs even when the load throws, so a failed load counts as done and is not
                // retried until forceReload.
                loaded.set(true)
                rev.incrementAndGet()
            }
        }
        // shutdown still lets the queued task run and lets the thread end afterwards.
        exec.shutdown()
    }

    fun forceReload() {
        // Because the map is cleared first, get returns placeholders until the new load fills it
        // again.
        byId.clear()
        loaded.set(false)
        loadStarted.set(false)
        ensureLoaded()
    }

    fun revision(): Int = rev.get()

    /**
     * A missing id such as 1234 gives the title "Quest 1234" with an empty summary and
     * description, and nothing is stored.
     */
    fun get(questId: Int): Info =
        byId[questId] ?: Info(questId, title = "Quest $questId", summary = "", description = "")

    fun title(questId: Int): String = get(questId).title

    /**
     * Unlike title, this returns null for unknown ids and for blank titles.
     */
    fun loadedTitle(questId: Int): String? =
        byId[questId]?.title?.takeIf { it.isNotBlank() }

    private fun loadFromDisk() {
        val luaFile = dataStore?.ensureSystem("OngoingQuestInfoList.lub")
            ?: dataStore?.ensureFile("System/OngoingQuestInfoList.lub")
        if (luaFile != null) {
            val text = readFileText(luaFile)
            parseOngoingLua(text)
            rev.incrementAndGet()
            Log.i(TAG, "quest lua entries=${byId.size}")
        }
        // The text file runs second and replaces whole entries, so for ids in both sources its
        // text wins and the NPC fields are dropped.
        val txtText = readClientText("questid2display.txt")
        if (!txtText.isNullOrBlank()) {
            parseQuestId2Display(txtText)
            rev.incrementAndGet()
            Log.i(TAG, "questid2display entries=${byId.size}")
        } else {
            Log.w(TAG, "questid2display.txt missing (${dataStore?.lastError})")
        }
    }

    /**
     * questid2display.txt is #-delimited, with `//` line comments.
     * When an icon token follows the title a record is read as
     *   questId # title # iconName # (skipped) # description # summary
     * otherwise as
     *   questId # title # summary # description
     */
    internal fun parseQuestId2Display(text: String) {
        // (?m) makes ^ and $ match at each line, so only lines whose first non-space characters
        // are // are blanked.
        val cleaned = text.replace(Regex("""(?m)^[ \t]*//.*$"""), "")
        val parts = cleaned.split('#').map { it.trim() }
        // Text that starts with '#' yields an empty first token, which is skipped.
        var i = if (parts.isNotEmpty() && parts[0].isEmpty()) 1 else 0
        while (i < parts.size) {
            val qid = parts[i].toIntOrNull()
            // A token that is not a number is skipped one at a time until the next id, so parsing
            // can pick up again after stray fields.
            if (qid == null) { i++; continue }
            // Example: "100#T#ico_a.bmp#x#D#S" has an icon token at i+2, so it takes six tokens
            // with summary S and description D. A record needs at least four tokens left,
            // otherwise parsing stops.
            if (i + 5 < parts.size && isIconToken(parts[i + 2])) {
                byId[qid] = Info(
                    questId = qid,
                    title = parts[i + 1],
                    summary = parts[i + 5],
                    description = parts[i + 4],
                    iconName = parts[i + 2]
                )
                i += 6
            } else if (i + 3 < parts.size) {
                byId[qid] = Info(
                    questId = qid,
                    title = parts[i + 1],
                    summary = parts[i + 2],
                    description = parts[i + 3]
                )
                i += 4
            } else break
        }
    }

    private fun isIconToken(s: String): Boolean {
        val t = s.trim()
        if (t.isEmpty()) return false
        return t.equals("SG_FEEL", ignoreCase = true) ||
            t.equals("MISSION", ignoreCase = true) ||
            t.startsWith("ico_", ignoreCase = true) ||
            t.startsWith("QUE_", ignoreCase = true) ||
            t.endsWith(".bmp", ignoreCase = true)
    }

    /**
     * OngoingQuestInfoList.lub uses a Lua table; do not assume one entry per line.
     * Blank title, summary or description keep the value of an already loaded entry.
     */
    internal fun parseOngoingLua(text: String) {
        val entry = Regex("""\[(\d+)]\s*=\s*\{""")
        for (match in entry.findAll(text)) {
            val questId = match.groupValues[1].toIntOrNull() ?: continue
            // The regex ends on the opening brace, so this is the index of '{'.
            val open = match.range.last
            // Unbalanced blocks are skipped. Nested tables inside an entry stay within its block.
            val close = matchingBrace(text, open) ?: continue
            val block = text.substring(open + 1, close)
            // An entry with no quoted Title is ignored entirely.
            val title = luaString(block, "Title") ?: continue
            val summary = luaString(block, "Summary").orEmpty()
            val iconName = luaString(block, "IconName") ?: "ico_nq.bmp"
            val description = luaStringList(block, "Description").joinToString("\n")
            val npcNavi = luaString(block, "NpcNavi")
            val npcPosX = luaInt(block, "NpcPosX")
            val npcPosY = luaInt(block, "NpcPosY")
            // Only title, summary and description fall back to an earlier entry. The icon and NPC
            // fields are always replaced.
            val previous = byId[questId]
            byId[questId] = Info(
                questId = questId,
                title = title.ifBlank { previous?.title ?: "Quest $questId" },
                summary = summary.ifBlank { previous?.summary ?: "" },
                description = description.ifBlank { previous?.description ?: "" },
                iconName = iconName,
                npcNavi = npcNavi,
                npcPosX = npcPosX,
                npcPosY = npcPosY
            )
        }
    }

    private fun matchingBrace(text: String, openIndex: Int): Int? {
        var depth = 0
        // Scanning starts on the opening brace, so depth is 1 after it; for "{a{b}c}" this returns
        // the index of the last '}'.
        var i = openIndex
        while (i < text.length) {
            when (text[i]) {
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) return i
                }
            }
            i++
        }
        return null
    }

    private fun luaString(block: String, key: String): String? {
        // The key goes into the pattern unescaped, and only the first match counts. Only \n and \"
        // are unescaped; other escapes stay as written.
        val m = Regex("""$key\s*=\s*"((?:\\.|[^"\\])*)"""").find(block) ?: return null
        return m.groupValues[1].replace("\\n", "\n").replace("\\\"", "\"")
    }

    private fun luaInt(block: String, key: String): Int? {
        val m = Regex("""$key\s*=\s*(-?\d+)""").find(block) ?: return null
        return m.groupValues[1].toIntOrNull()
    }

    private fun luaStringList(block: String, key: String): List<String> {
        // The lazy match ends at the first '}', so the list is read up to that brace.
        val arr = Regex("""$key\s*=\s*\{([\s\S]*?)\}""").find(block) ?: return emptyList()
        val results = Regex("""\"((?:\\.|[^\"\\])*)\"""")
        return results.findAll(arr.groupValues[1])
            .map { it.groupValues[1].replace("\\n", "\n") }
            .toList()
    }

    private fun readClientText(rel: String): String? {
        val file = dataStore?.ensureFile(rel) ?: return null
        return readFileText(file)
    }

    private fun readFileText(file: File): String {
        val raw = file.readBytes()
        val utf8 = runCatching {
            // A decoder from newDecoder reports malformed bytes by throwing, and runCatching turns
            // that into null. Decoded text that contains U+FFFD is also rejected, so CP949 is used
            // instead.
            val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(raw)).toString()
            if (!text.contains('\uFFFD')) text else null
        }.getOrNull()
        if (utf8 != null) return utf8
        return String(raw, MS949)
    }

    companion object {
        private const val TAG = "QuestInfo"
        private val MS949 = RoReader.CP949

        /**
         * These fields are shared across instances and threads, hence the concurrent map and
         * atomics.
         */
        private val entries = ConcurrentHashMap<Int, Info>()
        private val loadStarted = AtomicBoolean(false)
        private val loaded = AtomicBoolean(false)
        /**
         * This goes up once per parsed source and once more when a load ends.
         */
        private val rev = AtomicInteger(0)
    }
}
