// Stand-in for Flutter's method channels, which no registry here serves: not Flutter's code.
// BinaryMessenger.deliver is the Dart side's way in: it hands a call to the handler set on a
// channel name, and the handler answers through the Result it is given.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A channel with no handler answers an error, as the Dart side sees a missing plugin. */
    fun deliver(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Unlike Flutter, no codec runs, so the handler gets the caller's own argument objects.
        handlers[channel]?.onMethodCall(call, result)
            ?: result.error("MissingPluginException", "No handler for ${call.method} on channel $channel", null)
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)
}
