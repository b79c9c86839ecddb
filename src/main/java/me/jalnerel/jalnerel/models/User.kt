/*
 * Stores a user's account and token data as a Realm object and finds the current user by an id
 * kept in shared preferences. SerializedName annotations map fields to JSON keys, and id is the
 * primary key. currentUser returns a detached copy, while authorizationToken reads the managed
 * object while the Realm is open. Both are null when no matching user is found. refreshToken
 * requests a new access token with the user's refresh token, saves it through updateToken on
 * status 200, and then passes the result to the caller's callback.
 */
package me.jalnerel.jalnerel.models

import com.google.gson.annotations.SerializedName
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.nanoleafclient.UserCalls
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.AccessTokenReturn
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response
import java.util.Date

open class User : RealmObject() {
    @SerializedName("access_token")
    var accessToken: String? = null
    @SerializedName("expires_in")
    var expiresIn = 0
    @PrimaryKey
    var id: String? = null
    @SerializedName("refresh_token")
    var refreshToken: String? = null
    @SerializedName("token_type")
    var tokenType: String? = null
    /**
     * This field has no JSON mapping annotation; updateToken sets it to the time the token was
     * stored.
     */
    var tokenUpdatedAt: Date? = null
    @SerializedName("updated_at")
    var updatedAt: Date? = null
    @SerializedName("created_at")
    var createdAt: Date? = null
    @SerializedName("email")
    var email: String? = null
    @SerializedName("user_profile")
    var userProfile: UserProfile? = null
    var homes: RealmList<Home>? = null
    @SerializedName("user_name")
    var username: String? = null

    var value: String? = null

    fun updateToken(token: String?) {
        Realm.getDefaultInstance().use { realm ->
            val self = this@User
            realm.executeTransaction {
                self.accessToken = token
                self.tokenUpdatedAt = Date()
                // Fields are changed on this object, which may be unmanaged, such as a copy from
                // currentUser. It is then copied into Realm, which overwrites the stored row with
                // the same id.
                realm.copyToRealmOrUpdate(self)
            }
        }
    }

    companion object {
        @JvmStatic
        val currentUser: User?
            get() = Realm.getDefaultInstance().use { realm ->
                val savedUserId = JalnerelApplication.context.get()?.let { SharedPreferenceHelpers.getCurrentUserId(it) }
                val existingUser = realm.where(User::class.java).equalTo("id", savedUserId).findFirst()
                // copyFromRealm detaches the result so it stays readable after use closes the
                // Realm instance.
                existingUser?.let { realm.copyFromRealm(it) }
            }

        @JvmStatic
        val isUserLoggedIn: Boolean
            get() = currentUser != null

        @JvmStatic
        val authorizationToken: String?
            get() = Realm.getDefaultInstance().use { realm ->
                val savedUserId = JalnerelApplication.context.get()?.let { SharedPreferenceHelpers.getCurrentUserId(it) }
                val user = realm.where(User::class.java).equalTo("id", savedUserId).findFirst()
                // The token string is built here because the managed object can't be read once the
                // Realm closes.
                user?.authorizationToken()
            }

        @JvmStatic
        fun deleteUserFromCopy(user: User?) {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync { backgroundRealm ->
                    val result = backgroundRealm.copyToRealmOrUpdate(user)
                    result?.deleteFromRealm()
                }
            }
        }

        fun refreshToken(jalnerelNetworking: JalnerelNetworking, user: User, callback: Callback<AccessTokenReturn>) {
            // If call returns null, no request is made and the callback is never invoked.
            val userCalls = jalnerelNetworking.call()
            userCalls?.refreshToken(user.refreshToken, object: Callback<AccessTokenReturn> {
                override fun success(accessTokenReturn: AccessTokenReturn?, response: Response) {
                    // Only a 200 status stores the new token, but the callback receives success
                    // for any status.
                    if (response.status == 200) {
                        user.updateToken(accessTokenReturn?.accessToken)
                    }

                    callback.success(accessTokenReturn, response)
                }

                override fun failure(error: RetrofitError) {
                    callback.failure(error)
                }

            })
        }
    }
}
