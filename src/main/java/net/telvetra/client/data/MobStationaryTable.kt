package net.telvetra.client.data

import net.telvetra.client.sprite.JobViewTable

/**
 * JobIds of mobs rendered rooted in place.
 *
 * [contains] also matches any job whose sprite stem contains "mushroom" or "_plant",
 * or ends with "plant", plus any id listed here.
 */
object MobStationaryTable {
    private val IDS = setOf(
        1008,
        1020,
        1047,
        1048,
        1068,
        1078,
        1079,
        1080,
        1081,
        1082,
        1083,
        1084,
        1085,
        1097,
        1118,
        1142,
        1182,
        1185,
        1274,
        1277,
        1368,
        1511,
    )

    fun contains(jobId: Int): Boolean {
        if (jobId in IDS) return true
        val stem = JobViewTable.stem(jobId)?.lowercase() ?: return false
        return stem.contains("mushroom") ||
            stem.endsWith("plant") ||
            stem.contains("_plant")
    }
}
