/*
 * Adapts a Kotlin function to an rx Action1, discarding its return value.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import rx.functions.Action1

internal class FunctionAction1(private val function: (Any?) -> Any?) : Action1<Any?> {
    override fun call(t: Any?) {
        function.invoke(t)
    }
}
