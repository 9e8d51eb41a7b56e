package net.telvetra.client.ui

import android.content.Context
import android.text.InputFilter
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import net.telvetra.client.net.GuildPackets

/**
 * Small guild prompt beside the guild window: the name of a player to invite, or the reason
 * given when leaving the guild or expelling a member. Classic chrome until [applyEp5Chrome]
 * swaps in the Ep5 title bar and footer strip.
 */
class GuildHelperOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onInvite: (playerName: String) -> Unit,
    private val onLeave: (reason: String) -> Unit,
    private val onExpel: (member: GuildPackets.Member, reason: String) -> Unit,
) : FrameLayout(context) {

    private enum class Mode { INVITE, LEAVE, EXPEL }

    private var mode = Mode.INVITE
    private var expelTarget: GuildPackets.Member? = null
    private var ep5Title: Ep5TitleBar? = null
    private val scale = Ep5UiScale.forHud(context)

    private fun css(v: Int): Int = RoWindowChrome.css(context, v)

    private val classicTitle = RoWindowChrome.titleBar(context, "Guild", PANEL_W, showMinimize = false, onClose = { hide() })
    private val label = TextView(context).apply {
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
        includeFontPadding = false
    }
    private val field = RoWindowChrome.textField(context)
    private val footer = RoWindowChrome.footer(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        addView(RoWindowChrome.button(context, "OK") { submit() }, LinearLayout.LayoutParams(css(BTN_W), css(BTN_H)))
        addView(RoWindowChrome.button(context, "Cancel") { hide() }, LinearLayout.LayoutParams(css(BTN_W), css(BTN_H)).apply {
            marginStart = css(6)
        })
    }

    private val panel = object : LinearLayout(context) {
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) requestFocus()
            return super.dispatchTouchEvent(ev)
        }
    }.apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(css(1))
        elevation = css(10).toFloat()
        addView(classicTitle.root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, css(22)))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(css(10), css(8), css(10), css(8))
            addView(label)
            addView(field, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = css(4)
            })
        })
        addView(footer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    init {
        visibility = View.GONE
        addView(panel, LayoutParams(css(PANEL_W), ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER })
        RoWindowChrome.attachFocusOpacity(panel)
    }

    /** True while the prompt is on screen. */
    val isShowing: Boolean get() = visibility == View.VISIBLE

    /** Asks for the name of the player to invite. */
    fun showInvite() = open(Mode.INVITE, "Guild Invitation", "Player Name:", GuildPackets.NAME_LEN - 1)

    /** Asks for the reason before leaving the guild. */
    fun showLeave() = open(Mode.LEAVE, "Leave Guild", "Reason:", REASON_MAX)

    /** Asks for the reason before expelling [member]. */
    fun showExpel(member: GuildPackets.Member) {
        expelTarget = member
        open(Mode.EXPEL, "Expel ${member.name}", "Reason:", REASON_MAX)
    }

    /** Closes the prompt. */
    fun hide() {
        visibility = View.GONE
        expelTarget = null
        field.clearFocus()
    }

    /** Closes the prompt if open; true when the back press was used. */
    fun handleBack(): Boolean {
        if (!isShowing) return false
        hide()
        return true
    }

    /** Swaps the classic title bar for the Ep5 one and tiles the footer strip; a repeat call reloads the art. */
    fun applyEp5Chrome() {
        val bar = ep5Title
        if (bar != null) {
            bar.reloadArt()
        } else {
            val tb = Ep5OverlayChrome.makeEp5Title(
                context, textures, scope, scale,
                title = classicTitle.title.text.toString(),
                onClose = { hide() },
                classicWidth = PANEL_W,
            )
            ep5Title = tb
            Ep5OverlayChrome.replaceTitleBar(panel, classicTitle.root, tb.root)
        }
        Ep5OverlayChrome.tiledBackground(
            context, textures, scope, footer,
            "basic_interface/btnbar_mid2.bmp", "basic_interface/btnbar_mid.bmp",
        )
    }

    private fun open(mode: Mode, title: String, caption: String, maxLen: Int) {
        this.mode = mode
        classicTitle.title.text = title
        ep5Title?.setTitle(title)
        label.text = caption
        field.filters = arrayOf(InputFilter.LengthFilter(maxLen))
        field.setText("")
        visibility = View.VISIBLE
        HudZOrder.raise(this)
        field.requestFocus()
    }

    private fun submit() {
        val text = field.text?.toString()?.trim().orEmpty()
        val target = expelTarget
        when (mode) {
            Mode.INVITE -> {
                // An empty name keeps the prompt open.
                if (text.isEmpty()) return
                hide()
                onInvite(text)
            }
            Mode.LEAVE -> {
                hide()
                onLeave(text)
            }
            Mode.EXPEL -> {
                hide()
                if (target != null) onExpel(target, text)
            }
        }
    }

    private companion object {
        const val PANEL_W = 220
        const val BTN_W = 64
        const val BTN_H = 24
        /** The reason field of the leave and expel requests holds 40 bytes. */
        const val REASON_MAX = 39
    }
}
