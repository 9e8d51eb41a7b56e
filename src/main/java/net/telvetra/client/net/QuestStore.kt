package net.telvetra.client.net

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The character's quests, keyed by quest id and fed by [QuestPackets]' parsers. [revision] counts
 * changes (published as `MapLiveState.questSeq`).
 */
class QuestStore {
    private val quests = ConcurrentHashMap<Int, QuestPackets.Quest>()
    private val rev = AtomicInteger(0)

    fun revision(): Int = rev.get()

    /** The quests, by quest id. */
    fun snapshot(): List<QuestPackets.Quest> = quests.values.sortedBy { it.questId }

    /** Replaces every quest (the full list). */
    fun setAll(list: List<QuestPackets.Quest>) {
        quests.clear()
        list.forEach { quests[it.questId] = it }
        rev.incrementAndGet()
    }

    fun put(quest: QuestPackets.Quest) { quests[quest.questId] = quest; rev.incrementAndGet() }

    fun remove(questId: Int) { if (quests.remove(questId) != null) rev.incrementAndGet() }

    fun setActive(questId: Int, active: Int) {
        val q = quests[questId] ?: return
        quests[questId] = q.copy(active = active)
        rev.incrementAndGet()
    }

    /**
     * Applies hunt counters: a non-zero huntIdent picks the objective by ident, otherwise a
     * non-zero mob id picks it by mob.
     */
    fun applyHunts(updates: List<QuestPackets.HuntUpdate>) {
        for (u in updates) {
            val q = quests[u.questId] ?: continue
            val hunts = q.hunts.map { h ->
                val match = if (u.huntIdent != 0L) h.huntIdent == u.huntIdent else h.mobId == u.mobId
                if (match) h.copy(huntCount = u.huntCount, maxCount = maxOf(u.maxCount, h.maxCount)) else h
            }
            quests[u.questId] = q.copy(hunts = hunts)
        }
        if (updates.isNotEmpty()) rev.incrementAndGet()
    }

    fun clear() { quests.clear(); rev.incrementAndGet() }
}
