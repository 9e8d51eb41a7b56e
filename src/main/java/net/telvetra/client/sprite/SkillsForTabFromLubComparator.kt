package net.telvetra.client.sprite

/** Stable order from [SkillInfoRepository.skillsForTabFromLub]. */
internal val ListComparator = Comparator<Map.Entry<Int, Int>> { a, b ->
    compareValues(a.key, b.key)
}
