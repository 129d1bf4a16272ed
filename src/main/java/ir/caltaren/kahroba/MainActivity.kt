/*
 * Bridges Flutter to native Android services over four platform channels: rewarded ads through the
 * Adivery SDK, opening web links, and Bluetooth multiplayer commands plus an event stream, the
 * last two handed to BluetoothMultiplayerManager. configureFlutterEngine creates every channel and
 * the Bluetooth manager, so every handler relies on it having run first. SDK ad callbacks are
 * relayed to Dart on the UI thread through the stored ad channel. Per-placement sets and a map
 * record which placements have listeners, which were prepared, and what the SDK last logged.
 * onDestroy removes the listeners and detaches the ad channel.
 */
package ir.caltaren.kahroba

import android.content.Intent
import android.net.Uri
import com.adivery.sdk.Adivery
import com.adivery.sdk.AdiveryListener
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException

class MainActivity : FlutterActivity() {

    /**
     * Created in configureFlutterEngine; the permission-result and destroy callbacks check
     * isInitialized so they do nothing when it was never set.
     */
    private lateinit var btManager: BluetoothMultiplayerManager
    /**
     * Placements that already have an SDK listener; Set.add returning false doubles as the
     * duplicate check, so each placement gets one listener until onDestroy clears the set.
     */
    private val registeredPlacements = mutableSetOf<String>()
	/**
	 * Placements that already got a non-forced prepare; entries are removed only in onDestroy, so
	 * after the first prepare only a forced request prepares the same placement again.
	 */
	private val preparedPlacements = mutableSetOf<String>()
	/**
	 * Latest SDK log per placement, returned by getLastLog; removed when an ad loads or a new
	 * prepare starts.
	 */
	private val lastPlacementLogs = mutableMapOf<String, String>()
    /**
     * Lets listener callbacks reach Dart; while null, before setup or after onDestroy, the safe
     * calls drop events silently.
     */
    private var adiveryChannel: MethodChannel? = null

