// Stand-in (not a real game server): the skills and quests of MapStub's map session. A character knows two
// skills (a bolt on a monster, a wall of units on the ground) and has skill points to raise them, and the skills
// whose use opens a list (appraisal, Pharmacy, Auto Spell; an acolyte also Warp Portal); it has one
// hunting quest whose counter moves when MapStub kills the monster it names. The levels, points and counts are
// kept per character (GameStub.Char) across sessions; answers are computed from the request and that state.
package net.telvetra.stubs

import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.max

/** A character's skill levels (by skill id), its skill points, and its quest's active flag and hunt count. */
internal class SkillBook {
    val levels = linkedMapOf(FIREWALL.id to 1, FIREBOLT.id to 1)
    var points = 3
    var questActive = true
    var hunted = 0
    /** The cell a Warp Portal was cast on, until its destination is chosen. */
    var warpCell: Pair<Int, Int>? = null
}

/** A skill this stand-in teaches: [inf] target type bits, [range] in cells, [unit] the ground unit it lays. */
private class SkillDef(val id: Int, val name: String, val inf: Int, val range: Int, val unit: Int = 0) {
    fun spCost(level: Int) = 2 + level
}

private val FIREWALL = SkillDef(18, "MG_FIREWALL", inf = 2, range = 9, unit = 0x7F)
private val FIREBOLT = SkillDef(19, "MG_FIREBOLT", inf = 1, range = 9)
private val IDENTIFY = SkillDef(40, "MC_IDENTIFY", inf = 4, range = 1)
private val PHARMACY = SkillDef(228, "AM_PHARMACY", inf = 4, range = 1)
private val AUTOSPELL = SkillDef(279, "SA_AUTOSPELL", inf = 4, range = 1)
private val WARP_PORTAL = SkillDef(27, "AL_WARP", inf = 2, range = 9, unit = 0x80)
private val CHANGE_CART = SkillDef(154, "MC_CHANGECART", inf = 4, range = 0)
private val VENDING = SkillDef(41, "MC_VENDING", inf = 4, range = 0)
private val SKILLS =
    listOf(FIREWALL, FIREBOLT, CHANGE_CART, VENDING, IDENTIFY, PHARMACY, AUTOSPELL, WARP_PORTAL).associateBy { it.id }
private const val MAX_LEVEL = 10
private const val BOLT_DAMAGE = 8

/** What Pharmacy makes, from one of which material: a condensed red potion from a red potion. */
private val RECIPES = mapOf(545 to 501)
private const val PRODUCT_WEIGHT = 20
/** The bolts Auto Spell may cast, of those the character knows. */
private val AUTO_SPELLS = listOf(11, 13, 14, 19, 20)
private const val EFST_AUTOSPELL = 65
private const val AUTOSPELL_MS = 120_000L
/** Where a warp portal may lead (the stand-in's maps), arriving on the start cell. */
private val PORTAL_MAPS = listOf("field01", "field02")
private const val ACOLYTE = 4

private const val QUEST_ID = 1001
private const val HUNT_MOB = 1002
private const val HUNT_NAME = "Blob"
private const val HUNT_MAX = 3

private val books = WeakHashMap<GameStub.Char, SkillBook>()
private val unitIds = AtomicLong(7_000_000)

/**
 * Every character also knows the skills that open the item lists; an acolyte knows Warp Portal, and a merchant
 * (job 5) Change Cart and Vending, used on itself ([useMerchantSkill]).
 */
private val GameStub.Char.book: SkillBook
    get() = synchronized(books) {
        books.getOrPut(this) {
            SkillBook().apply {
                listOf(IDENTIFY, PHARMACY, AUTOSPELL).forEach { levels[it.id] = 1 }
                if (jobId == ACOLYTE) levels[WARP_PORTAL.id] = 1
                if (jobId == 5) listOf(CHANGE_CART, VENDING).forEach { levels[it.id] = 1 }
            }
        }
    }

/**
 * Raise skill 0x0112 → the skill list again (0x010F) and the points left (0x00B0 type 12); use on a target
 * 0x083C → cast 0x07FB, the bolts' damage 0x01DE, the monster's HP 0x0977 (its death, exp and the hunt count
 * when it falls); use on a cell 0x0438 → 0x0117 and one unit (0x09CA) on each cell of the wall; quest
 * active flag 0x02B6 → 0x02B7. A request the character can't make (unknown skill or level, too far, too
 * little SP) gets 0x0110.
 * On oneself, appraisal lists the bag's unidentified items (0x0177), Pharmacy what the bag's materials make
 * (0x018D) and Auto Spell the bolts known (0x01CD); the picks: appraise 0x0178 → 0x0179, make 0x018E → the
 * material gone (0x07FA), the product (0x0990) and 0x018F, the spell 0x01CE → its status (0x043F). Warp Portal
 * on a cell lists the destinations (0x011C); the pick 0x011B opens the portal there (0x09CA), which a walk
 * onto the cell takes (MapStub's warps).
 */
