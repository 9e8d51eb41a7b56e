/*
 * Collects floats one, three or eight at a time into a growable array and returns a trimmed copy
 * from toFloatArray; each add reserves room through ensure before writing.
 */
package net.telvetra.client.world

/** Float buffer that grows by doubling. */
class FloatList(initialCapacity: Int = 256) {
    /**
     * At least 16, so doubling in ensure never starts from zero.
     */
    private var data = FloatArray(initialCapacity.coerceAtLeast(16))
    var size = 0
        private set
    operator fun get(index: Int): Float = data[index]
    fun add(value: Float) {
        ensure(size + 1)
        data[size++] = value
    }
    fun add(a: Float, b: Float, c: Float) {
        ensure(size + 3)
        data[size] = a; data[size + 1] = b; data[size + 2] = c
        size += 3
    }
    fun add(a: Float, b: Float, c: Float, d: Float, e: Float, f: Float, g: Float, h: Float) {
        ensure(size + 8)
        data[size] = a; data[size + 1] = b; data[size + 2] = c; data[size + 3] = d
        data[size + 4] = e; data[size + 5] = f; data[size + 6] = g; data[size + 7] = h
        size += 8
    }
    /**
     * Copies exactly size floats, so later adds don't alter the result.
     */
    fun toFloatArray(): FloatArray = if (size == 0) FloatArray(0) else data.copyOf(size)
    private fun ensure(needed: Int) {
        if (needed <= data.size) return
        var c = data.size
        // Doubling until it fits: capacity 16 with needed 40 grows to 32, then 64.
        while (c < needed) c *= 2
        data = data.copyOf(c)
    }
}
