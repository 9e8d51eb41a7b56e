package net.telvetra.client.sprite

import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.world.RoReader

/**
 * NPC and monster sprites: reads the job stem tables (`npcidentity.lub` + `jobname.lub` into
 * [JobViewTable]), fetches the SPR/ACT that [NpcSprites] names through [RemoteDataStore.ensureFile] and
 * renders them with [AvatarRenderer]. Every call blocks on file fetches: call it off the main thread.
 */
class NpcSpriteRepository(private val dataStore: RemoteDataStore) {

    private val tablesRead = AtomicBoolean(false)

    /** Timing of [jobId]'s [action] facing [dir]; null when its ACT is missing or unreadable. */
    fun actionInfo(jobId: Int, action: Int, dir: Int): AvatarRepository.ActionInfo? {
        readTablesOnce()
        val file = dataStore.ensureFile(NpcSprites.actPath(jobId) ?: return null) ?: return null
        val act = runCatching { ActFile.load(file) }.getOrElse {
            Log.w(TAG, "act unreadable for job $jobId: ${it.message}")
            return null
        }
        val count = act.frameCount(action, dir).coerceAtLeast(1)
        val events = IntArray(count) { act.frame(action, dir, it)?.eventId ?: -1 }
        return AvatarRepository.ActionInfo(act.delayMs(action, dir), events, act.sounds, count)
    }

    /**
     * Every frame of [jobId]'s [action] facing [dir], anchored at the sprite's foot, scaled to fit [maxSize]
     * when it is positive; null when the job has no known sprite or its files are missing.
     */
    fun animationStrip(jobId: Int, action: Int, dir: Int, maxSize: Int): AvatarRenderer.ActionStrip? {
        readTablesOnce()
        val spr = NpcSprites.sprPath(jobId) ?: return null
        val act = NpcSprites.actPath(jobId) ?: return null
        if (dataStore.ensureFile(spr) == null || dataStore.ensureFile(act) == null) return null
        return synchronized(AvatarRenderer) {
            AvatarRenderer.renderNpcActionStrip(dataStore.cacheRoot(), jobId, action, dir, maxSize)
        }
    }

    /** Reads the stem tables into [JobViewTable] on first use, again on later calls until a read succeeds. */
    private fun readTablesOnce() {
        if (tablesRead.get()) return
        synchronized(tablesRead) {
            if (tablesRead.get()) return
            runCatching { readTables() }.onFailure { Log.w(TAG, "job tables failed: ${it.message}") }
        }
    }

    private fun readTables() {
        val ids = dataStore.ensureFile("$DATAINFO/npcidentity.lub")
        val names = dataStore.ensureFile("$DATAINFO/jobname.lub")
        if (ids == null || names == null) {
            Log.w(TAG, "job tables missing (ids=${ids != null} names=${names != null} err=${dataStore.lastError})")
            return
        }
        val stems = parseJobNames(readCp949(names), parseIdentities(readCp949(ids)))
        if (stems.isNotEmpty()) JobViewTable.install(stems)
        tablesRead.set(true)
    }

    companion object {
        private const val TAG = "NpcSprites"
        private const val DATAINFO = "luafiles514/lua files/datainfo"

        private fun readCp949(f: File): String = String(f.readBytes(), RoReader.CP949)

        /** `JT_NAME = id` rows of `npcidentity.lub`. */
        internal fun parseIdentities(text: String): Map<String, Int> =
            Regex("""\b(JT_\w+)\s*=\s*(\d+)""").findAll(text)
                .associate { it.groupValues[1] to it.groupValues[2].toInt() }

        /** `[jobtbl.JT_NAME] = "STEM"` rows of `jobname.lub`, keyed by the ids of [ids]; first row wins. */
        internal fun parseJobNames(text: String, ids: Map<String, Int>): Map<Int, String> {
            val out = HashMap<Int, String>()
            Regex("""\[\s*jobtbl\.(JT_\w+)\s*]\s*=\s*"([^"]*)"""").findAll(text).forEach { m ->
                val id = ids[m.groupValues[1]] ?: return@forEach
                val stem = m.groupValues[2]
                if (stem.isNotEmpty()) out.putIfAbsent(id, stem)
            }
            return out
        }
    }
}