internal fun MapStub.Session.handleSkills(id: Int, b: ByteArray) {
    when (id) {
        0x0112 -> raise(b.u16(0))
        0x083C -> useOnTarget(b.u16(0), b.u16(2), b.u32(4))
        0x0438 -> useOnGround(b.u16(0), b.u16(2), b.u16(4).toShort().toInt(), b.u16(6).toShort().toInt())
        0x02B6 -> {
            pc.book.questActive = b[4].toInt() != 0
            c.send(packet(7) { u16(0x02B7); i32(b.i32(0)); u8(if (pc.book.questActive) 1 else 0) })
        }
        0x0178 -> appraise(b.u16(0))
        0x018E -> make(b.u16(0))
        0x01CE -> chooseAutoSpell(b.i32(0))
        0x011B -> openPortal(b.str(2, 16))
    }
}

/** On map load: the skill list, the skill points and the quest list. */
internal fun MapStub.Session.sendSkillsAndQuests() {
    sendSkillList()
    val book = pc.book
    c.send(packet(8 + 15 + 44) {
        u16(0x09F8); u16(8 + 15 + 44); i32(1)
        i32(QUEST_ID); u8(if (book.questActive) 1 else 0); u32(0); u32(0); u16(1)
        u32(QUEST_ID * 10L + 1); u32(0); u32(HUNT_MOB.toLong()); u16(0); u16(0); u16(book.hunted); u16(HUNT_MAX)
        fixed(HUNT_NAME, 24)
    })
}

/** [a] died: a monster the quest hunts moves its counter (0x09FA). */
internal fun MapStub.Session.huntKill(a: MapStub.Actor) {
    val book = pc.book
    if (a.spawn.job != HUNT_MOB || book.hunted >= HUNT_MAX) return
    book.hunted++
    c.send(packet(6 + 12) {
        u16(0x09FA); u16(6 + 12); u16(1)
        i32(QUEST_ID); u32(QUEST_ID * 10L + 1); u16(HUNT_MAX); u16(book.hunted)
    })
}

private fun MapStub.Session.sendSkillList() {
    val book = pc.book
    c.send(packet(4 + 37 * book.levels.size) {
        u16(0x010F); u16(4 + 37 * book.levels.size)
        for ((skillId, level) in book.levels) {
            val s = SKILLS.getValue(skillId)
            u16(s.id); i32(s.inf); u16(level); u16(s.spCost(level)); u16(s.range); fixed(s.name, 24)
            u8(if (book.points > 0 && level < MAX_LEVEL) 1 else 0)
        }
    })
    par(SP_SKILLPOINT, book.points.toLong())
}

private fun MapStub.Session.raise(skillId: Int) {
    val book = pc.book
    val level = book.levels[skillId] ?: return
    if (book.points <= 0 || level >= MAX_LEVEL) return
    book.levels[skillId] = level + 1
    book.points--
    sendSkillList()
}

/** The level the character may cast [skillId] at, and the SP it costs; null (and 0x0110 sent) when it may not. */
private fun MapStub.Session.castable(skillId: Int, level: Int, x: Int, y: Int): SkillDef? {
    val s = SKILLS[skillId]
    val cause = when {
        s == null || level < 1 || level > (pc.book.levels[skillId] ?: 0) -> 0
        max(abs(x - pc.x), abs(y - pc.y)) > s.range -> 0
        pc.sp < s.spCost(level) -> 1
        else -> -1
    }
    if (cause >= 0) {
        c.send(packet(10) { u16(0x0110); u16(skillId); u16(0); u16(0); u8(0); u8(cause) })
        return null
    }
    pc.sp -= s!!.spCost(level)
    par(MapStub.SP_SP, pc.sp.toLong())
    return s
}

private fun MapStub.Session.useOnTarget(level: Int, skillId: Int, targetId: Long) {
    if (targetId == pc.aid) {
        if (skillId != CHANGE_CART.id && skillId != VENDING.id) return useOnSelf(level, skillId)
        castable(skillId, level, pc.x, pc.y)?.let { useMerchantSkill(it.id, level) }
        return
    }
    val a = actors.firstOrNull { it.id == targetId && it.alive && it.spawn.hp > 0 } ?: return
    val s = castable(skillId, level, a.x, a.y) ?: return
    c.send(packet(25) {
        u16(0x07FB); u32(pc.aid); u32(a.id); u16(a.x); u16(a.y); u16(s.id); i32(3); i32(0); u8(0)
    })
    val damage = minOf(a.hp, BOLT_DAMAGE * level)
    c.send(packet(33) {
        u16(0x01DE); u16(s.id); u32(pc.aid); u32(a.id); u32(System.currentTimeMillis() and 0xFFFF_FFFFL)
        i32(300); i32(300); i32(damage); u16(level); u16(level); u8(MULTI_HIT)
    })
    a.hp -= damage
    c.send(packet(14) { u16(0x0977); u32(a.id); u32(a.spawn.hp.toLong()); u32(a.hp.toLong()) })
    if (a.hp > 0) return
    if (target === a) target = null
    a.diedAt = System.currentTimeMillis()
    if (seen.remove(a.id)) c.send(packet(7) { u16(0x0080); u32(a.id); u8(1) })
    pc.baseExp += a.spawn.exp
    longPar(MapStub.SP_BASEEXP, pc.baseExp)
    huntKill(a)
}

