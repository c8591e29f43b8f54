/*
 * Works out the user's privacy consent from the configured TCF mode and stores it through the
 * privacy data source. fetchPrivacyInfo picks one of three paths. In Enabled mode it reads the
 * stored TCF purpose consents and GPP string and derives flags from them. The two disabled modes
 * build fixed values. The result is logged and saved before it is returned, while getPrivacyInfo
 * only reads from the data source.
 */
package io.adn.sdk.internal.data.repository

import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.data.api.local.PrivacyDataSource
import io.adn.sdk.internal.data.api.local.SdkConfigDataSource
import io.adn.sdk.internal.domain.model.config.TcfMode
import io.adn.sdk.internal.domain.model.privacy.PrivacyInfo
import io.adn.sdk.internal.domain.repository.PrivacyRepository

internal class PrivacyRepositoryImpl(
    private val privacyDataSource: PrivacyDataSource,
    private val sdkConfigsDataSource: SdkConfigDataSource,
) : PrivacyRepository {

    /**
     * Does not look at the TCF mode or recompute anything; fetchPrivacyInfo is the path that
     * refreshes and saves.
     */
    override fun getPrivacyInfo(): PrivacyInfo = privacyDataSource.getPrivacyInfo()

    override fun fetchPrivacyInfo(): PrivacyInfo {
        // The when is used as an expression and has no else branch, so these three cases cover
        // every TcfMode value.
        val privacyInfo = when (sdkConfigsDataSource.getTcfMode()) {
            TcfMode.Enabled -> loadPrivacyInfo()
            // No tcf or gpp string is passed in either disabled mode; only the two flags are set.
            TcfMode.DisabledWithConsent -> PrivacyInfo(
                consentGivenForPurposeOne = true,
                isUserOptOutFromSell = false,
            )
            TcfMode.DisabledWithoutConsent -> PrivacyInfo(
                consentGivenForPurposeOne = false,
                isUserOptOutFromSell = false,
            )
        }

        Logger.internal("PrivacyRepository", "Sync Privacy Info:\n$privacyInfo")

        // Persist the info
        privacyDataSource.savePrivacyInfo(privacyInfo)

        return privacyInfo
    }

    /**
     * Both raw strings are kept in the result next to the flags derived from them; for example,
     * "0110" gives consent false, and a null string gives consent true.
     */
    private fun loadPrivacyInfo(): PrivacyInfo {
        val tcfPurposeConsents = privacyDataSource.getTcfPurposeConsents()
        val gppString = privacyDataSource.getGppString()

        return PrivacyInfo(
            tcfString = tcfPurposeConsents,
            gppString = gppString,
            consentGivenForPurposeOne = parseEUPurposeConsent(tcfPurposeConsents),
            isUserOptOutFromSell = parseUSDoNotSell(gppString),
        )
    }

    /**
     * Purpose N sits at index N-1, so purpose one is the first character: only a '1' there means
     * consent, any other character gives false, while a null or empty string gives true.
     */
    private fun parseEUPurposeConsent(tcf: String?): Boolean =
        tcf?.getOrNull(index = 0)?.let { it == '1' } ?: true

    private fun parseUSDoNotSell(gpp: String?): Boolean =
        // Always reports no opt-out
        false
}
