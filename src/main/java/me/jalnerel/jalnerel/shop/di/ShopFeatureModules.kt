/*
 * Registers one shared ShopifyClient per Koin container, built with the Android application
 * context.
 */
package me.jalnerel.jalnerel.shop.di

import me.jalnerel.jalnerel.shop.utils.ShopifyClient
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val shopFeatureModule = module {
    single {
        ShopifyClient(androidContext())
    }
}
