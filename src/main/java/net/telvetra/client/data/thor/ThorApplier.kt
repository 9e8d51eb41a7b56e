/*
 * Applies a parsed THOR archive to four directory roots (data, System, BGM and files). Each entry
 * is deleted, written, or, in merge mode, unpacked as a nested GRF whose inner files are written
 * one by one. ThorPaths.resolve maps an entry path to a Target holding a root and a relative POSIX
 * path. fileFor turns that Target into a File under the matching root, and targets on the Skip
 * root are dropped before fileFor is reached. apply counts writes and removals and records whether
 * three configuration files were touched.
 */
package net.telvetra.client.data.thor

import java.io.File
import java.util.HashSet
import net.telvetra.client.data.grf.GrfArchive

/**
 * Applies parsed THOR entries to on-disk data / System / BGM / files roots.
 * File I/O only — must run off the Android main thread.
 */
class ThorApplier(
    private val dataRoot: File,
    private val systemRoot: File,
    private val bgmRoot: File,
    private val filesRoot: File
) {
    /**
     * Written and removed counts count note calls, so a path written twice counts twice; each
     * touched flag is set once any written or removed path ends with that file name.
     */
    data class Result(
        val writtenCount: Int,
        val removedCount: Int,
        val touchedItemInfo: Boolean,
        val touchedClientInfo: Boolean,
        val touchedQuestId2Display: Boolean
    )

    fun apply(archive: ThorArchive): Result {
        var writtenCount = 0
        var removedCount = 0
        var touchedItemInfo = false
        var touchedClientInfo = false
        var touchedQuestId2Display = false

        /**
         * Matches on the lowercased display path, so "System/ItemInfo.lub" sets touchedItemInfo.
         */
        fun note(path: String, removed: Boolean) {
            val lower = path.lowercase()
            if (lower.endsWith("iteminfo.lub")) touchedItemInfo = true
            if (lower.endsWith("clientinfo.xml")) touchedClientInfo = true
            if (lower.endsWith("questid2display.txt")) touchedQuestId2Display = true
            if (removed) removedCount++ else writtenCount++
        }

        /**
         * Archives that do not merge into a GRF are resolved with ThorPaths' legacy mapping.
         */
        val legacy = !archive.mergeIntoGrf

        for (entry in archive.entries) {
            if (entry.isRemoved) {
                val target = ThorPaths.resolve(entry.relativePath, legacy) ?: continue
                if (target.root == ThorPaths.Root.Skip) continue
                val f = fileFor(target)
                // A removal is counted only when the file existed and the delete succeeded;
                // missing targets are ignored silently.
                if (f.isFile && f.delete()) note(displayPath(target), removed = true)
                continue
            }

            val bytes = archive.readContent(entry)
            // This normalised path is used only for the .grf extension check; resolution still
            // uses the raw entry path.
            val rel = entry.relativePath.lowercase().replace('\\', '/')

            // When merging, nested .grf files are unpacked and their entries written individually.
            if (archive.mergeIntoGrf && (rel.endsWith(".grf") || ThorArchive.looksLikeGrf(bytes))) {
                unpackGrfBytes(bytes) { posixPart, fileBytes ->
                    // Fall back to a data/ prefix when the bare path doesn't resolve.
                    val target = ThorPaths.resolve(posixPart)
                        ?: ThorPaths.resolve("data/$posixPart")
                        ?: return@unpackGrfBytes
                    if (target.root == ThorPaths.Root.Skip) return@unpackGrfBytes
                    writeFile(fileFor(target), fileBytes)
                    note(displayPath(target), removed = false)
                }
                continue
            }

            val target = ThorPaths.resolve(entry.relativePath, legacy) ?: continue
            if (target.root == ThorPaths.Root.Skip) {
                android.util.Log.i(TAG, "skip GRF path in thor: ${entry.relativePath}")
                continue
            }
            writeFile(fileFor(target), bytes)
            note(displayPath(target), removed = false)
        }

        return Result(writtenCount, removedCount, touchedItemInfo, touchedClientInfo, touchedQuestId2Display)
    }

    /**
     * System and BGM paths get a folder prefix; Data, Files and Skip paths are used bare.
     */
    private fun displayPath(target: ThorPaths.Target): String =
        when (target.root) {
            ThorPaths.Root.Data -> target.relativePosix
            ThorPaths.Root.System -> "System/${target.relativePosix}"
            ThorPaths.Root.Bgm -> "BGM/${target.relativePosix}"
            ThorPaths.Root.Files -> target.relativePosix
            ThorPaths.Root.Skip -> target.relativePosix
        }

    private fun fileFor(target: ThorPaths.Target): File =
        when (target.root) {
            ThorPaths.Root.Data -> File(dataRoot, target.relativePosix)
            ThorPaths.Root.System -> File(systemRoot, target.relativePosix)
            ThorPaths.Root.Bgm -> File(bgmRoot, target.relativePosix)
            ThorPaths.Root.Files -> File(filesRoot, target.relativePosix)
            // Never reached from apply, which filters out Skip targets before calling fileFor.
            ThorPaths.Root.Skip -> error("skip root has no file")
        }

    /**
     * Writes to a sibling ".thorpart" file, deletes any existing destination, then renames; if the
     * rename fails, the bytes are copied over and the temp file is removed.
     */
    private fun writeFile(dest: File, bytes: ByteArray) {
        dest.parentFile?.mkdirs()
        val tmp = File(dest.parentFile, "${dest.name}.thorpart")
        tmp.outputStream().use { it.write(bytes) }
        if (dest.exists()) dest.delete()
        if (!tmp.renameTo(dest)) {
            tmp.copyTo(dest, overwrite = true)
            tmp.delete()
        }
    }

    /**
     * Unpacks a GRF from raw bytes via a temp file. Each entry is reported once
     * (case-insensitive) as a POSIX path with any leading data/ stripped.
     */
    private fun unpackGrfBytes(
        bytes: ByteArray,
        onFile: (relativePath: String, data: ByteArray) -> Unit
    ) {
        // The bytes go to a temp file because GrfArchive.open takes a File; the finally block
        // deletes it even if opening or reading fails.
        val tmp = File.createTempFile("thor_grf_", ".grf")
        try {
            tmp.outputStream().use { it.write(bytes) }
            GrfArchive.open(tmp).use { grf ->
                val seen = HashSet<String>()
                for (key in grf.entryNames()) {
                    // Entries that readByKey returns null for are skipped without being reported.
                    val data = grf.readByKey(key) ?: continue
                    // Example: "\data\texture\a.bmp" becomes "data/texture/a.bmp", then
                    // "texture/a.bmp".
                    var rel = key.replace('\\', '/').trimStart('/')
                    if (rel.startsWith("data/", ignoreCase = true)) {
                        rel = rel.substring(5)
                    }
                    if (rel.isEmpty()) continue
                    val dedupKey = rel.lowercase()
                    // With case-insensitive duplicates, the first key in entryNames order wins.
                    if (!seen.add(dedupKey)) continue
                    onFile(rel, data)
                }
            }
        } finally {
            tmp.delete()
        }
    }

    companion object {
        private const val TAG = "ThorApplier"
    }
}
