package net.telvetra.client.net

/**
 * Typed instruction to the vending UIs.
 */
sealed class VendingUiEvent {

    data class OpenVendSetup(val slots: Int) : VendingUiEvent()

    data class OpenSetup(val slots: Int) : VendingUiEvent()

    /**
     * A fieldless data object: one shared instance, compared by identity.
     */
    data object SetupAck : VendingUiEvent()

    data class OpenFailed(val result: Int, val weight: Long) : VendingUiEvent()

    data object Close : VendingUiEvent()

    /**
     * Current and maximum values travel together so a receiver can show remaining room, e.g.
     * itemCount 80 with maxCount 100 leaves 20 items.
     */
    data class CartCount(val itemCount: Int, val maxCount: Int, val weight: Long, val maxWeight: Long) : VendingUiEvent()

    /** Item sold from our own shop; [zeny] is null when not announced. */
    data class ShopSold(val index: Int, val amount: Int, val zeny: Long? = null) : VendingUiEvent()

    /** We sold [amount] of [itemId] at [unitPrice] each, at shop slot [index]. */
    data class SoldToBuyer(val index: Int, val amount: Int, val unitPrice: Int, val itemId: Int) : VendingUiEvent()

    data class TradeBuyerDone(val result: Int) : VendingUiEvent()

    data class TradeFailedSeller(val result: Int, val itemId: Int) : VendingUiEvent()

    data class VendList(val list: VendingPackets.VendList, val title: String) : VendingUiEvent()

    data class BuyingList(val list: VendingPackets.BuyingList, val title: String) : VendingUiEvent()

    /** Own-shop listing. */
    data class MyShopList(val list: VendingPackets.MyVendList) : VendingUiEvent()

    data class PurchaseResult(val result: Int) : VendingUiEvent()

    data class SignAppear(val entry: VendingPackets.ShopEntry) : VendingUiEvent()

    /**
     * Holds only [aid], so a receiver removes the matching sign by that key.
     */
    data class SignDisappear(val aid: Long) : VendingUiEvent()
}
