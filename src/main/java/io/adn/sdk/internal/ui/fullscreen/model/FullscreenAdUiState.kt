/*
 * Holds the screen's scene-index state, along with helpers that pick the promoted app icon and
 * turn display modes into overlay modes.
 */
package io.adn.sdk.internal.ui.fullscreen.model

import io.adn.sdk.internal.domain.model.ad.DisplayMode

/**
 * A fetched local icon wins over the remote URL.
 */
fun PromotedAppUiState.icon(): Any? = localIcon ?: remoteIcon

fun DisplayMode.toOverlayMode(): OverlayMode =
    when (this) {
        // None means the scene replaces the current one instead of being drawn above it.
        DisplayMode.Push -> OverlayMode.None
        DisplayMode.BlurOverlay -> OverlayMode.Blurred
        DisplayMode.Overlay -> OverlayMode.Transparent
    }

/**
 * overlaySceneIndex is the scene shown above currentSceneIndex, in overlayMode.
 */
internal data class FullscreenAdUiState(
    val currentSceneIndex: Int = 0,
    val overlaySceneIndex: Int? = null,
    val overlayMode: OverlayMode = OverlayMode.None,
)

enum class OverlayMode { None, Blurred, Transparent }
