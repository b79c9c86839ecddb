/*
 * Wraps the app's cloud HTTP APIs behind one class: account and login calls, device registration,
 * featured scenes, backup timestamps, accessory and Thread network sync, reliability logging and
 * reporting the connection state of Essentials devices. The client interfaces are built once per
 * instance from Retrofit 1 RestAdapter and Retrofit 2 Retrofit objects that Koin provides under
 * named qualifiers. Most methods copy defaultParams, add request fields, call the matching
 * interface method and pass success or failure straight on to the caller's callback. Signup,
 * account update and the login calls also persist the returned user through saveUser when the
 * status is exactly 200, before the caller is notified. The bearer token comes from
 * User.authorizationToken, and several methods skip the request without calling back when it is
 * null.
 */
package me.jalnerel.jalnerel.nanoleafclient

import android.content.Context
import android.content.DialogInterface
import android.content.Intent

import androidx.appcompat.app.AlertDialog

import io.realm.Realm

import java.util.Date
import java.util.UUID

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.onboarding.LoginActivity
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.FirmwareUpdateCalls
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.DeviceConnectionState
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.AccessTokenReturn
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.DiscoveredDeviceResponse
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.ProvisionedDevicesResponse
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.SceneIdentifiersResponse
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.qualifier.named

import retrofit.Callback
import retrofit.RestAdapter
import retrofit.RetrofitError
import retrofit.client.Response

import retrofit2.HttpException
import retrofit2.Retrofit

/**
 * Holds an optional Context, used for shared preferences, broadcasts and the logout dialog;
 * logOutCurrentUser needs it to be non-null.
 */
class JalnerelNetworking(private val context: Context?) : KoinComponent {
    companion object {
        const val TAG = "JalnerelNetworking"
        private const val SERIALS = "serials"
        const val HOMESYNC_LAST_UPDATED = "HOMESYNC_LAST_UPDATED"
    }

    /**
     * Built eagerly at construction, so the "cloud" RestAdapter must already be registered in Koin
     * before this class is created; the same applies to the fields below.
     */
    private val call: UserCalls = get<RestAdapter>(named("cloud")).create(UserCalls::class.java)
    /**
     * The firmware Retrofit instance backs two interfaces, this one and firmwareUpdateCall.
     */
    private val firmwareCall: FirmwareCalls = get<Retrofit>(named("firmware")).create(FirmwareCalls::class.java)
    private val reliability: ReliabilityCalls = get<RestAdapter>(named("reliability")).create(ReliabilityCalls::class.java)
    /**
     * The only client here that uses the "cloud2" Retrofit 2 instance; its calls return
     * retrofit2.Call objects that must be enqueued.
     */
    private val essentialDeviceProvisioningCalls: EssentialProvisioningCalls = get<Retrofit>(named("cloud2")).create(EssentialProvisioningCalls::class.java)
    private val firmwareUpdateCall: FirmwareUpdateCalls = get<Retrofit>(named("firmware")).create(FirmwareUpdateCalls::class.java)

    /**
     * Base form fields for each request; every method copies it into a fresh map, so per-request
     * fields never leak into later calls.
     */
    private var defaultParams = HashMap<String, String>()

    fun call(): UserCalls {
        return call
    }

    fun firmwareCall(): FirmwareCalls {
        return firmwareCall
    }

    fun firmwareUpdateCall(): FirmwareUpdateCalls {
        return firmwareUpdateCall
    }

    /**
     * Fire-and-forget: the callback below ignores both outcomes, so callers get no signal whether
     * the log reached the server.
     */
    fun logReliability(params: HashMap<String, Any>) {

        // Retrofit 1 still needs a callback to run the call asynchronously, even though nothing is
        // done with the result.
        val callback: Callback<Any> = object : Callback<Any> {
            override fun failure(error: RetrofitError?) {
                // do nothing
            }

            override fun success(t: Any?, response: Response?) {
                // do nothing
            }
        }
        reliability.logReliability(ReliabilityLoggingConstants.APIKEY, ReliabilityLoggingConstants.APPID, params, callback)
    }

