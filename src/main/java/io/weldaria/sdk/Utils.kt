/*
 * Returns true only when the parsed scheme is exactly "http" or "https", compared
 * case-sensitively.
 */
package io.weldaria.sdk

import android.net.Uri

fun isValidUrl(urlString: String): Boolean {
    return try {
        val uri = Uri.parse(urlString)
        uri.scheme == "http" || uri.scheme == "https"
    } catch (e: Exception) {
        false
    }
}
