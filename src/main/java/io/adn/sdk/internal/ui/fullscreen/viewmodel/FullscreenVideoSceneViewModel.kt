/*
 * Drives a fullscreen video ad scene: it holds the video UI state in a state flow and forwards
 * player events to an optional video tracker. When playback finishes, it closes the scene through
 * the base class's onClose if the ad was clicked or auto-close is configured. The update*
 * overrides are called by the base class, and each one rewrites one part of the state.
 */
package io.adn.sdk.internal.ui.fullscreen.viewmodel

import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.SceneAsset
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdVideoTracker
import io.adn.sdk.internal.domain.usecase.PrepareFullscreenSceneAssetsUseCase
import io.adn.sdk.internal.ui.fullscreen.mapper.mapToFullscreenVideoSceneUiState
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class FullscreenVideoSceneViewModel(
    private val videoScene: FullscreenAdScene.Video,
    prepareAssetsUseCase: PrepareFullscreenSceneAssetsUseCase,
    diagnosticReporter: DiagnosticReporter,
    private val videoTracker: AdVideoTracker?,
) : FullscreenSceneViewModel(videoScene, prepareAssetsUseCase, diagnosticReporter) {

    private val sceneUiState = MutableStateFlow(mapToFullscreenVideoSceneUiState(videoScene))
    val uiState = sceneUiState.asStateFlow()

    /**
     * True once the ad has been clicked, even when auto-close is turned off in the config.
     */
    private fun canAutoClose() = adAlreadyClicked || videoScene.config.autoCloseEnabled

    fun onMuteToggle(isMuted: Boolean) {
        videoTracker?.trackMuteState(isMuted)
    }

    fun onPlaybackStateChange(state: VideoState) {
        // Closing on finish passes cta = true. Other playback states are ignored here.
        if (state == VideoState.Finished && canAutoClose()) {
            onClose(cta = true)
        }
    }

    fun onPlayerProgress(progress: PlaybackProgress) {
        videoTracker?.trackProgress(progress)
    }

    /**
     * Any asset that is not media sets the state's asset to null.
     */
    override fun updateAssetState(asset: SceneAsset) {
        sceneUiState.update { it.copy(asset = asset as? SceneAsset.Media) }
    }

    override fun updateClickState() {
        sceneUiState.update { uiState ->
            uiState.copy(
                closeConfig = uiState.effectiveCloseConfig.copy(opacity = 1f),
            )
        }
    }

    /**
     * On error the close control becomes fully opaque with a 0 delay.
     */
    override fun updateErrorState() {
        sceneUiState.update { uiState ->
            uiState.copy(
                closeConfig = uiState.effectiveCloseConfig.copy(
                    opacity = 1f,
                    delaySeconds = 0,
                ),
            )
        }
    }

    /**
     * Has no effect when the state holds no promoted app.
     */
    override fun updatePromotedAppState(file: File) {
        sceneUiState.update { uiState ->
            uiState.copy(promotedAppUi = uiState.promotedAppUi?.copy(localIcon = file))
        }
    }
}