    /**
     * Optional name fields are sent only when non-empty, so null and "" both leave the key out of
     * the request.
     */
    fun signUp(email: String, password: String, firstName: String?, lastName: String?, displayName: String?, callback: Callback<User>) {
        val params = HashMap(defaultParams)
        params["email"] = email
        params["password"] = password
        if (!firstName.isNullOrEmpty()) {
            params["first_name"] = firstName
        }
        if (!lastName.isNullOrEmpty()) {
            params["last_name"] = lastName
        }
        if (!displayName.isNullOrEmpty()) {
            params["display_name"] = displayName
        }

        // The wrapper callback saves the user first and then notifies the caller, so the caller
        // sees the persisted user on success.
        call.signUp(params, object : Callback<User> {
            override fun success(user: User?, response: Response) {
                // Only an exact 200 persists the user; a 201 or other 2xx still reaches the caller
                // but is not saved.
                if (response.status == 200) {
                    saveUser(user, email, displayName)
                }
                callback.success(user, response)
            }

            override fun failure(error: RetrofitError) {
                callback.failure(error)
            }
        })
    }

    /**
     * Sends only the non-empty fields, so omitted names are left untouched by the request.
     */
    fun updateAccount(firstName: String?, lastName: String?, displayName: String?, callback: Callback<User>) {
        // Read before the request so the email in saveUser comes from the signed-in user at call
        // time; if no user is signed in, the 200 branch throws on the !! below.
        val currentUser = User.currentUser

        val params = HashMap(defaultParams)
        if (!firstName.isNullOrEmpty()) {
            params["first_name"] = firstName
        }
        if (!lastName.isNullOrEmpty()) {
            params["last_name"] = lastName
        }
        if (!displayName.isNullOrEmpty()) {
            params["display_name"] = displayName
        }

        call.update(User.authorizationToken, params, object : Callback<User> {
            override fun success(user: User?, response: Response) {
                if (response.status == 200) {
                    // The display name passed in is used only when the returned profile has none.
                    saveUser(user, currentUser!!.email, displayName)
                }
                callback.success(user, response)
            }

            override fun failure(error: RetrofitError) {
                callback.failure(error)
            }
        })
    }

    /**
     * Goes through the same update endpoint as updateAccount, with old_password and password
     * fields; nothing is saved locally.
     */
    fun resetPassword(oldPassword: String?, newPassword: String?, callback: Callback<User>) {
        val params = HashMap(defaultParams)
        if (!oldPassword.isNullOrEmpty()) {
            params["old_password"] = oldPassword
        }
        if (!newPassword.isNullOrEmpty()) {
            params["password"] = newPassword
        }

        // A null authorization token is passed through unchanged here, unlike methods that check
        // it first.
        call.update(User.authorizationToken, params, object : Callback<User> {
            override fun success(user: User?, response: Response) {
                callback.success(user, response)
            }

            override fun failure(error: RetrofitError) {
                callback.failure(error)
            }
        })
    }

    /**
     * A null or empty email sends a request with only the default fields.
     */
    fun updateEmail(email: String?, callback: Callback<Void>) {
        val params = HashMap(defaultParams)
        if (!email.isNullOrEmpty()) {
            params["email"] = email
        }

        call.updateEmail(User.authorizationToken, params, object : Callback<Void> {
            override fun success(v: Void?, response: Response) {
                callback.success(v, response)
            }

            override fun failure(error: RetrofitError) {
                callback.failure(error)
            }
        })
    }

    /**
     * With no token the request is skipped and the callback is never invoked, so callers must not
     * wait on it unconditionally.
     */
    fun getAccountInfo(callback: Callback<User>) {
        val authorizationToken = User.authorizationToken
        if (authorizationToken != null) {
            call.getAccountInfo(authorizationToken, object : Callback<User> {
                override fun success(user: User?, response: Response) {
                    callback.success(user, response)
                }

                override fun failure(error: RetrofitError) {
                    callback.failure(error)
                }
            })
        }
    }

