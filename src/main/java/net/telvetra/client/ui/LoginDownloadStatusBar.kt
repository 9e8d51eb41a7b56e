/*
 * Builds a translucent card pinned to the bottom of the login screen, with a title, three text
 * rows, a row of up to three buttons and a thin progress bar, for resource download, app update,
 * patching and preparation states. Every show method goes through showCard, which rewrites every
 * row, hides rows whose text is empty, and makes the bar visible and on top. The update methods
 * then change only the rows that move on each tick, without calling showCard. Because of that,
 * each update method is meant to follow its matching show call, except updatePatchProgress, which
 * calls showPatchProgress itself when the bar is hidden. The three buttons are fixed views whose
 * listeners read the callbacks at click time, so what a button means depends on the last card
 * shown and on the callbacks assigned. progressCancelAllowed carries the cancel choice from
 * showProgress into later updateProgress ticks.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import net.telvetra.client.data.ResourceInstaller
import net.telvetra.client.data.thor.ThorPatcher

/**
 * Login screen download/prompt UI.
 */
class LoginDownloadStatusBar(context: Context) : FrameLayout(context) {

    /** Invoked by the primary button (Download, Update or Retry). */
    var onDownload: (() -> Unit)? = null

    /** Invoked by the secondary button (Stream or Skip). */
    var onStream: (() -> Unit)? = null

    /**
     * Invoked by the Cancel button, which only showAppUpdateProgress and showProgress(allowCancel
     * = true) make visible; while it is null a tap does nothing.
     */
    var onCancel: (() -> Unit)? = null

    /**
     * Only showProgress sets this flag, and updateProgress reads it on every tick to choose the
     * tip and the Cancel visibility. It starts true, so updateProgress without an earlier
     * showProgress shows Cancel.
     */
    private var progressCancelAllowed = true

    /**
     * The single child of this frame; its rows are stacked in a fixed order: title, metrics,
     * detail, tip, buttons, then progress.
     */
    private val card: LinearLayout

    private val title: TextView
    /**
     * Holds byte counts, percent and rate. Any code path that leaves it empty also hides it.
     */
    private val metrics: TextView
    private val detail: TextView
    private val tip: TextView
    private val progress: ProgressBar
    private val downloadBtn: TextView
    private val streamBtn: TextView
    private val cancelBtn: TextView
    private val buttons: LinearLayout

