// Stand-in (not a real game server): the social part of MapStub's map sessions for packet version 20151029. It
// knows the characters connected to the map servers and relays public chat, whispers (with each one's ignore list)
// and emotions among them; it keeps chat rooms, parties, friends, guilds and trades in its own state and answers
// each request from that state.
package net.telvetra.stubs

import java.util.concurrent.atomic.AtomicLong

/**
 * Chat 0x00F3 → 0x008E to the speaker, 0x008D to the others on the map (or in the speaker's chat room); whisper
 * 0x0096 → 0x09DE to the target and 0x09DF (0 sent, 1 not online, 2 ignored) to the sender; ignore 0x00CF →
 * 0x00D1; emotion 0x00BF → 0x00C0 to the map; user count 0x00C1 → 0x00C2.
 * Chat rooms: create 0x00D5 / change 0x00DE → 0x00D6 and the sign 0x00D7 / 0x00DF; enter 0x00D9 → 0x00DB (or
 * 0x00DA refused) and 0x00DC to the members; exit 0x00E3 and expel 0x00E2 → 0x00DD (0x00D8 when the room empties);
 * owner 0x00E0 → 0x00E1.
 * Party: create 0x01E8 / 0x00F9 → 0x00FA and the list 0x00FB; invite 0x02C4 → 0x02C6 to the invitee, whose answer
 * 0x02C7 gives 0x02C5 to the inviter and 0x00FB to the party; leave 0x0100 / expel 0x0103 → 0x0105; options
 * 0x07D7 → 0x07D8 (sent after a create and to a member who joins too); party chat 0x0108 → 0x0109.
 * Friends: 0x0202 → 0x0207 to the one asked, whose answer 0x0208 gives 0x0209 to both; delete 0x0203 → 0x020A.
 * Guild: create 0x0165 → 0x0167 and the guild (0x016C, 0x01B6, 0x0166, 0x0160, 0x0154); menus 0x014D / 0x014F;
 * invite 0x0916 / 0x0168 → 0x016A, answer 0x016B → 0x0169; leave 0x0159 → 0x015A; expel 0x015B → 0x015C; disband
 * 0x015D → 0x015E; positions 0x0161 → 0x0174; emblem 0x0153 → 0x0152; notice 0x016E → 0x016F; chat 0x017E → 0x017F.
 * Trade: request 0x00E4 → 0x01F4, answer 0x00E6 → 0x01F5; add 0x00E8 → 0x00EA and 0x080F; lock 0x00EB → 0x00EC;
 * cancel 0x00ED → 0x00EE; commit 0x00EF → items (0x00AF / 0x0990) and zeny (0x00B1) exchanged, 0x00F0.
 */
internal class MapStubSocial {
    private class Peer(val c: Conn, val pc: GameStub.Char) {
        val ignored = HashSet<String>()
        var room: Room? = null

        /** Sends [p]; a connection that has just closed drops it. */
        fun send(p: ByteArray) {
            runCatching { c.send(p) }
        }
    }

    private class Room(val id: Long, var owner: Peer, var limit: Int, var type: Int, var pw: String, var title: String) {
        val members = mutableListOf<Peer>()
    }

    private class Party(val id: Long, val name: String, var leader: GameStub.Char, var pickup: Int, var share: Int) {
        val members = mutableListOf<GameStub.Char>()
        var exp = 0
    }

    private class Rank(val id: Int, var mode: Int, var ranking: Int, var pay: Int, var name: String)

    private class Guild(val id: Long, val name: String, val master: GameStub.Char) {
        val members = mutableListOf<GameStub.Char>()
        val position = HashMap<Long, Int>()
        val ranks = List(MAX_POSITIONS) { Rank(it, if (it == 0) 0x11 else 0, it, 0, if (it == 0) "Master" else "Position ${it + 1}") }
        var subject = ""
        var body = ""
        var emblemVer = 0
    }

