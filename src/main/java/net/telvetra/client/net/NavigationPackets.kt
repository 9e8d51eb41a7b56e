package net.telvetra.client.net

/** Server-driven navigation. The server pushes a "navigate to" target (a destination map plus a
 * position or mob target), which is parsed here. */
object NavigationPackets {

    // ZC_NAVIGATION_ACTIVE — type:uint8, flag:uint8, hideWindow:uint8, mapName:FSTR<16>, pos:{x,y:uint16}, mobId:uint16.
    const val ZC_NAVIGATION_ACTIVE = 0x08e2
    const val MAP_NAME_LEN = 16

    // Type codes the server may emit.
    const val TYPE_COORDS = 0
    const val TYPE_MAP_ONLY = 1
    const val TYPE_MOB = 3

    data class NavigateTo(
        val type: Int,
        val flag: Int,
        val hideWindow: Boolean,
        val map: String,
        val x: Int,
        val y: Int,
        val mobId: Int,
    )

    /** Decode `ZC_NAVIGATION_ACTIVE` (0x08e2). Layout:
     *   0–1  packet id
     *   2    type (uint8) — 0 = coords-on-map, 1 = map-only, 3 = mob-target.
     *   3    flag (uint8) — kept raw.
     *   4    hideWindow (uint8)
     *   5–20  map (FSTR, max 16 bytes, null-padded)
     *   21–22 x (uint16)
     *   23–24 y (uint16)
     *   25–26 mobId (uint16)
     *
     * Returns null when the map name is empty. */
    fun parseNavigateTo(packet: ByteArray): NavigateTo? {
        /**
         * 27 bytes is the 2-byte id, three single bytes, the 16-byte map name and three 2-byte
         * fields.
         */
        if (packet.size < 27) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        /**
         * The type is not checked against the TYPE_ constants, so any other value passes through
         * to the caller.
         */
        val type = buf.readU8()
        val flag = buf.readU8()
        val hideWindow = buf.readU8() != 0
        /**
         * trim() makes a name of only whitespace count as empty, so it is rejected below.
         */
        val mapName = buf.readFixedString(MAP_NAME_LEN).trim()
        val x = buf.readU16()
        val y = buf.readU16()
        val mobId = buf.readU16()
        /**
         * An empty name rejects every type, including mob targets that carry a mobId.
         */
        if (mapName.isEmpty()) return null
        return NavigateTo(type, flag, hideWindow, mapName, x, y, mobId)
    }
}
