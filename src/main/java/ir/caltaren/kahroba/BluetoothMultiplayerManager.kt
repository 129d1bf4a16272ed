/*
 * Bridges Bluetooth Classic RFCOMM sockets to a Flutter event stream so the game can either host
 * several peers or join one host as a client. Every outcome, including found devices, received
 * lines, connects, disconnects and errors, becomes a map that emit posts to the main thread before
 * it reaches the sink. Host mode keeps socket and writer maps keyed by address: the accept loop
 * fills them and each peer's reader task empties its entry when the stream ends. Client mode keeps
 * a single socket and writer instead. Packets are newline-terminated UTF-8 text, and both
 * startHost and connectToHost call stopAll first, so starting one role tears down the other.
 */
package ir.caltaren.kahroba

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.EventChannel
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manages Bluetooth Classic (RFCOMM) multiplayer for the native
 * Android build.
 *
 * It can:
 *  - Discover paired/nearby devices
 *  - Start a "host" server (listens for incoming connections) or connect to
 *    a host (client mode)
 *  - Push text packets to all peers/the host as lines
 *  - Forward incoming messages and connection state to the Flutter side via
 *    an event stream.
 *
 * SDK notes:
 *  - Android 12+ (API 31) requires BLUETOOTH_SCAN / BLUETOOTH_CONNECT /
 *    BLUETOOTH_ADVERTISE runtime permissions.
 */
class BluetoothMultiplayerManager(private val activity: Activity) {

    /**
     * The request codes let the Activity route its results back here, for example REQ_PERMISSIONS
     * into onRequestPermissionsResult. SERVICE_NAME and APP_UUID are shared by the host listen and
     * the client connect, and the client only finds the host's service record when both use the
     * same UUID.
     */
    companion object {
        const val REQ_PERMISSIONS = 4201
        const val REQ_DISCOVERABLE = 4202
        const val REQ_ENABLE_BT = 4203
        const val SERVICE_NAME = "KahrobaSplendorRFCOMM"
        val APP_UUID: UUID = UUID.fromString("7b5e4c2a-91d4-4b88-a3f0-8c2d5e6a1901")
    }

    /**
     * EventSink calls are made on the main looper because emit is called from IO pool threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each accept loop, peer reader, client connection and individual send runs as its own task.
     * The blocking reads hold a thread for the whole life of a connection.
     */
    private val ioPool = Executors.newCachedThreadPool()

    /**
     * Null until the Flutter side listens; emit drops events sent while it is null.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Holds only the latest caller of requestPermissions and is cleared once the result has been
     * delivered.
     */
    private var pendingPermissionCallback: ((Boolean) -> Unit)? = null

    // ---- host state ----
    private var serverSocket: BluetoothServerSocket? = null
    /**
     * Atomic because the accept loop reads it on a pool thread while stopAll clears it from the
     * caller's thread.
     */
    private val isHosting = AtomicBoolean(false)
    /**
     * Keyed by the remote MAC address, which is also the peerId sent to Flutter. The accept
     * thread, reader threads and send calls all touch this map concurrently.
     */
    private val peerSockets = ConcurrentHashMap<String, BluetoothSocket>()
    /**
     * Uses the same keys as peerSockets; sendToPeer locks on each writer.
     */
    private val peerWriters = ConcurrentHashMap<String, BufferedWriter>()

    // ---- client state ----
    private var clientSocket: BluetoothSocket? = null
    /**
     * Assigned on the IO thread only after connect succeeds, so sendToHost silently drops data
     * until then.
     */
    private var clientWriter: BufferedWriter? = null

