/*
 * Lazily loads Towninfo.lub once from the remote data store and serves its markers by map id.
 * ensureLoaded uses double-checked locking: the AtomicBoolean short-circuits after success, and
 * the lock serialises loading. byMap is assigned before loaded is set, so a reader that sees true
 * also sees the table. Failures leave loaded false so that later calls retry, and forceReload
 * resets this state.
 */
package net.telvetra.client.data

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import net.telvetra.client.world.RoReader

/**
 * Towninfo banner markers, indexed by map id (e.g. "gef_fild07").
 */
class TownInfoRepository(private val dataStore: RemoteDataStore) {
    private val loaded = AtomicBoolean(false)
    @Volatile
    private var byMap: Map<String, List<TownInfoEntry>> = emptyMap()

    fun ensureLoaded() {
        if (loaded.get()) return
        synchronized(this) {
            if (loaded.get()) return
            // A `return` inside the inline runCatching exits ensureLoaded itself, which releases
            // the lock with loaded still false.
            runCatching {
                MissingResourceTracker.clearPath("System/Towninfo.lub")
                MissingResourceTracker.clearPath("System/towninfo.lub")
                val text = readTownInfoText()
                if (text.isNullOrBlank()) {
                    Log.w(TAG, "Towninfo.lub missing (${dataStore.lastError}) — will retry")
                    return
                }
                byMap = TownInfoLuaParser.parse(text)
                // A parse that produces zero maps still counts as loaded and is not retried until
                // forceReload.
                loaded.set(true)
                val mapCount = byMap.size
                val markerCount = byMap.values.sumOf { it.size }
                Log.i(TAG, "Towninfo loaded maps=$mapCount markers=$markerCount")
                if (mapCount == 0) {
                    Log.w(TAG, "Towninfo.lub parsed 0 maps")
                }
            }.onFailure { err ->
                Log.w(TAG, "Towninfo load failed", err)
            }
        }
    }

    fun forceReload() {
        synchronized(this) {
            byMap = emptyMap()
            loaded.set(false)
        }
        MissingResourceTracker.clearPath("System/Towninfo.lub")
        MissingResourceTracker.clearPath("System/towninfo.lub")
    }

    fun isReady(): Boolean = loaded.get()

    fun get(mapName: String): List<TownInfoEntry> {
        ensureLoaded()
        // `gef_fild07.gat` becomes gef_fild07. Text after a NUL is cut and the case is folded to
        // match the parser's keys. Because get triggers a load, the first call may block.
        val id = mapName.substringBeforeLast('.').substringBefore('\u0000').trim().lowercase()
        if (id.isEmpty()) return emptyList()
        return byMap[id].orEmpty()
    }

    private fun readTownInfoText(): String? {
        // Candidates are tried in order: Towninfo.lub and then towninfo.lub through ensureSystem,
        // then the SystemEN path through ensureFile.
        val file = dataStore.ensureSystem("Towninfo.lub")
            ?: dataStore.ensureSystem("towninfo.lub")
            ?: dataStore.ensureFile("SystemEN/Towninfo.lub")
        if (file == null) {
            Log.w(TAG, "Towninfo.lub missing (${dataStore.lastError})")
            return null
        }
        Log.i(TAG, "Towninfo from ${file.absolutePath} (${file.length()} bytes)")
        val bytes = file.readBytes()
        val utf8 = String(bytes, Charsets.UTF_8)
        // The table name serves as the check that UTF-8 decoding produced the expected content.
        if (utf8.contains("mapNPCInfoTable")) return utf8
        // Fall back to CP949 / EUC-KR decoding.
        return String(bytes, RoReader.CP949)
    }

    companion object {
        private const val TAG = "TownInfo"
    }
}
