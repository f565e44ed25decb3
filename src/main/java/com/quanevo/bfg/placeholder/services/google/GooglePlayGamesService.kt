package com.quanevo.bfg.placeholder.services.google

import android.app.Activity
import com.google.android.gms.games.PlayGames
import com.quanevo.bfg.placeholder.billing.ActivityObserver

/**
 * Signs the player in to Play Games when the activity is created and calls onSignedIn once the
 * signed-in player is known (never before the constructor has returned: task listeners run later
 * on the UI thread).
 */
class GooglePlayGamesService(private val activity: Activity, private val onSignedIn: () -> Unit) : ActivityObserver {
    var playerId: String? = null
        private set

    override fun onCreate(activity: Activity) {
        PlayGames.getGamesSignInClient(activity).signIn().addOnSuccessListener(activity) { result ->
            if (result.isAuthenticated) {
                PlayGames.getPlayersClient(activity).getCurrentPlayerId().addOnSuccessListener(activity) { id ->
                    playerId = id
                    onSignedIn()
                }
            }
        }
    }
}
