/*
 * Decodes the server's inventory, equipment and item-result packets into immutable InvItem lists
 * and small ack records, and encodes the client's use, drop, wear and take-off requests. Every
 * parser wraps the raw bytes in a PacketBuffer, reads the 16-bit command first or skips it, then
 * reads fields in fixed order. A failed size check returns null. The list parsers choose a record
 * stride from the command, the ProtocolCodec.is20041215() mode and the body length. Slot bitmask
 * helpers and lookFromEquip turn the parsed wearState and location masks into slot labels, a
 * single anchor slot and a paperdoll look.
 */
package net.telvetra.client.net

/**Inventory packet codec.*/
object InventoryPackets {

    /**
     * Bytes before the first item record: the command plus the rest of the list header. The
     * ZC_INVENTORY_ITEMLIST_* lists use HEADER_INVTYPE, one byte longer.
     */
    private const val HEADER = 4
    private const val HEADER_INVTYPE = 5

    const val CZ_USE_ITEM = 0x0439
    const val CZ_ITEM_THROW = 0x0362
    const val CZ_REQ_WEAR_EQUIP = 0x0998
    const val CZ_REQ_TAKEOFF_EQUIP = 0x00ab

    const val ZC_ITEM_THROW_ACK = 0x00af
    const val ZC_USE_ITEM_ACK2 = 0x01c8
    const val ZC_EQUIP_ARROW = 0x013c
    const val ZC_DELETE_ITEM_FROM_BODY = 0x07fa
    const val ZC_ACK_WEAR_EQUIP = 0x00aa
    const val ZC_ACK_WEAR_EQUIP_V5 = 0x0999
    const val ZC_ACK_TAKEOFF_EQUIP = 0x00ac
    const val ZC_ACK_TAKEOFF_EQUIP_V5 = 0x099a

    const val ZC_NORMAL_ITEMLIST4 = 0x0991
    const val ZC_EQUIPMENT_ITEMLIST4 = 0x0992
    const val ZC_EQUIPMENT_ITEMLIST5 = 0x0a0d
    const val ZC_NORMAL_ITEMLIST_V1 = 0x00a3

    const val ZC_INVENTORY_START = 0x0b08
    const val ZC_INVENTORY_END = 0x0b0b
    const val ZC_INVENTORY_ITEMLIST_NORMAL = 0x0b09
    const val ZC_INVENTORY_ITEMLIST_EQUIP = 0x0b39
    const val ZC_EQUIPMENT_ITEMLIST_V1 = 0x00a4

    /**
     * Fixed size of one item record per list layout; a list body is read as bodyLen / stride
     * records.
     */
    private const val NORMAL_STRIDE = 24
    private const val NORMAL_STRIDE_V2 = 34
    private const val NORMAL_STRIDE_V1 = 10
    const val EQUIP_STRIDE_V1 = 20
    const val EQUIP_STRIDE_V4 = 31
    const val EQUIP_STRIDE_V5 = 57
    const val EQUIP_STRIDE_V6 = 68

    const val TYPE_HEALING = 0
    const val TYPE_USABLE = 2
    const val TYPE_ETC = 3
    const val TYPE_ARMOR = 4
    const val TYPE_WEAPON = 5
    const val TYPE_CARD = 6
    const val TYPE_PETEGG = 7
    const val TYPE_PETEQUIP = 8
    const val TYPE_AMMO = 10
    const val TYPE_USABLE_SKILL = 11
    const val TYPE_USABLE_UNK = 18

