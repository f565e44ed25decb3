/*
 * Copies each top-level key and value of the JSON parameter object, unchanged, into a map and
 * sends it under the event name through AnalyticsWrapper.sendEvent.
 */
package com.quanevo.dominiclub

import android.content.Context
import com.quanevo.analytics.AnalyticsWrapper
import org.json.JSONObject

/**
 * The club's invite events, sent through the game's analytics.
 */
object InviteEvent {
    fun sendAnalytics(context: Context, eventName: String, paramsJson: String) {
        val json = JSONObject(paramsJson)
        val params = HashMap<String, Any>()
        json.keys().forEach { params[it] = json.get(it) }
        AnalyticsWrapper.sendEvent(context, eventName, params)
    }
}
