package net.telvetra.client.net

/**
 * 4-digit pincode cipher.
 *
 * The encrypted value is the true 4-digit pincode whose characters have each
 * been mapped through a seed-keyed permutation table.
 */
object PincodeCrypt {

    /** Decrypt the server's encrypted pincode using [seed]. */
    fun decrypt(seed: Long, encrypted: String): String {
        require(encrypted.length == 4)
        // The seed is treated as an unsigned 32-bit value, so the same low 32 bits always give the
        // same table.
        val tab = buildTab(seed and 0xFFFFFFFFL)
        val sb = StringBuilder(4)
        for (c in encrypted) {
            // Non-digit characters decode as if they were '0' instead of failing.
            val dig = if (c in '0'..'9') c - '0' else 0
            // pincode is (char)(tab[c1 - '0'] + '0') where c1 is the encrypted char
            sb.append((tab[dig] + '0'.code).toChar())
        }
        return sb.toString()
    }

    /** Encrypt the 4-digit [pin] using [seed]. */
    fun encrypt(seed: Long, pin: String): String {
        require(pin.length == 4 && pin.all { it in '0'..'9' }) { "pincode must be exactly 4 digits" }
        val tab = buildTab(seed and 0xFFFFFFFFL)
        // invert tab
        val encTab = IntArray(10)
        for (i in 0 until 10) {
            // This inversion holds only because buildTab returns a permutation of 0..9, so
            // decrypt(seed, encrypt(seed, pin)) == pin.
            encTab[tab[i]] = i
        }
        val sb = StringBuilder(4)
        for (c in pin) {
            val dig = c - '0'
            sb.append((encTab[dig] + '0'.code).toChar())
        }
        return sb.toString()
    }

    private fun buildTab(seedIn: Long): IntArray {
        var seed = seedIn
        val tab = IntArray(10) { it }
        for (i in 1 until 10) {
            seed = (MULTIPLIER * seed + BASE_SEED) and 0xFFFFFFFFL
            // The masked seed is never negative, so j stays in 0..i and each swap keeps tab a
            // permutation.
            val j = (seed % (i + 1)).toInt()
            if (i != j) {
                val t = tab[i]
                tab[i] = tab[j]
                tab[j] = t
            }
        }
        return tab
    }

    private const val MULTIPLIER = 13464L
    private const val BASE_SEED = 8917556L
}
