/*
 * Adapts one item cell's touch handling to Android's OnTouchListener by passing its captured
 * gesture state, callbacks and views to handleTouch with each event.
 */
package net.telvetra.client.ui

import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * The Ref holders keep the start point and the moved, longPressed and armed flags alive across
 * events, and the creator shares the same objects.
 */
internal class NpcStoreOverlayTouchListener(
    private val startX: Ref.FloatRef,
    private val startY: Ref.FloatRef,
    private val moved: Ref.BooleanRef,
    private val longPressed: Ref.BooleanRef,
    private val armed: Ref.BooleanRef,
    private val onLongPress: () -> Unit,
    private val anchor: View,
    private val pending: Runnable,
    private val delayMs: Long,
    private val dragEnabled: Boolean,
    private val index: Int,
    private val onTap: () -> Unit,
    private val overlay: NpcStoreOverlay,
    private val payload: ItemDragHelper.Payload,
    private val target: View,
) : View.OnTouchListener {
    /**
     * The return value comes from handleTouch, so handleTouch decides whether the event is
     * consumed.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean =
        handleTouch(
            startX,
            startY,
            moved,
            longPressed,
            armed,
            onLongPress,
            anchor,
            pending,
            delayMs,
            dragEnabled,
            index,
            onTap,
            overlay,
            payload,
            target,
            view,
            event,
        )
}
