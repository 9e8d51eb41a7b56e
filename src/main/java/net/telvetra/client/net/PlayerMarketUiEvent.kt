/*
 * Wraps a parsed market list or checkout result as one sealed UI event type.
 */
package net.telvetra.client.net

sealed class PlayerMarketUiEvent {
    data class List(val data: PlayerMarketPackets.MarketList) : PlayerMarketUiEvent()
    data class CheckoutResult(val data: PlayerMarketPackets.CheckoutResult) : PlayerMarketUiEvent()
}
