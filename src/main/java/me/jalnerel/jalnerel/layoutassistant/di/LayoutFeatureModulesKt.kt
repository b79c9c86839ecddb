/*
 * Registers a Koin module that provides the layout API client and the repository as singletons,
 * each built once on first request and then shared.
 */
@file:JvmName("LayoutFeatureModulesKt")

package me.jalnerel.jalnerel.layoutassistant.di

import me.jalnerel.jalnerel.layoutassistant.api.LayoutAssistantClient
import me.jalnerel.jalnerel.layoutassistant.api.LayoutRepository

import org.koin.core.qualifier.named
import org.koin.dsl.module

import retrofit2.Retrofit

/**
 * The client is created from the retrofit instance named "cloud2".
 */
val layoutFeatureModule = module {
    single<LayoutAssistantClient> {
        // Koin fails at resolution if no Retrofit is registered under that qualifier.
        get<Retrofit>(named("cloud2"))
                .create(LayoutAssistantClient::class.java)
    }

    single<LayoutRepository> {
        // get() resolves the client singleton declared above.
        LayoutRepository(get())
    }
}
