package net.telvetra.client.net

/**
 * Packet lengths by packet id for packet version 2015-10-29: every packet the map session reads
 * (S→C) or its codecs build (C→S). -1 means variable length (u16 total length at offset 2),
 * 0 means unregistered. [MapClient] frames the map-server stream with this table.
 */
object PacketLengths20151029 {
    private val FIXED: Map<Int, Int> = mapOf(
        // ── Session (MapClient) ──────────────────────────────────────────────
        0x0436 to 23, // C→S enter: u32 aid, u32 charId, u32 loginId1, u32 clientTick, u8 sex, 4 zero bytes
        0x0283 to 6,  // S→C u32 aid
        0x02EB to 13, // S→C enter accept: u32 serverTick, PosDir[3], u8 xSize, u8 ySize, u16 font
        0x0081 to 3,  // S→C disconnect / ban notice: u8 code
        0x007D to 2,  // C→S map loaded
        0x0360 to 6,  // C→S tick: u32 tick
        0x007F to 6,  // S→C server tick: u32 tick
        0x035F to 5,  // C→S walk: PosDir[3]
        0x0087 to 12, // S→C walk ok: u32 tick, MoveData[6]
        0x0088 to 10, // S→C stop: u32 aid, u16 x, u16 y
        0x0437 to 7,  // C→S action: u32 target, u8 action (0 attack, 2 sit, 3 stand, 7 continuous)
        0x0361 to 5,  // C→S change direction: u16 headDir, u8 dir
        0x0368 to 6,  // C→S name request: u32 aid
        0x0095 to 30, // S→C name: u32 aid, char[24]
        0x0195 to 102, // S→C name, party, guild, rank
        0x0A30 to 106, // S→C name, party, guild, rank, i32 title
        0x00B2 to 3,  // C→S restart: u8 0 respawn / 1 char select
        0x00B3 to 3,  // S→C restart ack: u8 type
        0x018A to 4,  // C→S quit: u16 0
        0x018B to 4,  // S→C quit ack: u16 result
        0x0091 to 22, // S→C same-server map change: char[16] map, u16 x, u16 y
        0x0092 to 28, // S→C other-server move: char[16] map, u16 x, u16 y, u32 ip, u16 port
        0x00B0 to 8,  // S→C status value: u16 type, i32 value
        0x00B1 to 8,  // S→C long status value: u16 type, u32 value
        0x0139 to 16, // S→C attack too far: u32 target, u16 tx, u16 ty, u16 x, u16 y, u16 range
        0x013A to 4,  // S→C attack range: u16
        0x0148 to 8,  // S→C resurrection: u32 aid, u16 type
        0x01D0 to 8,  // S→C spirit spheres: u32 aid, u16 count
        0x01E1 to 8,  // S→C coins: u32 aid, u16 count
        0x01CF to 28, // S→C devotion: u32 owner, u32 targets[5], u16 range
        0x01FF to 10, // S→C high jump / slide: u32 aid, u16 x, u16 y
        0x08D2 to 10, // S→C fast move: u32 aid, u16 x, u16 y
        0x02DA to 3,  // S→C show-equip setting: u8
        // ── Actors (ActorPackets) ────────────────────────────────────────────
        0x09FF to -1, // S→C standing actor
        0x09FE to -1, // S→C spawning actor
        0x09FD to -1, // S→C walking actor
        0x0080 to 7,  // S→C vanish: u32 aid, u8 type
        0x0086 to 16, // S→C actor move: u32 aid, MoveData[6], u32 tick
        0x009C to 9,  // S→C direction: u32 aid, u16 headDir, u8 dir
        0x0119 to 13, // S→C state (u16 effect)
        0x0229 to 15, // S→C state (u32 effect)
        0x01D7 to 11, // S→C look: u32 aid, u8 type, u16 value, u16 value2
        0x0977 to 14, // S→C actor HP: u32 aid, u32 maxHp, u32 hp
        0x0152 to -1, // S→C guild emblem: u32 guildId, i32 ver, zlib
        0x0151 to 6,  // C→S guild emblem request: u32 guildId
        0x008A to 29, // S→C action (u16 damage)
        0x02E1 to 33, // S→C action (i32 damage)
        0x08C8 to 34, // S→C action (i32 damage, extra byte)
        // ── Ground items (ItemPackets) ───────────────────────────────────────
        0x009D to 17, // S→C item on the floor
        0x009E to 17, // S→C item falling
        0x084B to 19, // S→C item falling (with a u16 type)
        0x00A1 to 6,  // S→C item gone: u32 id
        0x0363 to 6,  // C→S pick up: u32 objectId
        0x0990 to 31, // S→C item obtained (pickup ack)
        // ── Inventory (InventoryPackets) ─────────────────────────────────────
        0x0991 to -1, // S→C inventory list, 24-byte records
        0x0992 to -1, // S→C equipment list, 31-byte records
        0x0A0D to -1, // S→C equipment list, 57-byte records
        0x0439 to 8,  // C→S use item: u16 index, u32 aid
        0x01C8 to 13, // S→C use ack
        0x0362 to 6,  // C→S drop: u16 index, u16 amount
        0x00AF to 6,  // S→C drop ack
        0x07FA to 8,  // S→C item removed
        0x0998 to 8,  // C→S wear: u16 index, u32 location
        0x0999 to 11, // S→C wear ack
        0x00AB to 4,  // C→S take off: u16 index
        0x099A to 9,  // S→C take off ack
        0x013C to 4,  // S→C arrow equipped: u16 index
        // ── Cart (CartPackets, InventoryPackets, StoragePackets) ─────────────
        0x0993 to -1, // S→C cart list, 24-byte records
        0x0A0F to -1, // S→C cart equipment list, 57-byte records
        0x01C5 to 22, // S→C item added to the cart
        0x0125 to 8,  // S→C item removed from the cart: u16 index, i32 amount
        0x0121 to 14, // S→C cart count and weight
        0x012B to 2,  // S→C cart off
        0x01AF to 4,  // C→S change cart: u16 type
        0x0126 to 8,  // C→S body → cart
        0x0127 to 8,  // C→S cart → body
        // ── Storage (StoragePackets) ─────────────────────────────────────────
        0x00F2 to 6,  // S→C storage count: u16 count, u16 max
        0x0995 to -1, // S→C storage list, 24-byte name + 24-byte records
        0x0A10 to -1, // S→C storage equipment list, 24-byte name + 57-byte records
        0x01C4 to 22, // S→C item added to storage
        0x00F6 to 8,  // S→C item removed from storage
        0x00F8 to 2,  // S→C storage closed
        0x07EC to 8,  // C→S body → storage
        0x0364 to 8,  // C→S storage → body
        0x0128 to 8,  // C→S storage → cart
        0x0129 to 8,  // C→S cart → storage
        0x0193 to 2,  // C→S close storage
        // ── Skills (SkillPackets, SkillUnitPackets, AutoSpellPackets) ────────
        0x010F to -1, // S→C skill list
        0x0111 to 39, // S→C skill added
        0x0147 to 39, // S→C auto-run skill
        0x010E to 11, // S→C skill update
        0x07E1 to 15, // S→C skill update 2
        0x0110 to 10, // S→C skill failed
        0x0117 to 18, // S→C ground skill
        0x011A to 15, // S→C skill without damage
        0x09CB to 17, // S→C skill without damage (i32 amount)
        0x013E to 24, // S→C casting
        0x07FB to 25, // S→C casting 2
        0x0114 to 31, // S→C skill hit (u16 damage)
        0x01DE to 33, // S→C skill hit (i32 damage)
        0x018C to 29, // S→C monster info (Sense)
        0x083C to 10, // C→S use skill on target
        0x0438 to 10, // C→S use skill on cell
        0x0366 to 90, // C→S use skill on cell with talkbox
        0x0112 to 4,  // C→S raise skill
        0x09CA to -1, // S→C skill unit
        0x0120 to 6,  // S→C skill unit gone
        0x0192 to 24, // S→C cell type: u16 x, u16 y, u16 type, char[16] map
        0x01CD to 30, // S→C auto-spell list
        0x01CE to 6,  // C→S auto-spell choice
        0x011C to 68, // S→C warp portal destinations: u16 skill, char[16] maps[4]
        0x011B to 20, // C→S warp portal choice: u16 skill, char[16] map
        // ── Status (CharStatusPackets, StatusPackets, EffectPackets) ─────────
        0x00BD to 44, // S→C status sheet
        0x0141 to 14, // S→C stat with bonus
        0x00BE to 5,  // S→C stat point cost
        0x00BC to 6,  // S→C stat raise ack
        0x00BB to 5,  // C→S raise stat
        0x0196 to 9,  // S→C status icon
        0x043F to 25, // S→C status icon with time
        0x0983 to 29, // S→C status icon with total and remaining time
        0x08FF to 24, // S→C status icon on entering
        0x0984 to 28, // S→C status icon on entering 2
        0x019B to 10, // S→C effect
        0x01F3 to 10, // S→C effect 2
        0x0284 to 14, // S→C effect 3
        0x00C0 to 7,  // S→C emotion: u32 aid, u8 type
        0x00BF to 3,  // C→S emotion
        // ── Chat (ChatPackets) ───────────────────────────────────────────────
        0x00F3 to -1, // C→S public chat
        0x008D to -1, // S→C someone's chat
        0x008E to -1, // S→C own chat
        0x0096 to -1, // C→S whisper
        0x0097 to -1, // S→C whisper
        0x09DE to -1, // S→C whisper (with aid)
        0x0098 to 3,  // S→C whisper ack
        0x09DF to 7,  // S→C whisper ack 2
        0x009A to -1, // S→C broadcast
        0x01C3 to -1, // S→C colored broadcast
        0x02C1 to -1, // S→C NPC chat
        0x00C1 to 2,  // C→S user count
        0x00C2 to 6,  // S→C user count
        0x011D to 2,  // C→S memo
        0x00CF to 27, // C→S whisper ignore
        0x00D1 to 4,  // S→C whisper ignore ack
        // ── NPC dialog (NpcDialogPackets) and shop (ShopPackets) ─────────────
        0x0090 to 7, 0x00B9 to 6, 0x00B8 to 7, 0x0146 to 6, 0x0143 to 10, 0x01D5 to -1, // C→S
        0x00B4 to -1, 0x00B5 to 6, 0x00B6 to 6, 0x00B7 to -1, 0x0142 to 6, 0x01D4 to 6, // S→C
        0x0145 to 19, 0x01B3 to 67, 0x08D6 to 6, // S→C
        0x00C4 to 6, 0x00C6 to -1, 0x00C7 to -1, 0x00CA to 3, 0x00CB to 3, 0x0287 to -1, 0x0289 to 12, // S→C
        0x00C5 to 7, 0x00C8 to -1, 0x00C9 to -1, 0x0288 to -1, // C→S
        // ── Party (PartyPackets, SocialPackets) ──────────────────────────────
        0x00F9 to 26, 0x01E8 to 28, 0x0100 to 2, 0x0103 to 30, 0x0102 to 6, 0x07D7 to 8, 0x07DA to 6, // C→S
        0x0108 to -1, 0x02C4 to 26, 0x02C7 to 7, // C→S
        0x00FA to 3, 0x00FB to -1, 0x01E9 to 81, 0x0105 to 31, 0x0101 to 6, 0x07D8 to 8, 0x07FC to 10, // S→C
        0x0107 to 10, 0x0109 to -1, 0x0106 to 10, 0x080E to 14, 0x02C6 to 30, 0x02C5 to 30, // S→C
        // ── Guild (GuildPackets, SocialPackets) ──────────────────────────────
        0x014D to 2, 0x014F to 6, 0x0159 to 54, 0x015B to 54, 0x0165 to 30, 0x015D to 42, 0x0916 to 26, // C→S
        0x0153 to -1, 0x016E to 186, 0x017E to -1, 0x0155 to 16, 0x0161 to -1, // C→S
        0x0168 to 14, 0x016B to 10, 0x0170 to 14, 0x0180 to 6, // C→S
        0x016C to 43, 0x01B6 to 114, 0x0154 to -1, 0x0176 to 106, 0x0162 to -1, 0x016F to 182, // S→C
        0x015A to 66, 0x015C to 90, 0x015E to 6, 0x0174 to -1, 0x0160 to -1, 0x0156 to -1, // S→C
        0x0163 to -1, 0x0166 to -1, 0x016D to 14, 0x01EB to 10, 0x017F to -1, 0x0167 to 3, // S→C
        0x014E to 6, 0x016A to 30, 0x0169 to 3, // S→C
        // ── Friends, trade, equipment view (SocialPackets, TradePackets) ─────
        0x0202 to 26, 0x0203 to 10, 0x0208 to 14, // C→S
        0x0201 to -1, 0x0206 to 11, 0x0207 to 34, 0x0209 to 36, 0x020A to 10, // S→C
        0x00E4 to 6, 0x00E6 to 3, 0x00E8 to 8, 0x00EB to 2, 0x00ED to 2, 0x00EF to 2, // C→S
        0x01F4 to 32, 0x01F5 to 9, 0x080F to 20, 0x00EA to 5, 0x00EC to 3, 0x00EE to 2, // S→C
        0x00F0 to 3, 0x00F1 to 2, // S→C
        0x02D6 to 6, 0x02D8 to 10, // C→S
        0x0A2D to -1, // S→C another player's equipment (EquipMicroscopePackets)
        // ── Vending and buying stores (VendingPackets) ───────────────────────
        0x0130 to 6, 0x0819 to 6, 0x0801 to -1, 0x0815 to -1, 0x0817 to 2, 0x0811 to -1, // C→S
        0x01B2 to -1, 0x012E to 2, // C→S
        0x0131 to 86, 0x0814 to 86, 0x0132 to 6, 0x0816 to 6, 0x0800 to -1, 0x0135 to 7, // S→C
        0x0818 to -1, 0x0810 to 3, 0x012D to 4, 0x0812 to 8, 0x0813 to -1, 0x0A28 to 3, // S→C
        0x0136 to -1, 0x0137 to 6, 0x09E5 to 18, 0x081A to 4, 0x081C to 10, 0x0824 to 6, // S→C
        // ── Chat rooms (ChatRoomPackets) ─────────────────────────────────────
        0x00D5 to -1, 0x00DE to -1, 0x00D9 to 14, 0x00E3 to 2, 0x00E0 to 30, 0x00E2 to 26, // C→S
        0x00D7 to -1, 0x00D8 to 6, 0x00D6 to 3, 0x00DB to -1, 0x00DA to 3, 0x00DC to 28, // S→C
        0x00DD to 29, 0x00DF to -1, 0x00E1 to 30, // S→C
        // ── Item crafting (ItemCraftPackets) ─────────────────────────────────
        0x0178 to 4, 0x017A to 4, 0x017C to 6, 0x01AE to 4, 0x018E to 10, // C→S
        0x0177 to -1, 0x0179 to 5, 0x017B to -1, 0x017D to 7, 0x01AD to -1, 0x018D to -1, // S→C
        0x018F to 6, // S→C
        // ── Quests (QuestPackets) ────────────────────────────────────────────
        0x02B6 to 7, // C→S
        0x09F8 to -1, 0x09F9 to 143, 0x02B4 to 6, 0x09FA to -1, 0x08FE to -1, 0x02B7 to 7, // S→C
        // ── Player market, navigation ────────────────────────────────────────
        0x0BA0 to -1, 0x0BA2 to -1, // C→S
        0x0BA1 to -1, 0x0BA3 to -1, 0x08E2 to 27, // S→C
    )

    /** The total length of packet [id]: positive, -1 for variable, 0 when unregistered. */
    fun lengthOf(id: Int): Int = FIXED[id] ?: 0
}
