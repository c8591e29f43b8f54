/*
 * A single release hook for objects whose resources must be freed explicitly.
 */
package io.adn.sdk.internal.common.model

internal interface Destroyable {
    fun destroy()
}
