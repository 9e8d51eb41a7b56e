/*
 * Turns raw message text into a list of strings looked up by index, and returns client messages by
 * fixed index. When the table is empty or too short, it falls back to built-in English text. parse
 * builds the table, the getters and message helpers read it through the constant indices, and
 * formatForUi splits text into short lines for dialogs. Delete-failure text is taken from the
 * table only when it still reads like a delete failure.
 */
package net.telvetra.client.data

/**
 * Client-side msg string table helpers.
 */
object MsgStringTable {
    const val MSG_DISCONNECTED_FROM_SERVER = 2
    const val MSG_DELETE_FAIL = 302
    const val MSG_NOW_LOGGING_OUT = 1816

    const val MSG_SKILL_TREE = 283
    const val MSG_SKILL_POINT = 284
    const val MSG_PASSIVE = 286

    const val MSG_STATUS = 105
    const val MSG_EQUIPMENT = 104
    const val MSG_INVENTORY = 106
    const val MSG_ITEM_INVENTORY = 169

    const val MSG_NAVI_MAP = 2207
    const val MSG_NAVI_NPC = 2208
    const val MSG_NAVI_MOB = 2209
    const val MSG_NAVI_SEARCH_HINT = 2210
    const val MSG_NAVI_SCROLL = 2211
    const val MSG_NAVI_SERVICE = 2213
    const val MSG_NAVI_USE_SERVICE = 2214
    const val MSG_NAVI_PLANE = 2215
    const val MSG_NAVI_SEARCH_RESULT = 2222
    const val MSG_NAVI_TITLE = 2221
    const val MSG_NAVI_RESULTS = 2226
    const val MSG_NAVI_DIST = 2227
    const val MSG_NAVI_COORDS = 2228
    const val MSG_NAVI_GOAL = 2229
    const val MSG_NAVI_ALL = 2206
    const val MSG_NAVI_CANCEL = 2239
    const val MSG_NAVI_GUIDANCE = 2234
    const val MSG_NAVI_STEP_WALK = 2236
    const val MSG_NAVI_STEP_EXIT = 2238
    const val MSG_NAVI_THEN_SELECT = 2318
    const val MSG_NAVI_TALK_TO = 2316
    const val MSG_NAVI_WARP_PORTAL = 2320

    /**
     * Maps a notify code to its table index. Codes missing from this map use index 3, so code 6
     * reads table[3].
     */
    private val NOTIFY_BAN_MSG = mapOf(
        1 to 4,
        2 to 5,
        3 to 241,
        4 to 264,
        5 to 305,
        8 to 440,
        9 to 529,
        10 to 530
    )

    /**
     * Keeps only lines that end in '#' once trailing whitespace is trimmed, and drops that '#'.
     * Each kept line's position becomes its index, so "Hi#\nnote\nBye#" gives ["Hi", "Bye"].
     */
    fun parse(text: String): List<String> {
        return text.lineSequence()
            .map { it.trimEnd() }
            .filter { it.endsWith('#') }
            .map { it.dropLast(1) }
            .toList()
    }

    fun get(table: List<String>, index: Int): String? = table.getOrNull(index)

    /**
     * Returns fallback for a negative index or one past the end of the table.
     */
    fun get(table: List<String>, index: Int, fallback: String): String =
        table.getOrNull(index)?.takeIf { index >= 0 } ?: fallback

    fun formatForUi(text: String): String {
        // Strips colour codes made of '^' and six hex digits, such as ^ff0000. Text that already
        // has a line break is returned as it is.
        var s = text.replace(Regex("\\^[0-9a-fA-F]{6}"), "").trim()
        if (s.isEmpty() || '\n' in s) return s
        // Prefer "Reason because\n(how to fix)."
        s = s.replace(Regex("""\s+\(([^)]+)\)\.?$"""), "\n($1).")
        // Starts a new line before a sentence that begins with "Press " or "press ".
        s = s.replace(Regex("""\.\s+([Pp]ress )"""), ".\n$1")
        // Only the first matching branch runs, so the generic "because" split applies only to text
        // over 40 characters that matched neither specific message.
        when {
            s.contains("delete this character", true) -> {
                s = s.replace(
                    " that you want to delete this character?",
                    " that you want to\ndelete this character?"
                )
            }
            s.contains("Deletion has failed", true) -> {
                s = s.replace("Deletion has failed because ", "Deletion has failed\nbecause ")
                    .replace("you have entered an ", "you have entered\nan ")
            }
            s.length > 40 -> {
                s = s.replace(" because ", "\nbecause ")
            }
        }
        return s
    }

    /**
     * Case-insensitive check that lets deleteFailureMessage reject a table entry at
     * MSG_DELETE_FAIL holding some other text.
     */
    fun isDeleteFailureMessage(message: String): Boolean {
        val lower = message.lowercase()
        return "deletion has failed" in lower || "incorrect email" in lower
    }

    fun deleteFailureMessage(table: List<String>, fallback: String): String {
        // If the table lacks this index, raw is the fallback, which then has to pass the same
        // check.
        val raw = get(table, MSG_DELETE_FAIL, fallback)
        val text = if (isDeleteFailureMessage(raw)) raw else fallback
        return formatForUi(text)
    }

    fun disconnectedFromServer(table: List<String> = emptyList()): String =
        get(table, MSG_DISCONNECTED_FROM_SERVER, "Disconnected from Server.")

    fun notifyBanMessage(code: Int, table: List<String> = emptyList()): String {
        val index = NOTIFY_BAN_MSG[code] ?: 3
        // Unlike get, a missing table entry falls back per code to defaultNotifyBanMessage, not to
        // one fixed string.
        return table.getOrNull(index) ?: defaultNotifyBanMessage(code)
    }

    fun nowLoggingOut(table: List<String> = emptyList()): String =
        get(table, MSG_NOW_LOGGING_OUT, "Now Logging Out.")

    /**
     * Codes with no text of their own, such as 6, get a generic disconnect line.
     */
    private fun defaultNotifyBanMessage(code: Int): String = when (code) {
        1 -> "Classic Ragnarok is not ready at this moment. Please visit forum for announcements or wait until the Game Master give a signal."
        2 -> "Someone has Logged in with this ID."
        3 -> "You've been disconnected due to a time gap between you and the server."
        4 -> "Server is jammed due to over population. Please try again shortly."
        5 -> "You are underaged and cannot join this server."
        8 -> "Server still recognizes your last log-in. Please try again after a few minutes."
        9 -> "IP capacity of this Internet Cafe is full. Would you like to pay the personal base?"
        10 -> "You are out of available paid playing time. Game will be shut down automatically."
        else -> "Disconnected from Server!"
    }
}
