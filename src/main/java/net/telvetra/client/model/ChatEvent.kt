/*
 * One chat line: text, type bits, an optional ARGB color and an optional suggestNick.
 */
package net.telvetra.client.model

data class ChatEvent(
    val text: String,
    val type: Int,
    val colorArgb: Int? = null,
    val suggestNick: String? = null
) {
    /**
     * Each type is one distinct bit, from SELF at 1 up to CHANNEL at 1024, so several can be OR-ed
     * into type.
     */
    companion object {
        const val SELF = 0x01 shl 0
        const val PUBLIC = 0x01 shl 1
        const val PRIVATE = 0x01 shl 2
        const val PARTY = 0x01 shl 3
        const val GUILD = 0x01 shl 4
        const val ANNOUNCE = 0x01 shl 5
        const val ERROR = 0x01 shl 6
        const val INFO = 0x01 shl 7
        const val BLUE = 0x01 shl 8
        const val ADMIN = 0x01 shl 9
        const val CHANNEL = 0x01 shl 10
    }
}