    // ---- discovery receiver ----
    private var receiverRegistered = false
    /**
     * Turns discovery broadcasts into deviceFound events (one per device report) and a single
     * discoveryFinished event.
     */
    private val discoveryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // API 33 added the typed getParcelableExtra; older versions use the untyped
                    // one.
                    val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    }
                    device?.let {
                        // A device without an address is skipped, since the address is the id
                        // later passed to connectToHost.
                        if (it.address == null) return@let
                        // bonded is a real boolean here, whereas getPairedDevices sends the string
                        // "true". The name falls back to a fixed label.
                        emit(
                            mapOf(
                                "event" to "deviceFound",
                                "name" to (it.name ?: "دستگاه بلوتوثی"),
                                "address" to it.address,
                                "bonded" to (it.bondState == BluetoothDevice.BOND_BONDED)
                            )
                        )
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    emit(mapOf("event" to "discoveryFinished"))
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Adapter helpers
    // ------------------------------------------------------------------
    private val bluetoothAdapter: BluetoothAdapter?
        get() {
            // Looked up on every access and null on hardware without Bluetooth, which is what
            // isSupported checks.
            val mgr = activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            return mgr?.adapter
        }

    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    private fun emit(event: Map<String, Any>) {
        // The sink is read when the posted task runs, not when emit is called.
        mainHandler.post { eventSink?.success(event) }
    }

    val isSupported: Boolean get() = bluetoothAdapter != null

    val isEnabled: Boolean get() = bluetoothAdapter?.isEnabled == true

    /**
     * API 31 and above need the three Bluetooth runtime permissions. Older versions need fine
     * location for discovery results.
     */
    fun requiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * True only when every permission in the list is granted.
     */
    fun hasPermissions(): Boolean =
        requiredPermissions().all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Answers immediately when permissions are already held. Otherwise the answer arrives later
     * through onRequestPermissionsResult.
     */
    fun requestPermissions(callback: (Boolean) -> Unit) {
        if (hasPermissions()) {
            callback(true)
            return
        }
        pendingPermissionCallback = callback
        ActivityCompat.requestPermissions(activity, requiredPermissions(), REQ_PERMISSIONS)
    }

    /// Forwarded from the Activity's onRequestPermissionsResult.
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode == REQ_PERMISSIONS) {
            // An empty result array, as from an interrupted request, counts as denied.
            val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            pendingPermissionCallback?.invoke(granted)
            pendingPermissionCallback = null
        }
    }

    /**
     * Does nothing when there is no adapter (null is not false) or Bluetooth is already on. The
     * outcome arrives in the Activity's onActivityResult.
     */
    fun requestEnableBluetooth() {
        if (bluetoothAdapter?.isEnabled == false) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, REQ_ENABLE_BT)
        }
    }

    /**
     * Opens the system prompt that makes this device visible for durationSeconds, so clients
     * scanning with startDiscovery can find a host.
     */
    fun requestDiscoverable(durationSeconds: Int = 300) {
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
        intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, durationSeconds)
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, REQ_DISCOVERABLE)
    }

    /**
     * Without permissions the adapter name is not read, and the device model is returned instead.
     */
    fun getLocalDeviceName(): String {
        if (!hasPermissions()) return Build.MODEL
        return bluetoothAdapter?.name ?: Build.MODEL
    }

    // ------------------------------------------------------------------
    // Discovery
    // ------------------------------------------------------------------
    fun getPairedDevices(): List<Map<String, String>> {
        // Returns an empty list when permissions or the adapter are missing.
        if (!hasPermissions()) return emptyList()
        val adapter = bluetoothAdapter ?: return emptyList()
        val bonded: Set<BluetoothDevice> = adapter.bondedDevices ?: emptySet()
        return bonded.map {
            mapOf(
                "name" to (it.name ?: "دستگاه ناشناس"),
                "address" to it.address,
                "bonded" to "true",
            )
        }
    }

    /**
     * Returns false when permissions, the adapter or the enabled check fail; otherwise it returns
     * whatever the adapter's startDiscovery reports.
     */
    fun startDiscovery(): Boolean {
        if (!hasPermissions()) return false
        val adapter = bluetoothAdapter ?: return false
        if (!adapter.isEnabled) return false
        // The receiver is registered only once. The flag also tells dispose whether to unregister
        // it.
        if (!receiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(discoveryReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                activity.registerReceiver(discoveryReceiver, filter)
            }
            receiverRegistered = true
        }
        // An ongoing scan is cancelled and restarted so the results begin fresh.
        if (adapter.isDiscovering) adapter.cancelDiscovery()
        return adapter.startDiscovery()
    }

    /**
     * Quietly does nothing when there is no adapter or permissions are missing.
     */
    fun stopDiscovery() {
        val adapter = bluetoothAdapter ?: return
        if (hasPermissions() && adapter.isDiscovering) adapter.cancelDiscovery()
    }

    // ------------------------------------------------------------------
    // Host (server) mode
    // ------------------------------------------------------------------
    /// Starts listening for incoming client connections.
    /// Connections arriving while [maxClients] peers are connected are rejected.
    @Throws(IOException::class)
    fun startHost(maxClients: Int = 3) {
        // Closes any earlier server, peers or client connection before opening a new listening
        // socket.
        stopAll()
        // Both checks throw IllegalStateException with a user-facing message.
        // listenUsingRfcommWithServiceRecord can also throw IOException.
        val adapter = bluetoothAdapter ?: throw IllegalStateException("بلوتوث در این دستگاه پشتیبانی نمی‌شود.")
        if (!adapter.isEnabled) throw IllegalStateException("ابتدا بلوتوث دستگاه را روشن کنید.")

        // Set before the loop task starts so that its first check passes.
        isHosting.set(true)
        serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, APP_UUID)
        val server = serverSocket
        emit(mapOf("event" to "hostStarted", "deviceName" to (adapter.name ?: Build.MODEL)))

        // accept blocks. stopAll closes the server socket, which makes accept throw, and because
        // isHosting is already false by then, or a later startHost has replaced the socket, no error
        // event is sent.
        ioPool.execute {
            while (isHosting.get()) {
                try {
                    val socket = server?.accept() ?: break

                    // With maxClients 3 and three peers connected, a fourth connection is accepted
                    // and closed at once. A slot frees up when a reader task removes its peer.
                    if (peerSockets.size >= maxClients) {
                        socket.close()
                        continue
                    }

                    val address = socket.remoteDevice.address
                    val name = socket.remoteDevice.name ?: "بازیکن بلوتوثی"
                    // A reconnect from the same address replaces the previous entries.
                    peerSockets[address] = socket
                    peerWriters[address] = BufferedWriter(OutputStreamWriter(socket.outputStream, Charsets.UTF_8))

                    emit(
                        mapOf(
                            "event" to "peerConnected",
                            "peerId" to address,
                            "peerName" to name,
                        )
                    )
                    // The reader runs as a separate task so the loop can go straight back to
                    // accept.
                    listenToPeer(address, socket)
                } catch (e: Exception) {
                    if (isHosting.get() && serverSocket === server) {
                        emit(mapOf("event" to "error", "message" to "خطا در پذیرش اتصال بلوتوث: ${e.localizedMessage}"))
                    }
                    break
                }
            }
        }
    }

    /**
     * Reads lines until end of stream or an error. The finally block always runs, so each peer
     * reader ends with exactly one peerDisconnected event, including when stopAll closes the
     * socket, unless a reconnect from the same address has replaced its entries.
     */
    private fun listenToPeer(peerId: String, socket: BluetoothSocket) {
        ioPool.execute {
            try {
                val reader = BufferedReader(InputStreamReader(socket.inputStream, Charsets.UTF_8))
                while (socket.isConnected) {
                    // readLine returns null when the remote side closes the stream.
                    val line = reader.readLine() ?: break
                    emit(
                        mapOf(
                            "event" to "message",
                            "peerId" to peerId,
                            "data" to line,
                        )
                    )
                }
            } catch (_: Exception) {
                // connection closed
            } finally {
                if (peerSockets.remove(peerId, socket)) peerWriters.remove(peerId)
                try {
                    socket.close()
                } catch (_: Exception) {
                }
                if (!peerSockets.containsKey(peerId)) emit(mapOf("event" to "peerDisconnected", "peerId" to peerId))
            }
        }
    }

    // ------------------------------------------------------------------
    // Client mode
    // ------------------------------------------------------------------
    fun connectToHost(address: String) {
        stopAll()
        val adapter = bluetoothAdapter ?: throw IllegalStateException("بلوتوث در این دستگاه پشتیبانی نمی‌شود.")
        if (!adapter.isEnabled) throw IllegalStateException("ابتدا بلوتوث دستگاه را روشن کنید.")
        // Discovery is cancelled before connecting because an ongoing scan slows RFCOMM connection
        // setup.
        stopDiscovery()

        // connect and readLine both block, so the whole client session runs on one pool task.
        ioPool.execute {
            var socket: BluetoothSocket? = null
            try {
                val device = adapter.getRemoteDevice(address)
                socket = device.createRfcommSocketToServiceRecord(APP_UUID)
                // Published before connect so that stopAll can close a pending connect.
                clientSocket = socket
                socket.connect()
                // The writer is published only after connect succeeds, and that is what enables
                // sendToHost.
                clientWriter = BufferedWriter(OutputStreamWriter(socket.outputStream, Charsets.UTF_8))

                emit(
                    mapOf(
                        "event" to "connectedToHost",
                        "hostAddress" to address,
                        "hostName" to (device.name ?: "میزبان"),
                    )
                )

                val reader = BufferedReader(InputStreamReader(socket.inputStream, Charsets.UTF_8))
                while (socket.isConnected) {
                    // Host messages always carry the fixed peerId "host".
                    val line = reader.readLine() ?: break
                    emit(
                        mapOf(
                            "event" to "message",
                            "peerId" to "host",
                            "data" to line,
                        )
                    )
                }
            } catch (e: Exception) {
                // This is reached when the connection fails and also when a read throws, for
                // example after stopAll closes the socket.
                emit(mapOf("event" to "error", "message" to "اتصال بلوتوث برقرار نشد: ${e.localizedMessage}"))
            } finally {
                // Always runs, so disconnectedFromHost follows both a failed connect and an ended
                // session. A later session's socket and writer are left alone.
                try {
                    socket?.close()
                } catch (_: Exception) {
                }
                if (clientSocket === socket) {
                    clientSocket = null
                    clientWriter = null
                }
                emit(mapOf("event" to "disconnectedFromHost"))
            }
        }
    }

    // ------------------------------------------------------------------
    // Messaging
    // ------------------------------------------------------------------
    fun sendToPeer(peerId: String, data: String) {
        // The writer is looked up inside the task, so an unknown or already removed peer is
        // skipped. Write errors are swallowed, and the peer's reader reports the disconnect.
        ioPool.execute {
            try {
                val writer = peerWriters[peerId] ?: return@execute
                // Locking per writer keeps concurrent sends on pool threads from interleaving
                // their lines.
                synchronized(writer) {
                    writer.write(data)
                    writer.newLine()
                    // Each line is flushed at once so it is sent without waiting for the buffer to
                    // fill.
                    writer.flush()
                }
            } catch (_: Exception) {
            }
        }
    }

    /// Host broadcast to all peers.
    fun broadcast(data: String) {
        // Iterates the peers present at call time, and each peer gets its own send task, so
        // delivery order across peers is not fixed.
        peerWriters.keys.forEach { sendToPeer(it, data) }
    }

    /// Client -> host.
    fun sendToHost(data: String) {
        // Same framing and locking as sendToPeer, for the single host connection.
        ioPool.execute {
            try {
                val writer = clientWriter ?: return@execute
                synchronized(writer) {
                    writer.write(data)
                    writer.newLine()
                    writer.flush()
                }
            } catch (_: Exception) {
            }
        }
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------
    fun stopAll() {
        // Cleared first so the accept loop treats the coming socket close as a shutdown.
        isHosting.set(false)
        stopDiscovery()
        try {
            serverSocket?.close()
        } catch (_: Exception) {
        }
        serverSocket = null
        // Closing peer sockets unblocks their reader tasks, which then emit peerDisconnected.
        peerSockets.values.forEach {
            try {
                it.close()
            } catch (_: Exception) {
            }
        }
        // Later removes from the finishing readers find nothing here.
        peerSockets.clear()
        peerWriters.clear()
        try {
            clientSocket?.close()
        } catch (_: Exception) {
        }
        clientSocket = null
        clientWriter = null
    }

    /**
     * Unlike stopAll, dispose also unregisters the discovery receiver, so call it when the
     * Activity is being torn down.
     */
    fun dispose() {
        stopAll()
        if (receiverRegistered) {
            try {
                activity.unregisterReceiver(discoveryReceiver)
            } catch (_: Exception) {
            }
            receiverRegistered = false
        }
    }
}
