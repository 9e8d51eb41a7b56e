/*
 * Runs one map-server session: enter() connects, writes the enter packet and waits for an accept,
 * then readLoop() reads length-framed packets on the calling thread and hands each to dispatch().
 * Dispatch decodes every packet through a codec and applies the result to one of three sinks: the
 * stores that the UI reads, the _live StateFlow that holds the own character (updated with
 * copy-on-write through updateLive), or the event flow and polled queues. Outgoing requests pass
 * through send(), which does a little bookkeeping on the caller's thread and then queues the write
 * on a single writer thread, so writes go out in the order they were sent. enter() must succeed
 * before readLoop() is started, and close() or an ending packet (quit, restart to character
 * select, server move) stops the loop. Own and foreign actors are told apart everywhere by
 * comparing ids with accountId.
 */
package net.telvetra.client.net

import android.util.Log
import java.io.EOFException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import net.telvetra.client.data.MsgStringTable
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.ChatEvent
import net.telvetra.client.model.GroundItem
import net.telvetra.client.model.ItemObtainEvent
import net.telvetra.client.model.MapEnterResult
import net.telvetra.client.model.SessionInfo

/**
 * The map-server session: one [RoConnection] to the zone server at [host]:[port] for [character]
 * of [session], entering on [mapName].
 *
 * [enter] logs in and returns the spawn; [readLoop] then reads the stream (framed by the packet
 * length table of the active packet version, see [packetLength]) and hands each packet to its
 * codec ([dispatch]). The results go into the stores ([entities], [inventory], [cart], [storage],
 * [skills], [skillUnits], [statusIcons], [social], [quests], [groundItems], [GuildEmblemStore]),
 * into the [live] snapshot of the own character, into the queues the map view polls
 * ([pollSkillFxEvents], [pollEmotionEvents], [pollDialogEvents], [pollCombatHits]) and, for the
 * windows, into [events]. Requests go out through [send] on a writer thread, so they may be
 * made from the main thread.
 */
