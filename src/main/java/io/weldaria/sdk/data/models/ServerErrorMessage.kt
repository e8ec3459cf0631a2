package io.weldaria.sdk.data.models

/** An error as the SDK shows it: what happened, where (with its colour), and what to do. */
data class ServerErrorMessage(
    val code: Int,
    val error: Text,
    val source: Source,
    val solution: Text
) {
    data class Text(val english: String)
    data class Source(val english: String, val color: String)
}
