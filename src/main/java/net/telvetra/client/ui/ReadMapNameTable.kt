package net.telvetra.client.ui

import net.telvetra.client.data.ClientInfoParser
import net.telvetra.client.data.MapNameTable

/**
 * Read mapnametable.txt through the data store and parse it; empty when the file is missing or unreadable.
 */
private suspend fun Ep5CharSelectV3Panel.readMapNameTable(): Map<String, String> {
    val file = dataStore.ensureFile("mapnametable.txt") ?: return emptyMap()
    // A failed read falls back to an empty table instead of throwing, like a missing file.
    val bytes = runCatching { file.readBytes() }.getOrNull() ?: return emptyMap()
    return MapNameTable.parse(ClientInfoParser.decodeXmlBytes(bytes))
}