class MapClient(
    private val host: String,
    private val port: Int,
    private val session: SessionInfo,
    private val character: CharacterInfo,
    private val mapName: String,
    private val msgTable: List<String> = emptyList(),
) {
    /** A cell and facing as packed in 3 bytes (10-bit x, 10-bit y, 4-bit direction). */
    data class PosDir(val x: Int, val y: Int, val dir: Int)

    /**
     * Each handler compares an incoming aid against this to decide between the own character (kept
     * in _live) and other actors (kept in entities).
     */
    private val accountId = session.accountId
    /**
     * Passed to the enter packet and to MapEntityStore and SocialSession, which receive both ids.
     */
    private val charId = character.charId
    /**
     * The 5-second read timeout makes every blocking read return with SocketTimeoutException. The
     * loops catch it and check their exit conditions and the tick timer again.
     */
    private val conn = RoConnection(host, port, readTimeoutMs = READ_TIMEOUT_MS)
    /**
     * A single-thread executor runs writes one at a time in the order they were submitted, so
     * packets never interleave on the socket. The daemon flag keeps this thread from holding the
     * process open.
     */
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "map-write").apply { isDaemon = true } }

    /** Other actors on the map (the own character is [live]). */
    val entities = MapEntityStore(accountId, charId)
    /**
     * The inventory, cart and storage are three separate InventoryStore instances. storeOfType
     * chooses among them by a type byte, and listHalves keys its entries by store identity.
     */
    val inventory = InventoryStore()
    /**
     * Holds the cart's items; dispatch clears it when ZC_CARTOFF arrives.
     */
    val cart = InventoryStore()
    /**
     * Keeps its items after ZC_CLOSE_STORE; only the storageOpen flag in the live state is
     * cleared.
     */
    val storage = InventoryStore()
    /**
     * Besides the skill packets, SP_SKILLPOINT updates from parChange land here.
     */
    val skills = SkillStore()
    /**
     * Ground skill units; mapMove clears them along with the other per-map stores.
     */
    val skillUnits = SkillUnitStore()
    /**
     * Receives status changes only for the own character, plus overweight syncing from parChange.
     */
    val statusIcons = StatusIconStore()
    /**
     * Seeded with the own ids, so later party and guild calls can recognise the own character.
     */
    val social = SocialSession().apply { reset(accountId, charId) }
    /**
     * Filled only from the quest packets; its revision is published as questSeq.
     */
    val quests = QuestStore()
    /**
     * Items lying on the map; they are cleared on a same-server map change.
     */
    val groundItems = GroundItemStore()

    /**
     * Stays null until accept() sets it. updateLive maps null to null, so any packet dispatched
     * before the accept leaves the live state untouched.
     */
    private val _live = MutableStateFlow<MapLiveState?>(null)

    /** The own character's state on the map; null until [enter] succeeds. */
    val live: StateFlow<MapLiveState?> = _live.asStateFlow()

    /**
     * There is no replay, so events emitted while no collector is subscribed are not kept. With
     * DROP_OLDEST, tryEmit never suspends; once 256 events are waiting for a slow collector, the
     * oldest is discarded.
     */
    private val _events = MutableSharedFlow<Any>(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Events for the windows, as the codecs give them: [NpcDialogEvent], [ShopUiEvent],
     * [VendingUiEvent], [PartyUiEvent], [GuildUiEvent], [SocialUiEvent], [PlayerMarketUiEvent],
     * [ItemCraftEvent], [AutoSpellListEvent], [DevotionListEvent], [SpiritBallEvent],
     * [AttackTooFar], [PendingServerMove], [ChatEvent], [ItemObtainEvent],
     * [EffectPackets.NotifyEffect], [SkillPackets.MonsterInfo], [SkillPackets.SkillEntry]
     * (auto-run skill), [SkillUnitPackets.MapCellUpdate], [NavigationPackets.NavigateTo] and the
     * chat-room answers ([ChatRoomPackets.RoomSign], `Entered`, `MemberJoin`, `MemberLeave`,
     * `RoleChange`). Collect with `filterIsInstance`.
     */
    val events: SharedFlow<Any> = _events.asSharedFlow()

    /**
     * These four queues are filled on the read thread and drained by the poll methods from the
     * render side. ConcurrentLinkedQueue allows both without a lock. They grow until polled.
     */
    private val skillFx = ConcurrentLinkedQueue<SkillFxEvent>()
    /**
     * Holds emotion packets exactly as decoded and enqueued by ZC_EMOTION.
     */
    private val emotions = ConcurrentLinkedQueue<EmotionPackets.Notify>()
    /**
     * Each pair is a speaker id and a message. It is fed from public, own, NPC and party chat.
     */
    private val dialogs = ConcurrentLinkedQueue<Pair<Long, String>>()
    /**
     * Receives every NotifyAct, whether from the own character or another actor, before act()
     * applies it.
     */
    private val combatHits = ConcurrentLinkedQueue<ActorPackets.NotifyAct>()
    /**
     * Keyed by the shop owner's aid, so a new sign from the same owner replaces the old one. The
     * vend and buying lists read the title from here.
     */
    private val shopSigns = ConcurrentHashMap<Long, VendingPackets.ShopEntry>()
    /**
     * Keyed by room id. Both a new room and a changed room overwrite the entry.
     */
    private val roomSigns = ConcurrentHashMap<Long, ChatRoomPackets.RoomSign>()

    // Halves of the split item lists (normal + equipment) per store.
    private val listHalves = HashMap<Pair<InventoryStore, Boolean>, List<InventoryPackets.InvItem>>()
    /**
     * Set only by close(). readLoop stops on it, and send stops queuing writes once it is true.
     */
    @Volatile private var closed = false
    /**
     * Set by dispatch for a restart to character select, a disconnect ack or a server move.
     * readLoop then exits and its finally block closes the connection.
     */
    @Volatile private var ended = false
    /**
     * Holds the time of the last keep-alive. It is set in accept() and in sendTick(), and readLoop
     * compares the current time against it.
     */
    private var lastTickMs = 0L
    /** The name of the other side of the deal: the one who asked, or the one asked. */
    internal var tradePartner = ""
    /**
     * Written by send when an outgoing packet is CZ_REQ_ITEMCOMPOSITION_LIST (the u16 at offset
     * 2). It is read back when ZC_ITEMCOMPOSITION_LIST arrives, so the answer is paired with the
     * last such request. It stays -1 if no request was sent.
     */
    @Volatile private var lastCardIndex = -1
    /**
     * Maps an inventory index to the amount offered. send() records an entry for each
     * CZ_ADD_EXCHANGE_ITEM, and the 0x00EA ack removes it again.
     */
    private val tradeAmounts = ConcurrentHashMap<Int, Int>()

    /** Skill-fx events since the last call (render: SkillFxController). */
    fun pollSkillFxEvents(): List<SkillFxEvent> = drain(skillFx)

    /** Emotions since the last call (render: EmotionFxController). */
    fun pollEmotionEvents(): List<EmotionPackets.Notify> = drain(emotions)

    /** Chat bubbles (speaker aid, text) since the last call (render: EntityDialogController). */
    fun pollDialogEvents(): List<Pair<Long, String>> = drain(dialogs)

    /** Attack notifications since the last call; render turns each into a CombatFxController.CombatHit. */
    fun pollCombatHits(): List<ActorPackets.NotifyAct> = drain(combatHits)

    /** The vending and buying-store signs on the map. */
    fun shopSignSnapshot(): List<VendingPackets.ShopEntry> = shopSigns.values.toList()

    /** The chat-room signs on the map. */
    fun chatRoomSignSnapshot(): List<ChatRoomPackets.RoomSign> = roomSigns.values.toList()

    /** True while the connection is open. */
    val isConnected: Boolean get() = conn.isConnected

    /**
     * Connects, sends the enter packet and waits for the accept. Blocks; throws when the server
     * refuses, times out or closes the connection.
     */
    fun enter(): MapEnterResult {
        // The whole handshake sits inside one try, so any failure, including the error() calls
        // below, closes the connection before the exception is rethrown.
        try {
            conn.connect()
            // The enter packet is written directly on this thread, not through the writer, so it
            // is on the wire before the first read.
            conn.write(buildEnter())
            if (legacy) conn.readFully(4) // the 2004 server echoes the aid as 4 raw bytes
            // Total budget of 20 s. With the 5 s read timeout, a silent server produces timeouts
            // at about 5, 10, 15 and 20 s, and then the loop ends and the timeout error is thrown.
            val deadline = System.currentTimeMillis() + ENTER_WAIT_MS
            while (System.currentTimeMillis() < deadline) {
                // A read timeout only returns to the deadline check; no packet is consumed.
                val p = try { readPacket() } catch (_: SocketTimeoutException) { continue }
                when (u16(p, 0)) {
                    // The aid notice can come before the accept and carries nothing needed here.
                    ZC_AID -> Unit
                    // All three accept variants keep the PosDir at bytes 6..8, which accept()
                    // decodes.
                    ZC_ACCEPT_ENTER_2004, ZC_ACCEPT_ENTER, ZC_ACCEPT_ENTER3 -> return accept(p)
                    // error() throws IllegalStateException with the ban or refuse text looked up
                    // by the reason byte at offset 2. The catch below then closes the connection.
                    ZC_REFUSE_ENTER, SC_NOTIFY_BAN -> error(MsgStringTable.notifyBanMessage(p[2].toInt() and 0xFF, msgTable))
                    else -> dispatch(p)
                }
            }
            // Reached only once the deadline passes without an accept, refuse or ban packet.
            error("timed out waiting for the map server at $host:$port")
        } catch (t: Throwable) {
            // Closes before rethrowing, so a failed enter never leaves the socket or the writer
            // thread running.
            close()
            throw t
        }
    }

    /**
     * Runs once per session, when the accept packet arrives inside enter().
     */
    private fun accept(p: ByteArray): MapEnterResult {
        // Example: bytes 0x19 0x06 0x43 give x = (25 shl 2) or (6 shr 6) = 100, y = (6 shl 4) or
        // (0x43 shr 4) = 96 + 4 = 100, and dir = 0x43 and 0x0F = 3.
        val pos = unpackPosDir(p[6].toInt() and 0xFF, p[7].toInt() and 0xFF, p[8].toInt() and 0xFF)
        // Host and port come from the constructor, not from the packet. Only the cell and the
        // direction are read from the accept.
        val result = MapEnterResult(accountId, charId, mapName, pos.x, pos.y, pos.dir, host, port)
        val c = character
        // The live state starts from the CharacterInfo the character server sent; sp and maxSp are
        // widened to Long. Later parChange and look packets overwrite these fields.
        _live.value = MapLiveState(
            accountId, charId, mapName, pos.x, pos.y, pos.dir, host, port,
            weapon = c.weapon, shield = c.shield, headTop = c.headTop, headMid = c.headMid,
            headBottom = c.headBottom, robe = c.robe, hp = c.hp, maxHp = c.maxHp, sp = c.sp.toLong(),
            maxSp = c.maxSp.toLong(), name = c.name, jobId = c.jobId, baseLevel = c.baseLevel,
            jobLevel = c.jobLevel, zeny = c.zeny, effectState = c.effectState,
        )
        // Tells the entity store where the own character stands.
        entities.setLocalCell(pos.x, pos.y)
        // Restarting the tick timer here makes the first keep-alive go out about 12 s after
        // entering.
        lastTickMs = System.currentTimeMillis()
        Log.i(TAG, "entered $mapName at ${pos.x},${pos.y} on $host:$port")
        // Sent only after _live is set, so the actor packets it triggers find a live state to
        // update.
        mapLoaded()
        return result
    }

    /**
     * Reads and dispatches packets until the session ends. Returns normally after [close], a
     * quit (0x018B), a return to character select (0x00B3) or a move to another map server
     * (0x0092, see [MapLiveState.pendingServerMove]), closing the connection; throws
     * [IOException] ("map session closed") when the connection is lost.
     */
    fun readLoop() {
        // Runs on the caller's thread until the session ends; every store and flow update happens
        // here.
        try {
            // The flags are checked once per packet or timeout, so a close() from another thread
            // is seen within one read timeout at most.
            while (!closed && !ended) {
                val now = System.currentTimeMillis()
                // The check runs before each read. Because reads return at least every 5 s, a
                // keep-alive goes out between 12 and about 17 s after the previous one.
                if (now - lastTickMs >= TICK_INTERVAL_MS) sendTick()
                // A timeout just starts the next iteration, which re-checks the flags and the
                // tick.
                val p = try { readPacket() } catch (_: SocketTimeoutException) { continue }
                // Only RuntimeExceptions from a codec are caught here, for example an index past
                // the end of a short packet. That packet is logged and skipped. IOException is not
                // a RuntimeException, so a read failure still reaches the outer catch.
                try {
                    dispatch(p)
                } catch (e: RuntimeException) {
                    Log.w(TAG, "packet 0x%04x (%d bytes) not applied: %s".format(u16(p, 0), p.size, e.message))
                }
                // Runs after every packet, applied or not, so the stores' revisions reach the live
                // state before the next read.
                syncSeqs()
            }
        } catch (e: IOException) {
            // Once close() or an ending packet has set a flag, the IOException from the socket
            // closing is treated as a normal end.
            if (closed || ended) return
            // End of stream is rethrown with the "map session closed" message. Any other
            // IOException is rethrown unchanged.
            throw if (e is EOFException) IOException("map session closed", e) else e
        } finally {
            // Only an ending packet closes the connection here. After close(), the connection has
            // already been closed or queued for closing.
            if (ended) close()
        }
    }

    /** Closes the connection once the requests already queued are written; never throws. */
    fun close() {
        // Set first, so send() stops queuing while the close is in progress.
        closed = true
        // The close is queued behind any pending writes, so packets already sent go out first. On
        // a second close() the executor is already shut down; execute then throws, runCatching
        // catches it, and queued is false.
        val queued = runCatching { writer.execute { conn.close() } }.isSuccess
        // Shutdown lets the queued tasks, including the close, finish; no new task is accepted
        // after it.
        writer.shutdown()
        // Runs only when the close task could not be queued, so the connection is closed directly.
        if (!queued) conn.close()
    }

    // ── Requests ────────────────────────────────────────────────────────────

    /** Sends a whole packet (any codec's `build*`) from the writer thread. */
    fun send(packet: ByteArray) {
        // The size check keeps the u16 read at offset 2 inside the packet. This bookkeeping
        // happens even after close().
        if (packet.size >= 4) when (u16(packet, 0)) {
            // Remembers which card the composition list was asked for, so ZC_ITEMCOMPOSITION_LIST
            // can be paired with it later.
            ItemCraftPackets.CZ_REQ_ITEMCOMPOSITION_LIST -> lastCardIndex = u16(packet, 2)
            // Records the amount (i32 at offset 4) under the inventory index (u16 at offset 2).
            // The 0x00EA ack later reports it, with 0 if nothing was recorded.
            CZ_ADD_EXCHANGE_ITEM -> tradeAmounts[u16(packet, 2)] = PacketBuffer.wrap(packet).skip(4).readI32()
        }
        // After close() the packet is dropped without notice.
        if (closed) return
        // runCatching covers a close() that shuts the executor down between the check above and
        // execute; the packet is then dropped.
        runCatching {
            writer.execute {
                // A failed write is only logged. A lost connection surfaces in readLoop as an
                // IOException.
                try { conn.write(packet) } catch (e: IOException) { Log.w(TAG, "send failed: ${e.message}") }
            }
        }
    }

    /**
     * Tells the server the map is loaded (0x007D); it then sends the map's actors. Sent right after
     * entering and after each same-server map change: the stores keep what arrives until the map
     * view shows it.
     */
    private fun mapLoaded() = send(PacketBuffer.allocate(2).writeU16(CZ_NOTIFY_ACTORINIT).array())

    /** Keep-alive: the server answers with its tick (0x007F). [readLoop] sends it every 12 s. */
    fun sendTick() {
        // Updated before sending, so readLoop's 12 s interval counts from this call, including
        // calls from outside the loop.
        lastTickMs = System.currentTimeMillis()
        // Six bytes: the id and the current time in milliseconds, truncated to Int.
        send(PacketBuffer.allocate(6).writeU16(if (legacy) 0x007E else CZ_REQUEST_TIME).writeI32(lastTickMs.toInt()).array())
    }

    /** Walks to cell ([x], [y]); the server answers with the path (0x0087). */
    fun walkTo(x: Int, y: Int) {
        // Example: packPosDir(100, 100, 0) gives 0x19, then (6400 or 6) truncated to 0x06, then
        // 1600 truncated to 0x40; unpacking gives 100, 100 again. Facing is sent as 0.
        val pd = packPosDir(x, y, 0)
        // Five bytes: the 2-byte id followed by the packed cell.
        send(PacketBuffer.allocate(5).writeU16(if (legacy) 0x0085 else CZ_REQUEST_MOVE).writeBytes(pd).array())
    }

    /** Attacks [targetId] once, or until stopped when [continuous]. */
    fun attack(targetId: Long, continuous: Boolean = false) = action(targetId, if (continuous) 7 else 0)

    /**
     * Sitting and standing reuse the action packet with target 0 and action types 2 and 3;
     * attack() uses 0, or 7 when continuous.
     */
    fun sit() = action(0L, 2)

    fun stand() = action(0L, 3)

    /**
     * Seven bytes: id, u32 target, u8 action type. The id is chosen by legacy, like in every
     * request.
     */
    private fun action(target: Long, type: Int) =
        send(PacketBuffer.allocate(7).writeU16(if (legacy) 0x0089 else CZ_REQUEST_ACT).writeU32(target).writeU8(type).array())

    /** Picks up the ground item [objectId]. */
    fun pickup(objectId: Long) =
        send(PacketBuffer.allocate(6).writeU16(if (legacy) 0x009F else CZ_ITEM_PICKUP).writeU32(objectId).array())

    /** Turns the own character: body [dir] 0..7, head [headDir] 0..2. */
    fun changeDirection(headDir: Int, dir: Int) =
        send(PacketBuffer.allocate(5).writeU16(if (legacy) 0x009B else CZ_CHANGE_DIRECTION).writeU16(headDir).writeU8(dir).array())

    /** Asks for the name of actor [aid] (answered by 0x0095 / 0x0195). */
    fun requestName(aid: Long) =
        send(PacketBuffer.allocate(6).writeU16(if (legacy) 0x0094 else CZ_REQNAME).writeU32(aid).array())

    /** Respawns at the save point, or with [toCharSelect] goes back to character select. */
    fun restart(toCharSelect: Boolean) =
        send(PacketBuffer.allocate(3).writeU16(CZ_RESTART).writeU8(if (toCharSelect) 1 else 0).array())

    /** Leaves the game (answered by 0x018B). */
    fun quit() = send(PacketBuffer.allocate(4).writeU16(CZ_REQ_DISCONNECT).writeU16(0).array())

    /**
     * Legacy layout: 2 + 4 + 4 + 4 + 4 + 1 = 19 bytes (id, account, char, loginId1, time, sex).
     * The newer layout appends a zero i32, giving 23.
     */
    private fun buildEnter(): ByteArray {
        val b = PacketBuffer.allocate(if (legacy) 19 else 23)
            .writeU16(if (legacy) CZ_ENTER_2004 else CZ_ENTER)
            .writeU32(accountId).writeU32(charId).writeI32(session.loginId1)
            .writeI32(System.currentTimeMillis().toInt()).writeU8(session.sex)
        // The extra 4 zero bytes exist only in the non-legacy form; allocate above already sized
        // for them.
        if (!legacy) b.writeI32(0)
        return b.array()
    }

    // ── Framing ─────────────────────────────────────────────────────────────

    private fun readPacket(): ByteArray {
        // Every packet starts with its 2-byte little-endian id, and that id decides how much more
        // to read.
        val head = conn.readFully(2)
        val id = u16(head, 0)
        // packetLength returns a positive total including the id, -1 for a packet with its own
        // length field, or 0 for an id no table lists.
        val len = packetLength(id)
        // For a fixed length of 2 the packet is the id alone, so no further read is made.
        if (len > 0) return if (len > 2) head + conn.readFully(len - 2) else head
        // Variable and unlisted packets both read a u16 total length after the id.
        val lenBytes = conn.readFully(2)
        val total = u16(lenBytes, 0)
        // An unlisted id is read as if variable, and the guess is logged with its length.
        if (len == 0) Log.w(TAG, "unlisted packet 0x%04x, read as variable (%d bytes)".format(id, total))
        // A total under 4 cannot even cover the id and length. Unlisted packets are also capped at
        // MAX_UNLISTED (8192), so an unlisted id whose bytes read as 0x3000 throws instead of
        // reading 12 KB. The IOException ends readLoop.
        if (total < 4 || (len == 0 && total > MAX_UNLISTED)) throw IOException("bad length $total for packet 0x%04x".format(id))
        // A total of exactly 4 has no body, so an empty array is appended instead of reading.
        return head + lenBytes + (if (total > 4) conn.readFully(total - 4) else ByteArray(0))
    }

    // ── Dispatch ────────────────────────────────────────────────────────────

    /** Hands one whole packet to its codec and applies the result. */
    internal fun dispatch(p: ByteArray) {
        // Taken once, so every timestamp stored for this packet matches.
        val now = System.currentTimeMillis()
        when (val id = u16(p, 0)) {
            // Session
            ZC_AID, ZC_NOTIFY_TIME -> Unit
            // The six bytes at 6..11 hold the packed from/to move data.
            ZC_NOTIFY_PLAYERMOVE -> playerMove(ActorPackets.unpackMoveData(p.copyOfRange(6, 12)))
            // Layout used here: aid at 2, x at 6, y at 8.
            ZC_STOPMOVE -> stopMove(u32(p, 2), u16(p, 6), u16(p, 8))
            // A 16-byte map name at offset 2, trimmed, then x at 18 and y at 20.
            ZC_NPCACK_MAPMOVE -> mapMove(PacketBuffer.wrap(p).skip(2).readFixedString(16).trim(), u16(p, 18), u16(p, 20))
            ZC_NPCACK_SERVERMOVE -> serverMove(p)
            // ZC_PAR_CHANGE reads a signed i32 and ZC_LONGPAR_CHANGE an unsigned u32. Bytes FF FF
            // FF FF give -1 and 4294967295 respectively.
            ZC_PAR_CHANGE, ZC_LONGPAR_CHANGE -> parChange(u16(p, 2), if (id == ZC_PAR_CHANGE) i32(p, 4).toLong() else u32(p, 4))
            // The 64-bit form carries the value as an i64 at offset 4 after the 2-byte type.
            ZC_LONGLONGPAR_CHANGE -> parChange(u16(p, 2), PacketBuffer.wrap(p).skip(4).readI64())
            // Fields are read at offsets 2, 6, 8 and 14; the bytes in between are skipped.
            ZC_ATTACK_FAILURE_FOR_DISTANCE -> emit(AttackTooFar(u32(p, 2), u16(p, 6), u16(p, 8), u16(p, 14)))
            ZC_ATTACK_RANGE -> updateLive { it.copy(attackRange = u16(p, 2)) }
            // Only a 1 at offset 2 ends the session and bumps restartCharSelectPulse; any other
            // value is ignored here.
            ZC_RESTART_ACK -> if (p[2].toInt() == 1) { ended = true; updateLive { it.copy(restartCharSelectPulse = it.restartCharSelectPulse + 1) } }
            // Only a zero result ends the session; readLoop then returns and closes.
            ZC_ACK_REQ_DISCONNECT -> if (u16(p, 2) == 0) ended = true
            // The own character gets a resurrect pulse; any other aid has its action reset to 0.
            ZC_RESURRECTION -> if (u32(p, 2) == accountId) updateLive { it.copy(localResurrectPulse = it.localResurrectPulse + 1) }
                else entities.setAction(u32(p, 2), 0)
            // Both spirit forms carry an aid at 2 and a u16 at 6.
            ZC_SPIRITS, ZC_SPIRITS2 -> emit(SpiritBallEvent(u32(p, 2), u16(p, 6)))
            // Five u32 slots at offsets 6..25, with zeros dropped; slots [A, 0, B, 0, 0] become
            // [A, B]. The u16 at 26 follows.
            ZC_DEVOTIONLIST -> emit(DevotionListEvent(u32(p, 2), LongArray(5) { u32(p, 6 + 4 * it) }.filter { it != 0L }.toLongArray(), u16(p, 26)))
            // The flag tells fastMove which of the two packets arrived.
            ZC_HIGHJUMP, ZC_FASTMOVE -> fastMove(u32(p, 2), u16(p, 6), u16(p, 8), id == ZC_FASTMOVE, now)
            // Any nonzero byte at offset 2 counts as true.
            ZC_CONFIG_NOTIFY -> emit(SocialUiEvent.ShowEquip(p[2].toInt() != 0))
            // After entering, a refuse or ban no longer throws; it is shown as an error chat line.
            ZC_REFUSE_ENTER, SC_NOTIFY_BAN -> emit(ChatEvent(MsgStringTable.notifyBanMessage(p[2].toInt() and 0xFF, msgTable), ChatEvent.ERROR))
            // Actors
            0x09FF, 0x09FE, 0x0078, 0x0079, 0x007C -> ActorPackets.parseIdleOrSpawn(p)?.let(::actorAppears)
            // The walking spawn forms go through the same parser with walking = true.
            0x09FD, 0x007B -> ActorPackets.parseIdleOrSpawn(p, walking = true)?.let(::actorAppears)
            // For the own character only a death vanish matters and zeroes hp; other vanish types
            // for the own aid are ignored.
            ZC_NOTIFY_VANISH -> ActorPackets.parseVanish(p)?.let { (aid, type) ->
                if (aid == accountId) { if (type == MapEntityStore.VANISH_DIED) updateLive { it.copy(hp = 0) } } else entities.vanish(aid, type, now)
            }
            // The third component is not used here.
            ZC_NOTIFY_MOVE -> ActorPackets.parseMove(p)?.let { (aid, md, _) -> entities.move(aid, md, now) }
            // The codec yields (aid, head, dir), but setDir takes dir before head.
            ZC_CHANGE_DIRECTION -> ActorPackets.parseChangeDir(p)?.let { (aid, head, dir) -> entities.setDir(aid, dir, head) }
            ZC_STATE_CHANGE, ZC_STATE_CHANGE3 -> ActorPackets.parseStateChange(p)?.let(::stateChange)
            ZC_SPRITE_CHANGE2 -> ActorPackets.parseSpriteChange(p)?.let(::lookChange)
            // The name-only answer keeps the party and guild fields already known for the actor,
            // or empty strings for an unknown actor.
            ZC_ACK_REQNAME -> ActorPackets.parseReqNameNpc(p)?.let { (aid, name) ->
                val cur = entities.get(aid)
                entities.setIdentity(aid, name, cur?.partyName.orEmpty(), cur?.guildName.orEmpty(), cur?.guildRank.orEmpty())
            }
            // The full answer replaces all four identity fields at once.
            ZC_ACK_REQNAMEALL, ZC_ACK_REQNAMEALL2 -> ActorPackets.parseReqNameAll(p)?.let {
                entities.setIdentity(it.aid, it.name, it.partyName, it.guildName, it.guildRank)
            }
            // The codec gives (aid, max, hp), and setLife takes hp first.
            ZC_HP_INFO -> ActorPackets.parseMonsterHp(p)?.let { (aid, max, hp) -> entities.setLife(aid, hp, max) }
            // GuildEmblemStore is a shared object, not per session. The event carries no guild id,
            // so listeners re-read the store.
            GuildPackets.ZC_GUILD_EMBLEM_IMG -> ActorPackets.parseGuildEmblem(p)?.let {
                GuildEmblemStore.put(it.guildId, it.emblemVer, it.compressed)
                emit(GuildUiEvent.EmblemChanged)
            }
            // Three act forms share one parser and go through act().
            0x008A, 0x02E1, 0x08C8 -> ActorPackets.parseNotifyAct(p)?.let(::act)
            // Ground items
            ZC_ITEM_ENTRY -> ItemPackets.parseEntry(p)?.let { groundItem(it, now) }
            ZC_ITEM_FALL_ENTRY -> ItemPackets.parseFallEntry(p)?.let { groundItem(it, now) }
            ZC_ITEM_FALL_ENTRY4 -> ItemPackets.parseFallEntry2(p)?.let { groundItem(it, now) }
            // Removes the ground item by the id the codec returns.
            ZC_ITEM_DISAPPEAR -> ItemPackets.parseDisappear(p)?.let(groundItems::remove)
            // All pickup acks go through pickedUp(), which also handles failures.
            0x00A0, 0x0990, 0x0A0C, 0x0A37 -> ItemPackets.parsePickupAck(p)?.let(::pickedUp)
            // Inventory
            InventoryPackets.ZC_NORMAL_ITEMLIST4, InventoryPackets.ZC_NORMAL_ITEMLIST_V1 -> listHalf(inventory, false, InventoryPackets.parseNormalList(p))
            InventoryPackets.ZC_EQUIPMENT_ITEMLIST4, InventoryPackets.ZC_EQUIPMENT_ITEMLIST5, InventoryPackets.ZC_EQUIPMENT_ITEMLIST_V1 ->
                listHalf(inventory, true, InventoryPackets.parseEquipList(p))
            // Start and end markers are ignored; each list packet replaces its half on arrival.
            InventoryPackets.ZC_INVENTORY_START -> Unit
            InventoryPackets.ZC_INVENTORY_END -> Unit
            // The type byte at offset 4 chooses the store: 1 for the cart, 2 for storage, anything
            // else for the inventory.
            InventoryPackets.ZC_INVENTORY_ITEMLIST_NORMAL -> listHalf(storeOfType(p[4].toInt()), false, InventoryPackets.parseNormalList(p))
            InventoryPackets.ZC_INVENTORY_ITEMLIST_EQUIP -> listHalf(storeOfType(p[4].toInt()), true, InventoryPackets.parseEquipList(p))
            // Only a successful use by the own character is applied, and the ack's amount is set
            // as the new count.
            InventoryPackets.ZC_USE_ITEM_ACK2 -> InventoryPackets.parseUseAck(p)?.let { if (it.success && it.aid == accountId) inventory.updateAmount(it.index, it.amount) }
            // The legacy ack carries no amount, so one unit is removed.
            0x00A8 -> ItemCraftPackets.parseLegacyUseAck(p)?.let { if (it.success) inventory.removeAmount(it.index, 1) }
            // Dropping and server-side deletion both subtract the ack's amount at the index.
            InventoryPackets.ZC_ITEM_THROW_ACK -> InventoryPackets.parseThrowAck(p)?.let { inventory.removeAmount(it.index, it.amount) }
            InventoryPackets.ZC_DELETE_ITEM_FROM_BODY -> InventoryPackets.parseDelete(p)?.let { inventory.removeAmount(it.index, it.amount) }
            // A successful wear sets the location from the ack.
            InventoryPackets.ZC_ACK_WEAR_EQUIP_V5 -> InventoryPackets.parseWearAck(p)?.let { if (it.success) inventory.setWear(it.index, it.wearLocation) }
            InventoryPackets.ZC_ACK_WEAR_EQUIP -> InventoryPackets.parseLegacyWearAck(p)?.let { if (it.success) inventory.setWear(it.index, it.wearLocation) }
            // A wear location of 0L marks the item as taken off.
            InventoryPackets.ZC_ACK_TAKEOFF_EQUIP_V5 -> InventoryPackets.parseTakeOffAck(p)?.let { if (it.success) inventory.setWear(it.index, 0L) }
            InventoryPackets.ZC_ACK_TAKEOFF_EQUIP -> InventoryPackets.parseLegacyTakeOffAck(p)?.let { if (it.success) inventory.setWear(it.index, 0L) }
            // The ammo equip packet goes to setAmmoEquipped.
            InventoryPackets.ZC_EQUIP_ARROW -> InventoryPackets.parseEquipArrow(p)?.let(inventory::setAmmoEquipped)
            // Cart
            ZC_CART_NORMAL_ITEMLIST3, 0x0123 -> listHalf(cart, false, InventoryPackets.parseNormalList(p))
            ZC_CART_EQUIPMENT_ITEMLIST3, 0x0122 -> listHalf(cart, true, InventoryPackets.parseEquipList(p))
            // An added cart item is converted to an InvItem and stacked.
            ZC_ADD_ITEM_TO_CART, ZC_ADD_ITEM_TO_CART2 -> StoragePackets.parseAddItem(p)?.let { cart.addOrStack(StoragePackets.toInvItem(it)) }
            ZC_DELETE_ITEM_FROM_CART -> StoragePackets.parseDelete(p)?.let { cart.removeAmount(it.index, it.amount) }
            CartPackets.ZC_NOTIFY_CARTITEM_COUNTINFO -> CartPackets.parseInfo(p)?.let {
                emit(VendingUiEvent.CartCount(it.count, it.maxCount, it.weight.toLong(), it.maxWeight.toLong()))
            }
            // Dropping the cart empties the cart store and sets cartType to 0.
            CartPackets.ZC_CARTOFF -> { cart.clear(); updateLive { it.copy(cartType = 0) } }
            // Storage
            StoragePackets.ZC_NOTIFY_STOREITEM_COUNTINFO -> StoragePackets.parseCountInfo(p)?.let { c ->
                updateLive { it.copy(storageOpen = true, storageCount = c.itemCount, storageMax = c.maxCount) }
            }
            StoragePackets.ZC_STORE_NORMAL_ITEMLIST, StoragePackets.ZC_STORE_NORMAL_ITEMLIST_V4 -> listHalf(storage, false, StoragePackets.parseNormalList(p))
            StoragePackets.ZC_STORE_EQUIPMENT_ITEMLIST, StoragePackets.ZC_STORE_EQUIPMENT_ITEMLIST_V6 -> listHalf(storage, true, StoragePackets.parseEquipList(p))
            StoragePackets.ZC_ADD_ITEM_TO_STORE, StoragePackets.ZC_ADD_ITEM_TO_STORE2, StoragePackets.ZC_ADD_ITEM_TO_STORE3 ->
                StoragePackets.parseAddItem(p)?.let { storage.addOrStack(StoragePackets.toInvItem(it)) }
            StoragePackets.ZC_DELETE_ITEM_FROM_STORE -> StoragePackets.parseDelete(p)?.let { storage.removeAmount(it.index, it.amount) }
            // Closing only clears the flag; the storage items stay in the store.
            StoragePackets.ZC_CLOSE_STORE -> updateLive { it.copy(storageOpen = false) }
            // Skills
            SkillPackets.ZC_SKILLINFO_LIST -> SkillPackets.parseSkillInfoList(p)?.let(skills::setAll)
            SkillPackets.ZC_ADD_SKILL -> SkillPackets.parseAddSkill(p)?.let(skills::upsert)
            SkillPackets.ZC_SKILLINFO_UPDATE -> SkillPackets.parseSkillInfoUpdate(p)?.let(skills::applyUpdate)
            SkillPackets.ZC_SKILLINFO_UPDATE2 -> SkillPackets.parseSkillInfoUpdate2(p)?.let(skills::applyUpdate2)
            // Both results are emitted as decoded.
            SkillPackets.ZC_AUTORUN_SKILL -> SkillPackets.parseAutoRunSkill(p)?.let(::emit)
            SkillPackets.ZC_MONSTER_INFO -> SkillPackets.parseMonsterInfo(p)?.let(::emit)
            // Only failures are reported, with text looked up through the message table.
            SkillPackets.ZC_ACK_TOUSESKILL -> SkillPackets.parseUseSkillFail(p)?.let {
                if (!it.success) emit(ChatEvent(SkillPackets.formatUseSkillFail(it, msgTable), ChatEvent.ERROR))
            }
            // Records the cast on the caster's entity and queues an ACK effect with its cell and
            // delay.
            SkillPackets.ZC_USESKILL_ACK, SkillPackets.ZC_USESKILL_ACK2 -> SkillPackets.parseUseSkillAck(p)?.let {
                entities.setCast(it.srcId, it.targetId, it.x, it.y)
                skillFx += SkillFxEvent(SkillFxEvent.Kind.ACK, it.skillId, it.srcId, it.targetId, x = it.x, y = it.y,
                    delayTime = it.delayTime, property = it.property)
            }
            // Hurt and damage are applied only when shouldHurt agrees; the HIT effect is queued
            // either way.
            0x0114, 0x01DE -> SkillPackets.parseNotifySkill(p)?.let {
                if (ActorPackets.shouldHurt(it.actionType, it.damage)) { entities.setHurt(it.targetId); entities.applyCombatDamage(it.targetId, it.damage) }
                skillFx += SkillFxEvent(SkillFxEvent.Kind.HIT, it.skillId, it.srcId, it.targetId, damage = it.damage,
                    count = it.count, attackMT = it.attackMT)
            }
            // Only successful no-damage skills queue an effect, with the amount passed as damage.
            SkillPackets.ZC_USE_SKILL_NODAMAGE, SkillPackets.ZC_USE_SKILL_NODAMAGE2 -> SkillPackets.parseUseSkillNodamage(p)?.let {
                if (it.success) skillFx += SkillFxEvent(SkillFxEvent.Kind.SUCCESS, it.skillId, it.srcId, it.targetId, damage = it.amount)
            }
            // Ground skills queue an effect with target 0 and the cell.
            SkillPackets.ZC_NOTIFY_GROUNDSKILL -> SkillPackets.parseNotifyGroundSkill(p)?.let {
                skillFx += SkillFxEvent(SkillFxEvent.Kind.GROUND, it.skillId, it.srcId, 0L, x = it.x, y = it.y)
            }
            SkillUnitPackets.ZC_SKILL_ENTRY5 -> SkillUnitPackets.parseEntry(p)?.let(skillUnits::upsert)
            SkillUnitPackets.ZC_SKILL_DISAPPEAR -> SkillUnitPackets.parseDisappear(p)?.let(skillUnits::remove)
            // Map cell updates are emitted for the windows, not stored.
            SkillUnitPackets.ZC_UPDATE_MAPINFO -> SkillUnitPackets.parseUpdateMapInfo(p)?.let(::emit)
            AutoSpellPackets.ZC_AUTOSPELLLIST -> AutoSpellPackets.parseAutoSpellList(p)?.let { emit(AutoSpellListEvent(it.skillIds)) }
            SkillPackets.ZC_WARPLIST -> SkillPackets.parseWarpList(p)?.let(::emit)
            // Status
            CharStatusPackets.ZC_STATUS -> CharStatusPackets.parseStatus(p)?.let { s -> updateLive { it.copy(statusSheet = s) } }
            // These three merge their part into the current statusSheet through CharStatusPackets.
            CharStatusPackets.ZC_COUPLESTATUS -> CharStatusPackets.parseCoupleStatus(p)?.let { c ->
                updateLive { it.copy(statusSheet = CharStatusPackets.applyCouple(it.statusSheet, c)) }
            }
            CharStatusPackets.ZC_STATUS_CHANGE -> CharStatusPackets.parseStatusNeed(p)?.let { n ->
                updateLive { it.copy(statusSheet = CharStatusPackets.applyNeed(it.statusSheet, n)) }
            }
            CharStatusPackets.ZC_STATUS_CHANGE_ACK -> CharStatusPackets.parseStatusAck(p)?.let { a ->
                updateLive { it.copy(statusSheet = CharStatusPackets.applyAck(it.statusSheet, a)) }
            }
            // Both state-change and set-enter forms produce a StatusChange handled by
            // statusIcon().
            0x0196, 0x043F, 0x0983 -> StatusPackets.parseMsgStateChange(p)?.let { statusIcon(it, now) }
            0x08FF, 0x0984 -> StatusPackets.parseEfstSetEnter(p)?.let { statusIcon(it, now) }
            // The two older forms share a parser, and the third form has its own; all are emitted.
            EffectPackets.ZC_NOTIFY_EFFECT, EffectPackets.ZC_NOTIFY_EFFECT2 -> EffectPackets.parseNotifyEffect(p)?.let(::emit)
            EffectPackets.ZC_NOTIFY_EFFECT3 -> EffectPackets.parseNotifyEffect3(p)?.let(::emit)
            // Emotions skip the event flow and wait in the queue for the render poll.
            EmotionPackets.ZC_EMOTION -> EmotionPackets.parseNotify(p)?.let(emotions::add)
            // Chat
            ChatPackets.ZC_NOTIFY_CHAT -> ChatPackets.parseNotifyChat(p)?.let {
                dialogs += it.gid to it.msg
                emit(ChatEvent(it.msg, ChatEvent.PUBLIC))
            }
            // The own chat carries no speaker id, so the bubble is placed over accountId.
            ChatPackets.ZC_NOTIFY_PLAYERCHAT -> ChatPackets.parsePlayerChat(p)?.let {
                dialogs += accountId to it
                emit(ChatEvent(it, ChatEvent.SELF))
            }
            // Whispers show as "(From name) : text", with the sender offered as the reply nick.
            ChatPackets.ZC_WHISPER, ChatPackets.ZC_WHISPER_LEGACY -> ChatPackets.parseWhisper(p)?.let {
                emit(ChatEvent("(From ${it.sender}) : ${it.msg}", ChatEvent.PRIVATE, suggestNick = it.sender))
            }
            ChatPackets.ZC_ACK_WHISPER, ChatPackets.ZC_ACK_WHISPER_LEGACY -> ChatPackets.parseAckWhisper(p)?.let {
                // Result 0 shows nothing. Known codes read from WHISPER_FAIL, and others fall back
                // to a generic line: 2 gives "Your whisper was ignored.", while 7 gives "Whisper
                // failed (7).".
                if (it != 0) emit(ChatEvent(WHISPER_FAIL[it] ?: "Whisper failed ($it).", ChatEvent.ERROR))
            }
            // Both broadcast forms carry a color, which goes into the chat event.
            ChatPackets.ZC_BROADCAST -> ChatPackets.parseBroadcast(p)?.let { emit(ChatEvent(it.msg, ChatEvent.ANNOUNCE, it.colorArgb)) }
            ChatPackets.ZC_BROADCAST2 -> ChatPackets.parseBroadcast2(p)?.let { emit(ChatEvent(it.msg, ChatEvent.ANNOUNCE, it.colorArgb)) }
            // NPC lines get a bubble over the NPC's id and a colored PUBLIC chat line.
            ChatPackets.ZC_NPC_CHAT -> ChatPackets.parseNpcChat(p)?.let {
                dialogs += it.accountId to it.msg
                emit(ChatEvent(it.msg, ChatEvent.PUBLIC, it.colorArgb))
            }
            ChatPackets.ZC_NOTIFY_USER_COUNT -> ChatPackets.parseUserCount(p)?.let { emit(ChatEvent("$it players online.", ChatEvent.INFO)) }
            // The whisper setting answer is ignored.
            ChatPackets.ZC_SETTING_WHISPER_PC -> Unit
            // NPC dialog
            NpcDialogPackets.ZC_SAY_DIALOG -> NpcDialogPackets.parseSay(p)?.let(::emit)
            NpcDialogPackets.ZC_WAIT_DIALOG -> NpcDialogPackets.parseWaitNext(p)?.let(::emit)
            NpcDialogPackets.ZC_CLOSE_DIALOG -> NpcDialogPackets.parseWaitClose(p)?.let(::emit)
            NpcDialogPackets.ZC_MENU_LIST -> NpcDialogPackets.parseMenu(p)?.let(::emit)
            NpcDialogPackets.ZC_OPEN_EDITDLG -> NpcDialogPackets.parseInputNumber(p)?.let(::emit)
            NpcDialogPackets.ZC_OPEN_EDITDLGSTR -> NpcDialogPackets.parseInputText(p)?.let(::emit)
            NpcDialogPackets.ZC_SHOW_IMAGE, NpcDialogPackets.ZC_SHOW_IMAGE2 -> NpcDialogPackets.parseCutin(p)?.let(::emit)
            NpcDialogPackets.ZC_CLOSE_SCRIPT -> NpcDialogPackets.parseCloseScript(p)?.let(::emit)
            // NPC shop
            ShopPackets.ZC_SELECT_DEALTYPE -> ShopPackets.parseSelectDealType(p)?.let { emit(ShopUiEvent.SelectDealType(it)) }
            ShopPackets.ZC_PC_PURCHASE_ITEMLIST -> ShopPackets.parseBuyList(p)?.let { emit(ShopUiEvent.BuyList(it)) }
            ShopPackets.ZC_PC_SELL_ITEMLIST -> ShopPackets.parseSellList(p)?.let { emit(ShopUiEvent.SellList(it)) }
            ShopPackets.ZC_PC_PURCHASE_RESULT -> ShopPackets.parseResult(p)?.let { emit(ShopUiEvent.BuyResult(it)) }
            ShopPackets.ZC_PC_SELL_RESULT -> ShopPackets.parseResult(p)?.let { emit(ShopUiEvent.SellResult(it)) }
            ShopPackets.ZC_PC_CASH_POINT_ITEMLIST -> ShopPackets.parseCashList(p)?.let(::emit)
            ShopPackets.ZC_CASH_POINT_ITEM_ACK -> ShopPackets.parseCashResult(p)?.let(::emit)
            // Party
            PartyPackets.ZC_ACK_MAKE_GROUP -> PartyPackets.parseCreateAck(p)?.let { emit(PartyUiEvent.CreateResult(it)) }
            PartyPackets.ZC_GROUP_LIST -> PartyPackets.parseGroupList(p)?.let {
                // The whole member list is replaced; accountId tells SocialSession which member is
                // the own character.
                social.setParty(it.partyName, it.members, accountId)
                emit(PartyUiEvent.ListChanged)
            }
            PartyPackets.ZC_ADD_MEMBER_TO_GROUP2 -> PartyPackets.parseAddMember(p)?.let {
                social.addOrUpdateMember(it.member, accountId)
                emit(PartyUiEvent.ListChanged)
            }
            PartyPackets.ZC_DELETE_MEMBER_FROM_GROUP -> PartyPackets.parseMemberLeave(p)?.let {
                // When the own character leaves, the party is cleared and Left is emitted; any
                // other leave removes just that member.
                if (it.aid == accountId) { social.clearParty(); emit(PartyUiEvent.Left) }
                else { social.removeMember(it.aid); emit(PartyUiEvent.ListChanged) }
            }
            // Both options forms go through partyOptions().
            PartyPackets.ZC_GROUPINFO_CHANGE -> PartyPackets.parseOptionsExp(p)?.let(::partyOptions)
            PartyPackets.ZC_REQ_GROUPINFO_CHANGE_V2 -> PartyPackets.parseOptionsV2(p)?.let(::partyOptions)
            // Leader change passes both ids plus the own id to SocialSession.
            PartyPackets.ZC_CHANGE_GROUP_MASTER -> PartyPackets.parseLeaderChange(p)?.let {
                social.applyLeaderChange(it.prevAid, it.newAid, accountId)
                emit(PartyUiEvent.ListChanged)
            }
            // Member positions are forwarded only; nothing is stored.
            PartyPackets.ZC_NOTIFY_POSITION_TO_GROUPM -> PartyPackets.parsePosition(p)?.let { emit(PartyUiEvent.Position(it.aid, it.x, it.y, it.remove)) }
            PartyPackets.ZC_NOTIFY_CHAT_PARTY -> PartyPackets.parsePartyChat(p)?.let {
                dialogs += it.aid to it.msg
                emit(ChatEvent(it.msg, ChatEvent.PARTY))
            }
            // Both HP forms decode to (aid, max, hp) and are reordered to hp before max.
            ZC_NOTIFY_HP_TO_GROUPM -> ActorPackets.parseGroupHpShort(p)?.let { (aid, max, hp) -> memberHp(aid, hp, max) }
            ZC_NOTIFY_HP_TO_GROUPM_R2 -> ActorPackets.parseGroupHp(p)?.let { (aid, max, hp) -> memberHp(aid, hp, max) }
            // Two invite forms, while the answer forms at 0x00FD and 0x02C5 share one handler.
            0x00FE, 0x02C6 -> SocialPackets.parsePartyInviteReq(p)?.let { emit(SocialUiEvent.PartyInvite(it.grid, it.groupName)) }
            0x00FD -> SocialPackets.parsePartyInviteAnswer(p)?.let(::partyInviteAnswer)
            0x02C5 -> SocialPackets.parsePartyInviteAnswer2(p)?.let(::partyInviteAnswer)
            // Guild
            GuildPackets.ZC_UPDATE_GDID -> { SocialPackets.applyGuildBasic(p, social); emit(GuildUiEvent.ListChanged) }
            ZC_GUILD_INFO2 -> { SocialPackets.applyGuildInfo2(p, social, character.name); emit(GuildUiEvent.ListChanged) }
            GuildPackets.ZC_MEMBERMGR_INFO -> GuildPackets.parseMembers(p)?.let { social.setGuildMembers(it); emit(GuildUiEvent.ListChanged) }
            GuildPackets.ZC_ACK_GUILD_MEMBER_INFO -> GuildPackets.parseMemberInfo(p)?.let { social.addOrUpdateGuildMember(it); emit(GuildUiEvent.ListChanged) }
            GuildPackets.ZC_GUILD_SKILLINFO -> GuildPackets.parseSkillInfo(p)?.let { social.setGuildSkills(it.skillPoints, it.skills); emit(GuildUiEvent.SkillsChanged) }
            GuildPackets.ZC_GUILD_NOTICE -> GuildPackets.parseNotice(p)?.let {
                social.guildNoticeSubject = it.subject
                social.guildNoticeBody = it.body
                emit(GuildUiEvent.NoticeChanged)
            }
            GuildPackets.ZC_ACK_LEAVE_GUILD, GuildPackets.ZC_ACK_BAN_GUILD -> GuildPackets.parseNameReason(p)?.let {
                // The own character is recognised by name, ignoring case. A match clears the
                // guild; any other name removes that member.
                if (it.name.equals(character.name, ignoreCase = true)) { social.clearGuild(); emit(GuildUiEvent.Left) }
                else { social.removeGuildMemberByName(it.name); emit(GuildUiEvent.ListChanged) }
            }
            // Anything other than DISBAND_OK is reported with its code.
            GuildPackets.ZC_ACK_DISORGANIZE_GUILD -> GuildPackets.parseDisbandResult(p)?.let {
                if (it == GuildPackets.DISBAND_OK) { social.clearGuild(); emit(GuildUiEvent.Left) } else emit(GuildUiEvent.Error("Disband failed ($it)."))
            }
            // The three position packets update SocialSession and emit PositionsChanged.
            GuildPackets.ZC_ACK_CHANGE_GUILD_POSITIONINFO -> { social.applyGuildPositionUpdate(GuildPackets.parsePositionChange(p)); emit(GuildUiEvent.PositionsChanged) }
            GuildPackets.ZC_POSITION_INFO -> { social.applyGuildPositionInfo(GuildPackets.parsePositionInfo(p)); emit(GuildUiEvent.PositionsChanged) }
            GuildPackets.ZC_POSITION_ID_NAME_INFO -> { social.applyGuildPositionNames(GuildPackets.parsePositionNames(p)); emit(GuildUiEvent.PositionsChanged) }
            GuildPackets.ZC_ACK_REQ_CHANGE_MEMBERS -> {
                // Each returned aid gets its new position id.
                GuildPackets.parseMemberPositions(p).forEach { social.updateGuildMemberPosition(it.aid, it.positionId) }
                emit(GuildUiEvent.ListChanged)
            }
            GuildPackets.ZC_BAN_LIST -> { social.setGuildExpulsions(GuildPackets.parseBanList(p)); emit(GuildUiEvent.ExpulsionsChanged) }
            // Emits only when updateGuildOnline reports true.
            ZC_UPDATE_CHARSTAT -> GuildPackets.parseOnlineStatus(p)?.let { if (social.updateGuildOnline(it.aid, it.online)) emit(GuildUiEvent.ListChanged) }
            GuildPackets.ZC_NOTIFY_POSITION_TO_GUILDM -> GuildPackets.parseGuildPosition(p)?.let { emit(GuildUiEvent.Position(it.aid, it.x, it.y, it.remove)) }
            GuildPackets.ZC_GUILD_CHAT -> GuildPackets.parseGuildChat(p)?.let { emit(ChatEvent(it, ChatEvent.GUILD)) }
            GuildPackets.ZC_RESULT_MAKE_GUILD -> GuildPackets.parseCreateAck(p)?.let { emit(GuildUiEvent.CreateResult(it)) }
            // The menu-interface answer is ignored.
            ZC_ACK_GUILD_MENUINTERFACE -> Unit
            ZC_REQ_JOIN_GUILD -> SocialPackets.parseGuildInvite(p)?.let { emit(SocialUiEvent.GuildInvite(it.guildId, it.guildName)) }
            // The toast flag is false only for answer 2.
            ZC_ACK_REQ_JOIN_GUILD -> SocialPackets.parseGuildInviteAck(p)?.let { emit(SocialUiEvent.Toast("Guild invitation answer: ${it.answer}.", it.answer != 2)) }
            // Friends
            ZC_FRIENDS_LIST -> { social.setFriendEntries(SocialPackets.parseFriendList(p)); emit(SocialUiEvent.FriendsChanged) }
            // Friend state changes are ignored.
            ZC_FRIENDS_STATE -> Unit
            ZC_REQ_ADD_FRIENDS -> SocialPackets.parseReqAddFriends(p)?.let { emit(SocialUiEvent.FriendInvite(it.aid, it.gid, it.name)) }
            // An ack with an entry adds or updates the friend; an ack without one shows the result
            // code.
            ZC_ADD_FRIENDS_LIST -> SocialPackets.parseAddFriendsList(p)?.let { ack ->
                ack.entry?.let { social.upsertFriend(it); emit(SocialUiEvent.FriendsChanged) }
                    ?: emit(SocialUiEvent.Toast("Friend request failed (${ack.result}).", true))
            }
            // Removal matches on both aid and gid.
            ZC_DELETE_FRIENDS -> SocialPackets.parseFriendsState(p)?.let { (aid, gid) -> social.removeFriend(aid, gid); emit(SocialUiEvent.FriendsChanged) }
            // Trade
            0x00E5 -> SocialPackets.parseTradeRequest(p)?.let(::tradeRequest)
            0x01F4 -> SocialPackets.parseTradeRequest2(p)?.let(::tradeRequest)
            0x00E7 -> SocialPackets.parseTradeAck(p)?.let(::tradeAck)
            0x01F5 -> SocialPackets.parseTradeAck2(p)?.let(::tradeAck)
            0x00E9, 0x080F -> TradePackets.parseAddItem(p)?.let { emit(SocialUiEvent.TradePartnerOffer(it)) }
            // Pairs the ack with the amount recorded in send() (0 if none) and the inventory item
            // currently at that index. The recorded amount is removed in any case.
            0x00EA -> TradePackets.parseAddAck(p)?.let {
                emit(SocialUiEvent.TradeAddAck(it.index, it.result, tradeAmounts.remove(it.index) ?: 0, inventory.get(it.index)))
            }
            0x00EC -> TradePackets.parseLocked(p)?.let { emit(SocialUiEvent.TradeLocked(it.who)) }
            // The cancel packet carries nothing to decode.
            0x00EE -> emit(SocialUiEvent.TradeCancelled)
            // A fail field of 0 means the trade completed.
            0x00F0 -> TradePackets.parseCompleted(p)?.let { emit(SocialUiEvent.TradeCompleted(it.fail == 0)) }
            // 0x00F1 is ignored.
            0x00F1 -> Unit
            // Both views of another player's equipment produce one EquipView event.
            EquipMicroscopePackets.ZC_EQUIPWIN_MICROSCOPE, EquipMicroscopePackets.ZC_EQUIPWIN_MICROSCOPE_V5 ->
                EquipMicroscopePackets.parseView(p)?.let { emit(SocialUiEvent.EquipView(it)) }
            // Vending and buying stores
            VendingPackets.ZC_STORE_ENTRY -> VendingPackets.parseStoreEntry(p, VendingPackets.ShopKind.VENDING)?.let(::shopSign)
            VendingPackets.ZC_BUYING_STORE_ENTRY -> VendingPackets.parseStoreEntry(p, VendingPackets.ShopKind.BUYING)?.let(::shopSign)
            // The sign is dropped, and if it was the own shop, Close is emitted as well.
            VendingPackets.ZC_DISAPPEAR_ENTRY, VendingPackets.ZC_DISAPPEAR_BUYING_STORE_ENTRY -> VendingPackets.parseDisappear(p)?.let {
                shopSigns.remove(it)
                emit(VendingUiEvent.SignDisappear(it))
                if (it == accountId) emit(VendingUiEvent.Close)
            }
            // The window title comes from the stored sign, or is empty if no sign for that aid is
            // known.
            VendingPackets.ZC_PC_PURCHASE_ITEMLIST_FROMMC, VendingPackets.ZC_PC_PURCHASE_ITEMLIST_FROMMC_LEGACY ->
                VendingPackets.parseVendList(p)?.let { emit(VendingUiEvent.VendList(it, shopSigns[it.aid]?.title.orEmpty())) }
            VendingPackets.ZC_PC_PURCHASE_RESULT_FROMMC -> VendingPackets.parsePurchaseResult(p)?.let { emit(VendingUiEvent.PurchaseResult(it)) }
            VendingPackets.ZC_ACK_ITEMLIST_BUYING_STORE -> VendingPackets.parseBuyingList(p)?.let { emit(VendingUiEvent.BuyingList(it, shopSigns[it.aid]?.title.orEmpty())) }
            VendingPackets.ZC_OPENSTORE -> VendingPackets.parseOpenStore(p)?.let { emit(VendingUiEvent.OpenVendSetup(it)) }
            VendingPackets.ZC_OPEN_BUYING_STORE -> VendingPackets.parseOpenBuyingStore(p)?.let { emit(VendingUiEvent.OpenSetup(it)) }
            VendingPackets.ZC_FAILED_OPEN_BUYING_STORE -> VendingPackets.parseOpenBuyingStoreFailed(p)?.let { emit(VendingUiEvent.OpenFailed(it.result, it.weight)) }
            VendingPackets.ZC_MYITEMLIST_BUYING_STORE -> emit(VendingUiEvent.SetupAck)
            // Result 0 counts as a successful setup. Any other code is reported as OpenFailed,
            // with weight 0.
            VendingPackets.ZC_ACK_OPENSTORE2 -> VendingPackets.parseAckOpenStore2(p)?.let { emit(if (it == 0) VendingUiEvent.SetupAck else VendingUiEvent.OpenFailed(it, 0L)) }
            VendingPackets.ZC_PC_PURCHASE_MYITEMLIST -> VendingPackets.parseMyVendList(p)?.let { emit(VendingUiEvent.MyShopList(it)) }
            VendingPackets.ZC_DELETEITEM_FROM_MCSTORE -> VendingPackets.parseDeleteFromMcStore(p)?.let { emit(VendingUiEvent.ShopSold(it.index, it.amount, it.zeny)) }
            VendingPackets.ZC_DELETEITEM_FROM_MCSTORE2 -> VendingPackets.parseDeleteFromMcStore2(p)?.let { emit(VendingUiEvent.ShopSold(it.index, it.amount, it.zeny)) }
            VendingPackets.ZC_FAILED_TRADE_BUYING_BUYER -> VendingPackets.parseTradeFailedBuyer(p)?.let { emit(VendingUiEvent.TradeBuyerDone(it)) }
            VendingPackets.ZC_ITEM_DELETE_BUYING_STORE -> VendingPackets.parseItemDeleteBuying(p)?.let {
                // The item id is taken from the inventory at the sold index, or 0 if the slot is
                // empty.
                emit(VendingUiEvent.SoldToBuyer(it.index, it.amount, it.unitPrice, inventory.get(it.index)?.itemId ?: 0))
            }
            VendingPackets.ZC_FAILED_TRADE_BUYING_SELLER -> VendingPackets.parseTradeFailedSeller(p)?.let { emit(VendingUiEvent.TradeFailedSeller(it.result, it.itemId)) }
            // Chat rooms
            ChatRoomPackets.ZC_ROOM_NEWENTRY, ChatRoomPackets.ZC_CHANGE_CHATROOM -> ChatRoomPackets.parseRoomSign(p)?.let {
                roomSigns[it.roomId] = it
                emit(it)
            }
            // The room sign is removed and a Destroyed event carries its id.
            ChatRoomPackets.ZC_DESTROY_ROOM -> ChatRoomPackets.parseDestroyRoom(p)?.let {
                roomSigns.remove(it)
                emit(ChatRoomPackets.Destroyed(it))
            }
            // Only results other than CREATE_OK are shown.
            ChatRoomPackets.ZC_ACK_CREATE_CHATROOM -> ChatRoomPackets.parseAckCreate(p)?.let {
                if (it != ChatRoomPackets.CREATE_OK) emit(ChatEvent("Chat room not created ($it).", ChatEvent.ERROR))
            }
            // Every refusal code except ENTER_OK_SILENT is shown.
            ChatRoomPackets.ZC_REFUSE_ENTER_ROOM -> ChatRoomPackets.parseRefuseEnter(p)?.let {
                if (it != ChatRoomPackets.ENTER_OK_SILENT) emit(ChatEvent("Cannot enter the chat room ($it).", ChatEvent.ERROR))
            }
            // The room membership packets are emitted as decoded.
            ChatRoomPackets.ZC_ENTER_ROOM -> ChatRoomPackets.parseEnterRoom(p)?.let(::emit)
            ChatRoomPackets.ZC_MEMBER_NEWENTRY -> ChatRoomPackets.parseMemberJoin(p)?.let(::emit)
            ChatRoomPackets.ZC_MEMBER_EXIT -> ChatRoomPackets.parseMemberLeave(p)?.let(::emit)
            ChatRoomPackets.ZC_ROLE_CHANGE -> ChatRoomPackets.parseRoleChange(p)?.let(::emit)
            // Item crafting
            ItemCraftPackets.ZC_ITEMIDENTIFY_LIST -> ItemCraftPackets.parseIndexList(p)?.let { emit(ItemCraftEvent.IdentifyList(it)) }
            // A successful identify flags the inventory item before the event goes out.
            ItemCraftPackets.ZC_ACK_ITEMIDENTIFY -> ItemCraftPackets.parseIdentifyAck(p)?.let {
                if (it.success) inventory.setIdentified(it.index, true)
                emit(ItemCraftEvent.Identified(it.index, it.success))
            }
            // The list is paired with lastCardIndex, which is -1 if no request went through
            // send().
            ItemCraftPackets.ZC_ITEMCOMPOSITION_LIST -> ItemCraftPackets.parseIndexList(p)?.let { emit(ItemCraftEvent.CompositionList(lastCardIndex, it)) }
            ItemCraftPackets.ZC_ACK_ITEMCOMPOSITION -> ItemCraftPackets.parseCompositionAck(p)?.let { emit(ItemCraftEvent.CardInserted(it.equipIndex, it.cardIndex, it.success)) }
            ItemCraftPackets.ZC_MAKINGARROW_LIST -> ItemCraftPackets.parseMakingArrowList(p)?.let { emit(ItemCraftEvent.ArrowCraftList(it)) }
            ItemCraftPackets.ZC_MAKABLEITEMLIST -> ItemCraftPackets.parseMakableItemList(p)?.let { emit(ItemCraftEvent.ProduceList(it)) }
            ItemCraftPackets.ZC_ACK_REQMAKINGITEM -> ItemCraftPackets.parseProduceAck(p)?.let { emit(ItemCraftEvent.ProduceResult(it.itemId, it.success)) }
            // Quests
            QuestPackets.ZC_ALL_QUEST_LIST3 -> QuestPackets.parseList3(p)?.let(quests::setAll)
            QuestPackets.ZC_ADD_QUEST_EX -> QuestPackets.parseAddEx(p)?.let(quests::put)
            QuestPackets.ZC_DEL_QUEST -> QuestPackets.parseDelQuest(p)?.let(quests::remove)
            QuestPackets.ZC_UPDATE_MISSION_HUNT_EX -> QuestPackets.parseUpdateHuntEx(p)?.let(quests::applyHunts)
            QuestPackets.ZC_HUNTING_QUEST_INFO -> QuestPackets.parseHuntInfo(p)?.let(quests::applyHunts)
            // The codec returns (quest, active) for setActive.
            QuestPackets.ZC_ACTIVE_QUEST -> QuestPackets.parseActiveQuest(p)?.let { (q, a) -> quests.setActive(q, a) }
            // Player market, navigation
            PlayerMarketPackets.ZC_MARKET_LIST -> PlayerMarketPackets.parseList(p)?.let { emit(PlayerMarketUiEvent.List(it)) }
            PlayerMarketPackets.ZC_MARKET_CHECKOUT_RESULT -> PlayerMarketPackets.parseCheckoutResult(p)?.let { emit(PlayerMarketUiEvent.CheckoutResult(it)) }
            NavigationPackets.ZC_NAVIGATION_ACTIVE -> NavigationPackets.parseNavigateTo(p)?.let(::emit)
            else -> Log.d(TAG, "packet 0x%04x (%d bytes) ignored".format(id, p.size))
        }
    }

    /**
     * Own walk: the entity store gets the target cell, and the live state gets both the origin and
     * the target.
     */
    private fun playerMove(md: ActorPackets.MoveData) {
        entities.setLocalCell(md.x1, md.y1)
        // posSeq grows on every own position change; unlike stopMove, fastMove and mapMove, this
        // one keeps hardSync false.
        updateLive { it.copy(walkFromX = md.x0, walkFromY = md.y0, x = md.x1, y = md.y1, posSeq = it.posSeq + 1, hardSync = false) }
    }

    /**
     * Other actors stop in the entity store; only the own aid goes on.
     */
    private fun stopMove(aid: Long, x: Int, y: Int) {
        if (aid != accountId) return entities.stop(aid, x, y)
        entities.setLocalCell(x, y)
        // An origin of -1 removes the walk start, and hardSync is set true.
        updateLive { it.copy(x = x, y = y, walkFromX = -1, walkFromY = -1, posSeq = it.posSeq + 1, hardSync = true) }
    }

    /**
     * Other actors slide (fast) or jump; the own character is handled below.
     */
    private fun fastMove(aid: Long, x: Int, y: Int, fast: Boolean, now: Long) {
        if (aid != accountId) {
            if (fast) entities.fastMoveTo(aid, x, y, now) else entities.jump(aid, x, y)
            return
        }
        // The own cell changes at once, while pendingFastMove carries the target and the store's
        // speed constant.
        entities.setLocalCell(x, y)
        updateLive {
            // Both posSeq and fastMoveSeq grow, so each fast move shows as a change even to the
            // same cell.
            it.copy(x = x, y = y, walkFromX = -1, walkFromY = -1, posSeq = it.posSeq + 1, fastMoveSeq = it.fastMoveSeq + 1,
                pendingFastMove = PendingFastMove(x, y, MapEntityStore.FAST_MOVE_SPEED_MS))
        }
    }

    /** Same-server map change: the old map's actors, items, units and signs go. */
    private fun mapMove(map: String, x: Int, y: Int) {
        // Inventory, cart, storage, skills, quests and the social state stay; only what belongs to
        // the old map is cleared.
        entities.clear()
        groundItems.clear()
        skillUnits.clear()
        shopSigns.clear()
        roomSigns.clear()
        // The own cell is set after entities.clear().
        entities.setLocalCell(x, y)
        updateLive {
            // The pending fast move and the storage flag from the old map are dropped.
            it.copy(mapName = map, x = x, y = y, walkFromX = -1, walkFromY = -1, posSeq = it.posSeq + 1, hardSync = true,
                pendingFastMove = null, storageOpen = false)
        }
        // The stores are already cleared at this point; the actor packets the server sends in
        // answer are read later on this thread, so they are not wiped.
        mapLoaded()
    }

    /** Move to another map server: the session ends here and the view model follows the move. */
    private fun serverMove(p: ByteArray) {
        // Layout after the id: a 16-byte map name, x, y, a u32 address and a u16 port.
        val b = PacketBuffer.wrap(p).skip(2)
        val move = PendingServerMove(b.readFixedString(16).trim(), b.readU16(), b.readU16(), CharClient.ipFromWire(b.readU32()), b.readU16())
        // Setting ended makes readLoop return after this packet and close the connection.
        ended = true
        // The move is both stored in the live state and emitted.
        updateLive { it.copy(pendingServerMove = move) }
        emit(move)
    }

    /**
     * Two passes. The first updates SkillStore or the overweight icon, and the second copies the
     * value into the live state.
     */
    private fun parChange(type: Int, value: Long) {
        when (type) {
            // Skill points go only to the skill store; the live state keeps them through skillSeq
            // alone.
            SP_SKILLPOINT -> skills.setPoints(value.toInt())
            SP_WEIGHT, SP_MAXWEIGHT -> {
                // The new value is paired with the other weight field already in the live state.
                // SP_WEIGHT 5000 with maxWeight 8000 gives syncOverweight(5000, 8000). With no
                // live state this returns before the second pass.
                val l = _live.value ?: return
                val w = if (type == SP_WEIGHT) value.toInt() else l.weight
                val max = if (type == SP_MAXWEIGHT) value.toInt() else l.maxWeight
                statusIcons.syncOverweight(w, max)
            }
        }
        // Types outside the list leave the live state unchanged.
        updateLive {
            when (type) {
                SP_SPEED -> it.copy(walkSpeed = value.toInt())
                SP_BASEEXP -> it.copy(baseExp = value)
                SP_JOBEXP -> it.copy(jobExp = value)
                SP_HP -> it.copy(hp = value)
                SP_MAXHP -> it.copy(maxHp = value)
                SP_SP -> it.copy(sp = value)
                SP_MAXSP -> it.copy(maxSp = value)
                // Status points live inside statusSheet, not at the top level.
                SP_STATUSPOINT -> it.copy(statusSheet = it.statusSheet.copy(statusPoint = value.toInt()))
                SP_BASELEVEL -> it.copy(baseLevel = value.toInt())
                SP_ZENY -> it.copy(zeny = value)
                SP_NEXTBASEEXP -> it.copy(baseExpNext = value)
                SP_NEXTJOBEXP -> it.copy(jobExpNext = value)
                SP_WEIGHT -> it.copy(weight = value.toInt())
                SP_MAXWEIGHT -> it.copy(maxWeight = value.toInt())
                SP_ASPD -> it.copy(attackSpeed = value.toInt())
                SP_JOBLEVEL -> it.copy(jobLevel = value.toInt())
                else -> it
            }
        }
    }

    /**
     * Spawn packets for the own aid are dropped; the own character is kept only in _live.
     */
    private fun actorAppears(a: ActorPackets.Appearance) {
        if (a.aid == accountId) return
        entities.upsert(a.toActor())
        // The emblem is requested only when the store says so for this guild and version. Marking
        // it first keeps the next actor of the same guild from asking again.
        if (a.guildId != 0L && GuildEmblemStore.needsRequest(a.guildId, a.emblemVer)) {
            GuildEmblemStore.markRequested(a.guildId)
            send(PacketBuffer.allocate(6).writeU16(GuildPackets.CZ_REQ_GUILD_EMBLEM_IMG).writeU32(a.guildId).array())
        }
    }

    /**
     * The own state goes to the live state, and anyone else's goes to the entity store.
     */
    private fun stateChange(s: ActorPackets.StateChange) {
        if (s.aid == accountId) updateLive { it.copy(bodyState = s.bodyState, healthState = s.healthState, effectState = s.effectState) }
        else entities.setStateChange(s.aid, s.bodyState, s.healthState, s.effectState)
    }

    /**
     * Other actors take the look change in the entity store. For the own character, the weapon
     * look also sets the shield from value2.
     */
    private fun lookChange(c: ActorPackets.SpriteChange) {
        if (c.aid != accountId) return entities.applyLook(c)
        updateLive {
            when (c.lookType) {
                ActorPackets.Look.WEAPON -> it.copy(weapon = c.value, shield = c.value2)
                ActorPackets.Look.SHIELD -> it.copy(shield = c.value)
                ActorPackets.Look.HEAD_TOP -> it.copy(headTop = c.value)
                ActorPackets.Look.HEAD_MID -> it.copy(headMid = c.value)
                ActorPackets.Look.HEAD_BOTTOM -> it.copy(headBottom = c.value)
                ActorPackets.Look.ROBE -> it.copy(robe = c.value)
                // The base look sets jobId; look types not listed leave the live state as it is.
                ActorPackets.Look.BASE -> it.copy(jobId = c.value)
                else -> it
            }
        }
    }

    /**
     * Every act, own or foreign, is queued for the combat effects before it is applied.
     */
    private fun act(a: ActorPackets.NotifyAct) {
        combatHits += a
        // Own acts only bump pulse counters; attacks also keep the left-hand damage.
        if (a.srcId == accountId) {
            updateLive {
                when (a.actionType) {
                    ActorPackets.ActType.SIT -> it.copy(localSitPulse = it.localSitPulse + 1)
                    ActorPackets.ActType.STAND -> it.copy(localStandPulse = it.localStandPulse + 1)
                    ActorPackets.ActType.PICKUP -> it.copy(localPickupPulse = it.localPickupPulse + 1)
                    else -> if (ActorPackets.isAttackAct(a.actionType))
                        it.copy(localAttackPulse = it.localAttackPulse + 1, localAttackLeftDamage = a.leftDamage) else it
                }
            }
        } else when (a.actionType) {
            // Others sit with action 2 and stand with action 0.
            ActorPackets.ActType.SIT -> entities.setAction(a.srcId, 2)
            ActorPackets.ActType.STAND -> entities.setAction(a.srcId, 0)
            else -> if (ActorPackets.isAttackAct(a.actionType)) {
                // A multi-hit is used only for a multi-hit type with a count above 1; otherwise a
                // single attack is set.
                if (ActorPackets.isMultiHitAct(a.actionType) && a.count > 1)
                    entities.setMultiHitAttack(a.srcId, a.attackMT, a.targetId, a.count, ActorPackets.MULTIHIT_DELAY_MS, a.leftDamage)
                else entities.setAttack(a.srcId, a.attackMT, a.targetId, a.leftDamage)
            }
        }
        // Hurt and damage use both hands: damage 120 plus leftDamage 30 applies 150 to the target.
        if (ActorPackets.shouldHurt(a.actionType, a.damage, a.leftDamage)) {
            entities.setHurt(a.targetId)
            entities.applyCombatDamage(a.targetId, a.damage + a.leftDamage)
        }
    }

    /**
     * A falling item starts its fall now from FALL_HEIGHT; an item that is not falling gets 0 and
     * 0f.
     */
    private fun groundItem(e: ItemPackets.GroundEntry, now: Long) = groundItems.put(
        GroundItem(e.itaId, e.itemId, e.identified, e.count, e.x, e.y, e.subX, e.subY,
            fallStartMs = if (e.falling) now else 0L, fallFromZ = if (e.falling) GroundItem.FALL_HEIGHT else 0f),
    )

    private fun pickedUp(a: ItemPackets.PickupAck) {
        // Any nonzero result only shows an error; the inventory is left alone.
        if (a.result != 0) return emit(ChatEvent("You cannot pick up this item.", ChatEvent.ERROR))
        // The picked item is stacked into the inventory, and then an obtain event follows.
        inventory.addOrStack(
            InventoryPackets.InvItem(a.index, a.itemId, a.type, a.count, a.identified, a.damaged, a.refine, location = a.location),
        )
        emit(ItemObtainEvent(a.itemId, a.identified, a.count, a.type))
    }

    /**
     * Type 1 is the cart and type 2 is storage; any other value, including 0, is the inventory.
     */
    private fun storeOfType(invType: Int): InventoryStore = when (invType) {
        1 -> cart
        2 -> storage
        else -> inventory
    }

    /** One half (normal or equipment) of a store's item list; the store holds both halves. */
    private fun listHalf(store: InventoryStore, equip: Boolean, items: List<InventoryPackets.InvItem>?) {
        // A null list, meaning the codec failed, leaves both the halves and the store as they
        // were.
        items ?: return
        // Stores this half and fetches the other under one lock on the map. Example: an equipment
        // half of 4 items already held and a new normal half of 10 give a store of 14.
        val other = synchronized(listHalves) {
            listHalves[store to equip] = items
            listHalves[store to !equip].orEmpty()
        }
        // The store is rebuilt from both halves. A later list of one kind replaces only that kind,
        // even across map changes.
        store.clear()
        store.setItems(items + other)
    }

    /**
     * Only the own character feeds statusIcons; the listed indices below update entity flags for
     * any aid.
     */
    private fun statusIcon(sc: StatusPackets.StatusChange, now: Long) {
        val icon = StatusPackets.Icon
        if (sc.aid == accountId) statusIcons.apply(sc, now)
        val on = sc.active
        when (sc.index) {
            // For these states the entity store is updated for any aid, and the own character also
            // gets a live flag.
            icon.ENERGYCOAT -> { entities.setEnergyCoat(sc.aid, on); if (sc.aid == accountId) updateLive { it.copy(energyCoat = on) } }
            icon.TWOHANDQUICKEN, icon.ONEHANDQUICKEN, icon.SPEARQUICKEN -> {
                entities.setQuicken(sc.aid, on)
                if (sc.aid == accountId) updateLive { it.copy(quicken = on) }
            }
            icon.EXPLOSIONSPIRITS -> { entities.setFury(sc.aid, on); if (sc.aid == accountId) updateLive { it.copy(fury = on) } }
            icon.BLADESTOP -> { entities.setBladeStop(sc.aid, on); if (sc.aid == accountId) updateLive { it.copy(bladeStop = on) } }
            icon.MARIONETTE, icon.MARIONETTE_MASTER -> { entities.setMarionette(sc.aid, on); if (sc.aid == accountId) updateLive { it.copy(marionette = on) } }
            icon.AUTOGUARD -> { entities.setGuard(sc.aid, on); if (sc.aid == accountId) updateLive { it.copy(isGuard = on) } }
            // Playing dead is exclusive: the own character gets a live flag and pulse, while
            // others get the entity flag.
            icon.TRICKDEAD -> if (sc.aid == accountId) updateLive { it.copy(localPlayDeadOn = on, localPlayDeadPulse = it.localPlayDeadPulse + 1) }
                else entities.setFeignDead(sc.aid, on)
        }
    }

    /**
     * Both options packets end here; the store is updated before the event.
     */
    private fun partyOptions(o: PartyPackets.Options) {
        social.setOptions(o.exp, o.itemPickup, o.itemShare)
        emit(PartyUiEvent.OptionsChanged)
    }

    /**
     * The member's HP is stored in SocialSession and also emitted for the party window.
     */
    private fun memberHp(aid: Long, hp: Long, maxHp: Long) {
        social.updateMemberHp(aid, hp, maxHp)
        emit(PartyUiEvent.MemberHp(aid, hp, maxHp))
    }

    /**
     * Example: answer 3 reads "Name: the party is full."; an unknown 9 reads "Name: answer 9.".
     * The flag is false only for answer 2.
     */
    private fun partyInviteAnswer(a: SocialPackets.PartyInviteAnswer) =
        emit(SocialUiEvent.Toast("${a.characterName}: ${PARTY_INVITE_ANSWER[a.answer] ?: "answer ${a.answer}"}.", a.answer != 2))

    /**
     * The name is kept for TradeStarted, which does not carry it.
     */
    private fun tradeRequest(r: SocialPackets.TradeRequest) {
        tradePartner = r.name
        emit(SocialUiEvent.TradeInvite(r.name))
    }

    /**
     * Result 3 starts the trade with the stored partner, result 4 cancels it, and anything else
     * shows the code.
     */
    private fun tradeAck(a: SocialPackets.TradeAck) = emit(
        when (a.result) {
            TRADE_ACCEPT -> SocialUiEvent.TradeStarted(tradePartner, a.baseLevel)
            TRADE_CANCEL -> SocialUiEvent.TradeCancelled
            else -> SocialUiEvent.Toast("Trade not possible (${a.result}).", true)
        },
    )

    /**
     * Stored before emitting, so a vend list arriving next finds the title.
     */
    private fun shopSign(e: VendingPackets.ShopEntry) {
        shopSigns[e.aid] = e
        emit(VendingUiEvent.SignAppear(e))
    }

    /** Publishes the stores' revisions as the live state's sequence counters. */
    private fun syncSeqs() {
        // Does nothing before accept, while the live state is null.
        val l = _live.value ?: return
        // Writes only when at least one of the six revisions differs from what the live state
        // holds.
        if (l.inventorySeq != inventory.revision() || l.cartSeq != cart.revision() || l.storageSeq != storage.revision() ||
            l.skillSeq != skills.revision() || l.questSeq != quests.revision() || l.statusIconSeq != statusIcons.revision()
        ) updateLive {
            it.copy(inventorySeq = inventory.revision(), cartSeq = cart.revision(), storageSeq = storage.revision(),
                skillSeq = skills.revision(), questSeq = quests.revision(), statusIconSeq = statusIcons.revision())
        }
    }

    /**
     * The update retries its copy until no other thread has changed the value in between; a null
     * state stays null.
     */
    private fun updateLive(f: (MapLiveState) -> MapLiveState) = _live.update { it?.let(f) }

    private fun emit(event: Any) {
        // The result is ignored. With DROP_OLDEST the call succeeds, and with no collector the
        // event is lost.
        _events.tryEmit(event)
    }

    /**
     * Read on every use, so the codec's setting at the time of each call picks the ids and
     * layouts.
     */
    private val legacy: Boolean get() = ProtocolCodec.is20041215()

    companion object {
        private const val TAG = "MapClient"
        // Bounds every blocking read; it also sets how often the loops check their flags.
        private const val READ_TIMEOUT_MS = 5_000
        // The total wait in enter() for an accept, across all read timeouts.
        private const val ENTER_WAIT_MS = 20_000L
        // Interval between keep-alives in readLoop; sendTick resets the timer.
        private const val TICK_INTERVAL_MS = 12_000L
        // An upper bound (8192) only for packets no length table lists.
        private const val MAX_UNLISTED = 0x2000

        // Session packets of 20151029 (the 2004 ids are written where they are used).
        const val CZ_ENTER = 0x0436
        // The legacy enter id; buildEnter picks it together with the 19-byte layout.
        const val CZ_ENTER_2004 = 0x0072
        const val ZC_AID = 0x0283
        const val ZC_ACCEPT_ENTER_2004 = 0x0073
        const val ZC_ACCEPT_ENTER = 0x02EB
        const val ZC_ACCEPT_ENTER3 = 0x0A18
        const val ZC_REFUSE_ENTER = 0x0074
        const val SC_NOTIFY_BAN = 0x0081
        const val CZ_NOTIFY_ACTORINIT = 0x007D
        const val CZ_REQUEST_TIME = 0x0360
        const val ZC_NOTIFY_TIME = 0x007F
        const val CZ_REQUEST_MOVE = 0x035F
        const val ZC_NOTIFY_PLAYERMOVE = 0x0087
        const val ZC_STOPMOVE = 0x0088
        const val CZ_REQUEST_ACT = 0x0437
        const val CZ_ITEM_PICKUP = 0x0363
        const val CZ_CHANGE_DIRECTION = 0x0361
        const val CZ_REQNAME = 0x0368
        const val CZ_RESTART = 0x00B2
        const val ZC_RESTART_ACK = 0x00B3
        const val CZ_REQ_DISCONNECT = 0x018A
        const val ZC_ACK_REQ_DISCONNECT = 0x018B
        const val ZC_NPCACK_MAPMOVE = 0x0091
        const val ZC_NPCACK_SERVERMOVE = 0x0092
        const val ZC_PAR_CHANGE = 0x00B0
        const val ZC_LONGPAR_CHANGE = 0x00B1
        const val ZC_LONGLONGPAR_CHANGE = 0x0ACB
        const val ZC_ATTACK_FAILURE_FOR_DISTANCE = 0x0139
        const val ZC_ATTACK_RANGE = 0x013A
        const val ZC_RESURRECTION = 0x0148
        const val ZC_SPIRITS = 0x01D0
        const val ZC_SPIRITS2 = 0x01E1
        const val ZC_DEVOTIONLIST = 0x01CF
        const val ZC_HIGHJUMP = 0x01FF
        const val ZC_FASTMOVE = 0x08D2
        const val ZC_CONFIG_NOTIFY = 0x02DA
        // Codec packets whose ids no codec names.
        const val ZC_NOTIFY_VANISH = 0x0080
        const val ZC_NOTIFY_MOVE = 0x0086
        const val ZC_CHANGE_DIRECTION = 0x009C
        const val ZC_STATE_CHANGE = 0x0119
        const val ZC_STATE_CHANGE3 = 0x0229
        const val ZC_SPRITE_CHANGE2 = 0x01D7
        const val ZC_ACK_REQNAME = 0x0095
        const val ZC_ACK_REQNAMEALL = 0x0195
        const val ZC_ACK_REQNAMEALL2 = 0x0A30
        const val ZC_HP_INFO = 0x0977
        const val ZC_ITEM_ENTRY = 0x009D
        const val ZC_ITEM_FALL_ENTRY = 0x009E
        const val ZC_ITEM_FALL_ENTRY4 = 0x084B
        const val ZC_ITEM_DISAPPEAR = 0x00A1
        const val ZC_CART_NORMAL_ITEMLIST3 = 0x0993
        const val ZC_CART_EQUIPMENT_ITEMLIST3 = 0x0A0F
        const val ZC_ADD_ITEM_TO_CART = 0x0124
        const val ZC_ADD_ITEM_TO_CART2 = 0x01C5
        const val ZC_DELETE_ITEM_FROM_CART = 0x0125
        const val ZC_NOTIFY_HP_TO_GROUPM = 0x0106
        const val ZC_NOTIFY_HP_TO_GROUPM_R2 = 0x080E
        const val ZC_GUILD_INFO2 = 0x01B6
        const val ZC_UPDATE_CHARSTAT = 0x016D
        const val ZC_ACK_GUILD_MENUINTERFACE = 0x014E
        const val ZC_REQ_JOIN_GUILD = 0x016A
        const val ZC_ACK_REQ_JOIN_GUILD = 0x0169
        const val ZC_FRIENDS_LIST = 0x0201
        const val ZC_FRIENDS_STATE = 0x0206
        const val ZC_REQ_ADD_FRIENDS = 0x0207
        const val ZC_ADD_FRIENDS_LIST = 0x0209
        const val ZC_DELETE_FRIENDS = 0x020A
        // send() watches for this id to record the offered amount for the trade ack.
        const val CZ_ADD_EXCHANGE_ITEM = 0x00E8

        // Status value types of 0x00B0 / 0x00B1.
        private const val SP_SPEED = 0
        // These codes are matched in parChange; types not listed here are ignored.
        private const val SP_BASEEXP = 1
        private const val SP_JOBEXP = 2
        private const val SP_HP = 5
        private const val SP_MAXHP = 6
        private const val SP_SP = 7
        private const val SP_MAXSP = 8
        private const val SP_STATUSPOINT = 9
        private const val SP_BASELEVEL = 11
        private const val SP_SKILLPOINT = 12
        private const val SP_ZENY = 20
        private const val SP_NEXTBASEEXP = 22
        private const val SP_NEXTJOBEXP = 23
        private const val SP_WEIGHT = 24
        private const val SP_MAXWEIGHT = 25
        private const val SP_ASPD = 53
        private const val SP_JOBLEVEL = 55

        // Result codes of the trade answer that tradeAck handles; every other code becomes a
        // toast.
        private const val TRADE_ACCEPT = 3
        private const val TRADE_CANCEL = 4
        // Texts for whisper ack codes 1 to 3; other nonzero codes fall back to a generic line.
        private val WHISPER_FAIL = mapOf(1 to "The character is not online.", 2 to "Your whisper was ignored.",
            3 to "The character ignores all whispers.")
        // Texts for party invite answers 0 to 5; partyInviteAnswer shows the raw number for
        // others.
        private val PARTY_INVITE_ANSWER = mapOf(0 to "already in a party", 1 to "declined", 2 to "joined",
            3 to "the party is full", 4 to "already in this party", 5 to "cannot be invited")

        /** Unpacks a 3-byte PosDir: x = 10 bits, y = 10 bits, dir = the low nibble of byte 2. */
        fun unpackPosDir(b0: Int, b1: Int, b2: Int): PosDir = PosDir(
            x = (b0 shl 2) or (b1 shr 6),
            y = ((b1 and 0x3F) shl 4) or (b2 shr 4),
            dir = b2 and 0x0F,
        )

        /** Packs cell ([x], [y]) and [dir] into the 3-byte PosDir. */
        fun packPosDir(x: Int, y: Int, dir: Int): ByteArray = byteArrayOf(
            (x shr 2).toByte(),
            ((x shl 6) or ((y shr 4) and 0x3F)).toByte(),
            ((y shl 4) or (dir and 0x0F)).toByte(),
        )

        /**
         * The total length of packet [id] for the active packet version: positive, -1 for
         * variable, 0 when unlisted. The 2026 table lists few packets, so ids it lacks are looked
         * up in the 2015 table.
         */
        fun packetLength(id: Int): Int = when {
            // The legacy protocol uses its own table alone, with no fallback.
            ProtocolCodec.is20041215() -> PacketLengths20041215.lengthOf(id)
            // From this version on, an id the newest table lists as 0 is looked up in the older
            // table; a -1 from the newest table is kept.
            ProtocolCodec.packetVer >= 20260219 ->
                PacketLengths20260219.lengthOf(id).takeIf { it != 0 } ?: PacketLengths20151029.lengthOf(id)
            else -> PacketLengths20151029.lengthOf(id)
        }

        // Little-endian: bytes 0x7D 0x00 give 0x007D.
        private fun u16(p: ByteArray, off: Int): Int = (p[off].toInt() and 0xFF) or ((p[off + 1].toInt() and 0xFF) shl 8)

        // The high half is shifted into the sign bit, so FF FF FF FF gives -1.
        private fun i32(p: ByteArray, off: Int): Int = u16(p, off) or (u16(p, off + 2) shl 16)

        // Masking to 32 bits turns the same bytes into 4294967295.
        private fun u32(p: ByteArray, off: Int): Long = i32(p, off).toLong() and 0xFFFF_FFFFL

        // Polls until the queue is empty; items added while draining may end up in this batch or
        // the next.
        private fun <T> drain(q: ConcurrentLinkedQueue<T>): List<T> {
            val out = ArrayList<T>()
            // The elvis break leaves the loop at the first null, which ConcurrentLinkedQueue
            // returns only when it is empty.
            while (true) out += q.poll() ?: break
            return out
        }
    }
}
