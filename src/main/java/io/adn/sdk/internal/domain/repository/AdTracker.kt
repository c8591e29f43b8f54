/*
 * Sends an ad's click and impression tracking; the impression result tells the caller whether this
 * call was the first.
 */
package io.adn.sdk.internal.domain.repository

import io.adn.sdk.internal.domain.model.ad.AdLink
import io.adn.sdk.internal.domain.model.ad.ClickData

internal interface AdTracker {
    fun trackClick(link: AdLink, clickData: ClickData)

    /**
     * True only the first time for the ad.
     */
    fun trackImpression(trackers: List<String>): Boolean
}
