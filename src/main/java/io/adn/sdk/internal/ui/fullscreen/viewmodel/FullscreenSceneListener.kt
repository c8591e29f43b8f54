/*
 * Callbacks a scene view model sends to its host: clicks with their click data, closes, load
 * errors, the moment a scene counts as displayed, and privacy-link taps.
 */
package io.adn.sdk.internal.ui.fullscreen.viewmodel

import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.ClickData
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene

internal interface FullscreenSceneListener {
    fun onSceneClicked(scene: FullscreenAdScene, clickData: ClickData)
    fun onSceneClose(scene: FullscreenAdScene)
    fun onSceneError(scene: FullscreenAdScene, exception: AdException)
    fun onSceneDisplayed(scene: FullscreenAdScene)
    fun onPrivacyPolicyClicked()
}
