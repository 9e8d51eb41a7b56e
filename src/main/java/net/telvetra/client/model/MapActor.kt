/*
 * Holds one map actor's position, movement target and timing, appearance, status flags, guild and
 * party labels, and vitals as one immutable value. Its accessors and toAvatarCharacter derive
 * mount, cart and display data from effectState.
 */
package net.telvetra.client.model

import net.telvetra.client.sprite.MountTable

/**
 * Instances are immutable, so any update means building a new value, for example with copy. toX
 * and toY default to null. hp, maxHp, sp and maxSp default to -1.
 */
data class MapActor(
    val id: Long,
    val objectType: Int,
    val jobId: Int,
    val name: String,
    val sex: Int,
    val x: Int,
    val y: Int,
    val dir: Int,
    val speed: Int,
    val attackSpeed: Int = 300,
    val toX: Int? = null,
    val toY: Int? = null,
    val moveStartMs: Long = 0,
    val isFastMoving: Boolean = false,
    val fastMoveTrail: Boolean = false,
    val preserveDirection: Boolean = false,
    val removeAtMs: Long = 0,
    val dying: Boolean = false,
    val action: Int = 0,
    val hair: Int = 1,
    val hairColor: Int = 0,
    val clothesColor: Int = 0,
    val headBottom: Int = 0,
    val headMid: Int = 0,
    val headTop: Int = 0,
    val robe: Int = 0,
    val headDir: Int = 0,
    val weapon: Int = 0,
    val shield: Int = 0,
    val effectState: Int = 0,
    val bodyState: Int = 0,
    val healthState: Int = 0,
    val clevel: Int = 1,
    val energyCoat: Boolean = false,
    val quicken: Boolean = false,
    val fury: Boolean = false,
    val bladeStop: Boolean = false,
    val marionette: Boolean = false,
    val performing: Boolean = false,
    val raiseHandCast: Boolean = false,
    val attackEndIdle: Boolean = false,
    val isGuard: Boolean = false,
    val cartType: Int = 0,
    val guildId: Long = 0,
    val emblemVer: Int = 0,
    val partyName: String = "",
    val guildName: String = "",
    val guildRank: String = "",
    val hp: Long = -1,
    val maxHp: Long = -1,
    val sp: Long = -1,
    val maxSp: Long = -1,
) {
    /**
     * Builds a CharacterInfo for drawing. A blank name becomes "player", and the job goes through
     * MountTable.displayJob with effectState. Hair and all four vitals are raised to at least 1,
     * so a default hp of -1 gives 1. Every stat is set to 1 and mapName to empty.
     */
    fun toAvatarCharacter(): CharacterInfo = CharacterInfo(
        charId = id,
        name = name.ifBlank { "player" },
        0,
        1,
        1,
        jobId = MountTable.displayJob(jobId, effectState),
        hair = hair.coerceAtLeast(1),
        hairColor = hairColor,
        clothesColor = clothesColor,
        headBottom = headBottom,
        headTop = headTop,
        headMid = headMid,
        robe = robe,
        weapon = weapon,
        shield = shield,
        0L,
        hp = hp.coerceAtLeast(1),
        maxHp = maxHp.coerceAtLeast(1),
        sp = sp.coerceAtLeast(1).toInt(),
        maxSp = maxSp.coerceAtLeast(1).toInt(),
        str = 1, agi = 1, vit = 1, intStat = 1, dex = 1, luk = 1,
        mapName = "",
        sex = sex,
        effectState = effectState,
    )

    /**
     * Read from effectState on every access, so the result follows any copy that changes
     * effectState.
     */
    val hasFalcon: Boolean get() = EffectState.hasFalcon(effectState)
    val hasRiding: Boolean get() = EffectState.hasRiding(effectState)
    /**
     * A positive cartType takes priority. For example, cartType 3 gives 3, while a cartType of 0
     * or below falls back to the cart number held in effectState.
     */
    val cartNum: Int get() = if (cartType > 0) cartType else EffectState.cartNum(effectState)
}
