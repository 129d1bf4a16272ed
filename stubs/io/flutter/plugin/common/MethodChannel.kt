/*
 * Stand-in for the Flutter engine: a named method channel between Android and Dart.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }

    /** A call from Android to Dart. */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sendToDart(name, MethodCall(method, arguments))
    }
}
