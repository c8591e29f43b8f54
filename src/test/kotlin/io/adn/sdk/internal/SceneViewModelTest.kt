/*
 * Tests scene view models one at a time, with no fullscreen screen. loadedSceneModels builds an
 * ad, attaches the recording listener, and runs initializeScene on each scene to completion, so
 * the tests read final UI state. The tests cover HTML scenes loaded from a URL or from inline
 * markup, the promoted-app icon, releasing the WebView on destroy, the error state after a failed
 * download, the rules for closing and tracking a video, and the pure mappers for UI state and
 * click data.
 */
package io.adn.sdk.internal

import android.app.Activity
import androidx.compose.ui.graphics.Color
import io.adn.sdk.R
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.AdLink
import io.adn.sdk.internal.domain.model.ad.AdPromotedApp
import io.adn.sdk.internal.domain.model.ad.ClickData
import io.adn.sdk.internal.domain.model.ad.CloseConfig
import io.adn.sdk.internal.domain.model.ad.DisplayMode
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEntity
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.RedirectionStrategy
import io.adn.sdk.internal.domain.model.ad.SceneAsset
import io.adn.sdk.internal.domain.model.ad.SceneConfig
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.ui.fullscreen.mapper.mapToClickData
import io.adn.sdk.internal.ui.fullscreen.mapper.mapToFullscreenImageSceneUiState
import io.adn.sdk.internal.ui.fullscreen.mapper.mapToFullscreenPromotedAppCardUiState
import io.adn.sdk.internal.ui.fullscreen.model.icon
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenHtmlSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenSceneListener
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneViewModel
import io.adn.sdk.publisher.AdnClickElement
import io.adn.sdk.stubs.AdServerStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SceneViewModelTest {

    private val server = AdServerStub()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Only closes and errors are recorded, as scene indexes and AdError values in the order they
     * were called.
     */
    private val closed = mutableListOf<Int>()
    private val errors = mutableListOf<AdError>()
    private val listener = object : FullscreenSceneListener {
        override fun onSceneClicked(scene: FullscreenAdScene, clickData: ClickData) = Unit
        override fun onSceneClose(scene: FullscreenAdScene) { closed += scene.index }
        override fun onSceneError(scene: FullscreenAdScene, exception: AdException) { errors += exception.error }
        override fun onSceneDisplayed(scene: FullscreenAdScene) = Unit
        override fun onPrivacyPolicyClicked() = Unit
    }

    @After
    fun tearDown() = server.close()

    /**
     * runBlocking waits for each load to finish, so every state is final when the list is
     * returned. The ad has no impression trackers.
     */
    private fun loadedSceneModels(vararg scenes: FullscreenAdScene): List<FullscreenSceneViewModel> {
        AdnSdk.start(RuntimeEnvironment.getApplication())
        return AdnSdk.createFullscreenAd(FullscreenAdEntity(scenes.toList(), emptyList())).sceneViewModels.onEach {
            it.listener = listener
            runBlocking { it.initializeScene(activity) }
        }
    }

    @Test
    fun htmlScenesLoadIntoTheControllerHideTheLoadingCardAndGetTheIconFile() {
        // The loading card is enabled, yet both scenes must end with it hidden once they have
        // loaded.
        val config = SceneConfig(loadingCardEnabled = true)
        val app = AdPromotedApp(server.serve("/icon.png", byteArrayOf(1, 2, 3)), "Game", "Store")
        val models = loadedSceneModels(
            htmlScene(0, false, url = server.serve("/s.html", "<p>served</p>".toByteArray()), config = config, promotedApp = app),
            htmlScene(1, true, markup = "<p>inline</p>", config = config),
        )
        val (served, inline) = models.map { (it as FullscreenHtmlSceneViewModel).uiState.value }

        // A scene with a url loads into a FileBased asset, and one with markup loads into a
        // ContentBased asset.
        assertTrue(served.asset is SceneAsset.Html.FileBased && inline.asset is SceneAsset.Html.ContentBased)
        assertFalse(served.loadingCardVisible || inline.loadingCardVisible)
        // The icon is stored as a local file that holds the three served bytes.
        assertEquals(3L, (served.promotedAppUi!!.icon() as File).length())
        // Even the served page reaches the WebView through loadDataWithBaseURL, not as a URL to
        // load.
        assertEquals("<p>served</p>", shadowOf(served.asset!!.controller.webView).lastLoadDataWithBaseURL.data)
        // Destroying the scene releases the controller's WebView, so the field reads null
        // afterwards.
        models[0].destroy()
        assertNull(served.asset!!.controller.webView)
    }

    @Test
    fun failingFetchReportsADownloadErrorAnOpaqueCloseWithNoDelayAndHidesTheLoadingCard() {
        val config = SceneConfig(loadingCardEnabled = true)
        // The scene loads a path the server never served. The failure arrives as
        // AssetDownloadError, the close button becomes fully opaque with no delay, and the loading
        // card is hidden.
        val model = loadedSceneModels(htmlScene(0, true, url = server.url("/missing.html"), config = config)).single()
        val state = (model as FullscreenHtmlSceneViewModel).uiState.value

        assertEquals(listOf(AdError.AssetDownloadError), errors)
        assertEquals(CloseConfig(opacity = 1f, delaySeconds = 0), state.closeConfig)
        assertFalse(state.loadingCardVisible)
    }

    @Test
    fun finishedVideoClosesAfterAClickOrWithAutoCloseAndTracksMuteAndQuartiles() {
        // Only the plain video has trackers; the auto-closing one has none.
        val trackers = listOf("mute", "firstQuartile", "midpoint", "thirdQuartile").associateWith { listOf(server.url("/track/$it")) }
        val video = server.serve("/v.mp4", byteArrayOf(0, 1))
        // plain starts unmuted and has no auto close. auto is the last scene, muted, with
        // autoCloseEnabled.
        val (plain, auto) = loadedSceneModels(
            FullscreenAdScene.Video(0, false, AdLink(null), null, SceneConfig(), video, isMute = false, trackingEvents = trackers),
            FullscreenAdScene.Video(1, true, AdLink(null), null, SceneConfig(autoCloseEnabled = true), video, isMute = true),
        ).map { it as FullscreenVideoSceneViewModel }
        assertTrue(plain.uiState.value.asset is SceneAsset.Media)

        // The calls run in this order. plain finishes unclicked and does not close. auto finishes
        // and closes index 1. plain is clicked, finishes again and closes index 0. The result is
        // [1, 0].
        plain.onPlaybackStateChange(VideoState.Finished)
        auto.onPlaybackStateChange(VideoState.Finished)
        plain.onClick(AdnClickElement.CallToAction, null)
        plain.onPlaybackStateChange(VideoState.Finished)
        assertEquals(listOf(1, 0), closed)

        // Muting the unmuted video fires mute. A position of 60 out of 100 passes the 25% and 50%
        // marks but not 75%, so thirdQuartile never fires.
        plain.onMuteToggle(true)
        // Sending the same progress twice must not resend a quartile.
        repeat(2) { plain.onPlayerProgress(PlaybackProgress(positionMillis = 60, durationMillis = 100)) }
        waitUntil { server.requests.count { it.startsWith("/track/") } >= 3 }
        // The sleep leaves time for any duplicate or late request before the exact list is
        // compared.
        Thread.sleep(200)
        assertEquals(listOf("/track/firstQuartile", "/track/midpoint", "/track/mute"), server.requests.filter { it.startsWith("/track/") }.sorted())
    }

    @Test
    fun mapperGivesIconsLinksBackgroundAndClickTime() {
        // The image scene is not last and has every redirection disabled. The card scene is last
        // and uses a blurred overlay.
        val image = FullscreenAdScene.Image(0, false, AdLink(null), null, SceneConfig(redirectionStrategy = RedirectionStrategy.DisableAll), "i")
        val card = FullscreenAdScene.PromotedAppCard(1, true, AdLink(null), AdPromotedApp("i", "n", "d"), SceneConfig(displayMode = DisplayMode.BlurOverlay))
        val imageUi = mapToFullscreenImageSceneUiState(image)
        val cardUi = mapToFullscreenPromotedAppCardUiState(card)

        // The non-last image gets the skip icon, and the last card gets the close icon.
        assertEquals(listOf(R.drawable.adn_ic_skip, R.drawable.adn_ic_close), listOf(imageUi.closeIcon, cardUi.closeIcon))
        // DisableAll turns external links off, while the card's default config leaves them on.
        assertEquals(listOf(false, true), listOf(imageUi.mayOpenExternalLink, cardUi.mayOpenExternalLink))
        // A BlurOverlay card gets black at 70% alpha as its background.
        assertEquals(Color.Black.copy(alpha = 0.7f), cardUi.backgroundColor)
        // A show time 2.5 s in the past gives a click time of at least 2500 ms. The extra 500 ms
        // allows for the time the test itself takes.
        val click = mapToClickData(null, null, AdnClickElement.Creative, null, showTime = System.currentTimeMillis() - 2_500)
        assertTrue(click.clickTimeMillis!! in 2_500..3_000)
    }
}
