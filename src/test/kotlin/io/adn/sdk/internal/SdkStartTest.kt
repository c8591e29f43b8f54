/*
 * Checks what AdnSdk.start sets up. The session repository keeps the install date, counts app
 * opens, and counts sessions from the activity lifecycle. The privacy repository reads the IAB TCF
 * and GPP preference keys under each TCF mode. The file cache handles expiry, cleanup and a
 * bundled fallback. Each test starts the SDK again, so repositories are read after the start they
 * belong to.
 */
package io.adn.sdk.internal

import android.app.Activity
import android.app.Application
import android.preference.PreferenceManager
import io.adn.sdk.internal.data.api.local.SdkConfigDataSource
import io.adn.sdk.internal.data.api.local.SharedPreferencesDataSource
import io.adn.sdk.internal.data.repository.SdkSessionRepositoryImpl
import io.adn.sdk.internal.domain.model.config.TcfMode
import io.adn.sdk.internal.domain.model.privacy.PrivacyInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun startsKeepInstallDateCountOpensAndSessionsFollowTheAppLifecycle() {
        // Starting twice keeps the first install date and counts two opens. The first start's open
        // date becomes the previous session start.
        AdnSdk.start(app)
        val first = AdnSdk.sessionRepository
        AdnSdk.start(app)
        val session = AdnSdk.sessionRepository

        assertEquals(first.getInstallDate(), session.getInstallDate())
        assertEquals(2, session.getAppOpenCount())
        assertEquals(first.getAppOpenDate(), session.getPreviousSessionStartDate())

        // Stopping and restarting straight away does not start a new session, so the count stays
        // 0.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        activity.pause().stop()
        activity.restart()
        assertEquals(0, session.getSessionCount())

        activity.pause().stop()
        // Backdating appBackgroundDate by 5 × 60 × 1000 + 1 = 300001 ms makes the next restart
        // count as the first new session.
        SdkSessionRepositoryImpl::class.java.getDeclaredField("appBackgroundDate").apply { isAccessible = true }
            .set(session, System.currentTimeMillis() - 5 * 60 * 1000L - 1)
        activity.restart()
        assertEquals(1, session.getSessionCount())
    }

    @Test
    fun privacyInfoFollowsTheTcfModeAndIsReadBack() {
        // The IAB keys go into the default shared preferences, and the TCF mode goes into the
        // SDK's own preferences.
        val sdkPrefs = SharedPreferencesDataSource(app).sharedPreferences
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("IABTCF_PurposeConsents", "1000").putString("IABGPP_HDR_GppString", "DBABMA~CPXxRfAPXxRfAAfKABENB").commit()

        AdnSdk.start(app)
        // In the default mode both strings are read back, and "1000" is taken as consent for
        // purpose one.
        val enabled = PrivacyInfo("1000", "DBABMA~CPXxRfAPXxRfAAfKABENB", consentGivenForPurposeOne = true, isUserOptOutFromSell = false)
        assertEquals(enabled, AdnSdk.privacyRepository.getPrivacyInfo())

        // fetchPrivacyInfo reads the preferences again, so "0111" now gives no purpose-one
        // consent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_PurposeConsents", "0111").commit()
        assertFalse(AdnSdk.privacyRepository.fetchPrivacyInfo().consentGivenForPurposeOne)

        // start runs again so the newly stored mode is read. Under either disabled mode the
        // expected PrivacyInfo carries no strings, and its consent follows the mode alone.
        for ((mode, consent) in listOf(TcfMode.DisabledWithConsent to true, TcfMode.DisabledWithoutConsent to false)) {
            sdkPrefs.edit().putString(SdkConfigDataSource.KEY_TCF_MODE, mode.name).commit()
            AdnSdk.start(app)
            assertEquals(PrivacyInfo(consentGivenForPurposeOne = consent, isUserOptOutFromSell = false), AdnSdk.privacyRepository.getPrivacyInfo())
        }
    }

    @Test
    fun cacheKeepsFreshFilesAndCleansTempAndExpiredOnes() {
        AdnSdk.start(app)
        val storage = AdnSdk.storageRepository
        // Cache files are keyed by URL. The expired file is backdated eight days, and the temp
        // file holds partial content.
        val fresh = storage.createFileFromUrl("http://127.0.0.1/fresh")!!.apply { writeText("fresh") }
        val expired = storage.createFileFromUrl("http://127.0.0.1/expired")!!.apply { writeText("old") }
        expired.setLastModified(System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L)
        val temp = storage.createTempFile()!!.apply { writeText("partial") }

        // With the same second argument, the fresh file counts as available and the eight-day-old
        // one does not.
        assertTrue(storage.isCachedFileAvailable("http://127.0.0.1/fresh", 60_000))
        assertFalse(storage.isCachedFileAvailable("http://127.0.0.1/expired", 60_000))

        // cleanup keeps the fresh file and deletes both the expired file and the temp file.
        storage.cleanup()
        assertEquals(listOf(true, false, false), listOf(fresh, expired, temp).map(File::exists))

        // A URL with no cached file falls back to the named bundled file, which holds the "Bundled
        // fallback" text.
        val fallback = storage.getCachedFile("http://127.0.0.1/missing", "adn_fallback.html")
        assertTrue(fallback.readText().contains("Bundled fallback"))
    }
}
