/*
 * A single shared Runnable whose run returns without doing anything.
 */
package me.jalnerel.jalnerel.essentials.activities

object ServiceConnectedInitRunnable : Runnable {
    override fun run() {
    }
}
