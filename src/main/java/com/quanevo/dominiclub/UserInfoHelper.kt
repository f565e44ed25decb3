package com.quanevo.dominiclub

import android.app.Activity

/**
 * Follows the current user of the club's Firebase Auth and calls onReady once that user is known.
 * A sign-out drops the user's club data.
 */
class UserInfoHelper(activity: Activity, onReady: () -> Unit) {
    private var m_ready = false

    init {
        Helper.getDominiClubFirebaseAuthInstance().addAuthStateListener { auth ->
            if (auth.currentUser == null) Helper.onLogout()
            if (!m_ready) {
                m_ready = true
                onReady()
            }
        }
    }

    companion object {
        /** The current user's uid, or "" when nobody is signed in. */
        fun getCrtUserId(): String = Helper.getDominiClubFirebaseAuthInstance().currentUser?.uid ?: ""
    }
}
