package net.telvetra.client.sprite

/**
 * Built-in accessory view id → accname sprite stem, used by [JobSprites] when no [AccNameRepository]
 * is injected or it does not know the id. The data's `accname.lub` (read by [AccNameRepository]) is
 * the full source; this table only covers the first accessory views.
 */
object AccNameTable {
    /** View id → stem (gender prefix not included, e.g. `_고글` for view 1). */
    val TABLE: Map<Int, String> = mapOf(
        1 to "_고글",
        2 to "_캣티",
    )
}
