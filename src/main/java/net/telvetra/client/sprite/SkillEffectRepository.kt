/*
 * Reads a JSON asset into a concurrent map keyed by skill ID. Each value is an immutable Entry
 * that describes effect animations. Every public lookup goes through ensureLoaded, so callers need
 * no setup call first. Double-checked locking on the volatile flag means concurrent first calls
 * trigger a single load. loadAsset walks the top-level keys and uses two parsers: one for fields
 * that may hold a list of ids, a name or the quake sentinel, and one for single id-or-name fields.
 */
package net.telvetra.client.sprite

import android.content.res.AssetManager
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads `assets/skill_effect.json` once and maps stock skill IDs to the effect
 * animations configured for them.
 *
 * Shipped `skill_effect.json` format:
 *   {@code { "42": { "beforeHit": "fx-shock", "hit": "fx-fire", "success": id, ... } } }
 *
 * Optional per-skill flags:
 *   hideCastAura / hideCastBar
 *   beforeHitOnCaster / hitOnCaster — numeric caster-centered FX
 */
class SkillEffectRepository(
    private val assets: AssetManager? = null,
) {
    companion object {
        private const val TAG = "SkillEffect"
        private const val ASSET = "skill_effect.json"
    }
    /**
     * Set only after loadAsset returns, and volatile so the unsynchronized fast-path check sees
     * it. A null AssetManager or an unreadable file still sets it, leaving the map empty for good.
     */
    @Volatile private var loaded = false
    /**
     * Written only inside the synchronized load. Keys that parse to the same number overwrite each
     * other: "42" and "042" both land on 42, and the later key wins.
     */
    private val byId = ConcurrentHashMap<Int, Entry>()

    /**
     * Numeric fields use 0 for absent. Named fields are non-blank strings or null. The list fields
     * keep asset order.
     */
    data class Entry(
        val beginCast: Int = 0,
        val namedBeginCast: String? = null,

        val hit: Int = 0,
        val namedHit: String? = null,

        val successIds: List<Int> = emptyList(),
        val successOnCasterIds: List<Int> = emptyList(),
        val onCasterIds: List<Int> = emptyList(),
        val effectIds: List<Int> = emptyList(),
        val namedEffect: String? = null,
        val beforeHit: Int = 0,
        val namedBeforeHit: String? = null,
        val groundEffect: Int = 0,
        val namedGround: String? = null,
        val beforeHitOnCaster: Int = 0,
        val hitOnCaster: Int = 0,
        val hideCastAura: Boolean = false,
        val hideCastBar: Boolean = false,
        /** Set when the `effect` value contains the `quake` sentinel. */
        val effectQuake: Boolean = false,
        val onCasterQuake: Boolean = false,
    ) {
        // Only the first id is exposed here, so an effect of [7, 9] yields 7.
        val effectId: Int get() = effectIds.firstOrNull() ?: 0
        val success: Int get() = successIds.firstOrNull() ?: 0
        val onCaster: Int get() = onCasterIds.firstOrNull() ?: 0
        // A flag alone, such as hideCastBar, makes this true. An asset object with no recognized
        // keys gives false.
        val hasAny: Boolean
            get() = beginCast != 0 || namedBeginCast.isNullOrBlank() == false ||
                hit != 0 || namedHit.isNullOrBlank() == false ||
                successIds.isNotEmpty() || successOnCasterIds.isNotEmpty() ||
                onCasterIds.isNotEmpty() || effectIds.isNotEmpty() ||
                namedEffect.isNullOrBlank() == false || beforeHit != 0 ||
                namedBeforeHit.isNullOrBlank() == false || groundEffect != 0 ||
                namedGround.isNullOrBlank() == false || beforeHitOnCaster != 0 || hitOnCaster != 0 ||
                hideCastAura || hideCastBar || effectQuake || onCasterQuake
    }

    fun ensureLoaded() {
        if (loaded) return
        synchronized(this) {
            // The second check stops a thread that waited on the lock from loading again after
            // another thread finished.
            if (loaded) return
            // If this throws, for example on malformed JSON or a non-object skill value, loaded
            // stays false. The exception propagates, and the next lookup retries the load.
            loadAsset()
            loaded = true
        }
    }

    fun entry(skillId: Int): Entry? {
        ensureLoaded()
        return byId[skillId]
    }

    // Numeric accessors — return 0 when the skill has no entry or the asset gives a name instead of an id.
    fun successId(skillId: Int): Int = entry(skillId)?.success ?: 0

    fun successIds(skillId: Int): List<Int> = entry(skillId)?.successIds ?: emptyList()

    fun onCasterId(skillId: Int): Int = entry(skillId)?.onCaster ?: 0

    fun beginCastId(skillId: Int): Int = entry(skillId)?.beginCast ?: 0

    fun hitId(skillId: Int): Int = entry(skillId)?.hit ?: 0

    private fun loadAsset() {
        val am = assets ?: return
        // Open and read failures are swallowed, so a missing asset simply yields no entries.
        val raw = runCatching { am.open(ASSET).bufferedReader().use { it.readText() } }
            .getOrNull() ?: return
        val root = JSONObject(raw)
        for (key in root.keys()) {
            // Keys that are not plain integers are skipped silently.
            val skillId = key.toIntOrNull() ?: continue
            // Throws when a skill's value is not a JSON object, which aborts the whole load.
            val o = root.getJSONObject(key)
            val effectParsed = parseIdsNameQuake(o, "effect")
            // Only ids are kept for success fields, so a named value here is dropped.
            val successIds = parseIdsOrName(o, "success").first
            val successOnCasterIds = parseIdsOrName(o, "successOnCaster").first
            val onCasterParsed = parseIdsNameQuake(o, "onCaster")
            val (beforeHit, namedBeforeHit) = parseIdOrName(o, "beforeHit")
            val (beginCast, namedBeginCast) = parseIdOrName(o, "beginCast")
            val (hit, namedHit) = parseIdOrName(o, "hit")
            val (groundEffect, namedGround) = parseIdOrName(o, "ground")
            byId[skillId] = Entry(
                beginCast = beginCast,
                namedBeginCast = namedBeginCast,
                hit = hit,
                namedHit = namedHit,
                successIds = successIds,
                successOnCasterIds = successOnCasterIds,
                onCasterIds = onCasterParsed.first,
                effectIds = effectParsed.first,
                namedEffect = effectParsed.second,
                beforeHit = beforeHit,
                namedBeforeHit = namedBeforeHit,
                groundEffect = groundEffect,
                namedGround = namedGround,
                beforeHitOnCaster = o.optInt("beforeHitOnCaster", 0),
                hitOnCaster = o.optInt("hitOnCaster", 0),
                hideCastAura = o.optBoolean("hideCastAura", false),
                hideCastBar = o.optBoolean("hideCastBar", false),
                effectQuake = effectParsed.third,
                onCasterQuake = onCasterParsed.third,
            )
        }
        Log.i(TAG, "skill_effect entries=${byId.size}")
    }

    private fun parseIdsOrName(o: JSONObject, key: String): Pair<List<Int>, String?> {
        val r = parseIdsNameQuake(o, key)
        return Pair(r.first, r.second)
    }

    private fun parseIdsNameQuake(o: JSONObject, key: String): Triple<List<Int>, String?, Boolean> {
        if (!o.has(key)) return Triple(emptyList(), null, false)
        // JSON null is JSONObject.NULL rather than Kotlin null, so it reaches the else branch and
        // comes back empty.
        val v = o.opt(key) ?: return Triple(emptyList(), null, false)
        // Numbers are truncated by toInt, so 3.7 becomes 3.
        return when (v) {
            is Number -> Triple(listOf(v.toInt()), null, false)
            is String -> {
                val n = v.toIntOrNull()
                when {
                    n != null -> Triple(listOf(n), null, false)
                    // The match is exact, so "Quake" is kept as a name rather than setting the
                    // flag.
                    v == "quake" -> Triple(emptyList(), null, true)
                    else -> Triple(emptyList(), v.ifBlank { null }, false)
                }
            }
            is JSONArray -> {
                // Example: ["fx-a", 12, "quake", "fx-b"] gives ids [12], name "fx-a" (only the
                // first non-blank name is kept) and quake true. Nested arrays and other element
                // types are ignored.
                val ids = ArrayList<Int>(v.length())
                var namedEffect: String? = null
                var quake = false
                for (i in 0 until v.length()) {
                    when (val a = v.opt(i)) {
                        is Number -> ids.add(a.toInt())
                        is String -> {
                            val n = a.toIntOrNull()
                            when {
                                n != null -> ids.add(n)
                                a == "quake" -> quake = true
                                else -> if (namedEffect == null && a.isNotBlank()) namedEffect = a
                            }
                        }
                    }
                }
                Triple(ids, namedEffect, quake)
            }
            else -> Triple(emptyList(), null, false)
        }
    }

    /**
     * Unlike the list parser, this one has no quake handling, so "quake" here becomes a name.
     */
    private fun parseIdOrName(o: JSONObject, key: String): Pair<Int, String?> {
        if (!o.has(key)) return Pair(0, null)
        // Booleans, arrays and objects fall to the else branch, where optInt yields 0.
        return when (val v = o.opt(key)) {
            null -> Pair(0, null)
            is Number -> Pair(v.toInt(), null)
            is String -> {
                val n = v.toIntOrNull()
                // Strings with surrounding spaces, such as " 5", fail toIntOrNull and are stored
                // as names.
                if (n != null) Pair(n, null) else Pair(0, v.ifBlank { null })
            }
            else -> Pair(o.optInt(key, 0), null)
        }
    }
}
