// Stand-in (not a real game server): the login, char and map servers (the map session is MapStub, on two
// ports) on 127.0.0.1, speaking the packets of packet version 20151029 the way the client's net/ code writes
// and reads them. Accounts, characters and pincodes live in memory.
package net.telvetra.stubs

import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import net.telvetra.client.net.PincodeCrypt

/**
 * Login server: 0x0064 → 0x0069 (one char server: this stand-in) or 0x006A (code 0 unknown id, 1 wrong password).
 * Char server: 0x0065 → raw account id, 0x006B list, 0x08B9 pincode state; then 0x08B8/0x08BA pincode, 0x0A39
 * create (0x006D / 0x006E), 0x0066 select (0x0071 pointing at [mapPort]), 0x0827/0x082B/0x01FB(0x0068) delete
 * reserve, cancel and confirm.
 * Map servers: [MapStub] on [mapPort] and [mapPort2] (the other server that a warp moves to), on the maps
 * under [mapData] (stubs/gen_placeholder_maps.py).
 *
 * [accounts] maps user → password. [pincodes] maps user → 4-digit pincode; those accounts are asked for it.
 * Deletion can be confirmed [deleteDelaySeconds] after it was reserved, with [email].
 */
class GameStub(
    accounts: Map<String, String>,
    pincodes: Map<String, String> = emptyMap(),
    private val startMap: String = "field01",
    private val deleteDelaySeconds: Long = 86_400,
    private val email: String = "a@a.com",
    loginPort: Int = 0,
    charPort: Int = 0,
    mapPort: Int = 0,
    mapPort2: Int = 0,
    mapData: File = File("stubs/host/data"),
) {
    private class Account(val user: String, val password: String, val aid: Long, var pincode: String?)

    /** A character; the map server moves it and changes its points and items. */
    internal class Char(
        val charId: Long, val aid: Long, val name: String, val slot: Int, val jobId: Int,
        val hair: Int, val hairColor: Int, val sex: Int, var map: String,
        var deleteAt: Long = 0,
    ) {
        var x = 20
        var y = 20
        var dir = 0
        var hp = MAX_HP
        var sp = MAX_SP
        var baseExp = 0L
        var zeny = 0L
        val items = mutableListOf<MapStub.Item>()
    }

    /** What the login server handed out, checked when the char server is entered. */
    private data class Auth(val loginId1: Int, val loginId2: Long, val sex: Int)

    private val accounts: Map<String, Account> = accounts.entries.mapIndexed { i, (user, pass) ->
        user to Account(user, pass, 2_000_000L + i, pincodes[user])
    }.toMap()
    private val auths = ConcurrentHashMap<Long, Auth>()
    private val chars = mutableListOf<Char>()
    private var nextCharId = 150_000L

    private val loginServer = ServerSocket(loginPort, 50, LOCALHOST)
    private val charServer = ServerSocket(charPort, 50, LOCALHOST)
    private val mapServer = ServerSocket(mapPort, 50, LOCALHOST)
    private val mapServer2 = ServerSocket(mapPort2, 50, LOCALHOST)
    private val maps = MapStub(mapData, { mapServer2.localPort }) { aid, charId, loginId1 ->
        synchronized(this) {
            chars.firstOrNull { it.aid == aid && it.charId == charId }?.takeIf { auths[aid]?.loginId1 == loginId1 }
        }
    }
    private val open = CopyOnWriteArrayList<Socket>()
    private val charUsers = AtomicInteger()

    /** The login server's port (the one the client is given). */
    val loginPort: Int get() = loginServer.localPort

    /** The char server's port, announced in the login accept. */
    val charPort: Int get() = charServer.localPort

    /** The map server's port, announced on character select. */
    val mapPort: Int get() = mapServer.localPort

    /** The second map server's port, announced by the warp that moves to another server. */
    val mapPort2: Int get() = mapServer2.localPort

    /** Starts accepting on the four ports. */
    fun start(): GameStub = apply {
        listen(loginServer, "login") { handleLogin(it) }
        listen(charServer, "char") { handleChar(it) }
        listen(mapServer, "map") { maps.session(it) }
        listen(mapServer2, "map2") { maps.session(it) }
    }

    /** Closes the listeners and every open connection. */
    fun stop() {
        listOf(loginServer, charServer, mapServer, mapServer2).forEach { runCatching { it.close() } }
        open.forEach { runCatching { it.close() } }
    }

    private fun listen(server: ServerSocket, name: String, handler: (Conn) -> Unit) {
        thread("game-stub-$name") {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (_: IOException) { break }
                open += s
                thread("game-stub-$name-conn") {
                    try {
                        handler(Conn(s))
                    } catch (_: EOFException) {
                    } catch (_: SocketException) {
                    } finally {
                        open -= s
                        runCatching { s.close() }
                    }
                }
            }
        }
    }

    // --- login ---

    private fun handleLogin(c: Conn) {
        while (true) {
            when (val id = c.u16()) {
                0x0064 -> {
                    val req = c.read(53)
                    val user = req.str(4, 24)
                    val pass = req.str(28, 24)
                    val acc = accounts[user]
                    when {
                        acc == null -> c.send(refuse(0))
                        acc.password != pass -> c.send(refuse(1))
                        else -> c.send(accept(acc))
                    }
                }
                else -> error("login: unexpected packet 0x${id.toString(16)}")
            }
        }
    }

    private fun refuse(code: Int) = packet(23) { u16(0x006A); u8(code); fixed("", 20) }

    private fun accept(acc: Account): ByteArray {
        val auth = Auth(Random.nextInt(1, Int.MAX_VALUE), Random.nextLong(1, 0xFFFF_FFFFL), 1)
        auths[acc.aid] = auth
        // Two char servers, both this stand-in's char port.
        return packet(47 + 2 * 32) {
            u16(0x0069); u16(47 + 2 * 32)
            i32(auth.loginId1); u32(acc.aid); u32(auth.loginId2); u32(0)
            fixed(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Date()), 26); u8(auth.sex)
            for (name in listOf("Stand-in", "Stand-in 2")) {
                u32(0x0100007FL); u16(charPort); fixed(name, 20); u16(charUsers.get()); u16(0); u16(0)
            }
        }
    }

    // --- char ---

    private fun handleChar(c: Conn) {
        if (c.u16() != 0x0065) return
        val enter = c.read(15)
        val aid = enter.u32(0)
        val auth = auths[aid]
        val acc = accounts.values.firstOrNull { it.aid == aid }
        if (acc == null || auth == null || auth.loginId1 != enter.i32(4) || auth.loginId2 != enter.u32(8)) {
            c.send(packet(3) { u16(0x006C); u8(0) })
            return
        }
        c.send(packet(4) { u32(aid) })
        charUsers.incrementAndGet()
        try {
            charSession(c, acc)
        } finally {
            charUsers.decrementAndGet()
        }
    }

    private fun charSession(c: Conn, acc: Account) {
        val aid = acc.aid
        val list = synchronized(this) { chars.filter { it.aid == aid }.sortedBy { it.slot } }
        c.send(packet(27 + 147 * list.size) {
            u16(0x006B); u16(27 + 147 * list.size); u8(MAX_CHARS); u8(MAX_CHARS); u8(0); fixed("", 20)
            list.forEach { charBlock(it) }
        })
        var seed = Random.nextLong(0, 0xFFFF_FFFFL)
        var pinOk = acc.pincode == null
        c.send(pinState(seed, aid, if (pinOk) 0 else 1))
        while (true) {
            when (val id = c.u16()) {
                0x08B8, 0x08BA -> {
                    val body = c.read(8)
                    val pin = PincodeCrypt.decrypt(seed, body.str(4, 4))
                    seed = Random.nextLong(0, 0xFFFF_FFFFL)
                    if (id == 0x08BA || pin == acc.pincode) {
                        acc.pincode = pin
                        pinOk = true
                        c.send(pinState(seed, aid, 0))
                    } else {
                        c.send(pinState(seed, aid, 8))
                    }
                }
                0x0A39 -> {
                    val b = c.read(34)
                    c.send(if (pinOk) create(aid, b) else pinState(seed, aid, 1))
                }
                0x0066 -> {
                    val slot = c.read(1)[0].toInt() and 0xFF
                    val ch = synchronized(this) { chars.firstOrNull { it.aid == aid && it.slot == slot } }
                    c.send(
                        when {
                            !pinOk -> pinState(seed, aid, 1)
                            ch == null -> packet(3) { u16(0x006C); u8(1) }
                            else -> packet(28) {
                                u16(0x0071); u32(ch.charId); fixed("${ch.map}.gat", 16); u32(0x0100007FL); u16(mapPort)
                            }
                        },
                    )
                }
                0x0827 -> c.send(reserveDelete(aid, c.read(4).u32(0)))
                0x082B -> c.send(cancelDelete(aid, c.read(4).u32(0)))
                0x01FB, 0x0068 -> {
                    val b = c.read(if (id == 0x01FB) 54 else 44)
                    c.send(confirmDelete(aid, b.u32(0), b.str(4, b.size - 4)))
                }
                0x0187 -> c.read(4) // keep-alive
                else -> error("char: unexpected packet 0x${id.toString(16)}")
            }
        }
    }

    private fun pinState(seed: Long, aid: Long, state: Int) =
        packet(12) { u16(0x08B9); u32(seed); u32(aid); u16(state) }

    /** 0x0A39 body: name[24], slot u8, hair color u16, hair style u16, job i32, sex u8. */
    private fun create(aid: Long, b: ByteArray): ByteArray = synchronized(this) {
        val name = b.str(0, 24).trim()
        val slot = b[24].toInt() and 0xFF
        val code = when {
            chars.any { it.name.equals(name, ignoreCase = true) } -> 0
            name.length < 4 || name.any { it.code < 0x20 } -> 2
            slot >= MAX_CHARS || chars.any { it.aid == aid && it.slot == slot } -> 3
            else -> -1
        }
        if (code >= 0) return packet(3) { u16(0x006E); u8(code) }
        val ch = Char(
            charId = nextCharId++, aid = aid, name = name, slot = slot, jobId = b.i32(29),
            hair = b.u16(27), hairColor = b.u16(25), sex = b[33].toInt() and 1, map = startMap,
        )
        chars += ch
        packet(149) { u16(0x006D); charBlock(ch) }
    }

    private fun ownChar(aid: Long, charId: Long): Char? = chars.firstOrNull { it.aid == aid && it.charId == charId }

    private fun reserveDelete(aid: Long, charId: Long): ByteArray = synchronized(this) {
        val ch = ownChar(aid, charId)
        if (ch != null && ch.deleteAt == 0L) ch.deleteAt = nowSeconds() + deleteDelaySeconds
        // result 1 = reserved; the date field counts the seconds left (20151029).
        packet(14) { u16(0x0828); u32(charId); i32(if (ch != null) 1 else 0); i32(deleteDelaySeconds.toInt()) }
    }

    private fun cancelDelete(aid: Long, charId: Long): ByteArray = synchronized(this) {
        val ch = ownChar(aid, charId)
        ch?.deleteAt = 0
        packet(10) { u16(0x082C); u32(charId); i32(if (ch != null) 1 else 2) }
    }

    private fun confirmDelete(aid: Long, charId: Long, mail: String): ByteArray = synchronized(this) {
        val ch = ownChar(aid, charId)
        if (ch == null || ch.deleteAt == 0L || ch.deleteAt > nowSeconds() || !mail.equals(email, ignoreCase = true)) {
            return packet(3) { u16(0x0070); u8(0) }
        }
        chars -= ch
        packet(2) { u16(0x006F) }
    }

    /** The 147-byte character block. */
    private fun Out.charBlock(c: Char) {
        u32(c.charId); u32(c.baseExp); u32(c.zeny); u32(0); u32(1) // id, base exp, zeny, job exp, job level
        u32(0); u32(0); u32(0); u32(0); u32(0); u16(0) // body/health/effect state, virtue, honor, job points
        u32(c.hp.toLong()); u32(MAX_HP.toLong()); u16(c.sp); u16(MAX_SP); u16(150) // hp, max, sp, max, speed
        u16(c.jobId); u16(c.hair); u16(0); u16(0); u16(1); u16(0) // job, hair, body, weapon, base level, skill pts
        u16(0); u16(0); u16(0); u16(0); u16(c.hairColor); u16(0) // head bottom, shield, head top, mid, colours
        fixed(c.name, 24)
        repeat(6) { u8(1) } // str, agi, vit, int, dex, luk
        u16(c.slot); u16(0); fixed("${c.map}.gat", 16)
        u32(c.deleteAt); u32(0); u32(0); u32(0); u8(c.sex) // delete date, robe, slot/rename counts, sex
    }

    internal companion object {
        const val MAX_CHARS = 12
        const val MAX_HP = 40
        const val MAX_SP = 11
    }
}

