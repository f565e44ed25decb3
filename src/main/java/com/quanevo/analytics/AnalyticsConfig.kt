package com.quanevo.analytics

/**
 * The settings the analytics library reads.
 */
class AnalyticsConfig(
    val ADJUST_APP_TOKEN_AMAZON: String,
    val ADJUST_APP_TOKEN_GOOGLE: String,
    val ADJUST_EVENTS_CONFIG: String,
    val APPSFLYER_KEY: String,
    val STORE_PLATFORM: String,
    val DEBUG: Boolean
)