    /** A deal between [a] and [b]: per side the offered items (index → amount), zeny, lock and commit. */
    private class Deal(val a: Peer, val b: Peer) {
        var started = false
        val items = mapOf(a to LinkedHashMap<Int, Int>(), b to LinkedHashMap())
        val zeny = hashMapOf(a to 0L, b to 0L)
        val locked = HashSet<Peer>()
        val committed = HashSet<Peer>()
        fun other(p: Peer) = if (p === a) b else a
    }

    private val ids = AtomicLong(7_000_000)
    private val peers = mutableListOf<Peer>()
    private val rooms = mutableListOf<Room>()
    /**
     * Parties, guilds, friend lists and chat rooms live only in this object's memory, so they end
     * with the process, whereas the game server stores parties, guilds and friends.
     */
    private val parties = mutableListOf<Party>()
    private val guilds = mutableListOf<Guild>()
    private val friends = HashMap<Long, MutableSet<GameStub.Char>>()
    private val partyInvites = HashMap<Long, Party>()
    private val guildInvites = HashMap<Long, Pair<Guild, Peer>>()
    private val friendAsks = HashMap<Long, Peer>()
    private val deals = mutableListOf<Deal>()

    /** A character came onto the map servers. */
    fun join(c: Conn, pc: GameStub.Char) = synchronized(this) { peers += Peer(c, pc) }

    /** The character of account [aid] on this map server, or null. */
    fun char(aid: Long): GameStub.Char? = synchronized(this) { peers.firstOrNull { it.pc.aid == aid }?.pc }

    /** Its connection closed: it leaves its chat room and its deal. */
    fun leave(c: Conn) = synchronized(this) {
        val me = peers.firstOrNull { it.c === c } ?: return@synchronized
        runCatching { exitRoom(me, kicked = false) }
        deals.filter { it.a === me || it.b === me }.forEach { cancel(it) }
        peers -= me
    }

