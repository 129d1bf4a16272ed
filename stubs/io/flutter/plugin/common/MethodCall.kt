/*
 * Stand-in for the Flutter engine: a method call with its map of arguments.
 */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

    /** The argument under [key], or null when the arguments hold none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
