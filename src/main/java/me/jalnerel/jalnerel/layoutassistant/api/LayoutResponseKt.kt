/*
 * Maps a network layout response onto the Layout model.
 */
@file:JvmName("LayoutResponseKt")

package me.jalnerel.jalnerel.layoutassistant.api

import me.jalnerel.jalnerel.layoutassistant.model.Layout

/**
 * Arguments are positional, so their order must match Layout's constructor.
 */
fun LayoutResponse.toModel(): Layout = Layout(
        orientation,
        version,
        layoutString,
        model,
        shopifyDiscountCode,
        name
)
