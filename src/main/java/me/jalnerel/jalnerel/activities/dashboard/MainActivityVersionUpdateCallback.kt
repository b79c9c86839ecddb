/*
 * Builds a Retrofit callback that compares the latest published app version with the installed one
 * and may offer an update dialog. Invoking the object returns a fresh Callback. On success, that
 * callback reads the skipped version from shared preferences and the installed versionName from
 * PackageManager.
 */
package me.jalnerel.jalnerel.activities.dashboard

import android.util.Log
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.dialogfragments.VersionUpdateFragment
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.VersionResponse
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class MainActivityVersionUpdateCallback(private val activity: MainActivity): () -> Callback<VersionResponse> {
    override fun invoke(): Callback<VersionResponse> {
        return object: Callback<VersionResponse> {
            override fun success(
                t: VersionResponse?,
                response: Response
            ) {
                val version = t?.version
                val skipVersion = SharedPreferenceHelpers.getSkipVersion(activity.applicationContext)
                val packageInfo = activity.applicationContext.packageManager.getPackageInfo(activity.packageName, 0)
                val appVersion = packageInfo.versionName
                // The dialog shows only when the installed version is below the fetched one and
                // the user has not skipped exactly that version. For example, app 1.2 against
                // server 1.3 shows the dialog, unless the skip version is 1.3.
                if (!Helpers.versionGreaterThanOrEqualTo(appVersion, version) &&
                    skipVersion != version) {
                    VersionUpdateFragment.newInstance(t!!.url, appVersion, version!!)
                        .show(activity.supportFragmentManager, "MainActivity")

                }
            }

            override fun failure(error: RetrofitError?) {
                // A failure is only logged, with no dialog and no retry.
                Log.e("MainActivity", "Error getting version: $error")
            }

        }
    }
}