    const val LOC_HEAD_BOTTOM = 0x001
    const val LOC_WEAPON = 0x002
    const val LOC_GARMENT = 0x004
    const val LOC_ARMOR = 0x010
    const val LOC_SHIELD = 0x020
    const val LOC_SHOES = 0x040
    const val LOC_ACCESSORY1 = 0x008
    const val LOC_ACCESSORY2 = 0x080
    const val LOC_HEAD_TOP = 0x100
    const val LOC_HEAD_MID = 0x200
    const val LOC_COSTUME_HEAD_TOP = 0x0400
    const val LOC_COSTUME_HEAD_MID = 0x0800
    const val LOC_COSTUME_HEAD_LOW = 0x1000
    const val LOC_COSTUME_GARMENT = 0x2000
    const val LOC_AMMO = 0x8000
    const val LOC_SHADOW_ARMOR     = 0x0001_0000
    const val LOC_SHADOW_WEAPON    = 0x0002_0000
    const val LOC_SHADOW_SHIELD    = 0x0004_0000
    const val LOC_SHADOW_SHOES     = 0x0008_0000
    const val LOC_SHADOW_ACCESSORY1 = 0x0010_0000
    const val LOC_SHADOW_ACCESSORY2 = 0x0020_0000

    /**
     * Array order sets priority in primaryLocation: the first slot whose bit is set wins, so head
     * top beats head mid and head bottom.
     */
    val EQUIP_SLOTS = longArrayOf(
        LOC_HEAD_TOP.toLong(), LOC_HEAD_MID.toLong(), LOC_HEAD_BOTTOM.toLong(), LOC_ARMOR.toLong(), LOC_WEAPON.toLong(),
        LOC_SHIELD.toLong(), LOC_GARMENT.toLong(), LOC_SHOES.toLong(), LOC_ACCESSORY1.toLong(), LOC_ACCESSORY2.toLong(),
        LOC_AMMO.toLong()
    )

    /**
     * Costume and shadow bits. OR-ed together, they form the mask that isCostumeLocation tests
     * against.
     */
    val COSTUME_SLOTS = longArrayOf(
        LOC_COSTUME_HEAD_TOP.toLong(), LOC_COSTUME_HEAD_MID.toLong(), LOC_COSTUME_HEAD_LOW.toLong(),
        LOC_COSTUME_GARMENT.toLong(), LOC_SHADOW_ARMOR.toLong(), LOC_SHADOW_WEAPON.toLong(), LOC_SHADOW_SHIELD.toLong(),
        LOC_SHADOW_SHOES.toLong(), LOC_SHADOW_ACCESSORY1.toLong(), LOC_SHADOW_ACCESSORY2.toLong(),
    )

    /**
     * 0x002 or 0x020 = 0x022; a mask counts as two-handed only when both bits are set.
     */
    const val LOC_BOTH_HANDS = LOC_WEAPON or LOC_SHIELD

    /**
     * Matches the whole mask exactly, so a combined mask such as 0x022 or 0x301, any shadow slot
     * and 0 all give an empty string. All head slots, costume ones included, share the label
     * "head".
     */
    fun slotLabel(loc: Long): String =
        when (loc.toInt()) {
            LOC_HEAD_TOP -> "head"
            LOC_HEAD_MID -> "head"
            LOC_HEAD_BOTTOM -> "head"
            LOC_ARMOR -> "body"
            LOC_WEAPON -> "R-hand"
            LOC_SHIELD -> "L-hand"
            LOC_GARMENT -> "robe"
            LOC_ACCESSORY1 -> "acc.1"
            LOC_SHOES -> "shoes"
            LOC_ACCESSORY2 -> "acc.2"
            LOC_AMMO -> "ammo"
            LOC_COSTUME_HEAD_TOP, LOC_COSTUME_HEAD_MID,
            LOC_COSTUME_HEAD_LOW -> "head"
            LOC_COSTUME_GARMENT -> "robe"
            else -> ""
        }

    /**
     * Example: 0x0400 or 0x0001_0000 gives true, and 0x0002 gives false. A mask with both a normal
     * and a costume bit also gives true.
     */
    fun isCostumeLocation(loc: Long): Boolean =
        (loc and COSTUME_SLOTS.fold(0L) { acc, v -> acc or v }) != 0L

