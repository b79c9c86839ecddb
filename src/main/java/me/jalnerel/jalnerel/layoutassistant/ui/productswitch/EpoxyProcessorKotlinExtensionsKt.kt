/*
 * Lets Epoxy model-building code add one product card set up by the given builder block.
 */
@file:JvmName("EpoxyProcessorKotlinExtensionsKt")

package me.jalnerel.jalnerel.layoutassistant.ui.productswitch

import com.airbnb.epoxy.ModelCollector

fun ModelCollector.productItem(modelInitializer: ProductItemModelBuilder.() -> Unit) {
    add(ProductItemModel_().apply(modelInitializer))
}
