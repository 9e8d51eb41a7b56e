/*
 * Looks up the local file for map asset mapName.ext, or null; the table-resolved stored name only
 * feeds the debug status and error text.
 */
package net.telvetra.client

import java.io.File

import net.telvetra.client.data.ResNameTable

internal fun MainActivity.resolveMapFile(mapName: String, ext: String, debug: Boolean): File? {
  val table = loadResNames()
  val logical = "$mapName.$ext"
  val actual = ResNameTable.resolve(table, logical)
  if (debug) setMapLoadStatus("GET ${dataStore.toUrl(actual)}")
  val file = resolveData(logical)
  // With debug set, a missing file throws IllegalStateException instead of returning null.
  if (debug && file == null) {
    error(buildString {
      appendLine("missing $logical → $actual")
      appendLine(dataStore.toUrl(actual))
      appendLine(dataStore.lastError)
      append("On phone: adb reverse tcp:80 tcp:80")
    })
  }
  return file
}
