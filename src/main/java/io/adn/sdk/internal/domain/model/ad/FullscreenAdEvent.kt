/*
 * Events a fullscreen ad emits; Dismiss records whether the user or the system closed it.
 */
package io.adn.sdk.internal.domain.model.ad

internal sealed class FullscreenAdEvent {
    data object ClickThrough : FullscreenAdEvent()
    data object Impression : FullscreenAdEvent()
    data class Dismiss(val origin: DismissOrigin) : FullscreenAdEvent()
}

internal enum class DismissOrigin { User, System }
