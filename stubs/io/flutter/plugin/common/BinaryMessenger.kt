/*
 * Stand-in for the Flutter engine's messenger: keeps the channels' handlers by name and gives the
 * Dart side (the example and the tests) its calls into them.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
    private val dartHandlers = HashMap<String, (MethodCall) -> Unit>()

    /** Dart calls [method] on [channel]; with no handler there the call answers notImplemented. */
    fun callFromDart(channel: String, method: String, arguments: Map<String, Any?>?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** Dart starts listening to the event channel [channel]. */
    fun listenFromDart(channel: String, sink: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(null, sink)
    }

    /** Dart stops listening to the event channel [channel]. */
    fun cancelFromDart(channel: String) {
        streamHandlers[channel]?.onCancel(null)
    }

    /** Dart takes the calls that Android makes on [channel]. */
    fun setDartHandler(channel: String, handler: (MethodCall) -> Unit) {
        dartHandlers[channel] = handler
    }

    internal fun sendToDart(channel: String, call: MethodCall) {
        dartHandlers[channel]?.invoke(call)
    }
}
