/*
 * Checks the error paths and limits behind the jobs: missing arguments, unknown methods, denied
 * permissions, an adapter that is off, a full host, peers that hang up, connects that fail and
 * work that arrives after destroy. Each test builds a fresh Dart under Robolectric with the same
 * socket shadows, then asserts on replies, on event order through eventNames() and on the ad calls
 * relayed to Dart.
 */
package ir.caltaren.kahroba

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.IOException

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingServerSocket::class, ClosingSocket::class])
class RulesTest {

    @Test
    fun adChannelRejectsWhatItCannotDo() {
        val dart = Dart()
        // With no placement_id the call fails with INVALID_PLACEMENT, even when force is true.
        val missing = dart.call("adivery", "prepareRewardedAd", "force" to true)
        assertEquals("INVALID_PLACEMENT", missing.errorCode)
        // showAd for a placement that was never prepared answers false and does not fail.
        assertEquals(false, dart.call("adivery", "showAd", "placement_id" to "never prepared").value)
        // A method that is not known answers notImplemented on each of the three channels.
        assertTrue(dart.call("adivery", "loadInterstitial").notImplemented)
        assertTrue(dart.call("utils", "share").notImplemented)
        assertTrue(dart.call("bluetooth", "pair").notImplemented)
    }

    @Test
    fun placementIsPreparedOnceUnlessForced() {
        val dart = Dart()
        val placement = "placement_id" to "once"
        fun loads(): Int {
            // Each SDK call posts its log line and its callback in one runnable, so once any call
            // has arrived the count is complete. Clearing the list starts the next count from
            // zero.
            dart.waitFor("ad callbacks") { dart.adCalls.isNotEmpty() }
            return dart.adCalls("onRewardedAdLoaded").size.also { dart.adCalls.clear() }
        }
        dart.call("adivery", "prepareRewardedAd", placement)
        assertEquals(1, loads())
        dart.call("adivery", "showAd", placement)
        assertEquals(0, loads())
        // Without force, a placement that was already prepared is not sent to the SDK again, so
        // showing it has left it unloaded.
        dart.call("adivery", "prepareRewardedAd", placement)
        assertEquals(false, dart.call("adivery", "isLoaded", placement).value)
        dart.call("adivery", "prepareRewardedAd", placement, "force" to true)
        assertEquals(1, loads())
    }

    @Test
    fun openUrlTakesOnlyWebLinks() {
        val dart = Dart()
        // Only web links are opened; an intent: scheme answers false.
        assertEquals(false, dart.call("utils", "openUrl", "url" to "intent://kahroba").value)
        // A missing url also answers false.
        assertEquals(false, dart.call("utils", "openUrl").value)
        assertNull(shadowOf(dart.activity).nextStartedActivity)
    }

    @Test
    fun deniedOrInterruptedPermissionRequestAnswersFalse() {
        val dart = Dart()
        val denied = dart.send("bluetooth", "requestPermissions")
        // One denial among three results is enough for false (0 is PERMISSION_GRANTED).
        dart.activity.onRequestPermissionsResult(4201, PERMISSIONS, intArrayOf(0, PackageManager.PERMISSION_DENIED, 0))
        assertEquals(false, denied.value)
        val interrupted = dart.send("bluetooth", "requestPermissions")
        // Empty arrays, as when the request is interrupted, also answer false.
        dart.activity.onRequestPermissionsResult(4201, arrayOf(), intArrayOf())
        assertEquals(false, interrupted.value)
    }

    @Test
    fun withoutPermissionsNothingIsScannedOrListed() {
        val dart = Dart()
        shadowOf(dart.adapter).setEnabled(true)
        shadowOf(dart.adapter).setBondedDevices(setOf(dart.adapter.getRemoteDevice("00:11:22:33:44:10")))
        // Without permissions, discovery does not start and the paired list is empty, even though
        // the adapter is on and a device is bonded.
        assertEquals(false, dart.call("bluetooth", "startDiscovery").value)
        assertEquals(emptyList<Any>(), dart.call("bluetooth", "getPairedDevices").value)
    }

    @Test
    fun hostingNeedsBluetoothOn() {
        val dart = Dart()
        // The adapter is off by default, so startHost replies with BT_ERROR and this message.
        val reply = dart.call("bluetooth", "startHost")
        assertEquals("BT_ERROR", reply.errorCode)
        assertEquals("ابتدا بلوتوث دستگاه را روشن کنید.", reply.errorMessage)
    }

