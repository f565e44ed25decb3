/*
 * Defines the app's analytics events. Each subclass fixes an event name and may override params,
 * and sendEvent hands the activity, that name and the params map to AnalyticsWrapper.sendEvent.
 */
package com.quanevo.analytics.AppAnalytics.Events

import android.os.Build
import com.quanevo.analytics.AnalyticsWrapper
import com.quanevo.bfg.placeholder.GameActivity

/**
 * One of the app's own events: its name and parameters, sent through AnalyticsWrapper.
 */
abstract class AppEvent(protected val activity: GameActivity, private val name: String) {
    protected open fun params(): HashMap<String, Any> = HashMap()

    fun sendEvent() {
        AnalyticsWrapper.sendEvent(activity, name, params())
    }
}

class FirstStartEvent(activity: GameActivity) : AppEvent(activity, "first_start")

class FirstStartDeviceInfoEvent(activity: GameActivity) : AppEvent(activity, "first_start_device_info") {
    /**
     * The map is built anew on each call, so every send reads the activity's current OS version
     * and launcher name.
     */
    override fun params(): HashMap<String, Any> = hashMapOf(
        "os_version" to activity.versionOS,
        "launcher" to activity.launcherName,
        "device_model" to Build.MODEL
    )
}

class FailedStartEvent(activity: GameActivity) : AppEvent(activity, "failed_start")
