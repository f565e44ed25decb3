// Stand-in for Google Play Games Services, which no registry here serves: only the sign-in and
// player calls this project makes. Nobody is signed in unless a test's own call sets
// PlayGames.signedInPlayerId.
package com.google.android.gms.games

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object PlayGames {
    /** The signed-in player's id; null while nobody is signed in. */
    @JvmStatic
    var signedInPlayerId: String? = null

    @JvmStatic
    fun getGamesSignInClient(activity: Activity) = GamesSignInClient()

    @JvmStatic
    fun getPlayersClient(activity: Activity) = PlayersClient()
}

class AuthenticationResult(val isAuthenticated: Boolean)

class GamesSignInClient {
    fun signIn(): Task<AuthenticationResult> = Tasks.forResult(AuthenticationResult(PlayGames.signedInPlayerId != null))
}

class PlayersClient {
    fun getCurrentPlayerId(): Task<String> =
        PlayGames.signedInPlayerId?.let { Tasks.forResult(it) } ?: Tasks.forException(IllegalStateException("not signed in"))
}
