/*
 * The kinds of error an ad can fail with; AdException carries one and uses its name as the
 * message.
 */
package io.adn.sdk.internal.domain.error

internal enum class AdError {
    AdRenderingError,
    AssetDownloadError,
    AssetPreloadError,
}

internal class AdException(val error: AdError) : Exception(error.name)
