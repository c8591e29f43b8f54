/*
 * The playback phases of a video scene, from idle through playing and paused to finished.
 */
package io.adn.sdk.internal.domain.model.ui

internal enum class VideoState {
    Idle,
    Playing,
    Paused,
    Finished,
}
