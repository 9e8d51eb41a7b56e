/*
 * Holds item-craft packet results as one data class per outcome under a sealed parent, so a
 * consumer's when over ItemCraftEvent must cover every case.
 */
package net.telvetra.client.net

/**
 * Item-craft packet results.
 */
sealed class ItemCraftEvent {
    data class ProduceList(val items: List<ItemCraftPackets.ProduceEntry>) : ItemCraftEvent()
    data class ProduceResult(val itemId: Int, val success: Boolean) : ItemCraftEvent()
    data class ArrowCraftList(val itemIds: List<Int>) : ItemCraftEvent()
    data class IdentifyList(val indices: List<Int>) : ItemCraftEvent()
    data class Identified(val index: Int, val success: Boolean) : ItemCraftEvent()
    data class CardInserted(val equipIndex: Int, val cardIndex: Int, val success: Boolean) : ItemCraftEvent()
    /**
     * Pairs one card index with the list of equipment indices sent with it.
     */
    data class CompositionList(val cardIndex: Int, val equipIndices: List<Int>) : ItemCraftEvent()
}
