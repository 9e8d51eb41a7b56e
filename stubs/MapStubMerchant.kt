// Stand-in (not a real game server): the NPCs, shops, storage, cart, vendors, player market and card insertion of
// MapStub's map session. A merchant (job 5, base level 50) starts with a purse, a few goods and a cart; the Guide
// talks through a short script with a menu and two inputs, the Tool Dealer buys and sells, the Cash Dealer sells
// for cash points, the Kafra keeps a storage, the Vendor (another player) has a vending shop, and a merchant opens
// its own stall of cart goods, which the others on its map see and buy from. Every answer is computed from the
// request and this state: zeny, cash points, the bag's weight, the amounts in the bag, the storage, the cart and
// the vendors' stock.
package net.telvetra.stubs

import java.util.WeakHashMap

/**
 * A merchant's storage and cart (kept per character across sessions), its cart's option bit, inserted cards and
 * cash points.
 */
internal class MerchantSheet {
    val storage = mutableListOf<MapStub.Item>()
    val cart = mutableListOf<MapStub.Item>()
    var cartBit = CART_BITS[0]
    val cards = HashMap<Int, Int>()
    var cash = CASH_POINTS
}

/** What the stand-in knows of an item: its type, weight (tenths) and the price a shop asks. */
internal class Ware(val type: Int, val weight: Int, val price: Int)

private val WARES = mapOf(
    501 to Ware(0, 70, 50),
    512 to Ware(0, 10, 15),
    909 to Ware(3, 1, 6),
    1201 to Ware(5, 400, 50),
    2101 to Ware(4, 300, 500),
    4001 to Ware(6, 10, 20),
)
private val TOOL_DEALER = listOf(501, 512, 1201)
private val CASH_DEALER = listOf(501, 512)
private val MERCHANT_KIT = listOf(909 to 10, 2101 to 1, 4001 to 1)
private const val MERCHANT = 5
private const val START_ZENY = 1000L
private const val MERCHANT_LEVEL = 50L
private const val CASH_POINTS = 500L
private const val CHANGE_CART = 154
private const val VENDING = 41
private const val STORAGE_MAX = 600
private const val CART_MAX = 100
private const val CART_MAX_WEIGHT = 8000
private const val PAGE = 10
private val CART_BITS = intArrayOf(0x8, 0x80, 0x100, 0x200, 0x400)

/** One line of a vendor's shop. */
private class Stock(val index: Int, val itemId: Int, var amount: Int, val price: Int)

/** A merchant's open stall: [title] and its [stock], lines of the [owner]'s cart (by cart index). */
private class Stall(val owner: MapStub.Session, val title: String, val stock: List<Stock>)

/** A connection's talks: the step of each NPC's script, the number given to the Guide and the vendors' stock. */
private class Talk {
    val step = HashMap<Long, Int>()
    var number = 0
    var dealer = 0L
    val shops = HashMap<Long, MutableList<Stock>>()
}

private val sheets = WeakHashMap<GameStub.Char, MerchantSheet>()
private val talks = WeakHashMap<MapStub.Session, Talk>()
/** The merchants' open stalls. */
private val stalls = mutableListOf<Stall>()

/** The character's sheet; made on its first map load, when a merchant also gets the purse and the goods. */
private val GameStub.Char.merchant: MerchantSheet
    get() = synchronized(sheets) {
        sheets.getOrPut(this) {
            if (jobId == MERCHANT) {
                zeny += START_ZENY
                MERCHANT_KIT.forEach { (id, n) ->
                    val w = WARES.getValue(id)
                    items += MapStub.Item((items.maxOfOrNull { it.index } ?: 1) + 1, id, w.type, n, w.weight)
                }
            }
            MerchantSheet()
        }
    }

