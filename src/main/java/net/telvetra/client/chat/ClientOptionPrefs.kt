package net.telvetra.client.chat

import android.content.Context
import android.content.SharedPreferences
import net.telvetra.client.render.RenderPerf

/**
 * Client options persisted by the chat commands.
 *
 * Persisted:
 *  - [lightmapEnabled] — `/lightmap`
 *  - [minimapEnabled]  — `/minimap`
 *  - [msaaSamples]     — `/msaa 0|2|4`; only 0, 2 and 4 are stored, anything else becomes 0
 *  - [effectMode]      — `/effect` and `/mineffect`
 *
 * The MSAA and effect setters also push the new value into [RenderPerf];
 * [applyToRuntime] mirrors the stored values into it.
 */
class ClientOptionPrefs(context: Context) {
    /**
     * Held through the application context, so this object does not keep the caller's context
     * alive.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var lightmapEnabled: Boolean
        get() = prefs.getBoolean(KEY_LIGHTMAP, true)
        set(value) = prefs.edit().putBoolean(KEY_LIGHTMAP, value).apply()

    var minimapEnabled: Boolean
        get() = prefs.getBoolean(KEY_MINIMAP, true)
        set(value) = prefs.edit().putBoolean(KEY_MINIMAP, value).apply()

    var msaaSamples: Int
        get() = prefs.getInt(KEY_MSAA, 0).coerceIn(0, 4).let {
            if (it == 0 || it == 2 || it == 4) it else 0
        }
        set(value) {
            val s = when (value) {
                2, 4 -> value
                else -> 0
            }
            // Persisted first, then pushed to RenderPerf; apply() returns before the disk write
            // finishes.
            prefs.edit().putInt(KEY_MSAA, s).apply()
            RenderPerf.msaaSamples = s
        }

    /** Stored as "full" / "min" / "off"; unknown values read back as FULL. */
    var effectMode: RenderPerf.EffectMode
        get() = when (prefs.getString(KEY_EFFECT, "full")) {
            "min" -> RenderPerf.EffectMode.MIN
            "off" -> RenderPerf.EffectMode.OFF
            else -> RenderPerf.EffectMode.FULL
        }
        set(value) {
            prefs.edit().putString(
                KEY_EFFECT,
                when (value) {
                    RenderPerf.EffectMode.MIN -> "min"
                    RenderPerf.EffectMode.OFF -> "off"
                    RenderPerf.EffectMode.FULL -> "full"
                }
            ).apply()
            RenderPerf.effectMode = value
        }

    /** Mirror the persisted values into the runtime singletons. */
    fun applyToRuntime() {
        RenderPerf.msaaSamples = msaaSamples
        RenderPerf.effectMode = effectMode
    }

    companion object {
        /**
         * These are the stored file and key names; renaming one makes saved options read back as
         * their defaults.
         */
        private const val PREFS = "telvetra_client_cmds"
        private const val KEY_LIGHTMAP = "lightmap"
        private const val KEY_MINIMAP = "minimap"
        private const val KEY_MSAA = "msaa"
        private const val KEY_EFFECT = "effect_mode"
    }
}
