/*
 * Maps protocol packet ids to their lengths, where -1 marks a variable-length packet and 0 is
 * returned for an id not in the table.
 */
package net.telvetra.client.net

/**
 * Packet lengths by packet id.
 *
 * -1 means variable length, 0 means unregistered.
 */
object PacketLengths20260219 {
    /**
     * Several ids share a length, e.g. 0x6D and 0xB6F both map to 177, so a length alone does not
     * identify a packet.
     */
    private val FIXED = mapOf(
        0x64 to 55,
        0x65 to 17,
        0x66 to 3,
        0x6A to 23,
        0x6C to 3,
        0x81 to 3,
        0x83E to 26,
        0xAC4 to -1,
        0xAC5 to 156,
        0x71 to 28,
        0x6B to -1,
        0x99D to -1,
        0xB72 to -1,
        0xB6F to 177,
        0x6D to 177,
        0x82D to 29,
        0x8B9 to 12,
        0x9A0 to 6,
        0x283 to 6,
        0x2EB to 13,
        0xA18 to 14,
        0x73 to 11,
        0x436 to 23,
        0x35F to 5,
        0x360 to 6,
        0x361 to 5,
        0x362 to 6,
        0x363 to 6,
        0x437 to 7,
        0x368 to 6,
        0x438 to 10,
        0x366 to 10,
        0x87 to 12,
        0x88 to 10,
        0x80 to 7,
        0x7F to 6,
        0x139 to 16,
        0xB0 to 8,
        0xB1 to 8,
        0x141 to 14,
        0x1D7 to 15,
        0xACB to 12,
        0xACC to 18,
        0x19B to 10,
        0x9FF to -1,
        0x9FE to -1,
        0x9FD to -1,
        0xA30 to 106,
        0xADF to -1,
        0x8A to 29,
        0x2E1 to 33,
        0x8C8 to 34,
        0xB08 to -1,
        0xB0B to 4,
        0xB09 to -1,
        0xB39 to -1,
        0xB0A to -1,
        0xB18 to 4,
        0xB15 to 7,
        0xB17 to 3,
        0xB41 to -1,
        0xADD to 24,
        0xADE to 6,
        0x9E7 to 3,
        0xA23 to -1,
        0xA24 to 66,
        0xB20 to 271,
        0xB1B to 2,
        0xA9B to -1,
        0xA9A to 10,
        0xA98 to 10,
    )

    /**
     * Falls back to 0 only when the id is absent: lengthOf(0x64) is 55, lengthOf(0x6B) is -1, and
     * an unlisted id such as 0x1 gives 0.
     */
    fun lengthOf(id: Int): Int = FIXED[id] ?: 0
}
