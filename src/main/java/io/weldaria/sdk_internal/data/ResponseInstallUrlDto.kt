package io.weldaria.sdk_internal.data

/** The server's answer to the install-URL request; the names are its JSON fields. */
data class ResponseInstallUrlDto(
    val file_name: String,
    val is_force_update: Boolean,
    val target_sdk: String,
    val url: String,
    val version: Long
)
