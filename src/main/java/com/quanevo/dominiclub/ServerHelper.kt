/*
 * Builds Volley string requests to the club server or to a given base URL and adds them to one
 * shared RequestQueue, passing the response body or the VolleyError to the caller's callbacks.
 * Func holds the server function names, each appended to the base URL by plain concatenation, so a
 * base URL must end with its path separator. Events and EventParam map constants to the snake-case
 * strings in their fieldName.
 */
package com.quanevo.dominiclub

import android.content.Context
import android.net.Uri
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

/**
 * Requests to the club server and the invite-friends server, whose URLs are this package's settings.
 */
class ServerHelper {
    enum class Func(val funcName: String) {
        GET_DOMINI_CLUB_CONFIG("getDominiClubConfig"),
        GET_USER_INFO("getUserInfo"),
        GET_GAME_ID_ALIAS("getGameIdAlias"),
        SET_START_RES("setStartRes"),
        ADD_RES("addRes"),
        SUB_RES("subRes"),
        GET_INVITE_CODES("getInviteCodes"),
        APPLY_INVITE_CODE("applyInviteCode"),
        CONFIRM_APPLY_INVITE_CODE("confirmApplyInviteCode"),
    }

    enum class Events(val fieldName: String) {
        GET_COINS_INVITE("get_coins_invite"),
        GET_COINS_FRIENDLINK("get_coins_friendlink"),
    }

    enum class EventParam(val fieldName: String) {
        SESSION_ID("session_id"),
        INVITE_CODE("invite_code"),
    }

    companion object staticFields {
        private var m_Queue: RequestQueue? = null
        private var m_QueueContext: Context? = null

        private fun queue(context: Context): RequestQueue {
            val appContext = context.applicationContext
            // Compared by identity. On the first call m_QueueContext is null, so a queue is
            // created then, and later calls with any context of the same application reuse it; the
            // old queue is stopped only when that context changes.
            if (m_QueueContext !== appContext) {
                m_Queue?.stop()
                m_Queue = Volley.newRequestQueue(appContext)
                m_QueueContext = appContext
            }
            return m_Queue!!
        }

        fun getServerUrl(context: Context): String = context.getString(R.string.dominiclub_server_url)

        /**
         * Takes its Context from the club's Firebase app rather than from a parameter.
         */
        fun getInviteFriendsServerUrl(): String =
            Helper.getDominiClubFirebaseInstance().applicationContext.getString(R.string.invite_friends_server_url)

        fun getRequest(context: Context, func: String, params: Map<String, String>,
                       onSuccess: (String) -> Unit, onError: (VolleyError) -> Unit) {
            getRequestWithUrl(context, func, params, getServerUrl(context), onSuccess, onError)
        }

        /** A GET of url + func with params as the query. */
        fun getRequestWithUrl(context: Context, func: String, params: Map<String, String>, url: String,
                              onSuccess: (String) -> Unit, onError: (VolleyError) -> Unit) {
            // For example, a base ending in "/api/" plus "getUserInfo" gives
            // ".../api/getUserInfo". appendQueryParameter then percent-encodes each key and value.
            val uri = Uri.parse(url + func).buildUpon()
            params.forEach { (key, value) -> uri.appendQueryParameter(key, value) }
            queue(context).add(StringRequest(Request.Method.GET, uri.build().toString(), { onSuccess(it) }, { onError(it) }))
        }

        /** A POST of params as a form to the club server's func. */
        fun postRequest(context: Context, func: String, params: Map<String, String>,
                        onSuccess: (String) -> Unit, onError: (VolleyError) -> Unit) {
            // Volley calls getParams to form-encode the POST body. toMutableMap hands it a fresh
            // mutable copy, so the caller's map may be read-only.
            queue(context).add(object : StringRequest(Method.POST, getServerUrl(context) + func, { onSuccess(it) }, { onError(it) }) {
                override fun getParams(): MutableMap<String, String> = params.toMutableMap()
            })
        }
    }
}
