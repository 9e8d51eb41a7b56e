package net.telvetra.client.sprite

/** Stable order from [SkillInfoRepository.skillsForTabFromLub]. */
private val ListComparator = Comparator<Map.Entry<Int, Int>> { a, b ->
    compareValues(a.key, b.key)
}
