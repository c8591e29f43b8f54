/*
 * Wires the SDK's objects in one place and keeps the shared ones as properties that only start
 * assigns. start must run before createFullscreenAd or any read of the repositories, because those
 * properties and appContext are lateinit. createFullscreenAd builds a fresh graph of objects for
 * each ad, whose models share one DiagnosticReporter and one asset use case. Foreground and
 * background changes come from a count of started activities, not from any single activity.
 */
package io.adn.sdk.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import io.adn.sdk.internal.data.api.local.PrivacyDataSource
import io.adn.sdk.internal.data.api.local.SdkConfigDataSource
import io.adn.sdk.internal.data.api.local.SharedPreferencesDataSource
import io.adn.sdk.internal.data.repository.AdTrackerImpl
import io.adn.sdk.internal.data.repository.AdVideoTrackerImpl
import io.adn.sdk.internal.data.repository.PrivacyRepositoryImpl
import io.adn.sdk.internal.data.repository.SdkSessionRepositoryImpl
import io.adn.sdk.internal.data.repository.StorageRepositoryImpl
import io.adn.sdk.internal.data.service.ExternalLinkNavigator
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEntity
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.repository.PrivacyRepository
import io.adn.sdk.internal.domain.repository.SdkSessionRepository
import io.adn.sdk.internal.domain.repository.StorageRepository
import io.adn.sdk.internal.domain.usecase.PrepareFullscreenSceneAssetsUseCase
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenAdViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenHtmlSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneViewModel

/**
 * The SDK's start, called by the host app with its Context. It creates the data sources and
 * repositories, runs the session start, the privacy fetch and the cache cleanup, and follows the
 * app's activities to tell the session when the app goes to background and comes back.
 */
internal object AdnSdk : Application.ActivityLifecycleCallbacks {

    /**
     * Reading any of these before start throws UninitializedPropertyAccessException.
     */
    lateinit var sessionRepository: SdkSessionRepository
        private set
    lateinit var privacyRepository: PrivacyRepository
        private set
    lateinit var storageRepository: StorageRepository
        private set
    private lateinit var appContext: Context
    /**
     * Activities between onActivityStarted and onActivityStopped; zero means none is visible.
     */
    private var startedActivities = 0

    fun start(context: Context) {
        // The application context lives as long as this process-wide object, so no activity is
        // held, and the cast to Application below depends on it.
        appContext = context.applicationContext
        val preferences = SharedPreferencesDataSource(appContext)
        // These run in this order on every start: the install date only if it is missing, then the
        // open count, then the session start.
        sessionRepository = SdkSessionRepositoryImpl(preferences).apply {
            initializeInstallDateIfNeeded()
            incrementAppOpenCount()
            handleAppStart()
        }
        privacyRepository = PrivacyRepositoryImpl(
            PrivacyDataSource(appContext, preferences),
            SdkConfigDataSource(preferences),
        ).apply { fetchPrivacyInfo() }
        // cleanup runs inside apply, before the property can be read, so createFullscreenAd never
        // sees a repository that has not been cleaned.
        storageRepository = StorageRepositoryImpl(appContext).apply { cleanup() }

        // Registered once per application, however often the SDK is started.
        val application = appContext as Application
        // Unregistering first keeps a repeated start from adding the callbacks twice, which would
        // count each activity twice.
        application.unregisterActivityLifecycleCallbacks(this)
        application.registerActivityLifecycleCallbacks(this)
        // The count is reset on each start, so only activities started after it are counted.
        startedActivities = 0
    }

    /**
     * One scene model per Html or Video scene; Image and PromotedAppCard scenes have none.
     */
    fun createFullscreenAd(ad: FullscreenAdEntity): FullscreenAdViewModel {
        // One reporter is shared by the ad and all its scenes, so every report of this ad carries
        // the same show start date.
        val diagnosticReporter = DiagnosticReporter()
        val prepareAssetsUseCase = PrepareFullscreenSceneAssetsUseCase(storageRepository)
        // Each Video scene gets its own AdVideoTrackerImpl over its own tracking URLs, so
        // quartiles are deduplicated per scene.
        val sceneViewModels = ad.scenes.mapNotNull { scene ->
            when (scene) {
                is FullscreenAdScene.Html -> FullscreenHtmlSceneViewModel(scene, prepareAssetsUseCase, diagnosticReporter)
                is FullscreenAdScene.Video -> FullscreenVideoSceneViewModel(
                    scene, prepareAssetsUseCase, diagnosticReporter, AdVideoTrackerImpl(scene.trackingEvents),
                )
                else -> null
            }
        }
        return FullscreenAdViewModel(
            ad, sceneViewModels, ExternalLinkNavigator(appContext), diagnosticReporter, AdTrackerImpl(),
        )
    }

    override fun onActivityStarted(activity: Activity) {
        // Post-increment means only the change from 0 to 1 counts as coming to the foreground; two
        // activities starting give one handleAppForeground.
        if (startedActivities++ == 0) sessionRepository.handleAppForeground()
    }

    override fun onActivityStopped(activity: Activity) {
        // Pre-decrement means the background call happens only when the last started activity
        // stops. Moving between activities starts the next one before the previous one stops, so
        // the count does not reach zero.
        if (--startedActivities == 0) sessionRepository.handleAppBackground()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
