/*
 * Gets a scene ready to render by turning it into a SceneAsset and downloading creatives into the
 * storage cache when needed. loadSceneAsset picks the kind of asset, and runCatching turns every
 * failure into a failed Result: I/O errors, an Html scene with neither markup nor url, and scene
 * kinds with no asset. fetchResource and fetchFile do the download on Dispatchers.IO.
 */
package io.adn.sdk.internal.domain.usecase

import android.app.Activity
import io.adn.sdk.internal.domain.model.ad.AssetResource
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.SceneAsset
import io.adn.sdk.internal.domain.repository.StorageRepository
import io.adn.sdk.internal.ui.common.mraid.MraidController
import java.io.File
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PrepareFullscreenSceneAssetsUseCase(private val storageRepository: StorageRepository) {

    /**
     * HTML given inline is ContentBased; served HTML is fetched and FileBased. Both get a new
     * MraidController. Video is fetched as Media. Image and PromotedAppCard scenes have no asset
     * here.
     */
    suspend fun loadSceneAsset(activity: Activity, scene: FullscreenAdScene): Result<SceneAsset> = runCatching {
        when (scene) {
            is FullscreenAdScene.Html -> scene.markup?.let { SceneAsset.Html.ContentBased(MraidController(), it) }
                ?: SceneAsset.Html.FileBased(MraidController(), fetchResource(requireNotNull(scene.url)))
            is FullscreenAdScene.Video -> SceneAsset.Media(fetchResource(scene.url))
            else -> throw IllegalArgumentException("No asset for ${scene::class.simpleName} scenes")
        }
    }

    suspend fun fetchResource(url: String): AssetResource = AssetResource(url, fetchFile(url))

    /**
     * The file is downloaded to a temp file first and renamed to the URL's cache file, so a broken
     * download never stands as cached. Nothing is downloaded while the cached file is in its TTL.
     */
    private suspend fun fetchFile(url: String): File = withContext(Dispatchers.IO) {
        // The cache path comes from the URL before any download; null means storage could not give
        // one, and that fails the fetch.
        val file = storageRepository.createFileFromUrl(url) ?: throw IOException("No cache file for $url")
        // When the cached file is younger than 24 hours, the network is skipped and the existing
        // file is returned.
        if (!storageRepository.isCachedFileAvailable(url, CACHE_TTL_MILLIS)) {
            val temp = storageRepository.createTempFile() ?: throw IOException("No temp file for $url")
            try {
                URL(url).openStream().use { input -> temp.outputStream().use { input.copyTo(it) } }
                if (!temp.renameTo(file)) throw IOException("Could not cache $url")
            } finally {
                // After a successful rename the temp path no longer exists, so this delete only
                // matters after a failure, where it removes the partial download.
                temp.delete()
            }
        }
        file
    }

    companion object {
        /**
         * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; the final L makes the product a Long.
         */
        const val CACHE_TTL_MILLIS = 24 * 60 * 60 * 1000L
    }
}
