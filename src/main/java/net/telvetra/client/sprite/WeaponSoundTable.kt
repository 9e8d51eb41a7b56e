package net.telvetra.client.sprite

import kotlin.random.Random

/**
 * 무기별 타격음 파일명 매핑.
 */
object WeaponSoundTable {

    /** 맨손 타격음 후보. 재생 시 무작위로 하나를 고른다. */
    private val FIST_HITS = arrayOf("_hit_fist1.wav", "_hit_fist2.wav", "_hit_fist3.wav", "_hit_fist4.wav")

    /**
     * 무기 타격 순간에 재생할 사운드 파일명.
     *
     * [lookOrItemId] = 표현 id 또는 item id → view type 으로 환원 후 매핑. 맨손은 null.
     */
    fun resolveAtkSound(lookOrItemId: Int): String? {
        val viewType = WeaponView.viewType(lookOrItemId)
        // Only NONE yields null, which pcImpactSound turns into a random fist sound. Every type
        // not listed falls to else and plays the mace hit. That includes MACE, KNUKLE, the guns,
        // INSTRUMENT, WHIP, BOOK, KATAR and the combined types 25–30.
        return when (viewType) {
            WeaponType.NONE -> null
            WeaponType.SHORTSWORD, WeaponType.SWORD, WeaponType.TWOHANDSWORD -> "_hit_sword.wav"
            WeaponType.SPEAR, WeaponType.TWOHANDSPEAR -> "_hit_spear.wav"
            WeaponType.AXE, WeaponType.TWOHANDAXE -> "_hit_axe.wav"
            WeaponType.TWOHANDMACE -> "_hit_mace.wav"
            WeaponType.ROD, WeaponType.TWOHANDROD -> "_hit_rod.wav"
            WeaponType.BOW -> "_hit_arrow.wav"
            else -> "_hit_mace.wav"   // 너클(knuckle)도 _hit_mace 로 귀결
        }
    }

    /**
     * 임팩트 음 — 무기면 무기 타격음, 맨손이면 맨손 타격음 후보 중 하나.
     */
    fun pcImpactSound(lookOrItemId: Int): String =
        resolveAtkSound(lookOrItemId) ?: bareHandHitSound()

    /** 맨손 공격 스윙음. */
    fun bareHandSwingSound(): String = "attack_fist.wav"

    /** 맨손 타격음 — [FIST_HITS] 에서 [random] 으로 하나를 고른다. */
    fun bareHandHitSound(random: Random = Random): String =
        FIST_HITS[random.nextInt(FIST_HITS.size)]

    /**
     * 무기 미착용(맨손) 판정 — view type 이 NONE 인 경우.
     */
    fun isUnarmed(lookOrItemId: Int): Boolean = WeaponView.viewType(lookOrItemId) == WeaponType.NONE

    /**
     * 맨손 공격 SFX 트리거 프레임 — 공격 모션의 2/5 지점(마지막 프레임을 넘지 않음).
     * @param frameCount 공격 모션 프레임 수. 0 이하면 0.
     */
    fun bareHandSwingFrame(frameCount: Int): Int =
        if (frameCount <= 0) 0 else (frameCount * 2 / 5).coerceIn(0, frameCount - 1)

    /**
     * 무기별 타격음 이름 — [pcImpactSound] 와 같다.
     */
    fun soundForWeapon(lookOrItemId: Int): String = pcImpactSound(lookOrItemId)
}
