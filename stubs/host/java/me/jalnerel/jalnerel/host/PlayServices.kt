// Host part (test class path): Google Play services, a phone's service app that is not rebuilt. The app's SDK asks
// GooglePlayServicesUtilLight whether it is installed and new enough; here it answers from the version the phone is
// set to have (none by default, as on this host), without the check of Google's own signature.
package me.jalnerel.jalnerel.host

import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight", isInAndroidSdk = false)
class PlayServices {
    companion object {
        /** The Play services version installed on the phone, null when it has none. */
        @JvmStatic var installedVersion: Int? = null

        @JvmStatic @Implementation
        fun isGooglePlayServicesAvailable(context: Context, minVersion: Int): Int {
            val version = installedVersion ?: return 1 // ConnectionResult.SERVICE_MISSING
            return if (version < minVersion) 2 else 0 // SERVICE_VERSION_UPDATE_REQUIRED, SUCCESS
        }

        @JvmStatic @Resetter
        fun reset() { installedVersion = null }
    }
}
