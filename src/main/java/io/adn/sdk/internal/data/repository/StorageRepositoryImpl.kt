/*
 * Manages a file cache in the app-private "adn_assets" directory. Cached files are named by the
 * toMD5 value of their url, and temporary files use a "TEMP" prefix. getCachedFile returns the
 * file for a url and fills an empty one from a bundled asset. isCachedFileAvailable checks that a
 * file exists and is within the caller's TTL. cleanup deletes temp files and files older than
 * seven days, and deletes every file when free space is low.
 */
package io.adn.sdk.internal.data.repository

import android.content.Context

import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.common.utils.randomUUID
import io.adn.sdk.internal.common.utils.toMD5
import io.adn.sdk.internal.domain.repository.StorageRepository

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.NoSuchAlgorithmException

internal class StorageRepositoryImpl(private val context: Context) : StorageRepository {

    /**
     * Context.getDir creates the directory if it is missing.
     */
    private fun getCacheDir(): File? = context.getDir("adn_assets", Context.MODE_PRIVATE)

    @Throws(IOException::class)
    override fun getCachedFile(url: String, fallbackAssetName: String): File {
        // Throws only when createFileFromUrl returned null; the file itself need not exist yet.
        val file = createFileFromUrl(url) ?: throw FileNotFoundException("Cached file not found for url: $url")

        // File.length is 0 both for a missing file and for an empty one, so either case gets the
        // fallback asset copied in.
        if (file.length() == 0L) {
            copyAssetToFile(fallbackAssetName, file)
        }
        return file
    }

    @Throws(NoSuchAlgorithmException::class)
    override fun isCachedFileAvailable(url: String, ttlMillis: Long): Boolean {
        val cacheDir = getCacheDir()
        val file = File(cacheDir, toMD5(url))
        // lastModified is 0 for a missing file, which makes elapsed huge; the exists check below
        // covers that case. For example, with a ttl of 3600000 and a file written 600000 ms ago,
        // the result is true.
        val elapsedTime = System.currentTimeMillis() - file.lastModified()

        return file.exists() && elapsedTime <= ttlMillis
    }

    override fun cleanup() {
        runCatching {
            val cacheDir = getCacheDir() ?: return

            // Remove temporary files and files past their life limit
            deleteFiles(cacheDir) { it.isTempAsset() || it.isExpiredAsset() }

            // Remove all files if space not sufficient
            val fsSpace = cacheDir.freeSpace
            // A freeSpace of 0 falls outside the range and skips the wipe; 50 MB free deletes all
            // files, while 100 MB free keeps them.
            if (fsSpace in 1..<MINIMUM_REMAINING_SPACE_BYTES) {
                deleteFiles(cacheDir) { it.isFile }
            }
        }.onFailure {
            // Any exception in cleanup is logged and swallowed.
            Logger.e("FileCache", it)
        }
    }

    override fun createFileFromUrl(url: String): File? = runCatching {
        // Only builds the path; nothing is created on disk.
        File(getCacheDir(), toMD5(url)) // MD5 hash is fixed length
    }.onFailure {
        Logger.e("FileCache", it)
    }.getOrNull()

    override fun createTempFile(): File? = runCatching {
        // The "TEMP" prefix is what isTempAsset matches, so cleanup deletes these files regardless
        // of their age.
        File(getCacheDir(), "TEMP" + randomUUID())
    }.onFailure {
        Logger.e("FileCache", it)
    }.getOrNull()

    private fun deleteFiles(dir: File, predicate: (File) -> Boolean) =
        dir.listFiles { pathname -> predicate(pathname) }?.forEach { it.delete() }

    private fun File.isExpiredAsset(): Boolean {
        val lastUpdate = this.lastModified()
        // A lastModified of 0 (unknown) is never treated as expired.
        return lastUpdate > 0 && (System.currentTimeMillis() - lastUpdate > MAX_FILE_VALID_TIME)
    }

    private fun File.isTempAsset(): Boolean = this.name.startsWith(prefix = "TEMP")

    @Throws(IOException::class)
    private fun copyAssetToFile(assetName: String, file: File) {
        // use closes both streams even when the copy fails; any existing content in the file is
        // overwritten.
        context.assets.open(assetName).use { asset ->
            file.outputStream().use {
                asset.copyTo(it)
            }
        }
    }

    companion object {
        /**
         * 604800000 ms.
         */
        private const val MAX_FILE_VALID_TIME = 7 * 24 * 60 * 60 * 1000L // days * hours * minutes * seconds * millis
        /**
         * 83886080 bytes.
         */
        private const val MINIMUM_REMAINING_SPACE_BYTES = 80 * 1024 * 1024 // 80 MB
    }
}
