/*
 * Replacement for androidx.core's ActivityCompat (not served by any reachable registry): the one
 * call this project makes, done by the platform.
 */
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
