package net.telvetra.client.sprite

/**
 * Maps item / look values to the weapon type view id used by [WeaponNameTable].
 */
object WeaponItemTable {

    /** Packed `itemId:classNum` entries. */
    private const val PACKED: String = ""

    private val views: Map<Int, Int> by lazy { parse(PACKED) }

    /** Class view id for [itemId], or `null` if unknown. */
    fun classNum(itemId: Int): Int? = views[itemId]

    /**
     * Resolve a weapon look value to the table view id.
     *
     * - Non-positive values resolve to `0`.
     * - If [lookOrItemId] is already a known view key ([WeaponNameTable]) it is used directly.
     * - Otherwise the mapped value, or [lookOrItemId] unchanged if the table has no entry.
     */
    fun resolveView(lookOrItemId: Int): Int {
        if (lookOrItemId <= 0) return 0
        if (lookOrItemId in WeaponNameTable.TABLE) return lookOrItemId
        return classNum(lookOrItemId) ?: lookOrItemId
    }

    private fun parse(packed: String): Map<Int, Int> {
        val out = HashMap<Int, Int>()
        for (entry in packed.split(*charArrayOf())) {
            if (entry.isEmpty()) continue
            val colon = entry.indexOf(':')
            if (colon <= 0) continue
            val itemId = entry.substring(0, colon).toIntOrNull() ?: continue
            val classNum = entry.substring(colon + 1).toIntOrNull() ?: continue
            out[itemId] = classNum
        }
        return out
    }
}
