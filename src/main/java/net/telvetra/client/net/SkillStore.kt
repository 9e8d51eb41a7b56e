package net.telvetra.client.net

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Thread-safe cache of what the server has told us about the character's
 * skill tree.
 *
 * `hasList` flips to true after a full skill list arrives, so readers can
 * distinguish "still waiting for server" from "server said you know nothing".
 */
class SkillStore {

    private val byId = ConcurrentHashMap<Int, SkillPackets.SkillEntry>()

    /** Bumped on every mutation so UI panels can cheaply detect "something
     *  changed" and rebuild rather than polling the whole tree each frame.
     *  Reads are lock-free (`AtomicInteger` volatile get). */
    private val rev = AtomicInteger(0)
    fun revision(): Int = rev.get()

    /** True once a full skill list has been received.
     *  Reset to false on [clear]. */
    @Volatile var hasList: Boolean = false
        private set

    /** Last-known free skill points. Initialised to 0 and updated by [setPoints]. */
    @Volatile var skillPoints: Int = 0
        private set

    /**
     * Returns the store to the "waiting for server" state. It does not mean the character knows no
     * skills.
     */
    fun clear() {
        byId.clear()
        skillPoints = 0
        hasList = false
        // Bumped last, so a panel that sees the new revision also sees the reset fields.
        rev.incrementAndGet()
    }

    /**
     * Replaces the whole tree, so skills missing from list are dropped. If an id appears twice,
     * its last entry wins.
     */
    fun setAll(list: List<SkillPackets.SkillEntry>) {
        byId.clear()
        for (s in list) byId[s.skillId] = s
        hasList = true
        rev.incrementAndGet()
    }

    /**
     * A single entry never sets hasList, because it is not a full list.
     */
    fun upsert(entry: SkillPackets.SkillEntry) {
        byId[entry.skillId] = entry
        rev.incrementAndGet()
    }

    /** Per-skill state update. If we haven't heard of the skill before,
     *  synthesise a minimal entry so it can still be shown. */
    fun applyUpdate(u: SkillPackets.SkillUpdate) {
        val existing = byId[u.skillId]
        if (existing != null) {
            // Keeps the known type and skillName. Only level, cost, range and upgradable change.
            byId[u.skillId] = existing.copy(
                level = u.level,
                spCost = u.spCost,
                attackRange = u.attackRange,
                upgradable = u.upgradable,
            )
        } else {
            byId[u.skillId] = SkillPackets.SkillEntry(
                skillId = u.skillId,
                type = if (u.spCost > 0) 4 else 0,   // best guess; a full list overrides
                level = u.level,
                spCost = u.spCost,
                attackRange = u.attackRange,
                skillName = "",
                upgradable = u.upgradable,
            )
        }
        rev.incrementAndGet()
    }

    /**
     * Same as applyUpdate, except this update carries type, so type is overwritten too.
     */
    fun applyUpdate2(u: SkillPackets.SkillUpdate2) {
        val existing = byId[u.skillId]
        if (existing != null) {
            byId[u.skillId] = existing.copy(
                type = u.type,
                level = u.level,
                spCost = u.spCost,
                attackRange = u.attackRange,
                upgradable = u.upgradable,
            )
        } else {
            byId[u.skillId] = SkillPackets.SkillEntry(
                skillId = u.skillId,
                type = u.type,
                level = u.level,
                spCost = u.spCost,
                attackRange = u.attackRange,
                skillName = "",
                upgradable = u.upgradable,
            )
        }
        rev.incrementAndGet()
    }

    fun setPoints(points: Int) {
        // Negative values are stored as 0. For example, setPoints(-5) leaves skillPoints at 0.
        if (skillPoints == points) return
        skillPoints = points.coerceAtLeast(0)
        rev.incrementAndGet()
    }

    /** Lookup by id; null if the skill is not known. */
    fun get(skillId: Int): SkillPackets.SkillEntry? = byId[skillId]

    /** Snapshot for renderers. Sorted by skillId for stable layout across
     *  frames (no flicker when the ConcurrentHashMap iteration order shifts). */
    fun snapshot(): List<SkillPackets.SkillEntry> =
        byId.values.sortedBy { it.skillId }
}
