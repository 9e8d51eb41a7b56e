package net.telvetra.client.ui

import net.telvetra.client.net.SkillPackets

/** Sorts skill entries by server numeric skill id. */
internal object SkillIdOrder : Comparator<SkillPackets.SkillEntry> {
    /**
     * Ascending skillId via compareValues; equal ids compare as zero.
     */
    override fun compare(a: SkillPackets.SkillEntry, b: SkillPackets.SkillEntry): Int =
        compareValues(a.skillId, b.skillId)
}
