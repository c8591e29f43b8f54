/*
 * Thin wrappers over android.util.Log: messages at debug level, and throwables at error level with
 * their stack trace.
 */
package io.adn.sdk.internal.common.logger

import android.util.Log

internal object Logger {

    fun internal(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String, throwable: Throwable) {
        Log.e(tag, throwable.message, throwable)
    }
}
