/*
 * Helpers shared by the SDK tests. waitUntil pumps the main looper so posted work can run, and
 * htmlScene builds HTML scenes with defaults for everything except the index and the last-scene
 * flag.
 */
package io.adn.sdk.internal

import android.os.Looper
import io.adn.sdk.internal.domain.model.ad.AdLink
import io.adn.sdk.internal.domain.model.ad.AdPromotedApp
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.SceneConfig
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, its delayed tasks included, until condition holds or 10 s have passed.
 */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Condition not met in time" }
        // Each pass moves the looper clock forward 100 ms so delayed posts run, then sleeps 10 ms
        // so work on other threads can make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

fun htmlScene(
    index: Int, isLastScene: Boolean, url: String? = null, markup: String? = null,
    config: SceneConfig = SceneConfig(), link: AdLink = AdLink(null), promotedApp: AdPromotedApp? = null,
) = FullscreenAdScene.Html(index, isLastScene, link, promotedApp, config, url, markup)
