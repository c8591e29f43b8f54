/*
 * The three TCF handling modes; Enabled is the fallback when reading from preferences.
 */
package io.adn.sdk.internal.domain.model.config

internal enum class TcfMode {
    Enabled,
    DisabledWithConsent,
    DisabledWithoutConsent,
}
