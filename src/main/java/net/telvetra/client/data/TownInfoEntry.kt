/*
 * Holds one parsed Towninfo row: name, position and TYPE code.
 */
package net.telvetra.client.data

data class TownInfoEntry(
    val name: String,
    val x: Int,
    val y: Int,
    val type: Int,
)
