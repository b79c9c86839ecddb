/*
 * Declares a function object with no parameters whose invoke does nothing.
 */
package me.jalnerel.jalnerel.homekitclient.networking

private object ClientBoundAction5 : () -> Unit {
    override fun invoke() {}
}
