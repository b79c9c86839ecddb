// Host part (test class path): makes the feature resource packages visible to the app, as installed splits would.
package me.jalnerel.jalnerel.host

import android.content.Context
import android.content.res.AssetManager
import java.util.Properties

/**
 * Makes the feature resource packages (target/res/feature-NAME.apk, package ids 0x72..0x7d) visible
 * to every Resources object of the app, like installed feature splits would be:
 *  - appended to ApplicationInfo.sharedLibraryFiles, which the framework reads each time it creates an
 *    activity's Resources (ContextImpl.createActivityContext -> ResourcesManager), and
 *  - added to the already-created Application AssetManager (AssetManager.addAssetPath, hidden API).
 * Call before the first feature activity is created (e.g. in @Before).
 */
object FeatureSplits {
    fun apks(): List<String> {
        val p = Properties()
        FeatureSplits::class.java.classLoader!!.getResourceAsStream("com/android/tools/test_config.properties")!!.use { p.load(it) }
        return p.getProperty("feature_resource_apks", "").split(',').filter { it.isNotBlank() }
    }

    fun install(context: Context, apks: List<String> = apks()) {
        val app = context.applicationContext
        val info = app.applicationInfo
        val libs = (info.sharedLibraryFiles ?: emptyArray()).toMutableList()
        apks.filter { it !in libs }.forEach { libs += it }
        info.sharedLibraryFiles = libs.toTypedArray()
        val addAssetPath = AssetManager::class.java.getMethod("addAssetPath", String::class.java)
        for (apk in apks) addAssetPath.invoke(app.resources.assets, apk)
    }
}