private val MapStub.Session.talk: Talk
    get() = synchronized(talks) {
        talks.getOrPut(this) {
            Talk().apply {
                actors.filter { it.spawn.type == PC }.forEach { v ->
                    shops[v.id] = mutableListOf(Stock(0, 501, 20, 40), Stock(1, 909, 30, 8))
                }
            }
        }
    }

/**
 * On each map load, before the bag is listed: a merchant's first purse and goods, its base level (0x00B0 type
 * 11), its cart (0x0229 with the cart bit, 0x0993, 0x0121) and the signs of the vendors and stalls on the map
 * (0x0131).
 */
internal fun MapStub.Session.merchantMapLoaded() {
    if (pc.jobId == MERCHANT) {
        val m = pc.merchant
        par(SP_BASELEVEL, MERCHANT_LEVEL)
        c.send(packet(15) { u16(0x0229); u32(pc.aid); u16(0); u16(0); u32(m.cartBit.toLong()); u8(0) })
        c.send(itemList(0x0993, m.cart, 0))
        cartCount(m)
    }
    for (v in actors.filter { it.spawn.type == PC }) {
        c.send(packet(86) { u16(0x0131); u32(v.id); fixed("${v.spawn.name}'s goods", 80) })
    }
    stallsOn(pc.map).forEach { c.send(sign(it)) }
}

/**
 * A merchant's skill used on itself: Change Cart answers with its auto-run (0x0147, which opens the cart picker),
 * Vending with the stall's setup (0x012D, 2 + level lines).
 */
internal fun MapStub.Session.useMerchantSkill(skillId: Int, level: Int) {
    if (pc.jobId != MERCHANT) return
    when (skillId) {
        CHANGE_CART -> c.send(packet(39) {
            u16(0x0147); u16(CHANGE_CART); i32(4); u16(level); u16(0); u16(0); fixed("MC_CHANGECART", 24); u8(0)
        })
        VENDING -> c.send(packet(4) { u16(0x012D); u16(2 + level) })
    }
}

/** The requests [handleMerchant] answers. */
internal val MERCHANT_IDS = setOf(0x0090, 0x00B9, 0x00B8, 0x0146, 0x0143, 0x01D5, 0x00C5, 0x00C8, 0x00C9, 0x07EC, 0x0364,
    0x0193, 0x0126, 0x0127, 0x01AF, 0x0130, 0x0801, 0x0BA0, 0x017A, 0x017C, 0x0288, 0x01B2, 0x012E, 0x0BA2)

/**
 * NPC talk 0x0090 (the Guide's script: 0x00B4 text, 0x00B5 next, 0x00B7 menu, 0x0142 number, 0x01D4 text, 0x00B6
 * close; the Tool Dealer's 0x00C4 buy-or-sell; the Cash Dealer's 0x0287; the Kafra's storage 0x00F2 + 0x0995),
 * next 0x00B9, menu 0x00B8, number 0x0143, text 0x01D5, close 0x0146; shop 0x00C5 → 0x00C6 / 0x00C7, buy 0x00C8
 * and sell 0x00C9 → 0x00CA / 0x00CB; cash buy 0x0288 → 0x0289; storage in 0x07EC, out 0x0364, close 0x0193 →
 * 0x00F8; cart in 0x0126, out 0x0127, change 0x01AF; vendor 0x0130 → 0x0800, buy 0x0801 → 0x0135; stall open
 * 0x01B2 → 0x0A28, 0x0136 and the sign 0x0131, close 0x012E → 0x0132; market 0x0BA0 → 0x0BA1, checkout 0x0BA2 →
 * 0x0BA3; card 0x017A → 0x017B, 0x017C → 0x017D.
 */
