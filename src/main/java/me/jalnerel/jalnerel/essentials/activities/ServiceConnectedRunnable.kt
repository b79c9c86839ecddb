package me.jalnerel.jalnerel.essentials.activities

private class ServiceConnectedRunnable(
    private val request: EssentialsControlActivity.DataRequest,
    private val prev: Runnable
): Runnable {
    /**
     * Each run calls nextRequest with the stored prev runnable.
     */
    override fun run() {
        request.nextRequest(prev)
    }
}
