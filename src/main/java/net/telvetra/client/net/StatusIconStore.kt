package net.telvetra.client.net

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Store for local-player status icon timers.
 *
 * Converts status-change packets to wall-clock end timestamps and prunes entries
 * once they expire, so remaining time can be rendered from the end timestamp.
 */
class StatusIconStore {

    /**
     * The end timestamp is kept rather than a remaining duration, so remaining time is recomputed
     * against the clock at each read.
     */
    data class Active(
        val index: Int,
        /** Wall-clock expiry in epoch-ms, or Long.MAX_VALUE for infinite/unknown-infinite. */
        val endAtMs: Long,
        /** Wall-clock time the current timer value was last accepted. */
        val startAtMs: Long,
        val title: String = "",
    ) {
        /**
         * Long.MAX_VALUE is the sentinel for an infinite timer, and remainMs passes it through
         * unchanged rather than subtracting.
         */
        val infinite: Boolean get() = endAtMs == Long.MAX_VALUE
        fun remainMs(nowMs: Long = System.currentTimeMillis()): Long =
            if (infinite) Long.MAX_VALUE else (endAtMs - nowMs).coerceAtLeast(0L)
    }

    /**
     * Keyed by icon index, so each icon holds at most one timer and a newer packet replaces the
     * older one.
     */
    private val byIndex = ConcurrentHashMap<Int, Active>()
    /**
     * Bumped only when entries actually change, so comparing revision() values shows whether the
     * icon row needs redrawing.
     */
    private val rev = AtomicInteger(0)

    fun revision(): Int = rev.get()

    fun clear() {
        byIndex.clear()
        rev.incrementAndGet()
    }

    /** Snapshot of currently visible active icons, sorted by index. */
    fun exportLive(nowMs: Long = System.currentTimeMillis()): List<Active> = snapshot(nowMs)

    /**
     * Import live timers from another store without overwriting an existing entry
     * for the same icon index.
     */
    fun importMissing(entries: Collection<Active>, nowMs: Long = System.currentTimeMillis()): Boolean {
        var changed = false
        for (entry in entries) {
            // Entries that have already expired are dropped, and putIfAbsent keeps any timer this
            // store already holds.
            if (!entry.infinite && entry.endAtMs <= nowMs) continue
            if (byIndex.putIfAbsent(entry.index, entry) == null) changed = true
        }
        if (changed) rev.incrementAndGet()
        return changed
    }

    fun apply(sc: StatusPackets.StatusChange, nowMs: Long = System.currentTimeMillis()) {
        if (!sc.active) {
            val removed = byIndex.remove(sc.index) != null
            if (removed) rev.incrementAndGet()
            return
        }

        // A post-delay never becomes infinite; a zero, missing or infinite delay removes the icon
        // instead.
        if (sc.index == StatusPackets.Icon.POSTDELAY) {
            val delayMs = postdelayRemainMs(sc)
            if (delayMs <= 0L) {
                val removed = byIndex.remove(sc.index) != null
                if (removed) rev.incrementAndGet()
            } else {
                byIndex[sc.index] = Active(sc.index, nowMs + delayMs, nowMs)
                rev.incrementAndGet()
            }
            return
        }

        val endAt = when {
            // A packet without a positive remaining time shows the icon with no countdown rather
            // than expiring it at once.
            sc.infinite || sc.remainMs <= 0L -> Long.MAX_VALUE
            else -> nowMs + sc.remainMs
        }
        byIndex[sc.index] = Active(sc.index, endAt, nowMs)
        rev.incrementAndGet()
    }

    fun syncOverweight(weight: Int, maxWeight: Int, nowMs: Long = System.currentTimeMillis()): Boolean {
        // With an unknown capacity, the weight icons are left as they are and not cleared.
        if (maxWeight <= 0) return false
        val level = StatusPackets.overweightLevel(weight, maxWeight)
        var changed = false
        fun clearIndex(index: Int) {
            if (byIndex.remove(index) != null) changed = true
        }
        fun setInfinite(index: Int) {
            val existing = byIndex[index]
            // Skipping an already infinite entry keeps repeated syncs from bumping the revision.
            if (existing != null && existing.infinite) return
            byIndex[index] = Active(index, Long.MAX_VALUE, nowMs)
            changed = true
        }
        when (level) {
            1 -> {
                clearIndex(StatusPackets.Icon.WEIGHTOVER90)
                setInfinite(StatusPackets.Icon.WEIGHTOVER50)
            }
            2 -> {
                clearIndex(StatusPackets.Icon.WEIGHTOVER50)
                setInfinite(StatusPackets.Icon.WEIGHTOVER90)
            }
            else -> {
                clearIndex(StatusPackets.Icon.WEIGHTOVER50)
                clearIndex(StatusPackets.Icon.WEIGHTOVER90)
            }
        }
        if (changed) rev.incrementAndGet()
        return changed
    }

    /**
     * Expired timers are pruned as a side effect; ConcurrentHashMap iteration tolerates concurrent
     * writers.
     */
    fun snapshot(nowMs: Long = System.currentTimeMillis()): List<Active> {
        val iterator = byIndex.entries.iterator()
        var removed = false
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val active = entry.value
            // An end time equal to nowMs counts as expired, matching remainMs reaching 0.
            if (!active.infinite && active.endAtMs <= nowMs) {
                iterator.remove()
                removed = true
            }
        }
        if (removed) rev.incrementAndGet()
        return byIndex.values.sortedBy { it.index }
    }

    /** Latest live entry for an index (may become stale immediately after nowMs advances). */
    fun get(index: Int): Active? = byIndex[index]

    fun getLive(index: Int, nowMs: Long = System.currentTimeMillis()): Active? {
        val active = byIndex[index] ?: return null
        if (active.infinite || active.endAtMs > nowMs) return active
        // The two-argument remove only deletes this exact entry, so a timer replaced concurrently
        // survives.
        if (byIndex.remove(index, active)) rev.incrementAndGet()
        return null
    }

    companion object {
        /**
         * Remaining post-delay duration carried by a status change, or 0 when the packet
         * is not an active, timed post-delay. A total of [StatusPackets.INFINITE_MS] is
         * not treated as a duration.
         */
        fun postdelayRemainMs(sc: StatusPackets.StatusChange): Long {
            if (sc.index != StatusPackets.Icon.POSTDELAY || !sc.active) return 0L
            if (sc.infinite) return 0L
            if (sc.remainMs > 0L) return sc.remainMs
            // Falls back to the total when no remaining time was sent, e.g. remain 0, total 1500
            // gives 1500.
            if (sc.totalMs <= 0L || sc.totalMs == StatusPackets.INFINITE_MS) return 0L
            return sc.totalMs
        }
    }
}
