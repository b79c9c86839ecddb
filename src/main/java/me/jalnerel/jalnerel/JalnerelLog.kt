package me.jalnerel.jalnerel

import retrofit2.HttpException

/**
 * Every logging method discards its arguments, so nothing is recorded. Callers still evaluate the
 * message strings.
 */
object JalnerelLog {
    // Logging calls are no-ops.
    @JvmStatic
    fun d(tag: String?, msg: String?) {
    }

    @JvmStatic
    fun d(tag: String?, msg: String?, e: Exception) {
    }

    @JvmStatic
    fun e(tag: String?, msg: String?) {
    }

    @JvmStatic
    fun e(tag: String?, msg: String?, e: Exception) {
    }

    /**
     * Wraps an HttpException so that the response description is part of the message.
     */
    @JvmStatic
    fun wrapToBeTraceable(throwable: Throwable): Throwable {
        if (throwable is HttpException) {
            // The Response's string form becomes the message, and the HttpException is kept as the
            // cause.
            return java.lang.Exception("${throwable.response()}", throwable)
        }
        // Any other throwable is returned unchanged.
        return throwable
    }
}
