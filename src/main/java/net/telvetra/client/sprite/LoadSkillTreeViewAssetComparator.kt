package net.telvetra.client.sprite

/** Stable order from [SkillInfoRepository.loadSkillTreeViewAsset]. */
internal val SlotOrderComparator = Comparator<Map.Entry<Int, Int>> { a, b ->
    compareValues(a.value, b.value)
}