    /**
     * An empty id or an id already in the set returns early, so no listener is registered twice.
     */
    private fun ensurePlacementListener(placementId: String) {
        if (placementId.isEmpty() || !registeredPlacements.add(placementId)) return
        Adivery.addPlacementListener(
            placementId,
            object : AdiveryListener {
                // A successful load discards the previous log, so getLastLog returns null until
                // the SDK logs again.
                override fun onRewardedAdLoaded(placementId: String) {
					lastPlacementLogs.remove(placementId)
                    // Posted to the UI thread because MethodChannel calls must run on the platform
                    // thread.
                    runOnUiThread {
                        adiveryChannel?.invokeMethod("onRewardedAdLoaded", mapOf("placement_id" to placementId))
                    }
                }

                override fun onRewardedAdShown(placementId: String) {
                    runOnUiThread {
                        adiveryChannel?.invokeMethod("onRewardedAdShown", mapOf("placement_id" to placementId))
                    }
                }

                override fun onRewardedAdClicked(placementId: String) {
                    runOnUiThread {
                        adiveryChannel?.invokeMethod("onRewardedAdClicked", mapOf("placement_id" to placementId))
                    }
                }

                // isRewarded is forwarded with the placement id so Dart can tell a completed view
                // from an early close.
                override fun onRewardedAdClosed(placementId: String, isRewarded: Boolean) {
                    runOnUiThread {
                        adiveryChannel?.invokeMethod(
                            "onRewardedAdClosed",
                            mapOf("placement_id" to placementId, "is_rewarded" to isRewarded),
                        )
                    }
                }

				// Stored before forwarding so getLastLog can still return it if Dart was not
				// listening when it arrived.
				override fun log(placementId: String, log: String) {
					lastPlacementLogs[placementId] = log
                    runOnUiThread {
						adiveryChannel?.invokeMethod("onLog", mapOf("placement_id" to placementId, "message" to log))
                    }
                }
            },
        )
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        btManager = BluetoothMultiplayerManager(this)
        // This local shadows the field, which is assigned only after the handler is installed.
        val adiveryChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "ir.caltaren.kahroba/adivery",
        )
        adiveryChannel.setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "configure" -> {
                        // A missing app_id falls back to DEFAULT_APP_ID, but an explicit blank one
                        // trims to empty, skips configuration and still answers true.
                        val appId = call.argument<String>("app_id")?.trim()
                            ?: DEFAULT_APP_ID
                        // Once the flag on KahrobaApplication is set, later configure calls skip
                        // SDK setup and still return true.
                        if (appId.isNotEmpty() && !KahrobaApplication.isAdiveryConfigured) {
                            Adivery.setLoggingEnabled(true)
                            Adivery.configure(application, appId)
                            KahrobaApplication.isAdiveryConfigured = true
                        }
                        result.success(true)
                    }
                    "isLoaded" -> {
                        val placement = call.argument<String>("placement_id")?.trim().orEmpty()
                        result.success(placement.isNotEmpty() && Adivery.isLoaded(placement))
                    }
                    "probeNetwork" -> {
                        // The probe does blocking network I/O and reads logcat, so it runs on a
                        // new thread; the reply is posted back to the UI thread.
                        Thread {
                            val msg = probeAdiveryConnectivity()
                            runOnUiThread { result.success(msg) }
                        }.start()
                    }
                    "getLastLog" -> {
                        val placement = call.argument<String>("placement_id")?.trim().orEmpty()
						// Returns null when nothing is stored, including for an empty or missing
						// placement id.
						result.success(lastPlacementLogs[placement])
                    }
                    "prepareRewardedAd" -> {
                        val placement = call.argument<String>("placement_id")?.trim().orEmpty()
						val forcePrepare = call.argument<Boolean>("force") ?: false
                        if (placement.isEmpty()) {
                            result.error("INVALID_PLACEMENT", "placement_id is required", null)
                        } else {
                            // The listener is registered before preparing so the load callback has
                            // somewhere to go.
                            ensurePlacementListener(placement)
							// Example with force false: the first call for an unloaded placement
							// adds it and prepares; a second call finds it in the set and only
							// answers true. An already loaded placement short-circuits before add,
							// so it is not recorded. force true skips both checks and leaves the
							// set unchanged.
							if (forcePrepare || (!Adivery.isLoaded(placement) && preparedPlacements.add(placement))) {
                                lastPlacementLogs.remove(placement)
                                Adivery.prepareRewardedAd(this, placement)
                            }
                            result.success(true)
                        }
                    }
                    "showAd" -> {
                        val placement = call.argument<String>("placement_id")?.trim().orEmpty()
                        if (placement.isNotEmpty() && Adivery.isLoaded(placement)) {
                            // Ensured again for placements never prepared through this handler; it
                            // returns immediately for known ones.
                            ensurePlacementListener(placement)
                            Adivery.showAd(placement)
                            result.success(true)
                        } else {
                            // An unloaded or empty placement answers false rather than an error.
                            result.success(false)
                        }
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // Only exceptions thrown synchronously inside this handler land here; the probe
                // thread is outside this try.
                result.error("ADIVERY_ERROR", e.localizedMessage ?: "Adivery SDK error", null)
            }
        }
        this.adiveryChannel = adiveryChannel
        // The default rewarded placement is registered and prepared at engine setup and marked
        // prepared, so a later non-forced prepare from Dart does not repeat the request.
        ensurePlacementListener(REWARDED_PLACEMENT_ID)
		if (preparedPlacements.add(REWARDED_PLACEMENT_ID)) {
			Adivery.prepareRewardedAd(this, REWARDED_PLACEMENT_ID)
		}

        // Utils channel for opening external http(s) URLs.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "ir.caltaren.kahroba/utils",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "openUrl" -> {
                    // Prefixes are compared case-sensitively; other schemes, and an empty or
                    // missing url, answer false without starting anything.
                    val url = call.argument<String>("url") ?: ""
                    try {
                        if (url.startsWith("http://") || url.startsWith("https://")) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(intent)
                            result.success(true)
                        } else {
                            result.success(false)
                        }
                    } catch (_: Exception) {
                        // Failures from startActivity, such as no app able to handle the link, are
                        // reported as false instead of an error.
                        result.success(false)
                    }
                }
                else -> result.notImplemented()
            }
        }

        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "ir.caltaren.kahroba/bluetooth_events",
        ).setStreamHandler(
            object : EventChannel.StreamHandler {
                // Bluetooth events reach Dart only while a listener is attached; the sink is set
                // on listen and cleared on cancel.
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    btManager.setEventSink(events)
                }

                override fun onCancel(arguments: Any?) {
                    btManager.setEventSink(null)
                }
            },
        )

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "ir.caltaren.kahroba/bluetooth",
        ).setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "isSupported" -> result.success(btManager.isSupported)
                    "hasPermissions" -> result.success(btManager.hasPermissions())
                    "requestPermissions" -> btManager.requestPermissions { granted ->
                        result.success(granted)
                    }
                    "isEnabled" -> result.success(btManager.isEnabled)
                    "requestEnable" -> {
                        btManager.requestEnableBluetooth()
                        result.success(true)
                    }
                    "requestDiscoverable" -> {
                        // A missing value defaults to 300 seconds.
                        val seconds = call.argument<Int>("seconds") ?: 300
                        btManager.requestDiscoverable(seconds)
                        result.success(true)
                    }
                    "getLocalDeviceName" -> result.success(btManager.getLocalDeviceName())
                    "getPairedDevices" -> result.success(btManager.getPairedDevices())
                    "startHost" -> {
                        // The maxClients argument feeds startHost, defaulting to 3.
                        val maxPlayers = call.argument<Int>("maxClients") ?: 3
                        btManager.startHost(maxPlayers)
                        result.success(true)
                    }
                    "connectToHost" -> {
                        // Missing strings become empty and are still passed on; the call answers
                        // true unless the manager throws.
                        val address = call.argument<String>("address") ?: ""
                        btManager.connectToHost(address)
                        result.success(true)
                    }
                    "startDiscovery" -> result.success(btManager.startDiscovery())
                    "stopDiscovery" -> {
                        btManager.stopDiscovery()
                        result.success(true)
                    }
                    "sendToHost" -> {
                        val data = call.argument<String>("data") ?: ""
                        btManager.sendToHost(data)
                        result.success(true)
                    }
                    "broadcast" -> {
                        val data = call.argument<String>("data") ?: ""
                        btManager.broadcast(data)
                        result.success(true)
                    }
                    "sendToPeer" -> {
                        val peerId = call.argument<String>("peerId") ?: ""
                        val data = call.argument<String>("data") ?: ""
                        btManager.sendToPeer(peerId, data)
                        result.success(true)
                    }
                    "stopAll" -> {
                        btManager.stopAll()
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // Manager exceptions become BT_ERROR, with a fixed fallback message when the
                // exception carries none.
                result.error(
                    "BT_ERROR",
                    e.localizedMessage ?: "خطای بلوتوث",
                    null,
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded only once the manager exists; otherwise only the superclass sees the result.
        if (::btManager.isInitialized) {
            btManager.onRequestPermissionsResult(requestCode, grantResults)
        }
    }

    override fun onDestroy() {
        // Every registered placement listener is removed from the SDK before the channel handler
        // is detached.
        registeredPlacements.forEach { Adivery.removePlacementListener(it) }
        registeredPlacements.clear()
		preparedPlacements.clear()
        adiveryChannel?.setMethodCallHandler(null)
        adiveryChannel = null
        if (::btManager.isInitialized) btManager.dispose()
        super.onDestroy()
    }

    /**
     * Sends HEAD requests to two Adivery hosts and returns a comma-separated summary such as
     * fetch:HTTP200, cdn:DNS_BLOCKED, followed by sdk: and a recent log line when one exists. Each
     * target gets up to 4 s to connect and 4 s to read.
     */
    private fun probeAdiveryConnectivity(): String {
        val targets = listOf(
            "fetch" to "https://fetch.adivery.ir/api/v1/installation",
            "cdn" to "https://cdn.adivery.ir/",
        )
        val parts = mutableListOf<String>()
        for ((name, urlStr) in targets) {
            var conn: HttpURLConnection? = null
            val part = try {
                conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.requestMethod = "HEAD"
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                conn.instanceFollowRedirects = true
                // Reading responseCode performs the request, so network failures surface here and
                // are classified by the catch clauses in order, with unlisted exceptions reported
                // by class name.
                "$name:HTTP${conn.responseCode}"
            } catch (_: UnknownHostException) {
                "$name:DNS_BLOCKED"
            } catch (_: SSLException) {
                "$name:SSL_ERR"
            } catch (_: SocketTimeoutException) {
                "$name:TIMEOUT"
            } catch (e: Exception) {
                "$name:${e.javaClass.simpleName}"
            } finally {
                // Runs on success and failure alike; conn stays null if parsing or opening the URL
                // failed.
                conn?.disconnect()
            }
            parts.add(part)
        }
        // Append the most recent Adivery warning/error from logcat, if any.
        val sdk = readRecentAdiveryLogcatError()
        if (sdk.isNotEmpty()) parts.add("sdk:$sdk")
        return parts.joinToString(", ")
    }

    private fun readRecentAdiveryLogcatError(): String {
        return try {
            // Dumps the last 50 log lines in raw format, keeping Adivery warnings and above and
            // silencing other tags; stderr is merged so logcat's own errors land in the text.
            val process = ProcessBuilder(
                "logcat", "-d", "-v", "raw", "-t", "50", "Adivery:W", "*:S",
            ).redirectErrorStream(true).start()
            val text = process.inputStream.bufferedReader().use { it.readText() }
            // Output is fully read first, so this wait only bounds process exit at 1.5 s and its
            // result is ignored.
            process.waitFor(1500, TimeUnit.MILLISECONDS)
            // Blank lines and lines starting with --- (logcat buffer separators) are dropped.
            val lines = text.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("---") }
                .toList()
            // Prefers the last line containing one of the listed keywords, matched
            // case-insensitively; otherwise the last line is used, and empty output gives an empty
            // string, which the caller omits.
            val interesting = lines.lastOrNull {
                it.contains("Exception", true) ||
                    it.contains("Error", true) ||
                    it.contains("Failed", true) ||
                    it.contains("answered", true) ||
                    it.contains("cap", true)
            } ?: lines.lastOrNull() ?: ""
            // Collapse whitespace and shorten for transport over MethodChannel.
            interesting.replace(Regex("\\s+"), " ").take(95)
        } catch (_: Exception) {
            ""
        }
    }

    companion object {
        /**
         * Used when configure receives no app_id.
         */
        private const val DEFAULT_APP_ID = "YOUR_ADIVERY_APP_ID"
        /**
         * Placement registered and prepared automatically in configureFlutterEngine.
         */
        private const val REWARDED_PLACEMENT_ID = "YOUR_ADIVERY_PLACEMENT_ID"
    }
}