internal fun MapStub.Session.handleMerchant(id: Int, b: ByteArray) {
    when (id) {
        0x0090 -> contact(b.u32(0))
        0x00B9 -> guide(b.u32(0), 0, "")
        0x00B8 -> guide(b.u32(0), b[4].toInt() and 0xFF, "")
        0x0143 -> guide(b.u32(0), b.i32(4), "")
        0x01D5 -> guide(b.u32(0), 0, b.str(4, b.size - 4))
        0x0146 -> talk.step.remove(b.u32(0))
        0x00C5 -> deal(b.u32(0), b[4].toInt() != 0)
        0x00C8 -> buy(lines(b, 0).map { (amount, itemId) -> itemId to amount })
        0x00C9 -> sell(lines(b, 0))
        0x07EC -> moveItem(pc.items, pc.merchant.storage, b.u16(0), b.i32(2), toStorage = true)
        0x0364 -> moveItem(pc.merchant.storage, pc.items, b.u16(0), b.i32(2), toStorage = true)
        0x0193 -> c.send(packet(2) { u16(0x00F8) })
        0x0126 -> moveItem(pc.items, pc.merchant.cart, b.u16(0), b.i32(2), toStorage = false)
        0x0127 -> moveItem(pc.merchant.cart, pc.items, b.u16(0), b.i32(2), toStorage = false)
        0x01AF -> changeCart(b.u16(0))
        0x0130 -> vendList(b.u32(0))
        0x0801 -> vendBuy(b.u32(0), lines(b, 8))
        0x0BA0 -> market(b[0].toInt(), b.u16(1), b.i32(11))
        0x0BA2 -> checkout(b)
        0x0288 -> cashBuy(b.u32(0), (0 until b.u16(4)).map { b.u16(8 + 4 * it) to b.u16(6 + 4 * it) })
        0x01B2 -> openStall(b)
        0x012E -> closeStall()
        0x017A -> cardTargets(b.u16(0))
        0x017C -> insertCard(b.u16(0), b.u16(2))
    }
}

/** (u16, u16) pairs from [from] to the end of the body. */
private fun lines(b: ByteArray, from: Int) = (from until b.size - 3 step 4).map { b.u16(it) to b.u16(it + 2) }

private fun MapStub.Session.contact(npcId: Long) {
    val npc = actors.firstOrNull { it.id == npcId && it.spawn.type == NPC } ?: return
    when (npc.spawn.name) {
        "Guide" -> {
            talk.step[npcId] = 1
            say(npcId, "[Guide]")
            say(npcId, "Welcome to ${pc.map}, ${pc.name}.")
            c.send(packet(6) { u16(0x00B5); u32(npcId) })
        }
        "Tool Dealer" -> {
            talk.dealer = npcId
            c.send(packet(6) { u16(0x00C4); u32(npcId) })
        }
        "Cash Dealer" -> c.send(packet(12 + 11 * CASH_DEALER.size) {
            u16(0x0287); u16(12 + 11 * CASH_DEALER.size); u32(pc.merchant.cash); u32(0)
            CASH_DEALER.forEach { val w = WARES.getValue(it); u32(w.price.toLong()); u32(w.price.toLong()); u8(w.type); u16(it) }
        })
        "Kafra" -> {
            val s = pc.merchant.storage
            c.send(packet(6) { u16(0x00F2); u16(s.size); u16(STORAGE_MAX) })
            c.send(itemList(0x0995, s, 24))
        }
    }
}

/** The Guide's script: a greeting, a menu, a number (doubled back) and a name, then close. */
private fun MapStub.Session.guide(npcId: Long, value: Int, text: String) {
    val step = talk.step[npcId] ?: return
    when (step) {
        1 -> {
            say(npcId, "What can I do for you?")
            menu(npcId, "Play a number game:Say goodbye")
            talk.step[npcId] = 2
        }
        2 -> when (value) {
            1 -> {
                say(npcId, "Give me a number.")
                c.send(packet(6) { u16(0x0142); u32(npcId) })
                talk.step[npcId] = 3
            }
            2 -> close(npcId, "Safe travels.")
            else -> talk.step.remove(npcId)
        }
        3 -> {
            talk.number = value
            say(npcId, "$value doubled is ${value * 2}. And your name?")
            c.send(packet(6) { u16(0x01D4); u32(npcId) })
            talk.step[npcId] = 4
        }
        4 -> close(npcId, "Nice to meet you, $text. Your number was ${talk.number}.")
    }
}

