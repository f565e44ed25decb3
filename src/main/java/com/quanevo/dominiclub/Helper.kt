/*
 * Holds process-wide club state in a companion object (fetched config, user model, invite codes,
 * game id and alias) and sends every server call through ServerHelper. Results go back through
 * Kotlin lambdas or through native external callbacks. initDClub must run first: it starts
 * connection checks, stores the game id and name, and registers a secondary named FirebaseApp from
 * the bundled raw google_services JSON. Only then is UserInfoHelper created. updateDominiClubInfo
 * then chains config, invite codes and user info in that order, and the fetched config decides
 * whether the service counts as down for the later steps. Resource changes and invite-code
 * application run their completion callback on every path shown, including a missing user id, bad
 * JSON and request errors.
 */
package com.quanevo.dominiclub

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.utils.widget.ImageFilterButton
import androidx.fragment.app.FragmentActivity

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth

import org.json.JSONArray
import org.json.JSONObject

class Helper  {
    companion object staticFields {
        /**
         * Per-game values sent to the server by sendLocalBallance; m_rewardForInvite is the coin
         * amount granted per confirmed invite session and is multiplied by the session count in
         * obtainReward and confirmApplyInviteCodes.
         */
        class gameInfo {
            var m_gameId = ""
            var m_gameAlias = ""
            var m_startBallance = ""
            var m_bonusForInstall = ""
            var m_invitedBy = ""
            var m_rewardForInvite = 10
        }

        /**
         * Stays null until the first config response parses, and while null every
         * getConfigBooleanValue lookup returns false, so isServiceDown reports the service as up.
         */
        private var m_dominiClubConfig: JSONObject? = null;
        /**
         * Replaced on each successful user-info response and cleared by onLogout; getUserEmail,
         * getServerRes and getUserInfoJsonString all read from it and fall back to empty values
         * while it is null.
         */
        private var m_UserModel: JSONObject? = null;
        /**
         * Last invite-server response, read by getInviteCode, isInviteCodeAlreadyUsed and
         * confirmApplyInviteCodes; it is not cleared on logout.
         */
        private var m_InviteCodes: JSONObject? = null;
        /**
         * Holds the UserInfoHelper built in initDClub, whose callback requests the auth instance
         * of the named Firebase app and then calls the native onInitDCClub.
         */
        private var m_UserInfoHelper: UserInfoHelper? = null;

        var m_gameInfo = gameInfo()
        /**
         * Fallback throttle interval used when the fetched config has no time_between_checks_ms
         * field.
         */
        private const val m_defTimeBetweenCheckMs = 5000L;
        /**
         * Starts at 0, so the first isNeedToUpdateConfig call always passes, because the current
         * epoch time minus 0 exceeds any realistic interval.
         */
        private var m_lastCheckTime = 0L;
        /**
         * -1 until a config response yields registrationBonus.COINS.FREE; a later response missing
         * that path keeps the earlier value.
         */
        private var m_coinsRegistration = -1;
        /**
         * Name of the secondary FirebaseApp, which keeps the club's auth separate from the host
         * game's default Firebase app.
         */
        val m_secondFirebaseName = "dominiclub";
        private var m_gameName = ""
        /**
         * Guards initializeApp, because registering the same app name twice makes Firebase throw
         * IllegalStateException.
         */
        var m_firebaseInited = false;

        /**
         * Appended to the user id for invite-server calls only; for example uid "abc" is sent as
         * "abc_android", while the game id is sent unchanged.
         */
        private var m_PlatformPrefix = "_android"

        /**
         * Call order matters: Firebase must be registered before UserInfoHelper is built, because
         * its callback looks up the named app, and FirebaseApp.getInstance throws if that name is
         * not registered yet.
         */
        @JvmStatic
        fun initDClub(
            activity: FragmentActivity,
            inGameId: String,
            inGameName: String
        ) {
            ConnectionChecker.staticFields.startChecks();
            m_gameInfo.m_gameId = inGameId

            m_gameName = inGameName

            initFirebaseStuff(activity)

            m_UserInfoHelper = UserInfoHelper(
                activity, {
                    // The returned auth instance is not kept; later code fetches it again through
                    // getDominiClubFirebaseAuthInstance.
                    FirebaseAuth.getInstance(getDominiClubFirebaseInstance())
                    onInitDCClub();
                }
            )
        }

        /**
         * Only stores the value; it reaches the server as the resources field when
         * sendLocalBallance is called with m_gameInfo.
         */
        @JvmStatic
        fun setStartRes(inStartRes: String) {
            m_gameInfo.m_startBallance = inStartRes;
        }

        @JvmStatic
        fun setBonusForInstall(inBonusForInstall: String) {
            m_gameInfo.m_bonusForInstall = inBonusForInstall;
        }

        /**
         * Reads the whole R.raw.google_services resource as UTF-8 text, which is Kotlin's
         * bufferedReader default, and closes the stream through use; malformed JSON throws
         * JSONException to the caller.
         */
        fun readJsonByName(context: Context): JSONObject {
            val inputStream = context.resources.openRawResource(R.raw.google_services)
            val str = inputStream.bufferedReader().use { it.readText() }
            return JSONObject(str)
        }

        /**
         * Linear scan in which the first element that has the key wins; every element must be a
         * JSONObject, and the matched value must be an object, otherwise org.json throws.
         */
        fun getObjectFromArrayByName(
            jsonArray: JSONArray,
            objectName: String
        ): JSONObject? {
            for (i in 0..jsonArray.length() - 1) {
                if (jsonArray.getJSONObject(i).has(objectName)) {
                    return jsonArray.getJSONObject(i).getJSONObject(objectName)
                }
            }
            return null
        }

        /**
         * Same first-match scan as getObjectFromArrayByName, but returns the value as a JSONArray.
         */
        fun getArrayFromArrayByName(
            jsonArray: JSONArray,
            objectName: String
        ): JSONArray? {
            for (i in 0..jsonArray.length() - 1) {
                if (jsonArray.getJSONObject(i).has(objectName)) {
                    return jsonArray.getJSONObject(i).getJSONArray(objectName)
                }
            }
            return null
        }

        /**
         * Same first-match scan, returning "" rather than null when no element has the key.
         */
        fun getStringFromArrayByName(
            jsonArray: JSONArray,
            objectName: String
        ): String {
            for (i in 0..jsonArray.length() - 1) {
                if (jsonArray.getJSONObject(i).has(objectName)) {
                    return jsonArray.getJSONObject(i).getString(objectName)
                }
            }
            return ""
        }

        /**
         * Reads project_info.project_id from the google-services layout; a missing path is logged
         * and yields "".
         */
        fun getProjectId(googleConfig: JSONObject): String {
            try {
                return googleConfig.getJSONObject("project_info").getString("project_id")
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
            return ""
        }

        /**
         * Takes the client array, finds the first element holding client_info and reads its
         * mobilesdk_app_id; a missing key gives "", and a thrown JSON error is logged and also
         * gives "".
         */
        fun getApplicationId(googleConfig: JSONObject): String {
            try {
                return getObjectFromArrayByName(googleConfig.getJSONArray("client"), "client_info")
                    ?.getString("mobilesdk_app_id") ?: ""
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
            return ""
        }

        /**
         * Two levels of first-match search: the first api_key array inside client, then the first
         * entry in it with current_key.
         */
        fun getApiKey(googleConfig: JSONObject): String {
            try {
                val api_key_array =
                    getArrayFromArrayByName(googleConfig.getJSONArray("client"), "api_key")

                return if (api_key_array != null) getStringFromArrayByName(api_key_array, "current_key") else ""
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
            return ""
        }

        /**
         * All three option values come from the raw JSON via the getters above, which turn lookup
         * failures into empty strings instead of throwing.
         */
        private fun initFirebaseStuff(anyContext: Context) {
            if (m_firebaseInited) {
                return
            }
            val jsonConfig = readJsonByName(anyContext)

            val options = FirebaseOptions.Builder()
                .setProjectId(getProjectId(jsonConfig))
                .setApplicationId(getApplicationId(jsonConfig))
                .setApiKey(getApiKey(jsonConfig))
                .build()

            FirebaseApp.initializeApp(anyContext, options, m_secondFirebaseName)
            // Set only after initializeApp returns, so if reading or registration throws, the flag
            // stays false and the next initDClub tries again.
            m_firebaseInited = true;
        }

        private val TAG = "Helper"

        /**
         * Signs out of the named club app's auth only; the default FirebaseApp session is not
         * touched.
         */
        fun signOutSilently() {
            FirebaseAuth.getInstance(getDominiClubFirebaseInstance()).signOut()
        }

        /**
         * Drops only the cached user model; the config, the invite codes and Firebase auth state
         * are left as they are.
         */
        fun onLogout() {
            m_UserModel = null
        }

        /**
         * Throws IllegalStateException if initFirebaseStuff has not registered the named app in
         * this process.
         */
        fun getDominiClubFirebaseInstance(): com.google.firebase.FirebaseApp {
            return com.google.firebase.FirebaseApp.getInstance(m_secondFirebaseName)
        }

        fun getDominiClubFirebaseAuthInstance(): com.google.firebase.auth.FirebaseAuth {
            return com.google.firebase.auth.FirebaseAuth.getInstance(
                getDominiClubFirebaseInstance()
            )
        }

        // Invite codes are fetched before the user info, which confirms pending invite sessions
        fun updateDominiClubInfo(context: Context, onCompletCallback: () -> Unit) {
            // When the throttle skips the config request, this callback runs synchronously on the
            // calling thread.
            getDominiClubConfig(context) {
                // Posting to the main looper means the invite and user requests start from the
                // main thread, whatever thread ServerHelper used to deliver the config result.
                runOnMainThread {
                    getInviteCodes(context) {
                        getUserInfo(context) {
                            // The native listener is notified before the Kotlin callback, so
                            // native code sees the new state first.
                            onDominiClubInfoUpdatedInternal()
                            onCompletCallback()
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun updateDominiClubInfoCPP(context: Context) {
            // updateDominiClubInfo itself tells the game once the update is done
            updateDominiClubInfo(context) {}
        }

        /**
         * Same chain as updateDominiClubInfo, with the caller's lambda run after the native
         * notification.
         */
        @JvmStatic
        fun updateDominiClubInfoForTestApp(context: Context, onCompletCallback: () -> Unit) {
            updateDominiClubInfo(context) {
                onCompletCallback()
            }
        }

        /**
         * Returns true only when the cached config holds an int at registrationBonus.COINS.FREE; a
         * null config makes the !! throw, which is caught, so the result is false.
         */
        @JvmStatic
        fun isResponseServerCPP(context: Context): Boolean {
            try {
                Log.e("isResponseServer", m_dominiClubConfig!!.getJSONObject("registrationBonus").getJSONObject("COINS").getInt("FREE").toString())
                return true;
            }catch(e: Exception) {
                print(e.getLocalizedMessage())
            }
            return false
        }

        /**
         * A null object or an absent field yields the default; a present value that org.json
         * cannot read as a boolean throws JSONException.
         */
        fun getBooleanWithDefault(inJson: JSONObject?, inField: String, inDefValue: Boolean): Boolean {
            if(inJson == null) return inDefValue;
            if(!inJson.has(inField)) return inDefValue;
            return inJson.getBoolean(inField);
        }

        /**
         * Same rules as getBooleanWithDefault, for long values.
         */
        private fun getLongWithDefault(inJson: JSONObject?, inField: String, inDefValue: Long): Long {
            if(inJson == null) return inDefValue;
            if(!inJson.has(inField)) return inDefValue;
            return inJson.getLong(inField);
        }

        private fun getTimeBetweenChecks(context: Context): Long {
            // The config key is the resource's entry name, "time_between_checks_ms", not the
            // integer stored in that resource.
            return getLongWithDefault(m_dominiClubConfig, context.resources.getResourceEntryName(R.integer.time_between_checks_ms), m_defTimeBetweenCheckMs)
        }

        /**
         * Stamps m_lastCheckTime as soon as it approves, before the request completes, so a failed
         * fetch still blocks the next one for a full interval; with a 5000 ms interval and a last
         * check at 10000, a call at 15000 returns false and one at 15001 returns true.
         */
        private fun isNeedToUpdateConfig(context: Context): Boolean {
            val newTime = System.currentTimeMillis()
            val timeBetweenCheck = getTimeBetweenChecks(context);
            if(newTime - m_lastCheckTime > timeBetweenCheck) {
                m_lastCheckTime = newTime
                return true
            }
            return false;
        }

        /**
         * Sends only the game id; every path ends in onCompletCallback, including a throttled
         * skip, a parse failure and a request error.
         */
        private fun getDominiClubConfig(context: Context, onCompletCallback: () -> Unit) {
            if(!isNeedToUpdateConfig(context)) {
                onCompletCallback()
                return
            }

            val params = mutableMapOf<String, String>();
            params[requestParams.gameId.field] = m_gameInfo.m_gameId;

            ServerHelper.staticFields.getRequest(
                    context,
                    ServerHelper.Func.GET_DOMINI_CLUB_CONFIG.funcName,
                    params,
                    { response ->
                        try {
                            // The new config is stored before the bonus is parsed, so a response
                            // without the bonus path still replaces the config while
                            // m_coinsRegistration keeps its old value.
                            m_dominiClubConfig = JSONObject(response)

                            Log.d("m_dominiClubConfig", m_dominiClubConfig.toString());

                            // Parse data for registrationBonus
                            m_coinsRegistration = m_dominiClubConfig!!.getJSONObject("registrationBonus").getJSONObject("COINS").getInt("FREE");
                            Log.d("registrationBonus", m_coinsRegistration.toString());
                        } catch (e: Exception){
                            print(e.getLocalizedMessage())
                        } finally {
                            onCompletCallback()
                        }
                    },
                    { error ->
                        onCompletCallback()
                    }
            )
        }

        /**
         * Skips the request when the config marks the service down or no user is signed in, but
         * still completes so the update chain continues.
         */
        fun getUserInfo(context: Context, onCompletCallback: () -> Unit) {
            if (isServiceDown(context)) {
                onCompletCallback()
                return;
            }

            val crtUserId = UserInfoHelper.getCrtUserId()

            if (crtUserId.isEmpty()) {
                onCompletCallback()
                return
            }

            val params = mutableMapOf<String, String>();
            params[requestParams.uid.field] = crtUserId;

            ServerHelper.staticFields.getRequest(
                    context,
                    ServerHelper.Func.GET_USER_INFO.funcName, params,
                    { response ->
                        try {
                            m_UserModel = JSONObject(response)
                            // The alias is resolved once per process, on the first user-info
                            // fetch; confirming invite sessions needs it to match sessions tagged
                            // with the alias id.
                            if (m_gameInfo.m_gameAlias.isEmpty()) {
                                getGameAlias(context) {
                                    confirmApplyInviteCodes(context)
                                    onCompletCallback()
                                }
                            } else {
                                confirmApplyInviteCodes(context)
                                onCompletCallback()
                            }
                        } catch (e: Exception){
                            print(e.getLocalizedMessage())
                            onCompletCallback()
                        }
                    },
                    { error ->
                        onCompletCallback()
                    }
            )
        }

        /**
         * Uses the separate invite-friends server URL and the suffixed uid; a response that is not
         * JSON keeps the previous invite codes.
         */
        fun getInviteCodes(context: Context, onCompletCallback: () -> Unit) {
            if (isServiceDown(context)) {
                onCompletCallback()
                return;
            }

            val crtUserId = UserInfoHelper.getCrtUserId()

            if (crtUserId.isEmpty()) {
                onCompletCallback()
                return
            }

            val resultCrtUserId = crtUserId + m_PlatformPrefix

            val params = mutableMapOf<String, String>()
            params[requestParams.uid.field] = resultCrtUserId
            params[requestParams.gameId.field] = m_gameInfo.m_gameId //DON'T ADD PLATFORM SUFFIX
            ServerHelper.staticFields.getRequestWithUrl(context, ServerHelper.Func.GET_INVITE_CODES.funcName, params,
                ServerHelper.staticFields.getInviteFriendsServerUrl(), { response ->
                    try {
                        m_InviteCodes = JSONObject(response)
                    } catch (e: Exception) {
                        print(e.getLocalizedMessage())
                    } finally {
                        onCompletCallback()
                    }
                },
                { error ->
                    onCompletCallback()
                })
        }

        fun getGameName(): String {
            return m_gameName
        }

        /**
         * Returns -1 until a config response has supplied the registration bonus.
         */
        @JvmStatic
        fun getRegistrationBonusInfo(): Int {
            return m_coinsRegistration
        }



        @JvmStatic
        fun getInviteBonusInfo(): Int {
            return m_gameInfo.m_rewardForInvite
        }

        /**
         * True when usedInviteCodes has a key for either the game id or its alias; with no fetched
         * invite codes the safe call yields null and the result is false, and a missing field
         * throws inside the try and also ends as false.
         */
        @JvmStatic
        fun isInviteCodeAlreadyUsed(): Boolean {
            try {
                val usedInviteCodes = Helper.m_InviteCodes?.getJSONObject(userInfoFields.usedInviteCodes.field)
                return (usedInviteCodes?.has(m_gameInfo.m_gameId) == true) || (usedInviteCodes?.has(m_gameInfo.m_gameAlias) == true)
            } catch (e: Exception) {
                val errorMessage = e.message ?: "exception!"
                Log.e(TAG, errorMessage)
            }
            return false
        }

        /**
         * Takes the uid from the current user but all other fields from inGameInfo; the response
         * is ignored, so the callback fires the same way on success and on error.
         */
        fun sendLocalBallance(
            context: Context,
            inGameInfo: gameInfo,
            onCompletCallback: () -> Unit) {
            val crtUserId = UserInfoHelper.getCrtUserId()

            if (crtUserId.isEmpty()) {
                onCompletCallback()
                return
            }

            val data = mutableMapOf(
                requestParams.bonusForInstall.field to inGameInfo.m_bonusForInstall,
                requestParams.gameId.field to inGameInfo.m_gameId,
                requestParams.invitedBy.field to inGameInfo.m_invitedBy,
                requestParams.resources.field to inGameInfo.m_startBallance,
                requestParams.uid.field to crtUserId
            )

            ServerHelper.staticFields.postRequest(
                context,
                ServerHelper.Func.SET_START_RES.funcName,
                data,
                { response ->
                    onCompletCallback()
                },
                { error ->
                    onCompletCallback()
                }
            )
        }

        external fun sendLocalBallanceCallback()

        /**
         * Delivers completion through the native addResCallback whether the request succeeded,
         * failed or never left the device.
         */
        @JvmStatic
        fun addResCPP(_context: Context, _inRes: String) {
            return addRes(_context, _inRes) {
                addResCallback();
            }
        }

        @JvmStatic
        fun addResForTestApp(context: Context, res: String, onCompletCallback: () -> Unit) {
            return addRes(context, res) {
                onCompletCallback()
            }
        }

        /**
         * The res text must parse as a JSON object; it is parsed and serialized again before
         * sending, and text that fails to parse (such as "abc") completes at once with no request.
         */
        fun addRes(context: Context, res: String, onCompletCallback: () -> Unit) {
            val crtUserId = UserInfoHelper.getCrtUserId()

            if (crtUserId.isEmpty()) {
                onCompletCallback()
                return
            }

            var resAsJSON: JSONObject
            try {
                resAsJSON = JSONObject(res)
            } catch (e: Exception) {
                print(e.getLocalizedMessage())
                onCompletCallback()
                return
            }

            val resAsStr = resAsJSON.toString()
            val data = mutableMapOf(
                requestParams.resources.field to resAsStr,
                requestParams.uid.field to crtUserId
            )

            ServerHelper.staticFields.postRequest(
                context,
                ServerHelper.Func.ADD_RES.funcName,
                data,
                { response ->
                    onCompletCallback()
                },
                { error ->
                    onCompletCallback()
                }
            )
        }

        /**
         * Native implementations in this and the other external declarations need their library
         * loaded, or the JVM throws UnsatisfiedLinkError on call.
         */
        external fun addResCallback();

        @JvmStatic
        fun subResCPP(_context: Context, _inRes: String) {
            return subRes(_context, _inRes) {
                subResCallback();
            }
        }

        @JvmStatic
        fun subResForTestApp(context: Context, res: String, onCompletCallback: () -> Unit) {
            return subRes(context, res) {
                onCompletCallback()
            }
        }

        /**
         * Same flow as addRes, against SUB_RES; the response body is ignored, so the caller cannot
         * tell a rejected deduction from an accepted one.
         */
        fun subRes(context: Context, res: String, onCompletCallback: () -> Unit) {
            val crtUserId = UserInfoHelper.getCrtUserId()

            if (crtUserId.isEmpty()) {
                onCompletCallback()
                return
            }

            var resAsJSON: JSONObject
            try {
                resAsJSON = JSONObject(res)
            } catch (e: Exception) {
                print(e.getLocalizedMessage())
                onCompletCallback()
                return
            }

            val resAsStr = resAsJSON.toString()
            val data = mutableMapOf(
                requestParams.resources.field to resAsStr,
                requestParams.uid.field to crtUserId
            )

            ServerHelper.staticFields.postRequest(
                context,
                ServerHelper.Func.SUB_RES.funcName,
                data,
                { response ->
                    onCompletCallback()
                },
                { error ->
                    onCompletCallback()
                }
            )
        }

        external fun subResCallback();

        external fun onInitDCClub();

        /**
         * Called after every finished info update and again after the invite-reward addRes
         * completes.
         */
        external fun onDominiClubInfoUpdatedInternal();

        @JvmStatic
        fun getUserEmailForTestApp(): String {
            return getUserEmail();
        }

        /**
         * Returns "" when there is no user model or it has no email field.
         */
        fun getUserEmail(): String {
            try {
                return m_UserModel?.getString(userInfoFields.email.field) ?: ""
            } catch (e: Exception) {
                val errorMessage = e.message ?: "exception!"
                Log.e(TAG, errorMessage)
            }
            return ""
        }

        /**
         * The entry keyed by the base game id wins over the one keyed by the alias; returns ""
         * when neither key exists or invite codes have not been fetched.
         */
        @JvmStatic
        fun getInviteCode(): String {
            try {
                val inviteCodes = Helper.m_InviteCodes?.getJSONObject(userInfoFields.inviteCodes.field)
                if (inviteCodes?.has(m_gameInfo.m_gameId) == true) {
                    return inviteCodes?.getString(m_gameInfo.m_gameId) ?: return ""
                } else if (inviteCodes?.has(m_gameInfo.m_gameAlias) == true) {
                    return inviteCodes?.getString(m_gameInfo.m_gameAlias) ?: return ""
                }
            } catch (e: Exception) {
                val errorMessage = e.message ?: "exception!"
                Log.e(TAG, errorMessage)
            }
            return ""
        }

        /**
         * An empty session id passed to the callback means the code was not applied, because the
         * service is down, no user is signed in or the server refused it.
         */
        fun applyInviteCode(context: Context, inviteCode: String, onCompletCallback: (sessionId: String) -> Unit) {
            if (isServiceDown(context)) {
                onCompletCallback("")
                return;
            }

            if (UserInfoHelper.getCrtUserId().isEmpty()) {
                onCompletCallback("")
                return
            }
            applyBaseGameInviteCode(context, inviteCode, onCompletCallback)
        }

        /**
         * Tries the base game id first; if the server answers without success, or the request
         * fails, it retries with the alias, while a response that does not parse ends with "".
         */
        private fun applyBaseGameInviteCode(context: Context, inviteCode: String, onCompletCallback: (sessionId: String) -> Unit) {
            val crtUserId = UserInfoHelper.getCrtUserId()

            if (crtUserId.isEmpty()) {
                onCompletCallback("")
                return
            }

            val resultCrtUserId = crtUserId + m_PlatformPrefix

            var params = mutableMapOf<String, String>()
            params[requestParams.uid.field] = resultCrtUserId
            params[requestParams.inviteCode.field] = inviteCode
            params[requestParams.gameId.field] = m_gameInfo.m_gameId
            ServerHelper.staticFields.getRequestWithUrl(context, ServerHelper.Func.APPLY_INVITE_CODE.funcName, params, ServerHelper.staticFields.getInviteFriendsServerUrl(), { response ->
                try {
                    val jsonResponse = JSONObject(response)
                    if (getBooleanWithDefault(jsonResponse, requestParams.success.field, false) == true) {
                        // A success response without a sessionId makes getString throw; the catch
                        // below then reports "".
                        val sessionId = jsonResponse.getString(requestParams.sessionId.field)
                        onCompletCallback(sessionId ?: "")
                    } else {
                        applyAliesGameInviteCode(context, inviteCode, onCompletCallback)
                    }
                } catch (e: Exception) {
                    print(e.getLocalizedMessage())
                    onCompletCallback("")
                }
            },
                { error ->
                    applyAliesGameInviteCode(context, inviteCode, onCompletCallback)
                })
        }

        /**
         * Sends m_gameAlias as the game id, which stays empty until getGameAlias has resolved it.
         */
        fun applyAliesGameInviteCode(context: Context, inviteCode: String, onCompletCallback: (sessionId: String) -> Unit) {
            val crtUserId = UserInfoHelper.getCrtUserId()

            if (crtUserId.isEmpty()) {
                onCompletCallback("")
                return
            }

            val resultCrtUserId = crtUserId + m_PlatformPrefix

            var params = mutableMapOf<String, String>()
            params[requestParams.uid.field] = resultCrtUserId
            params[requestParams.inviteCode.field] = inviteCode
            params[requestParams.gameId.field] = m_gameInfo.m_gameAlias
            ServerHelper.staticFields.getRequestWithUrl(context, ServerHelper.Func.APPLY_INVITE_CODE.funcName, params, ServerHelper.staticFields.getInviteFriendsServerUrl(), { response ->
                var sessionId: String = ""
                try {
                    val jsonResponse = JSONObject(response)
                    if (getBooleanWithDefault(jsonResponse, requestParams.success.field, false) == true) {
                        sessionId = jsonResponse.getString(requestParams.sessionId.field)
                    }
                } catch (e: Exception) {
                    print(e.getLocalizedMessage())
                } finally {
                    // The finally block reports exactly once: the session id on success, otherwise
                    // the initial "".
                    onCompletCallback(sessionId ?: "")
                }
            },
                { error ->
                    onCompletCallback("")
                })
        }

        /**
         * Credits all sessions in one addRes call (for example 3 sessions at 10 coins each gives
         * 30 free coins), then sends one analytics event per session without waiting for the
         * credit to finish.
         */
        private fun obtainReward(activity: Context, event: ServerHelper.Events, inviteSessionIds: JSONArray, inviteCode: String) {
            var resultRes = GameRes();
            resultRes.addResByTypeAndCurrency(GameRes.ResType.COINS, GameRes.CurrencyType.FREE, getInviteBonusInfo() * inviteSessionIds.length());

            addRes(activity, resultRes.toJSON(), {
                onDominiClubInfoUpdatedInternal();
            });

            for (i in 0..inviteSessionIds.length() - 1) {
                val eventParams = mapOf(
                    ServerHelper.EventParam.SESSION_ID.fieldName to inviteSessionIds[i],
                    ServerHelper.EventParam.INVITE_CODE.fieldName to inviteCode)
                InviteEvent.sendAnalytics(activity.applicationContext, event.fieldName, JSONObject(eventParams).toString())
            }
        }

        fun obtainRewardForSendingInvitation(activity: Context, inviteSessionIds: JSONArray, inviteCode: String) {
            obtainReward(activity, ServerHelper.Events.GET_COINS_INVITE, inviteSessionIds, inviteCode);
        }

        fun obtainRewardForAcceptingInvitation(activity: Context, inviteSessionId: String, inviteCode: String) {
            // Wraps the single session id in a one-element array so the shared reward path counts
            // it once.
            obtainReward(activity, ServerHelper.Events.GET_COINS_FRIENDLINK, JSONArray().put(inviteSessionId), inviteCode);
        }

        /**
         * Joins the ids with commas and drops the trailing comma, so ["a","b"] becomes "a,b,",
         * which is sent as "a,b".
         */
        private fun confirmApplyInviteCodes(context: Context, inviteSessionIds: Array<String>) {
            if (isServiceDown(context)) {
                return;
            }

            val crtUserId = UserInfoHelper.getCrtUserId()
            val resultCrtUserId = crtUserId + m_PlatformPrefix

            var params = mutableMapOf<String, String>()
            params[requestParams.uid.field] = resultCrtUserId
            var inviteSessions: String = ""
            for (i in inviteSessionIds.indices) {
                inviteSessions += inviteSessionIds[i] + ","
            }
            params[requestParams.inviteSessionId.field] = inviteSessions.substringBeforeLast(',')

            ServerHelper.staticFields.getRequestWithUrl(context, ServerHelper.Func.CONFIRM_APPLY_INVITE_CODE.funcName, params,
                ServerHelper.staticFields.getInviteFriendsServerUrl(), { response ->
                    try {
                        val jsonResponse = JSONObject(response)
                        if (getBooleanWithDefault(jsonResponse, requestParams.success.field, false) == true) {
                            val jsonArray = jsonResponse.getJSONArray(requestParams.confirmed.field)
                            // Only the sessions the server lists as confirmed are rewarded, and
                            // the dialog shows their count times the per-invite bonus.
                            if (jsonArray.length() > 0) {
                                obtainRewardForSendingInvitation(context, jsonArray, getInviteCode())
                                onInviteRewardObtained(context, jsonArray.length() * getInviteBonusInfo())
                            }
                        }
                    } catch (e: Exception) {
                        print(e.getLocalizedMessage())
                    }
                },
                { error ->
                    print(error.getLocalizedMessage())
                })
        }

        /**
         * Shows nothing unless the context is an Activity; the transparent window background lets
         * the inflated layout supply the dialog's visible shape.
         */
        fun onInviteRewardObtained(context: Context, bonusForInvite: Int) {
            if (context is Activity) {
                val dialog_layout = context.layoutInflater.inflate(R.layout.bonus_from_friend_dialog, null)
                dialog_layout.findViewById<TextView>(R.id.bonusValue).text = bonusForInvite.toString()
                val dlg_builder = AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog)
                dlg_builder.setView(dialog_layout)
                val inviteRewardDialog = dlg_builder.create()
                inviteRewardDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                val okBtn = dialog_layout.findViewById<ImageFilterButton>(R.id.okBonusBtn)
                okBtn.setOnClickListener {
                    inviteRewardDialog.dismiss()
                }
                inviteRewardDialog.show()
            }
        }

        /**
         * The response carries a base and alias pair; whichever side equals the current game id,
         * the other becomes the alias, e.g. base "g1", alias "g2", id "g2" gives alias "g1", and
         * if neither side matches the alias is left unchanged.
         */
        fun getGameAlias(context: Context, onCompletCallback: () -> Unit) {
            if (isServiceDown(context)) {
                return;
            }

            val data = mutableMapOf(
                requestParams.gameId.field to m_gameInfo.m_gameId
            )
            ServerHelper.staticFields.getRequest(
                context,
                ServerHelper.Func.GET_GAME_ID_ALIAS.funcName,
                data,
                { response ->
                    try {
                        val jsonObject = JSONObject(response)
                        val baseId = jsonObject.getString(requestParams.gameIdMapBase.field)
                        val aliasId = jsonObject.getString(requestParams.gameIdMapAlias.field)
                        if (baseId == m_gameInfo.m_gameId) {
                            m_gameInfo.m_gameAlias = aliasId
                        } else if (aliasId == m_gameInfo.m_gameId) {
                            m_gameInfo.m_gameAlias = baseId
                        }
                    } catch (e: Exception) {
                        print(e.getLocalizedMessage())
                    } finally {
                        onCompletCallback()
                    }
                },
                { error ->
                    onCompletCallback()
                }
            )
        }

        private fun isThisGame(inGameId: String): Boolean {
            return (inGameId == m_gameInfo.m_gameId) || (inGameId == m_gameInfo.m_gameAlias)
        }

        /**
         * Collects the ids of invite sessions tagged with this game's id or alias; a malformed
         * entry throws, and the whole scan is then abandoned without sending anything.
         */
        fun confirmApplyInviteCodes(context: Context) {
            try {
                val inviteSessions = Helper.m_InviteCodes?.getJSONArray(userInfoFields.inviteSessions.field) ?: JSONArray()
                var inviteSessionIds: Array<String> = emptyArray()

                for (i in 0..inviteSessions.length() - 1) {
                    val jsonObject = inviteSessions.getJSONObject(i)
                    val jsonInviteId = jsonObject.getString(requestParams.id.field)

                    val jsonGameId = jsonObject.getString(requestParams.gameId.field)
                    if (isThisGame(jsonGameId)) {
                        inviteSessionIds += jsonInviteId
                    }
                }
                if (inviteSessionIds.isNotEmpty()) {
                    confirmApplyInviteCodes(context, inviteSessionIds)
                }
            } catch (e: Exception) {
                print(e.getLocalizedMessage())
            }
        }

        fun getConfigBooleanValue(param: String): Boolean {
            return getBooleanWithDefault(m_dominiClubConfig, param, false)
        }

        /**
         * Returns "{}" text when there is no user model or no resources object.
         */
        @JvmStatic
        fun getServerResJSON(): String {
            return getServerRes().toString();
        }

        fun getServerRes(): JSONObject {
            try {
                return m_UserModel?.getJSONObject(userInfoFields.resources.field) ?: JSONObject()
            } catch (e: Exception) {
                val errorMessage = e.message ?: "exception!"
                Log.e(TAG, errorMessage)
            }
            return JSONObject()
        }

        fun showToastOnUIThread(context: Activity, strIdToShow: Int, toastLength: Int) {
            context.runOnUiThread(Runnable {
                Toast.makeText(context, context.getText(strIdToShow), toastLength).show()
            })
        }

        /**
         * The config key is the resource's entry name, not the boolean stored in that resource,
         * and before any config arrives this returns false.
         */
        fun isServiceDown(context: Context): Boolean {
            return getConfigBooleanValue(context.resources.getResourceEntryName(R.bool.the_service_is_down_for_maintance))
        }

        /**
         * When no app resolves the mailto intent nothing happens; only a RuntimeException thrown
         * by startActivity leads to the toast.
         */
        fun openEmailClient(context: Activity, email: String) {
            val subjectContentDescription = context.getString(R.string.token_support_subject)
            val appVersion = " 1.0.1 "
            val userQuestion = context.getString(R.string.token_email_question)
            val subject = subjectContentDescription + appVersion + userQuestion + m_gameName
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:" + email + "?subject=" + subject)
            if (intent.resolveActivity(context.packageManager) != null) {
                try {
                    context.startActivity(intent)
                } catch (e: RuntimeException) {
                    showToastOnUIThread(context, R.string.token_no_email_client, Toast.LENGTH_SHORT)
                }
            }
        }

        fun openUrl(context: Activity, url: String) {
            val openURL = Intent(android.content.Intent.ACTION_VIEW)
            openURL.data = Uri.parse(url)
            context.startActivity(openURL)
        }

        /**
         * FLAG_NOT_TOUCHABLE stops the whole window from receiving touches until it is cleared; a
         * null activity or window makes both branches no-ops.
         */
        fun enableUserInput(context: Activity?, bEnable: Boolean) {
            if (bEnable)  {
                context?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            } else {
                context?.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }

        /**
         * Always posts, even when already on the main thread, so funcToRun runs after the current
         * main-thread work instead of inline.
         */
        fun runOnMainThread(funcToRun: () -> Unit) {
            Handler(Looper.getMainLooper()).post {
                funcToRun()
            }
        }

        /**
         * Activity.getPreferences uses a file tied to that activity's class, so a value saved here
         * is visible to getString only when called with the same activity class; apply writes to
         * disk asynchronously.
         */
        fun saveString(context: Activity, key: String, value: String) {
            val preferences = context.getPreferences(Context.MODE_PRIVATE)
            val preferenceEditor = preferences.edit()
            preferenceEditor.putString(key, value)
            preferenceEditor.apply()
        }

        fun getString(context: Activity, key: String): String {
            val preferences = context.getPreferences(Context.MODE_PRIVATE)
            val returnValue = preferences.getString(key, "")
            return returnValue ?: ""
        }

        @SuppressLint("MissingPermission")
        @Suppress("DEPRECATION")
        private fun isConnectedToAny(context: Activity): Boolean {
            val mgr: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val nw      = mgr.activeNetwork ?: return false
                val actNw = mgr.getNetworkCapabilities(nw) ?: return false
                return when {
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
                    else -> false
                }
            } else {
                return mgr.activeNetworkInfo?.isConnected ?: false
            }
        }

        @JvmStatic
        fun setInviteOneLink(inInviteOneLink: String) {
            m_InviteOneLink = inInviteOneLink;
        }

        private var m_InviteOneLink: String = "";
        fun getInviteOneLink(): String {
            return m_InviteOneLink;
        }

        @JvmStatic
        fun isInternetAvailable(activity: Activity): Boolean {
            // Both a local transport and ConnectionChecker's own result must agree before the
            // device counts as online.
            return isConnectedToAny(activity) && com.quanevo.dominiclub.ConnectionChecker.staticFields.isInternetAvailable()
        }

        /**
         * Serializes the cached model as it stands, or "{}" before the first fetch or after
         * logout.
         */
        @JvmStatic
        fun getUserInfoJsonString(): String {
            return if(m_UserModel != null) m_UserModel!!.toString() else "{}";
        }
    }

    /**
     * Exact field names used in request parameters and in parsed responses; changing a string
     * changes what the servers receive or what gets read back.
     */
    enum class requestParams(val field: String) {
        authToken("authToken"),

        bonusForInstall("bonusForInstall"),
        gameId("gameId"),
        invitedBy("invitedBy"),
        resources("resources"),

        uid("uid"),

        inviteCode("inviteCode"),

        sessionId("sessionId"),

        inviteSessionId("inviteSessionId"),
        success("success"),
        confirmed("confirmed"),

        gameIdMapBase("base"),
        gameIdMapAlias("alias"),

        id("id"),
    }

    /**
     * Keys read from the user-info and invite-code responses by the getters above.
     */
    enum class userInfoFields(val field: String) {
        created("created"),
        email("email"),
        registeredGames("registeredGames"),
        resources("resources"),

        inviteCodes("inviteCodes"),
        inviteSessions("inviteSessions"),
        usedInviteCodes("usedInviteCodes"),
    }
}
