// Stand-in for Flutter's plugin interface, which no registry here serves: not Flutter's code.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Flutter's binding also carries the context.
     */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
