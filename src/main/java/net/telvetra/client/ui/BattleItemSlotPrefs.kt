/*
 * Stores each character's four battle item ids as a JSON array string in private
 * SharedPreferences, keyed per character id.
 */
package net.telvetra.client.ui

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

/** Battle item slot assignments stored per character id. */
class BattleItemSlotPrefs(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(charId: Long): IntArray {
        val out = IntArray(SLOT_COUNT)
        // Non-positive ids are never stored: load returns all zeros and save does nothing.
        if (charId <= 0L) return out
        val raw = prefs.getString(keyFor(charId), null) ?: return out
        return parse(raw)
    }

    fun save(charId: Long, itemIds: IntArray) {
        if (charId <= 0L) return
        val arr = JSONArray()
        for (i in 0 until SLOT_COUNT) {
            // Pads short input with 0 and drops entries past SLOT_COUNT, so [7] is saved as
            // [7,0,0,0].
            arr.put(if (i < itemIds.size) itemIds[i] else 0)
        }
        prefs.edit().putString(keyFor(charId), arr.toString()).apply()
    }

    companion object {
        const val SLOT_COUNT = 4
        private const val PREFS = "battle_item_slots"

        private fun keyFor(charId: Long) = "items_$charId"

        fun parse(raw: String): IntArray {
            val out = IntArray(SLOT_COUNT)
            // Malformed JSON yields all zeros. Negative or non-numeric entries become 0, and
            // missing trailing slots stay 0.
            runCatching {
                val arr = JSONArray(raw)
                for (i in 0 until minOf(SLOT_COUNT, arr.length())) {
                    out[i] = arr.optInt(i, 0).coerceAtLeast(0)
                }
            }
            return out
        }
    }
}
