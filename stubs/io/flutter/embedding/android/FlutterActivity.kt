/*
 * Stand-in for the Flutter engine (not served by any reachable registry): an Activity that, when
 * created, makes its FlutterEngine and calls configureFlutterEngine, as Flutter does.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    /** The engine that the Dart side reaches the channels through. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /** This project has no Dart plugins, so nothing is registered here. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
