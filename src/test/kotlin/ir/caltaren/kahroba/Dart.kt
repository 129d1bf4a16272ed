package ir.caltaren.kahroba

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.shadow.api.Shadow
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothServerSocket
import org.robolectric.shadows.ShadowBluetoothSocket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the Dart side: starts MainActivity as Android does (KahrobaApplication from the manifest),
 * listens on bluetooth_events, takes the calls Android makes on the ad channel and calls the channels.
 */
class Dart(private val log: Boolean = false) {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val adapter: BluetoothAdapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val events = CopyOnWriteArrayList<Map<*, *>>()
    val adCalls = CopyOnWriteArrayList<MethodCall>()

    init {
        RecordingServerSocket.opened.clear()
        messenger.listenFromDart("ir.caltaren.kahroba/bluetooth_events", object : EventChannel.EventSink {
            override fun success(event: Any?) {
                if (log) println("event: $event")
                events.add(event as Map<*, *>)
            }
        })
        messenger.setDartHandler("ir.caltaren.kahroba/adivery") {
            if (log) println("call to Dart: ${it.method} ${it.arguments}")
            adCalls.add(it)
        }
    }

    /** Calls [method] on ir.caltaren.kahroba/[channel]; the reply comes later. */
    fun send(channel: String, method: String, vararg args: Pair<String, Any?>) =
        Reply().also { messenger.callFromDart("ir.caltaren.kahroba/$channel", method, mapOf(*args), it) }

    /** Calls [method] and waits for its reply. */
    fun call(channel: String, method: String, vararg args: Pair<String, Any?>) =
        send(channel, method, *args).also { reply ->
            waitFor("reply to $method") { reply.done }
            if (log) println("$channel.$method${mapOf(*args)} -> $reply")
        }

    /** The first event named [name] that arrives, waiting for it. */
    fun event(name: String, skip: Int = 0): Map<*, *> {
        waitFor("event $name") { events.count { it["event"] == name } > skip }
        return events.filter { it["event"] == name }[skip]
    }

    fun eventNames() = events.map { it["event"] }

    fun adCalls(method: String) = adCalls.filter { it.method == method }

    /** Switches Bluetooth on and grants the runtime permissions. */
    fun bluetoothReady() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(activity.application).grantPermissions(*PERMISSIONS)
    }

    /** A remote peer named [name] connecting to the hosted game; its shadow reads and writes for it. */
    fun peerConnects(address: String, name: String? = "Peer"): ClosingSocket {
        waitFor("server socket") { RecordingServerSocket.opened.isNotEmpty() }
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        return Shadow.extract(RecordingServerSocket.opened.last().deviceConnected(device))
    }

    /** Runs the main looper, while the code's IO threads work, until [done] or 5 s have passed. */
    fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) fail("no $what in 5 s; events: $events")
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

/** The runtime permissions that Bluetooth needs on SDK 35. */
val PERMISSIONS = arrayOf(
    android.Manifest.permission.BLUETOOTH_SCAN,
    android.Manifest.permission.BLUETOOTH_CONNECT,
    android.Manifest.permission.BLUETOOTH_ADVERTISE,
)

/** What a channel answered. */
class Reply : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        done = true
    }

    override fun notImplemented() {
        notImplemented = true
        done = true
    }

    override fun toString() = if (notImplemented) "notImplemented" else errorCode?.let { "error $it: $errorMessage" } ?: "$value"
}

/** Reads the next line that the app sent over [socket], waiting for it. */
fun Dart.lineFrom(socket: ShadowBluetoothSocket): String {
    val sink = socket.outputStreamSink
    val line = StringBuilder()
    waitFor("line from the app") {
        while (sink.available() > 0 && !line.endsWith("\n")) line.append(sink.read().toChar())
        line.endsWith("\n")
    }
    return line.trimEnd().toString()
}

/** Sends [line] from the remote side of [socket]. */
fun ShadowBluetoothSocket.say(line: String) = inputStreamFeeder.run {
    write("$line\n".toByteArray())
    flush()
}

/** Keeps the server sockets that the app opens, so a test can connect a peer to them. */
@Implements(BluetoothServerSocket::class)
class RecordingServerSocket : ShadowBluetoothServerSocket() {
    init {
        opened.add(this)
    }

    companion object {
        val opened = CopyOnWriteArrayList<RecordingServerSocket>()
    }
}

/** A socket whose close ends the reads blocked on it, as on a device. */
@Implements(BluetoothSocket::class)
class ClosingSocket : ShadowBluetoothSocket() {
    @Volatile var closed = false

    @Implementation
    override fun close() {
        closed = true
        super.close()
        inputStreamFeeder.close()
    }
}
