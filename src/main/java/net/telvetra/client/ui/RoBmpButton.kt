/*
 * Shows one of four bitmap states in an ImageView and turns raw touch events into tap and
 * long-press callbacks. The constructor installs a touch listener and starts a background load.
 * load, applyLocalArt and applyCachedArt each fill the four bitmap fields, then call applyBitmap,
 * which picks the bitmap to show from the enabled and toggled flags. The shared loadGeneration
 * counter makes the newest request win: each request bumps it, and a background load that finds
 * the counter changed drops its results. Pressed art shows only while a finger is down; release or
 * cancel restores the resting state.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Button with normal / hover / pressed / disabled bitmap states.
 * Tap triggers [onClick]; long-press does not.
 */
class RoBmpButton(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val normalPath: String,
    private val hoverPath: String? = null,
    private val pressedPath: String? = null,
    private val disabledPath: String? = null,
    private val fallbackPaths: List<String> = emptyList(),
    private val preferLocalSkin: Boolean = false,
    scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_XY,
    private val onLongClick: (() -> Unit)? = null,
    private val onClick: () -> Unit
) : ImageView(context) {
    private var normal: Bitmap? = null
    private var hover: Bitmap? = null
    private var pressed: Bitmap? = null
    private var disabled: Bitmap? = null
    private var toggled = false
    private var enabledVisual = true
    /**
     * Every load request increments this counter; a background load keeps its own value and
     * applies nothing once a newer request has changed it.
     */
    private var loadGeneration = 0

    init {
        this.scaleType = scaleType
        isClickable = true

        // Pixel distance a finger may drift before the gesture stops counting as a tap or long
        // press.
        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        var touchMoved = false
        var longPressFired = false
        // enabledVisual is checked again when the runnable fires, because the button may be
        // disabled during the delay. Setting longPressFired stops ACTION_UP from also calling
        // onClick.
        val longPressRunnable = Runnable {
            if (onLongClick != null && enabledVisual) {
                longPressFired = true
                onLongClick.invoke()
            }
        }

        setOnTouchListener { v, event ->
            if (!enabledVisual) return@setOnTouchListener true
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    touchMoved = false
                    longPressFired = false
                    // Pressed art falls back to hover, then normal, so a missing state still gives
                    // feedback.
                    setImageBitmap(pressed ?: hover ?: normal)
                    if (onLongClick != null) {
                        v.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout().toLong())
                    }
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.x - downX
                    val dy = event.y - downY
                    // Compares squared distances to avoid a square root. With a slop of 8 the
                    // limit is 64, so a drift of (6, 6) gives 72 and cancels the long press.
                    if (!touchMoved && dx * dx + dy * dy > touchSlop * touchSlop) {
                        touchMoved = true
                        v.removeCallbacks(longPressRunnable)
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    v.removeCallbacks(longPressRunnable)
                    applyBitmap()
                    // A tap needs no drift past the slop, no fired long press, and a release
                    // inside the view. Lifting at x = -1 or past width gives no click.
                    if (!touchMoved && !longPressFired &&
                        event.x in 0f..width.toFloat() && event.y in 0f..height.toFloat()
                    ) {
                        onClick()
                    }
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    v.removeCallbacks(longPressRunnable)
                    applyBitmap()
                    true
                }
                else -> false
            }
        }

        load()
    }

    fun setToggled(on: Boolean) {
        toggled = on
        applyBitmap()
    }

    fun setEnabledVisual(enabled: Boolean) {
        enabledVisual = enabled
        isClickable = enabled
        // isEnabled stays true. The disabled look comes from enabledVisual, the alpha and the
        // touch listener swallowing events.
        isEnabled = true
        alpha = if (enabled) 1f else 0.4f
        applyBitmap()
    }

    private fun applyBitmap() {
        setImageBitmap(
            when {
                // The disabled state outranks toggled, so a disabled toggled button shows disabled
                // art, or normal art if there is none.
                !enabledVisual -> disabled ?: normal
                toggled -> pressed ?: hover ?: normal
                else -> normal
            }
        )
    }

    /** Reload all states, bypassing the regular lookups. */
    fun reload() {
        load(forceReload = true)
    }

    /** Show local art immediately, without a background load. */
    fun applyLocalArt() {
        // Bumping the generation discards any pending background load. If neither normalPath nor a
        // fallback resolves, the method returns and the current bitmaps stay.
        loadGeneration++
        val main = textures.loadCiLocal(normalPath)
            ?: fallbackPaths.firstNotNullOfOrNull { textures.loadCiLocal(it) }
            ?: return
        normal = main
        hover = hoverPath?.let { textures.loadCiLocal(it) } ?: main
        pressed = pressedPath?.let { textures.loadCiLocal(it) } ?: hover ?: main
        disabled = disabledPath?.let { textures.loadCiLocal(it) } ?: main
        applyBitmap()
    }

    /** Show local-first art immediately, without a background load. */
    fun applyCachedArt() {
        // Same flow as applyLocalArt, but each lookup goes through loadCiLocalFirst.
        loadGeneration++
        val main = textures.loadCiLocalFirst(normalPath)
            ?: fallbackPaths.firstNotNullOfOrNull { textures.loadCiLocalFirst(it) }
            ?: return
        normal = main
        hover = hoverPath?.let { textures.loadCiLocalFirst(it) } ?: main
        pressed = pressedPath?.let { textures.loadCiLocalFirst(it) } ?: hover ?: main
        disabled = disabledPath?.let { textures.loadCiLocalFirst(it) } ?: main
        applyBitmap()
    }

    private fun load(forceReload: Boolean = false) {
        val gen = ++loadGeneration
        scope.launch {
            val loaded = withContext(Dispatchers.IO) {
                // Missing state bitmaps are filled in later: hover and disabled fall back to main,
                // and pressed falls back to hover, then main.
                val main = loadFirst(listOf(normalPath) + fallbackPaths, forceReload)
                val hov = hoverPath?.let { loadFirst(statePathCandidates(it), forceReload) }
                val pre = pressedPath?.let { loadFirst(statePathCandidates(it), forceReload) }
                val dis = disabledPath?.let { loadFirst(statePathCandidates(it), forceReload) }
                listOf(main, hov, pre, dis)
            }
            // A newer request made during the IO work makes this result stale, so nothing is
            // stored.
            if (gen != loadGeneration) return@launch
            val main = loaded[0]
            val hov = loaded[1]
            val pre = loaded[2]
            val dis = loaded[3]
            normal = main
            hover = hov ?: main
            pressed = pre ?: hover ?: main
            disabled = dis ?: main
            // The generation is checked again on the main thread, because another request may have
            // started after the fields were set.
            withContext(Dispatchers.Main) { if (gen == loadGeneration) applyBitmap() }
        }
    }

    private fun loadBitmap(path: String, forceReload: Boolean): Bitmap? =
        when {
            // With preferLocalSkin, forceReload picks reloadSkinUi and the plain lookup picks
            // loadCiLocalFirst; without it, they pick loadCiFresh and loadCi.
            preferLocalSkin -> if (forceReload) textures.reloadSkinUi(path) else textures.loadCiLocalFirst(path)
            forceReload -> textures.loadCiFresh(path)
            else -> textures.loadCi(path)
        }

    private fun loadFirst(paths: List<String>, forceReload: Boolean = false): Bitmap? =
        paths.firstNotNullOfOrNull { loadBitmap(it, forceReload) }

    /** Try the state path first, then the fallbacks; `esc_` fallbacks take the state path's last `_` suffix. */
    private fun statePathCandidates(statePath: String): List<String> {
        // A LinkedHashSet keeps the order of tries and drops repeated paths.
        val out = LinkedHashSet<String>()
        out.add(statePath)
        val suffix = statePath.substringAfterLast('/')
        for (fb in fallbackPaths) {
            val dir = fb.substringBeforeLast('/', "")
            val name = fb.substringAfterLast('/')
            // For statePath "ui/btn_over" and fallback "skin/esc_close_normal", base is
            // "esc_close" and stateTail is "over", which gives "skin/esc_close_over". Other
            // fallbacks are added unchanged.
            if (name.startsWith("esc_")) {
                val base = name.substringBeforeLast('_')
                val stateTail = suffix.substringAfterLast('_')
                val path = if (dir.isEmpty()) "${base}_$stateTail" else "$dir/${base}_$stateTail"
                out.add(path)
            } else {
                out.add(fb)
            }
        }
        return out.toList()
    }
}
