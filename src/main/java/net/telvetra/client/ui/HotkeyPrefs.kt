package net.telvetra.client.ui

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists quickslot configs to SharedPreferences keyed per character.
 *
 * Slots hold either an item, a skill, a menu window, or an emotion. Keys:
 *   - Item:    itemId-equivalent (positive int)
 *   - Menu:    negative id (MENU_KEY_BASE + menuIndex)
 *   - Emotion: negative id (EMOTION_KEY_BASE + emotionId)
 *   - Skill:   negative combined id  (-(skillId*100 + level))
 *
 * Existing global saves are migrated to the first character that loads it.
 */
class HotkeyPrefs(context: Context) {

    /**
     * Key ranges are kept apart by sign and magnitude: items positive, skills -(id*100+level),
     * emotions from -3,000,000 and menus from -4,000,000.
     */
    companion object {
        private const val PREFS           = "telvetra_item_hotkeys"
        private const val LEGACY_KEY      = "slots"
        private const val LEVEL_STRIDE    = 100
        private const val MENU_KEY_BASE   = 4_000_000
        private const val EMOTION_KEY_BASE = 3_000_000

        /** Negative key for a skill slot: combines id + level to avoid collisions. */
        fun skillKey(skillId: Int, level: Int): Int =
            -(skillId * LEVEL_STRIDE + level.coerceIn(1, 99))

        /** Menu window ids that can go in a slot (non-EP5 order). */
        val MENU_IDS = listOf(
            "info", "equip", "item", "skill", "guild", "quest",
            "map", "party", "option", "replay", "booking", "market",
            "cash", "mail", "attendance", "battle", "discord",
        )

        /** EP5 menu order. */
        val EP5_MENU_IDS = listOf(
            "option", "info", "equip", "item",
            "map", "skill", "friend", "chat",
        )

        /** Returns the negative key for a menu id, or 0 if not a known id.
         *  EP5 looks the id up in EP5_MENU_IDS; otherwise MENU_IDS is tried first,
         *  then EP5_MENU_IDS with an offset. */
        fun menuKey(menuId: String, ep5: Boolean = false): Int {
            // Example: "map" gives -4000006 by default, and with ep5 it gives -4000004.
            val idx = (if (ep5) EP5_MENU_IDS else MENU_IDS).indexOf(menuId)
            if (idx >= 0) return -(MENU_KEY_BASE + idx)
            val idxEp5 = if (!ep5) EP5_MENU_IDS.indexOf(menuId) else -1
            // EP5-only ids are offset past MENU_IDS.size. Example: "friend" with ep5 false
            // gives -(4000000 + 17 + 6) = -4000023.
            if (idxEp5 >= 0) return -(MENU_KEY_BASE + MENU_IDS.size + idxEp5)
            return 0
        }

        /** Returns the negative key for an emotion id. */
        fun emotionKey(emotionId: Int): Int = -(EMOTION_KEY_BASE + emotionId)

        /**
         * This never equals LEGACY_KEY, so per-character saves and the global save stay separate.
         */
        private fun keyFor(charId: Long): String = "slots_$charId"
    }

    data class Slot(
        val itemId:     Int   = 0,     // 0 = not an item
        val skillId:    Int   = 0,     // 0 = not a skill
        val skillLevel: Int   = 0,
        val skillType:  Int   = 0,
        val emotionId:  Int   = -1,    // -1 = not an emotion
        val menuId:     String = "",
        val xNorm:      Float,         // 0..1
        val yNorm:      Float,         // 0..1
        val scale:      Float = 1f
    ) {
        val isSkill:   Boolean get() = skillId > 0
        val isEmotion: Boolean get() = emotionId >= 0
        val isMenu:    Boolean get() = menuId.isNotEmpty()

        /** Key for the slot's action: negative for menus, emotions and skills, itemId for items. */
        val key: Int get() = when {
            // This uses the non-EP5 lookup, so an id from either list resolves.
            isMenu -> menuKey(menuId)
            isEmotion -> emotionKey(emotionId)
            isSkill -> skillKey(skillId, skillLevel)
            else -> itemId
        }
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(charId: Long): List<Slot> {
        // A charId of zero or below never reads or migrates anything.
        if (charId <= 0L) return emptyList()
        val specificKey = keyFor(charId)
        // The legacy save is consulted only when this character has no save of its own.
        val raw = prefs.getString(specificKey, null)
            ?: migrateLegacyIfNeeded(charId)
            ?: return emptyList()
        return parseSlots(raw)
    }

    /**
     * This replaces the character's whole slot list.
     */
    fun save(charId: Long, slots: List<Slot>) {
        if (charId <= 0L) return
        val arr = JSONArray()
        slots.forEach { s ->
            arr.put(
                JSONObject()
                    .put("itemId",     s.itemId)
                    .put("skillId",    s.skillId)
                    .put("skillLevel", s.skillLevel)
                    .put("skillType",  s.skillType)
                    .put("emotionId",  s.emotionId)
                    .put("menuId",     s.menuId)
                    .put("xNorm",      s.xNorm)
                    .put("yNorm",      s.yNorm)
                    .put("scale",      s.scale)
            )
        }
        prefs.edit().putString(keyFor(charId), arr.toString()).apply()
    }

    private fun migrateLegacyIfNeeded(charId: Long): String? {
        // The global save is moved, not copied. Only the first character without its own save
        // receives it.
        val legacy = prefs.getString(LEGACY_KEY, null) ?: return null
        prefs.edit()
            .putString(keyFor(charId), legacy)
            .remove(LEGACY_KEY)
            .apply()
        // This returns the string read here, so the caller does not depend on the asynchronous
        // apply() having finished.
        return legacy
    }

    /**
     * Any malformed entry, such as a missing xNorm or yNorm, throws and discards the whole list.
     */
    private fun parseSlots(raw: String): List<Slot> = runCatching {
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val rawSkillId  = o.optInt("skillId", 0)
                val rawItemId   = o.optInt("itemId", 0)
                val rawEmotion  = o.optInt("emotionId", -1)
                val rawMenuId   = o.optString("menuId", "")

                // Entries with no identifier are skipped rather than kept as empty slots.
                val hasValidIdentifier = rawSkillId > 0 || rawItemId > 0 || rawEmotion >= 0 || rawMenuId.isNotEmpty()
                if (!hasValidIdentifier) continue

                // Drop saved menu slots whose id is not a known menu.
                if (rawMenuId.isNotEmpty() && menuKey(rawMenuId) == 0) continue

                // Loaded values are clamped to the ranges the HUD uses: level at least 1, position
                // 0..1 and scale 0.75..2.5.
                add(
                    Slot(
                        itemId     = rawItemId,
                        skillId    = rawSkillId,
                        skillLevel = o.optInt("skillLevel", 1)
                            .coerceAtLeast(1),
                        skillType  = o.optInt("skillType", 0),
                        emotionId  = rawEmotion,
                        menuId     = rawMenuId,
                        xNorm      = o.getDouble("xNorm").toFloat().coerceIn(0f, 1f),
                        yNorm      = o.getDouble("yNorm").toFloat().coerceIn(0f, 1f),
                        scale      = o.optDouble("scale", 1.0).toFloat().coerceIn(0.75f, 2.5f)
                    )
                )
            }
        }
    }.getOrDefault(emptyList())
}
