package net.telvetra.client.ui

/**
 * Base-62 id codec.
 *
 * Alphabet:
 *   `0..9` → values `0..9`
 *   `a..z` → values `10..35`
 *   `A..Z` → values `36..61`
 *
 * Leading `0`s in the input contribute nothing to the value,
 * e.g. "0aaaaaa" decodes to the same number as "aaaaaa".
 */
object RoBase62 {
    private const val ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    /**
     * Indexed by ASCII code. A value of -1 marks a character outside the alphabet.
     */
    private val INDEX = IntArray(128) { -1 }.also { arr ->
        for (i in ALPHABET.indices) arr[ALPHABET[i].code] = i
    }

    /**
     * Parse a base-62 string into a 32-bit (kept in `Int`, wrapping on
     * overflow) value. Returns 0 for empty / unparseable input.
     */
    fun decode(s: String): Int {
        if (s.isEmpty()) return 0
        var out: Int = 0
        for (c in s) {
            val v = if (c.code < 128) INDEX[c.code] else -1
            // One bad character anywhere makes the whole result 0, not a partial value.
            if (v < 0) return 0
            // Example: "1a" gives 1 × 62 + 10 = 72.
            out = out * 62 + v
        }
        return out
    }

    /**
     * Encode a non-negative value to base-62. Optional [minLen] zero-pads
     * the output on the left.
     */
    fun encode(value: Int, minLen: Int = 0): String {
        // Negative values also encode as "0"s.
        if (value <= 0) {
            return if (minLen > 0) "0".repeat(minLen) else "0"
        }
        val sb = StringBuilder()
        var v = value
        while (v > 0) {
            // Digits come out least significant first, hence the reverse. Example: 72 yields "a"
            // then "1", which becomes "1a".
            sb.append(ALPHABET[v % 62])
            v /= 62
        }
        val out = sb.reverse().toString()
        return if (out.length < minLen) out.padStart(minLen, '0') else out
    }

    /**
     * True iff [c] is a member of the base-62 alphabet.
     */
    fun isAlphabetChar(c: Char): Boolean =
        c.code < 128 && INDEX[c.code] >= 0
}
