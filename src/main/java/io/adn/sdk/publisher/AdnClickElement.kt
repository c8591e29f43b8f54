/*
 * onClick passes the element into the click data built for each click.
 */
package io.adn.sdk.publisher

/**
 * The elements of a fullscreen ad that a user can click.
 */
enum class AdnClickElement {
    Creative,
    CallToAction,
    PromotedAppIcon,
    PromotedAppCard,
}
