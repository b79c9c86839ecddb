/*
 * Builds, on each call, a Runnable that tells the setup activity its hub pairing has timed out.
 */
package me.jalnerel.jalnerel.activities.pairing

internal class PairHubTimeOutRunnableProvider(
    private val activity: AccessoryAutoSetupActivity
) : () -> Runnable {

    override fun invoke(): Runnable {
        // Each invocation yields a new object that holds the same activity.
        return PairHubTimeOutRunnable(activity)
    }

    private class PairHubTimeOutRunnable(
        private val activity: AccessoryAutoSetupActivity
    ) : Runnable {

        override fun run() {
            activity.pairHubTimedOut()
        }
    }
}
