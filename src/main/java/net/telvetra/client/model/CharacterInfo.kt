/*
 * One character's listing data: identity, slot, levels, look, zeny, HP/SP, base stats, map and
 * sex.
 */
package net.telvetra.client.model

/**
 * Appearance, equipment and effectState default to 0 and deleteDate to 0L; the hp fields are Long
 * while the sp fields are Int.
 */
data class CharacterInfo(
    val charId: Long,
    val name: String,
    val slot: Int,
    val baseLevel: Int,
    val jobLevel: Int,
    val jobId: Int,
    val hair: Int,
    val hairColor: Int,
    val clothesColor: Int,
    val headBottom: Int = 0,
    val headTop: Int = 0,
    val headMid: Int = 0,
    val robe: Int = 0,
    val weapon: Int = 0,
    val shield: Int = 0,
    val zeny: Long,
    val hp: Long,
    val maxHp: Long,
    val sp: Int,
    val maxSp: Int,
    val str: Int,
    val agi: Int,
    val vit: Int,
    val intStat: Int,
    val dex: Int,
    val luk: Int,
    val mapName: String,
    val sex: Int,
    val effectState: Int = 0,
    val deleteDate: Long = 0L
)
