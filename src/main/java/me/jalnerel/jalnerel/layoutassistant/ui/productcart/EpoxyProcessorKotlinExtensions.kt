package me.jalnerel.jalnerel.layoutassistant.ui.productcart

import com.airbnb.epoxy.ModelCollector

// Builds a productCartItem model and adds it to the collector
inline fun ModelCollector.productCartItem(modelInitializer: ProductCartItemModelBuilder.() -> Unit) {
    // The initializer runs on a fresh model before it is added, so each call adds exactly one
    // model.
    add(ProductCartItemModel_().apply { modelInitializer() })
}
