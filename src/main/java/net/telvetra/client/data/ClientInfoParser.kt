package net.telvetra.client.data

import net.telvetra.client.ServerType
import net.telvetra.client.world.RoReader
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/** Client connection entries (one per service) and the text decoding of the client's own data files. */
object ClientInfoParser {

    /** One service the client can connect to. */
    data class Connection(
        val display: String,
        val address: String,
        val port: Int,
        val version: Int?,
        val langtype: Int?,
        val packetVer: Int?,
        val isGepard: Boolean?,
        val serverType: ServerType?,
        val loadingImages: List<String>,
        val registrationWeb: String?,
    ) {
        /** [display] without its `^RRGGBB` colour codes. */
        val plainLabel: String
            get() = display.replace(COLOR_CODE, "").trim()
    }

    private val COLOR_CODE = Regex("\\^[0-9a-fA-F]{6}")

    /**
     * Decodes text bytes: UTF-8 when they are valid UTF-8 (a BOM is dropped), otherwise CP949, the
     * encoding of the original client's files.
     */
    fun decodeXmlBytes(bytes: ByteArray): String {
        val start = if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() &&
            bytes[2] == 0xBF.toByte()
        ) 3 else 0
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            decoder.decode(ByteBuffer.wrap(bytes, start, bytes.size - start)).toString()
        } catch (_: CharacterCodingException) {
            String(bytes, RoReader.CP949)
        }
    }
}
