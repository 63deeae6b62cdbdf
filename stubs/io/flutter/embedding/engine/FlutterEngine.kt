// Stand-in for the Flutter engine, which no registry here serves: not Flutter's code. It runs no
// Dart; its messenger is where the Dart side's calls come in.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(dartExecutor.binaryMessenger)

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    /** A plugin is attached as soon as it is added. */
    class PluginRegistry(private val messenger: BinaryMessenger) {
        /**
         * Flutter skips a plugin class already added, but this attaches every add.
         */
        fun add(plugin: FlutterPlugin) = plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger))
    }
}
