/*
 * Stand-in for the Adivery ad SDK (not served by any reachable registry; an ad service is not
 * rebuilt). There is no ad network behind it: a prepared placement is loaded at once and showing it
 * ends rewarded. Each call it handles logs one line to the placement's listener before it reports,
 * and every callback comes on the main thread.
 */
package com.adivery.sdk

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

object Adivery {
    private var logging = false
    private var configured = false
    private val loaded = mutableSetOf<String>()
    private val listeners = mutableMapOf<String, AdiveryListener>()

    fun setLoggingEnabled(enabled: Boolean) {
        logging = enabled
    }

    fun configure(application: Application, appId: String) {
        configured = true
        if (logging) Log.i("Adivery", "configured with app id $appId")
    }

    fun addPlacementListener(placementId: String, listener: AdiveryListener) {
        listeners[placementId] = listener
    }

    fun removePlacementListener(placementId: String) {
        listeners.remove(placementId)
    }

    fun isLoaded(placementId: String): Boolean = placementId in loaded

    fun prepareRewardedAd(context: Context, placementId: String) {
        if (!configured) return report(placementId, "not configured: call configure first")
        report(placementId, "rewarded ad requested") { it.onRewardedAdLoaded(placementId) }
        loaded.add(placementId)
    }

    fun showAd(placementId: String) {
        if (!loaded.remove(placementId)) return report(placementId, "no ad loaded")
        report(placementId, "showing rewarded ad") {
            it.onRewardedAdShown(placementId)
            it.onRewardedAdClosed(placementId, true)
        }
    }

    /** Logs [message] to the placement's listener on the main thread, then hands it [then]. */
    private fun report(placementId: String, message: String, then: (AdiveryListener) -> Unit = {}) {
        if (logging) Log.i("Adivery", "$placementId: $message")
        Handler(Looper.getMainLooper()).post {
            listeners[placementId]?.let {
                it.log(placementId, message)
                then(it)
            }
        }
    }
}