    /** Maps multi-slot equip bitmasks to the client's single equip anchor. */
    fun primaryLocation(location: Long): Long = when {
        // Example: 0x022 gives 0x022; 0x301 (top, mid and bottom) gives 0x100. A mask with no
        // known bit, 0 included, is returned unchanged.
        isTwoHanded(location) -> LOC_BOTH_HANDS.toLong()
        else -> EQUIP_SLOTS.firstOrNull { (location and it) != 0L }
            ?: COSTUME_SLOTS.firstOrNull { (location and it) != 0L }
            ?: location
    }

    /**
     * A positive spriteNumber, sent only by the equip-list layouts, overrides itemId as the
     * displayed look.
     */
    fun viewId(item: InvItem): Int =
        if (item.spriteNumber > 0) item.spriteNumber else item.itemId

    enum class Tab { USABLE, EQUIP, ETC }

    /**
     * location holds the slots the item can occupy and wearState the slots it occupies now. For
     * equip lists amount is always 1, and cards holds four values whose width depends on the
     * layout.
     */
    data class InvItem(
        val index: Int,
        val itemId: Int,
        val type: Int,
        val amount: Int,
        val identified: Boolean,
        val damaged: Boolean = false,
        val refine: Int = 0,
        val location: Long = 0,
        val wearState: Long = 0,
        val cards: IntArray = IntArray(4),
        val spriteNumber: Int = 0,
        val placeEtcTab: Boolean = false,
    ) {
        /**
         * Ammo and cards are never reported as equipped, even with a nonzero wearState.
         */
        val equipped: Boolean get() = wearState != 0L && type != TYPE_AMMO && type != TYPE_CARD

        /**
         * placeEtcTab is checked first, so it overrides the type. Ammo (type 10) lands in ETC here
         * although isEquipType counts it as equipment.
         */
        fun tab(): Tab = when {
            placeEtcTab -> Tab.ETC
            type == TYPE_HEALING || type == TYPE_USABLE ||
                type == TYPE_USABLE_SKILL || type == TYPE_USABLE_UNK -> Tab.USABLE
            type == TYPE_ARMOR || type == TYPE_WEAPON ||
                type == TYPE_PETEGG || type == TYPE_PETEQUIP -> Tab.EQUIP
            else -> Tab.ETC
        }

        /** Consumable item type (Usable tab). */
        val isConsumableType: Boolean
            get() = type == TYPE_HEALING || type == TYPE_USABLE ||
                type == TYPE_USABLE_SKILL || type == TYPE_USABLE_UNK

        /**
         * Unlike tab(), this includes TYPE_AMMO, so ammo is hotkeyable while shown under ETC.
         */
        val isEquipType: Boolean
            get() = type == TYPE_ARMOR || type == TYPE_WEAPON ||
                type == TYPE_PETEGG || type == TYPE_PETEQUIP || type == TYPE_AMMO

        val isHotkeyableType: Boolean get() = isConsumableType || isEquipType

        /**
         * Negative amounts become 0. Both helpers return a copy that shares the same cards array.
         */
        fun withAmount(n: Int) = copy(amount = n.coerceAtLeast(0))
        fun withWear(state: Long) = copy(wearState = state)
    }

    data class UseAck(
        val index: Int,
        val itemId: Int,
        val aid: Long,
        val amount: Int,
        val success: Boolean,
    )

    data class ThrowAck(val index: Int, val amount: Int)

    data class DeleteAck(val index: Int, val amount: Int)

    /**
     * success is already normalised: the new and legacy wear parsers read the result byte with
     * opposite meanings and store true for success in both.
     */
    data class WearAck(
        val index: Int,
        val wearLocation: Long,
        val sprite: Int,
        val success: Boolean,
    )

    data class TakeOffAck(
        val index: Int,
        val wearLocation: Long,
        val success: Boolean,
    )

    /** Slot open if location has any of the slot's bits. */
    fun fitsSlot(itemLocation: Long, slotLoc: Long): Boolean =
        (itemLocation and slotLoc) != 0L

    /**
     * Example: 0x022 gives true, but 0x002 alone or 0x020 alone gives false.
     */
    fun isTwoHanded(location: Long): Boolean =
        (location and LOC_BOTH_HANDS.toLong()) == LOC_BOTH_HANDS.toLong()

