/*
 * Drives whole fullscreen ads through FullscreenAdViewModel and the real FullscreenAdActivity
 * under Robolectric. Every test goes through show, which starts the SDK, builds the ad with an
 * impression tracker, records each ad event, and returns the view model with the launched screen.
 * Assertions then check the scene order, ad events, diagnostic log lines and the paths the server
 * was asked for. The tests cover scene hand-over, a single impression and dismiss, click tracking
 * and link opening, skipping failed scenes, overlay stacking, and the case where every scene
 * fails.
 */
package io.adn.sdk.internal

import android.app.Activity
import android.view.ViewGroup
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.AdLink
import io.adn.sdk.internal.domain.model.ad.DismissOrigin
import io.adn.sdk.internal.domain.model.ad.DisplayMode
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEntity
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEvent
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.SceneConfig
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.fullscreen.FullscreenAdActivity
import io.adn.sdk.internal.ui.fullscreen.model.OverlayMode
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenAdViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenHtmlSceneViewModel
import io.adn.sdk.publisher.AdnClickElement
import io.adn.sdk.stubs.AdServerStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FullscreenAdTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = AdServerStub()
    private val page = "<html><body>scene</body></html>".toByteArray()
    /**
     * Every show in a test shares this list, so events from a second ad are appended after those
     * of the first.
     */
    private val events = mutableListOf<FullscreenAdEvent>()

    @After
    fun tearDown() = server.close()

    /**
     * DiagnosticReporter writes its reports to the log under its TAG, and ShadowLog keeps them so
     * they can be read back here.
     */
    private fun diagnostics() = ShadowLog.getLogsForTag(DiagnosticReporter.TAG).map { it.msg }

    /**
     * The order matters. The collector is launched before show so no event is missed. The screen
     * is built from the intent the host recorded, because Robolectric does not start activities on
     * its own.
     */
    private fun show(vararg scenes: FullscreenAdScene): Pair<FullscreenAdViewModel, ActivityController<FullscreenAdActivity>> {
        AdnSdk.start(app)
        val viewModel = AdnSdk.createFullscreenAd(FullscreenAdEntity(scenes.toList(), listOf(server.url("/track/impression"))))
        CoroutineScope(Dispatchers.Unconfined).launch { viewModel.adEvent.collect { events += it } }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        viewModel.show(host)
        waitUntil { shadowOf(host).peekNextStartedActivity() != null }
        return viewModel to Robolectric.buildActivity(FullscreenAdActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    @Test
    fun showsScenesInTurnTracksTheImpressionOnceAndDismissesOnce() {
        val (viewModel, screen) = show(
            htmlScene(0, false, url = server.serve("/s0.html", page)),
            htmlScene(1, true, url = server.serve("/s1.html", page)),
        )
        val (first, second) = viewModel.sceneViewModels
        // Waits until scene 1 has loaded and the impression is the only event so far, so later
        // checks do not race the loads.
        waitUntil { second.renderingState() == RenderingState.Success && events == listOf(FullscreenAdEvent.Impression) }
        // The screen's root holds a container whose first child is scene 0's WebView, the same
        // instance its controller owns.
        val container = screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertSame((first as FullscreenHtmlSceneViewModel).uiState.value.asset!!.controller.webView, container.getChildAt(0))

        // Closing a scene that is not last only advances currentSceneIndex. Closing the last scene
        // finishes the screen.
        first.onClose()
        assertEquals(1, viewModel.uiState.value.currentSceneIndex)
        second.onClose()
        waitUntil { screen.get().isFinishing }
        screen.destroy()
        waitUntil { server.requests.isNotEmpty() }

        // Even with two scenes and two closes there is exactly one impression event, one dismiss
        // with origin User, one show-success diagnostic and one impression request.
        assertEquals(listOf(FullscreenAdEvent.Impression, FullscreenAdEvent.Dismiss(DismissOrigin.User)), events)
        assertEquals(1, diagnostics().count { it.startsWith("fullscreen_ad_show success") })
        assertEquals(1, server.requests.count { it == "/track/impression" })
    }

    @Test
    fun clickTracksOpensTheLinkAndNotifiesLaterScenesAndThePrivacyLinkOpens() {
        // Only scene 0 has a destination and a click tracker; htmlScene gives scene 1 an empty
        // link.
        val link = AdLink("https://advertiser.example/app", listOf(server.url("/track/click")))
        val (viewModel, _) = show(htmlScene(0, false, markup = "<p>a</p>", link = link), htmlScene(1, true, markup = "<p>b</p>"))
        val (first, second) = viewModel.sceneViewModels
        waitUntil { first.renderingState() == RenderingState.Success }

        // Clicking scene 0 sends ClickThrough, calls the click tracker, and starts an activity for
        // the link's URL on the application, which shadowOf(app) records.
        first.onClick(AdnClickElement.Creative, ClickPosition(1f, 2f))
        waitUntil { FullscreenAdEvent.ClickThrough in events && "/track/click" in server.requests }
        assertEquals("https://advertiser.example/app", shadowOf(app).nextStartedActivity.dataString)
        // Scene 1 was never clicked itself, yet its close button is fully opaque, which shows that
        // the click reached later scenes.
        assertEquals(1f, (second as FullscreenHtmlSceneViewModel).uiState.value.closeConfig.opacity)

        // The privacy link also opens through an activity started on the application.
        viewModel.onPrivacyPolicyClicked()
        assertEquals("https://www.publisher-sdk.example/privacy", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun failedScenesAreSkippedOverlaysStackAndAllFailingReportsARenderingFailure() {
        // Scene 1 points at a path the server was never given, so its load fails. Scene 2 is shown
        // as an overlay.
        val overlay = SceneConfig(displayMode = DisplayMode.Overlay)
        val (viewModel, _) = show(
            htmlScene(0, false, markup = "<p>a</p>"),
            htmlScene(1, false, url = server.url("/missing.html")),
            htmlScene(2, true, markup = "<p>c</p>", config = overlay),
        )
        val scenes = viewModel.sceneViewModels
        waitUntil { scenes[1].renderingState() == RenderingState.Failure && scenes[2].renderingState() == RenderingState.Success }
        // After the close, scene 0 stays current, and scene 2 takes the overlay slot in
        // Transparent mode. The failed scene 1 is passed over, and a diagnostic names its index
        // and its Failure state.
        scenes[0].onClose()
        assertEquals(listOf(0, 2, OverlayMode.Transparent), viewModel.uiState.value.run { listOf(currentSceneIndex, overlaySceneIndex, overlayMode) })
        assertTrue(diagnostics().any { it.startsWith("fullscreen_scene_skipped") && "scene_index=1" in it && "Failure" in it })

        // A second ad whose only scene fails. Closing it still dismisses with origin User, and the
        // last diagnostic reports the show as failed with AdRenderingError.
        val (failing, _) = show(htmlScene(0, true, url = server.url("/missing.html")))
        waitUntil { failing.sceneViewModels[0].renderingState() == RenderingState.Failure }
        failing.sceneViewModels[0].onClose()
        waitUntil { events.lastOrNull() == FullscreenAdEvent.Dismiss(DismissOrigin.User) }
        assertTrue(diagnostics().last().run { startsWith("fullscreen_ad_show failure") && "AdRenderingError" in this })
    }
}
