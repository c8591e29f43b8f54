/*
 * Named diagnostic events whose properties map keeps insertion order when DiagnosticReporter
 * prints it. The map is mutable, so a property set later, such as close_source, appears in every
 * report made after that.
 */
package io.adn.sdk.internal.domain.model.analytics

import io.adn.sdk.internal.domain.model.ad.DismissOrigin
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ui.RenderingState

internal sealed class DiagnosticEventBuilder(val name: String) {

    val properties = linkedMapOf<String, Any?>()

    class FullscreenAdShow : DiagnosticEventBuilder("fullscreen_ad_show") {
        fun updateCloseSourceProperty(origin: DismissOrigin) {
            properties["close_source"] = origin.name
        }
    }

    class FullscreenSceneSkipped(scene: FullscreenAdScene, displayState: RenderingState) :
        DiagnosticEventBuilder("fullscreen_scene_skipped") {
        init {
            properties["scene_index"] = scene.index
            // simpleName gives the subclass name, for example Video.
            properties["scene_type"] = scene::class.simpleName
            properties["display_state"] = displayState.name
        }
    }
}
