/*
 * Session and app-open bookkeeping: counters, dates and durations, plus the start, foreground and
 * background hooks that AdnSdk calls as the app starts and changes state.
 */
package io.adn.sdk.internal.domain.repository

internal interface SdkSessionRepository {
    fun getAppOpenCount(): Int
    fun getAppOpenDate(): String
    fun getInstallDate(): String
    fun getPreviousSessionStartDate(): String?
    fun getSessionCount(): Int
    fun getSessionDuration(): Int
    fun handleAppBackground()
    fun handleAppForeground()
    fun handleAppStart()
    fun incrementAppOpenCount()
    fun initializeInstallDateIfNeeded()
    fun startNewSession()
}
