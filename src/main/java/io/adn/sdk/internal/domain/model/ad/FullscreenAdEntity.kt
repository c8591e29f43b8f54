/*
 * An immutable model of a fullscreen ad: an ordered list of scenes plus the impression URLs. Each
 * scene is one of four kinds, and the sealed base holds the fields all kinds share. SceneConfig
 * and its defaults decide the close button, redirection, display mode and the loading and
 * auto-close flags when the ad gives none.
 */
package io.adn.sdk.internal.domain.model.ad

data class FullscreenAdEntity(
    val scenes: List<FullscreenAdScene>,
    val impressionTrackers: List<String>,
)

/**
 * A scene's index is its position in FullscreenAdEntity.scenes.
 */
sealed class FullscreenAdScene(
    val index: Int,
    val isLastScene: Boolean,
    val link: AdLink,
    open val promotedApp: AdPromotedApp?,
    val config: SceneConfig,
) {
    /**
     * The creative is either served at url or given inline as markup.
     */
    class Html(
        index: Int, isLastScene: Boolean, link: AdLink, promotedApp: AdPromotedApp?, config: SceneConfig,
        val url: String? = null,
        val markup: String? = null,
    ) : FullscreenAdScene(index, isLastScene, link, promotedApp, config)

    class Image(
        index: Int, isLastScene: Boolean, link: AdLink, promotedApp: AdPromotedApp?, config: SceneConfig,
        val url: String,
    ) : FullscreenAdScene(index, isLastScene, link, promotedApp, config)

    /**
     * Overrides promotedApp as non-null, so a card always has an app to show.
     */
    class PromotedAppCard(
        index: Int, isLastScene: Boolean, link: AdLink, override val promotedApp: AdPromotedApp, config: SceneConfig,
    ) : FullscreenAdScene(index, isLastScene, link, promotedApp, config)

    /**
     * trackingEvents holds the tracking URLs by event name: mute, unmute and the quartiles.
     */
    class Video(
        index: Int, isLastScene: Boolean, link: AdLink, promotedApp: AdPromotedApp?, config: SceneConfig,
        val url: String,
        val isMute: Boolean,
        val trackingEvents: Map<String, List<String>> = emptyMap(),
    ) : FullscreenAdScene(index, isLastScene, link, promotedApp, config)
}

/**
 * With no arguments, a scene gets a close button at half opacity after 5 seconds, all redirections
 * allowed, Push display, and no loading card or auto-close.
 */
data class SceneConfig(
    val closeConfig: CloseConfig = CloseConfig(),
    val redirectionStrategy: RedirectionStrategy = RedirectionStrategy.AllowAll,
    val displayMode: DisplayMode = DisplayMode.Push,
    val loadingCardEnabled: Boolean = false,
    val autoCloseEnabled: Boolean = false,
)

data class CloseConfig(val opacity: Float = 0.5f, val delaySeconds: Int = 5)

/**
 * url may be null, and clickTrackers default to none.
 */
data class AdLink(val url: String?, val clickTrackers: List<String> = emptyList())

data class AdPromotedApp(val iconUrl: String, val name: String, val description: String?)

enum class DisplayMode { Push, BlurOverlay, Overlay }

enum class RedirectionStrategy { AllowAll, DisableAll }
