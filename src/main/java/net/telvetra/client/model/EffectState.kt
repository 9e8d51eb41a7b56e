/*
 * Bit flags for a unit's display state, packed into one Int, with helpers that test such an Int.
 * hasRemovableAttachment is built from hasFalcon, hasRiding and cartNum, so changing any of those
 * changes it too.
 */
package net.telvetra.client.model

/**
 * 表示状態ビット (EFFECTSTATE)。
 */
object EffectState {
    /**
     * Each value is a single bit, so one effectState can carry several flags ORed together.
     */
    const val SIGHT = 1
    const val HIDE = 2
    const val CLOAK = 4
    const val CART1 = 8
    const val FALCON = 16
    const val RIDING = 32
    const val INVISIBLE = 64
    const val CART2 = 128
    const val CART3 = 256
    const val CART4 = 512
    const val CART5 = 1024
    const val ORCISH = 2048
    const val WEDDING = 4096
    const val RUWACH = 8192
    const val WUG = 1048576
    const val WUGRIDER = 2097152
    const val MADOGEAR = 4194304
    const val DRAGON1 = 524288
    const val DRAGON2 = 8388608
    const val DRAGON3 = 16777216
    const val DRAGON4 = 33554432
    const val DRAGON5 = 67108864

    /** 取り外せる付属品を着けているか (鷹・騎乗・カートのいずれか)。 */
    fun hasRemovableAttachment(effectState: Int): Boolean =
        hasFalcon(effectState) || hasRiding(effectState) || cartNum(effectState) > 0

    /** カート数 (0-5)。 */
    fun cartNum(effectState: Int): Int = when {
        // The first cart bit found, checking from CART1 upward, sets the count, so 136 (CART1 plus
        // CART2) gives 1, not 2.
        effectState and CART1 != 0 -> 1
        effectState and CART2 != 0 -> 2
        effectState and CART3 != 0 -> 3
        effectState and CART4 != 0 -> 4
        effectState and CART5 != 0 -> 5
        else -> 0
    }

    /**
     * Infix and binds tighter than !=, so this masks first and then compares with 0.
     */
    fun hasFalcon(effectState: Int): Boolean = effectState and FALCON != 0

    /** 騎乗状態 (RIDING・ウォーグライダー・魔導ギア・ドラゴン)。 */
    fun hasRiding(effectState: Int): Boolean = effectState and 0x7E80020 != 0

    /** HIDE 中で、tunnelDriveLevel が 0 以下か。 */
    fun isHideGrounded(effectState: Int, tunnelDriveLevel: Int = 0): Boolean =
        effectState and HIDE != 0 && tunnelDriveLevel <= 0

    /** 隠れ・クローキング・透明のいずれかの状態か。 */
    fun isInvisible(effectState: Int): Boolean = effectState and 0x0046 != 0
}