    /**
     * The email is not sent to the server; it is only a fallback for saveUser when the response
     * user has no email.
     */
    fun facebookLogin(facebookId: String, accessToken: String, refreshToken: String?, email: String?, callback: Callback<User>) {
        val params = HashMap<String, String>(defaultParams)
        params["facebook_id"] = facebookId
        params["access_token"] = accessToken
        if (!refreshToken.isNullOrEmpty()) {
            params["refresh_token"] = refreshToken
        }

        call.facebookLogin(params, object : Callback<User> {
            override fun success(user: User?, response: Response) {
                if (response.status == 200) {
                    saveUser(user, email)
                }
                callback.success(user, response)
            }

            override fun failure(error: RetrofitError) {
                callback.failure(error)
            }
        })
    }

    /**
     * A null ID token omits access_token but the request is still sent, tagged with the android
     * source.
     */
    fun googleLogin(googleIdToken: String?, email: String?, callback: Callback<User>) {
        val params = HashMap<String, String>(defaultParams)
        if (googleIdToken != null) {
            params["access_token"] = googleIdToken
        }
        params["source"] = "android"

        call.googleLogin(params, object : Callback<User> {
            override fun success(user: User?, response: Response) {
                if (response.status == 200) {
                    saveUser(user, email)
                }
                callback.success(user, response)
            }

            override fun failure(error: RetrofitError) {
                callback.failure(error)
            }
        })
    }

    /**
     * The code is sent under the access_token key; saveUser gets no email, so a user without one
     * is stored with a null email.
     */
    fun wechatLogin(code: String?, callback: Callback<User>) {
        val params = HashMap<String, String>(defaultParams)
        if (code != null) {
            params["access_token"] = code
        }
        params["source"] = "android"

        call.wechatLogin(params, object : Callback<User> {
            override fun success(user: User?, response: Response) {
                if (response.status == 200) {
                    saveUser(user, null)
                }
                callback.success(user, response)
            }

            override fun failure(error: RetrofitError?) {
                callback.failure(error)
            }
        })
    }

    /**
     * Needs no token; the caller gets the outcome through the Void callback.
     */
    fun forgotPassword(email: String, callback: Callback<Void>) {
        val params = HashMap(defaultParams)
        params["email"] = email

        call.forgotPassword(params, object : Callback<Void> {
            override fun success(v: Void?, response: Response) {
                callback.success(v, response)
            }

            override fun failure(error: RetrofitError) {
                callback.failure(error)
            }
        })
    }

    /**
     * Silently does nothing, with no callback, when there is no token.
     */
    fun addDeviceToCloud(npk: String, serialNumber: String, callback: Callback<Void>) {
        val authorizationToken = User.authorizationToken
        if (authorizationToken != null) {
            val params = HashMap<String, String>(defaultParams)
            params["npk"] = npk
            params["serial"] = serialNumber
            // The try only covers exceptions thrown while dispatching the call; errors from the
            // asynchronous request arrive in failure instead.
            try {
                call.addDevice(authorizationToken, params, object : Callback<Void> {
                    override fun success(aVoid: Void?, response: Response) {
                        // The log line is gated on status, but the caller is notified for every
                        // success callback regardless.
                        if (response.status >= 200) {
                            JalnerelLog.d(TAG, "Device with serial number " + serialNumber +
                                    " and NPK " + npk + "successfully added")
                        }
                        callback.success(aVoid, response)
                    }

                    override fun failure(error: RetrofitError) {
                        callback.failure(error)
                    }
                })
            } catch (httpException: HttpException) {
                httpException.printStackTrace()
                JalnerelLog.d(TAG, httpException.message())
            }
        }
    }

    /**
     * Mirrors addDeviceToCloud with the delete endpoint, but has no try around the call.
     */
    fun deleteDeviceFromCloud(npk: String, serialNumber: String, callback: Callback<Void>) {
        val authorizationToken = User.authorizationToken
        if (authorizationToken != null) {
            val params = HashMap<String, String>(defaultParams)
            params["npk"] = npk
            params["serial"] = serialNumber
            call.deleteDevice(authorizationToken, params, object : Callback<Void> {
                override fun success(aVoid: Void?, response: Response) {
                    if (response.status >= 200) {
                        JalnerelLog.d(TAG, "Device with serial number " + serialNumber +
                                " and NPK " + npk + "successfully deleted")
                    }
                    callback.success(aVoid, response)
                }

                override fun failure(error: RetrofitError) {
                    callback.failure(error)
                }
            })
        }
    }

