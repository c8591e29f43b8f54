/*
 * Starts FullscreenAdActivity from the given activity and passes the intent through withViewModel,
 * so the new screen renders this ad's view model.
 */
package io.adn.sdk.internal.ui.fullscreen.viewmodel

import android.app.Activity
import android.content.Intent
import io.adn.sdk.internal.ui.fullscreen.FullscreenAdActivity

/**
 * Opens the fullscreen screen that hosts viewModel.
 */
internal fun presentAd(activity: Activity, viewModel: FullscreenAdViewModel) {
    val intent = Intent(activity, FullscreenAdActivity::class.java)
    activity.startActivity(FullscreenAdActivity.withViewModel(intent, viewModel))
}
