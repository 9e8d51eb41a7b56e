package net.telvetra.client.sprite

/**
 * Maps view ids to their **base** weapon type.
 *
 * Each entry of the packed table is `"viewId:baseType"`.
 */
object WeaponExpansionTable {

    /** Packed `viewId:baseType` entries. */
    private const val PACKED: String = ""

    // viewId → baseType
    private val base: Map<Int, Int> by lazy { parse(PACKED) }

    /**
     * Base weapon type for [viewId], or `null` if no mapping is known.
     */
    fun baseType(viewId: Int): Int? = base[viewId]

    private fun parse(packed: String): Map<Int, Int> {
        val out = HashMap<Int, Int>()
        for (entry in packed.split(*charArrayOf())) {
            if (entry.isEmpty()) continue
            val colon = entry.indexOf(':')
            if (colon <= 0) continue
            val viewId = entry.substring(0, colon).toIntOrNull() ?: continue
            val baseType = entry.substring(colon + 1).toIntOrNull() ?: continue
            out[viewId] = baseType
        }
        return out
    }
}