    fun handle(c: Conn, id: Int, b: ByteArray) = synchronized(this) {
        val me = peers.first { it.c === c }
        when (id) {
            0x00F3 -> say(me, b.cstr(0))
            0x0096 -> whisper(me, b.str(0, 24), b.cstr(24))
            0x00CF -> {
                val name = b.str(0, 24).lowercase()
                if (b[24].toInt() == 0) me.ignored += name else me.ignored -= name
                me.send(packet(4) { u16(0x00D1); u8(b[24].toInt()); u8(0) })
            }
            0x00C1 -> me.send(packet(6) { u16(0x00C2); u32(peers.size.toLong()) })
            0x011D -> Unit // the warp point is memorised; the client reads no answer
            0x00BF -> onMap(me).forEach { it.send(packet(7) { u16(0x00C0); u32(me.pc.aid); u8(b[0].toInt()) }) }
            0x00D5 -> createRoom(me, b.u16(0), b[2].toInt(), b.str(3, 8), b.cstr(11))
            0x00DE -> me.room?.takeIf { it.owner === me }?.let { r ->
                r.limit = b.u16(0); r.type = b[2].toInt(); r.pw = b.str(3, 8); r.title = b.cstr(11)
                onMap(me).forEach { it.send(sign(r, 0x00DF)) }
            }
            0x00D9 -> enterRoom(me, b.u32(0), b.str(4, 8))
            0x00E3 -> exitRoom(me, kicked = false)
            0x00E0 -> me.room?.takeIf { it.owner === me }?.let { r ->
                val to = r.members.firstOrNull { it.pc.name == b.str(4, 24) } ?: return@let
                r.owner = to
                r.members.forEach { m -> m.send(role(0, to)); m.send(role(1, me)) }
            }
            0x00E2 -> me.room?.takeIf { it.owner === me }?.let { r ->
                r.members.firstOrNull { it.pc.name == b.str(0, 24) && it !== me }?.let { exitRoom(it, kicked = true) }
            }
            0x01E8 -> createParty(me, b.str(0, 24), b[24].toInt(), b[25].toInt())
            0x00F9 -> createParty(me, b.str(0, 24), 0, 0)
            0x02C4 -> inviteParty(me, b.str(0, 24))
            0x02C7 -> answerParty(me, b.u32(0), b[4].toInt() == 1)
            0x0100 -> partyOf(me.pc)?.let { leaveParty(it, me.pc, 0) }
            0x0103 -> partyOf(me.pc)?.takeIf { it.leader === me.pc }?.let { p ->
                p.members.firstOrNull { it.aid == b.u32(0) && it !== me.pc }?.let { leaveParty(p, it, 1) }
            }
            0x07D7 -> partyOf(me.pc)?.takeIf { it.leader === me.pc }?.let { p ->
                p.exp = b.i32(0); p.pickup = b[4].toInt(); p.share = b[5].toInt()
                toParty(p, options(p))
            }
            0x0108 -> partyOf(me.pc)?.let { p -> toParty(p, text(0x0109, me.pc.aid, b.cstr(0))) }
            0x0202 -> askFriend(me, b.str(0, 24))
            0x0208 -> answerFriend(me, b.u32(0), b.i32(8) == 1)
            0x0203 -> deleteFriend(me, b.u32(0), b.u32(4))
            0x0165 -> createGuild(me, b.str(4, 24))
            0x014D -> me.send(packet(6) { u16(0x014E); i32(if (guildOf(me.pc)?.master === me.pc) 0xD7 else 0x57) })
            0x014F -> guildOf(me.pc)?.let { guildMenu(me, it, b.i32(0)) }
            0x0916 -> inviteGuild(me, peers.firstOrNull { it.pc.name.equals(b.str(0, 24), ignoreCase = true) })
            0x0168 -> inviteGuild(me, peers.firstOrNull { it.pc.aid == b.u32(0) })
            0x016B -> answerGuild(me, b.u32(0), b.u32(4) == 1L)
            0x0159 -> guildOf(me.pc)?.takeIf { it.master !== me.pc }?.let { leaveGuild(it, me.pc, b.str(12, 40), 0x015A) }
            0x015B -> guildOf(me.pc)?.takeIf { it.master === me.pc }?.let { g ->
                g.members.firstOrNull { it.aid == b.u32(4) && it !== me.pc }?.let { leaveGuild(g, it, b.str(12, 40), 0x015C) }
            }
            0x015D -> {
                val g = guildOf(me.pc)
                val result = when {
                    g == null || g.master !== me.pc || g.name != b.str(0, 40) -> 1
                    g.members.size > 1 -> 2
                    else -> 0.also { guilds -= g; me.send(belong(null, me.pc)) }
                }
                me.send(packet(6) { u16(0x015E); i32(result) })
            }
            0x0161 -> guildOf(me.pc)?.takeIf { it.master === me.pc }?.let { g ->
                val changed = (0 until b.size / 40).mapNotNull { i ->
                    g.ranks.getOrNull(b.i32(i * 40))?.apply {
                        mode = b.i32(4 + i * 40); ranking = b.i32(8 + i * 40); pay = b.i32(12 + i * 40)
                        name = b.str(16 + i * 40, 24)
                    }
                }
                toGuild(g, ranks(0x0174, changed, withNames = true))
            }
            0x0153 -> guildOf(me.pc)?.takeIf { it.master === me.pc }?.let { g ->
                g.emblemVer++
                onMap(me).forEach { p ->
                    p.send(packet(12 + b.size) { u16(0x0152); u16(12 + b.size); u32(g.id); i32(g.emblemVer); b.forEach { u8(it.toInt()) } })
                }
                g.members.forEach { m -> online(m)?.send(belong(g, m)) }
            }
            0x016E -> guildOf(me.pc)?.takeIf { it.master === me.pc }?.let { g ->
                g.subject = b.str(4, 60); g.body = b.str(64, 120)
                toGuild(g, notice(g))
            }
            0x017E -> guildOf(me.pc)?.let { g -> toGuild(g, text(0x017F, null, b.cstr(0))) }
            0x00E4 -> requestDeal(me, peers.firstOrNull { it.pc.aid == b.u32(0) })
            0x00E6 -> deals.firstOrNull { it.b === me && !it.started }?.let { d ->
                val accept = b[0].toInt() == TRADE_ACCEPT
                if (accept) d.started = true else deals -= d
                val result = if (accept) TRADE_ACCEPT else TRADE_CANCEL
                d.a.send(dealAck(result, d.b)); d.b.send(dealAck(result, d.a))
            }
            0x00E8 -> dealOf(me)?.let { offer(it, me, b.u16(0), b.i32(2)) }
            0x00EB -> dealOf(me)?.let { d ->
                d.locked += me
                me.send(packet(3) { u16(0x00EC); u8(0) }); d.other(me).send(packet(3) { u16(0x00EC); u8(1) })
            }
            0x00ED -> dealOf(me)?.let(::cancel)
            0x00EF -> dealOf(me)?.takeIf { it.locked.size == 2 }?.let { d ->
                d.committed += me
                d.other(me).send(packet(2) { u16(0x00F1) })
                if (d.committed.size == 2) exchange(d)
            }
        }
        Unit
    }

