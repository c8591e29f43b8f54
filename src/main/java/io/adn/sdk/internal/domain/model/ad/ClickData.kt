/*
 * Describes one click on an ad: which asset, where, when, whether it was automatic and whether it
 * leaves the app.
 */
package io.adn.sdk.internal.domain.model.ad

import io.adn.sdk.publisher.AdnClickElement

data class ClickData(
    val assetId: String?,
    val assetType: String?,
    val isAutomatic: Boolean,
    val element: AdnClickElement,
    val coordinates: ClickCoordinates?,
    val isExternalRedirection: Boolean,
    val clickTimeMillis: Long?,
)

data class ClickCoordinates(val x: Float, val y: Float)
