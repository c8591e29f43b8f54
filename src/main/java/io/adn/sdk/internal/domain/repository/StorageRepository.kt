/*
 * The asset cache on disk: it maps URLs to files, checks freshness against a TTL, makes temp files
 * and cleans up.
 */
package io.adn.sdk.internal.domain.repository

import java.io.File

internal interface StorageRepository {
    fun getCachedFile(url: String, fallbackAssetName: String): File
    fun isCachedFileAvailable(url: String, ttlMillis: Long): Boolean
    fun cleanup()
    fun createFileFromUrl(url: String): File?
    fun createTempFile(): File?
}
