/*
 * Formats one server's label for the Select Server list from its name, property flag, state and
 * user count. Wording comes from the message table, with fallbacks where a lookup gives nothing.
 */
@file:JvmName("ServerSelectPanelViewKt")

package net.telvetra.client.ui

import net.telvetra.client.data.MsgStringTable
import net.telvetra.client.model.CharServerInfo

private const val MSG_SERVER_USERS = 483
private const val MSG_SERVER_PROPERTY = 483
private const val MSG_SERVER_MAINT = 484

/** Label for `Select Server` list. */
fun CharServerInfo.selectLabel(msgTable: List<String> = emptyList()): String {
    val propPrefix =
        if (property != 0) {
            MsgStringTable.get(msgTable, MSG_SERVER_PROPERTY, "").trim().let { p ->
                if (p.isNotEmpty()) "$p " else ""
            }
        } else {
            ""
        }
    // A blank or whitespace-only name becomes "Server".
    val name = this.name.trim().ifEmpty { "Server" }
    // Any non-zero state gets the maintenance suffix and no user count. Otherwise a message
    // containing %d has the count put in its place. When the lookups yield their fallbacks, name
    // "Alpha" with 12 users gives "Alpha (12)", and with 0 users gives "Alpha".
    return when {
        state != 0 -> "$propPrefix$name${MsgStringTable.get(msgTable, MSG_SERVER_MAINT, " (maintenance)")}"
        else -> {
            val userFmt = MsgStringTable.get(msgTable, MSG_SERVER_USERS, "")
            val users = if (userFmt.contains("%d")) " ${userFmt.replace("%d", this.users.toString())}" else if (this.users > 0) " (${this.users})" else ""
            "$propPrefix$name$users"
        }
    }
}
