/*
 * Hosts a yes/no or Ok-only prompt inside a full-screen frame and routes each call to whichever of
 * three dialog skins is active. The classic prompt is added at construction so a prompt can show
 * at once, while a coroutine probes for richer art and swaps the skin when it finds it. Each show
 * also runs a synchronous probe first, so art found late is still picked up before the prompt
 * appears. For the two bitmap skins the caller's callbacks are wrapped so the outer frame hides
 * before they run. The private title-bar box builds its own panel: a draggable title, a message
 * body and a footer row of bitmap buttons.
 */
package net.telvetra.client.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Invite prompt that picks its skin from the install's art: a titled
 * message box when `basic_interface/titlebar_mid.bmp` or a root-level
 * `btn_ok` / `BTN_OK` exists, otherwise [Ep5MsgBoxPanel] when its art
 * exists, otherwise the plain [InvitePromptOverlay].
 */
class AdaptiveInvitePromptOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
) : FrameLayout(context) {

    /**
     * Added in init, so the first prompt can render before the async probe returns.
     */
    private val classic = InvitePromptOverlay(context)
    private var titleBox: TitleMsgBox? = null
    private var msgBox: Ep5MsgBoxPanel? = null
    /**
     * Selects the branch taken by every call below. It starts as classic and can move to the
     * message box or to the title box, or from the message box to the title box. It never leaves
     * the title box.
     */
    private var active: View = classic

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        visibility = GONE
        addView(classic, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Runs asynchronously in scope, so active stays classic until the coroutine's Main step
        // finishes.
        resolveStyle()
    }

    fun show(text: String, onAccept: () -> Unit, onReject: () -> Unit) {
        // Runs before the when, so a skin promoted here receives this prompt.
        ensureSkin()
        when (val v = active) {
            is TitleMsgBox -> v.show(text, onOk = {
                visibility = GONE
                onAccept()
            }, onCancel = {
                visibility = GONE
                onReject()
            }, okOnly = false)
            is Ep5MsgBoxPanel -> v.show(text, onOk = {
                visibility = GONE
                onAccept()
            }, onCancel = {
                visibility = GONE
                onReject()
            }, okOnly = false)
            is InvitePromptOverlay -> v.show(text, onAccept, onReject)
        }
        // Set after the child is shown, so the outer frame and the active skin become visible
        // together.
        visibility = VISIBLE
        bringToFront()
    }

    /**
     * Passes no cancel callback, so the title box's close button only hides that box.
     */
    fun showOk(text: String) {
        ensureSkin()
        when (val v = active) {
            is TitleMsgBox -> v.show(text, onOk = { visibility = GONE }, onCancel = null, okOnly = true)
            is Ep5MsgBoxPanel -> v.show(text, onOk = { visibility = GONE }, onCancel = null, okOnly = true)
            is InvitePromptOverlay -> v.showOk(text)
        }
        visibility = VISIBLE
        bringToFront()
    }

    fun dismiss() {
        when (val v = active) {
            is TitleMsgBox -> v.dismiss()
            is Ep5MsgBoxPanel -> v.dismiss()
            is InvitePromptOverlay -> v.dismiss()
        }
        // The child's dismiss only hides it, and its stored callbacks are left as they were.
        visibility = GONE
    }

    /**
     * A promoted skin only reloads its own art and never re-probes. The classic skin re-runs the
     * probe, so newly installed art can promote it.
     */
    fun reloadArt() {
        when (val v = active) {
            is TitleMsgBox -> v.reloadArt()
            is Ep5MsgBoxPanel -> v.reloadArt()
            else -> resolveStyle()
        }
    }

    private fun ensureSkin() {
        // Promotion is one-way here: once a bitmap skin is active no probe is made.
        if (active is TitleMsgBox || active is Ep5MsgBoxPanel) return
        // Title art wins over message-box art. With only the message-box art present, the message
        // box is used. With neither, classic stays.
        if (hasTitleBarAssets(textures)) {
            promoteToTitleBox()
        } else if (Ep5MsgBoxPanel.hasAssets(textures)) {
            promoteToMsgBox()
        }
    }

    // Probes the art off the main thread, then swaps the skin on it.
    private fun resolveStyle() {
        scope.launch {
            // The two probes run one after the other on the IO dispatcher. Both results are in
            // hand before the Main step decides.
            val wantTitle = withContext(Dispatchers.IO) { hasTitleBarAssets(textures) }
            val wantMsg = withContext(Dispatchers.IO) { Ep5MsgBoxPanel.hasAssets(textures) }
            withContext(Dispatchers.Main) {
                // Title art promotes from either other skin. Message-box art promotes only from
                // classic, so it never replaces a title box.
                when {
                    wantTitle && active !is TitleMsgBox -> promoteToTitleBox()
                    !wantTitle && wantMsg && active !is Ep5MsgBoxPanel && active !is TitleMsgBox ->
                        promoteToMsgBox()
                }
            }
        }
    }

    private fun promoteToTitleBox() {
        // Drops whichever skin was showing, including any open prompt, whose callbacks then never
        // fire.
        removeAllViews()
        // A fresh box starts hidden, because its init sets GONE.
        val box = TitleMsgBox(context, textures, scope)
        titleBox = box
        msgBox = null
        active = box
        addView(box, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun promoteToMsgBox() {
        removeAllViews()
        val box = Ep5MsgBoxPanel(context, textures, scope)
        msgBox = box
        titleBox = null
        active = box
        addView(box, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    companion object {
        /**
         * Any one of the three paths resolving non-null is enough. The two root button names
         * differ only in case.
         */
        fun hasTitleBarAssets(textures: UiTextureLoader): Boolean =
            textures.resolveFile("basic_interface/titlebar_mid.bmp") != null ||
                textures.resolveFile("btn_ok.bmp") != null ||
                textures.resolveFile("BTN_OK.BMP") != null
    }

    /** Message box with title bar chrome and an Ok/Cancel button row. */
    private class TitleMsgBox(
        context: Context,
        private val textures: UiTextureLoader,
        private val scope: CoroutineScope,
    ) : FrameLayout(context) {

        /**
         * Converts the design-unit constants below into pixels for the HUD.
         */
        private val scale = Ep5UiScale.forHud(context)
        private val title: Ep5TitleBar
        private val message: TextView
        private val okBtn: RoBmpButton
        private val cancelBtn: RoBmpButton
        private val footerBg: Ep5OverlayChrome.HorizontalBarView
        private val panel: LinearLayout
        /**
         * Replaced on each show and read only when a button or the close control fires, so the
         * latest show's handlers always run.
         */
        private var onOk: (() -> Unit)? = null
        private var onCancel: (() -> Unit)? = null

        init {
            visibility = GONE
            // Clickable with an empty listener, so taps on the dim backdrop are consumed and do
            // not reach views underneath.
            isClickable = true
            setBackgroundColor(0x66000000)
            setOnClickListener { /* scrim swallow */ }
            footerBg = Ep5OverlayChrome.HorizontalBarView(context)
            // The close control acts as cancel: it hides the box, then calls onCancel if one was
            // given.
            title = Ep5OverlayChrome.makeEp5Title(
                context = context,
                textures = textures,
                scope = scope,
                scale = scale,
                title = "message",
                onClose = {
                    visibility = GONE
                    onCancel?.invoke()
                },
                classicWidth = PANEL_W,
            )
            message = TextView(context).apply {
                setTextColor(Color.BLACK)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(13))
                setIncludeFontPadding(false)
                gravity = Gravity.START or Gravity.TOP
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                setPadding(scale.px(10), scale.px(8), scale.px(10), scale.px(6))
                // Keeps the body at BODY_H scaled units even for a one-line message.
                minimumHeight = scale.px(BODY_H)
            }
            // The box is hidden before the callback runs, so a callback that calls show again
            // leaves the box visible.
            okBtn = bmpButton("btn_ok") {
                visibility = GONE
                onOk?.invoke()
            }
            cancelBtn = bmpButton("btn_cancel") {
                visibility = GONE
                onCancel?.invoke()
            }
            // Right-aligned Ok/Cancel row over the tiled button bar.
            val footer = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                setBackgroundColor(Color.TRANSPARENT)
                val p = scale.px(4)
                setPadding(scale.px(8), p, scale.px(8), p)
                val btnW = scale.px(BTN_W)
                val btnH = scale.px(BTN_H)
                val gap = scale.px(3)
                // A zero-width spacer with weight 1 takes the free width, so the buttons sit at
                // the right edge.
                addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
                addView(okBtn, LinearLayout.LayoutParams(btnW, btnH).apply { marginEnd = gap })
                addView(cancelBtn, LinearLayout.LayoutParams(btnW, btnH))
            }
            // Both fill the footer frame, which stacks the button row on top of the tiled bar.
            footerBg.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            footer.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

            panel = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = GradientDrawable().apply { setColor(Color.WHITE) }
                elevation = scale.px(12).toFloat()
                addView(title.root)
                addView(message, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ))
                // The footer frame has a fixed height of FOOTER_H scaled units, matching the
                // height given to the bar art.
                addView(FrameLayout(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        scale.px(FOOTER_H),
                    )
                    addView(footerBg)
                    addView(footer)
                })
            }
            // Dragging the title moves the whole panel through translation. The offset is never
            // reset, so a later show opens where the panel was left.
            enableDrag(title.root, panel)
            addView(
                panel,
                LayoutParams(scale.px(PANEL_W), LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER
                },
            )
            // Fills footerBg with the button-bar art. The same call is repeated in reloadArt.
            Ep5OverlayChrome.installHorizontalBar(
                textures, scope, footerBg, scale,
                "basic_interface/btnbar_mid2.bmp",
                FOOTER_H,
            )
        }

        /**
         * Only the Cancel button's visibility depends on okOnly; Ok is always shown.
         */
        fun show(text: String, onOk: () -> Unit, onCancel: (() -> Unit)?, okOnly: Boolean) {
            message.text = text
            this.onOk = onOk
            this.onCancel = onCancel
            cancelBtn.visibility = if (okOnly) GONE else VISIBLE
            visibility = VISIBLE
            bringToFront()
        }

        fun dismiss() {
            visibility = GONE
        }

        fun reloadArt() {
            title.reloadArt()
            okBtn.reload()
            cancelBtn.reload()
            Ep5OverlayChrome.installHorizontalBar(
                textures, scope, footerBg, scale,
                "basic_interface/btnbar_mid2.bmp",
                FOOTER_H,
            )
        }

        /**
         * Builds a button from a stem plus _a and _b suffixes. For "btn_cancel" this gives
         * btn_cancel.bmp, btn_cancel_a.bmp and btn_cancel_b.bmp, with fallbacks BTN_CANCEL.BMP,
         * BTN_CANCEL.bmp, basic_interface/btn_cancel.bmp and login_interface/btn_cancel.bmp.
         * Locale.ROOT keeps the case mapping the same on every device locale.
         */
        private fun bmpButton(stem: String, onClick: () -> Unit): RoBmpButton {
            val lower = stem.lowercase(Locale.ROOT)
            val upper = stem.uppercase(Locale.ROOT)
            return RoBmpButton(
                context = context,
                textures = textures,
                scope = scope,
                normalPath = "$lower.bmp",
                hoverPath = "${lower}_a.bmp",
                pressedPath = "${lower}_b.bmp",
                onClick = onClick,
                scaleType = ImageView.ScaleType.FIT_XY,
                fallbackPaths = listOf(
                    "$upper.BMP",
                    "$upper.bmp",
                    "basic_interface/$lower.bmp",
                    "login_interface/$lower.bmp",
                ),
            )
        }

        @SuppressLint("ClickableViewAccessibility")
        private fun enableDrag(handle: View, target: View) {
            var downX = 0f
            var downY = 0f
            var startTx = 0f
            var startTy = 0f
            var dragging = false
            // Raw screen coordinates are used because the handle moves with the panel, and local
            // coordinates would shift under the finger.
            handle.setOnTouchListener { _, ev ->
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = ev.rawX
                        downY = ev.rawY
                        startTx = target.translationX
                        startTy = target.translationY
                        // Returning true on down claims the gesture, so the move events reach this
                        // listener.
                        dragging = false
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = ev.rawX - downX
                        val dy = ev.rawY - downY
                        // Movement counts as a drag only beyond 4 px, compared as squared distance
                        // against 16. From a down at (100,100), a move to (103,102) gives 13 and
                        // does nothing, while (103,103) gives 18 and moves the panel by (3,3).
                        if (!dragging && dx * dx + dy * dy > 16f) dragging = true
                        if (dragging) {
                            target.translationX = startTx + dx
                            target.translationY = startTy + dy
                        }
                        true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> true
                    else -> false
                }
            }
        }

        companion object {
            /**
             * Design units, turned into pixels through scale. PANEL_W also sets the title bar's
             * classicWidth.
             */
            private const val PANEL_W = 280
            private const val BODY_H = 56
            private const val FOOTER_H = 27
            private const val BTN_W = 42
            private const val BTN_H = 20
        }
    }
}