private fun MapStub.Session.say(npcId: Long, text: String) = c.send(cString(0x00B4, npcId, text))

private fun MapStub.Session.menu(npcId: Long, options: String) = c.send(cString(0x00B7, npcId, options))

private fun MapStub.Session.close(npcId: Long, text: String) {
    say(npcId, text)
    c.send(packet(6) { u16(0x00B6); u32(npcId) })
    talk.step[npcId] = 9
}

/** u16 id, u16 length, u32 NPC id and [text] with its NUL. */
private fun cString(id: Int, npcId: Long, text: String): ByteArray {
    val bytes = text.toByteArray(Charsets.ISO_8859_1)
    return packet(9 + bytes.size) { u16(id); u16(9 + bytes.size); u32(npcId); bytes.forEach { u8(it.toInt()) }; u8(0) }
}

/** Buy (0x00C6: the dealer's goods) or sell (0x00C7: what of the bag it takes, at half the price). */
private fun MapStub.Session.deal(npcId: Long, sell: Boolean) {
    if (npcId != talk.dealer) return
    if (!sell) {
        c.send(packet(4 + 11 * TOOL_DEALER.size) {
            u16(0x00C6); u16(4 + 11 * TOOL_DEALER.size)
            TOOL_DEALER.forEach { val w = WARES.getValue(it); u32(w.price.toLong()); u32(w.price.toLong()); u8(w.type); u16(it) }
        })
        return
    }
    val bag = pc.items.filter { it.itemId in WARES }
    c.send(packet(4 + 10 * bag.size) {
        u16(0x00C7); u16(4 + 10 * bag.size)
        bag.forEach { val p = WARES.getValue(it.itemId).price / 2L; u16(it.index); u32(p); u32(p) }
    })
}

/** 0x00CA: 0 done, 1 too little zeny, 2 too heavy, 3 not sold here. */
private fun MapStub.Session.buy(wanted: List<Pair<Int, Int>>) {
    val result = when {
        wanted.any { (itemId, n) -> itemId !in TOOL_DEALER || n <= 0 } -> 3
        wanted.sumOf { (itemId, n) -> WARES.getValue(itemId).price.toLong() * n } > pc.zeny -> 1
        weight() + wanted.sumOf { (itemId, n) -> WARES.getValue(itemId).weight * n } > MapStub.MAX_WEIGHT -> 2
        else -> 0
    }
    if (result == 0) wanted.forEach { (itemId, n) ->
        pc.zeny -= WARES.getValue(itemId).price.toLong() * n
        addToBag(itemId, n)
    }
    zenyAndWeight()
    c.send(packet(3) { u16(0x00CA); u8(result) })
}

/**
 * 0x0289 (cash points left, Kafra points 0, result 0 done, 1 too few points, 2 too heavy, 3 not sold here): the
 * [wanted] (item, amount) lines paid from the cash points; the stand-in keeps no Kafra points, so [kafraPoints]
 * other than 0 are refused.
 */
private fun MapStub.Session.cashBuy(kafraPoints: Long, wanted: List<Pair<Int, Int>>) {
    val m = pc.merchant
    val result = when {
        wanted.isEmpty() || wanted.any { (itemId, n) -> itemId !in CASH_DEALER || n <= 0 } -> 3
        kafraPoints != 0L || wanted.sumOf { (itemId, n) -> WARES.getValue(itemId).price.toLong() * n } > m.cash -> 1
        weight() + wanted.sumOf { (itemId, n) -> WARES.getValue(itemId).weight * n } > MapStub.MAX_WEIGHT -> 2
        else -> 0
    }
    if (result == 0) wanted.forEach { (itemId, n) ->
        m.cash -= WARES.getValue(itemId).price.toLong() * n
        addToBag(itemId, n)
    }
    zenyAndWeight()
    c.send(packet(12) { u16(0x0289); u32(m.cash); u32(0); u16(result) })
}