    /**
     * Returns null when the packet is shorter than the header or the body is too short for one
     * record. An empty body gives an empty list. Trailing bytes past count * stride are ignored.
     */
    fun parseNormalList(packet: ByteArray): List<InvItem>? {
        if (packet.size < HEADER) return null
        val cmd = PacketBuffer.wrap(packet).readU16()
        // Only ZC_INVENTORY_ITEMLIST_NORMAL uses the wider record with 32-bit item id and cards,
        // and the five-byte header.
        val invListType = cmd == ZC_INVENTORY_ITEMLIST_NORMAL
        val header = if (invListType) HEADER_INVTYPE else HEADER
        if (packet.size < header) return null
        val bodyLen = packet.size - header
        if (bodyLen < 0) return null
        val stride = when {
            invListType -> NORMAL_STRIDE_V2
            cmd == ZC_NORMAL_ITEMLIST_V1 -> NORMAL_STRIDE_V1
            // In is20041215 mode, any positive body length divisible by 10 is read as 10-byte
            // records. A 240-byte body is thus read as 24 items, not as 10 items of 24 bytes.
            ProtocolCodec.is20041215() &&
                bodyLen > 0 && bodyLen % NORMAL_STRIDE_V1 == 0 -> NORMAL_STRIDE_V1
            else -> NORMAL_STRIDE
        }
        // Integer division: a 50-byte body at stride 24 gives 2 items, and the last 2 bytes are
        // never read.
        val count = bodyLen / stride
        if (bodyLen > 0 && count == 0) return null
        val buf = PacketBuffer.wrap(packet).apply { skip(header) }
        val out = ArrayList<InvItem>(count)
        repeat(count) {
            // The 10-byte layout has an identified byte and a 16-bit slot mask, and no cards or
            // flags.
            if (stride == NORMAL_STRIDE_V1) {
                val index = buf.readU16()
                val itemId = buf.readU16()
                val type = buf.readU8()
                val identified = buf.readU8() != 0
                val amount = buf.readI16().coerceAtLeast(0)
                val loc = buf.readU16().toLong()
                // Ammo gets the slot mask as location with wearState 0. Every other type gets it
                // as wearState with location 0.
                val equipped = type == TYPE_AMMO
                out += InvItem(
                    index = index,
                    itemId = itemId,
                    type = type,
                    amount = amount,
                    identified = identified,
                    location = if (equipped) loc else 0L,
                    wearState = if (equipped) 0L else loc,
                )
            } else {
                val index = buf.readU16()
                // The item id is 32-bit only in the ZC_INVENTORY_ITEMLIST_NORMAL layout; the
                // 24-byte layout reads 16 bits.
                val itemId = if (invListType) buf.readU32().toInt() else buf.readU16()
                val type = buf.readU8()
                val amount = buf.readI16().coerceAtLeast(0)
                val loc = buf.readU32()
                val cards = if (invListType) {
                    IntArray(4) { buf.readU32().toInt() }
                } else {
                    IntArray(4) { buf.readU16() }
                }
                // This 32-bit field is read and dropped only to reach the flags byte.
                buf.readI32()
                // Bit 0 sets identified and bit 1 forces the ETC tab; damaged and refine are not
                // sent in this layout.
                val flags = buf.readU8()
                val equipped = type == TYPE_AMMO
                out += InvItem(
                    index = index,
                    itemId = itemId,
                    type = type,
                    amount = amount,
                    identified = flags and 1 != 0,
                    damaged = false,
                    refine = 0,
                    location = if (equipped) loc else 0L,
                    wearState = if (equipped) 0L else loc,
                    cards = cards,
                    placeEtcTab = flags and 2 != 0,
                )
            }
        }
        return out
    }

