// Stand-in for the Flutter embedding, which no registry here serves: not Flutter's code. It keeps
// only what the project calls, and lets a test or the launcher reach the engine's messenger.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

/**
 * Unlike Flutter's, this activity never destroys its engine or detaches plugins.
 */
open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    /** As Flutter does, the engine is made when the activity is created and handed to configureFlutterEngine. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
