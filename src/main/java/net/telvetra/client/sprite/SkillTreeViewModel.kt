package net.telvetra.client.sprite

/**
 * Skill tree indexing:
 * - A job tab corresponds to a set of list positions.
 * - Each list position maps skillIds to slot indices.
 * - For derived classes, the parent (beforeJob) lists are merged in.
 */
object SkillTreeViewModel {

    data class Node(
        val list: Int,
        val beforeJob: Int?,
        val skillSlots: Map<Int, Int>, // skillId -> slot
    )

    /** Build a list-position -> {skillId -> slot} view for a job class. */
    fun getSkillPosition(jobId: Int, nodes: Map<Int, Node>): Map<Int, MutableMap<Int, Int>> {
        /**
         * An unknown job gives an empty view, which also ends the parent walk at a missing parent.
         */
        val self = nodes[jobId] ?: return emptyMap()
        val out = LinkedHashMap<Int, MutableMap<Int, Int>>()
        out[self.list] = LinkedHashMap(self.skillSlots)

        self.beforeJob?.let { parentId ->
            val parent = getSkillPosition(parentId, nodes)
            parent.forEach { (lp, slots) ->
                val existing = out[lp]
                if (existing == null) {
                    out[lp] = LinkedHashMap(slots)
                } else {
                    // On the same list, a parent's slot replaces the child's slot for a shared
                    // skillId.
                    existing.putAll(slots)
                }
            }
        }
        return out
    }

    fun skillsOnList(positions: Map<Int, Map<Int, Int>>, list: Int): List<Int> {
        val slots = positions[list] ?: return emptyList()
        // Sorted by slot ascending. Equal slots keep map order because sortedBy is stable.
        return slots.entries.sortedBy { it.value }.map { it.key }
    }

    fun listIndicesForTab(tab: SkillInfoRepository.JobTab): IntProgression? {
        return when (tab) {
            // FIRST covers list 1 only and SECOND covers lists 2 through 8. ETC has no lists, so
            // skillsForTab returns empty.
            SkillInfoRepository.JobTab.FIRST -> 1..1
            SkillInfoRepository.JobTab.SECOND -> 2..8
            SkillInfoRepository.JobTab.ETC -> null
        }
    }

    /**
     * Return skill IDs occurring on the tab's list positions.
     * Uses parent-inheritance expansions.
     */
    fun skillsForTab(jobId: Int, tab: SkillInfoRepository.JobTab, nodes: Map<Int, Node>): List<Int> {
        val range = listIndicesForTab(tab) ?: return emptyList()
        val view = getSkillPosition(jobId, nodes)
        // A skill found on several lists appears once, at its first position in list order.
        val out = LinkedHashSet<Int>()
        for (lp in range) {
            out.addAll(skillsOnList(view, lp))
        }
        return out.toList()
    }

    /**
     * Returns true only if the job class (or one of its parents) has a definition for a list position.
     */
    fun hasList(jobId: Int, list: Int, nodes: Map<Int, Node>): Boolean {
        val view = getSkillPosition(jobId, nodes)
        // True when the list is defined on this job or on any job up its beforeJob chain.
        return view.containsKey(list)
    }

}
