/*
 * Gives the stored privacy info, or fetches a new one, both as a PrivacyInfo.
 */
package io.adn.sdk.internal.domain.repository

import io.adn.sdk.internal.domain.model.privacy.PrivacyInfo

internal interface PrivacyRepository {
    fun getPrivacyInfo(): PrivacyInfo
    fun fetchPrivacyInfo(): PrivacyInfo
}
