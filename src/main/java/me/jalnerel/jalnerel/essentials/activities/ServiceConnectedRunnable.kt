package me.jalnerel.jalnerel.essentials.activities

class ServiceConnectedRunnable(
    private val request: SmarterPartnerControlActivity.DataRequest,
    private val prev: Runnable
): Runnable {
    /**
     * Each run calls nextRequest with the stored prev runnable, so it runs after this step.
     */
    override fun run() {
        request.nextRequest(prev)
    }
}
