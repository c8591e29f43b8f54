/*
 * A mutable record that keeps the session counters and dates together.
 */
package io.adn.sdk.internal.data.repository

internal data class SdkSessionCache(
    var installDate: String?,
    var appOpenCount: Int,
    var sessionCount: Int,
    var lastAppOpenDate: String?,
)
