package com.valsara.healthcard

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** Test helpers: run the main looper until a condition holds, and save what a screen shows. */
object Screens {
    /** Lets background coroutines finish and runs what they post, until [get] gives a value. */
    fun <T> waitFor(get: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    /** Advances the main looper's clock, running what falls due. */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun dialog(): Dialog = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }

    fun save(activity: Activity, name: String) = save(activity.window.decorView, name)

    fun save(dialog: Dialog, name: String) = save(dialog.window!!.decorView, name)

    /** Draws the view as the screen shows it into target/screens/[name].png. */
    fun save(view: View, name: String): File {
        if (view.width == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile!!.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

/**
 * Robolectric gives each test a new application but keeps static state, so the shared stores and
 * managers are dropped before each test and built again for the new application.
 */
fun resetSingletons() {
    val holders = listOf(
        app.cache.store.HealthCardDatabase.companion, app.cache.store.UserDao.Companion,
        app.cache.store.TopicDao.Companion, app.cache.store.ParamStore.factory, app.cache.store.DataStore.factory,
        com.valsara.healthcard.application.AppStats.Companion, app.billing.BillingManager.Companion,
        app.ads2.FreeAdManager.Companion)
    for (holder in holders) {
        var type: Class<*> = holder.javaClass
        while (type.getDeclaredFields().none { it.name == "instance" }) type = type.superclass
        type.getDeclaredField("instance").apply { isAccessible = true }.set(holder, null)
    }
    // Lifecycle's shared view-model factory keeps the application it was first given.
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
    com.google.ads.consent.ConsentInformation.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
        .consentStatus = com.google.ads.consent.ConsentStatus.UNKNOWN
}
