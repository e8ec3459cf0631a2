package io.weldaria.sdk_internal.data

/**
 * The SDK's environments. Each one's server URL is read from the system property
 * `weldaria.server.<name in lower case>`, and points at this machine when it isn't set.
 */
enum class DataEnvironments(val id: Int, val pluginPackageName: String) {
    SANDBOX(1, "io.weldaria.plugin.sandbox"),
    PRODUCTION(2, "io.weldaria.plugin");

    val serverUrl: String
        get() = System.getProperty("weldaria.server.${name.lowercase()}") ?: "http://127.0.0.1:8080/"
}
