/*
 * Shows a full-screen dimmed overlay with one centred panel that walks the player through getting
 * game data, installing an app update or applying patches. Each show call rewrites the title,
 * message, button labels and the visibility of the status line, detail line, progress bar and the
 * three buttons, so the latest call fully decides what is on screen. The matching update calls
 * only refresh the status line, detail line and bar, so they assume their show call ran first. The
 * same onDownload and onStream callbacks fire whatever the first two buttons are labelled, so the
 * owner must track which state it last showed.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import net.telvetra.client.data.ResourceInstaller
import net.telvetra.client.data.thor.ThorPatcher

/**
 * Blocking overlay that prompts the player when no game data is present,
 * offers app updates, and shows download and patch progress.
 *
 * States:
 *   IDLE     — overlay hidden
 *   PROMPT   — "No game data found" + Download / Stream
 *   PROGRESS — progress bar + status and byte/rate details, with Cancel for downloads
 *   ERROR    — error text with Download / Stream, or Retry / Skip for updates and patches
 */
class ResourceSetupOverlay(context: Context) : FrameLayout(context) {

    /**
     * Layout sizes in unscaled units; each one goes through dp() before use, so the panel is
     * PANEL_W scaled wide and every button is BTN_W by BTN_H scaled.
     */
    companion object {
        private const val PANEL_W = 320
        private const val BTN_W = 84
        private const val BTN_H = 28
    }

    /**
     * Scales a size through RoWindowChrome.css so this panel matches the sizing of the other
     * chrome pieces built by RoWindowChrome.
     */
    private fun dp(v: Int): Int = RoWindowChrome.css(context, v)

    private val message = TextView(context).apply {
        setTextColor(Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(13).toFloat())
        typeface = Typeface.SANS_SERIF
        gravity = Gravity.START
        includeFontPadding = false
    }

