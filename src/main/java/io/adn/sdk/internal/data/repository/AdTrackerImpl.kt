/*
 * Sends tracking URLs as fire-and-forget GET requests on one IO scope for the whole process. Both
 * AdTrackerImpl and AdVideoTrackerImpl send through sendTrackingRequests. The SupervisorJob keeps
 * one failing request from cancelling the others, and no result ever returns to the caller.
 */
package io.adn.sdk.internal.data.repository

import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.domain.model.ad.AdLink
import io.adn.sdk.internal.domain.model.ad.ClickData
import io.adn.sdk.internal.domain.repository.AdTracker
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * This scope is never cancelled, so a request can outlive the ad or screen that started it.
 */
private val trackingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Each URL gets a plain GET off the main thread. A failed request is logged, never thrown.
 */
internal fun sendTrackingRequests(urls: List<String>) {
    urls.forEach { url ->
        trackingScope.launch {
            runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    val code = connection.responseCode
                    // A code outside 200..299 is raised as an exception so it gets the same
                    // logging as a network error.
                    check(code in 200..299) { "Tracking request $url answered $code" }
                } finally {
                    // disconnect runs even when reading responseCode throws.
                    connection.disconnect()
                }
            }.onFailure { Logger.e("AdTracker", it) }
        }
    }
}

/**
 * One tracker per ad, so its impression is sent once.
 */
internal class AdTrackerImpl : AdTracker {

    private var impressionTracked = false

    override fun trackClick(link: AdLink, clickData: ClickData) {
        sendTrackingRequests(link.clickTrackers)
    }

    override fun trackImpression(trackers: List<String>): Boolean {
        // Later calls send nothing and return false, even when they pass different trackers.
        if (impressionTracked) return false
        impressionTracked = true
        sendTrackingRequests(trackers)
        return true
    }
}
