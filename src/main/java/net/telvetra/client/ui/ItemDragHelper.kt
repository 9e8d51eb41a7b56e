package net.telvetra.client.ui

import android.content.ClipData
import android.view.DragEvent
import android.view.View
import net.telvetra.client.net.InventoryPackets

/**
 * Drag-and-drop payload encoding for item and skill drags.
 *
 * Payload format in [ClipData] text (label [LABEL]):
 *  - `inv:N`      → inventory item at index N
 *  - `eq:N`       → equipped item at index N
 *  - `cart:N`     → cart item at index N
 *  - `storage:N`  → storage item at index N
 *  - `shopbuy:ID` → shop buy-list item with item id ID
 *  - `shopsell:N` → shop sell row at index N
 *  - `shopcart:K` → shop cart row with key K
 *  - `skill:ID:LV:TYPE` → skill entry
 *
 * The same information also travels in-process as a [Payload] set as the
 * drag's local state.
 */
object ItemDragHelper {

    /**
     * parse() never checks this label, so any plain-text clip whose text has a matching prefix is
     * accepted.
     */
    const val LABEL = "ro-item"
    const val PREFIX_INV = "inv:"
    const val PREFIX_EQ = "eq:"
    const val PREFIX_CART = "cart:"
    const val PREFIX_STORAGE = "storage:"
    // Buy-side rows carry the item id; sell-side rows carry an index.
    const val PREFIX_SHOP_BUY = "shopbuy:"
    const val PREFIX_SHOP_SELL = "shopsell:"
    const val PREFIX_SHOP_CART = "shopcart:"

    fun clipInv(index: Int): ClipData =
        ClipData.newPlainText(LABEL, "$PREFIX_INV$index")

    fun clipEq(index: Int): ClipData =
        ClipData.newPlainText(LABEL, "$PREFIX_EQ$index")

    fun clipCart(index: Int): ClipData =
        ClipData.newPlainText(LABEL, "$PREFIX_CART$index")

    fun clipStorage(index: Int): ClipData =
        ClipData.newPlainText(LABEL, "$PREFIX_STORAGE$index")

    fun clipShopBuy(itemId: Int): ClipData =
        ClipData.newPlainText(LABEL, "$PREFIX_SHOP_BUY$itemId")

    fun clipShopSell(index: Int): ClipData =
        ClipData.newPlainText(LABEL, "$PREFIX_SHOP_SELL$index")

    fun clipShopCart(key: Int): ClipData =
        ClipData.newPlainText(LABEL, "$PREFIX_SHOP_CART$key")

    /**
     * In-process drag payload, passed as the drag's local state. When it is
     * absent, parse() falls back to the [ClipData] text.
     */
    sealed class Payload {
        // Keep each case in step with startDrag() and parse(). The when in startDrag() is
        // exhaustive, so a new case will not compile until it has a clip encoding.
        data class FromInventory(val index: Int) : Payload()
        data class FromEquipment(val index: Int) : Payload()
        data class FromCart(val index: Int) : Payload()
        data class FromStorage(val index: Int) : Payload()
        data class FromShopBuy(val itemId: Int) : Payload()
        data class FromShopSell(val index: Int) : Payload()
        data class FromShopCart(val key: Int) : Payload()
        data class FromSkill(val skillId: Int, val level: Int, val type: Int) : Payload()
    }

    // "skill:ID:LV:TYPE" — source of a skill drag.
    const val PREFIX_SKILL = "skill:"

    fun clipSkill(skillId: Int, level: Int, type: Int): ClipData =
        ClipData.newPlainText(LABEL, "$PREFIX_SKILL$skillId:$level:$type")

