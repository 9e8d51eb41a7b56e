package net.telvetra.client.net

/** The map-server session. */
class MapClient {
    /** A cell and facing as packed in 3 bytes (10-bit x, 10-bit y, 4-bit direction). */
    data class PosDir(val x: Int, val y: Int, val dir: Int)

    companion object {
        /** Unpacks a 3-byte PosDir: x = 10 bits, y = 10 bits, dir = the low nibble of byte 2. */
        fun unpackPosDir(b0: Int, b1: Int, b2: Int): PosDir = PosDir(
            x = (b0 shl 2) or (b1 shr 6),
            y = ((b1 and 0x3F) shl 4) or (b2 shr 4),
            dir = b2 and 0x0F,
        )
    }
}
