package net.telvetra.client.world

/**
 * This static table maps weather maps to a Sky Color and Cloud Color.
 *
 * Maps not listed yield null from [forMap].
 */
object WeatherSky {

    data class Entry(
        /** Sky colour of the map. */
        val skyColor: FloatArray,
        /** Cloud colour of the map. */
        val cloudColor: FloatArray,
    )

    /**
     * Each call builds fresh arrays, so no two maps share the same colour instances.
     */
    private fun blue() = Entry(
        floatArrayOf(0.40f, 0.60f, 0.80f, 1f),
        floatArrayOf(1f, 1f, 1f),
    )

    // <map>.rsw -> Entry.
    private val table: Map<String, Entry> = mapOf(
        "airplane.rsw" to blue(),
        "airplane_01.rsw" to blue(),
        "gonryun.rsw" to blue(),
        "gon_dun02.rsw" to blue(),
        "himinn.rsw" to blue(),
        "ra_temsky.rsw" to blue(),
        "rwc01.rsw" to blue(),
        "sch_gld.rsw" to blue(),
        "valkyrie.rsw" to blue(),
        "yuno.rsw" to blue(),


        "5@tower.rsw" to Entry(
            floatArrayOf(0.20f, 0.00f, 0.20f, 1f),
            floatArrayOf(1.00f, 0.70f, 0.70f),
        ),
        "thana_boss.rsw" to Entry(
            floatArrayOf(0.88f, 0.83f, 0.76f, 1f),
            floatArrayOf(0.37f, 0.00f, 0.00f),
        ),
    )

    fun forMap(mapName: String): Entry? {
        /**
         * Drops the extension, anything after a NUL, and surrounding spaces. For example,
         * "yuno.gat" becomes "yuno" and is looked up as "yuno.rsw".
         */
        val base = mapName.substringBefore('\u0000').substringBeforeLast('.').trim()
        if (base.isEmpty()) return null
        /**
         * The second lookup matches a doubled extension such as "yuno.rsw.gat", whose base is
         * already "yuno.rsw".
         */
        return table["$base.rsw"] ?: table[base]
    }

    /** Opaque black. */
    val BLACK: FloatArray = floatArrayOf(0f, 0f, 0f, 1f)
}
