package net.telvetra.client.sprite

/** {viewId → 방패 이름 stem}. 표에 없는 viewId는 1번 stem으로 fallback. */
object ShieldNameTable {
    val TABLE: Map<Int, String> = mapOf(
        1 to "가드",
        2 to "버클러",
        3 to "쉴드",
        4 to "미러쉴드",
    )

    /**
     * An unknown viewId gets TABLE[1]. Without key 1, !! throws NullPointerException.
     */
    fun stem(viewId: Int): String = TABLE[viewId] ?: TABLE[1]!!
}
