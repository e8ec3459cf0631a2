package io.weldaria.sdk_internal.remote

import com.google.gson.Gson
import io.weldaria.sdk.data.models.ServerErrorMessage
import io.weldaria.sdk_internal.utils.NiceErrors
import java.io.IOException
import retrofit2.HttpException

/**
 * An HTTP error carries the server's own message in its body; a failed connection is a network
 * error, and anything else is unexpected.
 */
fun resolveError(throwable: Throwable): ApiResponse.Error {
    val serverErrorMessage = when (throwable) {
        is HttpException -> throwable.response()?.errorBody()?.string()
            ?.let { runCatching { Gson().fromJson(it, ServerErrorMessage::class.java) }.getOrNull() }
            ?: NiceErrors.UNEXPECTED_ERROR.messageError
        is IOException -> NiceErrors.NETWORK_ERROR.messageError
        else -> NiceErrors.UNEXPECTED_ERROR.messageError
    }
    return ApiResponse.Error(RequestException(serverErrorMessage, throwable))
}