    /**
     * Passes the caller's callback straight to the interface; with no token nothing is sent and
     * the callback never runs.
     */
    fun getProvisionedDevicesFromCloud(callback: Callback<ProvisionedDevicesResponse>) {
        val authorizationToken = User.authorizationToken
        authorizationToken?.let {
            call.getProvisionedDevices(authorizationToken, callback)
        }
    }

    /**
     * The email goes under the username key with grant_type=password, a password-grant form.
     */
    fun logIn(email: String, password: String, callback: Callback<User>) {
        val params = HashMap(defaultParams)
        params["username"] = email
        params["password"] = password
        params["grant_type"] = "password"

        call.logIn(params, object : Callback<User> {
            override fun success(user: User?, response: Response) {
                if (response.status == 200) {
                    // The display name passed to saveUser comes from the response profile, so it
                    // only fills a missing name when the response already has one, i.e. never
                    // changes it.
                    saveUser(user, email, user?.userProfile?.getDisplayName())
                }
                callback.success(user, response)
            }

            override fun failure(error: RetrofitError) {
                callback.failure(error)
            }
        })
    }

    /**
     * Uses the user's stored refresh token; the new access token is applied to the user object
     * before the caller is notified.
     */
    fun refreshToken(user: User, callback: Callback<AccessTokenReturn>) {
        call.refreshToken(user.refreshToken, object : Callback<AccessTokenReturn> {
            override fun success(accessTokenReturn: AccessTokenReturn?, response: Response) {
                // Both a 200 status and a non-null body are required; otherwise the old token is
                // left as is and the caller still gets success.
                if (response.status == 200 && (accessTokenReturn != null)) {
                    user.updateToken(accessTokenReturn.accessToken)
                }
                callback.success(accessTokenReturn, response)
            }

            override fun failure(error: RetrofitError) {
                callback.failure(error)
            }
        })
    }

    /**
     * Persists a user from a login or signup response and marks it current; username is only a
     * fallback display name.
     */
    private fun saveUser(user: User?, email: String?, username: String? = null) {
        // use closes the Realm instance when the block ends, including on exceptions.
        Realm.getDefaultInstance().use { realm ->
            if (user != null) {
                // Throws if the response user has no id, which aborts the save after a status-200
                // response.
                val id = user.id!!
                JalnerelLog.d(TAG, "Saving user: $id")

                realm.executeTransaction {
                    // Looks up the stored copy of the same user so its profile UUID can be carried
                    // over.
                    val existingUser = realm.where(User::class.java)
                            .equalTo("id", user.id).findFirst()

                    // The server response may lack an email; the one the caller supplied fills the
                    // gap.
                    if (user.email == null) {
                        user.email = email
                    }

                    // Stamps the time the token was received.
                    user.tokenUpdatedAt = Date()
                    if (user.userProfile != null) {
                        JalnerelLog.d(TAG, "User has userProfile")
                        // Keeps an existing profile UUID stable across logins; a new random UUID
                        // is made only when no stored profile exists.
                        if (existingUser?.userProfile != null) {
                            user.userProfile?.setUuid(existingUser.userProfile!!.getUuid())
                        } else {
                            user.userProfile?.setUuid(UUID.randomUUID().toString())
                        }

                        if (user.userProfile?.getDisplayName() == null) {
                            // Falls back to "" when no username was given, so the stored display
                            // name is never null once a profile exists.
                            user.userProfile?.setDisplayName(username ?: "")
                        }
                    }

                    // Inserts the user or overwrites the stored one, inside the same transaction
                    // as the lookup above.
                    realm.copyToRealmOrUpdate(user)

                }
                // Records the current user id in shared preferences only when a context is
                // available.
                context?.let { user.id?.let { id -> SharedPreferenceHelpers.putCurrentUserId(it, id) } }
                JalnerelLog.d("MQTT", "try to send brodcse to $context");
                // Broadcasts MQTT_CONNECTION_PENDING with status 0 after the save, so receivers
                // can react to the new login; skipped without a context.
                context?.let{
                    val i = Intent();
                    i.action = "me.jalnerel.jalnerel.MQTT_CONNECTION_PENDING"
                    i.putExtra("me.jalnerel.jalnerel.MQTT_CONNECTION_STATUS", 0)
                    context.sendBroadcast(i);
            }            }
        }
    }

