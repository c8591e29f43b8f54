/*
 * Drives a fullscreen HTML ad scene: it loads the scene's HTML asset through the prepare-assets
 * use case, hands it to an MRAID controller, and publishes the result as UI state. The base class
 * supplies the load callbacks (onError, onLoadSceneSuccess) and calls the update* overrides, each
 * of which rewrites one part of the shared state flow. A loading card may be shown while loading
 * and is hidden once the load ends. The controller kept here is destroyed together with the view
 * model.
 */
package io.adn.sdk.internal.ui.fullscreen.viewmodel

import android.app.Activity
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.SceneAsset
import io.adn.sdk.internal.domain.usecase.PrepareFullscreenSceneAssetsUseCase
import io.adn.sdk.internal.ui.common.mraid.MraidController
import io.adn.sdk.internal.ui.fullscreen.mapper.mapToFullscreenHtmlSceneUiState
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class FullscreenHtmlSceneViewModel(
    private val htmlScene: FullscreenAdScene.Html,
    prepareAssetsUseCase: PrepareFullscreenSceneAssetsUseCase,
    diagnosticReporter: DiagnosticReporter,
) : FullscreenSceneViewModel(htmlScene, prepareAssetsUseCase, diagnosticReporter) {

    /**
     * Stays null until an HTML asset has been received; destroy releases it only if it was set.
     */
    private var mraidController: MraidController? = null

    private val sceneUiState = MutableStateFlow(mapToFullscreenHtmlSceneUiState(htmlScene))
    val uiState = sceneUiState.asStateFlow()

    /**
     * A successful result that is not an HTML asset is ignored. A failure is logged, reported as
     * an asset download error, and hides the loading card.
     */
    override suspend fun loadScene(activity: Activity) {
        updateLoadingCardVisibility(visible = true)

        prepareAssetsUseCase.loadSceneAsset(activity, htmlScene)
            .onSuccess {
                if (it !is SceneAsset.Html) return@onSuccess
                loadSceneAsset(activity, it)
            }.onFailure {
                Logger.e("FullscreenHtmlSceneViewModel", it)
                onError(AdException(AdError.AssetDownloadError))
                updateLoadingCardVisibility(visible = false)
            }
    }

    private suspend fun loadSceneAsset(activity: Activity, asset: SceneAsset.Html) {
        val controller = asset.controller
        mraidController = controller

        // A preloaded asset skips the controller load and counts straight away as a successful
        // load.
        val result: Result<Unit> = if (asset.isPreloaded) {
            Result.success(Unit)
        } else {
            when (asset) {
                is SceneAsset.Html.FileBased -> {
                    controller.load(activity, asset.resource.file)
                }

                is SceneAsset.Html.ContentBased -> {
                    controller.load(activity, asset.content)
                }
            }
        }

        // A failed load is reported as a preload error and skips display preparation. On success
        // the base class is notified before the controller is prepared for display. The loading
        // card is hidden in both cases.
        result.exceptionOrNull()?.let {
            onError(AdException(AdError.AssetPreloadError))
        } ?: run {
            onLoadSceneSuccess(asset)
            controller.prepareForDisplay()
        }
        updateLoadingCardVisibility(visible = false)
    }

    /**
     * Does nothing when the scene config disables the loading card. Hiding the card waits 600 ms,
     * so it stays on screen at least that long after the load ends.
     */
    private suspend fun updateLoadingCardVisibility(visible: Boolean) {
        if (!htmlScene.config.loadingCardEnabled) return
        if (!visible) {
            delay(MinimumLoadingDurationMs)
        }
        sceneUiState.update { it.copy(loadingCardVisible = visible) }
    }

    override fun updateAssetState(asset: SceneAsset) {
        // Any asset that is not HTML sets the state's asset to null.
        sceneUiState.update { it.copy(asset = asset as? SceneAsset.Html) }
    }

    /**
     * After a click the close control becomes fully opaque, and its other close settings are kept.
     */
    override fun updateClickState() {
        sceneUiState.update { uiState ->
            uiState.copy(
                closeConfig = uiState.effectiveCloseConfig.copy(opacity = 1f),
            )
        }
    }

    /**
     * On error the close control becomes fully opaque and its delay drops to 0, so it can be used
     * at once.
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
     * Has no effect when there is no promoted app in the state.
     */
    override fun updatePromotedAppState(file: File) {
        sceneUiState.update { uiState ->
            uiState.copy(promotedAppUi = uiState.promotedAppUi?.copy(localIcon = file))
        }
    }


    /**
     * Releases the controller before the base class runs its own teardown.
     */
    override fun destroy() {
        mraidController?.destroy()
        super.destroy()
    }

    companion object {
        private const val MinimumLoadingDurationMs = 600L
    }
}
