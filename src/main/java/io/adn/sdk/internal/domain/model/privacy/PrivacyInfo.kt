/*
 * The consent state the SDK derived, with the raw TCF and GPP strings when they are present.
 */
package io.adn.sdk.internal.domain.model.privacy

internal data class PrivacyInfo(
    val tcfString: String? = null,
    val gppString: String? = null,
    val consentGivenForPurposeOne: Boolean,
    val isUserOptOutFromSell: Boolean,
)
