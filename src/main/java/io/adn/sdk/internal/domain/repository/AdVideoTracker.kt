/*
 * Tracking hooks for a video scene: mute changes and playback progress.
 */
package io.adn.sdk.internal.domain.repository

import io.adn.sdk.internal.domain.model.ad.PlaybackProgress

internal interface AdVideoTracker {
    fun trackMuteState(isMuted: Boolean)
    fun trackProgress(progress: PlaybackProgress)
}
