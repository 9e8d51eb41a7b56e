package net.telvetra.client.net

import java.util.concurrent.ConcurrentHashMap
import net.telvetra.client.model.GroundItem

/**
 * The items lying on the floor of the current map, keyed by their ground id. The map view reads
 * it from the render thread, so reads see a consistent copy.
 */
class GroundItemStore {

    private val items = ConcurrentHashMap<Long, GroundItem>()

    /** A copy of every item on the floor. */
    fun snapshot(): List<GroundItem> = ArrayList(items.values)

    /** The item with ground id [id], or null when it is not on the floor. */
    fun get(id: Long): GroundItem? = items[id]

    /** Puts [item] on the floor (or replaces the one with its id). */
    fun put(item: GroundItem) { items[item.id] = item }

    /** Takes the item with ground id [id] off the floor. */
    fun remove(id: Long) { items.remove(id) }

    /** Empties the floor (map change). */
    fun clear() = items.clear()
}
