/*
 * Serves printBytes on the universal_pos_printer channel. The handler checks the host, port and
 * bytes arguments, and printBytes writes the bytes over one TCP connection on a new thread, then
 * answers on the main thread. The channel is the only state. It exists from onAttachedToEngine
 * until onDetachedFromEngine, which removes the handler so that no later call reaches this
 * instance.
 */
package ke.co.jihami.app

import android.os.Handler
import android.os.Looper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

import java.net.Socket

/**
 * Exposes one channel method, printBytes, which sends raw bytes (ESC/POS commands and text made by
 * the Dart side) to a network receipt printer over TCP.
 */
class UniversalPOSPrinterPlugin : FlutterPlugin {
    companion object {
        private const val CHANNEL = "universal_pos_printer"
        private const val DEFAULT_PORT = 9100
    }

    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel?.setMethodCallHandler { call, result ->
            if (call.method == "printBytes") {
                val host = call.argument<String>("host")
                // A missing port falls back to DEFAULT_PORT, while a missing host or missing bytes
                // gets INVALID_ARGUMENT and no connection is tried.
                val port = call.argument<Int>("port") ?: DEFAULT_PORT
                val bytes = call.argument<ByteArray>("bytes")
                if (host != null && bytes != null) {
                    printBytes(host, port, bytes, result)
                } else {
                    result.error("INVALID_ARGUMENT", "host and bytes are required", null)
                }
            } else {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * Android forbids network on the main thread, so the socket work runs on a background thread.
     * The answer is posted back to the main thread, where Flutter requires it.
     */
    private fun printBytes(host: String, port: Int, bytes: ByteArray, result: MethodChannel.Result) {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            try {
                // use closes the socket even when write throws, and success is posted as soon as
                // write returns.
                Socket(host, port).use { it.getOutputStream().write(bytes) }
                mainHandler.post { result.success(true) }
            } catch (e: Exception) {
                // Any failure, from an unknown host to a refused connection, becomes PRINT_ERROR
                // carrying the exception's message.
                mainHandler.post { result.error("PRINT_ERROR", "Failed to print: ${e.message}", null) }
            }
        }.start()
    }
}
