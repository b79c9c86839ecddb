/*
 * Declares a Koin module with three singletons, each created once per Koin container. Koin
 * supplies both ProvisioningHelpers constructor arguments through get(), matching them by
 * parameter type against the other definitions.
 */
package me.jalnerel.jalnerel.di

import com.google.firebase.analytics.FirebaseAnalytics

import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.utilities.ProvisioningHelpers
import me.jalnerel.jalnerel.utilities.logging.JalnerelLoggingInstance

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val appModules = module {
    // MY APIS
    single { JalnerelNetworking(androidContext()) }

    single { JalnerelLoggingInstance(FirebaseAnalytics.getInstance(androidContext())) }

    // OTHER HELPER CLASSES
    single { ProvisioningHelpers(get(), get()) }

}
