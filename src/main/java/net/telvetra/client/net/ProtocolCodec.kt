package net.telvetra.client.net

import net.telvetra.client.Config

/**
 * The packet-version switch: every layout or packet id that differs between the supported
 * packet versions (2004-12-15, 2015-10-29, 2026-02-19) is read from here, always for
 * [Config.activePacketVer], so a new active profile takes effect on the next packet.
 */
object ProtocolCodec {
    /** Last date of the old (2004) packet set. */
    private const val PACKETVER_2004 = 20041215

    /** First date with random options on vending entries (22 → 47 bytes). */
    private const val PACKETVER_ITEM_OPTIONS = 20150226

    /** First date with separate 32-bit weapon and shield looks in unit packets. */
    private const val PACKETVER_LARGE_LOOKS = 20181121

    /** First date that sends the delete date of 0x0828 as seconds left instead of a date. */
    private const val PACKETVER_RELATIVE_DELETE = 20150513

    /** The active packet version (yyyymmdd). */
    val packetVer: Int get() = Config.activePacketVer

    /** Character slots the char server offers. */
    val maxChars: Int get() = Config.MAX_CHARS

    /** True for the old 2004 packet set. */
    fun is20041215(): Boolean = packetVer <= PACKETVER_2004

    /** Delete confirmation uses 0x0068 (40-byte mail) instead of 0x01FB (50-byte mail). */
    val usesLegacyCharDelete: Boolean get() = is20041215()

    /** The date field of the delete-reserve answer (0x0828) counts seconds from now. */
    val charDeleteDateIsRelative: Boolean get() = packetVer >= PACKETVER_RELATIVE_DELETE

    /** Chat bodies sent to the map server end with a NUL byte. */
    val chatBodyNullTerminated: Boolean get() = !is20041215()

    /** Unit packets carry weapon and shield as two u32 values instead of one shared u32. */
    val actorHasSeparateShield: Boolean get() = packetVer >= PACKETVER_LARGE_LOOKS

    /** A vending shop's item list carries the shop's unique id (12-byte header). */
    val vendListHasVenderId: Boolean get() = !is20041215()

    /** Bytes per item in a vending shop's item list. */
    val vendItemStride: Int
        get() = if (packetVer >= PACKETVER_ITEM_OPTIONS) VendingPackets.VEND_ITEM_STRIDE
        else VendingPackets.VEND_ITEM_STRIDE_LEGACY

    /** Another player's equipment can be requested (0x02D6). */
    val supportsViewEquip: Boolean get() = !is20041215()

    /** Client settings can be sent (0x02D8). */
    val supportsClientConfig: Boolean get() = !is20041215()

    /** Public chat request. */
    val czChatId: Int get() = if (is20041215()) 0x008C else ChatPackets.CZ_REQUEST_CHAT

    /** Use an item. */
    val czUseItemId: Int get() = if (is20041215()) 0x00A7 else 0x0439

    /** Drop an item. */
    val czDropId: Int get() = if (is20041215()) 0x00A2 else 0x0362

    /** Put on equipment. */
    val czWearEquipId: Int get() = if (is20041215()) 0x00A9 else 0x0998

    /** Take off equipment. */
    val czTakeOffEquipId: Int get() = 0x00AB

    /** Move an item from the inventory to storage. */
    val czMoveToKafraId: Int
        get() = if (is20041215()) 0x00F3 else 0x07EC

    /** Move an item from storage to the inventory. */
    val czMoveFromKafraId: Int
        get() = if (is20041215()) 0x00F5 else 0x0364

    /** Close storage. */
    val czCloseKafraId: Int get() = if (is20041215()) 0x00F7 else 0x0193

    /** Use a skill on a target. */
    val czUseSkillId: Int get() = if (is20041215()) 0x0113 else SkillPackets.CZ_USE_SKILL

    /** Use a skill on a ground cell. */
    val czUseSkillPosId: Int get() = if (is20041215()) 0x0116 else SkillPackets.CZ_USE_SKILL_TOGROUND

    /** Ask a player to be friends. */
    val czAddFriendsId: Int get() = 0x0202

    /** Invite a player to the party: by account id (0x00FC) or by name (0x02C4). */
    val czPartyInviteId: Int get() = if (is20041215()) 0x00FC else 0x02C4

    /** Answer a party invitation: 0x00FF (i32 answer) or 0x02C7 (u8 answer). */
    val czPartyInviteAckId: Int get() = if (is20041215()) 0x00FF else 0x02C7
}
