/*
 * Reduces a look id or item id to a WeaponType constant, which the sound table and isBow use. The
 * id first goes through WeaponItemTable.resolveView, and the result is tested in order: values at
 * or below zero, values below MAX, the expansion table, the gun sets, fixed exceptions, then
 * ascending id bands.
 */
package net.telvetra.client.sprite

/**
 * 무기 표현 id / item id → 무기 타입([WeaponType]) 환원.
 */
object WeaponView {

    /**
     * These sets are checked only when the expansion table returns null; otherwise ids this large
     * would end as NONE.
     */
    private val GUN_GATLING: Set<Int> = setOf(13157, 13158, 13159, 13172, 13177)
    private val GUN_SHOTGUN: Set<Int> = setOf(13154, 13155, 13156, 13167, 13168, 13169, 13173, 13178)
    private val GUN_GRANADE: Set<Int> = setOf(13160, 13161, 13162, 13174, 13179)

    /**
     * 표현 id / item id → 무기 타입.
     *
     * MAX 미만은 그대로 타입, 그 이상은 확장 테이블·총 목록·item id 범위 규칙 순으로 판정한다.
     */
    fun viewType(lookOrItemId: Int): Int {
        val basicId = WeaponItemTable.resolveView(lookOrItemId)
        if (basicId <= 0) return WeaponType.NONE

        // Values 1 to 30 already are type constants and are returned as they are.
        if (basicId < WeaponType.MAX) return basicId

        WeaponExpansionTable.baseType(basicId)?.let { return it }

        if (basicId in GUN_GATLING) return WeaponType.GUN_GATLING
        if (basicId in GUN_SHOTGUN) return WeaponType.GUN_SHOTGUN
        if (basicId in GUN_GRANADE) return WeaponType.GUN_GRANADE

        if (basicId < 1100) return WeaponType.NONE

        // 범위 규칙의 예외 구간
        if (basicId in 1116 until 1119) return WeaponType.TWOHANDSWORD
        // Exceptions run before the bands: 1599 would be BOOK under the below-1600 band, but
        // returns MACE here.
        if (basicId in 1314 until 1316) return WeaponType.TWOHANDAXE
        if (basicId in 1410 until 1413) return WeaponType.TWOHANDSPEAR
        if (basicId in 1472 until 1474) return WeaponType.ROD
        if (basicId == 1599) return WeaponType.MACE

        // The first band whose bound exceeds the id wins: 1460 returns TWOHANDSPEAR.
        if (basicId < 1150) return WeaponType.SWORD
        if (basicId < 1200) return WeaponType.TWOHANDSWORD
        if (basicId < 1250) return WeaponType.SHORTSWORD
        if (basicId < 1300) return WeaponType.KATAR
        if (basicId < 1350) return WeaponType.AXE
        if (basicId < 1400) return WeaponType.TWOHANDAXE
        if (basicId < 1450) return WeaponType.SPEAR
        if (basicId < 1500) return WeaponType.TWOHANDSPEAR
        if (basicId < 1550) return WeaponType.MACE
        if (basicId < 1600) return WeaponType.BOOK
        if (basicId < 1700) return WeaponType.ROD
        if (basicId < 1750) return WeaponType.BOW
        // Ids in 1750 to 1799 and 1850 to 1899 count as unarmed.
        if (basicId < 1800) return WeaponType.NONE
        if (basicId < 1850) return WeaponType.KNUKLE
        if (basicId < 1900) return WeaponType.NONE
        if (basicId < 1950) return WeaponType.INSTRUMENT
        if (basicId < 2000) return WeaponType.WHIP
        return WeaponType.NONE
    }

    /** 활(BOW) 계열 여부. */
    fun isBow(lookOrItemId: Int): Boolean = viewType(lookOrItemId) == WeaponType.BOW

}