/** 0x00CB: 0 done, 1 when a line names no such amount in the bag. */
private fun MapStub.Session.sell(offered: List<Pair<Int, Int>>) {
    val ok = offered.all { (index, n) -> n > 0 && (pc.items.firstOrNull { it.index == index }?.amount ?: 0) >= n }
    if (ok) offered.forEach { (index, n) ->
        val item = takeFromBag(index, n) ?: return@forEach
        pc.zeny += WARES[item.itemId]?.price?.div(2L)?.times(n) ?: 0L
    }
    zenyAndWeight()
    c.send(packet(3) { u16(0x00CB); u8(if (ok) 0 else 1) })
}

/**
 * Moves [amount] of the item at [index] of [from] into [to]: the bag and the storage (0x07FA / 0x01C4 / 0x00F6
 * and the count 0x00F2), or the bag and the cart (0x01C5 / 0x0125 and 0x0121). Refused when the amount isn't
 * there or the weight would go over what the bag or cart holds.
 */
private fun MapStub.Session.moveItem(from: MutableList<MapStub.Item>, to: MutableList<MapStub.Item>, index: Int, amount: Int, toStorage: Boolean) {
    val m = pc.merchant
    if (!toStorage && pc.jobId != MERCHANT) return
    val item = from.firstOrNull { it.index == index } ?: return
    if (amount <= 0 || amount > item.amount) return
    val limit = if (to === pc.items) MapStub.MAX_WEIGHT else if (to === m.cart) CART_MAX_WEIGHT else Int.MAX_VALUE
    if (to.sumOf { it.amount * it.weight } + item.weight * amount > limit) return
    if (from === pc.items) takeFromBag(index, amount)
    else {
        item.amount -= amount
        if (item.amount == 0) from.remove(item)
        c.send(packet(8) { u16(if (toStorage) 0x00F6 else 0x0125); u16(index); i32(amount) })
    }
    if (to === pc.items) addToBag(item.itemId, amount)
    else {
        val put = to.firstOrNull { it.itemId == item.itemId }?.apply { this.amount += amount }
            ?: MapStub.Item((to.maxOfOrNull { it.index } ?: 0) + 1, item.itemId, item.type, amount, item.weight).also { to += it }
        c.send(packet(22) {
            u16(if (toStorage) 0x01C4 else 0x01C5); u16(put.index); i32(amount); u16(put.itemId); u8(put.type)
            u8(1); u8(0); u8(0); repeat(4) { u16(0) }
        })
    }
    zenyAndWeight()
    if (toStorage) c.send(packet(6) { u16(0x00F2); u16(m.storage.size); u16(STORAGE_MAX) })
    else cartCount(m)
}

/** 0x01AF: cart [type] 1..5 for a character with a cart → 0x0229 with that cart's bit. */
private fun MapStub.Session.changeCart(type: Int) {
    if (pc.jobId != MERCHANT || type !in 1..CART_BITS.size) return
    val m = pc.merchant
    m.cartBit = CART_BITS[type - 1]
    c.send(packet(15) { u16(0x0229); u32(pc.aid); u16(0); u16(0); u32(m.cartBit.toLong()); u8(0) })
}

private fun MapStub.Session.cartCount(m: MerchantSheet) = c.send(packet(14) {
    u16(0x0121); u16(m.cart.size); u16(CART_MAX); i32(m.cart.sumOf { it.amount * it.weight }); i32(CART_MAX_WEIGHT)
})

