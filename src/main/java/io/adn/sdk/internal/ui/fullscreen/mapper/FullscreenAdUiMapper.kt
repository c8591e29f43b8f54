/*
 * Converts domain fullscreen scenes into the UI state the screens render, one function per scene
 * kind, and builds the click record sent to tracking. Each scene mapper copies the scene config
 * and its close settings, chooses the close or skip icon depending on whether the scene is last,
 * and turns the redirection strategy into a flag that allows external links. Promoted app data
 * goes through mapToPromotedAppUiState, which is optional for Html, Image and Video scenes but
 * required for the app card.
 */
package io.adn.sdk.internal.ui.fullscreen.mapper

import androidx.compose.ui.graphics.Color
import io.adn.sdk.R
import io.adn.sdk.internal.domain.model.ad.AdPromotedApp
import io.adn.sdk.internal.domain.model.ad.ClickCoordinates
import io.adn.sdk.internal.domain.model.ad.ClickData
import io.adn.sdk.internal.domain.model.ad.DisplayMode
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.RedirectionStrategy
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.fullscreen.model.FullscreenAdSceneUiState
import io.adn.sdk.internal.ui.fullscreen.model.PromotedAppUiState
import io.adn.sdk.publisher.AdnClickElement

/**
 * Only the final scene gets the close icon; earlier scenes get skip, because closing them moves on
 * to the next scene instead of ending the ad.
 */
private fun mapCloseIcon(isLastScene: Boolean): Int {
    return if (isLastScene) R.drawable.adn_ic_close else R.drawable.adn_ic_skip
}

/**
 * Every strategy except DisableAll allows external links, so the result is false only for
 * DisableAll.
 */
private fun mapRedirectionStrategy(redirectionStrategy: RedirectionStrategy): Boolean =
    redirectionStrategy != RedirectionStrategy.DisableAll

/**
 * Builds the tracking record for one click. A null clickPosition gives null coordinates, and a
 * null showTime gives a null clickTimeMillis. Otherwise the time is measured from showTime to now,
 * so a scene shown at 1000 ms and clicked at 4500 ms yields 3500.
 */
fun mapToClickData(
    assetId: String?,
    assetType: String?,
    element: AdnClickElement,
    clickPosition: ClickPosition?,
    isAutomatic: Boolean = false,
    isExternalRedirection: Boolean = true,
    showTime: Long?
): ClickData {
    return ClickData(
        assetId = assetId,
        assetType = assetType,
        isAutomatic = isAutomatic,
        element = element,
        coordinates = clickPosition?.let { ClickCoordinates(it.x, it.y) },
        isExternalRedirection = isExternalRedirection,
        clickTimeMillis = showTime?.let { System.currentTimeMillis() - it }
    )
}

/**
 * Html scenes are built with isInteractive false and, unlike the other kinds, take no
 * external-link flag from the redirection strategy.
 */
fun mapToFullscreenHtmlSceneUiState(scene: FullscreenAdScene.Html): FullscreenAdSceneUiState.Html {
    return FullscreenAdSceneUiState.Html(
        promotedAppUi = scene.promotedApp?.let { mapToPromotedAppUiState(it) },
        closeConfig = scene.config.closeConfig,
        closeIcon = mapCloseIcon(scene.isLastScene),
        isInteractive = false,
        config = scene.config
    )
}

fun mapToFullscreenImageSceneUiState(scene: FullscreenAdScene.Image): FullscreenAdSceneUiState.Image {
    return FullscreenAdSceneUiState.Image(
        promotedAppUi = scene.promotedApp?.let { mapToPromotedAppUiState(it) },
        closeConfig = scene.config.closeConfig,
        closeIcon = mapCloseIcon(scene.isLastScene),
        mayOpenExternalLink = mapRedirectionStrategy(scene.config.redirectionStrategy),
        config = scene.config
    )
}

/**
 * The card always has a promoted app, so it is mapped without a null check.
 */
fun mapToFullscreenPromotedAppCardUiState(scene: FullscreenAdScene.PromotedAppCard): FullscreenAdSceneUiState.PromotedAppCard {
    return FullscreenAdSceneUiState.PromotedAppCard(
        promotedAppUi = mapToPromotedAppUiState(scene.promotedApp),
        closeConfig = scene.config.closeConfig,
        closeIcon = mapCloseIcon(scene.isLastScene),
        backgroundColor = if (scene.config.displayMode == DisplayMode.BlurOverlay) Color.Black.copy(alpha = 0.7f) else Color(
            0xF2353935
        ),
        mayOpenExternalLink = mapRedirectionStrategy(scene.config.redirectionStrategy),
        config = scene.config
    )
}

fun mapToFullscreenVideoSceneUiState(scene: FullscreenAdScene.Video): FullscreenAdSceneUiState.Video {
    return FullscreenAdSceneUiState.Video(
        promotedAppUi = scene.promotedApp?.let { mapToPromotedAppUiState(it) },
        closeConfig = scene.config.closeConfig,
        closeIcon = mapCloseIcon(scene.isLastScene),
        mayOpenExternalLink = mapRedirectionStrategy(scene.config.redirectionStrategy),
        isMute = scene.isMute,
        config = scene.config
    )
}


/**
 * localIcon is null here, so icon() falls back to remoteIcon until the scene model sets the
 * fetched icon file. The store field is filled from the app's description.
 */
fun mapToPromotedAppUiState(promotedApp: AdPromotedApp): PromotedAppUiState =
    PromotedAppUiState(
        localIcon = null,
        remoteIcon = promotedApp.iconUrl,
        title = promotedApp.name,
        store = promotedApp.description
    )