    /**
     * Wraps the message so long update notes or error text can scroll inside the panel instead of
     * pushing the footer buttons off screen.
     */
    private val messageScroll = ScrollView(context).apply {
        isFillViewport = false
        overScrollMode = ScrollView.OVER_SCROLL_IF_CONTENT_SCROLLS
        addView(message, FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Caps the message area at a share of screen height. It runs in post() because the scroll
     * view's width is only known after layout.
     */
    private fun fitMessageScroll(maxFraction: Float = 0.42f) {
        messageScroll.post {
            // Example: on a 2000 px tall screen with maxFraction 0.35 the cap is 700 px. The floor
            // of dp(80) keeps a usable area on very short screens.
            val maxPx = (resources.displayMetrics.heightPixels * maxFraction)
                .toInt().coerceAtLeast(dp(80))
            // Before the first layout the width can be 0; using at least 1 keeps the EXACTLY spec
            // valid, although the measured height is then too large.
            val textW = messageScroll.width.coerceAtLeast(1)
            // Measures at the real width with unbounded height to get the full text height,
            // independent of any height already set on the scroll view.
            message.measure(
                MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            val contentH = message.measuredHeight
            val lp = messageScroll.layoutParams as LinearLayout.LayoutParams
            // A 900 px message against a 700 px cap gets a fixed 700 px box and scrolls. Shorter
            // text keeps WRAP_CONTENT so the panel shrinks to fit.
            lp.height = if (contentH > maxPx) maxPx else LayoutParams.WRAP_CONTENT
            messageScroll.layoutParams = lp
            // Puts the scroll position back at the start so a new message never opens partway
            // down.
            if (contentH > maxPx) messageScroll.scrollTo(0, 0)
        }
    }

    /** Restores wrap-content height so a previously fitted height does not carry over. */
    private fun resetMessageScrollHeight() {
        val lp = messageScroll.layoutParams as LinearLayout.LayoutParams
        lp.height = LayoutParams.WRAP_CONTENT
        messageScroll.layoutParams = lp
    }

    private val status = TextView(context).apply {
        setTextColor(Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(11).toFloat())
        typeface = Typeface.SANS_SERIF
        gravity = Gravity.START
        includeFontPadding = false
        visibility = GONE
    }

    private val detail = TextView(context).apply {
        setTextColor(Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(11).toFloat())
        typeface = Typeface.SANS_SERIF
        gravity = Gravity.START
        includeFontPadding = false
        visibility = GONE
    }

    /**
     * max is 100 so the update calls can pass whole percentages straight in.
     */
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100
        progress = 0
        visibility = GONE
    }

    /**
     * The label and meaning of this button change per state (Download, Update, Retry), but the
     * click always goes to onDownload.
     */
    private val downloadBtn = RoWindowChrome.button(context, "Download", onClick = {
        onDownload?.invoke()
    })

    /**
     * Labelled Stream or Skip depending on state. The click always goes to onStream.
     */
    private val streamBtn = RoWindowChrome.button(context, "Stream", onClick = {
        onStream?.invoke()
    })

    /**
     * Hidden until a download or app update progress state shows it.
     */
    private val cancelBtn = RoWindowChrome.button(context, "Cancel", onClick = {
        onCancel?.invoke()
    }).apply { visibility = GONE }

    private val footer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        setPadding(dp(10), dp(8), dp(10), dp(10))
        setBackgroundColor(0xFFF0F0F0.toInt())
        addView(downloadBtn, LinearLayout.LayoutParams(dp(BTN_W), dp(BTN_H)).apply {
            marginEnd = dp(8)
        })
        addView(streamBtn, LinearLayout.LayoutParams(dp(BTN_W), dp(BTN_H)))
        addView(cancelBtn, LinearLayout.LayoutParams(dp(BTN_W), dp(BTN_H)))
    }

    /**
     * Close is hidden, so the panel can only be left through the footer buttons or by the owner
     * calling dismiss().
     */
    private val titleChrome = RoWindowChrome.titleBar(context, "Game Resources", 1, showClose = false)

    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(dp(1))
        elevation = dp(8).toFloat()
        addView(titleChrome.root)
        addView(messageScroll, LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(16), dp(16), dp(16), dp(8))
        })
        addView(status, LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(16), 0, dp(16), dp(4))
        })
        addView(detail, LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(16), 0, dp(16), dp(6))
        })
        addView(progress, LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, dp(10)).apply {
            setMargins(dp(16), 0, dp(16), dp(12))
        })
        addView(footer)
    }

    var onDownload: (() -> Unit)? = null
    var onStream: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    /**
     * Starts hidden, so nothing shows until a show call runs.
     */
    init {
        visibility = GONE
        // The clickable root and the empty click listener make the dimmed backdrop take every
        // touch, so views underneath cannot be used while the overlay is up.
        isClickable = true
        setBackgroundColor(0xCC000000.toInt())
        setOnClickListener {}

        addView(panel, LayoutParams(dp(PANEL_W), LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
        // Fixes the title bar to the panel width and a scaled height of 30.
        titleChrome.root.layoutParams = LinearLayout.LayoutParams(
            dp(PANEL_W), RoWindowChrome.css(context, 30))
    }

    /**
     * Initial state when no game data exists. The host is only put into the message text.
     */
    fun showPrompt(host: String) {
        titleChrome.title.text = "Game Resources"
        message.text = "No game data found on this device.\n\n" +
            "Download the full client now (about 1.7 GB) for offline play, " +
            "or stream assets from $host as they are needed."
        status.visibility = GONE
        detail.visibility = GONE
        progress.visibility = GONE
        downloadBtn.text = "Download"
        streamBtn.text = "Stream"
        downloadBtn.visibility = VISIBLE
        streamBtn.visibility = VISIBLE
        cancelBtn.visibility = GONE
        resetMessageScrollHeight()
        // Resets first and then fits, so the new height depends only on this message. Skipping the
        // reset could leave an earlier capped height in place until the posted fit runs.
        fitMessageScroll(maxFraction = 0.35f)
        visibility = VISIBLE
        bringToFront()
    }

    fun showAppUpdate(notes: String, versionCode: Int, mandatory: Boolean) {
        titleChrome.title.text = "App Update"
        message.text = buildString {
            append("A new version is available")
            append(" (build $versionCode).")
            if (notes.isNotBlank()) {
                append("\n\n")
                append(notes)
            }
        }
        status.visibility = GONE
        detail.visibility = GONE
        progress.visibility = GONE
        downloadBtn.text = "Update"
        streamBtn.text = "Skip"
        downloadBtn.visibility = VISIBLE
        // For a mandatory update Skip is hidden, so Update is the only way forward.
        streamBtn.visibility = if (mandatory) GONE else VISIBLE
        cancelBtn.visibility = GONE
        resetMessageScrollHeight()
        fitMessageScroll(maxFraction = 0.45f)
        visibility = VISIBLE
        bringToFront()
    }

    /**
     * Hides the action buttons and shows Cancel, which goes to onCancel. No fit is needed because
     * the message is a single short line.
     */
    fun showAppUpdateProgress() {
        titleChrome.title.text = "App Update"
        message.text = "Downloading update…"
        status.text = "Starting…"
        detail.text = ""
        status.visibility = VISIBLE
        detail.visibility = VISIBLE
        progress.visibility = VISIBLE
        progress.progress = 0
        downloadBtn.visibility = GONE
        streamBtn.visibility = GONE
        cancelBtn.visibility = VISIBLE
        resetMessageScrollHeight()
        visibility = VISIBLE
        bringToFront()
    }

    fun updateAppUpdateProgress(bytesRead: Long, bytesTotal: Long) {
        // Example: 512 of 2048 bytes gives 25. A total of 0 or less means the size is unknown, so
        // the bar stays at 0 and only the bytes read so far are shown.
        progress.progress = if (bytesTotal > 0) {
            ((bytesRead.toDouble() / bytesTotal) * 100).toInt().coerceIn(0, 100)
        } else {
            0
        }
        status.text = "Downloading APK…"
        detail.text = when {
            bytesTotal > 0 -> "${ResourceInstaller.formatBytes(bytesRead)} / ${ResourceInstaller.formatBytes(bytesTotal)}"
            bytesRead > 0 -> ResourceInstaller.formatBytes(bytesRead)
            else -> ""
        }
        // Hides the detail line when there is nothing to report yet, so no empty gap is left above
        // the bar.
        detail.visibility = if (detail.text.isNotEmpty()) VISIBLE else GONE
    }

    /**
     * Retry goes to onDownload and Skip goes to onStream. Skip is only offered when canSkip is
     * true.
     */
    fun showAppUpdateError(text: String, canSkip: Boolean) {
        titleChrome.title.text = "App Update"
        message.text = text
        status.visibility = GONE
        detail.visibility = GONE
        progress.visibility = GONE
        downloadBtn.text = "Retry"
        streamBtn.text = "Skip"
        downloadBtn.visibility = VISIBLE
        streamBtn.visibility = if (canSkip) VISIBLE else GONE
        cancelBtn.visibility = GONE
        resetMessageScrollHeight()
        fitMessageScroll(maxFraction = 0.35f)
        visibility = VISIBLE
        bringToFront()
    }

    fun showProgress() {
        titleChrome.title.text = "Game Resources"
        message.text = "Downloading game resources…"
        status.text = "Starting…"
        detail.text = ""
        status.visibility = VISIBLE
        detail.visibility = VISIBLE
        progress.visibility = VISIBLE
        progress.progress = 0
        downloadBtn.visibility = GONE
        streamBtn.visibility = GONE
        cancelBtn.visibility = VISIBLE
        resetMessageScrollHeight()
        visibility = VISIBLE
        bringToFront()
    }

    /**
     * Expects showProgress to have run, because it does not change the buttons or the overlay's
     * visibility.
     */
    fun updateProgress(p: ResourceInstaller.Progress) {
        status.text = "${p.label}  (${p.fileIndex}/${p.fileCount})"
        // The fraction is clamped to 0..1, and toInt truncates, so 0.456 shows as 45.
        progress.progress = (p.fraction.coerceIn(0f, 1f) * 100).toInt()

        val bytes = when {
            p.bytesTotal > 0 -> "${ResourceInstaller.formatBytes(p.bytesRead)} / ${ResourceInstaller.formatBytes(p.bytesTotal)}"
            p.bytesRead > 0 -> ResourceInstaller.formatBytes(p.bytesRead)
            else -> null
        }
        // Speed and ETA are always added to the detail line, even when byte counts are unknown.
        val speed = ResourceInstaller.formatRate(p.bytesPerSecond)
        val eta = ResourceInstaller.formatEta(p.etaSeconds)
        detail.text = buildString {
            if (bytes != null) {
                append(bytes)
                append("  ·  ")
            }
            append(speed)
            append("  ·  ")
            append(eta)
            // A negative etaSeconds leaves off the " left" suffix and shows only what formatEta
            // returns.
            if (p.etaSeconds >= 0) append(" left")
        }
        // Unlike the other update calls, this always shows the detail line, because speed and ETA
        // are always present.
        detail.visibility = VISIBLE
    }

    fun showPatchProgress() {
        titleChrome.title.text = "Game Resources"
        message.text = "Checking for updates…"
        status.text = "Starting…"
        detail.text = ""
        status.visibility = VISIBLE
        detail.visibility = VISIBLE
        progress.visibility = VISIBLE
        progress.progress = 0
        downloadBtn.visibility = GONE
        streamBtn.visibility = GONE
        // No button is shown here, so the player cannot stop a patch run from this panel.
        cancelBtn.visibility = GONE
        resetMessageScrollHeight()
        visibility = VISIBLE
        bringToFront()
    }

    fun updatePatchProgress(p: ThorPatcher.Progress) {
        // When patchCount is 0 the index counter is left out and only the label is shown.
        status.text = if (p.patchCount > 0)
            "${p.label}  (${p.patchIndex}/${p.patchCount})"
        else p.label
        progress.progress = (p.fraction.coerceIn(0f, 1f) * 100).toInt()
        detail.text = when {
            p.bytesTotal > 0 ->
                "${ResourceInstaller.formatBytes(p.bytesRead)} / ${ResourceInstaller.formatBytes(p.bytesTotal)}"
            p.bytesRead > 0 ->
                ResourceInstaller.formatBytes(p.bytesRead)
            else -> ""
        }
        detail.visibility = if (detail.text.isNotEmpty()) VISIBLE else GONE
    }

    /**
     * Leaves the title as set by the previous show call. Retry goes to onDownload and Skip goes to
     * onStream.
     */
    fun showPatchError(text: String) {
        message.text = text
        status.visibility = GONE
        detail.visibility = GONE
        progress.visibility = GONE
        downloadBtn.text = "Retry"
        streamBtn.text = "Skip"
        downloadBtn.visibility = VISIBLE
        streamBtn.visibility = VISIBLE
        cancelBtn.visibility = GONE
        resetMessageScrollHeight()
        fitMessageScroll(maxFraction = 0.35f)
        visibility = VISIBLE
        bringToFront()
    }

    /**
     * Brings back the Download and Stream choices from the prompt with the given error text. The
     * title is not changed.
     */
    fun showError(text: String) {
        message.text = text
        status.visibility = GONE
        detail.visibility = GONE
        progress.visibility = GONE
        downloadBtn.text = "Download"
        streamBtn.text = "Stream"
        downloadBtn.visibility = VISIBLE
        streamBtn.visibility = VISIBLE
        cancelBtn.visibility = GONE
        resetMessageScrollHeight()
        fitMessageScroll(maxFraction = 0.35f)
        visibility = VISIBLE
        bringToFront()
    }

    /**
     * Only hides the overlay. Texts, labels and callbacks stay as they are until the next show
     * call replaces them.
     */
    fun dismiss() {
        visibility = GONE
    }
}