/** 0x0800: the vendor's goods (47-byte lines: price, amount, index, type, item, identified, cards, tail). */
private fun MapStub.Session.vendList(aid: Long) {
    val stock = talk.shops[aid] ?: stall(aid)?.stock ?: return
    c.send(packet(12 + 47 * stock.size) {
        u16(0x0800); u16(12 + 47 * stock.size); u32(aid); u32(aid)
        stock.forEach { s ->
            i32(s.price); u16(s.amount); u16(s.index); u8(WARES.getValue(s.itemId).type); u16(s.itemId)
            u8(1); u8(0); u8(0); repeat(4) { u16(0) }; repeat(25) { u8(0) }
        }
    })
}

/**
 * 0x0135 (index, amount, result): 0 bought, 1 too little zeny, 2 too heavy, 4 not in stock. A stall's owner is
 * paid and its cart gives the goods ([sold]).
 */
private fun MapStub.Session.vendBuy(aid: Long, wanted: List<Pair<Int, Int>>) {
    val stall = stall(aid)
    val stock = talk.shops[aid] ?: stall?.stock ?: return
    val lines = wanted.map { (n, index) -> stock.firstOrNull { it.index == index } to n }
    val result = when {
        lines.any { (s, n) -> s == null || n <= 0 || n > s.amount } -> 4
        lines.sumOf { (s, n) -> s!!.price.toLong() * n } > pc.zeny -> 1
        weight() + lines.sumOf { (s, n) -> WARES.getValue(s!!.itemId).weight * n } > MapStub.MAX_WEIGHT -> 2
        else -> 0
    }
    if (result == 0) lines.forEach { (s, n) ->
        s!!.amount -= n
        pc.zeny -= s.price.toLong() * n
        addToBag(s.itemId, n)
        stall?.sold(s, n)
    }
    zenyAndWeight()
    val first = wanted.firstOrNull()
    c.send(packet(7) { u16(0x0135); u16(first?.second ?: 0); u16(first?.first ?: 0); u8(result) })
}

/** The open stall of the merchant [aid]. */
private fun stall(aid: Long) = synchronized(stalls) { stalls.firstOrNull { it.owner.open && it.owner.pc.aid == aid } }

private fun stallsOn(map: String) = synchronized(stalls) { stalls.filter { it.owner.open && it.owner.pc.map == map } }

/** The sessions on [map] now. */
/** A stall's sign. */
private fun sign(s: Stall) = packet(86) { u16(0x0131); u32(s.owner.pc.aid); fixed(s.title, 80) }

/**
 * 0x01B2 (title, open 1 or cancel 0, 8-byte lines: cart index, amount, price): the merchant's stall opens: 0x0A28
 * 0, its own list 0x0136 and its sign 0x0131 to everyone on the map; 0x0A28 1 when there are no lines or a line
 * isn't in the cart, has no price or is of an item the stand-in doesn't know ([WARES]).
 */
private fun MapStub.Session.openStall(b: ByteArray) {
    if (b[80].toInt() != 1) return
    val cart = pc.merchant.cart
    val stock = (81 until b.size - 7 step 8).map { at ->
        val item = cart.firstOrNull { it.index == b.u16(at) }
        val n = b.u16(at + 2)
        if (pc.jobId != MERCHANT || item == null || item.itemId !in WARES || n !in 1..item.amount || b.i32(at + 4) <= 0) {
            c.send(packet(3) { u16(0x0A28); u8(1) })
            return
        }
        Stock(item.index, item.itemId, n, b.i32(at + 4))
    }
    if (stock.isEmpty()) {
        c.send(packet(3) { u16(0x0A28); u8(1) })
        return
    }
    val stall = Stall(this, b.str(0, 80), stock)
    synchronized(stalls) {
        stalls.removeAll { it.owner === this }
        stalls += stall
    }
    c.send(packet(3) { u16(0x0A28); u8(0) })
    c.send(packet(8 + 47 * stock.size) {
        u16(0x0136); u16(8 + 47 * stock.size); u32(pc.aid)
        stock.forEach { s ->
            i32(s.price); u16(s.index); u16(s.amount); u8(WARES.getValue(s.itemId).type); u16(s.itemId)
            u8(1); u8(0); u8(0); repeat(4) { u16(0) }; repeat(25) { u8(0) }
        }
    })
    (neighbours() + this).forEach { runCatching { it.c.send(sign(stall)) } }
}

