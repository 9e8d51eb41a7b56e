/*
 * Checks that ThorPlist.parse skips the BOM-prefixed comment, blank and malformed lines, trims
 * spaces and CR, lets a repeated id keep its later name and sorts by id.
 */
package net.telvetra.client.data.thor

import org.junit.Assert.assertEquals
import org.junit.Test

class ThorPlistTest {

    @Test
    fun skipsCommentsAndSortsById() {
        val text = "\uFEFF//869 old.thor\n871 b.thor\r\n\n 623   a.thor \nbad line\n870 c.thor\n871 b2.thor\n"
        assertEquals(
            listOf(ThorPlist.Entry(623, "a.thor"), ThorPlist.Entry(870, "c.thor"), ThorPlist.Entry(871, "b2.thor")),
            ThorPlist.parse(text),
        )
    }
}
