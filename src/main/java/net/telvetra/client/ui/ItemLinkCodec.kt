package net.telvetra.client.ui

/**
 * Decodes the item payload carried inside an item link tag (`<ITEM>`, `<ITEML>`, `<ITEMLINK>`)
 * when the tag has no `<INFO>` part.
 *
 * The payload is a run of [RoBase62] fields separated by any characters outside the base-62
 * alphabet: item id, then refine level, then up to four card ids. Missing fields are 0. A
 * payload of decimal digits only is a plain item id, not an encoded one, and is left to the
 * caller.
 */
object ItemLinkCodec {

    private val SEPARATORS = Regex("[^0-9a-zA-Z]+")
    private const val MAX_CARDS = 4

    /** A decoded item link. */
    class Parsed(val itemId: Int, val refine: Int, val cards: IntArray)

    /**
     * Parses [inner], the text between the opening and closing [tag]. Returns null when it is
     * not an encoded payload or names no item.
     */
    fun parseEncoded(inner: String, tag: String): Parsed? {
        val text = inner.trim()
        if (text.isEmpty() || text.all { it.isDigit() }) return null
        if (!tag.startsWith("ITEM", ignoreCase = true)) return null
        val fields = text.split(SEPARATORS).filter { it.isNotEmpty() }
        if (fields.isEmpty() || fields.size > 2 + MAX_CARDS) return null
        val itemId = RoBase62.decode(fields[0])
        if (itemId <= 0) return null
        val refine = fields.getOrNull(1)?.let { RoBase62.decode(it) } ?: 0
        val cards = IntArray(MAX_CARDS) { i -> fields.getOrNull(2 + i)?.let { RoBase62.decode(it) } ?: 0 }
        return Parsed(itemId, refine, cards)
    }
}
