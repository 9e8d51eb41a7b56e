package net.telvetra.client.data

import net.telvetra.client.data.grf.GrfArchive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Deflater

@RunWith(RobolectricTestRunner::class)
class GrfArchiveTest {

    @Test
    fun readsBackEntriesOfAGrfBuiltWithZlib() {
        val spr = ByteArray(3000) { (it % 7).toByte() }
        val file = File.createTempFile("test", ".grf")
        try {
            file.writeBytes(grf(listOf("data\\sprite" to null, "data\\sprite\\A.spr" to spr, "data\\b.txt" to ByteArray(0))))
            GrfArchive.open(file).use { grf ->
                assertEquals(listOf("data\\sprite\\A.spr", "data\\b.txt"), grf.entryNames())
                assertArrayEquals(spr, grf.readByKey("DATA/Sprite/a.SPR"))
                assertArrayEquals(ByteArray(0), grf.readByKey("data/b.txt"))
                assertNull(grf.readByKey("data/sprite"))
            }
        } finally {
            file.delete()
        }
    }

    /** A GRF 0x200 with the given entries; a null content makes a directory entry. */
    private fun grf(entries: List<Pair<String, ByteArray?>>): ByteArray {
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

    private fun deflate(bytes: ByteArray): ByteArray {
        val d = Deflater().apply { setInput(bytes); finish() }
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        while (!d.finished()) out.write(buf, 0, d.deflate(buf))
        d.end()
        return out.toByteArray()
    }

    private fun le(vararg ints: Int): ByteArray =
        ByteBuffer.allocate(ints.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { ints.forEach { putInt(it) } }.array()
}
