/*
 * Drives each channel the way the Dart side would, through the Dart helper, and checks the results
 * in three places: the Reply of each call, the maps sent on bluetooth_events and the calls made
 * back on the ad channel. Each test builds its own Dart, which starts MainActivity under
 * Robolectric. RecordingServerSocket lets a test connect a peer to the hosted game, and
 * ClosingSocket makes a close end the reads blocked on a socket. closedProxy points the JVM's
 * https proxy at a closed local port for one probe and clears both properties afterwards.
 */
package ir.caltaren.kahroba

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket

/** One test for each job in JOBS.md, through the channels as the Dart side calls them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingServerSocket::class, ClosingSocket::class])
class JobsTest {

    @Test
    fun start() {
        val dart = Dart()
        dart.bluetoothReady()
        assertTrue(dart.activity.application is KahrobaApplication)
        // Index 0 means configuration is the first line logged under the tag. The SDK logs it only
        // if logging was switched on before configure ran at startup.
        assertEquals("configured with app id YOUR_ADIVERY_APP_ID", ShadowLog.getLogsForTag("Adivery")[0].msg)
        // No prepare call comes before this, so the default placement must already have been
        // prepared at startup, once configure had run.
        assertEquals(true, dart.call("adivery", "isLoaded", "placement_id" to "YOUR_ADIVERY_PLACEMENT_ID").value)
        // An empty url answers false instead of failing.
        assertEquals(false, dart.call("utils", "openUrl", "url" to "").value)
        assertEquals(true, dart.call("bluetooth", "isSupported").value)
        dart.call("bluetooth", "startHost")
        // The startHost reply and the hostStarted event are separate. event() idles the main
        // looper until the event arrives.
        dart.event("hostStarted")
        // The default placement's listener relays the SDK's callbacks to Dart.
        assertEquals(true, dart.call("adivery", "showAd", "placement_id" to "YOUR_ADIVERY_PLACEMENT_ID").value)
        // The SDK posts its callbacks to the main looper, so this waits and idles until the
        // listener has relayed the call to Dart.
        dart.waitFor("onRewardedAdShown") { dart.adCalls("onRewardedAdShown").isNotEmpty() }
    }

    @Test
    fun adSetup() {
        val dart = Dart()
        assertEquals(true, dart.call("adivery", "configure", "app_id" to "other").value)
        // A blank id still answers true.
        assertEquals(true, dart.call("adivery", "configure", "app_id" to " ").value)
        // Configured once, at process start.
        assertEquals(1, ShadowLog.getLogsForTag("Adivery").count { it.msg.startsWith("configured") })
    }

    @Test
    fun rewardedAd() {
        val dart = Dart()
        val placement = "placement_id" to "rewarded"
        // The reply comes at once, but onRewardedAdLoaded is posted and only arrives once the
        // looper idles.
        assertEquals(true, dart.call("adivery", "prepareRewardedAd", placement).value)
        dart.waitFor("onRewardedAdLoaded") { dart.adCalls("onRewardedAdLoaded").isNotEmpty() }
        assertEquals(mapOf("placement_id" to "rewarded"), dart.adCalls("onRewardedAdLoaded")[0].arguments)
        // The SDK passes each log line to the listener before the callback in the same post, so
        // the first call recorded is onLog.
        assertEquals("onLog", dart.adCalls[0].method)
        assertEquals(true, dart.call("adivery", "isLoaded", placement).value)
        // The SDK posts shown and then closed with isRewarded true in one runnable, so exactly one
        // onRewardedAdShown comes before the close.
        assertEquals(true, dart.call("adivery", "showAd", placement).value)
        dart.waitFor("onRewardedAdClosed") { dart.adCalls("onRewardedAdClosed").isNotEmpty() }
        assertEquals(1, dart.adCalls("onRewardedAdShown").size)
        assertEquals(
            mapOf("placement_id" to "rewarded", "is_rewarded" to true),
            dart.adCalls("onRewardedAdClosed")[0].arguments,
        )
        // Showing removes the placement from the SDK's loaded set, so isLoaded turns false until
        // the placement is prepared again.
        assertEquals(false, dart.call("adivery", "isLoaded", placement).value)
    }

    @Test
    fun adDiagnostics() {
        val dart = Dart()
        // Before any log line has reached this placement, getLastLog answers null.
        assertNull(dart.call("adivery", "getLastLog", "placement_id" to "diagnosed").value)
        dart.call("adivery", "prepareRewardedAd", "placement_id" to "diagnosed")
        dart.call("adivery", "showAd", "placement_id" to "diagnosed")
        dart.waitFor("onRewardedAdClosed") { dart.adCalls("onRewardedAdClosed").isNotEmpty() }
        val log = dart.call("adivery", "getLastLog", "placement_id" to "diagnosed").value
        // The last log kept for the placement equals the message of the last onLog call, so each
        // line the listener receives replaces the one kept before it.
        assertEquals(dart.adCalls("onLog").last().argument<String>("message"), log)
        // Each target is named with the error's class: the proxy at a closed port refuses both.
        assertEquals("fetch:ConnectException, cdn:ConnectException", closedProxy { dart.call("adivery", "probeNetwork").value })
    }

    @Test
    fun openLink() {
        val dart = Dart()
        // A web link answers true and starts an ACTION_VIEW activity with the same Uri.
        // nextStartedActivity takes that intent off the queue.
        assertEquals(true, dart.call("utils", "openUrl", "url" to "https://caltaren.ir/kahroba").value)
        val started = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://caltaren.ir/kahroba"), started.data)
    }

    @Test
    fun bluetoothReadiness() {
        val dart = Dart()
        assertEquals(true, dart.call("bluetooth", "isSupported").value)
        // A fresh Dart has not called bluetoothReady, so the adapter is off and no permission has
        // been granted.
        assertEquals(false, dart.call("bluetooth", "isEnabled").value)
        assertEquals(false, dart.call("bluetooth", "hasPermissions").value)
        // This uses send and not call, because the reply waits for the dialog's result. call would
        // wait 5 s and fail.
        val asked = dart.send("bluetooth", "requestPermissions")
        val request = shadowOf(dart.activity).lastRequestedPermission
        assertEquals(4201, request.requestCode)
        // The request is still open until onRequestPermissionsResult delivers a result.
        assertFalse(asked.done)
        shadowOf(dart.activity.application).grantPermissions(*request.requestedPermissions)
        dart.activity.onRequestPermissionsResult(4201, request.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        assertEquals(true, asked.value)
        assertEquals(true, dart.call("bluetooth", "hasPermissions").value)
        assertEquals(dart.adapter.name, dart.call("bluetooth", "getLocalDeviceName").value)
        dart.call("bluetooth", "requestEnable")
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(dart.activity).nextStartedActivity.action)
        dart.call("bluetooth", "requestDiscoverable", "seconds" to 120)
        val discoverable = shadowOf(dart.activity).nextStartedActivity
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.action)
        assertEquals(120, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0))
        shadowOf(dart.adapter).setEnabled(true)
        // isEnabled reads the adapter's current state, so it follows the shadow switching on.
        assertEquals(true, dart.call("bluetooth", "isEnabled").value)
    }

    @Test
    fun discovery() {
        val dart = Dart()
        dart.bluetoothReady()
        val paired = dart.adapter.getRemoteDevice("00:11:22:33:44:01")
        shadowOf(paired).setName("Paired")
        shadowOf(dart.adapter).setBondedDevices(setOf(paired))
        // getPairedDevices lists each bonded device, with bonded given as the string "true".
        assertEquals(
            listOf(mapOf("name" to "Paired", "address" to "00:11:22:33:44:01", "bonded" to "true")),
            dart.call("bluetooth", "getPairedDevices").value,
        )
        assertEquals(true, dart.call("bluetooth", "startDiscovery").value)
        dart.activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, paired))
        dart.activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        // Waiting for discoveryFinished, which was broadcast after ACTION_FOUND, also means
        // deviceFound is already in the list that event() reads.
        dart.event("discoveryFinished")
        assertEquals(
            mapOf("event" to "deviceFound", "name" to "Paired", "address" to "00:11:22:33:44:01", "bonded" to false),
            dart.event("deviceFound"),
        )
        assertEquals(true, dart.call("bluetooth", "stopDiscovery").value)
        // stopDiscovery cancels discovery on the adapter itself.
        assertFalse(dart.adapter.isDiscovering)
    }

    @Test
    fun hostAGame() {
        val dart = Dart()
        dart.bluetoothReady()
        dart.call("bluetooth", "startHost", "maxClients" to 2)
        dart.event("hostStarted")
        // peerConnects waits for the app to open its server socket, then connects a device with
        // this address and name to the newest server socket.
        val peer = dart.peerConnects("00:11:22:33:44:02", "Guest")
        assertEquals(
            mapOf("event" to "peerConnected", "peerId" to "00:11:22:33:44:02", "peerName" to "Guest"),
            dart.event("peerConnected"),
        )
        // say writes the line with a trailing newline, and the app reports each line as one
        // message event.
        peer.say("ready")
        assertEquals(mapOf("event" to "message", "peerId" to "00:11:22:33:44:02", "data" to "ready"), dart.event("message"))
        dart.call("bluetooth", "broadcast", "data" to "turn 1")
        assertEquals("turn 1", dart.lineFrom(peer))
        dart.call("bluetooth", "sendToPeer", "peerId" to "00:11:22:33:44:02", "data" to "your move")
        assertEquals("your move", dart.lineFrom(peer))
        // The peer reconnects, then its old connection ends: the new one stays and no disconnect is told.
        val again = dart.peerConnects("00:11:22:33:44:02", "Guest")
        // skip 1 waits for the second peerConnected, the one for the new connection.
        dart.event("peerConnected", skip = 1)
        // Closing the feeder ends the old socket's blocked read. The app must then close that
        // socket, which sets closed.
        peer.inputStreamFeeder.close()
        dart.waitFor("the old connection closed") { peer.closed }
        dart.call("bluetooth", "sendToPeer", "peerId" to "00:11:22:33:44:02", "data" to "welcome back")
        // The message goes to the new socket, so the peer's entry points at the newest connection.
        assertEquals("welcome back", dart.lineFrom(again))
        assertFalse("peerDisconnected" in dart.eventNames())
    }

    @Test
    fun joinAGame() {
        val dart = Dart()
        dart.bluetoothReady()
        // The test takes the shadow of the socket made for this address and APP_UUID, and expects
        // the app's connection to read and write through that same socket.
        val host = shadowOf(dart.adapter.getRemoteDevice("00:11:22:33:44:03").createRfcommSocketToServiceRecord(BluetoothMultiplayerManager.APP_UUID))
        dart.call("bluetooth", "connectToHost", "address" to "00:11:22:33:44:03")
        assertEquals("00:11:22:33:44:03", dart.event("connectedToHost")["hostAddress"])
        host.say("welcome")
        // Messages from the host carry the peerId "host" instead of an address.
        assertEquals(mapOf("event" to "message", "peerId" to "host", "data" to "welcome"), dart.event("message"))
        dart.call("bluetooth", "sendToHost", "data" to "hello host")
        assertEquals("hello host", dart.lineFrom(host))
        // Closing the host's input ends the app's read loop, and that is reported as
        // disconnectedFromHost.
        host.inputStreamFeeder.close()
        dart.event("disconnectedFromHost")
    }

    @Test
    fun stopAndTearDown() {
        val dart = Dart()
        dart.bluetoothReady()
        dart.call("bluetooth", "startHost")
        dart.peerConnects("00:11:22:33:44:04")
        dart.peerConnects("00:11:22:33:44:05")
        // This waits for the second peerConnected so that both peers are registered before
        // stopAll.
        dart.event("peerConnected", skip = 1)
        assertEquals(true, dart.call("bluetooth", "stopAll").value)
        dart.event("peerDisconnected", skip = 1)
        assertEquals(
            setOf("00:11:22:33:44:04", "00:11:22:33:44:05"),
            dart.events.filter { it["event"] == "peerDisconnected" }.map { it["peerId"] }.toSet(),
        )
        // After destroy the ad channel answers notImplemented. The messenger does that only when
        // the channel has no handler.
        dart.controller.pause().stop().destroy()
        assertTrue(dart.call("adivery", "isLoaded", "placement_id" to "YOUR_ADIVERY_PLACEMENT_ID").notImplemented)
    }
}

/** Runs [probe] with the JVM's https proxy at a closed port on this machine, so no request leaves it. */
fun <T> closedProxy(probe: () -> T): T {
    // Binding port 0 picks a free port, and closing the socket leaves it unused, so connections to
    // it are refused.
    val port = ServerSocket(0).use { it.localPort }
    System.setProperty("https.proxyHost", "127.0.0.1")
    System.setProperty("https.proxyPort", "$port")
    try {
        return probe()
    } finally {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
    }
}
