// Stand-in (not a real game server): the items and status points of MapStub's map session. A new character starts
// with a novice kit (potions, a knife, a shirt) and status points to spend; it uses, drops, equips and takes off
// items, and raises its stats. The stats, points and what it wears are kept per character (GameStub.Char) across
// sessions; each answer is computed from the request and that state.
package net.telvetra.stubs

import java.util.WeakHashMap

/** A character's base stats (str, agi, vit, int, dex, luk), its status points and the worn location of each item index. */
internal class ItemSheet {
    val stats = IntArray(6) { 1 }
    var statusPoint = 48
    val wear = HashMap<Int, Long>()
}

/** What the stand-in knows of an item: [loc] the equip location bits (0 for none), [heal] the HP a use gives. */
private class ItemDef(val type: Int, val weight: Int, val loc: Long = 0, val heal: Int = 0)

private val ITEMS = mapOf(
    501 to ItemDef(0, 70, heal = 45),
    512 to ItemDef(0, 10, heal = 16),
    909 to ItemDef(3, 1),
    1201 to ItemDef(5, 400, loc = 0x02),
    2301 to ItemDef(4, 100, loc = 0x10),
)
private val KIT = listOf(501 to 5, 1201 to 1, 2301 to 1)
private val USABLE = setOf(0, 2, 11, 18)

private val sheets = WeakHashMap<GameStub.Char, ItemSheet>()

/** The character's sheet; made on first use, when the character also gets the novice kit. */
private val GameStub.Char.sheet: ItemSheet
    get() = synchronized(sheets) {
        sheets.getOrPut(this) {
            KIT.forEach { (id, n) ->
                val d = ITEMS.getValue(id)
                items += MapStub.Item((items.maxOfOrNull { it.index } ?: 1) + 1, id, d.type, n, d.weight)
            }
            ItemSheet()
        }
    }

private fun MapStub.Item.loc(): Long = ITEMS[itemId]?.loc ?: 0L

/**
 * Use 0x0439 → the HP it heals (0x00B0 type 5) and 0x01C8 with the amount left; drop 0x0362 → 0x00AF and the
 * item on the ground at the character's cell; equip 0x0998 → 0x099A for what the item pushes off, then 0x0999;
 * take off 0x00AB → 0x099A; raise a stat 0x00BB → 0x00BC and the new sheet 0x00BD. The weight (0x00B0 type 24)
 * follows every change of the bag.
 */
internal fun MapStub.Session.handleItems(id: Int, b: ByteArray) {
    when (id) {
        0x0439 -> use(b.u16(0))
        0x0362 -> drop(b.u16(0), b.u16(2))
        0x0998 -> equip(b.u16(0), b.u32(2))
        0x00AB -> takeOff(b.u16(0))
        0x00BB -> raise(b.u16(0))
    }
}

/** On the first map load: the bag (0x0991), the equipment (0x0992) and the status sheet (0x00BD). */
internal fun MapStub.Session.sendItemLists() {
    val sheet = pc.sheet
    val (gear, bag) = pc.items.partition { it.loc() != 0L }
    c.send(packet(4 + 24 * bag.size) {
        u16(0x0991); u16(4 + 24 * bag.size)
        bag.forEach { u16(it.index); u16(it.itemId); u8(it.type); u16(it.amount); u32(0); repeat(12) { u8(0) }; u8(1) }
    })
    c.send(packet(4 + 31 * gear.size) {
        u16(0x0992); u16(4 + 31 * gear.size)
        gear.forEach { gearRecord(it, sheet.wear[it.index] ?: 0L) }
    })
    sendSheet()
}

/** 0x0A2D: a player's look ([who] null: a player the map stands up, in its job's default look) and what [who] wears. */
internal fun MapStub.Session.sendEquipView(name: String, job: Int, who: GameStub.Char?) {
    val wear = who?.sheet?.wear.orEmpty()
    val gear = who?.items.orEmpty().filter { it.index in wear }
    c.send(packet(45 + 31 * gear.size) {
        u16(0x0A2D); u16(45 + 31 * gear.size); fixed(name, 24); u16(job); u16(who?.hair ?: 0)
        repeat(4) { u16(0) }; u16(who?.hairColor ?: 0); u16(0); u8(who?.sex ?: 0) // heads, robe, clothes colour
        gear.forEach { gearRecord(it, wear.getValue(it.index)) }
    })
}

