/*
 * Runs a client for a character server over a single `RoConnection`. `openSession` sends the enter
 * packet, checks the 4-byte account echo, then collects character-list packets and any pincode
 * challenge until a deadline. It hands the still-open socket to a `Session`. Each `Session` method
 * writes one request and then reads packets until it finds its answer, skipping unrelated packets
 * by their known or declared length. The companion object builds and parses the byte layouts those
 * loops share. Methods of one `Session` all use the same socket and the same character list.
 */
package net.telvetra.client.net

import android.util.Log
import java.io.EOFException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import net.telvetra.client.data.MsgStringTable
import net.telvetra.client.model.CharListResult
import net.telvetra.client.model.CharServerInfo
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.PincodeChallenge
import net.telvetra.client.model.SessionInfo
import net.telvetra.client.model.ZoneServerInfo

/**
 * Character server: auth packet, wait for **unsolicited** `0x006b` / var `0x099D` character list.
 */
class CharClient(
    private val msgTable: List<String> = emptyList(),
) {

    /**
     * Open a char session: auth, receive char list, keep socket open for create/delete/map handoff.
     */
    fun openSession(
        server: CharServerInfo,
        session: SessionInfo,
        connectHost: String = server.ip,
    ): Session {
        // A single read on this connection waits up to 5 s before timing out, so every wait loop
        // below can overrun its deadline by up to that much.
        val conn = RoConnection(connectHost, server.port, readTimeoutMs = CHAR_READ_TIMEOUT_MS)
        // Any failure before the `Session` is built lands in the catch below, which closes the
        // socket; on success the socket stays open and the `Session` owns it.
        return try {
            conn.connect()
            conn.write(buildEnterPacket(session))

            // The server echoes the account id as a 32-bit value
            val echoBytes = try {
                // The echo is a raw 4-byte value with no packet id in front of it, so it must be
                // read before the packet loop starts parsing ids.
                conn.readFully(4)
            } catch (e: EOFException) {
                // If the server hangs up right after the enter packet, this turns the
                // end-of-stream into an error whose message names the host and port.
                throw IllegalStateException(
                    "Char server closed after auth ($connectHost:${server.port}). " +
                        "Login IP may be unreachable from this device \u2014 try another proxy.",
                    e,
                )
            }
            // The echo is read as an unsigned 32-bit value, so it compares as a `Long` with
            // `session.accountId`.
            val echo = PacketBuffer.wrap(echoBytes).readU32()
            if (echo != session.accountId) {
                error("char server echoed aid=$echo but session aid=${session.accountId}")
            }

            // Every list packet that arrives is appended here, so a list split across several
            // `0x006b` or `0x099d` packets builds up in arrival order.
            val charList = mutableListOf<CharacterInfo>()
            var pincode: PincodeChallenge? = null
            var receivedList = false
            val seenPackets = mutableListOf<String>()
            // The overall window for the list and pincode is 20 s, measured from just after the
            // echo was checked.
            val deadline = System.currentTimeMillis() + CHAR_WAIT_MS
            var lastListAt = 0L
            // Each pass reads one packet id and then consumes exactly that packet's bytes, so the
            // stream stays aligned for the next id.
            while (System.currentTimeMillis() < deadline) {
                // Once both a list and a pincode challenge have arrived, nothing more is awaited.
                if (receivedList && pincode != null) break
                // After a list, the loop waits 3 s past the last list packet for a pincode. The
                // check only runs between reads, so the real wait can reach about 8 s. For
                // example, with a list at t=0 and a read timing out at t=5 s, the loop exits then.
                if (receivedList && pincode == null &&
                    System.currentTimeMillis() - lastListAt > PINCODE_GRACE_MS
                ) {
                    break
                }
                // A read timeout is not an error here; the loop just checks the deadline and grace
                // period again.
                val idBytes = try {
                    conn.readFully(2)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                // The ids kept in `seenPackets` appear only in the error messages of this method.
                val id = PacketBuffer.wrap(idBytes).readU16()
                // The ids are recorded in hex, for example 107 becomes "0x6b".
                seenPackets += "0x" + id.toString(16)

                when (id) {
                    0x006b -> {
                        // `readVarPacket` returns the whole packet including id and length, which
                        // is the layout `parseCharList` expects.
                        val raw = readVarPacket(conn, idBytes)
                        charList += parseCharList(raw)
                        receivedList = true
                        lastListAt = System.currentTimeMillis()
                    }
                    0x099d -> {
                        val raw = readVarPacket(conn, idBytes)
                        // Skipping 4 bytes drops the id and length, so `parsePagedChars` receives
                        // only the 147-byte character blocks.
                        charList += parsePagedChars(raw.copyOfRange(4, raw.size))
                        receivedList = true
                        lastListAt = System.currentTimeMillis()
                    }
                    // This packet is 3 bytes. The one flag byte is read only to put it in the
                    // error message, which ends the session attempt.
                    0x006c -> error("char-server rejected auth (0x006c flag=${conn.readFully(1)[0].toInt() and 0xff}).")
                    // The variable-length packet is read in full and then discarded.
                    0x020d -> readVarPacket(conn, idBytes)
                    // This 13-byte packet has the seed at offset 2 and the state at offset 10. The
                    // last byte is consumed but not parsed.
                    0x0ae9 -> {
                        val tail = conn.readFully(11)
                        val b = PacketBuffer.wrap(idBytes + tail)
                        b.skip(2)
                        val seed = b.readU32()
                        b.skip(4)
                        val state = b.readU16()
                        pincode = PincodeChallenge(seed, state)
                    }
                    // Fixed 8-byte packets (`0x08bb`, `0x08bf`) and the 29-byte `0x082d` are
                    // consumed and ignored so the stream stays aligned.
                    0x08bb -> conn.readFully(6)
                    0x08bf -> conn.readFully(6)
                    0x082d -> conn.readFully(27)
                    0x08b9 -> {
                        val tail = conn.readFully(10)
                        val b = PacketBuffer.wrap(idBytes + tail)
                        b.skip(2)
                        val seed = b.readU32()
                        b.skip(4)
                        val state = b.readU16()
                        pincode = PincodeChallenge(seed, state)
                    }
                    else -> {
                        // `FIXED_LEN` sizes include the 2-byte id already read, so `fixed - 2`
                        // bytes remain. A 2-byte packet has no body to read.
                        val fixed = FIXED_LEN[id]
                        if (fixed != null) {
                            if (fixed > 2) conn.readFully(fixed - 2)
                        } else {
                            // Packets not in the table are treated as variable-length. Their
                            // declared total includes the 4 bytes of id and length, and a total
                            // outside 4..8192 throws because the stream can no longer be resynced.
                            val total = PacketBuffer.wrap(conn.readFully(2)).readU16()
                            if (total !in 4..0x2000) {
                                error(
                                    "unknown char packet 0x${id.toString(16)} implausible len=$total (seen=$seenPackets)",
                                )
                            }
                            if (total > 4) conn.readFully(total - 4)
                        }
                    }
                }
            }

            // Receiving a list with no characters still counts as receiving it, so an account with
            // no characters yields an open session with an empty list instead of this timeout.
            if (!receivedList && charList.isEmpty()) {
                error(
                    "timed out waiting for character list from $connectHost:${server.port}. " +
                        "packets seen=$seenPackets",
                )
            }

            // State 0 means no pincode is needed
            if (pincode?.state == 0) pincode = null

            // The echoed id, not the one passed in, becomes the session's account id; the two are
            // equal at this point.
            return Session(
                accountId = echo,
                characterList = charList,
                sessionInfo = session,
                charServer = server,
                connectHost = connectHost,
                connection = conn,
                pincode = pincode,
                msgTable = msgTable,
            )
        } catch (e: Throwable) {
            // The socket is closed on every failure path, including errors raised inside the loop,
            // before the exception is rethrown unchanged.
            conn.close()
            throw e
        }
    }

    /** List only; session is closed immediately. */
    fun fetchCharacters(
        server: CharServerInfo,
        session: SessionInfo,
        connectHost: String = server.ip,
    ): CharListResult {
        // `use` closes the session even on return, and `characters` is a copy, so the result does
        // not depend on the closed socket.
        openSession(server, session, connectHost).use { sess ->
            return CharListResult(sess.accountId, sess.characters)
        }
    }

    /** Open char-server session. Caller must [close]. */
    class Session internal constructor(
        val accountId: Long,
        characterList: MutableList<CharacterInfo>,
        val sessionInfo: SessionInfo,
        val charServer: CharServerInfo,
        val connectHost: String,
        private val connection: RoConnection,
        @Volatile var pincode: PincodeChallenge?,
        private val msgTable: List<String> = emptyList(),
    ) : AutoCloseable {
        /**
         * This mutable list is shared state that create, delete-reserve, cancel and confirm all
         * update in place. Callers only ever receive copies of it.
         */
        private val characterList = characterList
        /**
         * Makes `close` idempotent and safe to call from several threads; after it is set,
         * `checkOpen` rejects every request.
         */
        private val closed = AtomicBoolean(false)

        /**
         * Both the local flag and the socket state must say open; a socket dropped by the server
         * also counts as closed.
         */
        val isOpen: Boolean get() = !closed.get() && connection.isConnected

        /**
         * Returns a snapshot, so later updates inside the session do not change lists already
         * handed out.
         */
        val characters: List<CharacterInfo> get() = characterList.toList()

        /**
         * Answers the pending pincode challenge and returns normally only when the server accepts
         * it or no input is needed. Every other outcome throws.
         */
        fun ensurePincode(pin: String) {
            checkOpen()
            // With no pending challenge, this is a no-op.
            val p = pincode ?: return
            if (!p.needsInput) {
                pincode = null
                return
            }
            // The PIN must be exactly four ASCII digits before it is encrypted with the challenge
            // seed.
            require(pin.length == 4 && pin.all { it in '0'..'9' }) { "Enter a 4-digit pincode" }
            val encrypted = PincodeCrypt.encrypt(p.seed, pin)
            // The challenge decides which request is sent: `0x08ba` when `isCreate` is true,
            // otherwise `0x08b8`.
            val packetId = if (p.isCreate) 0x08ba else 0x08b8
            connection.write(buildPincodePacket(packetId, accountId, encrypted))

            // The result must arrive within 15 s, not counting a read that is already in progress.
            val deadline = System.currentTimeMillis() + PIN_WAIT_MS
            while (System.currentTimeMillis() < deadline) {
                val idBytes = try {
                    connection.readFully(2)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                // The id is parsed once here for the `when`, and again in the `else` branch to
                // pass it to `skipUnknown`.
                when (PacketBuffer.wrap(idBytes).readU16()) {
                    0x006c -> error(
                        "char-server rejected auth (0x006c flag=${connection.readFully(1)[0].toInt() and 0xff})",
                    )
                    0x08bb -> connection.readFully(6)
                    0x08bf -> connection.readFully(6)
                    0x08b9 -> {
                        val tail = connection.readFully(10)
                        val b = PacketBuffer.wrap(idBytes + tail)
                        b.skip(2)
                        val seed = b.readU32()
                        b.skip(4)
                        val state = b.readU16()
                        // The new challenge is stored before any error is thrown, so a retry uses
                        // the fresh seed the server just sent.
                        val next = PincodeChallenge(seed, state)
                        pincode = next
                        when (state) {
                            // State 0 means accepted. States 5 and 8 throw fixed messages, and any
                            // other state throws only if the new challenge still needs input.
                            0 -> { pincode = null; return }
                            5 -> error("Pincode restricted / blacklisted")
                            8 -> error("Incorrect pincode")
                            else -> {
                                // If another state still needs input, the caller must call again
                                // with the new seed. Otherwise the method returns with that
                                // challenge left in `pincode`.
                                if (next.needsInput) error("Pincode still required (state=$state). Try again.")
                                return
                            }
                        }
                    }
                    // In this packet, any nonzero state is a failure. On success the challenge is
                    // cleared.
                    0x0ae9 -> {
                        val tail = connection.readFully(11)
                        val b = PacketBuffer.wrap(idBytes + tail)
                        b.skip(2)
                        val seed = b.readU32()
                        b.skip(4)
                        val state = b.readU16()
                        val next = PincodeChallenge(seed, state)
                        pincode = next
                        // Because `pincode` was updated first, a failure here still leaves the
                        // server's latest challenge in place.
                        if (state != 0) error("Pincode rejected (state=$state)")
                        pincode = null
                        return
                    }
                    else -> skipUnknown(connection, PacketBuffer.wrap(idBytes).readU16())
                }
            }
            error("timed out waiting for pincode result")
        }

        /** Select character → map-server address (0x0071). */
        fun selectCharacter(slot: Int): ZoneServerInfo {
            // Selection is refused locally while a pincode still needs input; call `ensurePincode`
            // first.
            checkOpen()
            val p = pincode
            if (p != null && p.needsInput) error("Enter pincode before selecting a character")
            // The request is 3 bytes: id `0x0066` followed by a one-byte slot.
            val buf = PacketBuffer.allocate(3)
            buf.writeU16(0x0066)
            buf.writeU8(slot)
            connection.write(buf.asByteArray())

            // Waits up to 20 s for either zone-notify form. Error packets and a fresh pincode
            // challenge end the wait early by throwing.
            val deadline = System.currentTimeMillis() + SELECT_WAIT_MS
            while (System.currentTimeMillis() < deadline) {
                val idBytes = try {
                    connection.readFully(2)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                val id = PacketBuffer.wrap(idBytes).readU16()
                when (id) {
                    0x0071 -> {
                        // The 26 remaining bytes complete the 28-byte layout that
                        // `parseZoneNotify` reads.
                        val rest = connection.readFully(26)
                        return parseZoneNotify(idBytes + rest)
                    }
                    // This 156-byte packet is parsed only through its first 28 bytes, by
                    // `parseZoneNotifyLegacy`.
                    0x0ac5 -> {
                        val rest = connection.readFully(154)
                        return parseZoneNotifyLegacy(idBytes + rest)
                    }
                    // Stores the challenge and then throws, so the caller can answer it with
                    // `ensurePincode` and retry the selection.
                    0x08b9 -> {
                        val tail = connection.readFully(10)
                        val b = PacketBuffer.wrap(idBytes + tail)
                        b.skip(2)
                        val seed = b.readU32()
                        b.skip(4)
                        val state = b.readU16()
                        pincode = PincodeChallenge(seed, state)
                        error("Pincode required before character select")
                    }
                    0x006c -> error(
                        "Character select rejected (0x006c flag=${connection.readFully(1)[0].toInt() and 0xff}). " +
                            "Pincode may be required, or slot is empty.",
                    )
                    // The flag byte is turned into text through the message table.
                    0x0081 -> {
                        val flag = connection.readFully(1)[0].toInt() and 0xff
                        error(MsgStringTable.notifyBanMessage(flag, msgTable))
                    }
                    // The 22-byte body is consumed before the error so the socket stays aligned
                    // for a later request.
                    0x0840 -> {
                        connection.readFully(22)
                        error("Map server unavailable (0x0840). Try again later.")
                    }
                    else -> skipUnknown(connection, id)
                }
            }
            error("timed out waiting for map-server notify (0x0071)")
        }

        /** Create a character (0x0a39) and return it. */
        fun createCharacter(
            name: String,
            slot: Int,
            hairStyle: Int,
            hairColor: Int,
            jobId: Int = 0,
            sex: Int,
        ): CharacterInfo {
            checkOpen()
            val p = pincode
            if (p != null && p.needsInput) error("Enter pincode before creating a character")
            // Surrounding whitespace is removed before the checks, so the name sent is the trimmed
            // one. Its length is counted in characters.
            val trimmed = name.trim()
            require(trimmed.isNotEmpty()) { "Enter a character name" }
            // The name goes into a fixed 24-byte field, so at most 23 characters are accepted.
            require(trimmed.length < 24) { "Name too long (max 23)" }
            require(slot in 0 until 12) { "Invalid slot $slot" }
            // The 36 bytes are laid out as id 2 + name 24 + slot 1 + hair color 2 + hair style 2 +
            // job 4 + sex 1.
            val buf = PacketBuffer.allocate(36)
            buf.writeU16(0x0a39)
            buf.writeFixedString(trimmed, 24)
            buf.writeU8(slot)
            // Out-of-range values are clamped rather than rejected. For example, hair color 12 is
            // sent as 8, hair style 0 as 1, and sex 5 as 1.
            buf.writeU16(hairColor.coerceIn(0, 8))
            buf.writeU16(hairStyle.coerceAtLeast(1))
            buf.writeI32(jobId)
            buf.writeU8(sex.coerceIn(0, 1))
            connection.write(buf.asByteArray())

            val deadline = System.currentTimeMillis() + CREATE_WAIT_MS
            while (System.currentTimeMillis() < deadline) {
                val idBytes = try {
                    connection.readFully(2)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                when (PacketBuffer.wrap(idBytes).readU16()) {
                    0x006c -> error(
                        "Character create rejected (0x006c flag=${connection.readFully(1)[0].toInt() and 0xff})",
                    )
                    // This 149-byte packet is the id plus one 147-byte character block.
                    0x006d -> {
                        val blob = connection.readFully(147)
                        val info = parseOneChar(PacketBuffer.wrap(blob))
                        // Any character already in the same slot is replaced, so the list holds at
                        // most one entry per slot.
                        characterList.removeAll { it.slot == info.slot }
                        characterList.add(info)
                        // Re-sorting by slot keeps the list in slot order after the new entry is
                        // appended at the end.
                        if (characterList.size > 1) {
                            characterList.sortBy { it.slot }
                        }
                        return info
                    }
                    0x006e -> {
                        val code = connection.readFully(1)[0].toInt() and 0xff
                        error(createRefuseMessage(code, msgTable))
                    }
                    0x08b9 -> {
                        val tail = connection.readFully(10)
                        val b = PacketBuffer.wrap(idBytes + tail)
                        b.skip(2)
                        val seed = b.readU32()
                        b.skip(4)
                        val state = b.readU16()
                        pincode = PincodeChallenge(seed, state)
                        error("Pincode required before character create")
                    }
                    else -> skipUnknown(connection, PacketBuffer.wrap(idBytes).readU16())
                }
            }
            error("timed out waiting for character create result")
        }

        /** Reserve character deletion; returns the updated character list. */
        fun reserveDelete(charId: Long): List<CharacterInfo> {
            checkOpen()
            // The request bytes are built by `CharDeletePackets`, and only its `0x0828` answer
            // ends the wait successfully.
            connection.write(CharDeletePackets.buildReserve(charId))
            val deadline = System.currentTimeMillis() + DELETE_WAIT_MS
            while (System.currentTimeMillis() < deadline) {
                val idBytes = try {
                    connection.readFully(2)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                when (PacketBuffer.wrap(idBytes).readU16()) {
                    0x006c -> error(
                        "Delete reserve rejected (0x006c flag=${connection.readFully(1)[0].toInt() and 0xff})",
                    )
                    // The 14-byte answer leaves a 12-byte body. A result of 1 is success, and any
                    // other value throws with a message chosen by `CharDeletePackets`.
                    0x0828 -> {
                        val body = connection.readFully(12)
                        val ack = CharDeletePackets.parseReserveAck(body)
                        if (ack.result != 1) {
                            error(CharDeletePackets.reserveResultMessage(ack.result))
                        }
                        val deleteDate = CharDeletePackets.resolveDeleteDate(ack.dateField)
                        // Only the entry whose id matches the acknowledged one is updated. If none
                        // matches, the list is returned unchanged.
                        val index = characterList.indexOfFirst { it.charId == ack.charId }
                        if (index >= 0) {
                            characterList[index] = characterList[index].copy(deleteDate = deleteDate)
                        }
                        // Returns a fresh copy of the list after the update.
                        return characters
                    }
                    else -> skipUnknown(connection, PacketBuffer.wrap(idBytes).readU16())
                }
            }
            error("timed out waiting for delete reserve result")
        }

        /** Cancel a pending deletion. */
        fun cancelDelete(charId: Long): List<CharacterInfo> {
            checkOpen()
            connection.write(CharDeletePackets.buildCancel(charId))
            val deadline = System.currentTimeMillis() + DELETE_WAIT_MS
            while (System.currentTimeMillis() < deadline) {
                val idBytes = try {
                    connection.readFully(2)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                when (PacketBuffer.wrap(idBytes).readU16()) {
                    0x006c -> error(
                        "Delete cancel rejected (0x006c flag=${connection.readFully(1)[0].toInt() and 0xff})",
                    )
                    // The 10-byte answer leaves an 8-byte body. On success, the matching entry's
                    // `deleteDate` is reset to 0.
                    0x082c -> {
                        val body = connection.readFully(8)
                        val ack = CharDeletePackets.parseCancelAck(body)
                        if (ack.result != 1) {
                            error(CharDeletePackets.cancelResultMessage(ack.result))
                        }
                        val index = characterList.indexOfFirst { it.charId == ack.charId }
                        if (index >= 0) {
                            characterList[index] = characterList[index].copy(deleteDate = 0L)
                        }
                        return characters
                    }
                    else -> skipUnknown(connection, PacketBuffer.wrap(idBytes).readU16())
                }
            }
            error("timed out waiting for delete cancel result")
        }

        /** Confirm deletion with e-mail, then wait for the success/fail packet. */
        fun confirmDeleteWithEmail(charId: Long, email: String): List<CharacterInfo> {
            checkOpen()
            connection.write(CharDeletePackets.buildConfirmEmail(charId, email))
            val deadline = System.currentTimeMillis() + DELETE_WAIT_MS
            while (System.currentTimeMillis() < deadline) {
                val idBytes = try {
                    connection.readFully(2)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                when (PacketBuffer.wrap(idBytes).readU16()) {
                    0x006c -> error(
                        "Delete rejected (0x006c flag=${connection.readFully(1)[0].toInt() and 0xff})",
                    )
                    // This packet is only its 2-byte id. The entry removed is the requested
                    // `charId`, since the packet carries no id.
                    0x006f -> {
                        characterList.removeAll { it.charId == charId }
                        return characters
                    }
                    // The single flag byte is consumed and ignored. Index 302 of the message table
                    // is used if present, otherwise the built-in English text.
                    0x0070 -> {
                        connection.readFully(1)
                        error(
                            MsgStringTable.get(msgTable, 302,
                                "Character Deletion has failed because you have entered an incorrect e-mail address."),
                        )
                    }
                    else -> skipUnknown(connection, PacketBuffer.wrap(idBytes).readU16())
                }
            }
            error("timed out waiting for delete confirm result")
        }

        /**
         * Only the first call closes the socket. Later calls and concurrent callers do nothing.
         */
        override fun close() {
            if (closed.compareAndSet(false, true)) {
                connection.close()
            }
        }

        /**
         * Every request method calls this first, so a closed session throws
         * `IllegalStateException` before anything is written.
         */
        private fun checkOpen() {
            check(isOpen) { "char session is closed" }
        }
    }

    /**
     * All lengths below count the 2-byte packet id. Wait times are in milliseconds.
     */
    companion object {
        private const val CHAR_READ_TIMEOUT_MS = 5_000
        private const val CHAR_WAIT_MS = 20_000
        private const val PIN_WAIT_MS = 15_000
        private const val SELECT_WAIT_MS = 20_000
        private const val CREATE_WAIT_MS = 20_000
        private const val DELETE_WAIT_MS = 15_000

        /** After char list arrives, wait briefly for optional unsolicited pincode (0x08b9/0x0ae9). */
        private const val PINCODE_GRACE_MS = 3_000

        // Refuse code -> msgstring index
        private val CREATE_REFUSE_MSG = mapOf(
            0 to 10,
            1 to 11,
            2 to 14,
            0xFF to 11,
        )

        /**
         * Turns a refuse code into text: the mapped message-table entry if the table is long
         * enough, otherwise built-in text. For example, code 2 maps to index 14, so a 10-entry
         * table falls back to "invalid symbols". Code 3 has no mapping and always uses the
         * fallback.
         */
        private fun createRefuseMessage(code: Int, msgTable: List<String> = emptyList()): String {
            CREATE_REFUSE_MSG[code]?.let { idx ->
                if (idx < msgTable.size) return msgTable[idx]
            }
            // Codes missing from both the table map and this `when` report their numeric code.
            return when (code) {
                0 -> "Character name already exists"
                1 -> "Character creation denied (underaged / denied)"
                2 -> "Character name has invalid symbols"
                3 -> "Invalid character slot"
                0xFF -> "Character creation denied"
                else -> "Character creation failed (code=$code)"
            }
        }

        // Parses one fixed 147-byte character block
        private fun parseOneChar(buf: PacketBuffer): CharacterInfo {
            // The block is read in a fixed order, and unnamed fields are skipped by width. Adding
            // or removing a read changes every later offset.
            val start = buf.position
            val charId = buf.readU32()
            buf.skip(4)
            val baseExp = buf.readU32()
            buf.skip(4)
            val zeny = buf.readI32()
            buf.skip(4)
            buf.skip(4)
            val guildId = buf.readI32()
            buf.skip(4)
            buf.skip(4)
            buf.skip(2)
            val jobExp = buf.readU32()
            val nextJobExp = buf.readU32()
            val jobId = buf.readU16()
            val baseLevel = buf.readU16()
            buf.skip(2)
            val str = buf.readU16()
            val agi = buf.readU16()
            buf.skip(2)
            val vit = buf.readU16()
            val intStat = buf.readU16()
            buf.skip(2)
            val weapon = buf.readU16()
            val shield = buf.readU16()
            val headTop = buf.readU16()
            val headBottom = buf.readU16()
            val headMid = buf.readU16()
            val statusPoints = buf.readU16()
            val name = buf.readFixedString(24)
            val slot = buf.readU8()
            val sex = buf.readU8()
            val karma = buf.readU8()
            val manner = buf.readU8()
            val attendance = buf.readU8()
            val showEquip = buf.readU8()
            val hairStyle = buf.readU16()
            buf.skip(2)
            val mapName = buf.readFixedString(16)
            val deleteDate = buf.readU32()
            // Negative values are clamped to 0.
            val rebuildZeny = buf.readI32().coerceAtLeast(0)
            buf.skip(4)
            buf.skip(4)
            val rename = buf.readU8()

            // This guards against a change to the field list that would make the read size differ
            // from the 147-byte stride the list parsers depend on.
            val consumed = buf.position - start
            require(consumed == 147) { "char block size mismatch: read $consumed, expected 147" }

            // The arguments are positional and must follow the parameter order of `CharacterInfo`.
            // Swapping two fields of the same type would still compile.
            return CharacterInfo(
                charId,
                name,
                hairStyle,
                intStat,
                zeny,
                str,
                agi,
                headMid,
                statusPoints,
                weapon,
                headTop,
                headBottom,
                rebuildZeny,
                vit,
                shield,
                baseExp,
                jobExp,
                nextJobExp,
                jobId,
                baseLevel,
                slot,
                sex,
                karma,
                manner,
                attendance,
                showEquip,
                mapName,
                rename,
                guildId,
                deleteDate,
            )
        }

        /**
         * Exposes the private block parser to tests in this module without widening its
         * visibility.
         */
        internal fun parseOneCharForTest(buf: PacketBuffer) = parseOneChar(buf)

        /**
         * Builds the 17-byte enter packet: id 2 + account 4 + login id 4 + login id 4 + zero 2 +
         * sex 1.
         */
        fun buildEnterPacket(session: SessionInfo): ByteArray {
            val buf = PacketBuffer.allocate(17)
            buf.writeU16(0x0065)
            buf.writeU32(session.accountId)
            buf.writeI32(session.loginId1)
            buf.writeU32(session.loginId2)
            buf.writeU16(0)
            buf.writeU8(session.sex)
            return buf.asByteArray()
        }

        /**
         * Builds a 10-byte packet: id, account id, and the encrypted PIN in a fixed 4-byte string
         * field.
         */
        fun buildPincodePacket(packetId: Int, accountId: Long, encryptedPin: String): ByteArray {
            val buf = PacketBuffer.allocate(2 + 4 + 4)
            buf.writeU16(packetId)
            buf.writeU32(accountId)
            buf.writeFixedString(encryptedPin, 4)
            return buf.asByteArray()
        }

        /**
         * Reads the 28-byte layout: id 2 + char id 4 + map name 16 + IPv4 4 + port 2. Bytes after
         * offset 28 are ignored.
         */
        fun parseZoneNotify(packet: ByteArray): ZoneServerInfo {
            val buf = PacketBuffer.wrap(packet)
            buf.skip(2) // 0x0071
            val charId = buf.readU32()
            val mapName = buf.readFixedString(16)
            val ip = buf.readU32()
            val port = buf.readU16()
            return ZoneServerInfo(charId, mapName, ipFromWire(ip), port)
        }

        // Only the leading 28 bytes share the 0x0071 layout
        private fun parseZoneNotifyLegacy(packet: ByteArray): ZoneServerInfo {
            // `copyOf(28)` truncates the packet so the shorter parser can be reused.
            return parseZoneNotify(packet.copyOf(28))
        }

        fun ipFromWire(ip: Long): String {
            val bytes = byteArrayOf(
                (ip and 0xFF).toByte(),
                ((ip shr 8) and 0xFF).toByte(),
                ((ip shr 16) and 0xFF).toByte(),
                ((ip shr 24) and 0xFF).toByte(),
            )
            return InetAddress.getByAddress(bytes).hostAddress ?: "0.0.0.0"
        }

        /**
         * The declared total includes the 4 bytes of id and length. For example, a total of 298
         * reads 294 more bytes, and a total of 4 reads an empty body.
         */
        private fun readVarPacket(conn: RoConnection, idBytes: ByteArray): ByteArray {
            val lenBytes = conn.readFully(2)
            val total = PacketBuffer.wrap(lenBytes).readU16()
            require(total >= 4) { "invalid var packet len=$total" }
            val body = if (total > 4) conn.readFully(total - 4) else ByteArray(0)
            // Putting the id and length back in front lets parsers use offsets counted from the
            // start of the packet.
            return idBytes + lenBytes + body
        }

        /**
         * Consumes one packet whose id has already been read, so the wait loops can ignore packets
         * they do not expect.
         */
        private fun skipUnknown(conn: RoConnection, id: Int) {
            // A fixed size in the table wins over reading a length field. Packets missing from the
            // table are assumed to be variable-length.
            val fixed = FIXED_LEN[id]
            if (fixed != null) {
                if (fixed > 2) conn.readFully(fixed - 2)
                return
            }
            val lenBytes = conn.readFully(2)
            val total = PacketBuffer.wrap(lenBytes).readU16()
            // Totals outside 4..8192 throw, instead of reading or skipping an unreasonable amount.
            if (total !in 4..0x2000) {
                error("unknown char packet 0x${id.toString(16)} implausible len=$total")
            }
            if (total > 4) conn.readFully(total - 4)
        }

        /**
         * Total sizes, including the 2-byte id, of the fixed-length packets this client may need
         * to skip.
         */
        private val FIXED_LEN = mapOf(
            0x006c to 3,
            0x006d to 149,
            0x006e to 3,
            0x006f to 2,
            0x0070 to 3,
            0x0081 to 3,
            0x0828 to 14,
            0x082c to 10,
            0x082d to 29,
            0x08b9 to 12,
            0x08bb to 8,
            0x08bf to 8,
            0x0ae9 to 13,
        )

        /**
         * For example, a declared length of 321 minus the 27-byte header leaves 294 bytes, which
         * is two character blocks.
         */
        private fun parseCharList(packet: ByteArray): List<CharacterInfo> {
            val buf = PacketBuffer.wrap(packet)
            buf.skip(2) // packet id
            val packetLen = buf.readU16()
            // Skips the 3 + 20 header bytes that follow id and length. Together with those 4
            // bytes, they make up the 27-byte header.
            buf.skip(3)
            buf.skip(20)
            // 27-byte header precedes the character blocks
            val bodyLen = packetLen - 27
            // A declared length below the header size throws `IllegalStateException` here, rather
            // than passing a negative length on.
            check(bodyLen >= 0) { "char list len=$packetLen smaller than header" }
            return parseCharBlocks(buf, bodyLen)
        }

        /**
         * The body arrives already stripped of id and length, so its whole size is block data.
         */
        private fun parsePagedChars(body: ByteArray): List<CharacterInfo> {
            val buf = PacketBuffer.wrap(body)
            return parseCharBlocks(buf, body.size)
        }

        /**
         * Splits the body into 147-byte blocks read one after another from the buffer's current
         * position, and logs each character.
         */
        private fun parseCharBlocks(buf: PacketBuffer, bodyLen: Int): List<CharacterInfo> {
            // An empty body yields an empty list without touching the buffer.
            if (bodyLen == 0) return emptyList()
            // A partial trailing block is rejected up front, so `parseOneChar` never reads past
            // the body.
            require(bodyLen % 147 == 0) { "char body length $bodyLen is not a multiple of block size 147" }
            val count = bodyLen / 147
            return List(count) { parseOneChar(buf) }.also { chars ->
                chars.forEach { c ->
                    Log.i(
                        "CharClient",
                        "char slot=${c.slot} id=${c.charId} '${c.name}' job=${c.jobId} lv=${c.baseLevel} " +
                            "weapon=${c.weapon} shield=${c.shield} headTop=${c.headTop} " +
                            "headMid=${c.headMid} headBottom=${c.headBottom}",
                    )
                }
            }
        }
    }
}
