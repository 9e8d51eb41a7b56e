/*
 * Orders strings by the base comparator and, only when it reports a tie, by their lowercased text.
 */
package net.telvetra.client.data

/** Case-insensitive name order as tie-breaker after [base]. */
class SkinNameThenComparator(private val base: Comparator<String>) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val primary = base.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.lowercase(), b.lowercase())
    }
}
