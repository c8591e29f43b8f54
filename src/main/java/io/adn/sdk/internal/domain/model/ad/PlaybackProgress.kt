/*
 * A playing video's position and length in milliseconds, both taken at one update.
 */
package io.adn.sdk.internal.domain.model.ad

internal data class PlaybackProgress(val positionMillis: Long, val durationMillis: Long)
