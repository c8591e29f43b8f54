/*
 * Prints values rather than asserting them; the only checks are the waits, which throw once their
 * time runs out. After the setup, the HTML scene is clicked and closed, which hands the ad over to
 * the video scene. The test then drives the video by hand through unmute, full progress and
 * finish. Finally it waits for the fullscreen screen to finish and for every tracker to be called.
 * use closes the server however the test ends.
 */
package example

import adn.analytics.AdnDataConverter
import android.app.Activity
import android.os.Bundle
import io.adn.sdk.internal.AdnSdk
import io.adn.sdk.internal.domain.model.ad.AdLink
import io.adn.sdk.internal.domain.model.ad.AdPromotedApp
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEntity
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.SceneConfig
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.fullscreen.FullscreenAdActivity
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenHtmlSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneViewModel
import io.adn.sdk.internal.waitUntil
import io.adn.sdk.publisher.AdnClickElement
import io.adn.sdk.stubs.AdServerStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host app's part, run under Robolectric: its own screen starts the SDK, converts an analytics
 * payload and shows an ad whose creatives and trackers are on the ad server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {

    /**
     * setup() runs this onCreate, so the SDK has started before the test body touches AdnSdk.
     */
    class HostActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            AdnSdk.start(this)
        }
    }

    @Test
    fun run() = AdServerStub().use { server ->
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()

        // ppi holds text where a number is expected, so it should show up in errors. new_signal is
        // unknown, so it goes to the extra signals, as AdnDataConverterTest shows.
        val payload = JSONObject("""{"battery": 76, "app_version": "2.0", "ppi": "dense", "keyboard_lang": ["en"], "new_signal": 1}""")
        val converted = AdnDataConverter().convertToProto(payload)
        println("Analytics data: ${converted.data}\nAnalytics errors: ${converted.errors}")

        val session = AdnSdk.sessionRepository
        println("Session: install ${session.getInstallDate()}, opens ${session.getAppOpenCount()}, sessions ${session.getSessionCount()}, previous start ${session.getPreviousSessionStartDate()}")
        println("Privacy: ${AdnSdk.privacyRepository.getPrivacyInfo()}")

        // Each tracker list holds one URL whose path names its event, so the requests printed at
        // the end show which events fired.
        val track = { event: String -> listOf(server.url("/track/$event")) }
        // The icon is three bytes long. The wait below treats the HTML scene as ready only once
        // this icon is held as a local file.
        val app = AdPromotedApp(server.serve("/icon.png", byteArrayOf(1, 2, 3)), "Puzzle Game", "Play Store")
        // Scene 0 is HTML with a click tracker, a promoted app and the loading card. Scene 1 is
        // the last scene: a muted video with no link and five tracked events.
        val ad = FullscreenAdEntity(
            scenes = listOf(
                FullscreenAdScene.Html(
                    0, false, AdLink("https://advertiser.example/game", track("click")), app, SceneConfig(loadingCardEnabled = true),
                    url = server.serve("/playable.html", "<html><body>Play now</body></html>".toByteArray()),
                ),
                FullscreenAdScene.Video(
                    1, true, AdLink(null), null, SceneConfig(), server.serve("/video.mp4", ByteArray(64)), isMute = true,
                    trackingEvents = listOf("unmute", "firstQuartile", "midpoint", "thirdQuartile", "complete").associateWith(track),
                ),
            ),
            impressionTrackers = track("impression"),
        )
        val viewModel = AdnSdk.createFullscreenAd(ad)
        // Unconfined runs the collector straight away on this thread, so it is subscribed before
        // show is called.
        CoroutineScope(Dispatchers.Unconfined).launch { viewModel.adEvent.collect { println("Ad event: $it") } }
        viewModel.show(host)
        // show starts FullscreenAdActivity through the host. Robolectric only records that intent,
        // so the screen is built by hand from it.
        waitUntil { shadowOf(host).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(FullscreenAdActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val html = viewModel.sceneViewModels[0] as FullscreenHtmlSceneViewModel
        val video = viewModel.sceneViewModels[1] as FullscreenVideoSceneViewModel
        // Both scenes must have loaded, and the HTML scene's icon must be present, because
        // initializeScene fetches the icon only after the load.
        waitUntil { viewModel.sceneViewModels.all { it.renderingState() == RenderingState.Success } && html.uiState.value.promotedAppUi?.localIcon != null }
        println("HTML scene: ${html.uiState.value}\nVideo scene: ${video.uiState.value}")

        // The click calls the click tracker, and closing scene 0 hands the ad over to the video.
        html.onClick(AdnClickElement.CallToAction, ClickPosition(120f, 640f))
        html.onClose()
        // The video starts muted, so unmuting fires unmute. A position equal to the duration
        // passes every quartile.
        video.onMuteToggle(false)
        video.onPlayerProgress(PlaybackProgress(positionMillis = 10_000, durationMillis = 10_000))
        video.onPlaybackStateChange(VideoState.Finished)
        // Seven tracker calls are expected: impression, click, unmute, three quartiles and
        // complete. The finished video closes because the click on scene 0 also counts for later
        // scenes, and since it is the last scene the screen finishes.
        waitUntil { screen.get().isFinishing && server.requests.count { it.startsWith("/track/") } == 7 }
        screen.destroy()
        println("Ad server requests: ${server.requests}")
    }
}