    // --- chat ---

    private fun onMap(me: Peer) = peers.filter { it.pc.map == me.pc.map }

    private fun say(me: Peer, msg: String) {
        val hearers = me.room?.members ?: onMap(me)
        hearers.filter { it !== me }.forEach { it.send(text(0x008D, me.pc.aid, msg)) }
        me.send(text(0x008E, null, msg))
    }

    private fun whisper(me: Peer, to: String, msg: String) {
        val target = peers.firstOrNull { it.pc.name.equals(to, ignoreCase = true) }
        val result = when {
            target == null -> 1
            me.pc.name.lowercase() in target.ignored -> 2
            else -> 0
        }
        if (target != null && result == 0) {
            val body = msg.toByteArray(Charsets.ISO_8859_1)
            target.send(packet(34 + body.size) {
                u16(0x09DE); u16(34 + body.size); u32(me.pc.aid); fixed(me.pc.name, 24); u8(0); body.forEach { u8(it.toInt()) }; u8(0)
            })
        }
        me.send(packet(7) { u16(0x09DF); u8(result); u32(0) })
    }

    /** [id] with a length, the speaker's [aid] when given and the NUL-terminated [msg]. */
    private fun text(id: Int, aid: Long?, msg: String): ByteArray {
        val body = msg.toByteArray(Charsets.ISO_8859_1)
        val size = 4 + (if (aid != null) 4 else 0) + body.size + 1
        return packet(size) { u16(id); u16(size); aid?.let { u32(it) }; body.forEach { u8(it.toInt()) }; u8(0) }
    }

    // --- chat rooms ---

    private fun sign(r: Room, id: Int = 0x00D7): ByteArray {
        val title = r.title.toByteArray(Charsets.ISO_8859_1)
        val size = 17 + title.size + 1
        return packet(size) {
            u16(id); u16(size); u32(r.owner.pc.aid); u32(r.id); u16(r.limit); u16(r.members.size); u8(r.type)
            title.forEach { u8(it.toInt()) }; u8(0)
        }
    }

    private fun role(role: Int, p: Peer) = packet(30) { u16(0x00E1); u32(role.toLong()); fixed(p.pc.name, 24) }

    private fun createRoom(me: Peer, limit: Int, type: Int, pw: String, title: String) {
        if (me.room != null) return me.send(packet(3) { u16(0x00D6); u8(1) })
        val r = Room(ids.incrementAndGet(), me, limit, type, pw, title)
        r.members += me
        rooms += r
        me.room = r
        me.send(packet(3) { u16(0x00D6); u8(0) })
        onMap(me).forEach { it.send(sign(r)) }
    }

    private fun enterRoom(me: Peer, roomId: Long, pw: String) {
        val r = rooms.firstOrNull { it.id == roomId } ?: return
        val refuse = when {
            r.members.size >= r.limit -> 0
            r.type == 0 && pw != r.pw -> 1
            else -> -1
        }
        if (refuse >= 0 || me.room != null) return me.send(packet(3) { u16(0x00DA); u8(maxOf(refuse, 0)) })
        r.members.forEach { it.send(packet(28) { u16(0x00DC); u16(r.members.size + 1); fixed(me.pc.name, 24) }) }
        r.members += me
        me.room = r
        val size = 8 + 28 * r.members.size
        me.send(packet(size) {
            u16(0x00DB); u16(size); u32(r.id)
            r.members.forEach { m -> u32(if (m === r.owner) 0 else 1); fixed(m.pc.name, 24) }
        })
        onMap(me).forEach { it.send(sign(r)) }
    }

