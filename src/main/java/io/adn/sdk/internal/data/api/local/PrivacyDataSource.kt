/*
 * Stands between the SDK and two preference files: it only reads the IAB consent keys, and it
 * saves and reads back its own privacy info. savePrivacyInfo and getPrivacyInfo form a round trip
 * over four private keys, so a saved PrivacyInfo reads back field for field.
 */
package io.adn.sdk.internal.data.api.local

import android.content.Context
import android.preference.PreferenceManager
import io.adn.sdk.internal.domain.model.privacy.PrivacyInfo

/**
 * The IAB strings are written by the app's consent platform into the app's default preferences;
 * the privacy info the SDK derives from them is kept in the SDK's own preferences.
 */
internal class PrivacyDataSource(context: Context, dataSource: SharedPreferencesDataSource) {

    /**
     * The platform PreferenceManager is deprecated, and the suppression only silences that
     * warning.
     */
    @Suppress("DEPRECATION")
    private val appPrefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val prefs = dataSource.sharedPreferences

    /**
     * Null when the consent platform has written nothing under this key.
     */
    fun getTcfPurposeConsents(): String? = appPrefs.getString(KEY_IAB_TCF_PURPOSE_CONSENTS, null)

    fun getGppString(): String? = appPrefs.getString(KEY_IAB_GPP_STRING, null)

    /**
     * Before any fetch, the values of a fetch with no strings are given.
     */
    fun getPrivacyInfo(): PrivacyInfo = PrivacyInfo(
        tcfString = prefs.getString(KEY_TCF_STRING, null),
        gppString = prefs.getString(KEY_GPP_STRING, null),
        consentGivenForPurposeOne = prefs.getBoolean(KEY_CONSENT_PURPOSE_ONE, true),
        isUserOptOutFromSell = prefs.getBoolean(KEY_OPT_OUT_FROM_SELL, false),
    )

    fun savePrivacyInfo(privacyInfo: PrivacyInfo) {
        with(prefs.edit()) {
            // putString with null removes the key, so a null string reads back as null.
            putString(KEY_TCF_STRING, privacyInfo.tcfString)
            putString(KEY_GPP_STRING, privacyInfo.gppString)
            putBoolean(KEY_CONSENT_PURPOSE_ONE, privacyInfo.consentGivenForPurposeOne)
            putBoolean(KEY_OPT_OUT_FROM_SELL, privacyInfo.isUserOptOutFromSell)
            // apply makes the values visible to getPrivacyInfo at once and writes to disk in the
            // background.
            apply()
        }
    }

    companion object {
        const val KEY_IAB_TCF_PURPOSE_CONSENTS = "IABTCF_PurposeConsents"
        const val KEY_IAB_GPP_STRING = "IABGPP_HDR_GppString"
        private const val KEY_TCF_STRING = "privacy_tcf_string"
        private const val KEY_GPP_STRING = "privacy_gpp_string"
        private const val KEY_CONSENT_PURPOSE_ONE = "privacy_consent_purpose_one"
        private const val KEY_OPT_OUT_FROM_SELL = "privacy_opt_out_from_sell"
    }
}
