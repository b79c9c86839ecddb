/*
 * Decodes a base64 Storefront ID and keeps the text after its last slash, and loads the shop Koin
 * module lazily so that repeated injectFeatures calls load it only once.
 */
package me.jalnerel.jalnerel.shop.utils

import android.util.Base64

import com.shopify.graphql.support.ID

import org.koin.core.context.loadKoinModules

import me.jalnerel.jalnerel.shop.di.shopFeatureModule

fun ID.toDecodedId(): String {
    val string = Base64.decode(toString(), Base64.DEFAULT).toString(Charsets.UTF_8)
    return string.split("/").last()
}

private val loadFeatures by lazy { loadKoinModules(shopFeatureModule)}

fun injectFeatures() = loadFeatures