    private fun exitRoom(me: Peer, kicked: Boolean) {
        val r = me.room ?: return
        r.members.forEach { m -> m.send(packet(29) { u16(0x00DD); u16(r.members.size - 1); fixed(me.pc.name, 24); u8(if (kicked) 1 else 0) }) }
        r.members -= me
        me.room = null
        if (r.members.isEmpty()) {
            rooms -= r
            onMap(me).forEach { it.send(packet(6) { u16(0x00D8); u32(r.id) }) }
            return
        }
        if (r.owner === me) {
            r.owner = r.members.first()
            r.members.forEach { it.send(role(0, r.owner)) }
        }
        onMap(me).forEach { it.send(sign(r)) }
    }

    // --- party ---

    private fun partyOf(pc: GameStub.Char) = parties.firstOrNull { pc in it.members }
    private fun online(pc: GameStub.Char) = peers.firstOrNull { it.pc === pc }
    private fun toParty(p: Party, packet: ByteArray) = p.members.forEach { online(it)?.send(packet) }

    private fun partyList(p: Party): ByteArray {
        val size = 28 + 46 * p.members.size
        return packet(size) {
            u16(0x00FB); u16(size); fixed(p.name, 24)
            p.members.forEach { m ->
                u32(m.aid); fixed(m.name, 24); fixed("${m.map}.gat", 16); u8(if (m === p.leader) 0 else 1); u8(if (online(m) != null) 0 else 1)
            }
        }
    }

    private fun createParty(me: Peer, name: String, pickup: Int, share: Int) {
        val result = when {
            partyOf(me.pc) != null -> 2
            parties.any { it.name.equals(name, ignoreCase = true) } -> 1
            else -> 0
        }
        me.send(packet(3) { u16(0x00FA); u8(result) })
        if (result != 0) return
        val p = Party(ids.incrementAndGet(), name, me.pc, pickup, share)
        p.members += me.pc
        parties += p
        me.send(partyList(p))
        me.send(options(p))
    }

    private fun options(p: Party) = packet(8) { u16(0x07D8); i32(p.exp); u8(p.pickup); u8(p.share) }

    private fun inviteParty(me: Peer, name: String) {
        val p = partyOf(me.pc) ?: return
        val target = peers.firstOrNull { it.pc.name.equals(name, ignoreCase = true) }
        val answer = when {
            target == null -> 5
            target.pc in p.members -> 4
            partyOf(target.pc) != null -> 0
            p.members.size >= MAX_PARTY -> 3
            else -> -1
        }
        if (answer >= 0) return me.send(packet(30) { u16(0x02C5); fixed(name, 24); u32(answer.toLong()) })
        partyInvites[target!!.pc.charId] = p
        target.send(packet(30) { u16(0x02C6); u32(p.id); fixed(p.name, 24) })
    }

    private fun answerParty(me: Peer, partyId: Long, accept: Boolean) {
        val p = partyInvites.remove(me.pc.charId)?.takeIf { it.id == partyId && it in parties } ?: return
        online(p.leader)?.send(packet(30) { u16(0x02C5); fixed(me.pc.name, 24); u32(if (accept) 2 else 1) })
        if (!accept) return
        p.members += me.pc
        toParty(p, partyList(p))
        me.send(options(p))
    }

    private fun leaveParty(p: Party, who: GameStub.Char, result: Int) {
        toParty(p, packet(31) { u16(0x0105); u32(who.aid); fixed(who.name, 24); u8(result) })
        p.members -= who
        if (p.members.isEmpty()) {
            parties -= p
            return
        }
        if (p.leader === who) p.leader = p.members.first()
        toParty(p, partyList(p))
    }

    // --- friends ---

    private fun friendAck(result: Int, of: GameStub.Char) =
        packet(36) { u16(0x0209); u16(result); u32(of.aid); u32(of.charId); fixed(of.name, 24) }

