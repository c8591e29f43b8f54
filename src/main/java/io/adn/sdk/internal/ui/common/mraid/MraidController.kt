/*
 * Makes the WebView on the first load and reuses it for later loads until destroy clears it. A
 * file load uses the file's URI as its base URL so relative links resolve next to the file, while
 * inline content has no base. The view starts invisible with JavaScript on.
 */
package io.adn.sdk.internal.ui.common.mraid

import android.app.Activity
import android.view.View
import android.webkit.WebView
import java.io.File

/**
 * Holds the WebView, made on the activity, that renders an HTML scene.
 */
class MraidController {

    var webView: WebView? = null
        private set

    /**
     * A failure reading the file or creating the WebView comes back as a failed Result instead of
     * being thrown.
     */
    fun load(activity: Activity, file: File): Result<Unit> = runCatching {
        val html = file.readText()
        webView(activity).loadDataWithBaseURL(file.toURI().toString(), html, MIME_TYPE, ENCODING, null)
    }

    fun load(activity: Activity, content: String): Result<Unit> = runCatching {
        webView(activity).loadDataWithBaseURL(null, content, MIME_TYPE, ENCODING, null)
    }

    /**
     * The page stays hidden while it loads and is shown once the scene is ready.
     */
    fun prepareForDisplay() {
        webView?.visibility = View.VISIBLE
    }

    fun destroy() {
        // After destroy, the next load creates a new WebView.
        webView?.destroy()
        webView = null
    }

    private fun webView(activity: Activity): WebView = webView ?: WebView(activity).also {
        it.settings.javaScriptEnabled = true
        it.visibility = View.INVISIBLE
        webView = it
    }

    companion object {
        private const val MIME_TYPE = "text/html"
        private const val ENCODING = "UTF-8"
    }
}
