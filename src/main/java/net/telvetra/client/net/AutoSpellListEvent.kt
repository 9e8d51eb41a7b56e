package net.telvetra.client.net

/**
 * Decoded `ZC_AUTOSPELLLIST` (packet `0x01cd`); only positive entries are
 * kept as skill ids.
 */
data class AutoSpellListEvent(
    val skillIds: List<Int>,
)