    /** Parses any equipment item list variant; the stride comes from the command or the body length. */
    fun parseEquipList(packet: ByteArray): List<InvItem>? {
        if (packet.size < HEADER) return null
        val cmd = PacketBuffer.wrap(packet).readU16()
        val invListType = cmd == ZC_INVENTORY_ITEMLIST_EQUIP
        val header = if (invListType) HEADER_INVTYPE else HEADER
        if (packet.size < header) return null
        val bodyLen = packet.size - header
        // An empty body gives an empty list rather than null.
        if (bodyLen <= 0) return emptyList()

        // The command picks the stride when known. Otherwise, outside is20041215 mode or when not
        // divisible by 20, the body length is tried against 68, 57 and 31 in that order, and null
        // is returned if none divides it.
        val stride = when {
            invListType -> EQUIP_STRIDE_V6
            bodyLen % EQUIP_STRIDE_V6 == 0 && cmd == ZC_INVENTORY_ITEMLIST_EQUIP -> EQUIP_STRIDE_V6
            cmd == ZC_EQUIPMENT_ITEMLIST4 -> EQUIP_STRIDE_V4
            cmd == ZC_EQUIPMENT_ITEMLIST5 || cmd == 0x0A0F -> EQUIP_STRIDE_V5
            cmd == ZC_EQUIPMENT_ITEMLIST_V1 -> EQUIP_STRIDE_V1
            // In is20041215 mode, a body divisible by 20 uses the oldest layout even for an
            // unknown command.
            ProtocolCodec.is20041215() && bodyLen % EQUIP_STRIDE_V1 == 0 -> EQUIP_STRIDE_V1
            else -> when {
                // Example: a 136-byte body gives stride 68 and 2 items. A body divisible by no
                // candidate makes the whole parse return null.
                bodyLen % EQUIP_STRIDE_V6 == 0 -> EQUIP_STRIDE_V6
                bodyLen % EQUIP_STRIDE_V5 == 0 -> EQUIP_STRIDE_V5
                bodyLen % EQUIP_STRIDE_V4 == 0 -> EQUIP_STRIDE_V4
                else -> return null
            }
        }
        // Remainder bytes past the last whole record are ignored.
        val count = bodyLen / stride
        if (count == 0) return emptyList()

        val buf = PacketBuffer.wrap(packet).apply { skip(header) }
        val out = ArrayList<InvItem>(count)
        repeat(count) {
            // Start of this record, used after the reads to align the buffer to the next record.
            val itemStart = buf.position
            if (stride == EQUIP_STRIDE_V1) {
                val index = buf.readU16()
                val itemId = buf.readU16()
                val type = buf.readU8()
                val identified = buf.readU8() != 0
                val location = buf.readU16().toLong()
                val wearState = buf.readU16().toLong()
                val damaged = buf.readU8() != 0
                val refine = buf.readU8()
                val cards = IntArray(4) { buf.readU16() }
                // Positional arguments: amount is fixed at 1 and spriteNumber stays 0. The 16-bit
                // location and wearState are widened to Long.
                out += InvItem(
                    index, itemId, type, 1, identified,
                    damaged, refine, location, wearState,
                    cards,
                )
            } else {
                val index = buf.readU16()
                // Only the 68-byte layout carries 32-bit item ids and cards.
                val itemId = if (stride >= EQUIP_STRIDE_V6) {
                    buf.readU32().toInt()
                } else {
                    buf.readU16()
                }
                val type = buf.readU8()
                val location = buf.readU32()
                val wearState = buf.readU32()
                // Layouts below 68 bytes send refine before the cards. The 68-byte layout sends it
                // later, so it starts at 0 and is overwritten there.
                var refine = if (stride < EQUIP_STRIDE_V6) buf.readU8() else 0
                val cards = if (stride >= EQUIP_STRIDE_V6) {
                    IntArray(4) { buf.readU32().toInt() }
                } else {
                    IntArray(4) { buf.readU16() }
                }
                buf.readI32()
                buf.readU16()
                val spriteNumber = buf.readU16()

                var identified: Boolean
                var damaged: Boolean
                // All three layouts end with a flags byte: bit 0 sets identified and bit 1 sets
                // damaged. The larger layouts put extra skipped bytes before it.
                if (stride >= EQUIP_STRIDE_V6) {
                    buf.readU8()
                    buf.skip(25)
                    refine = buf.readU8()
                    buf.readU8()
                    val flags = buf.readU8()
                    identified = flags and 1 != 0
                    damaged = flags and 2 != 0
                } else if (stride >= EQUIP_STRIDE_V5) {
                    buf.readU8()
                    buf.skip(25)
                    val flags = buf.readU8()
                    identified = flags and 1 != 0
                    damaged = flags and 2 != 0
                } else {
                    val flags = buf.readU8()
                    identified = flags and 1 != 0
                    damaged = flags and 2 != 0
                }
                // If the reads used fewer bytes than the stride, the gap is skipped so the next
                // record starts on its boundary. Excess reads are not corrected.
                val consumed = buf.position - itemStart
                if (consumed < stride) buf.skip(stride - consumed)

                // Amount is always 1 for equipment entries.
                out += InvItem(
                    index = index,
                    itemId = itemId,
                    type = type,
                    amount = 1,
                    identified = identified,
                    damaged = damaged,
                    refine = refine,
                    location = location,
                    wearState = wearState,
                    cards = cards,
                    spriteNumber = spriteNumber,
                )
            }
        }
        return out
    }

