/*
 * One search hit of NPC, MOB or MAP type; coordinates may be null.
 */
package net.telvetra.client.data

data class NaviSearchResult(
    val type: Type,
    val id: Long,
    val classId: Int,
    val name: String,
    val mapName: String,
    val x: Int?,
    val y: Int?,
) {
    enum class Type { NPC, MOB, MAP }
}
