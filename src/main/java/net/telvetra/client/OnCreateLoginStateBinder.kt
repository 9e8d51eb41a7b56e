package net.telvetra.client

import kotlinx.coroutines.CoroutineScope
import net.telvetra.client.render.MapGlView

/**
 * Collects the login state from the view model and hands every emission
 * to the login UI collector bound to the given views.
 */
internal class OnCreateLoginStateBinder(
    private val activity: MainActivity,
    private val pin: android.widget.EditText,
    private val login: net.telvetra.client.ui.AdaptiveLoginPanel,
    private val authProgress: android.widget.ProgressBar,
    private val authError: android.widget.TextView,
    private val auth: android.widget.FrameLayout,
    private val pinHint: android.widget.TextView,
    private val root: android.widget.LinearLayout,
    private val error: android.widget.TextView,
    private val progress: android.widget.ProgressBar,
    private val lobby: android.widget.FrameLayout,
    private val mapHost: android.widget.FrameLayout,
    private val glView: MapGlView,
) : suspend (CoroutineScope) -> Unit {
    /** The one collector; [MainActivity] also hands it the current state again once the patches are ready. */
    val collector = LoginStateCollector(
        pinInput = pin,
        loginPanel = login,
        authProgressBar = authProgress,
        authErrorView = authError,
        mainActivity = activity,
        authLayout = auth,
        pinHintView = pinHint,
        rootLayout = root,
        errorView = error,
        progressBar = progress,
        lobbyLayout = lobby,
        mapHostLayout = mapHost,
        glView = glView,
    )

    override suspend fun invoke(scope: CoroutineScope) {
        val vm = activity.viewModel
        // collect suspends until the flow completes or the scope is cancelled, so code after it
        // would not run while collection is active. One collector instance, built once with these
        // views, handles every emission, so the views must outlive this collection.
        vm.state.collect(collector)
    }
}