    private fun askFriend(me: Peer, name: String) {
        val target = peers.firstOrNull { it.pc.name.equals(name, ignoreCase = true) && it !== me }
            ?: return me.send(packet(36) { u16(0x0209); u16(1); u32(0); u32(0); fixed(name, 24) })
        friendAsks[target.pc.charId] = me
        target.send(packet(34) { u16(0x0207); u32(me.pc.aid); u32(me.pc.charId); fixed(me.pc.name, 24) })
    }

    private fun answerFriend(me: Peer, aid: Long, accept: Boolean) {
        val asker = friendAsks.remove(me.pc.charId)?.takeIf { it.pc.aid == aid } ?: return
        if (!accept) return asker.send(friendAck(1, me.pc))
        // No limit on the size of a friend list is checked here, unlike the game server, which
        // caps it.
        friends.getOrPut(asker.pc.charId) { LinkedHashSet() } += me.pc
        friends.getOrPut(me.pc.charId) { LinkedHashSet() } += asker.pc
        asker.send(friendAck(0, me.pc))
        me.send(friendAck(0, asker.pc))
    }

    private fun deleteFriend(me: Peer, aid: Long, charId: Long) {
        val other = friends[me.pc.charId]?.firstOrNull { it.aid == aid && it.charId == charId } ?: return
        friends[me.pc.charId]?.remove(other)
        friends[other.charId]?.remove(me.pc)
        me.send(packet(10) { u16(0x020A); u32(aid); u32(charId) })
        online(other)?.send(packet(10) { u16(0x020A); u32(me.pc.aid); u32(me.pc.charId) })
    }

    // --- guild ---

    private fun guildOf(pc: GameStub.Char) = guilds.firstOrNull { pc in it.members }
    private fun toGuild(g: Guild, packet: ByteArray) = g.members.forEach { online(it)?.send(packet) }

    private fun belong(g: Guild?, pc: GameStub.Char) = packet(43) {
        u16(0x016C); u32(g?.id ?: 0); i32(g?.emblemVer ?: 0); i32(if (g?.master === pc) 0x11 else 0x01)
        u8(if (g?.master === pc) 1 else 0); u32(0); fixed(g?.name.orEmpty(), 24)
    }

    private fun info(g: Guild) = packet(114) {
        // Apart from the id, member count, emblem version and names, every field is a fixed number
        // in this stub rather than a level or experience kept for the guild, as the game server
        // keeps.
        u16(0x01B6); u32(g.id); i32(1); i32(g.members.size); i32(MAX_GUILD); i32(1); u32(0); u32(GUILD_EXP)
        i32(0); i32(0); i32(0); i32(g.emblemVer); fixed(g.name, 24); fixed(g.master.name, 24); fixed("", 16); i32(0)
    }

    private fun ranks(id: Int, list: List<Rank>, withNames: Boolean): ByteArray {
        val each = if (withNames) 40 else 16
        val size = 4 + each * list.size
        return packet(size) {
            u16(id); u16(size)
            list.forEach { r -> i32(r.id); i32(r.mode); i32(r.ranking); i32(r.pay); if (withNames) fixed(r.name, 24) }
        }
    }

    private fun names(g: Guild): ByteArray {
        val size = 4 + 28 * g.ranks.size
        return packet(size) { u16(0x0166); u16(size); g.ranks.forEach { i32(it.id); fixed(it.name, 24) } }
    }

    private fun members(g: Guild): ByteArray {
        val size = 4 + 104 * g.members.size
        return packet(size) {
            u16(0x0154); u16(size)
            g.members.forEach { m ->
                u32(m.aid); u32(m.charId); u16(m.hair); u16(m.hairColor); u16(m.sex); u16(m.jobId); u16(1); u32(0)
                i32(if (online(m) != null) 1 else 0); i32(g.position[m.charId] ?: 0); repeat(50) { u8(0) }; fixed(m.name, 24)
            }
        }
    }

    private fun notice(g: Guild) = packet(182) { u16(0x016F); fixed(g.subject, 60); fixed(g.body, 120) }

