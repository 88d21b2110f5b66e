package app.ads2

import android.app.Application
import android.content.Context

/**
 * testing is always false here, so this path never selects the test product id.
 */
fun Context.freeAdManager(): FreeAdManager {
    return FreeAdManager.getInstance(this.applicationContext as Application, false)
}
