/*
 * Defines the closed set of events for the social UI: friend, guild and party invites, equipment
 * viewing, a friends-list change signal, the trade sequence from invite through lock to completion
 * or cancellation, and toast messages. Because the class is sealed, a `when` over it can cover
 * every case without an else branch.
 */
package net.telvetra.client.net

sealed class SocialUiEvent {
    data class FriendInvite(val aid: Long, val gid: Long, val name: String) : SocialUiEvent()
    data class GuildInvite(val guildId: Long, val guildName: String) : SocialUiEvent()
    data class PartyInvite(val grid: Long, val groupName: String) : SocialUiEvent()
    data class ShowEquip(val enabled: Boolean) : SocialUiEvent()
    data class EquipView(val view: EquipMicroscopePackets.View) : SocialUiEvent()
    data object FriendsChanged : SocialUiEvent()

    data class TradeInvite(val name: String) : SocialUiEvent()
    data class TradeStarted(val partnerName: String, val partnerLevel: Int = 0) : SocialUiEvent()
    data class TradePartnerOffer(val item: TradePackets.OfferItem) : SocialUiEvent()
    /**
     * The item is nullable and defaults to null, so an ack can be built from just its index,
     * result and amount.
     */
    data class TradeAddAck(val index: Int, val result: Int, val amount: Int, val item: InventoryPackets.InvItem? = null) : SocialUiEvent()
    data class TradeLocked(val who: Int) : SocialUiEvent()
    data class TradeCompleted(val success: Boolean) : SocialUiEvent()
    data object TradeCancelled : SocialUiEvent()

    data class Toast(val message: String, val isError: Boolean = false) : SocialUiEvent()
}