    /** Build paperdoll look from equipped items. */
    fun lookFromEquip(items: List<InvItem>): EquipPackets.Look {
        // Null means no item covered that slot. A later item in the list overwrites an earlier one
        // for the same slot.
        var weapon: Int? = null
        var shield: Int? = null
        var bottom: Int? = null
        var top: Int? = null
        var mid: Int? = null
        var robe: Int? = null
        // Uses wearState only, so items that are not worn set nothing. A two-handed item sets only
        // the weapon sprite and leaves the shield as any earlier item set it.
        fun apply(it: InvItem) {
            val sprite = viewId(it)
            val loc = it.wearState.toInt()
            if (isTwoHanded(it.wearState)) {
                weapon = sprite
            } else {
                if (loc and LOC_WEAPON != 0) weapon = sprite
                if (loc and LOC_SHIELD != 0) shield = sprite
            }
            if (loc and LOC_HEAD_TOP != 0) top = sprite
            if (loc and LOC_HEAD_MID != 0) mid = sprite
            if (loc and LOC_HEAD_BOTTOM != 0) bottom = sprite
            if (loc and LOC_GARMENT != 0) robe = sprite
        }
        items.forEach { apply(it) }
        // A second pass after all normal slots, so a costume piece always overrides the matching
        // head or robe sprite, whatever the list order.
        items.forEach {
            val sprite = viewId(it)
            val loc = it.wearState.toInt()
            if (loc and LOC_COSTUME_HEAD_TOP != 0) top = sprite
            if (loc and LOC_COSTUME_HEAD_MID != 0) mid = sprite
            if (loc and LOC_COSTUME_HEAD_LOW != 0) bottom = sprite
            if (loc and LOC_COSTUME_GARMENT != 0) robe = sprite
        }
        // Argument order for Look is weapon, shield, top, mid, bottom, robe. The local bottom is
        // passed after mid.
        return EquipPackets.Look(weapon, shield, top, mid, bottom, robe)
    }

