// Stand-in data (not the real game's): the stand-in host's short generator for placeholder game data in the
// public GRF 0x200 and THOR formats, plus the DATA.INI, plist.txt and update manifest that name them.
package net.telvetra.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.DeflaterOutputStream

object GameDataGen {

    /** A GRF 0x200 holding [entries] (zlib-packed); a null content makes a directory entry. */
    fun grf(entries: List<Pair<String, ByteArray?>>): ByteArray {
        val data = ByteArrayOutputStream()
        val table = ByteArrayOutputStream()
        for ((name, content) in entries) {
            val packed = deflate(content ?: ByteArray(0))
            table.write(name.toByteArray(Charsets.US_ASCII) + byteArrayOf(0))
            table.write(le(packed.size, packed.size, content?.size ?: 0))
            table.write(if (content == null) 0 else 1)
            table.write(le(data.size()))
            data.write(packed)
        }
        val rawTable = table.toByteArray()
        val packedTable = deflate(rawTable)
        val header = "Master of Magic".toByteArray(Charsets.US_ASCII) + ByteArray(1 + 14) +
            le(data.size(), 0, entries.size + 7, 0x200)
        return header + data.toByteArray() + le(packedTable.size, rawTable.size) + packedTable
    }

    /**
     * A multiple-file THOR patch holding [entries]; a null content makes a removal entry. With [merge] its GRF
     * entries are unpacked into the client's folders.
     */
    fun thor(entries: List<Pair<String, ByteArray?>>, merge: Boolean = false): ByteArray {
        val head = "ASSF (C) 2007 Aeomin DEV".toByteArray() + byteArrayOf(if (merge) 1 else 0) + le(entries.size) +
            byteArrayOf(0x30, 0, 0)
        val dataStart = head.size + 8
        val data = ByteArrayOutputStream()
        val table = ByteArrayOutputStream()
        for ((path, content) in entries) {
            table.write(path.length)
            table.write(path.toByteArray())
            if (content == null) {
                table.write(1)
                continue
            }
            val packed = deflate(content)
            table.write(0)
            table.write(le(dataStart + data.size(), packed.size, content.size))
            data.write(packed)
        }
        val packedTable = deflate(table.toByteArray())
        return head + le(packedTable.size, dataStart + data.size()) + data.toByteArray() + packedTable
    }

    /** Writes `DATA.INI` and the archives into the host's client root [root] ([grfs]: name to entries). */
    fun writeGrfs(root: File, grfs: Map<String, List<Pair<String, ByteArray?>>>) {
        root.mkdirs()
        File(root, "DATA.INI").writeText("[Data]\n" + grfs.keys.mapIndexed { i, n -> "$i=$n\n" }.joinToString(""))
        grfs.forEach { (name, entries) -> File(root, name).writeBytes(grf(entries)) }
    }

    /** Writes the patches under `patch/data/` and `patch/plist.txt` listing them by id, in order. */
    fun writePatches(root: File, patches: List<Pair<String, ByteArray>>) {
        val dir = File(root, "patch/data").apply { mkdirs() }
        patches.forEach { (name, bytes) -> File(dir, name).writeBytes(bytes) }
        File(root, "patch/plist.txt").writeText(patches.mapIndexed { i, (name, _) -> "${i + 1} $name\n" }.joinToString(""))
    }

    /** Writes the update manifest for [applicationId] offering [versionCode] with its APK. */
    fun writeUpdate(root: File, applicationId: String, versionCode: Int, mandatory: Boolean, apk: ByteArray) {
        File(root, "conf").mkdirs()
        File(root, "apk").mkdirs()
        File(root, "apk/client-$versionCode.apk").writeBytes(apk)
        File(root, "conf/$applicationId.json").writeText(
            """{"version_code": $versionCode, "mandatory": $mandatory, "notes": "Placeholder update $versionCode",""" +
                """ "download_path": "apk/client-$versionCode.apk"}""",
        )
    }

    private fun deflate(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(bytes) } }.toByteArray()

    private fun le(vararg ints: Int): ByteArray =
        ByteBuffer.allocate(ints.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { ints.forEach { putInt(it) } }.array()
}
