/*
 * Positions children at fixed classic coordinates passed through scale.px, either from the left
 * edge, at an inset from the right edge, or stretched over the whole frame. The factory methods
 * build Lp params whose sizes already go through scale.px, while offsets stay in classic units and
 * are converted at measure and layout time. onMeasure sizes children against the incoming width,
 * takes its own height from the lowest child bottom, and measures again when that height changes.
 * onLayout then places each child from its measured size.
 */
package net.telvetra.client.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * 按经典坐标排布的子视图布局：
 * - 块位置以布局区左上角为原点，**忽略** padding；
 * - 右对齐：距布局区**右边缘**的水平 inset（`insetRight`）；
 * - 测量高度为 `max(top + h)`，**忽略** paddingBottom；
 * - [Lp.fillShell]：`layout(0, 0, w, h)` 铺满外壳。
 */
class Ep5ClassicFrame(
    context: Context,
    private val scale: Ep5UiScale,
) : FrameLayout(context) {

    init {
        clipChildren = true
        clipToPadding = true
    }

    /**
     * Width and height hold converted sizes or WRAP_CONTENT, while classicLeft, classicTop and
     * insetRight stay in classic units. When insetRight is non-null, layout ignores classicLeft.
     */
    class Lp(
        width: Int,
        height: Int,
        val classicLeft: Int,
        val classicTop: Int,
        val insetRight: Int? = null,
        val fillShell: Boolean = false,
    ) : LayoutParams(width, height)

    fun classicLp(
        left: Int,
        top: Int,
        w: Int,
        h: Int,
    ): Lp = Lp(
        scale.px(w),
        scale.px(h),
        left,
        top,
    )

    fun classicLpRight(
        insetRight: Int,
        top: Int,
        w: Int,
        h: Int,
    ): Lp = Lp(
        scale.px(w),
        scale.px(h),
        classicLeft = 0,
        classicTop = top,
        insetRight = insetRight,
    )

    fun classicLpWrap(
        left: Int,
        top: Int,
        h: Int,
    ): Lp = Lp(
        LayoutParams.WRAP_CONTENT,
        scale.px(h),
        left,
        top,
    )

    fun classicLpRightWrap(
        insetRight: Int,
        top: Int,
        h: Int,
    ): Lp = Lp(
        LayoutParams.WRAP_CONTENT,
        scale.px(h),
        classicLeft = 0,
        classicTop = top,
        insetRight = insetRight,
    )

    /**
     * The zero sizes are never read for fillShell children, which get exact specs from measure and
     * full bounds from layout.
     */
    fun classicLpFill(): Lp = Lp(
        0,
        0,
        0,
        0,
        fillShell = true,
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wMode = MeasureSpec.getMode(widthMeasureSpec)
        val wSize = MeasureSpec.getSize(widthMeasureSpec)
        val hMode = MeasureSpec.getMode(heightMeasureSpec)
        val hSize = MeasureSpec.getSize(heightMeasureSpec)
        /**
         * Under UNSPECIFIED the frame reports width 0, and width-bounded children get a 0 limit.
         */
        val innerW = when (wMode) {
            MeasureSpec.EXACTLY, MeasureSpec.AT_MOST -> wSize
            else -> 0
        }
        /**
         * The first pass uses this as a provisional height for children that size against the
         * frame height.
         */
        val innerH0 = when (hMode) {
            MeasureSpec.EXACTLY -> hSize
            else -> hSize.coerceAtLeast(0)
        }
        measureClassicChildren(innerW, innerH0)
        /**
         * Example: with scale.px(classicTop) values of 20 and 80 and measured heights 30 and 20,
         * measuredH is max(50, 100) = 100.
         */
        var measuredH = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // Children without Lp are still measured but never add to the height and are never
            // laid out.
            val lp = child.layoutParams as? Lp ?: continue
            // Skipped because its height follows the frame's own height, so counting it would feed
            // back into the result.
            if (lp.fillShell) continue
            measuredH = maxOf(
                measuredH,
                scale.px(lp.classicTop) + child.measuredHeight,
            )
        }
        val outH = when (hMode) {
            MeasureSpec.EXACTLY -> hSize
            MeasureSpec.AT_MOST -> minOf(measuredH, hSize)
            else -> measuredH
        }
        /**
         * A second pass lets WRAP_CONTENT, MATCH_PARENT and fillShell children see the final
         * height. Under EXACTLY the first pass already used it.
         */
        if (hMode != MeasureSpec.EXACTLY && outH != innerH0) {
            measureClassicChildren(innerW, outH)
        }
        setMeasuredDimension(innerW.coerceAtLeast(0), outH.coerceAtLeast(0))
    }

    private fun measureClassicChildren(clientW: Int, clientH: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) {
                // GONE children get a 0x0 measure so that their measured size stays defined.
                child.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                )
                continue
            }
            val lp = child.layoutParams as LayoutParams
            val cLp = lp as? Lp
            if (cLp != null && cLp.fillShell) {
                child.measure(
                    MeasureSpec.makeMeasureSpec(clientW.coerceAtLeast(0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(clientH.coerceAtLeast(0), MeasureSpec.EXACTLY),
                )
                continue
            }
            // A WRAP_CONTENT width is bounded by clientW minus the right inset if one is set,
            // otherwise minus the left offset, and floored at 0. For example, clientW 300 with
            // scale.px(insetRight) 40 gives AT_MOST 260.
            val wSpec = when (lp.width) {
                LayoutParams.WRAP_CONTENT -> MeasureSpec.makeMeasureSpec(
                    cLp?.insetRight?.let { ir ->
                        (clientW - scale.px(ir)).coerceAtLeast(0)
                    } ?: (clientW - scale.px(cLp?.classicLeft ?: 0)).coerceAtLeast(0),
                    MeasureSpec.AT_MOST,
                )
                LayoutParams.MATCH_PARENT ->
                    MeasureSpec.makeMeasureSpec(clientW.coerceAtLeast(0), MeasureSpec.EXACTLY)
                else -> MeasureSpec.makeMeasureSpec(lp.width.coerceAtLeast(0), MeasureSpec.EXACTLY)
            }
            val hSpec = when (lp.height) {
                LayoutParams.WRAP_CONTENT ->
                    MeasureSpec.makeMeasureSpec(clientH.coerceAtLeast(0), MeasureSpec.AT_MOST)
                LayoutParams.MATCH_PARENT ->
                    MeasureSpec.makeMeasureSpec(clientH.coerceAtLeast(0), MeasureSpec.EXACTLY)
                else -> MeasureSpec.makeMeasureSpec(lp.height.coerceAtLeast(0), MeasureSpec.EXACTLY)
            }
            child.measure(wSpec, hSpec)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = width
        val h = height
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val lp = child.layoutParams as? Lp ?: continue
            if (lp.fillShell) {
                // The frame's own size is used here rather than the child's measured size.
                child.layout(0, 0, w, h)
                continue
            }
            val cw = child.measuredWidth
            val ch = child.measuredHeight
            // A right-anchored child ends scale.px(ir) short of the frame's right edge. For
            // example, w 300, inset 40 and cw 100 give x = 160.
            val x = when (val ir = lp.insetRight) {
                null -> scale.px(lp.classicLeft)
                else -> w - scale.px(ir) - cw
            }
            val y = scale.px(lp.classicTop)
            child.layout(x, y, x + cw, y + ch)
        }
    }
}