/** The wall: one unit on the cell asked for and on each side of it, as many on each side as the level. */
private fun MapStub.Session.useOnGround(level: Int, skillId: Int, x: Int, y: Int) {
    val s = castable(skillId, level, x, y) ?: return
    if (s == WARP_PORTAL) {
        pc.book.warpCell = x to y
        c.send(packet(68) {
            u16(0x011C); u16(s.id); for (i in 0 until 4) fixed(PORTAL_MAPS.getOrNull(i)?.plus(".gat").orEmpty(), 16)
        })
        return
    }
    c.send(packet(18) {
        u16(0x0117); u16(s.id); u32(pc.aid); u16(level); u16(x); u16(y); u32(System.currentTimeMillis() and 0xFFFF_FFFFL)
    })
    for (dx in -level..level) {
        c.send(packet(23) {
            u16(0x09CA); u16(23); u32(unitIds.incrementAndGet()); u32(pc.aid); u16(x + dx); u16(y)
            i32(s.unit); u8(0); u8(1); u8(level)
        })
    }
}

/** The list a skill the character knows opens when used on itself (these cost no SP here). */
private fun MapStub.Session.useOnSelf(level: Int, skillId: Int) {
    if (skillId !in listOf(IDENTIFY.id, PHARMACY.id, AUTOSPELL.id) || level !in 1..(pc.book.levels[skillId] ?: 0)) return
    when (skillId) {
        IDENTIFY.id -> {
            val indices = pc.items.filter { !it.identified }.map { it.index }
            c.send(packet(4 + 2 * indices.size) { u16(0x0177); u16(4 + 2 * indices.size); indices.forEach { u16(it) } })
        }
        PHARMACY.id -> {
            val makable = RECIPES.filter { (_, material) -> pc.items.any { it.itemId == material } }.keys
            c.send(packet(4 + 8 * makable.size) {
                u16(0x018D); u16(4 + 8 * makable.size); makable.forEach { u16(it); u16(0); u16(0); u16(0) }
            })
        }
        else -> {
            val spells = AUTO_SPELLS.filter { it in pc.book.levels }
            c.send(packet(30) { u16(0x01CD); for (i in 0 until 7) i32(spells.getOrElse(i) { 0 }) })
        }
    }
}

/** Item [index] of the bag is appraised (result 0), or can't be (1); 0xFFFF closes the list unanswered. */
private fun MapStub.Session.appraise(index: Int) {
    if (index == 0xFFFF) return
    val item = pc.items.firstOrNull { it.index == index && !it.identified }
    item?.identified = true
    c.send(packet(5) { u16(0x0179); u16(index); u8(if (item != null) 0 else 1) })
}

/** One [itemId] made from one of its material in the bag (result 0), or nothing made (result 1). */
private fun MapStub.Session.make(itemId: Int) {
    val material = RECIPES[itemId]?.let { m -> pc.items.firstOrNull { it.itemId == m } }
    if (material != null) {
        takeFromBag(material.index, 1)
        addToBag(itemId, 1, Ware(0, PRODUCT_WEIGHT, 0))
        par(MapStub.SP_WEIGHT, weight().toLong())
    }
    c.send(packet(6) { u16(0x018F); u16(if (material != null) 0 else 1); u16(itemId) })
}

/** A bolt from the Auto Spell list goes on the character as its status, for [AUTOSPELL_MS]. */
private fun MapStub.Session.chooseAutoSpell(skillId: Int) {
    if (skillId !in AUTO_SPELLS || skillId !in pc.book.levels) return
    c.send(packet(25) {
        u16(0x043F); u16(EFST_AUTOSPELL); u32(pc.aid); u8(1); u32(AUTOSPELL_MS); i32(skillId); i32(0); i32(0)
    })
}

/** The portal on the cell the skill was cast on, to [mapName] when it is on the list ("cancel" opens none). */
private fun MapStub.Session.openPortal(mapName: String) {
    val (x, y) = pc.book.warpCell ?: return
    pc.book.warpCell = null
    val map = mapName.removeSuffix(".gat")
    if (map !in PORTAL_MAPS) return
    portal = MapStub.Warp(x, y, map, 20, 20, false)
    c.send(packet(23) {
        u16(0x09CA); u16(23); u32(unitIds.incrementAndGet()); u32(pc.aid); u16(x); u16(y)
        i32(WARP_PORTAL.unit); u8(0); u8(1); u8(pc.book.levels[WARP_PORTAL.id] ?: 1)
    })
}

private const val SP_SKILLPOINT = 12
private const val MULTI_HIT = 8
