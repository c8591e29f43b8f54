/*
 * What a scene renders once it is prepared. That is either HTML bound to its own MraidController,
 * coming from a cached file or from inline content, or a cached media file. isPreloaded is false
 * unless a caller sets it.
 */
package io.adn.sdk.internal.domain.model.ad

import io.adn.sdk.internal.ui.common.mraid.MraidController
import java.io.File

/**
 * A creative fetched into the cache: its URL and the cached file.
 */
data class AssetResource(val url: String, val file: File)

sealed class SceneAsset {

    sealed class Html(val controller: MraidController, val isPreloaded: Boolean) : SceneAsset() {
        class FileBased(controller: MraidController, val resource: AssetResource, isPreloaded: Boolean = false) :
            Html(controller, isPreloaded)

        class ContentBased(controller: MraidController, val content: String, isPreloaded: Boolean = false) :
            Html(controller, isPreloaded)
    }

    data class Media(val resource: AssetResource) : SceneAsset()
}
