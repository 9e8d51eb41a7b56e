/*
 * Orders map entries by ascending value, compared with compareValues, while keys play no part.
 */
package net.telvetra.client.sprite

/** Stable order from [SkillInfoRepository.fallbackSkillsForJob]. */
internal class FallbackSkillsForJobComparator : Comparator<Map.Entry<Int, Int>> {
    override fun compare(
        a: Map.Entry<Int, Int>,
        b: Map.Entry<Int, Int>,
    ): Int = compareValues(a.value, b.value)
}
