// Stand-in (not a real game server): GameStub's map server session for packet version 20151029, the way the
// client's net/ code writes and reads it. Each connection keeps its own monsters, NPC, warps and ground items on
// the placeholder maps that stubs/gen_placeholder_maps.py writes (their .gat files give the walkable cells); the
// character's place, points and items stay in GameStub's Char.
package net.telvetra.stubs

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign
import kotlin.random.Random

/**
 * Enter 0x0436 → 0x0283 + 0x02EB; map loaded 0x007D → the inventory (first time), self status 0x00B0/0x00B1,
 * actors in sight (0x09FF standing, 0x09FD walking) and ground items; tick 0x0360 → 0x007F; walk 0x035F → 0x0087
 * to a walkable cell, actors coming into (0x09FF/0x09FD) or going out of sight (0x0080), and on a warp cell
 * 0x0091 (same server) or 0x0092 (to [port2]); action 0x0437 → 0x08C8 (attack, sit, stand) with the target's
 * HP, 0x0080 died and the exp, or 0x0139 when too far; pickup 0x0363 → 0x08C8 pick-up motion, 0x0990 item
 * obtained, 0x00A1 item gone; direction 0x0361; name 0x0368 → 0x0095; restart 0x00B2: 0 revives the character
 * with full HP at its save point ([SAVE_MAP], 0x0091), 1 → 0x00B3 back to character select; a player's
 * equipment 0x02D6 → 0x0A2D ([sendEquipView]); quit 0x018A → 0x018B.
 * Items and status points: [handleItems] and [sendItemLists] (MapStubItems.kt).
 * NPCs, shops, storage, cart, vendors, market and cards: [handleMerchant] and [merchantMapLoaded] (MapStubMerchant.kt).
 * A monster with an atk (the Beetle) hits back ([hitBack]) until the character dies (0x0080 on its own id).
 * A dead monster comes back (0x09FE) after [RESPAWN_MS]; the wandering one walks about (0x0086). The other
 * characters connected on the same map are shown as actors too (appear, walk, leave: [Session.body]).
 * Skills and quests: [handleSkills] and [sendSkillsAndQuests] (MapStubSkills.kt); a kill moves the hunt ([huntKill]).
 *
 * [enter] finds the character that the enter packet names (aid, charId, loginId1), or null to refuse.
 */