/** 0x012E: the stall closes; its sign goes (0x0132) from everyone on the map. */
private fun MapStub.Session.closeStall() {
    if (synchronized(stalls) { stalls.removeAll { it.owner === this } }) {
        (neighbours() + this).forEach { runCatching { it.c.send(packet(6) { u16(0x0132); u32(pc.aid) }) } }
    }
}

/** A sale of [n] of [s]: the owner is paid, the goods leave its cart (0x0125, 0x0121) and it is told (0x0137). */
private fun Stall.sold(s: Stock, n: Int) = synchronized(owner) {
    with(owner) {
        val m = pc.merchant
        pc.zeny += s.price.toLong() * n
        m.cart.firstOrNull { it.index == s.index }?.let { if (it.amount <= n) m.cart.remove(it) else it.amount -= n }
        runCatching {
            c.send(packet(8) { u16(0x0125); u16(s.index); i32(n) })
            c.send(packet(6) { u16(0x0137); u16(s.index); u16(n) })
            cartCount(m)
            zenyAndWeight()
        }
    }
}

/**
 * 0x0BA1: a page of the vending lines on this map ([type] 0; buying stores: none), of item [nameId] when it is
 * not 0 (the stand-in knows no item names, so a name filter is not applied), [PAGE] lines a page.
 */
private fun MapStub.Session.market(type: Int, page: Int, nameId: Int) {
    val rows = if (type != 0) emptyList() else actors.filter { it.spawn.type == PC }.flatMap { v ->
        talk.shops[v.id].orEmpty().filter { it.amount > 0 && (nameId == 0 || it.itemId == nameId) }.map { v to it }
    }
    val shown = rows.drop(page * PAGE).take(PAGE)
    c.send(packet(11 + 137 * shown.size) {
        u16(0x0BA1); u16(11 + 137 * shown.size); u8(type); u16(page); u16(rows.size); u16(shown.size)
        shown.forEach { (v, s) ->
            u32(v.id); u32(v.id); u16(s.index); u32(s.itemId.toLong()); u16(s.amount); u32(s.price.toLong()); u8(0)
            repeat(4) { u32(0) }; fixed(pc.map, 16); u16(v.x); u16(v.y); fixed("${v.spawn.name}'s goods", 80)
        }
    })
}

/**
 * 0x0BA3 (the zeny change, lines bought and failed, each line's result and number): the checkout of the market's
 * vending lines (21 bytes: side, vendor, shop, index, amount, price, item), each bought as from the vendor's
 * shop; results 0 bought, 1 no such shop, 2 price changed, 3 out of stock, 4 too little zeny, 5 too heavy.
 */
private fun MapStub.Session.checkout(b: ByteArray) {
    val zeny = pc.zeny
    val results = (0 until b.u16(0)).map { i ->
        val at = 2 + 21 * i
        val s = talk.shops[b.u32(at + 1)]?.firstOrNull { it.index == b.u16(at + 9) }
        val n = b.u16(at + 11)
        when {
            s == null || b[at].toInt() != 0 -> 1
            s.price != b.i32(at + 13) -> 2
            n <= 0 || n > s.amount -> 3
            s.price.toLong() * n > pc.zeny -> 4
            weight() + WARES.getValue(s.itemId).weight * n > MapStub.MAX_WEIGHT -> 5
            else -> {
                s.amount -= n
                pc.zeny -= s.price.toLong() * n
                addToBag(s.itemId, n)
                0
            }
        }
    }
    zenyAndWeight()
    c.send(packet(14 + 3 * results.size) {
        u16(0x0BA3); u16(14 + 3 * results.size); i32((pc.zeny - zeny).toInt())
        u16(results.count { it == 0 }); u16(results.count { it != 0 }); u16(results.size)
        results.forEachIndexed { i, r -> u8(r); u16(i) }
    })
}

