package net.telvetra.client.data

/** Skin names: "default" (case-insensitive) sorts first. */
class SkinDefaultFirstComparator : Comparator<String> {
    /**
     * "default" maps to false and every other name to true; false sorts before true, and all other
     * names compare equal.
     */
    override fun compare(a: String, b: String): Int = compareValues(
        !a.equals("default", ignoreCase = true),
        !b.equals("default", ignoreCase = true),
    )
}
