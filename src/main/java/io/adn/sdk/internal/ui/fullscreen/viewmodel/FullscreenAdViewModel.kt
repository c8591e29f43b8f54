/*
 * Drives a multi-scene fullscreen ad by owning one scene model per scene and reacting to their
 * clicks, closes, errors and displays. onActivityCreated must run first, since it sets this object
 * as each scene's listener and starts loading. Closing a scene advances to the next scene that
 * rendered, and closing the last one ends the ad. Clicks, impressions and the single dismissal go
 * out through adEvent, while uiState carries the current and overlay scene indexes.
 */
package io.adn.sdk.internal.ui.fullscreen.viewmodel

import android.app.Activity
import io.adn.sdk.internal.common.model.Destroyable
import io.adn.sdk.internal.data.service.ExternalLinkNavigator
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.AdLink
import io.adn.sdk.internal.domain.model.ad.ClickData
import io.adn.sdk.internal.domain.model.ad.DismissOrigin
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEntity
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEvent
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEventBuilder
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.internal.domain.repository.AdTracker
import io.adn.sdk.internal.ui.fullscreen.model.FullscreenAdUiState
import io.adn.sdk.internal.ui.fullscreen.model.OverlayMode
import io.adn.sdk.internal.ui.fullscreen.model.toOverlayMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class FullscreenAdViewModel(
    private val ad: FullscreenAdEntity,
    val sceneViewModels: List<FullscreenSceneViewModel>,
    private val linkNavigator: ExternalLinkNavigator,
    private val diagnosticReporter: DiagnosticReporter,
    private val adTracker: AdTracker,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : FullscreenSceneListener, Destroyable {

    /**
     * Guards onAdDismiss, so a user close followed by activity destruction reports and emits only
     * one dismissal.
     */
    private var isDismissHandled = false
    private val diagnosticAdShow = DiagnosticEventBuilder.FullscreenAdShow()
    /**
     * Keyed by scene index, so repeated errors from one scene count once against the scene total.
     */
    private val failedScenes = HashMap<Int, AdException>()

    /**
     * No replay is set, so events emitted while nothing is collecting are dropped.
     */
    private val _adEvent = MutableSharedFlow<FullscreenAdEvent>()
    val adEvent: Flow<FullscreenAdEvent> = _adEvent

    private val _uiState = MutableStateFlow(FullscreenAdUiState())
    val uiState: StateFlow<FullscreenAdUiState> = _uiState.asStateFlow()

    /**
     * Each event is emitted in its own coroutine on scope, so callers never wait for collectors.
     */
    private fun emitAdEvent(event: FullscreenAdEvent): Job {
        return scope.launch { _adEvent.emit(event) }
    }

    /**
     * The click is tracked even when the link has no url, and ClickThrough is still emitted.
     */
    private fun handleClick(link: AdLink, clickData: ClickData) {
        adTracker.trackClick(link, clickData)
        link.url?.let(linkNavigator::open)
        emitAdEvent(FullscreenAdEvent.ClickThrough)
    }

    /**
     * Only later scenes are told; for example, a click on scene 1 of 4 notifies scenes 2 and 3.
     */
    private fun notifyNextScenesOfAdClick(currentSceneIndex: Int) {
        sceneViewModels.forEachIndexed { index, sceneModel ->
            if (index > currentSceneIndex) sceneModel.onPeerSceneClicked()
        }
    }

    private fun onAdDismiss(origin: DismissOrigin) {
        if (isDismissHandled) return
        isDismissHandled = true
        diagnosticAdShow.updateCloseSourceProperty(origin)
        // The show counts as a success if at least one scene did not fail: with 3 scenes, 2
        // failures still report success, and 3 report a rendering error.
        if (failedScenes.size < ad.scenes.size) {
            diagnosticReporter.reportSuccess(diagnosticAdShow)
        } else {
            diagnosticReporter.reportFailure(
                diagnosticAdShow,
                AdException(AdError.AdRenderingError)
            )
        }

        emitAdEvent(FullscreenAdEvent.Dismiss(origin))
    }

    /**
     * onShow runs before the indexes change; an overlay leaves currentSceneIndex as it was.
     */
    private fun showScene(sceneViewModel: FullscreenSceneViewModel) {
        sceneViewModel.onShow()
        val scene = sceneViewModel.scene
        val overlayMode = scene.config.displayMode.toOverlayMode()

        // Overlay scenes are shown above the current scene; other scenes replace it
        _uiState.update {
            if (overlayMode != OverlayMode.None) {
                it.copy(overlaySceneIndex = scene.index, overlayMode = overlayMode)
            } else {
                it.copy(currentSceneIndex = scene.index)
            }
        }
    }

    override fun destroy() {
        sceneViewModels.forEach { it.destroy() }
    }

    fun onActivityCreated(activity: Activity) {
        sceneViewModels.forEach { sceneModel ->
            sceneModel.listener = this
            scope.launch { sceneModel.initializeScene(activity) }
        }
        // The first scene only needs onShow here, because uiState already starts at index 0.
        sceneViewModels.firstOrNull()?.onShow()
    }

    fun onActivityDestroyed() {
        onAdDismiss(DismissOrigin.System)
    }

    /**
     * The show diagnostic is started before presentation is launched; onAdDismiss later reports
     * the same event.
     */
    fun show(activity: Activity) {
        diagnosticReporter.updateShowStartedDate()
        diagnosticReporter.reportStart(diagnosticAdShow)
        scope.launch { presentAd(activity, this@FullscreenAdViewModel) }
    }

    override fun onSceneClicked(scene: FullscreenAdScene, clickData: ClickData) {
        handleClick(scene.link, clickData)
        notifyNextScenesOfAdClick(scene.index)
    }

    /**
     * A next scene that rendered successfully is shown. Any other state is reported as skipped and
     * handled as if it were closed, recursing until a scene succeeds or the list runs out, which
     * dismisses the ad as a user close.
     */
    override fun onSceneClose(scene: FullscreenAdScene) {
        val nextSceneViewModel = sceneViewModels.getOrNull(scene.index + 1)
        if (nextSceneViewModel == null) {
            onAdDismiss(DismissOrigin.User)
            return
        }
        val renderingState = nextSceneViewModel.renderingState()
        if (renderingState == RenderingState.Success) {
            showScene(nextSceneViewModel)
        } else {
            diagnosticReporter.reportEvent(
                DiagnosticEventBuilder.FullscreenSceneSkipped(
                    scene = nextSceneViewModel.scene,
                    displayState = renderingState
                )
            )
            onSceneClose(nextSceneViewModel.scene)
        }
    }

    override fun onSceneError(scene: FullscreenAdScene, exception: AdException) {
        // Only recorded for the success check in onAdDismiss.
        failedScenes[scene.index] = exception
    }

    override fun onSceneDisplayed(scene: FullscreenAdScene) {
        // Each displayed scene calls this, but Impression is emitted only when trackImpression
        // returns true.
        if (adTracker.trackImpression(ad.impressionTrackers)) emitAdEvent(FullscreenAdEvent.Impression)
    }

    override fun onPrivacyPolicyClicked() {
        linkNavigator.open("https://www.publisher-sdk.example/privacy")
    }
}
