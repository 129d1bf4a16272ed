/*
 * Replacement for androidx.core's ContextCompat (not served by any reachable registry): the one
 * call this project makes, done by the platform.
 */
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
