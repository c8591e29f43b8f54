/*
 * Tracks the SDK install date, the app-open and session counters, and session timing. Stored
 * values are read once into an in-memory cache at construction. Each change updates the cache and
 * is then written back to SharedPreferences with apply. Coming to the foreground after more than
 * five minutes in the background starts a new session. handleAppStart must run once per launch,
 * because it moves the stored start date into the cache before overwriting it.
 */
package io.adn.sdk.internal.data.repository

import android.content.SharedPreferences

import io.adn.sdk.internal.common.utils.durationSecond
import io.adn.sdk.internal.common.utils.utcNow
import io.adn.sdk.internal.data.api.local.SharedPreferencesDataSource
import io.adn.sdk.internal.domain.repository.SdkSessionRepository

internal class SdkSessionRepositoryImpl(
    dataSource: SharedPreferencesDataSource,
) : SdkSessionRepository {

    private val prefs: SharedPreferences = dataSource.sharedPreferences
    /**
     * Snapshot taken once at construction, and all getters read from here; a missing install date
     * stays null until initializeInstallDateIfNeeded fills it.
     */
    private val cache: SdkSessionCache = SdkSessionCache(
        installDate = prefs.getString(KEY_SDK_INSTALL_TIME, null),
        appOpenCount = prefs.getInt(KEY_SDK_APP_OPEN_COUNT, 0),
        sessionCount = prefs.getInt(KEY_SDK_SESSION_COUNT, 0),
        lastAppOpenDate = prefs.getString(KEY_SDK_SESSION_START_DATE, null),
    )
    /**
     * Set at construction and reset by startNewSession; construction alone does not increment the
     * session count.
     */
    private var sessionStartDate: Long = System.currentTimeMillis()
    /**
     * Non-null only between handleAppBackground and the next handleAppForeground.
     */
    private var appBackgroundDate: Long? = null
    /**
     * Fixed for the lifetime of this instance; it is reused as the install date and as the stored
     * session start date.
     */
    private val appOpenDate: String = utcNow()

    override fun getAppOpenCount(): Int = cache.appOpenCount

    override fun getAppOpenDate(): String = appOpenDate

    /**
     * On a fresh install, before initializeInstallDateIfNeeded runs, this falls back to this
     * launch's open date.
     */
    override fun getInstallDate(): String = cache.installDate ?: appOpenDate

    override fun getPreviousSessionStartDate(): String? = cache.lastAppOpenDate

    override fun getSessionCount(): Int = cache.sessionCount

    override fun getSessionDuration(): Int = durationSecond(sessionStartDate).toInt()

    override fun handleAppBackground() {
        appBackgroundDate = System.currentTimeMillis()
    }

    override fun handleAppForeground() {
        // A foreground event with no recorded background counts as 0 ms elapsed, so no new session
        // starts.
        val elapsed = appBackgroundDate?.let { System.currentTimeMillis() - it } ?: 0L

        // Strictly greater: returning after 240000 ms keeps the session, returning after 360000 ms
        // starts a new one, and exactly 300000 ms keeps it.
        if (elapsed > BACKGROUND_SESSION_THRESHOLD_MS) {
            startNewSession()
        }
        // Cleared so that a later foreground event without a background event does not reuse the
        // old timestamp.
        appBackgroundDate = null
    }

    override fun handleAppStart() {
        runCatching {
            // Reads the stored value before overwriting it, so the cache holds the previous
            // launch's date; a second call in the same instance would make it equal to
            // appOpenDate.
            cache.lastAppOpenDate = prefs.getString(KEY_SDK_SESSION_START_DATE, null)
            with(prefs.edit()) {
                putString(KEY_SDK_SESSION_START_DATE, appOpenDate)
                apply()
            }
        }
    }

    override fun incrementAppOpenCount() {
        runCatching {
            // The cache is incremented first, and the persisted value follows asynchronously via
            // apply; any exception is discarded.
            cache.appOpenCount++
            with(prefs.edit()) {
                putInt(KEY_SDK_APP_OPEN_COUNT, cache.appOpenCount)
                apply()
            }
        }
    }

    override fun initializeInstallDateIfNeeded() {
        runCatching {
            // Only writes when no install time was stored, so later calls do nothing.
            if (cache.installDate == null) {
                cache.installDate = appOpenDate
                with(prefs.edit()) {
                    putString(KEY_SDK_INSTALL_TIME, appOpenDate)
                    apply()
                }
            }
        }
    }

    /**
     * Also called by handleAppForeground after a long background period; it resets the duration
     * clock and bumps the session count.
     */
    override fun startNewSession() {
        sessionStartDate = System.currentTimeMillis()
        incrementSessionCount()
    }

    private fun incrementSessionCount() {
        runCatching {
            cache.sessionCount++
            with(prefs.edit()) {
                putInt(KEY_SDK_SESSION_COUNT, cache.sessionCount)
                apply()
            }
        }
    }

    companion object {
        /**
         * 5 minutes, which is 300000 ms.
         */
        private const val BACKGROUND_SESSION_THRESHOLD_MS: Long = 5 * 60 * 1000L
        private const val KEY_SDK_INSTALL_TIME = "sdk_install_time"
        private const val KEY_SDK_APP_OPEN_COUNT = "sdk_app_open_count"
        private const val KEY_SDK_SESSION_COUNT = "sdk_session_count"
        private const val KEY_SDK_SESSION_START_DATE = "sdk_session_start_date"
    }
}
