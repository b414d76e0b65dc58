package com.miberen.mapapp

/**
 * Hears that a request of [RouteApiClient] failed.
 */
interface ErrorCallback {

    enum class ErrorCode {
        /** The server could not be reached or gave an error status. */
        NO_RESPONSE,

        /** The answer was not the expected JSON. */
        INVALID_RESPONSE
    }

    fun onError(errorCode: ErrorCode, errorMsg: String?)
}
