package net.telvetra.client.net

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Thread-safe record of the ground skill units currently known. Every change bumps a
 * revision counter so readers can tell when their copy is stale.
 */
class SkillUnitStore {
    /** One stored unit, with its effect id and named effect already resolved. */
    data class Unit(
        val unitId: Long,
        val creatorId: Long,
        val x: Int,
        val y: Int,
        val job: Int,
        val effectId: Int,
        val namedEffect: String?,
        val level: Int,
        val visible: Boolean,
    )

    /**
     * Keyed by unit id, so a repeated entry for the same id replaces the earlier one.
     */
    private val byId = ConcurrentHashMap<Long, Unit>()
    private val rev = AtomicInteger(0)

    /**
     * Only compare for inequality. The counter wraps to negative after Int.MAX_VALUE changes.
     */
    fun revision(): Int = rev.get()

    /**
     * Adds or updates one unit — or removes it instead, if its job has neither an effect id
     * nor a named effect, or its packet's visible flag is false.
     */
    fun upsert(entry: SkillUnitPackets.SkillUnitEntry) {
        val effectId = SkillUnitPackets.effectIdForUnit(entry.job)
        val namedEffect = SkillUnitPackets.namedEffectForUnit(entry.job)
        /**
         * An entry that cannot render, or that has visible set to false, removes any stored unit
         * with that id. The revision moves only if something was actually removed.
         */
        if ((effectId == 0 && namedEffect == null) || !entry.visible) {
            if (byId.remove(entry.unitId) != null) rev.incrementAndGet()
            return
        }
        byId[entry.unitId] = Unit(
            entry.unitId,
            entry.creatorId,
            entry.x,
            entry.y,
            entry.job,
            effectId,
            namedEffect,
            entry.level,
            entry.visible,
        )
        /**
         * Bumps even when the new value equals the stored one.
         */
        rev.incrementAndGet()
    }

    fun remove(unitId: Long) {
        if (byId.remove(unitId) != null) rev.incrementAndGet()
    }

    /**
     * Removes every unit at ([x], [y]) that matches [predicate].
     *
     * @return the ids of the removed units.
     */
    fun removeAt(x: Int, y: Int, predicate: (Unit) -> Boolean): List<Long> {
        val removed = ArrayList<Long>(2)
        // The ConcurrentHashMap iterator is weakly consistent, so units added concurrently may or
        // may not be visited. iter.remove() deletes from the map itself.
        val iter = byId.iterator()
        while (iter.hasNext()) {
            val (unitId, unit) = iter.next()
            if (unit.x == x && unit.y == y && predicate(unit)) {
                iter.remove()
                removed.add(unitId)
            }
        }
        // One bump for the whole batch, and none if nothing matched.
        if (removed.isNotEmpty()) rev.incrementAndGet()
        return removed
    }

    /** Drops everything. */
    fun clear() {
        // Avoids bumping the revision when there is nothing to clear.
        if (byId.isEmpty()) return
        byId.clear()
        rev.incrementAndGet()
    }

    /** A point-in-time copy of every live unit. */
    fun snapshot(): List<Unit> = byId.values.toList()

    fun get(unitId: Long): Unit? = byId[unitId]
}
