/*
 * Plans pending skill points on top of base levels that come from caller-supplied functions.
 * tryIncrement tests one more point against the points left, the quest flag, the max level and the
 * prerequisites, and returns a new pending map or null; canIncrement only reports whether that
 * result is non-null. orderedUpgrades turns pending counts into a sequence of single-point
 * upgrades in which prerequisites are met as it goes.
 */
package net.telvetra.client.sprite

/**
 * Pending skill point allocation rules.
 */
object SkillPendingPlanner {

    fun tryIncrement(
        skillId: Int,
        baseLevel: (Int) -> Int,
        pending: Map<Int, Int>,
        availablePoints: Int,
        maxLv: (Int) -> Int?,
        needSkills: (Int) -> List<Pair<Int, Int>>,
        isQuestSkill: (Int) -> Boolean = { false },
    ): Map<Int, Int>? {
        if (availablePoints <= 0) return null
        if (isQuestSkill(skillId)) return null
        val ml = maxLv(skillId) ?: return null
        // Effective level is base plus pending, so base 2 with pending 1 gives 3.
        fun levelOf(id: Int): Int = baseLevel(id) + (pending[id] ?: 0)
        if (levelOf(skillId) >= ml) return null
        needSkills(skillId).forEach { (pre, req) ->
            if (levelOf(pre) < req) return null
        }
        // Copies pending so the caller's map is left unchanged, and a first point on a skill gives
        // 1.
        return LinkedHashMap(pending).also { m -> m[skillId] = (pending[skillId] ?: 0) + 1 }
    }

    fun canIncrement(
        skillId: Int,
        baseLevel: (Int) -> Int,
        pending: Map<Int, Int>,
        availablePoints: Int,
        maxLv: (Int) -> Int?,
        needSkills: (Int) -> List<Pair<Int, Int>>,
        isQuestSkill: (Int) -> Boolean = { false },
    ): Boolean = tryIncrement(skillId, baseLevel, pending, availablePoints, maxLv, needSkills, isQuestSkill) != null

    fun orderedUpgrades(
        pending: Map<Int, Int>,
        baseLevel: (Int) -> Int,
        needSkills: (Int) -> List<Pair<Int, Int>>,
    ): List<Int> {
        if (pending.isEmpty()) return emptyList()
        // Expands counts into one entry per point, so {7 to 2} becomes [7, 7], and a negative
        // count adds nothing.
        val remaining = pending.flatMap { (id, n) -> List(n.coerceAtLeast(0)) { id } }.toMutableList()
        val sim = HashMap<Int, Int>()
        fun simLevel(id: Int): Int = sim[id] ?: baseLevel(id)
        val ordered = ArrayList<Int>(remaining.size)
        var safety = 0
        val maxSteps = remaining.size * remaining.size + 8
        while (remaining.isNotEmpty() && safety < maxSteps) {
            val idx =
                remaining.indexOfFirst { id ->
                    needSkills(id).all { (pre, req) -> simLevel(pre) >= req }
                }
            // When no remaining point has its prerequisites met, the rest is appended in its
            // current order.
            if (idx < 0) {
                ordered.addAll(remaining)
                break
            }
            val id = remaining.removeAt(idx)
            ordered.add(id)
            // Raising the simulated level can unlock later points that need this skill.
            sim[id] = simLevel(id) + 1
            safety++
        }
        return ordered
    }
}
