package net.telvetra.client.net

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import net.telvetra.client.net.InventoryPackets.InvItem
import net.telvetra.client.net.InventoryPackets.Tab

/**
 * Live inventory state keyed by item index. Mutations that change something bump [revision]
 * so readers can tell when to rebuild.
 */
class InventoryStore {

    private val items = ConcurrentHashMap<Int, InvItem>()
    private val rev = AtomicInteger(0)

    fun revision(): Int = rev.get()

    fun clear() { items.clear(); rev.incrementAndGet() }

    fun setItems(list: List<InvItem>) {
        // Merges by index; entries absent from the list stay, so call clear first for a full
        // replace.
        list.forEach { items[it.index] = it }
        rev.incrementAndGet()
    }

    fun upsert(item: InvItem) { items[item.index] = item; rev.incrementAndGet() }

    /** Merge into an existing stack if one exists at this index. */
    fun addOrStack(item: InvItem) {
        val existing = items[item.index]
        // Zero or negative incoming amounts still add 1, e.g. existing 5 plus incoming 0 becomes
        // 6.
        if (existing != null) items[item.index] = existing.withAmount(existing.amount + item.amount.coerceAtLeast(1))
        else items[item.index] = item.copy(amount = item.amount.coerceAtLeast(1))
        rev.incrementAndGet()
    }

    fun updateAmount(index: Int, amount: Int) {
        val cur = items[index] ?: return
        if (amount <= 0) items.remove(index) else items[index] = cur.withAmount(amount)
        rev.incrementAndGet()
    }

    fun removeAmount(index: Int, amount: Int) {
        val cur = items[index] ?: return
        val left = cur.amount - amount
        // Overdrawing removes the entry rather than storing a negative amount, e.g. 5 minus 7
        // drops the item.
        if (left <= 0) items.remove(index) else items[index] = cur.withAmount(left)
        rev.incrementAndGet()
    }

    /** Apply worn-state to [index]; clears the same slot off any other item first. */
    fun setWear(index: Int, wearState: Long) {
        val cur = items[index] ?: return
        // A zero state only unequips this item; other items keep their bits.
        if (wearState != 0L) {
            // clear those bits from any other item that holds them
            items.entries.forEach { (k, v) ->
                if (k != index && (v.wearState and wearState) != 0L) {
                    // Only the overlapping bits are cleared, e.g. another item at 0b0110 given
                    // 0b0100 here becomes 0b0010.
                    items[k] = v.withWear(v.wearState and wearState.inv())
                }
            }
        }
        items[index] = cur.withWear(wearState)
        rev.incrementAndGet()
    }

    /** Worn arrow flag: the ammo (type 10) with wire [wireIndex] is the equipped one (exclusive);
     *  clear the flag off any other equipped arrow. */
    fun setAmmoEquipped(wireIndex: Int) {
        var changed = false
        // Iterates a sorted copy. A wire index that is not type 10 clears the flag off every ammo
        // item.
        val snap = snapshot()
        for (it in snap) {
            if (it.type != 10) continue
            if (it.index == wireIndex) {
                if (it.wearState != 32768L) { items[it.index] = it.withWear(32768L); changed = true }
            } else if (it.wearState != 0L) {
                items[it.index] = it.withWear(0L); changed = true
            }
        }
        // Revision moves only when some flag actually changed.
        if (changed) rev.incrementAndGet()
    }

    fun get(index: Int): InvItem? = items[index]
    fun snapshot(): List<InvItem> = items.values.sortedBy { it.index }

    fun bagFor(tab: Tab): List<InvItem> =
        snapshot().filter { !it.equipped && it.tab() == tab }

    /** All currently-equipped items. */
    fun equipped(): List<InvItem> = snapshot().filter { it.wearState != 0L }

    /** The item occupying a specific [loc] slot, or null. */
    fun itemAtLocation(loc: Long): InvItem? {
        if (loc == 0L) return null
        // If several items share the bit, the lowest index wins.
        return snapshot().firstOrNull { (it.wearState and loc) != 0L }
    }

    /** Map of location-bit → the item worn there. */
    fun wornByLocation(): Map<Long, InvItem> {
        val out = LinkedHashMap<Long, InvItem>()
        for (it in equipped()) {
            for (b in InventoryPackets.EQUIP_SLOTS + InventoryPackets.COSTUME_SLOTS) {
                // A later index overwrites an earlier one on the same bit; a multi-bit item is
                // listed under each bit.
                if ((it.wearState and b) != 0L) out[b] = it
            }
        }
        return out
    }

    /** Mark identified/unidentified. */
    fun setIdentified(index: Int, identified: Boolean) {
        val cur = items[index] ?: return
        if (cur.identified != identified) { items[index] = cur.copy(identified = identified); rev.incrementAndGet() }
    }

    /** Update the four card slots; shorter arrays are padded with 0. */
    fun setCards(index: Int, cards: IntArray) {
        val cur = items[index] ?: return
        // copyOf(4) pads with 0 and also drops entries past the fourth.
        items[index] = cur.copy(cards = cards.copyOf(4))
        rev.incrementAndGet()
    }

    /** Sum of all bag amounts of [itemId]. */
    fun amountOf(itemId: Int): Int = snapshot().filter { !it.equipped && it.itemId == itemId }.sumOf { it.amount }

    /** First non-equipped bag stack with [itemId], or null. */
    fun firstBagStack(itemId: Int): InvItem? =
        snapshot().firstOrNull { !it.equipped && it.itemId == itemId && it.amount > 0 }
}
