/*
 * Shows a centered modal message window over a dimmed backdrop that absorbs taps, with the text in
 * a scroll area and OK and Cancel bitmap buttons. Every classic-size constant goes through px,
 * which uses the screen-fit scale and the device density relative to 1.5. Window art is read on
 * the IO dispatcher within the given scope and then set on the main thread; reloadArt re-reads the
 * skin art for the window and both buttons. show stores the callbacks and reveals the panel, and
 * each button hides the panel before running its stored callback.
 */
package net.telvetra.client.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Modal message box with OK / Cancel buttons drawn from skin bitmaps.
 */
@SuppressLint("ViewConstructor")
internal class Ep5MsgBoxPanel(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
) : FrameLayout(context) {

    private val density = resources.displayMetrics.density
    /**
     * Fits the classic-size window into the screen, clamped to 0.45–1.35.
     */
    private val scale: Float = run {
        val rawW = resources.displayMetrics.widthPixels.toFloat()
        val rawH = resources.displayMetrics.heightPixels.toFloat()
        // Keeps a 16dp margin around the window, and the floor of 1 keeps the fit ratios positive
        // on tiny or zero-sized displays.
        val usableW = (rawW - 16f * density).coerceAtLeast(1f)
        val usableH = (rawH - 16f * density).coerceAtLeast(1f)
        val fitW = usableW / (WIN_W * density / DENSITY_REF)
        val fitH = usableH / (WIN_H * density / DENSITY_REF)
        min(fitW, fitH).coerceIn(0.45f, 1.35f)
    }

    private val shell = FrameLayout(context)
    private val windowBg: ImageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
    }
    private val message = TextView(context).apply {
        setTextColor(0xFF000000.toInt())
        // At scale 1.35 and density 3, TEXT_SIZE 13 becomes 35 px; the 11 px floor keeps text
        // readable when the scale bottoms out.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(TEXT_SIZE).toFloat().coerceAtLeast(11f))
        typeface = Typeface.SANS_SERIF
        gravity = Gravity.TOP or Gravity.START
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        includeFontPadding = false
        setPadding(px(TEXT_PAD_H), px(TEXT_PAD_V), px(TEXT_PAD_H), px(TEXT_PAD_V))
    }

    private val okBtn: RoBmpButton
    private val cancelBtn: RoBmpButton

    private var onOk: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null

    init {
        visibility = View.GONE
        isClickable = true
        setBackgroundColor(0x66000000)
        // Together with isClickable this consumes taps on the dimmed area so views underneath
        // never receive them.
        setOnClickListener { /* swallow outside-window taps */ }

        val winW = px(WIN_W)
        val winH = px(WIN_H)
        shell.addView(windowBg, LayoutParams(winW, winH))

        val scroll = ScrollView(context).apply {
            isFillViewport = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(message, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        shell.addView(
            scroll,
            LayoutParams(px(TEXT_W), px(TEXT_H)).apply {
                leftMargin = px(TEXT_LEFT)
                topMargin = px(TEXT_TOP)
            },
        )

        // The button lambdas set the panel's own visibility, not the button's, so either click
        // closes the whole box before its callback runs.
        okBtn = skinButton("btn_ok.bmp", "btn_ok_a.bmp", "btn_ok_b.bmp",
            "$PREFIX/btn_ok.bmp") {
            visibility = View.GONE
            onOk?.invoke()
        }
        cancelBtn = skinButton("btn_cancel.bmp", "btn_cancel_a.bmp", "btn_cancel_b.bmp",
            "$PREFIX/btn_cancel.bmp") {
            visibility = View.GONE
            onCancel?.invoke()
        }
        shell.addView(
            okBtn,
            LayoutParams(px(BTN_W), px(BTN_H)).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                // With BTN_W 42, OK's right margin of 50 puts it just left of Cancel, leaving a
                // 4-unit gap at classic scale; when okOnly is set, OK stays in this spot.
                rightMargin = px(OK_RIGHT)
                bottomMargin = px(BTN_BOTTOM)
            },
        )
        shell.addView(
            cancelBtn,
            LayoutParams(px(BTN_W), px(BTN_H)).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = px(CANCEL_RIGHT)
                bottomMargin = px(BTN_BOTTOM)
            },
        )

        addView(shell, LayoutParams(winW, winH, Gravity.CENTER))

        loadArt()
    }

    /**
     * Truncates toward zero, so 280 at scale 1.35 and density 3 gives 756 px.
     */
    private fun px(classic: Int): Int = (classic * scale * density / DENSITY_REF).toInt()

    /**
     * @param okOnly when true, show only the OK button.
     */
    fun show(
        text: String,
        onOk: () -> Unit,
        onCancel: (() -> Unit)? = null,
        okOnly: Boolean = false,
    ) {
        message.text = text
        this.onOk = onOk
        this.onCancel = onCancel
        // Reset on every call, so a previous okOnly call cannot leave Cancel hidden.
        cancelBtn.visibility = if (okOnly) View.GONE else View.VISIBLE
        visibility = View.VISIBLE
        // Raises the panel above sibling views that were added after it.
        bringToFront()
    }

    fun dismiss() {
        visibility = View.GONE
    }

    fun reloadArt() {
        loadArt(fresh = true)
        okBtn.reload()
        cancelBtn.reload()
    }

    /**
     * Fallbacks are tried after the normal path: the login-interface copy, an upper-case name only
     * for OK buttons, then the basic_interface copy; the null entry is filtered out, so Cancel
     * gets two fallbacks and OK gets three.
     */
    private fun skinButton(
        normal: String,
        hover: String,
        pressed: String,
        loginFallback: String,
        onClick: () -> Unit,
    ): RoBmpButton = RoBmpButton(
        context = context,
        textures = textures,
        scope = scope,
        normalPath = normal,
        hoverPath = hover,
        pressedPath = pressed,
        fallbackPaths = listOf(
            loginFallback,
            if (normal.startsWith("btn_ok")) "BTN_OK.BMP" else null,
            "basic_interface/$normal",
        ).filterNotNull(),
        scaleType = ImageView.ScaleType.FIT_XY,
        onClick = onClick,
    )

    private fun loadArt(fresh: Boolean = false) {
        scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                // With skin overrides the plain window art wins over the login-interface copy.
                if (textures.skinOverridesEnabled()) {
                    loadWindow(WINDOW_BMP_ALT, fresh)
                        ?: loadWindow("win_msgbox1.bmp", fresh)
                        ?: loadWindow(WINDOW_BMP, fresh)
                } else {
                    loadWindow(WINDOW_BMP, fresh) ?: loadWindow(WINDOW_BMP_ALT, fresh)
                }
            } ?: return@launch
            withContext(Dispatchers.Main) { windowBg.setImageBitmap(bmp) }
        }
    }

    /** Loads window art; [fresh] re-reads skin UI art, otherwise CI-local copies are tried first. */
    private fun loadWindow(name: String, fresh: Boolean): Bitmap? = when {
        fresh -> textures.reloadSkinUi(name) ?: textures.load(name)
        else -> textures.loadCiLocalFirst(name) ?: textures.load(name)
    }

    companion object {
        /** Window size at classic scale. */
        const val WIN_W = 280
        const val WIN_H = 120
        /** Text block position and size. */
        const val TEXT_LEFT = 16
        const val TEXT_TOP = 20
        const val TEXT_W = 248
        const val TEXT_H = 70
        const val TEXT_SIZE = 13
        const val PREFIX = "login_interface"
        const val WINDOW_BMP = "$PREFIX/win_msgbox.bmp"
        const val WINDOW_BMP_ALT = "win_msgbox.bmp"
        const val TEXT_PAD_H = 4
        const val TEXT_PAD_V = 2
        const val BTN_W = 42
        const val BTN_H = 20
        /** Right margins of the OK and Cancel buttons. */
        const val OK_RIGHT = 50
        const val CANCEL_RIGHT = 4
        const val BTN_BOTTOM = 4
        const val MSG_QUIT_CONFIRM = 17
        /**
         * Classic constants are in 1.5-density units, so at density 1.5 and scale 1, px returns
         * its input unchanged.
         */
        private const val DENSITY_REF = 1.5f

        /** True when the message box window art can be resolved. */
        fun hasAssets(textures: UiTextureLoader): Boolean =
            textures.resolveFile(WINDOW_BMP) != null || textures.resolveFile(WINDOW_BMP_ALT) != null
    }
}