internal class MapStub(
    private val dataDir: File,
    private val port2: () -> Int,
    private val enter: (aid: Long, charId: Long, loginId1: Int) -> GameStub.Char?,
) {
    /** An item in a character's inventory. */
    class Item(
        val index: Int, val itemId: Int, val type: Int, var amount: Int, val weight: Int, var identified: Boolean = true,
    )

    class Spawn(
        val type: Int, val job: Int, val name: String, val x: Int, val y: Int,
        val hp: Int = 0, val exp: Int = 0, val wander: Boolean = false, val hair: Int = 0, val sex: Int = 0,
        val atk: Int = 0,
    )

    class Warp(val x: Int, val y: Int, val map: String, val toX: Int, val toY: Int, val otherServer: Boolean)
    private class Drop(
        val itemId: Int, val type: Int, val weight: Int, val amount: Int, val x: Int, val y: Int, val identified: Boolean = true,
    )
    private class MapDef(val spawns: List<Spawn>, val warps: List<Warp>, val drops: List<Drop>)

    class Actor(val id: Long, val spawn: Spawn) {
        var x = spawn.x
        var y = spawn.y
        var fromX = x
        var fromY = y
        var moveEnd = 0L
        var hp = spawn.hp
        var diedAt = 0L
        val alive get() = spawn.type != MOB || hp > 0
    }

    private class Ground(val id: Long, val drop: Drop)

    private val ids = AtomicLong(5_000_000)
    private val social = MapStubSocial()
    private val gats = ConcurrentHashMap<String, ByteArray>()
    private val sessions = ConcurrentHashMap.newKeySet<Session>()

    /** Whether cell ([x], [y]) of [map] is walkable: GAT cell type 0 or 3. */
    private fun walkable(map: String, x: Int, y: Int): Boolean {
        val gat = gats.getOrPut(map) { File(dataDir, "$map.gat").takeIf { it.isFile }?.readBytes() ?: ByteArray(14) }
        val w = gat.i32(6)
        if (x < 0 || y < 0 || x >= w || y >= gat.i32(10)) return false
        return gat.i32(14 + (x + y * w) * 20 + 16).let { it == 0 || it == 3 }
    }

    /** Serves one connection: the enter packet, then the session until it closes. */
    fun session(c: Conn) {
        if (c.u16() != 0x0436) return
        val b = c.read(21)
        val pc = enter(b.u32(0), b.u32(4), b.i32(8)) ?: return
        val s = Session(c, pc)
        sessions += s
        social.join(c, pc)
        c.send(packet(6) { u16(0x0283); u32(pc.aid) })
        c.send(packet(13) { u16(0x02EB); u32(serverTick()); posDir(pc.x, pc.y, pc.dir); u8(5); u8(5); u16(0) })
        thread("game-stub-map-tick") {
            while (s.open) {
                Thread.sleep(TICK_MS)
                synchronized(s) { if (s.open) s.tick() }
            }
        }
        try {
            while (true) {
                val id = c.u16()
                val n = BODY[id] ?: error("map: unexpected packet 0x${id.toString(16)}")
                val body = c.read(if (n < 0) c.u16() - 4 else n)
                synchronized(s) { s.handle(id, body) }
            }
        } finally {
            s.open = false
            sessions -= s
            social.leave(c)
        }
    }

    inner class Session(val c: Conn, val pc: GameStub.Char) {
        @Volatile var open = true
        var loaded = false
        var listed = false
        var target: Actor? = null
        var nextHit = 0L
        var nextWander = 0L
        private var def = MAPS.getValue(pc.map)
        var actors = world()
        private var ground = def.drops.map { Ground(ids.incrementAndGet(), it) }.toMutableList()
        val seen = HashSet<Long>()
        /** A warp portal opened on this map (MapStubSkills), walked into like the map's warps. */
        var portal: Warp? = null
        /** This character as the others on its map see it: a new actor at each step and each map entry. */
        @Volatile var body = standing()
        /** The other characters in sight, as last shown. */
        private val shown = HashMap<Long, Actor>()

        private fun standing() = Actor(pc.aid, Spawn(PC, pc.jobId, pc.name, pc.x, pc.y, hair = pc.hair, sex = pc.sex))

        private fun world(): List<Actor> =
            (def.spawns + def.warps.map { Spawn(WARP, 45, "", it.x, it.y) }).map { Actor(ids.incrementAndGet(), it) }

        fun handle(id: Int, b: ByteArray) {
            when (id) {
                0x007D -> mapLoaded()
                0x0360 -> c.send(packet(6) { u16(0x007F); u32(serverTick()) })
                0x035F -> walk(b.posX(0), b.posY(0))
                0x0437 -> action(b.u32(0), b[4].toInt() and 0xFF)
                0x0363 -> pickup(b.u32(0))
                0x0361 -> pc.dir = b[2].toInt() and 0x0F
                0x0368 -> name(b.u32(0))
                0x00B2 -> if (b[0].toInt() == 0) revive() else c.send(packet(3) { u16(0x00B3); u8(b[0].toInt()) })
                0x02D6 -> viewEquip(b.u32(0))
                0x018A -> c.send(packet(4) { u16(0x018B); u16(0) })
                0x0439, 0x0362, 0x0998, 0x00AB, 0x00BB -> handleItems(id, b)
                0x0112, 0x083C, 0x0438, 0x02B6, 0x0178, 0x018E, 0x01CE, 0x011B -> handleSkills(id, b)
                in MapStubSocial.BODY -> social.handle(c, id, b)
                in MERCHANT_IDS -> handleMerchant(id, b)
            }
        }

        private fun mapLoaded() {
            body = standing()
            loaded = true
            merchantMapLoaded()
            if (!listed) {
                listed = true
                sendItemLists()
            }
            listOf(SP_HP to pc.hp, SP_MAXHP to GameStub.MAX_HP, SP_SP to pc.sp, SP_MAXSP to GameStub.MAX_SP,
                SP_WEIGHT to weight(), SP_MAXWEIGHT to MAX_WEIGHT).forEach { (t, v) -> par(t, v.toLong()) }
            longPar(SP_BASEEXP, pc.baseExp)
            longPar(SP_NEXTBASEEXP, NEXT_BASE_EXP)
            longPar(SP_NEXTJOBEXP, NEXT_JOB_EXP)
            longPar(SP_ZENY, pc.zeny)
            sendSkillsAndQuests()
            sight()
        }

        /** A status value: 0x00B0, or 0x00B1 ([longPar]) for the long ones (exp, zeny). */
        fun par(type: Int, v: Long) = c.send(packet(8) { u16(0x00B0); u16(type); u32(v) })
        fun longPar(type: Int, v: Long) = c.send(packet(8) { u16(0x00B1); u16(type); u32(v) })
        /** The bag's weight. */
        fun weight() = pc.items.sumOf { it.amount * it.weight }

        private fun inSight(x: Int, y: Int) = dist(x, y, pc.x, pc.y) <= SIGHT

        /** Tells the client of the actors and items that came into sight ([spawnId] for a fresh spawn) or left it. */
        private fun sight(spawnId: Int = 0x09FF) {
            if (!loaded) return
            val now = System.currentTimeMillis()
            for (a in actors) {
                val visible = a.alive && inSight(a.x, a.y)
                if (visible && seen.add(a.id)) {
                    c.send(appear(a, if (a.moveEnd > now) 0x09FD else spawnId))
                } else if (!visible && a.alive && seen.remove(a.id)) {
                    c.send(vanish(a.id, 0))
                }
            }
            for (g in ground) {
                val visible = inSight(g.drop.x, g.drop.y)
                if (visible && seen.add(g.id)) {
                    c.send(packet(17) {
                        u16(ZC_ITEM_ENTRY); u32(g.id); u16(g.drop.itemId); u8(if (g.drop.identified) 1 else 0)
                        u16(g.drop.x); u16(g.drop.y); u16(g.drop.amount); u8(6); u8(6)
                    })
                } else if (!visible && seen.remove(g.id)) {
                    c.send(packet(6) { u16(ZC_ITEM_DISAPPEAR); u32(g.id) })
                }
            }
        }

        private fun walk(x: Int, y: Int) {
            if (!loaded || !walkable(pc.map, x, y) || (x == pc.x && y == pc.y)) return
            target = null
            sitting(false)
            pc.dir = facing(x - pc.x, y - pc.y)
            c.send(packet(12) { u16(0x0087); u32(serverTick()); moveData(pc.x, pc.y, x, y, pc.dir) })
            body = standing().also {
                it.fromX = pc.x; it.fromY = pc.y; it.x = x; it.y = y
                it.moveEnd = System.currentTimeMillis() + dist(pc.x, pc.y, x, y) * PC_SPEED
            }
            pc.x = x
            pc.y = y
            sight()
            val warp = (def.warps + listOfNotNull(portal)).firstOrNull { it.x == x && it.y == y } ?: return
            portal = null
            pc.map = warp.map
            pc.x = warp.toX
            pc.y = warp.toY
            if (warp.otherServer) {
                c.send(packet(28) {
                    u16(0x0092); fixed("${warp.map}.gat", 16); u16(warp.toX); u16(warp.toY); u32(0x0100007FL); u16(port2())
                })
                loaded = false
                return
            }
            mapMove()
        }

        /** 0x0091: the character goes to its map and cell on this server; the new map's actors and items are made. */
        private fun mapMove() {
            c.send(packet(22) { u16(0x0091); fixed("${pc.map}.gat", 16); u16(pc.x); u16(pc.y) })
            loaded = false
            seen.clear()
            shown.clear()
            def = MAPS.getValue(pc.map)
            actors = world()
            ground = def.drops.map { Ground(ids.incrementAndGet(), it) }.toMutableList()
        }

        /** Return to save point: full HP (sent with the map's status values), at the save point. */
        private fun revive() {
            target = null
            pc.hp = GameStub.MAX_HP
            pc.map = SAVE_MAP
            pc.x = SAVE_X
            pc.y = SAVE_Y
            mapMove()
        }

        /** The equipment of the player [aid]: another character on the map server, or a player standing on the map. */
        private fun viewEquip(aid: Long) {
            val other = social.char(aid)
            val standing = actors.firstOrNull { it.id == aid && it.spawn.type == PC }?.spawn
            sendEquipView(other?.name ?: standing?.name ?: return, other?.jobId ?: standing!!.job, other)
        }

        private var seated = false

        private fun sitting(on: Boolean) {
            if (seated == on) return
            seated = on
            c.send(act(pc.aid, 0, 0, if (on) 2 else 3))
        }

        private fun action(targetId: Long, action: Int) {
            when (action) {
                2, 3 -> sitting(action == 2)
                0, 7 -> {
                    val a = actors.firstOrNull { it.id == targetId && it.spawn.type == MOB && it.alive } ?: return
                    sitting(false)
                    target = if (action == 7) a else null
                    hit(a)
                }
            }
        }

        /** One hit on [a]: too far (0x0139), or damage from its HP, its HP and, at 0, its death and the exp. */
        private fun hit(a: Actor) {
            if (dist(a.x, a.y, pc.x, pc.y) > ATTACK_RANGE) {
                target = null
                c.send(packet(16) {
                    u16(0x0139); u32(a.id); u16(a.x); u16(a.y); u16(pc.x); u16(pc.y); u16(ATTACK_RANGE)
                })
                return
            }
            val damage = minOf(a.hp, DAMAGE)
            a.hp -= damage
            nextHit = System.currentTimeMillis() + ATTACK_MS
            c.send(act(pc.aid, a.id, damage, 0))
            c.send(packet(14) { u16(ZC_HP_INFO); u32(a.id); u32(a.spawn.hp.toLong()); u32(a.hp.toLong()) })
            if (a.hp > 0) return hitBack(a)
            target = null
            a.diedAt = System.currentTimeMillis()
            if (seen.remove(a.id)) c.send(vanish(a.id, 1))
            pc.baseExp += a.spawn.exp
            longPar(SP_BASEEXP, pc.baseExp)
            huntKill(a)
        }

        /** A monster with an [Spawn.atk] hits back: the character's HP, at 0 its death (0x0080 on its own id). */
        private fun hitBack(a: Actor) {
            if (a.spawn.atk == 0) return
            pc.hp = max(0, pc.hp - a.spawn.atk)
            c.send(act(a.id, pc.aid, a.spawn.atk, 0))
            par(SP_HP, pc.hp.toLong())
            if (pc.hp > 0) return
            target = null
            c.send(vanish(pc.aid, 1))
        }

        private fun pickup(objectId: Long) {
            val g = ground.firstOrNull { it.id == objectId } ?: return
            if (!loaded || dist(g.drop.x, g.drop.y, pc.x, pc.y) > PICKUP_RANGE) return
            val d = g.drop
            val item = pc.items.firstOrNull { it.itemId == d.itemId }?.apply { amount += d.amount }
                ?: Item((pc.items.maxOfOrNull { it.index } ?: 1) + 1, d.itemId, d.type, d.amount, d.weight, d.identified)
                    .also { pc.items += it }
            c.send(act(pc.aid, g.id, 0, 1))
            c.send(packet(31) {
                u16(ZC_ITEM_PICKUP_ACK); u16(item.index); u16(d.amount); u16(d.itemId)
                u8(if (item.identified) 1 else 0); u8(0); u8(0)
                zero(8); u32(0); u8(d.type); u8(0); zero(6) // cards, location, type, result 0, expiry, bind
            })
            ground.remove(g)
            if (seen.remove(g.id)) c.send(packet(6) { u16(ZC_ITEM_DISAPPEAR); u32(g.id) })
            par(SP_WEIGHT, weight().toLong())
        }

        /** [amount] of an item leaves the bag onto the character's cell (MapStubItems' drop). */
        fun dropToGround(itemId: Int, type: Int, weight: Int, amount: Int) {
            ground += Ground(ids.incrementAndGet(), Drop(itemId, type, weight, amount, pc.x, pc.y))
            sight()
        }

        private fun name(aid: Long) {
            val name = if (aid == pc.aid) pc.name else (actors.firstOrNull { it.id == aid } ?: shown[aid])?.spawn?.name ?: return
            c.send(packet(30) { u16(0x0095); u32(aid); fixed(name, 24) })
        }

        /** Every [TICK_MS]: the continuous attack, the wanderers' walks and the monsters' respawns. */
        fun tick() {
            if (!loaded) return
            val now = System.currentTimeMillis()
            target?.let { if (now >= nextHit) hit(it) }
            others(now)
            for (a in actors) {
                if (!a.alive && now - a.diedAt >= RESPAWN_MS) {
                    a.hp = a.spawn.hp
                    a.x = a.spawn.x
                    a.y = a.spawn.y
                    sight(spawnId = 0x09FE)
                }
                if (a.spawn.wander && a.alive && now >= nextWander && a != target) wander(a, now)
            }
        }

        private fun wander(a: Actor, now: Long) {
            nextWander = now + WANDER_MS
            val x = (a.spawn.x + Random.nextInt(-3, 4))
            val y = (a.spawn.y + Random.nextInt(-3, 4))
            if (!walkable(pc.map, x, y) || (x == a.x && y == a.y)) return
            a.fromX = a.x
            a.fromY = a.y
            a.x = x
            a.y = y
            a.moveEnd = now + dist(a.fromX, a.fromY, x, y) * MOB_SPEED
            if (a.id in seen && inSight(x, y)) c.send(move(a))
            sight()
        }

        /** 0x0086: [a] walks from (fromX, fromY) to (x, y). */
        private fun move(a: Actor) = packet(16) {
            u16(0x0086); u32(a.id); moveData(a.fromX, a.fromY, a.x, a.y, facing(a.x - a.fromX, a.y - a.fromY)); u32(serverTick())
        }

        /** The other characters loaded on this map of this server. */
        fun neighbours() = sessions.filter { it !== this && it.loaded && it.pc.map == pc.map }

        /** The other characters on this map come into sight (0x09FF, or 0x09FD walking), walk (0x0086) or leave (0x0080). */
        private fun others(now: Long) {
            val inView = neighbours().map { it.body }
                .filter { inSight(it.x, it.y) }.associateBy { it.id }
            (shown.keys - inView.keys).forEach { shown -= it; c.send(vanish(it, 0)) }
            for (a in inView.values) {
                val last = shown.put(a.id, a)
                if (last == null) c.send(appear(a, if (a.moveEnd > now) 0x09FD else 0x09FF))
                else if (last !== a) c.send(move(a))
            }
        }

        /** 0x09FF standing / 0x09FE spawned (79 + name, 0x09FF one more) or 0x09FD walking (86 + name). */
        private fun appear(a: Actor, id: Int): ByteArray {
            val s = a.spawn
            val walking = id == 0x09FD
            val size = (if (walking) 86 else if (id == 0x09FF) 80 else 79) + 24
            return packet(size) {
                u16(id); u16(size); u8(s.type); u32(a.id); u32(a.id)
                u16(if (s.type == MOB) MOB_SPEED.toInt() else 150); u16(0); u16(0); u32(0) // speed, body, health, effect
                u16(s.job); u16(s.hair); u32(0); u16(0) // job, hair, weapon | shield, head bottom
                if (walking) u32(serverTick()) // move start
                zero(12) // head mid, head top, hair colour, clothes colour, head direction, robe
                u32(0); u16(0); zero(7); u8(s.sex) // guild, emblem version, (honor, virtue, pk mode), sex
                if (walking) moveData(a.fromX, a.fromY, a.x, a.y, facing(a.x - a.fromX, a.y - a.fromY))
                else posDir(a.x, a.y, 0)
                zero(2)
                if (id == 0x09FF) u8(0) // stand state
                u16(1); zero(2); u32(s.hp.toLong()); u32(a.hp.toLong()); zero(3) // level, max hp, hp
                fixed(s.name, 24)
            }
        }
    }

    companion object {
        const val PC = 0
        const val MOB = 5
        const val NPC = 6
        const val WARP = 0x2D

        const val ZC_ITEM_ENTRY = 0x009D
        const val ZC_ITEM_DISAPPEAR = 0x00A1
        const val ZC_ITEM_PICKUP_ACK = 0x0990
        const val ZC_HP_INFO = 0x0977

        const val SP_BASEEXP = 1
        const val SP_NEXTBASEEXP = 22
        const val SP_NEXTJOBEXP = 23
        const val SP_HP = 5
        const val SP_MAXHP = 6
        const val SP_SP = 7
        const val SP_MAXSP = 8
        const val SP_ZENY = 0x14
        const val SP_WEIGHT = 0x18
        const val SP_MAXWEIGHT = 0x19

        const val SIGHT = 14
        const val ATTACK_RANGE = 1
        const val PICKUP_RANGE = 2
        const val DAMAGE = 12
        const val MAX_WEIGHT = 8000
        const val TICK_MS = 100L
        const val ATTACK_MS = 700L
        const val RESPAWN_MS = 5_000L
        const val WANDER_MS = 3_000L
        const val MOB_SPEED = 200L
        const val PC_SPEED = 150L
        /** The exp a character of the stand-in's level 1 needs for the next base and job level. */
        const val NEXT_BASE_EXP = 100L
        const val NEXT_JOB_EXP = 100L
        const val SAVE_MAP = "field01"
        const val SAVE_X = 20
        const val SAVE_Y = 20

        /** Body lengths (after the id) of the packets the client sends. */
        val BODY = mapOf(
            0x007D to 0, 0x0360 to 4, 0x035F to 3, 0x0437 to 5, 0x0363 to 4, 0x0361 to 3, 0x0368 to 4,
            0x00B2 to 1, 0x018A to 2, 0x02D6 to 4,
            0x0439 to 6, 0x0362 to 4, 0x0998 to 6, 0x00AB to 2, 0x00BB to 3,
            0x0112 to 2, 0x083C to 8, 0x0438 to 8, 0x02B6 to 5,
            0x0178 to 2, 0x018E to 8, 0x01CE to 4, 0x011B to 18,
            0x0090 to 5, 0x00B9 to 4, 0x00B8 to 5, 0x0146 to 4, 0x0143 to 8, 0x01D5 to -1, 0x00C5 to 5, 0x00C8 to -1,
            0x00C9 to -1, 0x07EC to 6, 0x0364 to 6, 0x0193 to 0, 0x0126 to 6, 0x0127 to 6, 0x01AF to 2, 0x0130 to 4,
            0x0801 to -1, 0x0BA0 to -1, 0x017A to 2, 0x017C to 4, 0x0288 to -1, 0x01B2 to -1, 0x012E to 0, 0x0BA2 to -1,
        ) + MapStubSocial.BODY

        /** The placeholder maps: monsters, an NPC, warps (same server and to the other server), ground items. */
        private val MAPS = mapOf(
            "field01" to MapDef(
                listOf(
                    Spawn(MOB, 1002, "Blob", 24, 20, hp = 30, exp = 5),
                    Spawn(MOB, 1004, "Beetle", 26, 24, hp = 50, exp = 8, atk = 20),
                    Spawn(MOB, 1007, "Wanderer", 14, 14, hp = 40, exp = 6, wander = true),
                    Spawn(NPC, 100, "Guide", 18, 22),
                    Spawn(NPC, 101, "Tool Dealer", 22, 22), Spawn(NPC, 102, "Kafra", 16, 20),
                    Spawn(NPC, 101, "Cash Dealer", 20, 24),
                    Spawn(0, 5, "Vendor", 22, 18), // a player (type 0) with a vending shop
                ),
                listOf(Warp(30, 20, "field02", 20, 20, false), Warp(10, 30, "field02", 20, 30, true)),
                listOf(Drop(512, 0, 10, 3, 21, 18), Drop(909, 3, 1, 5, 19, 17),
                    Drop(1101, 5, 500, 1, 19, 21, identified = false)), // a sword to appraise
            ),
            "field02" to MapDef(
                listOf(Spawn(MOB, 1002, "Blob", 22, 22, hp = 30, exp = 5)),
                listOf(Warp(20, 35, "field01", 20, 20, false)),
                emptyList(),
            ),
        )

        fun serverTick(): Long = System.currentTimeMillis() and 0xFFFF_FFFFL

        fun dist(x0: Int, y0: Int, x1: Int, y1: Int) = max(abs(x1 - x0), abs(y1 - y0))

        /** Direction 0..7 of a step ([dx], [dy]): 0 is +y, counting on towards -x. */
        fun facing(dx: Int, dy: Int): Int = when (dx.sign to dy.sign) {
            1 to 1 -> 7; 1 to 0 -> 6; 1 to -1 -> 5; 0 to -1 -> 4
            -1 to -1 -> 3; -1 to 0 -> 2; -1 to 1 -> 1; else -> 0
        }

        fun ByteArray.posX(at: Int) = ((this[at].toInt() and 0xFF) shl 2) or ((this[at + 1].toInt() and 0xFF) shr 6)
        fun ByteArray.posY(at: Int) = ((this[at + 1].toInt() and 0x3F) shl 4) or ((this[at + 2].toInt() and 0xFF) shr 4)

        fun Out.zero(n: Int) = repeat(n) { u8(0) }

        fun Out.posDir(x: Int, y: Int, dir: Int) {
            u8(x shr 2); u8((x shl 6) or ((y shr 4) and 0x3F)); u8((y shl 4) or (dir and 0x0F))
        }

        /** From (x0, y0) to (x1, y1); the direction goes in the last byte's high nibble. */
        fun Out.moveData(x0: Int, y0: Int, x1: Int, y1: Int, dir: Int) {
            u8(x0 shr 2); u8((x0 shl 6) or ((y0 shr 4) and 0x3F)); u8((y0 shl 4) or ((x1 shr 6) and 0x0F))
            u8((x1 shl 2) or ((y1 shr 8) and 0x03)); u8(y1); u8((dir shl 4) or 8)
        }

        /** 0x0080: [type] 0 out of sight, 1 died. */
        fun vanish(id: Long, type: Int) = packet(7) { u16(0x0080); u32(id); u8(type) }

        /** 0x08C8 from [src] on [target]: [type] 0 damage, 1 pick up, 2 sit, 3 stand. */
        fun act(src: Long, target: Long, damage: Int, type: Int) = packet(34) {
            u16(0x08C8); u32(src); u32(target); u32(serverTick())
            i32(ATTACK_MS.toInt()); i32(300); i32(damage); u8(0); u16(if (type == 0) 1 else 0); u8(type); i32(0)
        }
    }
}
