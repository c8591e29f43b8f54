/*
 * Every data source built from one instance reads and writes this same private SharedPreferences
 * object.
 */
package io.adn.sdk.internal.data.api.local

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's own preferences file, apart from the app's.
 */
internal class SharedPreferencesDataSource(context: Context) {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("adn_sdk_preferences", Context.MODE_PRIVATE)
}
