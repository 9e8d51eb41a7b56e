package net.telvetra.client.net

import android.util.Log
import java.net.SocketTimeoutException
import net.telvetra.client.Config
import net.telvetra.client.data.MsgStringTable
import net.telvetra.client.model.CharServerInfo
import net.telvetra.client.model.LoginResult
import net.telvetra.client.model.SessionInfo

/**
 * Login server: sends the account login (0x0064) and reads the answer, an accept listing the
 * char servers (0x0069, or 0x0AC4 on newer servers) or a refusal (0x006A / 0x083E / 0x0081).
 */
class LoginClient(
    private val msgTable: List<String> = emptyList(),
) {

    /**
     * Logs [user] in at [host]:[port] with the active profile's client version and type. Socket
     * failures are thrown; the server's answers come back as [LoginResult.Success],
     * [LoginResult.Refused] (with the server's code) or [LoginResult.Error].
     */
    fun login(host: String, port: Int, user: String, pass: String): LoginResult {
        val conn = RoConnection(host, port)
        try {
            conn.connect()
            conn.write(buildLoginPacket(user, pass, Config.activeClientVersion, Config.clientType))
            val deadline = System.currentTimeMillis() + LOGIN_WAIT_MS
            while (System.currentTimeMillis() < deadline) {
                val idBytes = try {
                    conn.readFully(2)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                when (val id = PacketBuffer.wrap(idBytes).readU16()) {
                    AC_ACCEPT_LOGIN, AC_ACCEPT_LOGIN_V2 -> {
                        val lenBytes = conn.readFully(2)
                        val total = PacketBuffer.wrap(lenBytes).readU16()
                        val body = if (total > 4) conn.readFully(total - 4) else ByteArray(0)
                        return LoginResult.Success(parseAccept(idBytes + lenBytes + body))
                    }
                    AC_REFUSE_LOGIN -> {
                        val b = PacketBuffer.wrap(conn.readFully(21))
                        val code = b.readU8()
                        return refused(code.toLong(), b.readFixedString(20))
                    }
                    AC_REFUSE_LOGIN_V2 -> {
                        val b = PacketBuffer.wrap(conn.readFully(24))
                        val code = b.readU32()
                        return refused(code, b.readFixedString(20))
                    }
                    SC_NOTIFY_BAN -> {
                        val code = conn.readFully(1)[0].toInt() and 0xFF
                        return LoginResult.Refused(code.toLong(), MsgStringTable.notifyBanMessage(code, msgTable))
                    }
                    else -> return LoginResult.Error("unexpected login answer 0x${id.toString(16)}")
                }
            }
            return LoginResult.Error("timed out waiting for the login answer from $host:$port")
        } finally {
            conn.close()
        }
    }

    private fun refused(code: Long, blockDate: String): LoginResult.Refused {
        Log.i(TAG, "login refused code=$code")
        return LoginResult.Refused(code, refuseMessage(code.toInt(), blockDate, msgTable))
    }

    companion object {
        private const val TAG = "LoginClient"
        private const val LOGIN_WAIT_MS = 20_000

        /** Login request: 55 bytes. */
        const val CA_LOGIN = 0x0064
        /** Accept: var, 47-byte header + 32-byte server entries. */
        const val AC_ACCEPT_LOGIN = 0x0069
        /** Accept: var, 64-byte header (17-byte token added) + 160-byte server entries. */
        const val AC_ACCEPT_LOGIN_V2 = 0x0AC4
        /** Refusal: 23 bytes (u8 code, 20-byte block date). */
        const val AC_REFUSE_LOGIN = 0x006A
        /** Refusal: 26 bytes (u32 code, 20-byte block date). */
        const val AC_REFUSE_LOGIN_V2 = 0x083E
        /** Ban notice: 3 bytes (u8 code). */
        const val SC_NOTIFY_BAN = 0x0081

        // Refusal code -> msgstring index
        private val REFUSE_MSG = mapOf(0 to 6, 1 to 7, 2 to 8, 3 to 3, 4 to 266, 5 to 310, 6 to 449)

        /**
         * 55 bytes: id 2, client version u32, user id[24], password[24], client type u8.
         */
        fun buildLoginPacket(user: String, pass: String, clientVersion: Int, clientType: Int): ByteArray {
            val buf = PacketBuffer.allocate(55)
            buf.writeU16(CA_LOGIN)
            buf.writeI32(clientVersion)
            buf.writeFixedString(user, 24)
            buf.writeFixedString(pass, 24)
            buf.writeU8(clientType)
            return buf.asByteArray()
        }

        /** Reads a whole accept packet (either id) into the session and its char servers. */
        fun parseAccept(packet: ByteArray): SessionInfo {
            val buf = PacketBuffer.wrap(packet)
            val id = buf.readU16()
            val total = buf.readU16()
            val loginId1 = buf.readI32()
            val accountId = buf.readU32()
            val loginId2 = buf.readU32()
            buf.skip(4 + 26) // last ip, last login time
            val sex = buf.readU8()
            val v2 = id == AC_ACCEPT_LOGIN_V2
            if (v2) buf.skip(17) // web auth token
            val stride = if (v2) 160 else 32
            val count = ((minOf(total, packet.size) - buf.position) / stride).coerceAtLeast(0)
            val servers = List(count) {
                val ip = CharClient.ipFromWire(buf.readU32())
                val port = buf.readU16()
                val name = RoString.decode(buf.readBytes(20))
                val users = buf.readU16()
                val state = buf.readU16()
                val property = buf.readU16()
                if (v2) buf.skip(128)
                CharServerInfo(ip, port, name, users, state, property)
            }
            return SessionInfo(accountId, loginId1, loginId2, sex, servers)
        }

        /** The text for refusal [code]; [blockDate] fills code 6 (blocked until). */
        fun refuseMessage(code: Int, blockDate: String = "", msgTable: List<String> = emptyList()): String {
            val fromTable = REFUSE_MSG[code]?.let { MsgStringTable.get(msgTable, it) }
            val text = fromTable ?: when (code) {
                0 -> "Unregistered ID. Please make sure you have a registered account and you have correctly typed in the user ID."
                1 -> "Incorrect Password. Please make sure you have correctly typed in the password."
                2 -> "This ID is expired."
                3 -> "Rejected from Server."
                4 -> "This ID has been blocked."
                5 -> "Your client is not the latest version."
                6 -> "You are prohibited to log in until %s."
                7 -> "Server is jammed due to over population. Please try again shortly."
                99 -> "This ID has been totally erased."
                else -> "Login refused (code=$code)."
            }
            return if ("%s" in text) text.replace("%s", blockDate.trim()) else text
        }
    }
}
