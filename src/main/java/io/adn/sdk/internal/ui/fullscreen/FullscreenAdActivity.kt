/*
 * The view model passes from caller to activity through a static map keyed by a random id in an
 * intent extra, because an Intent cannot carry the object. withViewModel must be called on the
 * launch intent before the activity starts. onCreate removes the entry, so each id works once, and
 * an activity without a model finishes at once. Two coroutines on MainScope watch the model: one
 * finishes on Dismiss, the other puts the current HTML scene's WebView into the container.
 */
package io.adn.sdk.internal.ui.fullscreen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import io.adn.sdk.internal.common.utils.randomUUID
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEvent
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenAdViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenHtmlSceneViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The fullscreen screen of an ad: it hosts the view model handed over by presentAd, shows the
 * current HTML scene's WebView and finishes when the ad is dismissed.
 */
internal class FullscreenAdActivity : Activity() {

    private val scope = MainScope()
    private var viewModel: FullscreenAdViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or already-used id finishes the activity before any view is set.
        val model = intent.getStringExtra(EXTRA_VIEW_MODEL_ID)?.let(pendingViewModels::remove) ?: return finish()
        viewModel = model
        val container = FrameLayout(this)
        setContentView(container)

        scope.launch {
            model.adEvent.collect { if (it is FullscreenAdEvent.Dismiss) finish() }
        }
        scope.launch {
            // collectLatest cancels the previous scene's inner collect when the state changes, so
            // only the current scene's WebView gets added.
            model.uiState.collectLatest { state ->
                val htmlScene = model.sceneViewModels.getOrNull(state.currentSceneIndex) as? FullscreenHtmlSceneViewModel
                container.removeAllViews()
                htmlScene?.uiState?.collect { scene ->
                    val webView = scene.asset?.controller?.webView
                    // The parent check stops the same WebView from being added twice, since
                    // addView throws for a child that already has a parent.
                    if (webView != null && webView.parent == null) container.addView(webView)
                }
            }
        }
        model.onActivityCreated(this)
    }

    override fun onDestroy() {
        // The collectors are cancelled first, so none touches the views while the model is torn
        // down.
        scope.cancel()
        viewModel?.run {
            onActivityDestroyed()
            destroy()
        }
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_VIEW_MODEL_ID = "io.adn.sdk.VIEW_MODEL_ID"
        private val pendingViewModels = HashMap<String, FullscreenAdViewModel>()

        fun withViewModel(intent: Intent, viewModel: FullscreenAdViewModel): Intent {
            val id = randomUUID()
            pendingViewModels[id] = viewModel
            return intent.putExtra(EXTRA_VIEW_MODEL_ID, id)
        }
    }
}
