/*
 * Generates a THOR archive, checks how ThorArchive lists and reads it, then applies it with
 * ThorApplier into a temp tree. An entry given null content is listed as removed, and the
 * "data.integrity" entry does not appear among the entries. Paths under data\ are written into the
 * data directory and System\ paths into the System directory. The removed file is deleted, and the
 * result counts writes and removals and reports that itemInfo.lub was touched.
 */
package net.telvetra.client.data.thor

import net.telvetra.stubs.GameDataGen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ThorArchiveTest {

    @Test
    fun listsReadsAndAppliesAMultiFileArchive() {
        val spr = ByteArray(2000) { (it % 13).toByte() }
        val lub = "tbl = {}".toByteArray()
        // The temp file is deleted and recreated as a directory, which gives a unique empty
        // folder.
        val dir = File.createTempFile("thor", "").apply { delete(); mkdirs() }
        try {
            val thor = File(dir, "p.thor")
            thor.writeBytes(
                GameDataGen.thor(listOf("data\\Sprite\\x.spr" to spr, "System\\itemInfo.lub" to lub, "data\\old.txt" to null, "data.integrity" to ByteArray(4))),
            )
            val archive = ThorArchive.open(thor)
            assertFalse(archive.mergeIntoGrf)
            assertEquals(listOf("data\\Sprite\\x.spr", "System\\itemInfo.lub", "data\\old.txt"), archive.entries.map { it.relativePath })
            assertEquals(listOf(false, false, true), archive.entries.map { it.isRemoved })
            assertArrayEquals(spr, archive.readContent(archive.entries[0]))

            // The file to be removed is created first, so the removal has something to delete and
            // removedCount can reach 1.
            val data = File(dir, "data").apply { mkdirs() }
            File(data, "old.txt").writeText("x")
            val result = ThorApplier(data, File(dir, "System"), File(dir, "BGM"), dir).apply(archive)
            // Two writes are counted, the sprite and the lub, while the removed entry counts only
            // as a removal.
            assertEquals(2, result.writtenCount)
            assertEquals(1, result.removedCount)
            assertTrue(result.touchedItemInfo)
            // "data\Sprite\x.spr" lands at data/Sprite/x.spr, so the leading "data" maps onto the
            // data directory passed to the applier.
            assertArrayEquals(spr, File(data, "Sprite/x.spr").readBytes())
            assertArrayEquals(lub, File(dir, "System/itemInfo.lub").readBytes())
            assertFalse(File(data, "old.txt").exists())
        } finally {
            dir.deleteRecursively()
        }
    }
}
