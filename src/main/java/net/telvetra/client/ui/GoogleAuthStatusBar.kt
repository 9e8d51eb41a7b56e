/*
 * Shows the Google sign-in state as a dark, rounded card inside a padded FrameLayout. The card
 * holds a title, a detail message, a spinner and a row of Retry and Logout buttons. The bar starts
 * hidden; showWorking, showError and hideBar each set the bar's own visibility and then every
 * child's, so whichever was called last fully decides what is shown. Button taps forward to the
 * nullable onRetry and onLogout callbacks, and all sizes go through dp().
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** 半透明的 Google 登录状态栏。 */
class GoogleAuthStatusBar(context: Context) : FrameLayout(context) {
  private val title: TextView
  private val detail: TextView
  private val progress: ProgressBar
  private val retry: TextView
  private val logout: TextView
  private val actions: LinearLayout
  private val card: LinearLayout

  /**
   * These are read when a button is tapped, not when the listener is built, so they can be set or
   * replaced after construction; while null, a tap does nothing.
   */
  var onRetry: (() -> Unit)? = null
  var onLogout: (() -> Unit)? = null

  init {
    title = TextView(context).apply {
      setTextColor(0xFFFFFFFF.toInt())
      // The size is given in raw pixels from dp(), so text scales with the same conversion as the
      // padding and ignores the system font-scale setting.
      setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(16).toFloat())
      typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
      includeFontPadding = false
      text = "Google Sign-In"
    }
    detail = TextView(context).apply {
      setTextColor(0xFFB8B8B8.toInt())
      setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(13).toFloat())
      typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
      includeFontPadding = false
      setPadding(0, dp(6), 0, 0)
      gravity = Gravity.CENTER_HORIZONTAL
      // Long messages are cut off after four lines, so the card's height stays bounded.
      maxLines = 4
    }
    progress = ProgressBar(context).apply {
      isIndeterminate = true
      visibility = View.GONE
    }
    retry = TextView(context).apply {
      text = "Retry"
      setTextColor(0xFFFFFFFF.toInt())
      setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(14).toFloat())
      typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
      gravity = Gravity.CENTER
      setPadding(dp(20), dp(10), dp(20), dp(10))
      background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(4).toFloat()
        setColor(0xFF3A6EA5.toInt())
      }
      visibility = View.GONE
      // The click handler reads the onRetry property at tap time rather than capturing its current
      // value.
      setOnClickListener { onRetry?.invoke() }
    }
    logout = TextView(context).apply {
      text = "Logout"
      setTextColor(0xFFDDDDDD.toInt())
      setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(13).toFloat())
      typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
      gravity = Gravity.CENTER
      setPadding(dp(16), dp(10), dp(16), dp(10))
      background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(4).toFloat()
        setColor(0xFF444444.toInt())
      }
      visibility = View.GONE
      setOnClickListener { onLogout?.invoke() }
    }
    actions = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      addView(retry, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      addView(logout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        // Logout keeps this 12dp start margin even when Retry is GONE, so with only Logout visible
        // it sits slightly right of centre.
        setMarginStart(dp(12))
      })
    }
    card = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(dp(16), dp(14), dp(16), dp(14))
      background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(8).toFloat()
        // The 0xCC alpha byte makes the card about 80% opaque, so game content shows faintly
        // through it.
        setColor(0xCC121212.toInt())
      }
      addView(title, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      ))
      addView(detail, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      ))
      addView(progress, LinearLayout.LayoutParams(dp(28), dp(28)).apply {
        topMargin = dp(10)
      })
      addView(actions, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = dp(12) })
    }
    // No top padding is set, only the left, right and bottom sides.
    setPadding(dp(12), 0, dp(12), dp(12))
    addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    // The bar stays hidden until showWorking or showError is called.
    visibility = View.GONE
  }

  /**
   * Every size in this view goes through RoWindowChrome.css, so changing that conversion rescales
   * the whole bar.
   */
  private fun dp(v: Int) = net.telvetra.client.ui.RoWindowChrome.css(context, v)

  /**
   * Shows the spinner and hides Retry; Logout is hidden unless asked for. Only the detail line
   * changes, and the title stays "Google Sign-In".
   */
  fun showWorking(message: String, showLogout: Boolean = false) {
    visibility = View.VISIBLE
    detail.text = message
    progress.visibility = View.VISIBLE
    retry.visibility = View.GONE
    logout.visibility = if (showLogout) View.VISIBLE else View.GONE
  }

  /**
   * Hides the spinner and shows Retry. Logout defaults to visible here, unlike in showWorking.
   */
  fun showError(message: String, showLogout: Boolean = true) {
    visibility = View.VISIBLE
    detail.text = message
    progress.visibility = View.GONE
    retry.visibility = View.VISIBLE
    logout.visibility = if (showLogout) View.VISIBLE else View.GONE
  }

  /**
   * Resets the children as well, so the next show call starts from a known state; the old detail
   * text stays until it is overwritten.
   */
  fun hideBar() {
    visibility = View.GONE
    progress.visibility = View.GONE
    retry.visibility = View.GONE
    logout.visibility = View.GONE
  }
}
