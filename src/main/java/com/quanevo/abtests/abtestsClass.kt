package com.quanevo.abtests

import android.app.Activity
import android.os.Handler
import android.os.Looper

class abtestsClass {
    companion object staticFields {
        /** Runs onReady on the UI thread, after the caller (the activity's onCreate) has returned. */
        fun initClass(activity: Activity, onReady: () -> Unit) {
            Handler(Looper.getMainLooper()).post { onReady() }
        }
    }
}