    init {
        // All sizes go through this helper, and the results are used as raw pixels
        // (COMPLEX_UNIT_PX, padding, margins), so no further scaling is applied.
        fun dp(v: Int) = RoWindowChrome.css(context, v)

        title = TextView(context).apply {
            setTextColor(0xFFFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(18).toFloat())
            setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD))
            // Turning off font padding leaves the explicit top padding of each row as the only
            // vertical spacing between rows.
            includeFontPadding = false
        }

        metrics = TextView(context).apply {
            setTextColor(0xFFFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(14).toFloat())
            setTypeface(Typeface.SANS_SERIF)
            includeFontPadding = false
            setPadding(0, dp(6), 0, 0)
        }

        detail = TextView(context).apply {
            setTextColor(0xFFB8B8B8.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(12).toFloat())
            setTypeface(Typeface.SANS_SERIF)
            includeFontPadding = false
            setPadding(0, dp(4), 0, 0)
        }

        tip = TextView(context).apply {
            setTextColor(0xFF8A8A8A.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(11).toFloat())
            setTypeface(Typeface.SANS_SERIF)
            includeFontPadding = false
            setPadding(0, dp(8), 0, 0)
        }

        // The horizontal style gives a determinate bar, and max 100 means progress is set as a
        // whole percent.
        progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            // Two layers: a dark rounded track and a blue fill wrapped in a ClipDrawable that
            // reveals the fill from the start edge in proportion to its level.
            progressDrawable = LayerDrawable(
                arrayOf(
                    GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = dp(2).toFloat()
                        setColor(0xFF2A2A2A.toInt())
                    },
                    ClipDrawable(
                        GradientDrawable().apply {
                            shape = GradientDrawable.RECTANGLE
                            cornerRadius = dp(2).toFloat()
                            setColor(0xFF5EC8F0.toInt())
                        },
                        Gravity.START,
                        ClipDrawable.HORIZONTAL,
                    ),
                ),
            ).apply {
                // ProgressBar finds its layers by these ids and drives the level of the
                // android.R.id.progress layer from progress/max. Without the ids the fill would
                // not track the value.
                setId(0, android.R.id.background)
                setId(1, android.R.id.progress)
            }
        }

        downloadBtn = TextView(context).apply {
            text = "Download"
            setTextColor(0xFFFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(13).toFloat())
            setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD))
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = dp(4).toFloat()
                setColor(0xFF3A7CA5.toInt())
            }
            setPadding(dp(14), dp(8), dp(14), dp(8))
            // onDownload is read at click time, so assigning a new callback later takes effect
            // without rebuilding the button.
            setOnClickListener { onDownload?.invoke() }
            // All three buttons start hidden; showCard and updateProgress decide which of them
            // appear.
            visibility = GONE
        }

        streamBtn = TextView(context).apply {
            text = "Stream"
            setTextColor(0xFFE0E0E0.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(13).toFloat())
            setTypeface(Typeface.SANS_SERIF)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = dp(4).toFloat()
                setColor(0xFF3A3A3A.toInt())
            }
            setPadding(dp(14), dp(8), dp(14), dp(8))
            setOnClickListener { onStream?.invoke() }
            visibility = GONE
        }

        cancelBtn = TextView(context).apply {
            text = "Cancel"
            setTextColor(0xFFB0B0B0.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(12).toFloat())
            setTypeface(Typeface.SANS_SERIF)
            gravity = Gravity.CENTER
            setPadding(dp(8), dp(6), dp(8), dp(6))
            setOnClickListener { onCancel?.invoke() }
            visibility = GONE
        }

        // Buttons sit at the end of the row in the order Download, Stream, Cancel. The row is
        // hidden whenever none of them is visible, so its top padding adds no empty space.
        buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setPadding(0, dp(10), 0, 0)
            addView(downloadBtn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = dp(8)
            })
            addView(streamBtn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = dp(8)
            })
            addView(cancelBtn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            visibility = GONE
        }

        card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                // The alpha byte makes the card partly see-through over the login background.
                setColor(0xCC141414.toInt())
            }
            setPadding(dp(18), dp(16), dp(18), dp(14))
            elevation = dp(6).toFloat()
            addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(metrics, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(detail, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(tip, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(buttons, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(progress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(6)).apply {
                topMargin = dp(12)
            })
        }

        // The bar stays hidden until the first show call. It is not clickable, so taps that miss a
        // button fall through to views behind it.
        visibility = GONE
        isClickable = false
        addView(
            card,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                // The card is anchored to the bottom with side and bottom margins, and its height
                // wraps whichever rows are visible.
                gravity = Gravity.BOTTOM
                leftMargin = dp(16)
                rightMargin = dp(16)
                bottomMargin = dp(20)
            },
        )
    }

    /**
     * Sets every row, button label and visibility on each call, so nothing from the previous card
     * carries over. Callers that omit the labels get Download/Stream back by default.
     */
    private fun showCard(
        titleText: String,
        metricsText: String,
        detailText: String,
        tipText: String,
        progressVisible: Boolean,
        progressPercent: Int = 0,
        showDownload: Boolean = false,
        showStream: Boolean = false,
        showCancel: Boolean = false,
        downloadLabel: String = "Download",
        streamLabel: String = "Stream",
    ) {
        title.text = titleText
        metrics.text = metricsText
        // An empty string hides the row instead of leaving a blank line. For example, showPrompt
        // passes "" for metrics, so only title, detail and tip show.
        metrics.visibility = if (metricsText.isEmpty()) GONE else VISIBLE
        detail.text = detailText
        detail.visibility = if (detailText.isEmpty()) GONE else VISIBLE
        tip.text = tipText
        tip.visibility = if (tipText.isEmpty()) GONE else VISIBLE
        progress.visibility = if (progressVisible) VISIBLE else GONE
        // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
        progress.progress = progressPercent.coerceIn(0, 100)

        // Labels are written even when the buttons are hidden. Each card therefore decides whether
        // the primary button reads Download, Update or Retry.
        downloadBtn.text = downloadLabel
        streamBtn.text = streamLabel
        downloadBtn.visibility = if (showDownload) VISIBLE else GONE
        streamBtn.visibility = if (showStream) VISIBLE else GONE
        cancelBtn.visibility = if (showCancel) VISIBLE else GONE
        buttons.visibility = if (showDownload || showStream || showCancel) VISIBLE else GONE

        // Making the bar visible and then calling bringToFront moves it to the top of its parent's
        // drawing order, above siblings added after it.
        visibility = VISIBLE
        bringToFront()
    }

    /** User choice: full download vs stream as needed. */
    fun showPrompt(host: String) {
        // Offers both buttons, with no progress. The host string is placed into the tip text as
        // given.
        showCard(
            titleText = "Game resources",
            metricsText = "",
            detailText = "No game data found on this device.",
            tipText = "Download the full client (~1.7 GB) from $host for offline play, or stream assets as needed.",
            progressVisible = false,
            progressPercent = 0,
            showDownload = true,
            showStream = true,
            showCancel = false,
            downloadLabel = "Download",
            streamLabel = "Stream",
        )
    }

    fun showAppUpdate(notes: String, versionCode: Int, mandatory: Boolean) {
        // Takes the first non-blank line of the trimmed notes. For example, "\n \nFixes
        // crash\nMore" gives "Fixes crash". All-blank notes give "", so the default sentence is
        // used instead.
        val headline = notes.trim().lines().firstOrNull { it.isNotBlank() }.orEmpty()
        // A mandatory update hides the Skip button, leaving Update as the only choice.
        showCard(
            titleText = "App update",
            metricsText = "Build $versionCode",
            detailText = headline.ifEmpty { "A newer version is available." },
            tipText = if (mandatory) "This update is required to continue."
            else "You can skip for now.",
            progressVisible = false,
            showDownload = true,
            showStream = !mandatory,
            showCancel = false,
            downloadLabel = "Update",
            streamLabel = "Skip",
        )
    }

    fun showAppUpdateProgress() {
        // Shows Cancel and a bar at 0, which updateAppUpdateProgress then fills in.
        showCard(
            titleText = "Downloading update",
            metricsText = "Starting…",
            detailText = "APK",
            tipText = "Stay on Wi-Fi until the install prompt appears.",
            progressVisible = true,
            showDownload = false,
            showStream = false,
            showCancel = true,
            downloadLabel = "Download",
            streamLabel = "Stream",
        )
    }

    fun updateAppUpdateProgress(bytesRead: Long, bytesTotal: Long) {
        // The percent runs 0–100, not 0–1. For example, 512 of 2048 bytes gives 25.0, shown as
        // "25.0%", with the bar at 25. An unknown total (0 or less) gives 0.
        val fraction = if (bytesTotal > 0L) bytesRead.toDouble() / bytesTotal * 100.0 else 0.0
        // With a known total, the line shows read / total and percent. With only bytes read, it
        // shows the count alone. With neither, it shows "Starting…".
        metrics.text = if (bytesTotal > 0L) {
            "${ResourceInstaller.formatBytes(bytesRead)} / ${ResourceInstaller.formatBytes(bytesTotal)}  ·  ${"%.1f".format(fraction)}%"
        } else if (bytesRead > 0L) {
            ResourceInstaller.formatBytes(bytesRead)
        } else {
            "Starting…"
        }
        // Only metrics, detail and progress change; title, tip and buttons stay as
        // showAppUpdateProgress left them. The bar is not made visible here.
        detail.text = "APK"
        progress.progress = fraction.toInt().coerceIn(0, 100)
        metrics.visibility = VISIBLE
        detail.visibility = VISIBLE
        progress.visibility = VISIBLE
    }

    fun showAppUpdateError(text: String, allowStream: Boolean) {
        // The first line of the text becomes the detail, and the remaining lines are joined with
        // spaces into the tip. For example, "Timeout\nCheck network\nTry again" gives detail
        // "Timeout" and tip "Check network Try again". Single-line text leaves the tip empty and
        // hidden. A blank first line falls back to the whole text.
        showCard(
            titleText = "Update failed",
            metricsText = "",
            detailText = text.lines().firstOrNull().orEmpty().ifEmpty { text },
            tipText = text.lines().drop(1).joinToString(" ").trim(),
            progressVisible = false,
            showDownload = true,
            showStream = allowStream,
            showCancel = false,
            downloadLabel = "Retry",
            streamLabel = "Skip",
        )
    }

    /**
     * Full client download.
     * When [allowCancel] is false, hide Cancel + show required tip.
     */
    fun showProgress(allowCancel: Boolean = true) {
        // Stored before showCard so the updateProgress ticks that follow keep the same Cancel and
        // tip choice.
        progressCancelAllowed = allowCancel
        showCard(
            titleText = "Downloading game data",
            metricsText = "Starting…",
            detailText = "",
            tipText = if (allowCancel) TIP_FULL_DATA else TIP_FULL_DATA_REQUIRED,
            progressVisible = true,
            showDownload = false,
            showStream = false,
            showCancel = allowCancel,
            downloadLabel = "Download",
            streamLabel = "Stream",
        )
    }

    /** Shown after the user pressed Cancel, while the download stops. */
    fun showCancelling(titleText: String = "Downloading game data") {
        // Hides every button and the progress bar, so no further action can be taken while the
        // download stops.
        showCard(
            titleText = titleText,
            metricsText = "Cancelling…",
            detailText = "Please wait",
            tipText = "",
            progressVisible = false,
            showDownload = false,
            showStream = false,
            showCancel = false,
            downloadLabel = "Download",
            streamLabel = "Stream",
        )
    }

    fun updateProgress(p: ResourceInstaller.Progress) {
        // The fraction is clamped to 0–1 and then scaled. For example, 0.4237 gives 42.37, shown
        // as "42.4%", and the bar truncates it to 42.
        val fraction = p.fraction.coerceIn(0f, 1f) * 100.0
        // The byte text is null when neither count is known, and then the metrics line starts with
        // the percent.
        val byteLine = if (p.bytesTotal > 0L) {
            "${ResourceInstaller.formatBytes(p.bytesRead)} / ${ResourceInstaller.formatBytes(p.bytesTotal)}"
        } else if (p.bytesRead > 0L) {
            ResourceInstaller.formatBytes(p.bytesRead)
        } else {
            null
        }
        val rateStr = ResourceInstaller.formatRate(p.bytesPerSecond)
        // The line is joined with "  ·  ", e.g. "bytes / total  ·  42.4%  ·  rate". The rate is
        // left out when bytesPerSecond is 0 or less, even though it is still formatted above.
        val metricsLine = buildString {
            if (byteLine != null) append(byteLine).append("  ·  ")
            append("${"%.1f".format(fraction)}%")
            if (p.bytesPerSecond > 0L) append("  ·  ").append(rateStr)
        }
        metrics.text = metricsLine
        detail.text = "${p.label}  ·  ${p.fileIndex} of ${p.fileCount}"
        // The tip, Cancel and button row are set again from progressCancelAllowed on each tick.
        // Download and Stream are forced hidden, so the row shows at most Cancel.
        tip.text = if (progressCancelAllowed) TIP_FULL_DATA else TIP_FULL_DATA_REQUIRED
        tip.visibility = VISIBLE
        progress.progress = fraction.toInt().coerceIn(0, 100)
        metrics.visibility = VISIBLE
        detail.visibility = VISIBLE
        progress.visibility = VISIBLE
        cancelBtn.visibility = if (progressCancelAllowed) VISIBLE else GONE
        buttons.visibility = if (progressCancelAllowed) VISIBLE else GONE
        downloadBtn.visibility = GONE
        streamBtn.visibility = GONE
    }

    /** Thor patch update in progress. */
    fun showPatchProgress() {
        // Shows a bar at 0 with no buttons; updatePatchProgress fills in the rows.
        showCard(
            titleText = "Checking for updates",
            metricsText = "Starting…",
            detailText = "",
            tipText = "Applying patches from the update server.",
            progressVisible = true,
            showDownload = false,
            showStream = false,
            showCancel = false,
            downloadLabel = "Download",
            streamLabel = "Stream",
        )
    }

    fun updatePatchProgress(p: ThorPatcher.Progress) {
        // If the bar was hidden, for example after dismiss, the base patch card is rebuilt first.
        // If another card is showing, its rows are overwritten in place.
        if (visibility != VISIBLE) showPatchProgress()
        // The title comes from the label text, and order matters. A "Downloading…" or "Applying…"
        // label counts only when hasWork is true; otherwise it falls through to "Checking for
        // updates".
        title.text = when {
            p.hasWork && (p.label.startsWith("Downloading") || p.label.startsWith("Applying")) ->
                "Downloading updates"
            p.label == "Up to date" -> "Up to date"
            p.label.startsWith("Update server unreachable") -> "Update server unreachable"
            p.label == "Updates complete" -> "Updates installed"
            else -> "Checking for updates"
        }
        val fraction = p.fraction.coerceIn(0f, 1f) * 100.0
        // The first matching case wins. For example, with no byte counts, hasWork true, patchCount
        // 4 and fraction 0.5, the line reads "4 patch(es)  ·  50.0%".
        metrics.text = when {
            p.bytesTotal > 0L ->
                "${ResourceInstaller.formatBytes(p.bytesRead)} / ${ResourceInstaller.formatBytes(p.bytesTotal)}  ·  ${"%.1f".format(fraction)}%"
            p.bytesRead > 0L ->
                "${ResourceInstaller.formatBytes(p.bytesRead)}  ·  ${"%.1f".format(fraction)}%"
            p.hasWork && p.patchCount > 0 ->
                "${p.patchCount} patch(es)  ·  ${"%.1f".format(fraction)}%"
            p.label == "Updates complete" && p.patchCount > 0 ->
                "${p.patchCount} patch(es)  ·  100%"
            else -> ""
        }
        // Before the first patch starts (patchIndex 0) with work pending, the line reads "label  ·
        // 0 of N".
        detail.text = when {
            p.patchCount > 0 && p.patchIndex > 0 ->
                "${p.label}  ·  ${p.patchIndex} of ${p.patchCount}"
            p.hasWork && p.patchCount > 0 ->
                "${p.label}  ·  0 of ${p.patchCount}"
            else -> ""
        }
        tip.text = when {
            p.label == "Up to date" || p.label == "Updates complete" -> "Ready to play."
            p.label.startsWith("Update server unreachable") -> "Continuing with local data."
            p.hasWork -> "Stay on Wi-Fi while patches apply."
            else -> "Checking the update server…"
        }
        progress.progress = fraction.toInt().coerceIn(0, 100)
        // Visibility follows the text just computed, so cases that produce "" collapse their rows.
        metrics.visibility = if (metrics.text.isEmpty()) GONE else VISIBLE
        detail.visibility = if (detail.text.isEmpty()) GONE else VISIBLE
        tip.visibility = if (tip.text.isEmpty()) GONE else VISIBLE
        progress.visibility = VISIBLE
        // Only the row is hidden; the individual buttons keep their visibility from the previous
        // card.
        buttons.visibility = GONE
    }

    /** Shown while the title BGM is fetched. */
    fun showPreparingTitleBgm() {
        // Shows a bar at 0 with no buttons, and the labels are reset to their defaults.
        showCard(
            titleText = "Preparing…",
            metricsText = "",
            detailText = "Login music",
            tipText = "Downloading title BGM (01.mp3)…",
            progressVisible = true,
            showDownload = false,
            showStream = false,
            showCancel = false,
        )
    }

    /** Shown while the login background is fetched. */
    fun showPreparingLoginBackground() {
        showCard(
            titleText = "Preparing…",
            metricsText = "",
            detailText = "Login background",
            tipText = "Downloading loading splash (or bgi_temp)…",
            progressVisible = true,
            showDownload = false,
            showStream = false,
            showCancel = false,
        )
    }

    /**
     * Offers Retry and Skip. An empty first line falls back to a fixed message.
     */
    fun showPatchError(text: String) {
        showCard(
            titleText = "Update failed",
            metricsText = "",
            detailText = text.lines().firstOrNull().orEmpty().ifEmpty { "Could not apply updates." },
            tipText = "Retry, or skip and continue with local data.",
            progressVisible = false,
            showDownload = true,
            showStream = true,
            showCancel = false,
            downloadLabel = "Retry",
            streamLabel = "Skip",
        )
    }

    /**
     * Shows Download and Stream again with the same labels as showPrompt, so the same onDownload
     * and onStream callbacks serve both cards.
     */
    fun showError(text: String) {
        showCard(
            titleText = "Download failed",
            metricsText = "",
            detailText = text.lines().firstOrNull().orEmpty().ifEmpty { "Resource download failed." },
            tipText = "Retry the full download, or stream assets on demand.",
            progressVisible = false,
            showDownload = true,
            showStream = true,
            showCancel = false,
            downloadLabel = "Download",
            streamLabel = "Stream",
        )
    }

    /**
     * Only hides the bar; text, callbacks and progressCancelAllowed are kept until the next show
     * call overwrites them.
     */
    fun dismiss() {
        visibility = GONE
    }

    companion object {
        /**
         * showProgress and updateProgress pick between these two tips using progressCancelAllowed.
         */
        private const val TIP_FULL_DATA =
            "Stay on Wi-Fi — this is the whole game, and it only happens once"
        private const val TIP_FULL_DATA_REQUIRED =
            "Stay on Wi-Fi — full client download is required and cannot be cancelled"
    }
}
