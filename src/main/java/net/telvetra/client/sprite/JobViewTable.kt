package net.telvetra.client.sprite

import android.util.Log

/**
 * NPC / monster job id → sprite stem (the file name under `sprite/npc/` or `sprite/몬스터/` without its
 * extension). The data's `npcidentity.lub` + `jobname.lub` pair, once [NpcSpriteRepository] has read it,
 * comes first; a few built-in stems cover the rest.
 */
object JobViewTable {
    private const val TAG = "JobViewTable"

    /** Stems always known, also before the data tables are read. */
    private val BUILT_IN: Map<Int, String> = mapOf(
        1002 to "poring",
        1007 to "fabre",
        1031 to "poporing",
        1113 to "drops",
    )

    /** Stems read from the data, replaced as a whole by [install]. */
    @Volatile
    private var loaded: Map<Int, String> = emptyMap()

    /** Lower-case sprite stem for [jobId], or null when neither the data nor the built-in table names it. */
    fun stem(jobId: Int): String? =
        loaded[jobId]?.takeIf { it.isNotEmpty() } ?: BUILT_IN[jobId]

    /** Replaces the data-read stems; stems are stored lower-case, the way the sprite files are named. */
    internal fun install(stems: Map<Int, String>) {
        loaded = stems.mapValues { it.value.lowercase() }
        Log.i(TAG, "installed ${stems.size} job stems")
    }
}