    /**
     * Creating a guild needs no item here, whereas the game server requires a specific item from
     * the creator and consumes it.
     */
    private fun createGuild(me: Peer, name: String) {
        val result = when {
            guildOf(me.pc) != null -> 1
            guilds.any { it.name.equals(name, ignoreCase = true) } -> 2
            else -> 0
        }
        me.send(packet(3) { u16(0x0167); u8(result) })
        if (result != 0) return
        val g = Guild(ids.incrementAndGet(), name, me.pc)
        g.members += me.pc
        g.position[me.pc.charId] = 0
        guilds += g
        sendGuild(me, g)
    }

    private fun sendGuild(me: Peer, g: Guild) {
        listOf(belong(g, me.pc), info(g), names(g), ranks(0x0160, g.ranks, withNames = false), members(g)).forEach(me::send)
    }

    private fun guildMenu(me: Peer, g: Guild, type: Int) {
        when (type) {
            0 -> listOf(info(g), notice(g))
            1 -> listOf(members(g), names(g))
            2 -> listOf(names(g), ranks(0x0160, g.ranks, withNames = false))
            3 -> listOf(packet(6) { u16(0x0162); u16(6); u16(0) })
            else -> listOf(packet(4) { u16(0x0163); u16(4) })
        }.forEach(me::send)
    }

    private fun inviteGuild(me: Peer, target: Peer?) {
        val g = guildOf(me.pc) ?: return
        if (target == null || guildOf(target.pc) != null) return me.send(packet(3) { u16(0x0169); u8(0) })
        if (g.members.size >= MAX_GUILD) return me.send(packet(3) { u16(0x0169); u8(3) })
        guildInvites[target.pc.charId] = g to me
        target.send(packet(30) { u16(0x016A); u32(g.id); fixed(g.name, 24) })
    }

    private fun answerGuild(me: Peer, guildId: Long, accept: Boolean) {
        val (g, inviter) = guildInvites.remove(me.pc.charId)?.takeIf { it.first.id == guildId && it.first in guilds } ?: return
        inviter.send(packet(3) { u16(0x0169); u8(if (accept) 2 else 1) })
        if (!accept) return
        g.members += me.pc
        g.position[me.pc.charId] = MAX_POSITIONS - 1
        sendGuild(me, g)
        toGuild(g, members(g))
    }

    private fun leaveGuild(g: Guild, who: GameStub.Char, reason: String, id: Int) {
        toGuild(g, packet(if (id == 0x015C) 90 else 66) {
            u16(id); fixed(who.name, 24); fixed(reason, 40); if (id == 0x015C) fixed("", 24)
        })
        g.members -= who
        g.position -= who.charId
        online(who)?.send(belong(null, who))
        toGuild(g, members(g))
    }

    // --- trade ---

    private fun dealOf(me: Peer) = deals.firstOrNull { it.started && (it.a === me || it.b === me) }

    private fun dealAck(result: Int, partner: Peer) =
        packet(9) { u16(0x01F5); u8(result); u32(partner.pc.charId); u16(1) }

    private fun requestDeal(me: Peer, target: Peer?) {
        val result = when {
            // Only being on the same map is required here, whereas the game server also requires
            // the two characters to stand close together.
            target == null || target === me || target.pc.map != me.pc.map -> 1
            deals.any { it.a === target || it.b === target || it.a === me || it.b === me } -> 5
            else -> -1
        }
        if (result >= 0) return me.send(packet(9) { u16(0x01F5); u8(result); u32(0); u16(0) })
        deals += Deal(me, target!!)
        target.send(packet(32) { u16(0x01F4); fixed(me.pc.name, 24); u32(me.pc.charId); u16(1) })
    }