/** One equipment record (31 bytes): the item, where it goes and where it is worn. */
private fun Out.gearRecord(item: MapStub.Item, wear: Long) {
    u16(item.index); u16(item.itemId); u8(item.type); u32(item.loc()); u32(wear); u8(0)
    repeat(8) { u8(0) }; i32(0); u16(0); u16(0); u8(1) // cards, expiry, bind, sprite, identified
}

private fun MapStub.Session.use(index: Int) {
    val item = pc.items.firstOrNull { it.index == index }
    val ok = item != null && item.type in USABLE && item.amount > 0
    if (item != null && ok) {
        item.amount--
        if (item.amount == 0) pc.items -= item
        pc.hp = minOf(GameStub.MAX_HP, pc.hp + (ITEMS[item.itemId]?.heal ?: 0))
        par(MapStub.SP_HP, pc.hp.toLong())
        par(MapStub.SP_WEIGHT, weight().toLong())
    }
    c.send(packet(13) {
        u16(0x01C8); u16(index); u16(item?.itemId ?: 0); u32(pc.aid); u16(item?.amount ?: 0); u8(if (ok) 1 else 0)
    })
}

private fun MapStub.Session.drop(index: Int, amount: Int) {
    val item = pc.items.firstOrNull { it.index == index } ?: return
    if (amount < 1 || amount > item.amount || pc.sheet.wear.containsKey(index)) return
    item.amount -= amount
    if (item.amount == 0) pc.items -= item
    c.send(packet(6) { u16(0x00AF); u16(index); u16(amount) })
    dropToGround(item.itemId, item.type, item.weight, amount)
    par(MapStub.SP_WEIGHT, weight().toLong())
}

/** Wears item [index] where its location meets [asked]; what already sits on those bits comes off first. */
private fun MapStub.Session.equip(index: Int, asked: Long) {
    val sheet = pc.sheet
    val item = pc.items.firstOrNull { it.index == index }
    val loc = item?.loc() ?: 0L
    if (item == null || loc and asked == 0L) {
        c.send(packet(11) { u16(0x0999); u16(index); u32(0); u16(0); u8(1) })
        return
    }
    for ((other, worn) in sheet.wear.entries.toList()) if (other != index && worn and loc != 0L) takeOff(other)
    sheet.wear[index] = loc
    c.send(packet(11) { u16(0x0999); u16(index); u32(loc); u16(0); u8(0) })
}

private fun MapStub.Session.takeOff(index: Int) {
    val worn = pc.sheet.wear.remove(index)
    c.send(packet(9) { u16(0x099A); u16(index); u32(worn ?: 0L); u8(if (worn != null) 0 else 1) })
}

/** Raises stat [type] (0x0D str … 0x12 luk) by one when the points cover its cost. */
private fun MapStub.Session.raise(type: Int) {
    val sheet = pc.sheet
    val i = type - SP_STR
    val ok = i in 0..5 && sheet.stats[i] < MAX_STAT && sheet.statusPoint >= need(sheet.stats[i])
    if (ok) {
        sheet.statusPoint -= need(sheet.stats[i])
        sheet.stats[i]++
    }
    c.send(packet(6) { u16(0x00BC); u16(type); u8(if (ok) 1 else 0); u8(if (i in 0..5) sheet.stats[i] else 0) })
    if (ok) sendSheet()
}

/** 0x00BD: the points, each stat with its raise cost, and the figures derived from the stats. */
private fun MapStub.Session.sendSheet() {
    val sheet = pc.sheet
    val (str, agi, vit, int, dex) = sheet.stats
    val luk = sheet.stats[5]
    c.send(packet(44) {
        u16(0x00BD); u16(sheet.statusPoint)
        sheet.stats.forEach { u8(it); u8(need(it)) }
        u16(str + dex / 5); u16(0); u16(int + int / 5); u16(int); u16(vit / 2); u16(vit) // atk, matk max/min, def
        u16(int / 2); u16(int); u16(dex + 1); u16(agi + 1); u16(luk / 10); u16(luk / 3 + 1) // mdef, hit, flee, crit
        u16(2000 - 4 * agi); u16(0) // attack motion
    })
}

private fun need(stat: Int) = 2 + (stat - 1) / 10

private const val SP_STR = 0x0D
private const val MAX_STAT = 99
