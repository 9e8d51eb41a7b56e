package net.telvetra.client.model

/** マップサーバーへの接続に必要な情報。 */
data class MapEnterResult(
    val accountId: Long,
    val charId: Long,
    val mapName: String,
    val x: Int,
    val y: Int,
    val dir: Int,
    val connectHost: String,
    val connectPort: Int,
)
