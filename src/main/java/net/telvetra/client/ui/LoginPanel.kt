/*
 * Builds a fixed-width log-on window: a title bar, a white body with ID and password fields and a
 * Keep checkbox, and a grey footer with Register, Connect and Exit. User edits and taps go out
 * through LoginPanelCallbacks, and the owner pushes state back in through the LoginPanelView
 * methods. The syncing flag keeps programmatic updates from echoing back out as edit callbacks.
 * Register stays disabled until it is marked available and the panel is not loading.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope

class LoginPanel(
    context: Context,
    textures: UiTextureLoader,
    scope: CoroutineScope,
    private val callbacks: LoginPanelCallbacks,
) : FrameLayout(context), LoginPanelView {

    /**
     * Adds no members; any implementation can be passed as the callbacks parameter.
     */
    interface Callbacks : LoginPanelCallbacks

    private val density = resources.displayMetrics.density

    private val userField = RoWindowChrome.textField(context).apply {
        hint = "Username"
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Skipped while setCredentials is writing text, so only user typing is reported.
                if (!syncing) callbacks.onUsernameChanged(s?.toString().orEmpty())
            }
        })
    }

    private val passField = RoWindowChrome.textField(context, true).apply {
        hint = "Password"
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (!syncing) callbacks.onPasswordChanged(s?.toString().orEmpty())
            }
        })
    }

    private val titleChrome = RoWindowChrome.titleBar(
        context,
        "Log On",
        widthDp = 252.coerceAtLeast(240),
        showMinimize = false,
        onClose = { callbacks.onExit() },
    )
    private val connectBtn = RoWindowChrome.button(context, "Connect") { callbacks.onLogin() }
    private val registerBtn = RoWindowChrome.button(context, "Register") { callbacks.onRegister() }
    private val exitBtn = RoWindowChrome.button(context, "Exit") { callbacks.onExit() }

    private val body = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val pad = px(12f)
        setPadding(pad, px(10f), pad, px(6f))
        setBackgroundColor(Color.WHITE)
        addView(
            RoWindowChrome.labeledField(context, "ID", userField),
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = px(8f) },
        )
        addView(
            RoWindowChrome.labeledField(context, "Password", passField),
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = px(8f) },
        )
        // keepBox is assigned here, while the body is built, which is why it is declared lateinit
        // further down with no initializer.
        keepBox = RoWindowChrome.checkbox(context, "Keep", false) { checked ->
            callbacks.onKeepChanged(checked)
        }
        addView(keepBox.root)
    }

    private val footer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(px(8f), px(6f), px(8f), px(8f))
        setBackgroundColor(0xFFF0F0F0.toInt())
        addView(
            registerBtn,
            LinearLayout.LayoutParams(px(BTN_REGISTER_W), px(BTN_H)),
        )
        // This weighted spacer takes up the free width, keeping Register on the left and Connect
        // and Exit on the right.
        addView(
            View(context),
            LinearLayout.LayoutParams(0, 0, 1f),
        )
        addView(
            connectBtn,
            LinearLayout.LayoutParams(px(BTN_W), px(BTN_H)).apply { marginEnd = px(6f) },
        )
        addView(
            exitBtn,
            LinearLayout.LayoutParams(px(BTN_W), px(BTN_H)),
        )
    }

    init {
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = RoWindowChrome.panelBackground(RoWindowChrome.css(context, 1))
            elevation = px(4f).toFloat()
            addView(titleChrome.root)
            addView(body)
            addView(footer)
        }
        addView(
            panel,
            FrameLayout.LayoutParams(px(WIN_W), LayoutParams.WRAP_CONTENT),
        )
        // Gives the panel a fixed width and wrap-content height for whichever container adds it.
        layoutParams = FrameLayout.LayoutParams(px(WIN_W), LayoutParams.WRAP_CONTENT)
        titleChrome.root.layoutParams = LinearLayout.LayoutParams(
            px(WIN_W),
            RoWindowChrome.css(context, 30),
        )
        // Register starts disabled until setRegisterAvailable enables it.
        RoWindowChrome.setButtonEnabled(context, registerBtn, false)
    }

    /**
     * These initializers run after the properties above and after init, so giving one a value
     * earlier during construction would be overwritten.
     */
    private var registerAvailable = false
    private lateinit var keepBox: RoWindowChrome.CheckBox
    private var syncing = false

    override fun setCredentials(username: String, password: String, keep: Boolean) {
        syncing = true
        // Text is only replaced when it differs, which avoids needless edits and watcher calls for
        // unchanged fields.
        if (userField.text.toString() != username) userField.setText(username)
        if (passField.text.toString() != password) passField.setText(password)
        passField.transformationMethod = PasswordTransformationMethod.getInstance()
        // notify false keeps this restore from calling onKeepChanged.
        keepBox.setChecked(keep, notify = false)
        syncing = false
    }

    override fun setLoading(loading: Boolean) {
        isEnabled = !loading
        userField.isEnabled = !loading
        passField.isEnabled = !loading
        RoWindowChrome.setButtonEnabled(context, connectBtn, !loading)
        // Register needs both conditions, so ending a load re-enables it only if it was marked
        // available.
        RoWindowChrome.setButtonEnabled(context, registerBtn, !loading && registerAvailable)
        RoWindowChrome.setButtonEnabled(context, exitBtn, !loading)
    }

    override fun setRegisterAvailable(available: Boolean) {
        registerAvailable = available
        // isEnabled is false while loading, so marking it available mid-load leaves the button
        // disabled until setLoading(false).
        RoWindowChrome.setButtonEnabled(context, registerBtn, available && isEnabled)
    }

    override fun reload() {
    }

    private fun px(classic: Float): Int =
        (classic * SCALE * density / DENSITY_REF_SCALE).toInt()

    companion object {
        private const val DENSITY_REF_SCALE = 1.5f
        private const val SCALE = 1.35f
        private const val WIN_W = 280f
        private const val BTN_W = 64f
        private const val BTN_REGISTER_W = 72f
        private const val BTN_H = 24f
    }
}
