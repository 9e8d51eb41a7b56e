/*
 * Resolves a map's gnd, gat and rsw files concurrently, returning them in that order, with null
 * for any not found.
 */
package net.telvetra.client

import java.io.File

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun MainActivity.warmMapFilesOnDisk(mapName: String, debug: Boolean): List<File?> =
  coroutineScope {
    listOf("gnd", "gat", "rsw")
      .map { ext -> async { resolveMapFile(mapName, ext, debug) } }
      .awaitAll()
  }
