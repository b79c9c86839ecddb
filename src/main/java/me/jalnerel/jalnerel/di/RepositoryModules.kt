/*
 * Registers Koin singletons for three repositories, each built once: one from JalnerelNetworking's
 * firmwareCall, two from service interfaces created on the Retrofit qualified as "cloud2".
 */
package me.jalnerel.jalnerel.di

import me.jalnerel.jalnerel.nanoleafclient.EeroCalls
import me.jalnerel.jalnerel.nanoleafclient.EssentialProvisioningCalls
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.repository.EeroNetworkRepository
import me.jalnerel.jalnerel.repository.GeoLocationRepository
import me.jalnerel.jalnerel.repository.ProvisionRepository
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

val repositoryModule = module {
    // Koin resolves this lazily, so a missing JalnerelNetworking binding only fails when the
    // repository is first requested.
    single { GeoLocationRepository(get<JalnerelNetworking>().firmwareCall()) }
    single {
        ProvisionRepository(
            get<Retrofit>(named("cloud2")).create(
                EssentialProvisioningCalls::class.java
            )
        )
    }
    // Uses the same named Retrofit as ProvisionRepository, so both services share its base URL and
    // client setup.
    single {
        EeroNetworkRepository(
            get<Retrofit>(named("cloud2")).create(
                EeroCalls::class.java
            )
        )
    }
}
