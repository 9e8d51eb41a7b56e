/*
 * Sorts actors into player, NPC, mob, warp and item groups by numeric object type, with job id
 * ranges as a fallback.
 */
package net.telvetra.client.model

object ActorObjectType {
    const val PC = 0x0
    const val DISGUISED = 0x1
    const val MOB = 0x5
    const val NPC = 0x6
    const val PET = 0x7
    const val HOM = 0x8
    const val MERC = 0x9
    const val ELEM = 0xA
    const val ITEM = 0xB
    const val NPC2 = 0xC
    const val NPC_ABR = 0xD
    const val NPC_BIONIC = 0xE
    const val WARP = 0x2D

    fun isPcLike(type: Int): Boolean = type == PC || type == DISGUISED
    fun isNpcLike(type: Int): Boolean = type == NPC || type == NPC2
    fun isMobLike(type: Int): Boolean = type == MOB || type == PET || type == NPC_ABR || type == NPC_BIONIC
    fun isWarp(type: Int): Boolean = type == WARP
    fun isItem(type: Int): Boolean = type == ITEM

    /**
     * Object type decides first; other types such as ELEM or ITEM fall back to the job id, so job
     * 1002 is attackable and job 7 is not.
     */
    fun isAttackableMob(objectType: Int, jobId: Int): Boolean {
        val byObjectType = isMobLike(objectType)
        if (byObjectType) return true
        if (isPcLike(objectType) || isNpcLike(objectType) || isWarp(objectType)) return false
        return isMonsterJob(jobId)
    }

    /**
     * Negative job ids also count as human.
     */
    fun isHumanJob(jobId: Int): Boolean = jobId < 45 || jobId in 4000..5999
    fun isMonsterJob(jobId: Int): Boolean = jobId in 1000..3999
}
