package net.telvetra.client.sprite

/**
 * 무기 타입 상수.
 *
 * 표현 id·item id 둘 다 최종적으로 이 값으로 환원된다([WeaponView.viewType]).
 */
object WeaponType {
    /**
     * viewType returns NONE for ids of 0 or below and for unmatched ids. Sound lookup treats NONE
     * as bare hands.
     */
    const val NONE              = 0

    // 단일 무기
    const val SHORTSWORD        = 1   // 단검
    const val SWORD             = 2
    const val TWOHANDSWORD      = 3
    const val SPEAR             = 4   // 창
    const val TWOHANDSPEAR      = 5
    const val AXE               = 6   // 도끼
    const val TWOHANDAXE        = 7
    const val MACE              = 8   // 메이스
    const val TWOHANDMACE       = 9
    const val ROD               = 10
    const val BOW               = 11
    const val KNUKLE            = 12
    const val INSTRUMENT        = 13  // 악기
    const val WHIP              = 14  // 채찍
    const val BOOK              = 15  // 책
    const val KATAR             = 16  // 카타르
    const val GUN_HANDGUN       = 17  // 권총
    const val GUN_RIFLE         = 18
    const val GUN_GATLING       = 19
    const val GUN_SHOTGUN       = 20
    const val GUN_GRANADE       = 21
    const val SYURIKEN          = 22  // 수리검
    const val TWOHANDROD        = 23  // 양손 롯드

    // 복합 무기
    const val SHORTSWORD_SHORTSWORD = 25 // 단검 + 단검
    const val SWORD_SWORD           = 26 // 검 + 검
    const val AXE_AXE               = 27 // 도끼 + 도끼
    const val SHORTSWORD_SWORD      = 28 // 단검 + 검
    const val SHORTSWORD_AXE        = 29 // 단검 + 도끼
    const val SWORD_AXE             = 30 // 검 + 도끼

    /**
     * MAX is one past the last combined type. viewType passes any positive id below it through
     * unchanged, including the undefined 24.
     */
    const val MAX               = 31
}
