/*
 * Immutable record of one named layout with its optional model and discount code.
 */
package me.jalnerel.jalnerel.layoutassistant.model

data class Layout(
    val orientation: Int,
    val version: String,
    val layoutString: String,
    val model: String?,
    val shopifyDiscountCode: String?,
    val name: String
)
