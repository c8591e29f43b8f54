/*
 * Maps mute changes and playback progress to the scene's tracking URLs by event name. An event
 * name with no entry sends nothing.
 */
package io.adn.sdk.internal.data.repository

import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.repository.AdVideoTracker

/**
 * One tracker per video scene, over that scene's tracking URLs keyed by event name.
 */
internal class AdVideoTrackerImpl(private val trackingEvents: Map<String, List<String>>) : AdVideoTracker {

    /**
     * Names already sent; filtering with Set.add lets through only names not seen before.
     */
    private val sentQuartiles = mutableSetOf<String>()

    override fun trackMuteState(isMuted: Boolean) {
        // Sent on every call, not only when the mute state changes.
        sendTrackingRequests(trackingEvents[if (isMuted) EVENT_MUTE else EVENT_UNMUTE].orEmpty())
    }

    /**
     * Each quartile reached is sent once, the ones skipped by a seek included.
     */
    override fun trackProgress(progress: PlaybackProgress) {
        // A zero or negative duration sends nothing and also avoids dividing by zero.
        if (progress.durationMillis <= 0) return
        // The number of whole quarters played: 7,500 of 10,000 ms gives 30,000 / 10,000 = 3, so
        // firstQuartile, midpoint and thirdQuartile fire. complete needs the position to reach the
        // duration.
        val reached = (progress.positionMillis * QUARTILE_EVENTS.size / progress.durationMillis).toInt()
        QUARTILE_EVENTS.take(reached).filter(sentQuartiles::add).forEach {
            sendTrackingRequests(trackingEvents[it].orEmpty())
        }
    }

    companion object {
        const val EVENT_MUTE = "mute"
        const val EVENT_UNMUTE = "unmute"
        val QUARTILE_EVENTS = listOf("firstQuartile", "midpoint", "thirdQuartile", "complete")
    }
}
