/*
 * The x and y point of a click, as floats.
 */
package io.adn.sdk.internal.ui.common.model

data class ClickPosition(val x: Float, val y: Float)
