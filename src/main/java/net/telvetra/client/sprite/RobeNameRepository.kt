/*
 * Builds a map from numeric robe view ids to texture stems by reading two Lua tables fetched
 * through the data store. The id table is parsed first into identifier-to-number pairs, and the
 * name table's entries are resolved through it. ensureLoaded starts the load once on a daemon
 * thread. Until that finishes, stem returns null. revision increases once when loading ends,
 * whether it succeeded or not, so callers can poll for the change.
 */
package net.telvetra.client.sprite

import android.util.Log
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.world.RoReader
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Robe view id → texture stem. Built from datainfo/spriterobeid.lub (ROBE_xxx → numeric view id)
 * and spriterobename.lub (ROBE_xxx → stem string), both decoded as cp949. Loaded once on a
 * background thread.
 */
class RobeNameRepository(private val dataStore: RemoteDataStore) {

    private val byViewId = ConcurrentHashMap<Int, String>()
    private val loadStarted = AtomicBoolean(false)

    @Volatile private var loaded = false
    private val revision = AtomicInteger(0)

    fun ensureLoaded() {
        if (loaded) return
        // The compare-and-set lets only the first caller start loading. Later callers return at
        // once, even while the load is still running.
        if (!loadStarted.compareAndSet(false, true)) return
        val executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "robe-name").apply { isDaemon = true }
        }
        executor.execute {
            runCatching { loadFromDisk() }
                .onFailure { Log.w(TAG, "spriterobe load failed: ${it.message}") }
            // Set even after a failure, so a failed load is never retried; isReady tells an empty
            // result apart.
            loaded = true
            revision.incrementAndGet()
        }
        // Shutting down after queuing lets the single task finish, then lets the thread end.
        executor.shutdown()
    }

    fun revision(): Int = revision.get()
    val isReady: Boolean get() = loaded && byViewId.isNotEmpty()

    /** Texture base name for a robe view id, or null when unknown or empty. */
    fun stem(viewId: Int): String? {
        // Non-positive ids return before the lookup and do not start a load.
        if (viewId <= 0) return null
        ensureLoaded()
        return byViewId[viewId]?.takeIf { it.isNotEmpty() }
    }

    private fun loadFromDisk() {
        val idLub = dataStore.ensureFile("$DATAINFO/spriterobeid.lub")
        val nameLub = dataStore.ensureFile("$DATAINFO/spriterobename.lub")
        if (idLub == null || nameLub == null) {
            Log.w(TAG, "robe tables missing (id=${idLub != null} name=${nameLub != null} err=${dataStore.lastError})")
            return
        }
        // Ids are parsed first because name entries refer to ROBE_ identifiers that must be turned
        // into numbers.
        val ids = parseRobeIds(idLub.cp949())
        val names = parseRobeNames(nameLub.cp949(), ids)
        byViewId.clear()
        byViewId.putAll(names)
        Log.i(TAG, "loaded ${names.size} robe name entries from ${nameLub.absolutePath}")
    }

    companion object {
        private const val TAG = "RobeName"
        private const val DATAINFO = "luafiles514/lua files/datainfo"

        private fun File.cp949(): String = readBytes().toString(RoReader.CP949)

        internal fun parseRobeIds(text: String): Map<String, Int> {
            val block = Regex("SPRITE_ROBE_IDs\\s*=\\s*\\{").find(text) ?: return emptyMap()
            // The index of the matched '{', so brace matching starts at that brace.
            val openBrace = block.range.last
            val end = findMatchingBrace(text, openBrace) ?: return emptyMap()
            val body = text.substring(openBrace + 1, end)
            // For example, "ROBE_WINGS = 1" gives ROBE_WINGS → 1. If an identifier repeats,
            // associate keeps the last value.
            val entry = Regex("(ROBE_\\w+)\\s*=\\s*(\\d+)")
            return entry.findAll(body).associate { m ->
                m.groupValues[1] to m.groupValues[2].toInt()
            }
        }

        /** Entries from the non-English table override those from RobeNameTable_Eng. */
        internal fun parseRobeNames(text: String, ids: Map<String, Int>): Map<Int, String> {
            val eng = parseNamedTable(text, "RobeNameTable_Eng\\s*=\\s*\\{", ids)
            // The lookahead stops this from matching RobeNameTable_Eng. Only the first matching
            // head is used.
            val kor = parseNamedTable(text, "RobeNameTable(?!_Eng)\\s*=\\s*\\{", ids)
            val out = HashMap<Int, String>(eng.size + kor.size)
            out.putAll(eng)
            out.putAll(kor)
            return out
        }

        private fun parseNamedTable(
            text: String,
            headRegex: String,
            ids: Map<String, Int>,
        ): Map<Int, String> {
            val head = Regex(headRegex).find(text) ?: return emptyMap()
            val open = head.range.last
            val close = findMatchingBrace(text, open) ?: return emptyMap()
            val body = text.substring(open + 1, close)
            val out = HashMap<Int, String>()
            // Captures the identifier after SPRITE_ROBE_IDs. and the quoted string, letting
            // backslash escapes appear inside it.
            val entry = Regex(
                """\[SPRITE_ROBE_IDs\.(\w+)\]\s*=\s*"((?:\\.|[^"\\])*)"""",
            )
            entry.findAll(body).forEach { m ->
                val viewId = ids[m.groupValues[1]] ?: return@forEach
                // Within one table, the first entry for a view id wins.
                if (out.containsKey(viewId)) return@forEach
                // Only \" and \\ are unescaped. Other escape sequences stay as written.
                val name = m.groupValues[2].replace("\\\"", "\"").replace("\\\\", "\\")
                if (name.isNotEmpty()) out[viewId] = name
            }
            return out
        }

        /**
         * Counts every brace from open onward. For "{a={}}" the depth goes 1, 2, 1, 0 and the last
         * index is returned. Returns null if depth never returns to zero.
         */
        private fun findMatchingBrace(text: String, open: Int): Int? {
            var depth = 0
            var i = open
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
    }
}