/** 0x017B: the weapons and armours in the bag without a card, for the card at [cardIndex]. */
private fun MapStub.Session.cardTargets(cardIndex: Int) {
    if (pc.items.firstOrNull { it.index == cardIndex }?.type != 6) return
    val targets = pc.items.filter { (it.type == 4 || it.type == 5) && it.index !in pc.merchant.cards }.map { it.index }
    c.send(packet(4 + 2 * targets.size) { u16(0x017B); u16(4 + 2 * targets.size); targets.forEach { u16(it) } })
}

/** 0x017D (equip, card, result 0 done / 1 refused); the card leaves the bag. */
private fun MapStub.Session.insertCard(cardIndex: Int, equipIndex: Int) {
    val card = pc.items.firstOrNull { it.index == cardIndex }
    val equip = pc.items.firstOrNull { it.index == equipIndex }
    val ok = card?.type == 6 && (equip?.type == 4 || equip?.type == 5) && equipIndex !in pc.merchant.cards
    if (ok) {
        pc.merchant.cards[equipIndex] = card!!.itemId
        takeFromBag(cardIndex, 1)
        zenyAndWeight()
    }
    c.send(packet(7) { u16(0x017D); u16(equipIndex); u16(cardIndex); u8(if (ok) 0 else 1) })
}

/**
 * Puts [amount] of [itemId] ([w]: its type and weight) into the bag (stacked on a stack of it) and tells the client
 * (0x0990).
 */
internal fun MapStub.Session.addToBag(itemId: Int, amount: Int, w: Ware = WARES[itemId] ?: Ware(3, 1, 0)) {
    val item = pc.items.firstOrNull { it.itemId == itemId }?.apply { this.amount += amount }
        ?: MapStub.Item((pc.items.maxOfOrNull { it.index } ?: 1) + 1, itemId, w.type, amount, w.weight).also { pc.items += it }
    c.send(packet(31) {
        u16(0x0990); u16(item.index); u16(amount); u16(itemId); u8(1); u8(0); u8(0)
        repeat(8) { u8(0) }; u32(0); u8(item.type); u8(0); repeat(6) { u8(0) }
    })
}

/** Takes [amount] from the bag's item at [index] (0x07FA); null when there isn't that much. */
internal fun MapStub.Session.takeFromBag(index: Int, amount: Int): MapStub.Item? {
    val item = pc.items.firstOrNull { it.index == index }?.takeIf { amount in 1..it.amount } ?: return null
    item.amount -= amount
    if (item.amount == 0) pc.items.remove(item)
    c.send(packet(8) { u16(0x07FA); u16(0); u16(index); u16(amount) })
    return item
}

/** The zeny (0x00B1 type 20) and the bag's weight (0x00B0 type 24). */
private fun MapStub.Session.zenyAndWeight() {
    longPar(MapStub.SP_ZENY, pc.zeny)
    par(MapStub.SP_WEIGHT, weight().toLong())
}

/** A normal item list [id] (24-byte records after [pre] zero bytes, e.g. the storage's name). */
private fun itemList(id: Int, items: List<MapStub.Item>, pre: Int) = packet(4 + pre + 24 * items.size) {
    u16(id); u16(4 + pre + 24 * items.size); repeat(pre) { u8(0) }
    items.forEach { u16(it.index); u16(it.itemId); u8(it.type); u16(it.amount); u32(0); repeat(12) { u8(0) }; u8(1) }
}

private const val PC = 0
private const val NPC = 6
private const val SP_BASELEVEL = 11
