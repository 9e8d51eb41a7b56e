package net.telvetra.client.data.thor

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.DeflaterOutputStream

@RunWith(RobolectricTestRunner::class)
class ThorArchiveTest {

    @Test
    fun listsReadsAndAppliesAMultiFileArchive() {
        val spr = ByteArray(2000) { (it % 13).toByte() }
        val lub = "tbl = {}".toByteArray()
        val dir = File.createTempFile("thor", "").apply { delete(); mkdirs() }
        try {
            val thor = File(dir, "p.thor")
            thor.writeBytes(
                thor(listOf("data\\Sprite\\x.spr" to spr, "System\\itemInfo.lub" to lub, "data\\old.txt" to null, "data.integrity" to ByteArray(4))),
            )
            val archive = ThorArchive.open(thor)
            assertFalse(archive.mergeIntoGrf)
            assertEquals(listOf("data\\Sprite\\x.spr", "System\\itemInfo.lub", "data\\old.txt"), archive.entries.map { it.relativePath })
            assertEquals(listOf(false, false, true), archive.entries.map { it.isRemoved })
            assertArrayEquals(spr, archive.readContent(archive.entries[0]))

            val data = File(dir, "data").apply { mkdirs() }
            File(data, "old.txt").writeText("x")
            val result = ThorApplier(data, File(dir, "System"), File(dir, "BGM"), dir).apply(archive)
            assertEquals(2, result.writtenCount)
            assertEquals(1, result.removedCount)
            assertTrue(result.touchedItemInfo)
            assertArrayEquals(spr, File(data, "Sprite/x.spr").readBytes())
            assertArrayEquals(lub, File(dir, "System/itemInfo.lub").readBytes())
            assertFalse(File(data, "old.txt").exists())
        } finally {
            dir.deleteRecursively()
        }
    }

    /** A non-merging multiple-file THOR; a null content makes a removal entry. */
    private fun thor(entries: List<Pair<String, ByteArray?>>): ByteArray {
        val head = "ASSF (C) 2007 Aeomin DEV".toByteArray() + byteArrayOf(0) + le32(entries.size) + byteArrayOf(0x30, 0, 0)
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
            table.write(le32(dataStart + data.size()) + le32(packed.size) + le32(content.size))
            data.write(packed)
        }
        val packedTable = deflate(table.toByteArray())
        return head + le32(packedTable.size) + le32(dataStart + data.size()) + data.toByteArray() + packedTable
    }

    private fun deflate(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(bytes) } }.toByteArray()

    private fun le32(v: Int): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
}
