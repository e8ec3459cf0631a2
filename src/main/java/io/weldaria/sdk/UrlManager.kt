/*
 * Caches the install URL details returned by the server in SharedPreferences and serves them until
 * they are more than an hour old or were saved under a different data environment. init must run
 * before getInstallUrl, because the preferences, API and environment are lateinit and reading them
 * earlier throws. getInstallUrl checks the cache first and fetches through ServiceApi when needed.
 * A successful answer is stored only when its URL has an http or https scheme; otherwise the
 * result is rebuilt from the stored keys.
 */
package io.weldaria.sdk

import android.content.SharedPreferences
import io.weldaria.sdk_internal.data.DataEnvironments
import io.weldaria.sdk_internal.data.ResponseInstallUrlDto
import io.weldaria.sdk_internal.remote.ApiResponse
import io.weldaria.sdk_internal.remote.ServiceApi
import io.weldaria.sdk_internal.remote.resolveError
import java.util.concurrent.TimeUnit

object UrlManager {

    private const val INSTALL_FILE_NAME = "install_file_name"
    private const val INSTALL_IS_FORCE_UPDATE = "install_is_force_update"
    private const val INSTALL_TARGET_SDK = "install_target_sdk"
    private const val INSTALL_URL = "install_url"
    private const val INSTALL_VERSION = "install_version"
    private const val INSTALL_URL_SAVE_TIME = "install_url_save_time"
    private const val DATA_ENVIRONMENT_ID = "data_environment_id"


    /**
     * Only records that init ran; getInstallUrl itself does not check it.
     */
    private var isInitialized = false
    private lateinit var serviceApi: ServiceApi
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var dataEnvironment: DataEnvironments

    fun init(
        sharedPreferences: SharedPreferences,
        serviceApi: ServiceApi,
        dataEnvironment: DataEnvironments
    ) {
        isInitialized = true
        this.sharedPreferences = sharedPreferences
        this.serviceApi = serviceApi
        this.dataEnvironment = dataEnvironment
    }

    fun isReady() = isInitialized

    /**
     * A server answer is returned even when its URL fails isValidUrl, but it is not cached, so the
     * next call fetches again.
     */
    suspend fun getInstallUrl(): ApiResponse<ResponseInstallUrlDto> {
        return if (shouldFetchUrlFromServer()) {
            val urlResult = fetchUrlFromServer()

            if (urlResult is ApiResponse.Success) {
                if (isValidUrl(urlResult.items.url)) {
                    saveUrlToPrefs(urlResult.items)
                }
            }

            urlResult
        } else {
            ApiResponse.Success(getUrlDtoFromPrefs())
        }
    }

    /**
     * Writing a null string removes that key. The save time and current environment id are written
     * on every call, and that is what marks the cache fresh. commit writes synchronously and its
     * result is discarded.
     */
    private fun saveUrlToPrefs(urlDto: ResponseInstallUrlDto?) =
        sharedPreferences.edit().apply {

            putString(INSTALL_URL, urlDto?.url)
            putString(INSTALL_FILE_NAME, urlDto?.file_name)
            putString(INSTALL_TARGET_SDK, urlDto?.target_sdk)
            urlDto?.is_force_update?.let {
                putBoolean(INSTALL_IS_FORCE_UPDATE, it)
            }
            urlDto?.version?.let {
                putLong(INSTALL_VERSION, it)
            }
            putLong(INSTALL_URL_SAVE_TIME, System.currentTimeMillis())
            putInt(DATA_ENVIRONMENT_ID, dataEnvironment.id)

        }.commit()

    /**
     * Missing keys fall back to empty strings, false and version 0, so a cache that was never
     * filled still yields a DTO.
     */
    private fun getUrlDtoFromPrefs() = ResponseInstallUrlDto(
        sharedPreferences.getString(INSTALL_FILE_NAME, null) ?: "",
        sharedPreferences.getBoolean(INSTALL_IS_FORCE_UPDATE, false),
        sharedPreferences.getString(INSTALL_TARGET_SDK, null) ?: "",
        sharedPreferences.getString(INSTALL_URL, null) ?: "",
        sharedPreferences.getLong(INSTALL_VERSION, 0L)
    )

    // The cached URL is refetched after an hour or when the environment changed.
    private fun shouldFetchUrlFromServer(): Boolean {

        val lastSaveMillis = sharedPreferences.getLong(INSTALL_URL_SAVE_TIME, 0L)
        val savedDataEnvironmentId = sharedPreferences.getInt(
            DATA_ENVIRONMENT_ID,
            4
        )

        if (lastSaveMillis == 0L) {
            return true
        }

        // The comparison is strict: saved at 10:00:00.000 and read at exactly 11:00:00.000 is
        // still fresh, while 11:00:00.001 is expired.
        val isExpired = System.currentTimeMillis() - lastSaveMillis > TimeUnit.HOURS.toMillis(1)

        val isEnvDifferent = dataEnvironment.id != savedDataEnvironmentId

        return isExpired || isEnvDifferent

    }

    /**
     * Any Throwable from the request is passed to resolveError, and its response is returned
     * instead of the exception propagating.
     */
    private suspend fun fetchUrlFromServer(): ApiResponse<ResponseInstallUrlDto> = try {
        serviceApi.getInstallUrl().let {
            ApiResponse.Success(it)
        }
    } catch (t: Throwable) {
        resolveError(t)
    }

}
