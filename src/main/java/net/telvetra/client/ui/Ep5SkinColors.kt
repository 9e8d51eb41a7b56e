package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * Skill window selection tints sampled from the active skin's
 * `basic_interface/skill_up_*` bitmaps, with built-in defaults when none can be read.
 */
object Ep5SkinColors {

    private const val DEFAULT_DISABLED = 0xFFB5B5B5.toInt()
    private const val DEFAULT_PASSIVE = 0xFF73D5EE.toInt()
    private const val DEFAULT_ACTIVE = 0xFF739CEE.toInt()

    data class SkillSelection(
        /** Not sampled from the skin; always the built-in default. */
        val disabled: Int = DEFAULT_DISABLED,
        /** Sampled from `skill_up_a.bmp`, else a lightened active tint. */
        val passive: Int = DEFAULT_PASSIVE,
        /** Sampled from `skill_up_b.bmp` (or `skill_up_c.bmp`), else the passive sample. */
        val active: Int = DEFAULT_ACTIVE,
    )

    val defaultSkillSelection = SkillSelection()

    fun skillSelection(textures: UiTextureLoader, fresh: Boolean = false): SkillSelection {
        // skill_up_c.bmp is read only when skill_up_b.bmp fails to load.
        val b = loadSkillBitmap(fresh, textures, "basic_interface/skill_up_b.bmp")
            ?: loadSkillBitmap(fresh, textures, "basic_interface/skill_up_c.bmp")
        val a = loadSkillBitmap(fresh, textures, "basic_interface/skill_up_a.bmp")

        val activeSampled = sampleAccent(b)
        val passiveSampled = sampleAccent(a)
        // Returns the shared default instance when neither bitmap yields a usable colour.
        if (activeSampled == null && passiveSampled == null) {
            return defaultSkillSelection
        }

        // Each tint falls back to the other's sample, so one readable bitmap drives both.
        val active = activeSampled ?: passiveSampled ?: DEFAULT_ACTIVE
        val passive = passiveSampled ?: tintPassive(activeSampled ?: DEFAULT_ACTIVE)

        return SkillSelection(
            passive = passive,
            active = active,
        )
    }

    private fun loadSkillBitmap(
        fresh: Boolean,
        textures: UiTextureLoader,
        ciPath: String,
    ): Bitmap? =
        if (fresh) textures.reloadSkinUi(ciPath) else textures.loadCi(ciPath)

    /** Most common saturated opaque colour in the bitmap, ignoring magenta key pixels. */
    private fun sampleAccent(bmp: Bitmap?): Int? {
        if (bmp == null) return null
        val w = bmp.width
        val h = bmp.height
        if (w <= 0 || h <= 0) return null

        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)

        val histogram = HashMap<Int, Int>(64)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val px = pixels[y * w + x]
                // Pixels with alpha below 0x80 count as transparent.
                if ((px ushr 24) < 0x80) continue
                val r = (px ushr 16) and 0xFF
                val g = (px ushr 8) and 0xFF
                val b = px and 0xFF
                // Skips near-magenta colour-key pixels such as 0xFF00FF.
                if (r > 240 && g < 40 && b > 240) continue
                val mx = maxOf(r, g, b)
                val mn = minOf(r, g, b)
                // Skips greys and near-greys, e.g. (200,190,180) has a spread of 20.
                if (mx - mn < 28) continue
                // Alpha is forced to 0xFF so alpha variants of one RGB share a bucket.
                val key = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                histogram[key] = (histogram[key] ?: 0) + 1
            }
        }
        // This is null when every pixel was filtered. Ties go to whichever entry HashMap iterates
        // first.
        return histogram.maxByOrNull { it.value }?.key
    }

    /** Passive fallback: the active colour washed 35% toward white. */
    private fun tintPassive(active: Int): Int {
        val r = (active shr 16) and 0xFF
        val g = (active shr 8) and 0xFF
        val b = active and 0xFF
        val wash = 0.35f
        // For example, active 0xFF739CEE gives 115→164, 156→190, 238→243, i.e. 0xFFA4BEF3.
        val pr = (r + (255 - r) * wash).toInt().coerceIn(0, 255)
        val pg = (g + (255 - g) * wash).toInt().coerceIn(0, 255)
        val pb = (b + (255 - b) * wash).toInt().coerceIn(0, 255)
        return (0xFF shl 24) or (pr shl 16) or (pg shl 8) or pb
    }
}
