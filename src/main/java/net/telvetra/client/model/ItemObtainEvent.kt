package net.telvetra.client.model

/** アイテム取得イベント。 */
data class ItemObtainEvent(
    val itemId: Int,
    val identified: Boolean,
    val count: Int,
    val type: Int = 0,
    val reveal: Boolean = false,
)