    fun parseUseAck(packet: ByteArray): UseAck? {
        // 13 bytes cover the command plus index, item id, account id, amount and result.
        if (packet.size < 13) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2) // ZC_USE_ITEM_ACK2
        return UseAck(
            index = buf.readU16(),
            itemId = buf.readU16(),
            aid = buf.readU32(),
            amount = buf.readU16(),
            success = buf.readU8() != 0,
        )
    }

    fun parseThrowAck(packet: ByteArray): ThrowAck? {
        if (packet.size < 6) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        return ThrowAck(index = buf.readU16(), amount = buf.readU16())
    }

    fun parseWearAck(packet: ByteArray): WearAck? {
        if (packet.size < 11) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        return WearAck(
            index = buf.readU16(),
            wearLocation = buf.readU32(),
            sprite = buf.readU16(),
            success = buf.readU8() == 0,
        )
    }

    /**
     * The legacy ack is 7 bytes with a 16-bit location; from 9 bytes on, a 16-bit sprite comes
     * before the result byte.
     */
    fun parseLegacyWearAck(packet: ByteArray): WearAck? {
        if (packet.size < 7) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val index = buf.readU16()
        val location = buf.readU16().toLong()
        var sprite = 0
        // The result byte follows the sprite when one is present. A 7- or 8-byte packet gives
        // sprite 0.
        val result = if (packet.size >= 9) {
            sprite = buf.readU16()
            buf.readU8()
        } else {
            buf.readU8()
        }
        // In the legacy form, only result 1 is success. The new form at parseWearAck treats 0 as
        // success.
        return WearAck(
            index = index,
            wearLocation = location,
            sprite = sprite,
            success = result == 1,
        )
    }

    /**
     * Returns the 16-bit value after the command, an inventory index going by the ammo equip
     * command it is read for.
     */
    fun parseEquipArrow(packet: ByteArray): Int? {
        if (packet.size < 4) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        return buf.readU16()
    }

    fun parseTakeOffAck(packet: ByteArray): TakeOffAck? {
        if (packet.size < 9) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        // Here result 0 means success; the legacy parser treats any nonzero result as success.
        return TakeOffAck(
            index = buf.readU16(),
            wearLocation = buf.readU32(),
            success = buf.readU8() == 0,
        )
    }

    fun parseLegacyTakeOffAck(packet: ByteArray): TakeOffAck? {
        if (packet.size < 7) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        // Legacy layout: 16-bit location and the opposite success convention to parseTakeOffAck.
        return TakeOffAck(
            index = buf.readU16(),
            wearLocation = buf.readU16().toLong(),
            success = buf.readU8() != 0,
        )
    }

    fun parseDelete(packet: ByteArray): DeleteAck? {
        if (packet.size < 8) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        // This 16-bit field before the index is read and dropped.
        buf.readU16()
        return DeleteAck(index = buf.readU16(), amount = buf.readU16())
    }

    /**
     * The command id comes from ProtocolCodec rather than the CZ_ constants in this object. The
     * account id follows the inventory index.
     */
    fun buildUseItem(index: Int, accountId: Long): ByteArray =
        PacketBuffer.allocate(8).apply {
            writeU16(ProtocolCodec.czUseItemId)
            writeU16(index)
            writeU32(accountId)
        }.asByteArray()

    fun buildThrowItem(index: Int, amount: Int): ByteArray =
        PacketBuffer.allocate(6).apply {
            writeU16(ProtocolCodec.czDropId)
            writeU16(index)
            // An amount of 0 or less is sent as 1.
            writeU16(amount.coerceAtLeast(1))
        }.asByteArray()

    fun buildWearEquip(index: Int, location: Long): ByteArray =
        if (ProtocolCodec.is20041215()) {
            // In is20041215 mode, the request is 6 bytes and keeps only the low 16 bits of
            // location. For example, 0x0001_0002 is sent as 0x0002, dropping shadow bits.
            PacketBuffer.allocate(6).apply {
                writeU16(ProtocolCodec.czWearEquipId)
                writeU16(index)
                writeU16((location and 0xFFFFL).toInt())
            }.asByteArray()
        } else {
            // Other modes send the full 32-bit location in an 8-byte request.
            PacketBuffer.allocate(8).apply {
                writeU16(ProtocolCodec.czWearEquipId)
                writeU16(index)
                writeU32(location)
            }.asByteArray()
        }

    /**
     * Takes only the inventory index; the slot to clear is not sent.
     */
    fun buildTakeOffEquip(index: Int): ByteArray =
        PacketBuffer.allocate(4).apply {
            writeU16(ProtocolCodec.czTakeOffEquipId)
            writeU16(index)
        }.asByteArray()
}