    /**
     * Deletes the user from Realm, clears the current-user preference, cleans up HomeSyncV2 and
     * shows a logged-out dialog; the context must be non-null and able to show an AlertDialog.
     */
    fun logOutCurrentUser(user: User) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAsync({
                it.copyToRealmOrUpdate(user).deleteFromRealm()
            })
        }

        // putIsFirstTimeSendingData resets the first-send flag alongside removing the user id.
        context?.let {
            SharedPreferenceHelpers.removeCurrentUserId(it)
            SharedPreferenceHelpers.putIsFirstTimeSendingData(it)
        }
        HomeSyncV2.getInstance(context).cleanUpOnLogout()

        // Information Dialog to Notify User that they have logged out, then redirect them back to the login screen
        AlertDialog.Builder(context!!)
                .setMessage(R.string.youHaveBeenLoggedOut)
                .setTitle(R.string.loggedOut)
                .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                    // Only the positive button leads to the login screen; the dialog's other path
                    // leaves the user on the current screen.
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // FLAG_ACTIVITY_NEW_TASK lets the login activity start even when context
                        // is not an Activity, such as an application context.
                        val intent = Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context?.startActivity(intent)
                    }
                })
                .setNegativeButton(R.string.no, object: DialogInterface.OnClickListener {
                    // Dismisses the dialog without navigating.
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // do nothing
                    }
                })
                .show()
    }

    private fun tokenExpired(user: User?): Boolean {
        if (user?.tokenUpdatedAt != null) {
            if ((user.tokenUpdatedAt?.time ?: 0L) + (user.expiresIn * 1000) >= Date().getTime() - 2000) {
                return false
            }
        }
        return true
    }

    /**
     * Reduces the response to the keys of its identifier dictionary, in the map's iteration order;
     * a null body or dictionary yields an empty list, not a failure.
     */
    fun getFeaturedSceneIdentifiers(callback: Callback<List<String>>) {
        call.getFeaturedSceneIdentifiers(object : Callback<SceneIdentifiersResponse> {
            override fun success(stringsList: SceneIdentifiersResponse?, response: Response) {
                val sceneIdentifiers = stringsList?.sceneIdentifiersDictionary
                val scenes = ArrayList<String>()
                if (sceneIdentifiers != null) {
                    for (keyValuePair in sceneIdentifiers) {
                        scenes.add(keyValuePair.key)
                    }
                }
                callback.success(scenes, response)
            }

            override fun failure(error: RetrofitError) {
                callback.failure(error)
            }
        })
    }

    /**
     * Thin pass-through to the featured scene endpoint for one identifier.
     */
    fun getFeaturedScene(identifier: String, callback: Callback<Animation>) {
        call.getFeaturedScene(identifier, object : Callback<Animation> {
            override fun success(animation: Animation?, response: Response) {
                callback.success(animation, response)
            }

            override fun failure(error: RetrofitError) {
                callback.failure(error)
            }
        })
    }

    /**
     * Asks for the last sync time of one serial; for serial "A" the body is {"serials": ["A"]} and
     * the result maps serials to timestamps.
     */
    fun checkBackUpDate(serial: String?, callback: Callback<Map<String, Long>>){
        // A null serial sends nothing and never calls back.
        if(serial != null) {
            val serials = mapOf(
                SERIALS to listOf(serial)
            )
            try{
                // Without a token the literal "-1" is sent in its place, so the request still goes
                // out.
                call.lastTimeSync(User.authorizationToken?: "-1", serials, object: Callback<Map<String, Long>>{
                    override fun success(t: Map<String, Long>, response: Response?) {
                        JalnerelLog.d(TAG, response.toString())
                        callback.success(t, response)
                    }

                    override fun failure(error: RetrofitError) {
                        callback.failure(error)
                    }
                })
            } catch (httpException: HttpException) {
                httpException.printStackTrace()
                JalnerelLog.d(TAG, httpException.message())
            }
        }
    }

    /**
     * Forwards the caller's callback unchanged to the device discovery endpoint.
     */
    fun cloudDiscovery(callback: Callback<List<DiscoveredDeviceResponse>>) {
        call.getDevice(callback)
    }

    /**
     * @param authorization the authentication token for cloud
     * @param accessories the accessories to sync
     * @param timestamp the last updated timestamp
     */
    fun syncAccessories(context: Context, authorization: String, accessories: List<Accessory>, timestamp: Long, callback: Callback<List<Accessory>>) {
        // Must run before the upload: it fills homeSyncAuthenticationToken on the same Accessory
        // objects that are sent.
        setHomeSyncAuthenticationTokenForAccessories(context, accessories)
        // The timestamp is passed through to the server.
        call()?.syncAccessories(authorization, accessories, timestamp, callback)
    }

    /**
     * Fetches the server's accessory list for the given timestamp and relays it unchanged.
     */
    fun getAccessories(authorization: String, timestamp: Long, callback: Callback<List<Accessory>>) {
        call()?.getAccessories(authorization, timestamp, object : Callback<List<Accessory>> {
            override fun success(accessories: List<Accessory>?, response: Response) {
                callback.success(accessories, response)
            }

            override fun failure(error: RetrofitError) {
                callback.failure(error)
            }
        })
    }

    /**
     * Uploads the networks with the caller's callback passed straight through.
     */
    fun syncThreadNetworks(authorization: String, threadNetworks: List<ThreadNetwork>, timestamp: Long, callback: Callback<List<ThreadNetwork>>) {
        call().syncThreadNetworks(authorization, threadNetworks, timestamp, callback)
    }

    /**
     * Fetches Thread networks for the timestamp and relays the result unchanged.
     */
    fun getThreadNetworks(authorization: String, timestamp: Long, callback: Callback<List<ThreadNetwork>>) {
        call().getThreadNetworks(authorization, timestamp, object : Callback<List<ThreadNetwork>> {
            override fun success(threadNetworks: List<ThreadNetwork>?, response: Response) {
                callback.success(threadNetworks, response)
            }

            override fun failure(error: RetrofitError) {
                callback.failure(error)
            }
        })
    }

    /**
     * Tells the cloud whether Essentials devices use Thread (true) or BLE (false); outcomes are
     * only logged, and callers get no result.
     */
    fun informCloudIfEssentialsAreUsingBLEorThread(isThreadConnection: Boolean){

        try {
            // The token is passed even when null.
            val connectionStateCall = essentialDeviceProvisioningCalls.isUsingThread(User.authorizationToken, DeviceConnectionState(isThreadConnection))
            // enqueue runs the request asynchronously; both the response code and any failure are
            // only logged.
            connectionStateCall.enqueue(object : retrofit2.Callback<DeviceConnectionState>{
                override fun onResponse(call: retrofit2.Call<DeviceConnectionState>, response: retrofit2.Response<DeviceConnectionState>) {
                    JalnerelLog.d(TAG,"sending connection state to clouds is ${response.code()} response")
                }

                override fun onFailure(call: retrofit2.Call<DeviceConnectionState>, t: Throwable) {
                    JalnerelLog.e(TAG, "Failed to send connection state to clouds with ${t.message}")
                }

            })
        } catch (e: Exception){
            // Exceptions thrown while building or enqueueing the call are reported as a Firebase
            // event rather than rethrown.
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                "JALNEREL_NETWORKING","sending connection state to clouds failed")
            JalnerelLog.wrapToBeTraceable(e).printStackTrace()
        }
    }

    /**
     * Set authentication token from shared preferences for home sync
     */
    private fun setHomeSyncAuthenticationTokenForAccessories(context: Context, accessories: List<Accessory>) {
        // Mutates the given Accessory objects in place; accessories without a pairing id are
        // skipped.
        for (accessory: Accessory in accessories) {
            accessory.accessoryPairingId?.let {
                // Only unmanaged accessories get the token looked up from shared preferences by
                // pairing id, which can overwrite a token already set on them.
                if(!accessory.isManaged) {
                    accessory.homeSyncAuthenticationToken =
                        SharedPreferenceHelpers.getBluetoothConnectionAuthToken(context, it)
                }
            }
        }
    }
}
