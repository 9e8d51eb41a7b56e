/*
 * Provides a full-screen black cover for loading: a center-cropped picture fills it and a
 * horizontal bar near the bottom shows 0–100 progress. Callers pick a picture name with pickImage
 * and try the paths from loadingRelPaths in order. They map status messages to bar values with
 * progressFor and pass those to setProgress, which clamps them. show resets the bar to zero and
 * raises the cover above its siblings; hide clears both picture and bar, so every show starts
 * fresh.
 */
package net.telvetra.client.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

/**
 * Starts GONE; being clickable and focusable, it consumes touches while visible instead of passing
 * them to views underneath.
 */
class LoadingOverlay(context: Context) : FrameLayout(context) {
    private val image = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setBackgroundColor(Color.BLACK)
    }
    /**
     * Both tint lists are cleared so the layered drawable keeps its own track and fill colors;
     * only indeterminate mode is tinted, with the fill color.
     */
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100
        progress = 0
        progressDrawable = buildBarDrawable()
        progressTintList = null
        secondaryProgressTintList = null
        indeterminateTintList = ColorStateList.valueOf(BAR_FILL)
    }

    init {
        setBackgroundColor(Color.BLACK)
        isClickable = true
        isFocusable = true
        visibility = GONE
        applyCoverElevation()
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val d = resources.displayMetrics.density
        // At density 2 the 10dp bar is 20px tall; the floor of 8px applies at low densities, e.g.
        // 0.75 gives 7 and is raised to 8.
        val barH = (BAR_HEIGHT_DP * d).toInt().coerceAtLeast(8)
        val side = (BAR_SIDE_DP * d).toInt()
        addView(
            progress,
            LayoutParams(LayoutParams.MATCH_PARENT, barH).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                // Leaves 48dp on each side and 28dp below the bar.
                setMargins(side, 0, side, (BAR_BOTTOM_DP * d).toInt())
            },
        )
    }

    /**
     * A null bitmap clears the old picture, leaving only the black background behind the bar.
     */
    fun show(bitmap: Bitmap?) {
        if (bitmap != null) {
            image.setImageBitmap(bitmap)
        } else {
            image.setImageDrawable(null)
        }
        progress.progress = 0
        visibility = VISIBLE
        bringToFront()
        applyCoverElevation()
    }

    /**
     * Setting both values doubles the z height, since z is elevation plus translationZ: at density
     * 2 each is 128px, so z is 256px.
     */
    private fun applyCoverElevation() {
        val dp = COVER_ELEVATION_DP * resources.displayMetrics.density
        elevation = dp
        translationZ = dp
    }

    fun setProgress(percent: Int) {
        // For example, 150 shows as 100 and -5 as 0.
        progress.progress = percent.coerceIn(0, 100)
    }

    fun hide() {
        visibility = GONE
        // Dropping the drawable releases this view's reference to the last bitmap.
        image.setImageDrawable(null)
        progress.progress = 0
    }

    companion object {
        const val DEFAULT_IMAGE = "loading00.jpg"
        /**
         * Seven names, loading00.jpg through loading06.jpg.
         */
        val DEFAULT_IMAGES = (0..6).map { "loading%02d.jpg".format(it) }
        private const val COVER_ELEVATION_DP = 64f
        private const val BAR_HEIGHT_DP = 10f
        private const val BAR_SIDE_DP = 48f
        private const val BAR_BOTTOM_DP = 28f
        private const val BAR_FILL = 0xFFE8C060.toInt()
        private const val BAR_TRACK = 0xFF2A2A2A.toInt()

        /** Pick a random `loading{NN}.jpg` basename from [names], or from the defaults when empty. */
        fun pickImage(names: List<String>, allowDefaults: Boolean = true): String? {
            if (names.isNotEmpty()) {
                // A non-empty list is used as is and the defaults are ignored; with an empty list
                // and allowDefaults false the result is null.
                return names.random()
            }
            if (!allowDefaults) return null
            return DEFAULT_IMAGES.random()
        }

        /** Candidate paths: the folder for the current orientation first, then the other, then the bare name. */
        fun loadingRelPaths(name: String, landscape: Boolean): List<String> {
            // Strips any folder part after either slash kind; "a/b\\loading03.jpg" becomes
            // "loading03.jpg", and a blank name becomes DEFAULT_IMAGE.
            val base = name.substringAfterLast('/').substringAfterLast('\\').trim().ifEmpty { DEFAULT_IMAGE }
            val preferred = if (landscape) "loading/landscape/$base" else "loading/portrait/$base"
            val alternate = if (landscape) "loading/portrait/$base" else "loading/landscape/$base"
            // In landscape with "loading03.jpg": landscape, portrait, the bare name, then
            // loading00.jpg; distinct drops the duplicate when the name already equals
            // DEFAULT_IMAGE.
            return listOf(preferred, alternate, base, DEFAULT_IMAGE).distinct()
        }

        /** Approximate download + setup progress (0–100) for a status message. */
        fun progressFor(msg: String): Int? {
            val m = msg.trim()
            // The first matching branch wins, and unrecognized messages return null; both failure
            // messages also return 100, so the bar ends full.
            return when {
                m.startsWith("Fetching ") -> 2
                m.startsWith("GET ") -> 5
                m.startsWith("Loading ") && m.endsWith(".gnd") -> 12
                m.startsWith("Loading ") && m.endsWith(".gat") -> 22
                m.startsWith("Loading ") && m.endsWith(".rsw") -> 32
                m.startsWith("Building ground") -> 45
                m.startsWith("Ground ready") -> 70
                m.startsWith("Baking ") -> 72
                // Parses "Baked n/d …": for "Baked 3/10 models", n is 3 and d is 10, giving 70 + 9
                // = 79; n equal to d gives 30, capped at 29, so 99.
                m.startsWith("Baked ") -> {
                    val slash = m.indexOf('/')
                    val start = m.indexOf(' ')
                    if (slash > start && start >= 0) {
                        val n = m.substring(start + 1, slash).toIntOrNull()
                        val d = m.substring(slash + 1).substringBefore(' ').toIntOrNull()
                        // A missing number or a zero denominator yields null instead of dividing
                        // by zero.
                        if (n != null && d != null && d > 0) {
                            70 + ((n * 30) / d).coerceIn(0, 29)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
                m.startsWith("Models ready") -> 98
                m.startsWith("Uploading map") -> 99
                m.startsWith("Map ready") || m.startsWith("Ground only") -> 100
                m.startsWith("Map load failed") || m.startsWith("Models failed") -> 100
                else -> null
            }
        }

        /**
         * The ids let ProgressBar find the track and fill layers; the ClipDrawable reveals the
         * fill from the start edge in proportion to the level that ProgressBar sets from progress.
         */
        private fun buildBarDrawable(): LayerDrawable {
            val track = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 4f
                setColor(BAR_TRACK)
            }
            val fill = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 4f
                setColor(BAR_FILL)
            }
            val clip = ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL)
            return LayerDrawable(arrayOf<Drawable>(track, clip)).apply {
                setId(0, android.R.id.background)
                setId(1, android.R.id.progress)
            }
        }
    }
}
