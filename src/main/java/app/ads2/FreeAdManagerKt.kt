/*
 * Gives Java callers getFreeAdManager, which fetches the singleton from the application context
 * with testing disabled.
 */
@file:JvmName("FreeAdManagerKt")

package app.ads2

import android.app.Application
import android.content.Context

@JvmName("getFreeAdManager")
fun freeAdManager(context: Context): FreeAdManager {
    return FreeAdManager.getInstance(context.applicationContext as Application, false)
}
