/*
 * Collects one ad's diagnostic events and writes each one as a single log line. The report methods
 * differ only in their status word, and a failure also adds the error name. updateShowStartedDate
 * stamps the show start, and every later report from this reporter carries that stamp.
 */
package io.adn.sdk.internal.domain.diagnostic

import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.common.utils.utcNow
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEventBuilder

/**
 * No diagnostics endpoint is named, so each event goes out through the Logger as
 * "<name> <status> <properties>".
 */
internal class DiagnosticReporter {

    private var showStartedDate: String? = null

    fun updateShowStartedDate() {
        showStartedDate = utcNow()
    }

    fun reportStart(event: DiagnosticEventBuilder) = send(event, "start")

    fun reportSuccess(event: DiagnosticEventBuilder) = send(event, "success")

    fun reportFailure(event: DiagnosticEventBuilder, exception: AdException) =
        send(event, "failure", "error" to exception.error.name)

    fun reportEvent(event: DiagnosticEventBuilder) = send(event, "event")

    private fun send(event: DiagnosticEventBuilder, status: String, vararg extra: Pair<String, Any?>) {
        // Adding pairs to a map builds a new map and leaves the builder's properties untouched.
        // extra comes last, so it overrides any key of the same name. Before updateShowStartedDate
        // is called, show_started_date is null.
        val properties = event.properties + ("show_started_date" to showStartedDate) + extra
        Logger.internal(TAG, "${event.name} $status $properties")
    }

    companion object {
        const val TAG = "AdnDiagnostic"
    }
}