    fun parse(data: ClipData?): Payload? {
        // Only the first clip item is read. A null clip or an item without text yields null.
        val text = data?.getItemAt(0)?.text?.toString() ?: return null
        return when {
            // No prefix is a prefix of another (for example "shopcart:" does not start with
            // "cart:"), so branch order does not change the result. Non-numeric or
            // out-of-Int-range suffixes give null. Negative numbers parse, so "inv:-1" becomes
            // FromInventory(-1).
            text.startsWith(PREFIX_INV) -> text.removePrefix(PREFIX_INV).toIntOrNull()?.let { Payload.FromInventory(it) }
            text.startsWith(PREFIX_EQ)  -> text.removePrefix(PREFIX_EQ).toIntOrNull()?.let  { Payload.FromEquipment(it) }
            text.startsWith(PREFIX_CART) -> text.removePrefix(PREFIX_CART).toIntOrNull()?.let { Payload.FromCart(it) }
            text.startsWith(PREFIX_STORAGE) -> text.removePrefix(PREFIX_STORAGE).toIntOrNull()?.let { Payload.FromStorage(it) }
            text.startsWith(PREFIX_SHOP_BUY)  -> text.removePrefix(PREFIX_SHOP_BUY).toIntOrNull()?.let { Payload.FromShopBuy(it) }
            text.startsWith(PREFIX_SHOP_SELL) -> text.removePrefix(PREFIX_SHOP_SELL).toIntOrNull()?.let { Payload.FromShopSell(it) }
            text.startsWith(PREFIX_SHOP_CART) -> text.removePrefix(PREFIX_SHOP_CART).toIntOrNull()?.let { Payload.FromShopCart(it) }
            text.startsWith(PREFIX_SKILL) -> {
                // "skill:5:10:0" becomes FromSkill(5, 10, 0). Fields after the third are ignored,
                // and fewer than three gives null.
                val parts = text.removePrefix(PREFIX_SKILL).split(':')
                if (parts.size >= 3) {
                    val skillId = parts[0].toIntOrNull()
                    val level = parts[1].toIntOrNull()
                    val type = parts[2].toIntOrNull()
                    if (skillId != null && level != null && type != null) Payload.FromSkill(skillId, level, type) else null
                } else null
            }
            else -> null
        }
    }

    /**
     * Resolve a DragEvent to a Payload. Prefers [Payload] from localState,
     * falls back to [ClipData] parsing.
     */
    fun parse(ev: DragEvent): Payload? {
        (ev.localState as? Payload)?.let { return it }
        // Local state is only delivered within the activity that started the drag. In other cases
        // the clip text is the only source.
        return parse(ev.clipData)
    }

    /**
     * Convenience wrapper: start a drag from [view] with [payload], using
     * [shadow] as the visible drag shadow. Sets both ClipData and
     * [DragEvent.getLocalState].
     */
    fun startDrag(view: View, payload: Payload, shadow: View = view) {
        val clip = when (payload) {
            is Payload.FromInventory -> clipInv(payload.index)
            is Payload.FromEquipment -> clipEq(payload.index)
            is Payload.FromCart      -> clipCart(payload.index)
            is Payload.FromStorage   -> clipStorage(payload.index)
            is Payload.FromShopBuy   -> clipShopBuy(payload.itemId)
            is Payload.FromShopSell  -> clipShopSell(payload.index)
            is Payload.FromShopCart  -> clipShopCart(payload.key)
            is Payload.FromSkill     -> clipSkill(payload.skillId, payload.level, payload.type)
        }
        // The payload doubles as local state, so same-activity drops skip text parsing. Flags 0
        // keep the drag from being offered to other apps.
        view.startDragAndDrop(clip, View.DragShadowBuilder(shadow), payload, 0)
    }

    /**
     * Pick the equip location to send when an item is dropped on an
     * equipment slot. A two-handed item always sends 34 regardless of the
     * slot; otherwise the slot's location is used if the item fits it, else
     * the item's primary location.
     */
    fun equipLocation(item: InventoryPackets.InvItem, slotLoc: Long): Long {
        // The two-handed check comes first, so the dropped-on slot is ignored for such items even
        // when it would fit.
        if (InventoryPackets.isTwoHanded(item.location)) return 34L
        val slotAccepts = InventoryPackets.fitsSlot(item.location, slotLoc)
        return if (slotAccepts) slotLoc else InventoryPackets.primaryLocation(item.location)
    }
}
