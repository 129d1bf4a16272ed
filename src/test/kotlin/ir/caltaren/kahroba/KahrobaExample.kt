package ir.caltaren.kahroba

import android.content.pm.PackageManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the app as Android does (Robolectric as the host) and walks one short session through
 * its channels, playing the game's Dart side, the user and a remote Bluetooth player. It prints
 * every reply, every call to Dart and every event as it arrives. Run it with
 * `mvn -q test -Dtest=KahrobaExample`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingServerSocket::class, ClosingSocket::class])
class KahrobaExample {

    @Test
    fun session() {
        val dart = Dart(log = true)
        val placement = "placement_id" to "level_reward"
        dart.call("adivery", "configure", "app_id" to "YOUR_ADIVERY_APP_ID")
        dart.call("adivery", "prepareRewardedAd", placement)
        dart.waitFor("the ad loaded") { dart.adCalls("onRewardedAdLoaded").isNotEmpty() }
        dart.call("adivery", "isLoaded", placement)
        dart.call("adivery", "showAd", placement)
        dart.waitFor("the ad closed") { dart.adCalls("onRewardedAdClosed").isNotEmpty() }
        dart.call("adivery", "getLastLog", placement)
        dart.call("utils", "openUrl", "url" to "https://caltaren.ir/kahroba")

        // The user turns Bluetooth on and grants the permissions in the system dialog.
        shadowOf(dart.adapter).setEnabled(true)
        val permissions = dart.send("bluetooth", "requestPermissions")
        val request = shadowOf(dart.activity).lastRequestedPermission
        shadowOf(dart.activity.application).grantPermissions(*request.requestedPermissions)
        dart.activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        println("bluetooth.requestPermissions (granted in the dialog) -> $permissions")
        dart.call("bluetooth", "isEnabled")
        dart.call("bluetooth", "startHost", "maxClients" to 2)

        // A remote player joins and says hello.
        val peer = dart.peerConnects("00:11:22:33:44:55", "Sara")
        peer.say("hello from Sara")
        dart.event("message")
        dart.call("bluetooth", "broadcast", "data" to "round 1")
        println("Sara's device received: ${dart.lineFrom(peer)}")
        dart.call("bluetooth", "stopAll")
        dart.event("peerDisconnected")
    }
}
