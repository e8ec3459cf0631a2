/*
 * Declares the server's one endpoint, a GET of install-url parsed into ResponseInstallUrlDto.
 */
package io.weldaria.sdk_internal.remote

import io.weldaria.sdk_internal.data.ResponseInstallUrlDto
import retrofit2.http.GET

interface ServiceApi {
    @GET("install-url")
    suspend fun getInstallUrl(): ResponseInstallUrlDto
}
