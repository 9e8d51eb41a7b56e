package net.telvetra.client.ui

import net.telvetra.client.net.SkillPackets

/** Sorts skill entries by server numeric skill id. */
internal object SkillIdOrder2 : Comparator<SkillPackets.SkillEntry> {
    /**
     * Same ordering as SkillIdOrder: ascending skillId, ties return zero.
     */
    override fun compare(a: SkillPackets.SkillEntry, b: SkillPackets.SkillEntry): Int =
        compareValues(a.skillId, b.skillId)
}
