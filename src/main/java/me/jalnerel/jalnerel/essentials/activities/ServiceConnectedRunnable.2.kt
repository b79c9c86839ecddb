package me.jalnerel.jalnerel.essentials.activities

class ServiceConnectedRunnable(
    private val request: SmarterPartnerControlActivity.DataRequest,
    private val prev: Runnable
): Runnable {
    override fun run() {
        // Hands prev to the request, so it runs after this step.
        request.nextRequest(prev)
    }
}
