/*
 * Builds a new ServiceApi on each call: an OkHttp client that adds a Package-Name header to every
 * request, and a Retrofit instance on that client with Gson conversion.
 */
package io.weldaria.sdk_internal.remote

import android.content.Context
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Builds the Retrofit client of the SDK's server; each request names the host app's package. */
object SdkApiClient {
    operator fun invoke(context: Context, packageName: String, serverUrl: String): ServiceApi {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Package-Name", packageName).build())
            }
            .build()
        // Retrofit throws here unless serverUrl ends with a slash; install-url is resolved against
        // it.
        return Retrofit.Builder()
            .baseUrl(serverUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ServiceApi::class.java)
    }
}
