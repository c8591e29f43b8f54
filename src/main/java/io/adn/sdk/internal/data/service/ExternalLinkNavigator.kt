/*
 * Opens a URL through an ACTION_VIEW intent. NEW_TASK is required because the context may be the
 * application context rather than an activity.
 */
package io.adn.sdk.internal.data.service

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class ExternalLinkNavigator(private val context: Context) {

    fun open(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
