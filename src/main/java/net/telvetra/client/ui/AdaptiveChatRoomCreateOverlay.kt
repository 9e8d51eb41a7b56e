/*
 * Hosts a chat room creation overlay that starts as the classic ChatRoomCreateOverlay and can
 * switch to Ep5ChatRoomCreateOverlay once a background asset check finds matching art. Every
 * public call is forwarded through a private Delegate, whose implementation is replaced on
 * promotion. Style resolution runs asynchronously on the supplied scope, so until it finishes the
 * classic overlay handles all calls.
 */
package net.telvetra.client.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 채팅방 생성 오버레이.
 *
 * 기본: 기존 [ChatRoomCreateOverlay]. [Ep5HudAssets] 에 채팅방 생성 또는 기본 정보 아트가 있으면
 * [Ep5ChatRoomCreateOverlay] 로 승격한다.
 *
 * - [showCreate] / [toggleCreate] / [showEdit] / [hide]

 */
class AdaptiveChatRoomCreateOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onSubmit: (title: String, maxUsers: Int, type: Int, password: String, editMode: Boolean) -> Unit,
    private val resolveMsg: (uiKey: Int, fallback: String) -> String = { _, fb -> fb },
) : FrameLayout(context) {

    // Both overlays are wrapped behind this interface so the public methods never need to check
    // which overlay is active.
    private interface Delegate {
        val view: View
        fun showCreate()
        fun showEdit(title: String, limit: Int, type: Int)
        fun hide()
        fun handleBack(): Boolean
        val isShowing: Boolean
    }

    // Built and added eagerly; after promotion it is removed from the view tree but this field
    // still references it.
    private val classic: ChatRoomCreateOverlay = ChatRoomCreateOverlay(context, onSubmit, resolveMsg)
    private var delegate: Delegate = classicDelegate()

    init {
        addView(classic)
        // resolveStyle only launches a coroutine and returns immediately, so the classic delegate
        // stays active until the check completes.
        resolveStyle()
    }

    fun showCreate() {
        delegate.showCreate()
        raiseIfShowing()
    }

    fun toggleCreate() {
        // Reads isShowing from whichever delegate is current, so toggling follows the active
        // overlay.
        if (isShowing) hide() else showCreate()
    }

    fun showEdit(title: String, limit: Int, type: Int) {
        delegate.showEdit(title, limit, type)
        raiseIfShowing()
    }

    fun hide() {
        delegate.hide()
    }

    fun handleBack(): Boolean = delegate.handleBack()

    val isShowing: Boolean
        get() = delegate.isShowing
    /** 오버레이 스타일을 다시 결정하고 현재 오버레이 아트를 다시 로드한다. */
    fun reloadSkinArt() {
        resolveStyle()
    }

    private fun raiseIfShowing() {
        // The frame is raised in HUD z-order only after the delegate reports it is visible.
        if (delegate.isShowing) HudZOrder.raise(this)
    }

    private fun resolveStyle() {
        // The texture lookups run on the IO dispatcher, and the view changes are made back on
        // Main.
        scope.launch {
            val useEp5 = withContext(Dispatchers.IO) {
                Ep5HudAssets.hasChatRoomCreate(textures) ||
                    Ep5HudAssets.hasBasicInfo(textures)
            }
            withContext(Dispatchers.Main) {
                // Once promoted, the view is an Ep5ChatRoomCreateOverlay, so later calls reload
                // its art instead of promoting again; the overlay never reverts to classic.
                if (useEp5 && delegate.view !is Ep5ChatRoomCreateOverlay) {
                    promoteToEp5()
                } else if (delegate.view is Ep5ChatRoomCreateOverlay) {
                    (delegate.view as Ep5ChatRoomCreateOverlay).reloadSkinArt()
                }
            }
        }
    }

    private fun classicDelegate() = object : Delegate {
        override val view: View get() = classic
        override fun showCreate() = classic.showCreate()
        override fun showEdit(title: String, limit: Int, type: Int) =
            classic.showEdit(title, limit, type)
        override fun hide() = classic.hide()
        override fun handleBack(): Boolean = classic.handleBack()
        override val isShowing: Boolean get() = classic.isShowing
    }

    private fun promoteToEp5() {
        // Detaches the classic overlay first, so the Ep5 overlay added at the end is this frame's
        // only child.
        removeAllViews()
        val ep5 = Ep5ChatRoomCreateOverlay(
            context, textures, scope, onSubmit, resolveMsg,
        )
        // The delegate is swapped before addView, so calls made after this point go to the Ep5
        // overlay.
        delegate = object : Delegate {
            override val view: View get() = ep5
            override fun showCreate() = ep5.showCreate()
            override fun showEdit(title: String, limit: Int, type: Int) =
                ep5.showEdit(title, limit, type)
            override fun hide() = ep5.hide()
            override fun handleBack(): Boolean = ep5.handleBack()
            override val isShowing: Boolean get() = ep5.isShowing
        }
        addView(ep5)
    }
}
