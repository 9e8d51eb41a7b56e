/*
 * Builds a GRF in a temp file with the test generator and reads it back through GrfArchive. The
 * listing leaves out the entry given null content. Key lookups ignore case and accept forward
 * slashes for the stored backslashes. An empty entry reads back as an empty array, and the
 * null-content entry reads back as null.
 */
package net.telvetra.client.data

import net.telvetra.client.data.grf.GrfArchive
import net.telvetra.stubs.GameDataGen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GrfArchiveTest {

    @Test
    fun readsBackEntriesOfAGrfBuiltWithZlib() {
        val spr = ByteArray(3000) { (it % 7).toByte() }
        val file = File.createTempFile("test", ".grf")
        try {
            file.writeBytes(GameDataGen.grf(listOf("data\\sprite" to null, "data\\sprite\\A.spr" to spr, "data\\b.txt" to ByteArray(0))))
            GrfArchive.open(file).use { grf ->
                assertEquals(listOf("data\\sprite\\A.spr", "data\\b.txt"), grf.entryNames())
                // The key "DATA/Sprite/a.SPR" finds the entry stored as "data\sprite\A.spr".
                assertArrayEquals(spr, grf.readByKey("DATA/Sprite/a.SPR"))
                assertArrayEquals(ByteArray(0), grf.readByKey("data/b.txt"))
                assertNull(grf.readByKey("data/sprite"))
            }
        } finally {
            // Runs in finally so that a failed assertion still removes the temp file.
            file.delete()
        }
    }
}
