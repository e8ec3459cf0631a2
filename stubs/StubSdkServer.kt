// Stand-in for the SDK's server, which can't be had here. It answers the install-URL request with
// what it computes from the plugin APK it is given, and serves that APK's bytes.
package io.weldaria.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

class StubSdkServer(
    val apk: File,
    private val version: Long,
    private val isForceUpdate: Boolean,
    private val targetSdk: String,
    port: Int = 0
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** How many install-URL requests were answered. */
    val installUrlRequests = AtomicInteger()

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/install-url") { exchange ->
            installUrlRequests.incrementAndGet()
            if (apk.isFile) {
                exchange.send(200, mapOf(
                    "file_name" to apk.name,
                    "is_force_update" to isForceUpdate,
                    "target_sdk" to targetSdk,
                    "url" to "${url}apk/${apk.name}",
                    "version" to version
                ))
            } else {
                // The SDK shows the server's error as it is sent.
                exchange.send(404, mapOf(
                    "code" to 404,
                    "error" to mapOf("english" to "No plugin APK is published."),
                    "source" to mapOf("english" to "Server", "color" to "#6A1B9A"),
                    "solution" to mapOf("english" to "Publish the plugin APK and retry.")
                ))
            }
        }
        server.createContext("/apk/") { exchange ->
            exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
            exchange.send(200, apk.readBytes())
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun HttpExchange.send(status: Int, json: Map<String, Any>) {
        responseHeaders.add("Content-Type", "application/json")
        send(status, Gson().toJson(json).toByteArray())
    }

    private fun HttpExchange.send(status: Int, body: ByteArray) {
        sendResponseHeaders(status, body.size.toLong())
        responseBody.use { it.write(body) }
    }

    companion object {
        /** Arguments: APK file, version, force update (true/false), target SDK, port. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubSdkServer(File(args[0]), args[1].toLong(), args[2].toBoolean(), args[3], args[4].toInt()).start()
            println("SDK server stand-in at ${server.url}")
        }
    }
}
