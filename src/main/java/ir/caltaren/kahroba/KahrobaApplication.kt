/*
 * Configures the Adivery ad SDK when the application process starts, and records in a shared flag
 * that this setup has run.
 */
package ir.caltaren.kahroba

import android.app.Application
import com.adivery.sdk.Adivery

class KahrobaApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        Adivery.setLoggingEnabled(true)
        Adivery.configure(this, ADIVERY_APP_ID)
        isAdiveryConfigured = true
    }

    companion object {
        const val ADIVERY_APP_ID = "YOUR_ADIVERY_APP_ID"
        const val ADIVERY_REWARDED_PLACEMENT_ID = "YOUR_ADIVERY_REWARDED_PLACEMENT_ID"

        /**
         * Volatile so that reads from any thread see the true value written in onCreate.
         */
        @Volatile
        var isAdiveryConfigured: Boolean = false
    }
}
