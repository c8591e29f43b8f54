/*
 * Holds the lifecycle shared by every fullscreen scene and leaves the drawing to subclasses
 * through the four update hooks. initializeScene sets Loading and awaits loadScene, whose result
 * goes to onLoadSceneSuccess or onError; a promoted app's icon is fetched only after that. The
 * displayed callback needs both onShow and a successful load, in either order. Clicks, closes and
 * errors go out through listener, which destroy clears, so the host must set listener before
 * calling initializeScene.
 */
package io.adn.sdk.internal.ui.fullscreen.viewmodel

import android.app.Activity
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.common.model.Destroyable
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.RedirectionStrategy
import io.adn.sdk.internal.domain.model.ad.SceneAsset
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.internal.domain.usecase.PrepareFullscreenSceneAssetsUseCase
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.fullscreen.mapper.mapToClickData
import io.adn.sdk.publisher.AdnClickElement
import java.io.File

/**
 * One scene of a fullscreen ad: loads its asset, and reports display, clicks, errors and closes
 * to the listener.
 */
internal abstract class FullscreenSceneViewModel(
    val scene: FullscreenAdScene,
    protected val prepareAssetsUseCase: PrepareFullscreenSceneAssetsUseCase,
    protected val diagnosticReporter: DiagnosticReporter,
) : Destroyable {

    var listener: FullscreenSceneListener? = null

    /**
     * Subclasses read this flag. It is set by this scene's own click and by a click on another
     * scene, and it is never reset.
     */
    protected var adAlreadyClicked = false
        private set

    private var renderingState = RenderingState.NotStarted
    /**
     * Set by onShow, and null until then. onClick passes it to mapToClickData, which times the
     * click from it.
     */
    private var showTime: Long? = null

    suspend fun initializeScene(activity: Activity) {
        renderingState = RenderingState.Loading
        loadScene(activity)
        // The icon is fetched only after the scene's own load has finished, whether or not that
        // load succeeded. If the icon fails, the error is only logged and renderingState is left
        // as it is.
        scene.promotedApp?.let { app ->
            runCatching { prepareAssetsUseCase.fetchResource(app.iconUrl).file }
                .onSuccess(::updatePromotedAppState)
                .onFailure { Logger.e(TAG, it) }
        }
    }

    open suspend fun loadScene(activity: Activity) {
        prepareAssetsUseCase.loadSceneAsset(activity, scene)
            .onSuccess(::onLoadSceneSuccess)
            .onFailure {
                Logger.e(TAG, it)
                onError(AdException(AdError.AssetDownloadError))
            }
    }

    fun renderingState(): RenderingState = renderingState

    /**
     * A scene counts as displayed once it is both shown and loaded, whichever comes last.
     */
    fun onShow() {
        showTime = System.currentTimeMillis()
        notifyDisplayedWhenReady()
    }

    protected fun onLoadSceneSuccess(asset: SceneAsset) {
        renderingState = RenderingState.Success
        updateAssetState(asset)
        notifyDisplayedWhenReady()
    }

    private fun notifyDisplayedWhenReady() {
        // Both onShow and onLoadSceneSuccess call this, so the event goes out from whichever of
        // the two runs second.
        if (showTime != null && renderingState == RenderingState.Success) listener?.onSceneDisplayed(scene)
    }

    protected fun onError(exception: AdException) {
        // The state changes before the listener is called, so a listener that reads
        // renderingState() already sees Failure.
        renderingState = RenderingState.Failure
        updateErrorState()
        listener?.onSceneError(scene, exception)
    }

    /**
     * cta tells a close that follows the call to action, such as a finished video after a click.
     */
    fun onClose(cta: Boolean = false) {
        // cta only reaches the log; the listener gets the same onSceneClose call either way.
        Logger.internal(TAG, "Scene ${scene.index} closed, cta: $cta")
        listener?.onSceneClose(scene)
    }

    fun onClick(element: AdnClickElement, clickPosition: ClickPosition?) {
        val clickData = mapToClickData(
            assetId = scene.index.toString(),
            assetType = scene::class.simpleName,
            element = element,
            clickPosition = clickPosition,
            isExternalRedirection = scene.config.redirectionStrategy != RedirectionStrategy.DisableAll,
            showTime = showTime,
        )
        // The flag is set before updateClickState, so the subclass hook already reads true.
        adAlreadyClicked = true
        updateClickState()
        listener?.onSceneClicked(scene, clickData)
    }

    /**
     * A click on another scene marks this scene as clicked and updates its state, but it does not
     * call the listener.
     */
    fun onPeerSceneClicked() {
        adAlreadyClicked = true
        updateClickState()
    }

    protected abstract fun updateAssetState(asset: SceneAsset)

    protected abstract fun updateClickState()

    protected abstract fun updateErrorState()

    protected abstract fun updatePromotedAppState(file: File)

    override fun destroy() {
        // Once destroy has run, no callback reaches the old listener.
        listener = null
    }

    companion object {
        private const val TAG = "FullscreenScene"
    }
}
