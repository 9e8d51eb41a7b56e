/*
 * Shows a full-screen reveal for an obtained card. show() takes an ItemObtainEvent and ignores it
 * unless its type is 6. Otherwise it fills the name label, starts loading the card art, makes the
 * overlay visible, plays a sound and runs the entry animations. The card scales and fades in while
 * a one-shot starburst and two endless animators drive the fields of lightFx, redrawing it on
 * every update. The animator handles and the art job are kept in fields so stopAnimations() and
 * dismiss() can cancel them; dismiss() runs from the Get button or release(), hides the overlay
 * and restores the card's scale and alpha.
 */
package net.telvetra.client.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import net.telvetra.client.audio.WavSoundPlayer
import net.telvetra.client.model.ItemObtainEvent
import net.telvetra.client.sprite.ItemInfoRepository

/** Full-screen card-obtain reveal. */
class CardGetOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val itemInfo: ItemInfoRepository,
    private val scope: CoroutineScope,
    private val sounds: WavSoundPlayer? = null,
) : FrameLayout(context) {
    /**
     * Dark scrim under the content; being clickable, it takes touches in the empty area so they do
     * not reach views behind the overlay.
     */
    private val scrim = View(context).apply {
        setBackgroundColor(Color.argb(190, 0, 0, 0))
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        isClickable = true
    }

    private val lightFx = CardLightFxView(context)

    /**
     * White rounded frame laid out at 208 x 288 dp; its 4 dp padding on every side leaves exactly
     * 200 x 280 dp for the art it holds.
     */
    private val cardFrame = FrameLayout(context).apply {
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = dp(6).toFloat()
            setStroke(dp(3), Color.WHITE)
        }
        setPadding(dp(4), dp(4), dp(4), dp(4))
        elevation = dp(10).toFloat()
    }

    private val cardArt = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        adjustViewBounds = true
        // Solid fill seen while no bitmap is set, including when the art load delivers null.
        setBackgroundColor(Color.parseColor("#4A90D9"))
    }

    private val nameLabel = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        gravity = Gravity.CENTER
        setShadowLayer(4f, 0f, 2f, Color.argb(200, 0, 0, 0))
        maxLines = 2
    }

    private val shareBtn = TextView(context).apply {
        text = "\u2934"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#3B82F6"))
        }
        isClickable = true
        setOnClickListener {}
    }

    private val getBtn = TextView(context).apply {
        text = "Get"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        background = GradientDrawable().apply {
            setColor(Color.parseColor("#3B82F6"))
            cornerRadius = dp(12).toFloat()
        }
        setOnClickListener { dismiss() }
    }

    /**
     * Handles to the running animators and the art job, kept so stopAnimations() and dismiss() can
     * cancel them; null when nothing is running.
     */
    private var lightAnim: ValueAnimator? = null
    private var spinAnim: ValueAnimator? = null
    private var flareBurst: AnimatorSet? = null
    private var artJob: Job? = null
    /**
     * Item id of the card last passed to show(); the art callback compares against it to drop a
     * bitmap that arrives for a card no longer shown.
     */
    private var shownItemId = 0

    private val centerColumn = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }

    private val nameRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Starts hidden; clickable and focusable so the overlay itself takes input once shown.
     */
    init {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        visibility = GONE
        isClickable = true
        isFocusable = true

        addView(scrim)

        // Holds the light effect first and the content column second, so the rays are drawn behind
        // the card.
        val foreground = FrameLayout(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        addView(foreground)

        foreground.addView(lightFx, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        cardFrame.addView(cardArt, LayoutParams(dp(200), dp(280)))
        centerColumn.addView(
            cardFrame,
            LinearLayout.LayoutParams(dp(208), dp(288)).apply { gravity = Gravity.CENTER_HORIZONTAL },
        )

        // Width 0 with weight 1 gives the label whatever the row has left after the 36 dp share
        // button and its 10 dp margin.
        nameRow.addView(nameLabel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        nameRow.addView(
            shareBtn,
            LinearLayout.LayoutParams(dp(36), dp(36)).apply { marginStart = dp(10) },
        )

        centerColumn.addView(
            nameRow,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(18)
                marginStart = dp(40)
                marginEnd = dp(40)
            },
        )

        centerColumn.addView(
            getBtn,
            LinearLayout.LayoutParams(dp(220), dp(48)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(28)
            },
        )

        foreground.addView(
            centerColumn,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
                marginStart = dp(16)
                marginEnd = dp(16)
            },
        )
    }

    fun show(event: ItemObtainEvent) {
        // Type 6 is a card item.
        if (event.type != 6) {
            return
        }
        // Called before the lookups below that read item data.
        itemInfo.ensureLoaded()
        shownItemId = event.itemId
        nameLabel.text = itemInfo.displayName(event.itemId, event.identified)
        // Cancels any art load from a previous show and clears the old image, so the last card's
        // art never appears under the new name.
        artJob?.cancel()
        cardArt.setImageDrawable(null)
        // The callback skips a bitmap for an item other than shownItemId, and on null leaves the
        // art cleared so the blue fill shows.
        artJob = textures.bindCardBmp(
            scope,
            itemInfo.cardIllust(event.itemId),
            itemInfo.resourceName(event.itemId, event.identified),
        ) { bmp ->
            if (shownItemId != event.itemId) {
                return@bindCardBmp
            }
            if (bmp != null) {
                cardArt.setImageBitmap(bmp)
                cardArt.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        }
        // Raises the overlay above its siblings in the parent before it becomes visible.
        bringToFront()
        visibility = VISIBLE
        sounds?.play(CARD_GET_WAV)
        playEnterAnimation()
    }

    fun isShowing(): Boolean = visibility == VISIBLE

    /**
     * Cancels the stored animators and the art job, hides the overlay, and puts the card back to
     * full scale and alpha and the light effect to its reset state, so the next show starts from
     * known values.
     */
    fun dismiss() {
        stopAnimations()
        artJob?.cancel()
        artJob = null
        visibility = GONE
        cardFrame.scaleX = 1f
        cardFrame.scaleY = 1f
        cardFrame.alpha = 1f
        lightFx.reset()
    }

    fun release() {
        dismiss()
    }

    private fun playEnterAnimation() {
        stopAnimations()
        // Start state for the pop-in: scale goes 0.72 to an overshoot of 1.05 and settles at 1
        // over 420 ms, while alpha reaches 1 already at 280 ms, so the card is opaque before it
        // stops growing.
        cardFrame.scaleX = 0.72f
        cardFrame.scaleY = 0.72f
        cardFrame.alpha = 0f

        ObjectAnimator.ofFloat(cardFrame, View.SCALE_X, 0.72f, 1.05f, 1f).apply {
            duration = 420
            interpolator = DecelerateInterpolator()
            start()
        }
        ObjectAnimator.ofFloat(cardFrame, View.SCALE_Y, 0.72f, 1.05f, 1f).apply {
            duration = 420
            interpolator = DecelerateInterpolator()
            start()
        }
        ObjectAnimator.ofFloat(cardFrame, View.ALPHA, 0f, 1f).apply {
            duration = 280
            start()
        }

        // One-time starburst when the card reveals.
        lightFx.intensity = 0.4f
        lightFx.lineSpread = 0.08f
        lightFx.bloom = 0.05f
        lightFx.flarePhase = 0f
        lightFx.spinDeg = 0f

        // One-shot burst over 700 ms: at t = 0 it sets spread 0.08, bloom 0 and intensity 0.55; at
        // t = 1 spread, bloom and intensity all reach 1. Bloom follows t squared, so at t = 0.5 it
        // is only 0.25.
        flareBurst = AnimatorSet().apply {
            play(
                ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 700
                    interpolator = DecelerateInterpolator()
                    addUpdateListener { anim ->
                        val t = anim.animatedValue as Float
                        lightFx.lineSpread = 0.08f + 0.92f * t
                        lightFx.bloom = t * t
                        lightFx.intensity = 0.55f + 0.45f * t
                        lightFx.invalidate()
                    }
                },
            )
            start()
        }

        // Endless 2 s pulse starting after 500 ms, so it overlaps the last 200 ms of the burst and
        // both write the same fields. pulse = sin(2πt): at t = 0.25 it is 1, giving spread 1,
        // bloom 1 and intensity 1; at t = 0.75 it is −1, giving 0.92, 0.88 and 0.70.
        lightAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2000
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = AccelerateDecelerateInterpolator()
            startDelay = 500
            addUpdateListener { anim ->
                val t = anim.animatedValue as Float
                val pulse = kotlin.math.sin(Math.PI * 2.0 * t).toFloat()
                lightFx.lineSpread = 0.96f + 0.04f * pulse
                lightFx.bloom = 0.88f + 0.12f * (0.5f + 0.5f * pulse)
                lightFx.intensity = 0.85f + 0.15f * pulse
                lightFx.flarePhase = t
                lightFx.invalidate()
            }
            start()
        }

        // Linear turn of 360 degrees every 10 s, which is 36 degrees per second, restarting from 0
        // with no delay.
        spinAnim = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 10_000
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            addUpdateListener { anim ->
                lightFx.spinDeg = anim.animatedValue as Float
                lightFx.invalidate()
            }
            start()
        }
    }

    /**
     * Cancels and drops each stored animator; calling it with nothing running has no effect.
     */
    private fun stopAnimations() {
        lightAnim?.cancel()
        lightAnim = null
        spinAnim?.cancel()
        spinAnim = null
        flareBurst?.cancel()
        flareBurst = null
        cardFrame.animate().cancel()
    }

    /**
     * Converts dp to whole pixels. At density 2.0, dp(6) gives 12. At density 0.75, dp(1) gives
     * 0.75, which is truncated to 0 and then raised to the floor of 1.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt().coerceAtLeast(1)

    companion object {
        // Unlike show(), which checks only the type, this also requires the event's reveal flag.
        fun isCardObtain(event: ItemObtainEvent): Boolean =
            event.reveal && event.type == 6

        // Sound played once each time show() accepts an event.
        private const val CARD_GET_WAV = "레라드의이슬.wav"
    }
}
