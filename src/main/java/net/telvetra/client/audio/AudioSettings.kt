/*
 * Stores background-music and effect on/off flags and volumes in private shared preferences,
 * reading each value fresh on every property access rather than caching it. Each setter queues an
 * asynchronous write with apply and then notifies the single listener: BGM setters call
 * onBgmChanged and effect setters call onEffectChanged. Volumes are clamped to 0..1 both when
 * written and when read. The effective-volume helpers fold the enabled flag into a gain and return
 * 0 when that channel is off.
 */
package net.telvetra.client.audio

import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted BGM / effect toggle and volume settings ([0..1] linear gain).
 */
class AudioSettings(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Only one listener is held; assigning a new one replaces the old. Volatile lets setters on
     * any thread see the latest one.
     */
    @Volatile
    var listener: Listener? = null

    var bgmEnabled: Boolean
        get() = prefs.getBoolean(KEY_BGM_ON, true)
        set(value) {
            prefs.edit().putBoolean(KEY_BGM_ON, value).apply()
            // The listener runs after apply, and apply updates the in-memory preferences at once,
            // so a getter called from the callback already returns the new value.
            listener?.onBgmChanged()
        }

    /** Background music volume factor, 0..1. */
    var bgmVolume: Float
        get() = prefs.getFloat(KEY_BGM_VOL, DEFAULT_VOLUME).coerceIn(0f, 1f)
        set(value) {
            prefs.edit().putFloat(KEY_BGM_VOL, value.coerceIn(0f, 1f)).apply()
            listener?.onBgmChanged()
        }

    var effectEnabled: Boolean
        get() = prefs.getBoolean(KEY_FX_ON, true)
        set(value) {
            prefs.edit().putBoolean(KEY_FX_ON, value).apply()
            listener?.onEffectChanged()
        }

    /** Effect volume factor, 0..1. */
    var effectVolume: Float
        get() = prefs.getFloat(KEY_FX_VOL, DEFAULT_VOLUME).coerceIn(0f, 1f)
        set(value) {
            prefs.edit().putFloat(KEY_FX_VOL, value.coerceIn(0f, 1f)).apply()
            listener?.onEffectChanged()
        }

    /**
     * For example, with BGM disabled and a stored volume of 0.8, this returns 0.
     */
    fun effectiveBgmVolume(): Float = if (bgmEnabled) bgmVolume else 0f

    /** Per-sound [base] gain in 0..1 multiplied by the effect volume setting. */
    fun effectiveEffectVolume(base: Float = 1f): Float =
        if (!effectEnabled) {
            // When enabled, the product is clamped after multiplying: base 0.5 with volume 0.55
            // gives 0.275, and base 2 with volume 0.8 gives 1.6, clamped to 1.
            0f
        } else {
            (base * effectVolume).coerceIn(0f, 1f)
        }

    interface Listener {
        fun onBgmChanged()
        fun onEffectChanged()
    }

    companion object {
        private const val PREFS = "telvetra_audio"
        private const val KEY_BGM_ON = "bgm_on"
        private const val KEY_BGM_VOL = "bgm_vol"
        private const val KEY_FX_ON = "fx_on"
        private const val KEY_FX_VOL = "fx_vol"
        private const val DEFAULT_VOLUME = 0.55f
    }
}
