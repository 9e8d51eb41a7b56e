/*
 * Full-screen overlay for picking a cart type, made of a dimmed backdrop and a centred panel with
 * a horizontally scrolling row of clickable cells, one per type that the given base level unlocks.
 * show builds the cells. A cell whose preview is cached shows it at once; otherwise it shows a
 * placeholder and starts an IO coroutine that loads the sprite and action files, renders a strip,
 * picks a middle frame and swaps it in on the main thread. A generation counter, bumped by both
 * show and dismiss, together with a visibility check, discards results from earlier showings.
 * Tapping a cell calls onPick and then dismisses.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.net.CartPackets
import net.telvetra.client.sprite.ActFile
import net.telvetra.client.sprite.AvatarRenderer
import net.telvetra.client.sprite.JobSprites

/**
 * Picker for cart appearance.
 * Shows rendered cart previews in a horizontal strip.
 */
class ChangeCartOverlay(
  context: Context,
  private val dataStore: RemoteDataStore,
  private val textures: UiTextureLoader,
  private val scope: CoroutineScope,
  private val onPick: (cartType: Int) -> Unit,
) : FrameLayout(context) {
  companion object {
    private const val PANEL_W = 360
    private const val CELL_W = 72
    private const val CELL_H = 88
    private const val PREVIEW_MAX = 96
    /**
     * The same direction goes to both frameCount and the renderer, so the chosen frame index
     * refers to the strip that is actually rendered.
     */
    private const val PREVIEW_DIR = 0
  }

  private val dim = ViewDim(context).apply {
    // The empty listener makes the backdrop swallow taps so they don't reach views behind the
    // overlay; tapping outside the panel doesn't dismiss it.
    setOnClickListener { }
  }

  private val title = TextView(context).apply {
    text = "Change Cart"
    setTextColor(Color.BLACK)
    setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
    typeface = Typeface.DEFAULT_BOLD
    gravity = Gravity.CENTER_VERTICAL or Gravity.START
    setPadding(css(10), 0, css(10), 0)
  }

  private val closeBtn = TextView(context).apply {
    text = "X"
    setTextColor(Color.BLACK)
    gravity = Gravity.CENTER
    setPadding(css(10), css(4), css(10), css(4))
    setOnClickListener { dismiss() }
  }

  internal val titleBar = FrameLayout(context).apply {
    setBackgroundColor(0xFF8EC8E8.toInt())
    layoutParams = LinearLayout.LayoutParams(css(PANEL_W), css(22))
    addView(title, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT,
    ).apply { marginEnd = css(28) })
    addView(closeBtn, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.MATCH_PARENT,
      Gravity.END,
    ))
  }

  private val row = LinearLayout(context).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(css(6), css(6), css(6), css(6))
  }

  private val scroll = HorizontalScrollView(context).apply {
    isHorizontalScrollBarEnabled = true
    addView(row)
  }

  private val panel = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    elevation = css(10).toFloat()
    background = GradientDrawable().apply {
      setColor(0xFFFFFFFF.toInt())
      setStroke(css(1), 0xFF6A9BC8.toInt())
    }
    addView(titleBar)
    addView(scroll, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      css(CELL_H + 12),
    ))
    layoutParams = LayoutParams(css(PANEL_W), LayoutParams.WRAP_CONTENT).apply {
      gravity = Gravity.CENTER
    }
  }

  /**
   * Read and written from both IO coroutines and the main thread. Only non-null frames are ever
   * stored, so a failed load is retried on the next show.
   */
  private val previewCache = ConcurrentHashMap<Int, Bitmap?>()
  private var loadJobs = mutableListOf<Job>()
  /**
   * Identifies the current showing; each load compares the value it captured with this before
   * touching its cell.
   */
  private var showGen = 0

  init {
    visibility = View.GONE
    isClickable = true
    addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    addView(panel)
    // If the texture fails to load, the title bar keeps its flat colour.
    scope.launch(Dispatchers.IO) {
      val bg = textures.load("basic_interface/titlebar_mid.bmp")
      withContext(Dispatchers.Main) {
        if (bg != null) {
          titleBar.background = BitmapDrawable(resources, bg)
        }
      }
    }
  }

  fun show(baseLevel: Int) {
    val types = CartPackets.unlockedCartTypes(baseLevel)
    // Incremented before cells are built so each new load captures the new value. Example: the
    // first show uses 1, dismiss makes it 2, the next show makes it 3, so a late load from showing
    // 1 sees 3 and is dropped.
    val gen = ++showGen
    cancelLoads()
    row.removeAllViews()
    types.forEach { cartType ->
      row.addView(makeCell(cartType, gen))
    }
    visibility = View.VISIBLE
    bringToFront()
  }

  fun dismiss() {
    visibility = View.GONE
    cancelLoads()
    // A load that has already finished its blocking work can still reach the main thread after
    // being cancelled; the bumped generation makes it discard the result.
    showGen++
    row.removeAllViews()
  }

  private fun cancelLoads() {
    loadJobs.forEach { it.cancel() }
    loadJobs.clear()
  }

  /**
   * Returns true only when the overlay was open and the back press has been consumed.
   */
  fun handleBack(): Boolean = if (visibility == View.VISIBLE) {
    dismiss()
    true
  } else {
    false
  }

  private fun makeCell(cartType: Int, gen: Int): FrameLayout {
    val cell = FrameLayout(context).apply {
      background = GradientDrawable().apply {
        setColor(0xFFE8F4FC.toInt())
        setStroke(css(1), 0xFF6A9BC8.toInt())
        cornerRadius = css(4).toFloat()
      }
      isClickable = true
      setOnClickListener {
        onPick(cartType)
        dismiss()
      }
      layoutParams = LinearLayout.LayoutParams(
        css(CELL_W),
        css(CELL_H),
      ).apply {
        setMargins(css(4), css(2), css(4), css(2))
      }
    }

    // On a cache hit the preview is added synchronously and no coroutine is started.
    previewCache[cartType]?.let { bmp ->
      cell.addView(ImageView(context).apply {
        setImageBitmap(bmp)
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
      }, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      ).apply {
        setMargins(css(2), css(2), css(2), css(2))
      })
      return cell
    }

    val placeholder = TextView(context).apply {
      text = "…"
      setTextColor(0xFF6688AA.toInt())
      gravity = Gravity.CENTER
      setTextSize(TypedValue.COMPLEX_UNIT_PX, css(14).toFloat())
    }
    cell.addView(placeholder, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT,
    ))
    loadJobs += scope.launch(Dispatchers.IO) {
      val bmp = loadCartPreview(cartType)
      withContext(Dispatchers.Main) {
        // Drops results from an earlier showing or arriving after the overlay was hidden.
        if (gen != showGen || visibility != View.VISIBLE) return@withContext
        cell.removeAllViews()
        if (bmp != null) {
          cell.addView(ImageView(context).apply {
            setImageBitmap(bmp)
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
          }, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
          ).apply {
            setMargins(css(2), css(2), css(2), css(2))
          })
        } else {
          cell.addView(TextView(context).apply {
            text = "Cart $cartType"
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(11).toFloat())
          }, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
          ))
        }
      }
    }
    return cell
  }

  /**
   * Runs on the IO dispatcher. Any missing path, file, parse or render result makes it return null
   * without caching anything.
   */
  private fun loadCartPreview(cartType: Int): Bitmap? {
    previewCache[cartType]?.let { return it }
    val sprPath = JobSprites.cartSprPath(cartType) ?: return null
    val actPath = JobSprites.cartActPath(cartType) ?: return null
    val spr = dataStore.ensureFile(sprPath) ?: return null
    val act = dataStore.ensureFile(actPath) ?: return null
    // The parsed file is used only to count frames; the renderer still receives the raw action
    // data.
    val actFile = runCatching { ActFile.load(act) }.getOrNull() ?: return null
    // Picks the middle frame: 8 frames gives index 4, 5 gives 2, and 0 is raised to 1 and gives 0.
    val frameIdx = actFile.frameCount(PREVIEW_DIR, 0).coerceAtLeast(1) / 2
    val strip = AvatarRenderer.renderPathActionStrip(
      sprFile = spr,
      actFile = act,
      direction = PREVIEW_DIR,
      action = 0,
      maxSize = PREVIEW_MAX,
    ) ?: return null
    // Falls back to the first frame when the strip has fewer frames than frameCount reported.
    val frame = strip.frames.getOrNull(frameIdx) ?: strip.frames.firstOrNull() ?: return null
    previewCache[cartType] = frame
    return frame
  }

  private fun css(v: Int): Int = RoWindowChrome.css(context, v)

  /**
   * Backdrop view that fills the whole overlay behind the panel.
   */
  private class ViewDim(context: Context) : View(context) {
    init {
      setBackgroundColor(0x44000000)
    }
  }
}
