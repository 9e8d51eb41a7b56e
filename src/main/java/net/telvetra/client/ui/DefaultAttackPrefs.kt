/*
 * Stores one default attack per character in private SharedPreferences, as a JSON string keyed by
 * character id. Load reads the string and hands it to parse, which rejects bad data, and save
 * writes it, or removes it when given null.
 */
package net.telvetra.client.ui

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class DefaultAttackPrefs(context: Context) {

    data class Entry(val skillId: Int, val level: Int, val type: Int)

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(charId: Long): Entry? {
        /**
         * Non-positive ids are never stored or read, so they always yield null.
         */
        if (charId <= 0) return null
        val raw = prefs.getString(keyFor(charId), null) ?: return null
        return parse(raw)
    }

    fun save(charId: Long, entry: Entry?) {
        if (charId <= 0) return
        val key = keyFor(charId)
        if (entry == null) {
            // commit writes synchronously, so the change is on disk before save returns.
            prefs.edit().remove(key).commit()
        } else {
            val serialized = JSONObject()
                .put("skillId", entry.skillId)
                .put("level", entry.level)
                .put("type", entry.type)
                .toString()
            prefs.edit().putString(key, serialized).commit()
        }
    }

    companion object {
        private const val PREFS = "default_attack"

        /**
         * For example, character 42 maps to the key atk_42.
         */
        private fun keyFor(charId: Long) = "atk_$charId"

        // Returns null for malformed JSON or a non-positive skill id or level.
        fun parse(raw: String): Entry? = try {
            val obj = JSONObject(raw)
            val skillId = obj.optInt("skillId", 0)
            val level = obj.optInt("level", 0)
            // Missing keys read as 0, so {"skillId":12} has no level and yields null.
            if (skillId <= 0 || level <= 0) null
            else Entry(skillId, level, obj.optInt("type", 0))
        } catch (_: Throwable) {
            null
        }
    }
}