    private fun offer(d: Deal, me: Peer, index: Int, amount: Int) {
        val partner = d.other(me)
        if (me in d.locked) return me.send(packet(5) { u16(0x00EA); u16(index); u8(1) })
        if (index == 0) {
            if (amount < 0 || amount > me.pc.zeny) return me.send(packet(5) { u16(0x00EA); u16(0); u8(1) })
            d.zeny[me] = amount.toLong()
            me.send(packet(5) { u16(0x00EA); u16(0); u8(0) })
            return partner.send(offered(0, 0, amount))
        }
        val item = me.pc.items.firstOrNull { it.index == index }
        val already = d.items.getValue(me)[index] ?: 0
        if (item == null || amount <= 0 || already + amount > item.amount) {
            return me.send(packet(5) { u16(0x00EA); u16(index); u8(1) })
        }
        d.items.getValue(me)[index] = already + amount
        me.send(packet(5) { u16(0x00EA); u16(index); u8(0) })
        partner.send(offered(item.itemId, item.type, amount))
    }

    private fun offered(itemId: Int, type: Int, amount: Int) = packet(20) {
        u16(0x080F); u16(itemId); u8(type); i32(amount); u8(1); u8(0); u8(0); repeat(4) { u16(0) }
    }

    private fun cancel(d: Deal) {
        deals -= d
        listOf(d.a, d.b).forEach { it.send(packet(2) { u16(0x00EE) }) }
    }

    /** Both committed: each side's offer moves to the other, then both are told the deal is done. */
    private fun exchange(d: Deal) {
        deals -= d
        // Items move without any weight or inventory-space check, both of which the game server
        // makes before a trade completes.
        for (from in listOf(d.a, d.b)) {
            val to = d.other(from)
            for ((index, amount) in d.items.getValue(from)) {
                val item = from.pc.items.first { it.index == index }
                item.amount -= amount
                if (item.amount == 0) from.pc.items -= item
                from.send(packet(6) { u16(0x00AF); u16(index); u16(amount) })
                val got = to.pc.items.firstOrNull { it.itemId == item.itemId }?.apply { this.amount += amount }
                    ?: MapStub.Item((to.pc.items.maxOfOrNull { it.index } ?: 1) + 1, item.itemId, item.type, amount, item.weight)
                        .also { to.pc.items += it }
                to.send(packet(31) {
                    u16(0x0990); u16(got.index); u16(amount); u16(got.itemId); u8(1); u8(0); u8(0)
                    repeat(8) { u8(0) }; u32(0); u8(got.type); u8(0); repeat(6) { u8(0) }
                })
            }
            from.pc.zeny += d.zeny.getValue(to) - d.zeny.getValue(from)
        }
        for (p in listOf(d.a, d.b)) {
            p.send(packet(8) { u16(0x00B1); u16(MapStub.SP_ZENY); u32(p.pc.zeny) })
            p.send(packet(3) { u16(0x00F0); u8(0) })
        }
    }

    companion object {
        private const val MAX_PARTY = 12
        private const val MAX_GUILD = 16
        private const val MAX_POSITIONS = 20
        private const val GUILD_EXP = 2_000_000L
        private const val TRADE_ACCEPT = 3
        private const val TRADE_CANCEL = 4

        /** Body lengths (after the id; -1 = a u16 total length follows) of the social packets the client sends. */
        val BODY = mapOf(
            0x00F3 to -1, 0x0096 to -1, 0x00CF to 25, 0x00C1 to 0, 0x011D to 0, 0x00BF to 1,
            0x00D5 to -1, 0x00DE to -1, 0x00D9 to 12, 0x00E3 to 0, 0x00E0 to 28, 0x00E2 to 24,
            0x01E8 to 26, 0x00F9 to 24, 0x02C4 to 24, 0x02C7 to 5, 0x0100 to 0, 0x0103 to 28, 0x07D7 to 6, 0x0108 to -1,
            0x0202 to 24, 0x0208 to 12, 0x0203 to 8,
            0x0165 to 28, 0x014D to 0, 0x014F to 4, 0x0916 to 24, 0x0168 to 12, 0x016B to 8, 0x0159 to 52, 0x015B to 52,
            0x015D to 40, 0x0161 to -1, 0x0153 to -1, 0x016E to 184, 0x017E to -1,
            0x00E4 to 4, 0x00E6 to 1, 0x00E8 to 6, 0x00EB to 0, 0x00ED to 0, 0x00EF to 0,
        )

        /** The NUL-terminated text from [at] to the end. */
        private fun ByteArray.cstr(at: Int): String = str(at, size - at)
    }
}
