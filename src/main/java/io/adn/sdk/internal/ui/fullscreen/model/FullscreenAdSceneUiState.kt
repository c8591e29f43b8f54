/*
 * The UI state of each scene kind, one data class per kind, built from the scene's config and its
 * promoted app. Every kind carries a close config, a close icon and the full SceneConfig. The HTML
 * and Video states also hold their prepared asset, which stays null until a copy sets it.
 */
package io.adn.sdk.internal.ui.fullscreen.model

import androidx.compose.ui.graphics.Color
import io.adn.sdk.internal.domain.model.ad.CloseConfig
import io.adn.sdk.internal.domain.model.ad.SceneConfig
import io.adn.sdk.internal.domain.model.ad.SceneAsset
import java.io.File

/**
 * localIcon is the icon file fetched into the cache, remoteIcon its URL.
 */
data class PromotedAppUiState(
    val localIcon: File?,
    val remoteIcon: String?,
    val title: String,
    val store: String?,
)

sealed class FullscreenAdSceneUiState {

    /**
     * Each subclass supplies this as a constructor property, so copy can change it.
     */
    abstract val closeConfig: CloseConfig

    /**
     * The close button as it stands now, which click and error updates start from.
     */
    val effectiveCloseConfig: CloseConfig get() = closeConfig

    data class Html(
        val promotedAppUi: PromotedAppUiState?,
        override val closeConfig: CloseConfig,
        val closeIcon: Int,
        val isInteractive: Boolean,
        val config: SceneConfig,
        val asset: SceneAsset.Html? = null,
        val loadingCardVisible: Boolean = false,
    ) : FullscreenAdSceneUiState()

    data class Image(
        val promotedAppUi: PromotedAppUiState?,
        override val closeConfig: CloseConfig,
        val closeIcon: Int,
        val mayOpenExternalLink: Boolean,
        val config: SceneConfig,
    ) : FullscreenAdSceneUiState()

    /**
     * Unlike the other kinds, promotedAppUi is required here, and the card has its own background
     * colour.
     */
    data class PromotedAppCard(
        val promotedAppUi: PromotedAppUiState,
        override val closeConfig: CloseConfig,
        val closeIcon: Int,
        val backgroundColor: Color,
        val mayOpenExternalLink: Boolean,
        val config: SceneConfig,
    ) : FullscreenAdSceneUiState()

    /**
     * asset stays null until the media has been fetched and set with copy.
     */
    data class Video(
        val promotedAppUi: PromotedAppUiState?,
        override val closeConfig: CloseConfig,
        val closeIcon: Int,
        val mayOpenExternalLink: Boolean,
        val isMute: Boolean,
        val config: SceneConfig,
        val asset: SceneAsset.Media? = null,
    ) : FullscreenAdSceneUiState()
}
