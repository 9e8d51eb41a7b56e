/*
 * Runs MapClient against a map server that this test plays on a loopback socket in its own thread,
 * and checks two packet parsers on hand-built packets. The server thread asserts the enter
 * request, then answers with the account id and the accept-enter packet. It next expects the
 * actor-init notice, echoes the walk target in a move packet and sends one monster spawn. Failures
 * on that thread are collected and checked at the end, because a throw there would not fail the
 * test by itself. Meanwhile the client's read loop runs on a second thread while the test polls
 * its live state and entity table.
 */
package net.telvetra.client.net

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.MapEnterResult
import net.telvetra.client.model.SessionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MapClient against an in-test map server: enter handshake, one walk ack, one monster spawn. */
@RunWith(RobolectricTestRunner::class)
class MapClientTest {
    private val aid = 2000001L
    private val charId = 150001L
    /**
     * The spawn packet carries this id, and the test looks the monster up by it in
     * client.entities.
     */
    private val mob = 110000001L

    @Test
    fun entersWalksAndSeesAMonster() {
        // Port 0 picks a free port, the backlog is 1, and the socket is bound to loopback only.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val failures = mutableListOf<Throwable>()
            val stand = thread { runCatching { serve(server) }.onFailure { failures += it } }
            // The 11 is what serve expects as the third 32-bit field of the enter packet.
            val session = SessionInfo(aid, 11, 22L, 1, emptyList())
            val ch = CharacterInfo(
                charId = charId, name = "Tester", slot = 0, baseLevel = 1, jobLevel = 1, jobId = 0, hair = 1,
                hairColor = 0, clothesColor = 0, zeny = 0, hp = 40, maxHp = 40, sp = 10, maxSp = 10, str = 1, agi = 1,
                vit = 1, intStat = 1, dex = 1, luk = 1, mapName = "prontera", sex = 1,
            )
            val client = MapClient("127.0.0.1", server.localPort, session, ch, "prontera")
            val enter = client.enter()
            // Position 50,60 and direction 2 come from the accept-enter packet, and the host and
            // port are this server's.
            assertEquals(MapEnterResult(aid, charId, "prontera", 50, 60, 2, "127.0.0.1", server.localPort), enter)

            val loop = thread { runCatching { client.readLoop() } }
            client.walkTo(53, 64)
            val deadline = System.currentTimeMillis() + 5_000
            // Waits up to five seconds until the move has been applied and the monster is known.
            while (System.currentTimeMillis() < deadline &&
                (client.live.value?.posSeq == 0L || client.entities.get(mob) == null)) Thread.sleep(20)

            val live = client.live.value!!
            // The walk starts at the entry cell 50,60 and ends at 53,64, the target that serve
            // echoes back.
            assertEquals(listOf(50, 60, 53, 64), listOf(live.walkFromX, live.walkFromY, live.x, live.y))
            assertEquals(1L, live.posSeq)
            val poring = client.entities.get(mob)
            assertTrue("monster spawned", poring != null)
            // The 5 matches the byte written right after the length in spawn().
            assertEquals(listOf(1002, 55, 62, 5), listOf(poring!!.jobId, poring.x, poring.y, poring.objectType))
            assertEquals("Poring", poring.name)

            client.close()
            loop.join(3_000)
            stand.join(3_000)
            // Checked after both joins, so assertion errors raised on the server thread fail the
            // test.
            assertEquals(emptyList<Throwable>(), failures)
        }
    }

    @Test
    fun aStatusEnteredPartlyElapsedKeepsItsTimeLeft() {
        // 0x0984 carries the total before the time left, as 0x0983 does.
        val p = PacketBuffer.allocate(28).writeU16(0x0984).writeU32(aid).writeU16(46).writeU32(60_000)
            .writeU32(15_000).writeI32(3).writeBytes(ByteArray(8)).array()
        assertEquals(StatusPackets.StatusChange(aid, 46, true, 3, 15_000, 60_000), StatusPackets.parseEfstSetEnter(p))
    }

    @Test
    fun aBanListOfEightEntriesWithAccountsKeepsThem() {
        // Eight 88-byte entries make 704 bytes, which 64-byte entries would also fill.
        val p = PacketBuffer.allocate(4 + 8 * 88).writeU16(GuildPackets.ZC_BAN_LIST).writeU16(4 + 8 * 88)
        // Each entry is name 24, account 24 and reason 40 bytes, which is 88; Expulsion takes
        // name, reason and account in that order.
        for (i in 1..8) p.writeFixedString("Name$i", 24).writeFixedString("acc$i", 24).writeFixedString("Reason $i", 40)
        val bans = GuildPackets.parseBanList(p.array())
        assertEquals((1..8).map { GuildPackets.Expulsion("Name$it", "Reason $it", "acc$it") }, bans)
    }

    /** The stand-in's side: checks each request and answers it. */
    private fun serve(server: ServerSocket) {
        server.accept().use { s ->
            val inp = DataInputStream(s.getInputStream())
            val out = s.getOutputStream()
            // The enter packet is 23 bytes, and only its id and the first three 32-bit fields are
            // checked.
            val enter = PacketBuffer.wrap(ByteArray(23).also(inp::readFully))
            assertEquals(MapClient.CZ_ENTER, enter.readU16())
            assertEquals(listOf(aid, charId, 11L), listOf(enter.readU32(), enter.readU32(), enter.readU32()))
            out.write(PacketBuffer.allocate(6).writeU16(MapClient.ZC_AID).writeU32(aid).array())
            // The 13 bytes are id 2, a 32-bit value 4, the packed position 3, two single bytes of
            // 5 and a 16-bit zero.
            out.write(
                PacketBuffer.allocate(13).writeU16(MapClient.ZC_ACCEPT_ENTER).writeU32(1234)
                    .writeBytes(MapClient.packPosDir(50, 60, 2)).writeU8(5).writeU8(5).writeU16(0).array(),
            )
            assertEquals(MapClient.CZ_NOTIFY_ACTORINIT, PacketBuffer.wrap(ByteArray(2).also(inp::readFully)).readU16())

            val walk = ByteArray(5).also(inp::readFully)
            assertEquals(MapClient.CZ_REQUEST_MOVE, PacketBuffer.wrap(walk).readU16())
            // The target is decoded from the request, so the move reply always echoes whatever
            // cell the client asked for.
            val to = MapClient.unpackPosDir(walk[2].toInt() and 0xFF, walk[3].toInt() and 0xFF, walk[4].toInt() and 0xFF)
            // The 12 bytes are id 2, a 32-bit value 4 and the 6 move bytes.
            out.write(PacketBuffer.allocate(12).writeU16(MapClient.ZC_NOTIFY_PLAYERMOVE).writeU32(1300).writeBytes(moveData(50, 60, to.x, to.y)).array())
            out.write(spawn())
            out.flush()
            // The blocking read keeps the socket open until the client closes it, so the read loop
            // is not cut off early.
            inp.read() // until the client closes
        }
    }

    /**
     * Packs four 10-bit coordinates end to end into five bytes and adds a sixth byte of 0x88; for
     * x0 = 50 the first byte is 12 (50 shr 2), and 50's low two bits, 10, become the top two bits
     * of the second byte.
     */
    private fun moveData(x0: Int, y0: Int, x1: Int, y1: Int): ByteArray = byteArrayOf(
        (x0 shr 2).toByte(), ((x0 shl 6) or (y0 shr 4)).toByte(), ((y0 shl 4) or (x1 shr 6)).toByte(),
        ((x1 shl 2) or (y1 shr 8)).toByte(), y1.toByte(), 0x88.toByte(),
    )

    /** 0x09FE, 103 bytes: a Poring (job 1002) at 55,62. */
    private fun spawn(): ByteArray = PacketBuffer.allocate(103).writeU16(0x09FE).writeU16(103).writeU8(5)
        .writeU32(mob).writeU32(0).writeU16(400).writeU16(0).writeU16(0).writeI32(0).writeU16(1002).writeU16(0)
        .writeI32(0).writeBytes(ByteArray(14)).writeU32(0).writeU16(0).writeBytes(ByteArray(7)).writeU8(0)
        .writeBytes(MapClient.packPosDir(55, 62, 4)).writeBytes(ByteArray(2)).writeU16(5).writeBytes(ByteArray(2))
        .writeI32(50).writeI32(50).writeBytes(ByteArray(3)).writeFixedString("Poring", 24).array()
}
