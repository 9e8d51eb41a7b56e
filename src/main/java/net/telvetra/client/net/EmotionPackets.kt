/*
 * Builds the 3-byte emotion request, a 2-byte id plus a one-byte type, and decodes notifications;
 * parseNotify returns null for packets under 7 bytes or whose leading id is not ZC_EMOTION.
 */
package net.telvetra.client.net

object EmotionPackets {
    const val CZ_REQ_EMOTION = 0x00BF
    const val ZC_EMOTION = 0x00C0

    const val E_MUTE = 34

    data class Notify(
        val aid: Long,
        val type: Int,
    )

    fun buildRequest(type: Int): ByteArray =
        PacketBuffer.allocate(3).apply {
            writeU16(CZ_REQ_EMOTION)
            writeU8(type)
        }.array()

    fun parseNotify(packet: ByteArray): Notify? {
        if (packet.size < 7) return null
        val reader = PacketBuffer.wrap(packet)
        if (reader.readU16() != ZC_EMOTION) return null
        val aid = reader.readU32()
        val type = reader.readU8()
        return Notify(aid = aid, type = type)
    }
}
