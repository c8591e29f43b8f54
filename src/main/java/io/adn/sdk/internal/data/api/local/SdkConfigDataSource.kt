/*
 * Reads the SDK's TCF mode from its own preferences by enum name.
 */
package io.adn.sdk.internal.data.api.local

import io.adn.sdk.internal.domain.model.config.TcfMode

internal class SdkConfigDataSource(dataSource: SharedPreferencesDataSource) {

    private val prefs = dataSource.sharedPreferences

    /**
     * The mode kept in the SDK's preferences, Enabled when none or an unknown one is kept.
     */
    fun getTcfMode(): TcfMode =
        TcfMode.entries.firstOrNull { it.name == prefs.getString(KEY_TCF_MODE, null) } ?: TcfMode.Enabled

    companion object {
        /**
         * The stored text must match a TcfMode name exactly, so disabledwithconsent counts as
         * unknown.
         */
        const val KEY_TCF_MODE = "sdk_tcf_mode"
    }
}
