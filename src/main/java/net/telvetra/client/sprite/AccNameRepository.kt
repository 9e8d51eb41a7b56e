/*
 * Builds a lookup from accessory view id to sprite stem by reading two Lua tables through the data
 * store, decoded as CP949. The first call to ensureLoaded starts a one-off daemon thread, and stem
 * calls it, so stem returns null until that thread has filled the map. The revision counter goes
 * up once loading ends, whether or not it succeeded. Parsing runs in two passes: names to ids from
 * the ids table, then quoted stems keyed by those names.
 */
package net.telvetra.client.sprite

import android.util.Log

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.world.RoReader

/**
 * Reverse lookup: accessory viewId → accname.lub sprite stem, built from the datainfo
 * accessoryid.lub and accname.lub tables. Loaded once on a background thread.
 */
class AccNameRepository(
    private val dataStore: RemoteDataStore,
) {
    /**
     * Written only by loadFromDisk on the loader thread, while stem reads it from any thread.
     */
    private val byViewId = ConcurrentHashMap<Int, String>()
    private val loadStarted = AtomicBoolean(false)
    private val loaded = AtomicBoolean(false)

    // Bumped once loading has finished so callers can re-resolve stems.
    private val revision = AtomicInteger(0)

    fun ensureLoaded() {
        if (loaded.get()) return
        // Only the caller that wins this compare-and-set starts the loader; later callers return
        // at once, even while loading is still running.
        if (!loadStarted.compareAndSet(false, true)) return
        val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "acc-name").apply { isDaemon = true } }
        executor.execute {
            runCatching { loadFromDisk() }.onFailure { Log.w(TAG, "accname load failed: ${it.message}") }
            // Set even after a failure, so a load is never retried; isReady tells an empty result
            // apart.
            loaded.set(true)
            revision.incrementAndGet()
        }
        // Shutdown still lets the queued task run, and the thread ends after it.
        executor.shutdown()
    }

    /** Monotonic; changes once the table has finished loading. */
    fun revision(): Int = revision.get()

    fun isReady(): Boolean = loaded.get() && byViewId.isNotEmpty()

    /** Accname sprite stem, or null if viewId unknown / not yet loaded. */
    fun stem(viewId: Int): String? {
        // Zero and negative ids return null without starting a load.
        if (viewId <= 0) return null
        ensureLoaded()
        return byViewId[viewId]?.takeIf { it.isNotEmpty() }
    }

    private fun loadFromDisk() {
        val idLub = dataStore.ensureFile("$DATAINFO/accessoryid.lub")
        val nameLub = dataStore.ensureFile("$DATAINFO/accname.lub")
        // Either file missing leaves the map empty.
        if (idLub == null || nameLub == null) {
            Log.w(TAG, "accessory tables missing (id=${idLub != null} name=${nameLub != null} err=${dataStore.lastError})")
            return
        }
        val idByName = parseAccessoryIds(readCp949(idLub))
        val parsed = parseAccNames(readCp949(nameLub), idByName)
        byViewId.clear()
        byViewId.putAll(parsed)
        Log.i(TAG, "loaded ${parsed.size} accname entries from ${nameLub.absolutePath}")
    }

    companion object {
        private const val TAG = "AccName"
        private const val DATAINFO = "luafiles514/lua files/datainfo"
        private fun readCp949(f: File): String = String(f.readBytes(), RoReader.CP949)

        /** `ACCESSORY_XXX = id` listing inside `ACCESSORY_IDs = { ... }`. */
        internal fun parseAccessoryIds(text: String): Map<String, Int> {
            val open = Regex("ACCESSORY_IDs\\s*=\\s*\\{").find(text) ?: return emptyMap()
            // open.range.last is the index of the opening brace, so the brace count starts at
            // depth one there.
            val closeIdx = findMatchingBrace(text, open.range.last) ?: return emptyMap()
            val body = text.substring(open.range.last + 1, closeIdx)
            val out = HashMap<String, Int>()
            Regex("(ACCESSORY_\\w+)\\s*=\\s*(\\d+)").findAll(body).forEach { m ->
                out[m.groupValues[1]] = m.groupValues[2].toInt()
            }
            return out
        }

        /** `[ACCESSORY_IDs.NAME] = "stem"` rows, first stem per viewId wins. */
        internal fun parseAccNames(text: String, ids: Map<String, Int>): Map<Int, String> {
            val out = HashMap<Int, String>()
            Regex("""\[ACCESSORY_IDs\.(\w+)\]\s*=\s*"((?:\\.|[^"\\])*)"""").findAll(text).forEach { m ->
                val viewId = ids[m.groupValues[1]] ?: return@forEach
                // A later row for the same view id is skipped.
                if (out.containsKey(viewId)) return@forEach
                val stem = m.groupValues[2].replace("\\\"", "\"").replace("\\\\", "\\")
                if (stem.isNotEmpty()) out[viewId] = stem
            }
            return out
        }

        /**
         * Returns null if the depth never comes back to zero before the text ends.
         */
        private fun findMatchingBrace(text: String, openIdx: Int): Int? {
            var depth = 0
            for (i in openIdx until text.length) {
                when (text[i]) {
                    '{' -> depth++
                    '}' -> { depth--; if (depth == 0) return i }
                }
            }
            return null
        }
    }
}
