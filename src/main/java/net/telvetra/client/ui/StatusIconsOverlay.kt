/*
 * Draws a strip of active status-effect icons in the top-right corner, fed only by a
 * StatusIconStore. bind, updateFromSeq and relayoutForOrientation all lead to rebuild, which
 * snapshots the store, keeps only entries whose index has a file name, and lays out one IconSlot
 * view per entry. tick redraws only the timed slots unless the list's index:endAtMs signature has
 * changed. Icon bitmaps load on the IO dispatcher through RemoteDataStore and are cached by file
 * name, and failed loads are remembered. Tapping a slot opens a popup tip whose remaining-time
 * line tick keeps current.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView

import java.util.concurrent.ConcurrentHashMap

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.data.StatusIconTable
import net.telvetra.client.net.StatusIconStore

/**
 * 状态图标层。
 *
 * - 仅绑定 [StatusIconStore]，不直接消费 packet；
 * - 位置：右上起排列，横屏时横向延伸并避开小地图；
 * - 文件：[RemoteDataStore.ensureFile]（texture/effect/{fileName}）。
 */
class StatusIconsOverlay(
    context: Context,
    private val dataStore: RemoteDataStore,
    private val scope: CoroutineScope,
) : FrameLayout(context) {

    /**
     * Holds every icon slot; its 0.7 alpha fades all icons together rather than each slot
     * separately.
     */
    private val strip = FrameLayout(context).apply {
        alpha = ICON_ALPHA
    }

    private var store: StatusIconStore? = null
    /**
     * -1 means no seq has been applied yet, so the first real seq passed to updateFromSeq
     * rebuilds.
     */
    private var lastSeq = -1
    /**
     * Comma-joined index:endAtMs of the visible entries; a differing signature in tick means slots
     * must be rebuilt, e.g. "12:5000,7:9000".
     */
    private var lastSignature = ""
    private val iconCache = ConcurrentHashMap<String, Bitmap>()
    /**
     * File names that failed to download or decode, so later rebuilds show a placeholder instead
     * of retrying.
     */
    private val missingIcons = ConcurrentHashMap.newKeySet<String>()
    private val slots = ArrayList<IconSlot>()
    private var tipPopup: PopupWindow? = null
    private var tipText: TextView? = null
    /**
     * Status index of the entry the open tip describes, or -1 when no tip is open.
     */
    private var tipIndex = -1

    init {
        // The full-size overlay itself takes no touches, so only the icon slots consume clicks.
        isClickable = false
        isFocusable = false
        // 顶层：不拦游戏点击/长按，只有自己 strip 图标吃点击（右对齐：最后一列贴右沿）
        addView(
            strip,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.END
            },
        )
    }

    fun bind(store: StatusIconStore?) {
        // Compares by identity; rebinding the same store keeps the current slots and tip.
        if (this.store === store) return
        this.store = store
        // Resetting seq and signature makes the next updateFromSeq or tick treat the data as new.
        lastSeq = -1
        lastSignature = ""
        dismissTip()
        rebuild()
    }

    /** seq 未变时只 tick，否则重建。 */
    fun updateFromSeq(seq: Int) {
        // An unchanged seq can still need a redraw because countdowns advance with the clock.
        if (seq == lastSeq) {
            tick()
            return
        }
        lastSeq = seq
        rebuild()
    }

    /** 横竖屏切换后重新排布。 */
    fun relayoutForOrientation() {
        rebuild()
    }

    /** 轻量 tick：只刷新倒计时/百分比，不重建槽位（除非列表变化）。 */
    fun tick() {
        val now = System.currentTimeMillis()
        val active = store?.snapshot(now) ?: emptyList()
        val visible = active.filter { StatusIconTable.fileName(it.index) != null }
        val signature = visible.joinToString(",") { "${it.index}:${it.endAtMs}" }
        // A changed set of indices or end times rebuilds and skips the tip refresh for this tick.
        if (signature != lastSignature) {
            lastSignature = signature
            rebuildSlots(visible)
            return
        }
        for (i in slots.indices) {
            // Infinite entries draw no countdown pie, so only timed slots need a redraw.
            if (slots[i].isTimed()) slots[i].invalidate()
        }
        refreshTipTime(now)
    }

    private fun rebuild() {
        val active = store?.snapshot() ?: emptyList()
        val visible = active.filter { StatusIconTable.fileName(it.index) != null }
        // Stores the signature so the next tick does not rebuild the same list again.
        lastSignature = visible.joinToString(",") { "${it.index}:${it.endAtMs}" }
        rebuildSlots(visible)
    }

    private fun rebuildSlots(visible: List<StatusIconStore.Active>) {
        // The tip anchors to a slot view that is about to be removed, so it is closed first.
        dismissTip()
        strip.removeAllViews()
        slots.clear()
        if (visible.isEmpty()) {
            // With nothing to show the whole overlay is hidden and no layout values are computed.
            visibility = GONE
            return
        }
        visibility = VISIBLE
        val icon = css(ICON)
        val pitch = css(PITCH)
        val rowHeight = css(ROW)
        // A square screen counts as portrait and gets a single column.
        val portrait = resources.displayMetrics.heightPixels >= resources.displayMetrics.widthPixels
        val cols = if (portrait) {
            1
        } else {
            // 横屏：左边避开小地图，其余宽度按列排布。
            ((resources.displayMetrics.widthPixels - css(START_PAD) - css(MINIMAP_CLEARANCE_DP))
                .coerceAtLeast(icon) / pitch).coerceAtLeast(1)
        }
        visible.forEachIndexed { idx, active ->
            val row = idx / cols
            val rowStart = row * cols
            val rowCount = min(cols, visible.size - rowStart)
            // 每行右对齐：行内最后一个贴右沿
            val colInRow = idx - rowStart
            // Right alignment: the last item of a row gets margin 0 and earlier ones one pitch
            // more each; with 5 items and 3 columns, item 3 sits in row 1 with rowCount 2 and
            // marginEnd = 1 pitch.
            val endMargin = (rowCount - 1 - colInRow) * pitch
            val slot = IconSlot(context, active)
            slots.add(slot)
            strip.addView(
                slot,
                LayoutParams(icon, icon).apply {
                    gravity = Gravity.TOP or Gravity.END
                    topMargin = row * rowHeight
                    marginEnd = endMargin
                },
            )
            loadIcon(active.index, slot)
        }
    }

    private fun loadIcon(index: Int, slot: IconSlot) {
        // An index without a file name, or a name already known missing, draws the translucent
        // placeholder.
        val name = StatusIconTable.fileName(index) ?: run {
            slot.placeholder()
            return
        }
        if (name in missingIcons) {
            slot.placeholder()
            return
        }
        val cached = iconCache[name]
        if (cached != null) {
            slot.setIcon(cached)
            return
        }
        scope.launch(Dispatchers.IO) {
            val target = "texture/effect/$name"
            val file = dataStore.ensureFile(target)
            // A null file from ensureFile and a failed decode are both treated as missing.
            val bmp: Bitmap? = file?.let { TgaBitmap.decode(it) }
            if (bmp != null) {
                iconCache[name] = bmp
            } else {
                missingIcons.add(name)
            }
            withContext(Dispatchers.Main) {
                // A rebuild may have detached this slot while loading; the bitmap is still cached
                // for the next one.
                if (!slot.isAttachedToWindow) return@withContext
                if (bmp != null) slot.setIcon(bmp) else slot.placeholder()
            }
        }
    }

    private fun showTip(anchor: View, active: StatusIconStore.Active) {
        dismissTip()
        val tv = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            typeface = Typeface.SANS_SERIF
            setPadding(css(TIP_PAD_H), css(TIP_PAD_V), css(TIP_PAD_H), css(TIP_PAD_V))
            maxWidth = css(TIP_MAX_W)
            background = GradientDrawable().apply {
                setColor(TIP_BG)
                setStroke(css(1), TIP_BORDER)
                cornerRadius = 0f
            }
        }
        tv.text = buildTipText(active, System.currentTimeMillis())
        tipText = tv
        tipIndex = active.index
        // The last argument makes the popup focusable, so together with isOutsideTouchable a touch
        // outside dismisses it.
        val w = PopupWindow(
            tv,
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            true,
        ).apply {
            isOutsideTouchable = true
            isTouchable = true
            elevation = css(4).toFloat()
            // Clears tip state when the popup closes on its own, so refreshTipTime stops updating
            // a dead view.
            setOnDismissListener {
                tipPopup = null
                tipText = null
                tipIndex = -1
            }
        }
        tipPopup = w
        // Measures the text at most TIP_MAX_W wide before showing, since its width is needed to
        // place it left of the icon.
        tv.measure(
            MeasureSpec.makeMeasureSpec(css(TIP_MAX_W), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val loc = IntArray(2)
        anchor.getLocationOnScreen(loc)
        w.showAtLocation(
            anchor,
            Gravity.NO_GRAVITY,
            (loc[0] - tv.measuredWidth - css(TIP_GAP)).coerceAtLeast(css(4)),
            loc[1],
        )
    }

    private fun refreshTipTime(now: Long) {
        val text = tipText ?: return
        val idx = tipIndex
        if (idx < 0) return
        // If the store no longer has this index live, the effect has ended and the tip closes.
        val live = store?.getLive(idx, now) ?: run {
            dismissTip()
            return
        }
        text.text = buildTipText(live, now)
    }

    private fun dismissTip() {
        tipPopup?.dismiss()
        tipPopup = null
        tipText = null
        tipIndex = -1
    }

    private fun buildTipText(active: StatusIconStore.Active, now: Long): CharSequence {
        val title = StatusIconTable.title(active.index)
        val msg = StatusIconTable.descript(active.index)
        val sb = SpannableStringBuilder()
        // Adds a newline before every line but the first and colours only the newly appended text.
        fun line(text: String, color: Int) {
            if (sb.isNotEmpty()) sb.append('\n')
            val start = sb.length
            sb.append(text)
            sb.setSpan(
                ForegroundColorSpan(color),
                start,
                sb.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        line(title, Color.WHITE)
        // The remaining-time line appears only for timed effects, between the title and the
        // description lines.
        if (!active.infinite) {
            line(StatusIconTable.formatRemain(active.remainMs(now)), COLOR_TIME)
        }
        for (m in msg) line(m, Color.WHITE)
        return sb
    }

    /**
     * Converts dp to whole pixels, truncating, with a minimum of 1 so no size or margin ends up
     * zero.
     */
    private fun css(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics)
            .toInt()
            .coerceAtLeast(1)

    private inner class IconSlot(
        context: Context,
        private var active: StatusIconStore.Active,
    ) : View(context) {
        private var icon: Bitmap? = null
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val piePath = Path()
        private val oval = RectF()

        init {
            isClickable = true
            // The click captures the slot's current active entry, so the tip reflects the latest
            // value passed to bind.
            setOnClickListener { showTip(this, active) }
        }

        fun setIcon(bmp: Bitmap) {
            icon = bmp
            invalidate()
        }

        fun placeholder() {
            icon = null
            invalidate()
        }

        fun bind(next: StatusIconStore.Active) {
            active = next
            invalidate()
        }

        fun isTimed(): Boolean = !active.infinite

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            val bmp = icon
            if (bmp != null && !bmp.isRecycled) {
                // Uniform scale to fit the smaller ratio, centred, so non-square icons keep their
                // aspect ratio.
                val s = min(w / bmp.width, h / bmp.height)
                val dw = bmp.width * s
                val dh = bmp.height * s
                val dx = (w - dw) * 0.5f
                val dy = (h - dh) * 0.5f
                paint.alpha = 255
                canvas.drawBitmap(bmp, null, RectF(dx, dy, dx + dw, dy + dh), paint)
            } else {
                paint.color = 0x66FFFFFF
                canvas.drawRect(0f, 0f, w, h, paint)
            }

            val now = System.currentTimeMillis()
            // Expired or infinite entries show no pie.
            if (active.infinite || active.endAtMs <= now) return
            val remaining = (active.endAtMs - now).toFloat()
            val fraction: Float
            val overlay: Int
            // The last minute runs its own full sweep in orange: at 30 s left the fraction is 0.5.
            if (remaining < 60_000f) {
                // 末 60 秒：单独倒计时，扇形 0 → 1
                fraction = (1f - remaining / 60_000f).coerceIn(0f, 1f)
                overlay = 0xA6FF9632.toInt()
            } else {
                // 总时长转圈：已过时长占比（0 → 1）
                val total = (active.endAtMs - 60_000L - active.startAtMs).toFloat().coerceAtLeast(1f)
                fraction = ((now - active.startAtMs).toFloat() / total).coerceIn(0f, 1f)
                overlay = 0xA6FFFFFF.toInt()
            }
            paint.color = overlay
            paint.style = Paint.Style.FILL
            val cx = w * 0.5f
            val cy = h * 0.5f
            // 略大于 View 的椭圆，使扇形覆盖到四角
            oval.set(-w * 0.25f, -h * 0.25f, w * 1.25f, 1.25f * h)
            piePath.reset()
            piePath.moveTo(cx, cy)
            piePath.arcTo(oval, -90f, fraction * 360f, false)
            piePath.close()
            canvas.drawPath(piePath, paint)
        }
    }

    companion object {
        private const val ICON = 32
        private const val PITCH = 36
        private const val ROW = 36
        private const val START_PAD = 8
        /** 横屏：为小地图预留的宽度。 */
        const val MINIMAP_CLEARANCE_DP = 94
        const val PORTRAIT_TOP_CLEARANCE_DP = 100
        private const val TIP_GAP = 6
        private const val TIP_MAX_W = 220
        private const val TIP_PAD_H = 8
        private const val TIP_PAD_V = 6

        private const val COLOR_TIME = 0xFFFFB062.toInt()
        private const val TIP_BG = 0xCC000000.toInt()
        private const val TIP_BORDER = 0xFFC8C8C8.toInt()
        private const val ICON_ALPHA = 0.70f
    }
}
