/*
 * Builds a fixed-size login window as a FrameLayout. An inner shell holds a stretched background
 * image, two single-line text fields, a keep-credentials toggle and three bitmap buttons, each
 * placed with margins converted from classic coordinates by px. User edits and clicks go out
 * through LoginPanelCallbacks. setCredentials pushes values in with the syncing flag raised, so
 * those pushes are not echoed back. Artwork loads asynchronously on the given scope: files are
 * read on the IO dispatcher and applied afterwards, and reload repeats that load.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * EP5모드: 정렬된 로그인 UI만 표시한다.
 */
class Ep5LoginPanel(
    context: Context,
    internal val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val callbacks: LoginPanelCallbacks
) : FrameLayout(context), LoginPanelView {

    /**
     * Read once at construction, so every px result uses this density.
     */
    private val density = resources.displayMetrics.density
    /** 클래식 UI 좌표를 기기 픽셀로 변환한다. */
    private fun px(classic: Int): Int = (classic * SCALE * density / DENSITY_REF).toInt()

    /**
     * Sized to the full window; every child is positioned by margins relative to this container.
     */
    private val shell = FrameLayout(context)
    private val windowBg = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
    }

    private lateinit var userField: EditText
    private lateinit var passField: EditText
    private lateinit var keepBtn: ImageView
    private lateinit var connectBtn: RoBmpButton
    private lateinit var exitBtn: RoBmpButton
    private var registerBtn: RoBmpButton? = null
    /**
     * Kept separately from the image so loadArt can reapply the right bitmap once the art arrives.
     */
    private var keepChecked = false
    /**
     * Remembered so that setLoading re-enables the register button only when registration is
     * allowed.
     */
    private var registerAvailable = false
    /**
     * True only while setCredentials runs; both text watchers skip their callbacks during that
     * time.
     */
    private var syncing = false
    /**
     * Null until loadArt finishes, so toggling before then sets a null bitmap and shows no toggle
     * image.
     */
    private var keepOn: Bitmap? = null
    private var keepOff: Bitmap? = null

    init {
        userField = ep5Field(password = false).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // A null Editable is reported as an empty string.
                    if (!syncing) callbacks.onUsernameChanged(s?.toString().orEmpty())
                }
            })
        }
        passField = ep5Field(password = true).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    if (!syncing) callbacks.onPasswordChanged(s?.toString().orEmpty())
                }
            })
        }
        keepBtn = ImageView(context).apply {
            isClickable = true
            scaleType = ImageView.ScaleType.FIT_XY
            // A user click flips the state and notifies; programmatic changes pass notify = false.
            setOnClickListener { setKeepChecked(!keepChecked, notify = true) }
        }

        shell.addView(windowBg, LayoutParams(px(WIN_W), px(WIN_H)))

        shell.addView(
            userField,
            LayoutParams(px(FIELD_W), px(FIELD_H)).apply {
                leftMargin = px(FIELD_LEFT)
                topMargin = px(USER_TOP)
            }
        )
        shell.addView(
            passField,
            LayoutParams(px(FIELD_W), px(FIELD_H)).apply {
                leftMargin = px(FIELD_LEFT)
                topMargin = px(PASS_TOP)
            }
        )
        shell.addView(
            keepBtn,
            LayoutParams(px(SAVE_W), px(SAVE_H)).apply {
                // Anchored top-right, so the left edge sits at 280 - 10 - 38 = 232 classic units.
                gravity = Gravity.TOP or Gravity.END
                topMargin = px(SAVE_TOP)
                marginEnd = px(SAVE_RIGHT)
            }
        )

        connectBtn = bmpButton(
            normalPath = "login_interface/btn_connect.bmp",
            hoverPath = "login_interface/btn_connect_a.bmp",
            downPath = "login_interface/btn_connect_b.bmp",
            onClick = { callbacks.onLogin() }
        )
        exitBtn = bmpButton(
            normalPath = "login_interface/btn_exit.bmp",
            hoverPath = "login_interface/btn_exit_a.bmp",
            downPath = "login_interface/btn_exit_b.bmp",
            onClick = { callbacks.onExit() }
        )
        registerBtn = bmpButton(
            normalPath = "login_interface/btn_request.bmp",
            hoverPath = "login_interface/btn_request_a.bmp",
            downPath = "login_interface/btn_request_b.bmp",
            onClick = { callbacks.onRegister() }
        ).apply { visibility = View.GONE }

        shell.addView(
            registerBtn,
            LayoutParams(px(BTN_W), px(BTN_H)).apply {
                // Register is anchored bottom-left at 5 units; connect and exit are anchored
                // bottom-right, with exit spanning 233 to 275 and connect 188 to 230.
                gravity = Gravity.BOTTOM or Gravity.START
                leftMargin = px(REGISTER_LEFT)
                bottomMargin = px(BTN_BOTTOM)
            }
        )
        shell.addView(
            connectBtn,
            LayoutParams(px(BTN_W), px(BTN_H)).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = px(CONNECT_RIGHT)
                bottomMargin = px(BTN_BOTTOM)
            }
        )
        shell.addView(
            exitBtn,
            LayoutParams(px(BTN_W), px(BTN_H)).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = px(EXIT_RIGHT)
                bottomMargin = px(BTN_BOTTOM)
            }
        )

        addView(
            shell,
            LayoutParams(px(WIN_W), px(WIN_H))
        )
        // Gives the panel itself the window size before it is attached to a parent.
        layoutParams = LayoutParams(px(WIN_W), px(WIN_H))
        elevation = px(4).toFloat()

        // Runs after every view exists, because the load result writes into windowBg and keepBtn.
        loadArt()
    }

    override fun setCredentials(username: String, password: String, keep: Boolean) {
        // Raised before any setText so the watchers do not report these values back as user edits.
        syncing = true
        // setText is called only when the value differs, so an identical value leaves the field
        // untouched.
        if (userField.text.toString() != username) userField.setText(username)
        if (passField.text.toString() != password) passField.setText(password)
        applyPasswordMask(passField)
        // notify = false keeps the pushed keep state from being reported back through
        // onKeepChanged.
        setKeepChecked(keep, notify = false)
        syncing = false
    }

    override fun setLoading(loading: Boolean) {
        isEnabled = !loading
        userField.isEnabled = !loading
        passField.isEnabled = !loading
        keepBtn.isEnabled = !loading
        connectBtn.setEnabledVisual(!loading)
        exitBtn.setEnabledVisual(!loading)
        // Combined with registerAvailable, so finishing a load does not enable a register button
        // that is not allowed.
        registerBtn?.setEnabledVisual(!loading && registerAvailable)
    }

    override fun setRegisterAvailable(available: Boolean) {
        registerAvailable = available
        registerBtn?.visibility = if (available) View.VISIBLE else View.GONE
        // Uses the panel's isEnabled, which setLoading sets. A button made available during
        // loading therefore stays disabled until loading ends.
        registerBtn?.setEnabledVisual(registerAvailable && isEnabled)
    }

    override fun reload() = loadArt()

    private fun setKeepChecked(checked: Boolean, notify: Boolean) {
        keepChecked = checked
        keepBtn.setImageBitmap(if (checked) keepOn else keepOff)
        if (notify) callbacks.onKeepChanged(checked)
    }

    private fun ep5Field(password: Boolean): EditText = EditText(getContext()).apply {
        setBackgroundColor(Color.TRANSPARENT)
        setTextColor(Color.BLACK)
        setHintTextColor(0xFF666666.toInt())
        // Example: at density 1.5, px(12) is 16; at density 0.75 it is 8, so the 10-pixel floor
        // applies.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(12).toFloat().coerceAtLeast(10f))
        setPadding(px(2), 0, px(2), 0)
        // Single-line mode sets its own transformation, so it comes before the password mask.
        isSingleLine = true
        if (password) {
            inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            applyPasswordMask(this)
        } else {
            inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
    }

    private fun applyPasswordMask(field: EditText) {
        field.transformationMethod = PasswordTransformationMethod.getInstance()
    }

    /**
     * Every button built here prefers the local skin and stretches its bitmaps to the layout size.
     */
    private fun bmpButton(
        normalPath: String,
        hoverPath: String?,
        downPath: String?,
        onClick: () -> Unit
    ): RoBmpButton = RoBmpButton(
        context = context,
        textures = textures,
        scope = scope,
        normalPath = normalPath,
        hoverPath = hoverPath,
        pressedPath = downPath,
        preferLocalSkin = true,
        scaleType = ImageView.ScaleType.FIT_XY,
        onClick = onClick
    )

    /**
     * The three files are read one after another on the IO dispatcher. The background goes through
     * loadPlain and the toggle art through load. A null background leaves the current image in
     * place.
     */
    private fun loadArt() {
        scope.launch {
            val bg = withContext(Dispatchers.IO) {
                textures.loadPlain("login_interface/win_login.bmp")
            }
            val off = withContext(Dispatchers.IO) {
                textures.load("login_interface/chk_saveoff.bmp")
            }
            val on = withContext(Dispatchers.IO) {
                textures.load("login_interface/chk_saveon.bmp")
            }
            keepOff = off
            keepOn = on
            bg?.let { windowBg.setImageBitmap(it) }
            // Reapplies the current keep state with the new bitmaps without notifying callbacks.
            setKeepChecked(keepChecked, notify = false)
        }
    }

    companion object {
        /**
         * Asset paths are relative to the texture loader; WINDOW_BMP names the same file that
         * loadArt reads.
         */
        const val PREFIX = "login_interface"
        const val WINDOW_BMP = "$PREFIX/win_login.bmp"

        /** EP5모드 기본 해상도 기준 창 크기·위치 */
        const val WIN_W = 280
        /**
         * Window layout is given in classic units and converted by px, with the window at 280 by
         * 120.
         */
        const val WIN_H = 120
        const val FIELD_W = 127
        const val FIELD_H = 18
        const val FIELD_LEFT = 91
        const val USER_TOP = 29
        const val PASS_TOP = 61
        /** 「정보기억」 좌표: 우상단 기준 */
        const val SAVE_RIGHT = 10
        const val SAVE_TOP = 32
        const val SAVE_W = 38
        const val SAVE_H = 10
        const val BTN_W = 42
        const val BTN_H = 20
        const val BTN_BOTTOM = 4
        const val REGISTER_LEFT = 5
        const val CONNECT_RIGHT = 50
        const val EXIT_RIGHT = 5

        /**
         * At the reference density, every classic unit becomes 1.35 device pixels.
         */
        private const val SCALE = 1.35f
        private const val DENSITY_REF = 1.5f

        /**
         * Checks only that the window bitmap resolves to a file; the button and toggle images are
         * not checked.
         */
        fun hasAssets(textures: UiTextureLoader): Boolean =
            textures.resolveFile(WINDOW_BMP) != null
    }
}
