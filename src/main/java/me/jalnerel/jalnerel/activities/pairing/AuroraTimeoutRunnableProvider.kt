/*
 * Builds, on each call, a Runnable that tells the setup activity its aurora wait has timed out.
 */
package me.jalnerel.jalnerel.activities.pairing

internal class AuroraTimeoutRunnableProvider(
    private val activity: AccessoryAutoSetupActivity
) : () -> Runnable {

    override fun invoke(): Runnable {
        // Each invocation yields a new object that holds the same activity.
        return AuroraTimeoutRunnable(activity)
    }

    private class AuroraTimeoutRunnable(
        private val activity: AccessoryAutoSetupActivity
    ) : Runnable {
        override fun run() {
            activity.auroraTimedOut()
        }
    }
}
