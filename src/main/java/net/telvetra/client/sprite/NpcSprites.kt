package net.telvetra.client.sprite

/**
 * Sprite paths and kinds of NPC and monster job ids. Monsters (1001..3999, 20000 and up) live under
 * `sprite/몬스터/`, everything else under `sprite/npc/`; the stem comes from [JobViewTable].
 */
object NpcSprites {
    /** The warp portal NPC: drawn as the warp effect, not as a sprite. */
    private const val JT_WARPNPC = 45

    /** NPCs without a sprite that still take clicks (their shadow size is 0 in [ShadowTable]). */
    private val HIDDEN_CLICKABLE = setOf(111, 139)

    /** True for ids in the monster ranges. */
    private fun isMonster(jobId: Int): Boolean = jobId in 1001..3999 || jobId >= 20000

    private fun basePath(jobId: Int): String? {
        val stem = JobViewTable.stem(jobId) ?: return null
        val folder = if (isMonster(jobId)) "몬스터" else "npc"
        return "sprite/$folder/$stem"
    }

    /** `.spr` path (relative to the data root) of [jobId], or null when its stem is unknown. */
    fun sprPath(jobId: Int): String? = basePath(jobId)?.let { "$it.spr" }

    /** `.act` path (relative to the data root) of [jobId], or null when its stem is unknown. */
    fun actPath(jobId: Int): String? = basePath(jobId)?.let { "$it.act" }

    /** True for the warp portal. */
    fun isWarp(jobId: Int): Boolean = jobId == JT_WARPNPC

    /** True for sprite-less NPCs that are picked through a marker instead of a sprite. */
    fun isHiddenClickable(jobId: Int): Boolean = jobId in HIDDEN_CLICKABLE
}
