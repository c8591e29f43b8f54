/*
 * The progress of rendering a scene, from not started through loading to success or failure.
 */
package io.adn.sdk.internal.domain.model.ui

internal enum class RenderingState {
    NotStarted,
    Loading,
    Success,
    Failure,
}