    @Test
    fun connectionBeyondMaxClientsIsClosed() {
        val dart = Dart()
        dart.bluetoothReady()
        dart.call("bluetooth", "startHost", "maxClients" to 1)
        dart.peerConnects("00:11:22:33:44:11")
        dart.event("peerConnected")
        val extra = dart.peerConnects("00:11:22:33:44:12")
        dart.waitFor("the extra connection closed") { extra.closed }
        assertEquals(listOf("hostStarted", "peerConnected"), dart.eventNames())
    }

    @Test
    fun peerThatHangsUpIsDroppedFromBroadcast() {
        val dart = Dart()
        dart.bluetoothReady()
        dart.call("bluetooth", "startHost")
        val leaving = dart.peerConnects("00:11:22:33:44:13")
        val staying = dart.peerConnects("00:11:22:33:44:14")
        dart.event("peerConnected", skip = 1)
        // Closing the feeder ends that peer's read, which is reported as peerDisconnected.
        leaving.inputStreamFeeder.close()
        assertEquals("00:11:22:33:44:13", dart.event("peerDisconnected")["peerId"])
        dart.call("bluetooth", "broadcast", "data" to "still here")
        assertEquals("still here", dart.lineFrom(staying))
        // Nothing was read from this sink earlier, so 0 bytes means the broadcast never reached
        // the peer that left.
        assertEquals(0, leaving.outputStreamSink.available())
    }

    @Test
    fun failedConnectIsReportedThenDisconnected() {
        val dart = Dart()
        dart.bluetoothReady()
        val socket = dart.adapter.getRemoteDevice("00:11:22:33:44:15").createRfcommSocketToServiceRecord(BluetoothMultiplayerManager.APP_UUID)
        // The shadow throws the connect exception from a closed socket.
        shadowOf(socket).setConnectException(IOException("refused"))
        socket.close()
        dart.call("bluetooth", "connectToHost", "address" to "00:11:22:33:44:15")
        dart.event("disconnectedFromHost")
        // The failure sends an error event and then disconnectedFromHost, and never
        // connectedToHost.
        assertEquals(listOf("error", "disconnectedFromHost"), dart.eventNames())
        // The error's message ends with the exception's own message.
        assertTrue(dart.events[0]["message"].toString().endsWith("refused"))
    }

    @Test
    fun stopAllEndsAPendingConnect() {
        val dart = Dart()
        dart.bluetoothReady()
        val socket = dart.adapter.getRemoteDevice("00:11:22:33:44:17").createRfcommSocketToServiceRecord(BluetoothMultiplayerManager.APP_UUID)
        // blockConnect keeps the app's connect pending until something ends it.
        shadowOf(socket).blockConnect()
        dart.call("bluetooth", "connectToHost", "address" to "00:11:22:33:44:17")
        // The shadow counts a socket as connected once connect has begun.
        dart.waitFor("connect pending") { socket.isConnected }
        dart.call("bluetooth", "stopAll")
        dart.event("disconnectedFromHost")
        // Ending the pending connect is reported like a failed one: an error event, then
        // disconnectedFromHost.
        assertEquals(listOf("error", "disconnectedFromHost"), dart.eventNames())
    }

    @Test
    fun foundDeviceWithoutNameGetsFallbackLabel() {
        val dart = Dart()
        dart.bluetoothReady()
        dart.call("bluetooth", "startDiscovery")
        // No name is set on this device, so deviceFound carries the fallback label.
        val device = dart.adapter.getRemoteDevice("00:11:22:33:44:16")
        dart.activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        assertEquals("دستگاه بلوتوثی", dart.event("deviceFound")["name"])
    }

    @Test
    fun destroyedActivityNoLongerReportsDiscovery() {
        val dart = Dart()
        dart.bluetoothReady()
        dart.call("bluetooth", "startDiscovery")
        dart.controller.pause().stop().destroy()
        // The broadcast goes through the application because the activity is destroyed. Idling the
        // main looper delivers it.
        dart.activity.application.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The list is empty, so neither startDiscovery nor the broadcast after destroy produced an
        // event.
        assertEquals(emptyList<Any>(), dart.events)
    }
}
