/*
 * A request's outcome: Success with its items, or Error with a RequestException whose message is
 * the error's English text.
 */
package io.weldaria.sdk_internal.remote

import io.weldaria.sdk.data.models.ServerErrorMessage

sealed class ApiResponse<out T> {
    data class Success<T>(val items: T) : ApiResponse<T>()
    data class Error(val requestException: RequestException) : ApiResponse<Nothing>()
}

class RequestException(val serverErrorMessage: ServerErrorMessage, cause: Throwable) :
    Exception(serverErrorMessage.error.english, cause)
