package net.telvetra.client.net

/** UI events for shop windows. */
sealed class ShopUiEvent {

    data class BuyList(val items: List<ShopPackets.BuyItem>) : ShopUiEvent()
    /**
     * result is the raw code from the server; it is passed through uninterpreted, as in SellResult
     * and CashResult.
     */
    data class BuyResult(val result: Int) : ShopUiEvent()
    data class SellList(val items: List<ShopPackets.SellItem>) : ShopUiEvent()
    data class SellResult(val result: Int) : ShopUiEvent()
    data class CashList(
        val cashPoints: Long,
        val kafraPoints: Long,
        val items: List<ShopPackets.BuyItem>,
    ) : ShopUiEvent()
    data class CashResult(
        val cashPoints: Long,
        val kafraPoints: Long,
        val result: Int,
    ) : ShopUiEvent()
    /** The player is asked to choose between buying and selling at [shopId]. */
    data class SelectDealType(val shopId: Long) : ShopUiEvent()
    /**
     * Close carries no data, so a single shared instance serves every close event.
     */
    data object Close : ShopUiEvent()
}