// --- wire helpers (shared with MapStub) ---

internal val LOCALHOST: InetAddress = InetAddress.getByName("127.0.0.1")

internal class Conn(s: Socket) {
    private val input = DataInputStream(s.getInputStream())
    private val output: OutputStream = s.getOutputStream()
    fun read(n: Int): ByteArray = ByteArray(n).also { input.readFully(it) }
    fun u16(): Int = read(2).u16(0)
    fun send(b: ByteArray) = synchronized(output) { output.write(b); output.flush() }
}

internal class Out(size: Int) {
    val buf: ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    fun u8(v: Int) { buf.put(v.toByte()) }
    fun u16(v: Int) { buf.putShort(v.toShort()) }
    fun i32(v: Int) { buf.putInt(v) }
    fun u32(v: Long) { buf.putInt(v.toInt()) }
    fun fixed(s: String, len: Int) {
        val raw = s.toByteArray(Charsets.ISO_8859_1)
        buf.put(ByteArray(len).also { raw.copyInto(it, 0, 0, minOf(raw.size, len - 1)) })
    }
}

internal fun packet(size: Int, fill: Out.() -> Unit): ByteArray {
    val out = Out(size).apply(fill)
    check(out.buf.position() == size) { "packet built ${out.buf.position()} of $size bytes" }
    return out.buf.array()
}

internal fun ByteArray.u16(at: Int): Int = (this[at].toInt() and 0xFF) or ((this[at + 1].toInt() and 0xFF) shl 8)
internal fun ByteArray.i32(at: Int): Int = u16(at) or (u16(at + 2) shl 16)
internal fun ByteArray.u32(at: Int): Long = i32(at).toLong() and 0xFFFF_FFFFL
internal fun ByteArray.str(at: Int, len: Int): String {
    var end = at
    while (end < at + len && this[end] != 0.toByte()) end++
    return String(this, at, end - at, Charsets.ISO_8859_1)
}

internal fun nowSeconds(): Long = System.currentTimeMillis() / 1000

internal fun thread(name: String, body: () -> Unit) =
    Thread(body, name).apply { isDaemon = true }.start()
