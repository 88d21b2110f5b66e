/*
 * Checks rules that lie outside the health-record screens. These cover when the rating prompt is
 * due, judged from timestamps in the "stats" preferences, and checks of RSA signatures on text.
 * They also cover which Base64 input the stream decoder accepts, how queued alerts are shown on
 * the resumed activity, and the ad manager's purchased state. Most tests drive the real classes
 * against the Robolectric application. Singletons are reset around each test, so managers are
 * built again for the current application.
 */
package com.valsara.healthcard

import android.content.Context
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.alerts.AlertLifecycleCallbacks
import app.alerts.SignatureVerifier
import app.ads2.freeAdManager
import app.base64.Base64Decoder
import com.norrifen.ads.add.ConsentStore
import com.norrifen.smartalert.AlertLevel
import com.valsara.healthcard.activity.user.UserActivity
import com.valsara.healthcard.application.ApplicationStatsKt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.security.KeyPairGenerator
import java.security.Signature

/** The rules the shell rests on: rating prompts, purchase signatures, Base64, the alert queue, the ad manager. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellRulesTest {
    /**
     * A getter, so each read returns the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before @After
    fun reset() = resetSingletons()

    @Test
    fun ratingIsAskedAfter30DaysAndResetAfter180() {
        val prefs = app.getSharedPreferences("stats", Context.MODE_PRIVATE)
        val stats = ApplicationStatsKt.getApplicationStats(app)
        // Writes firstRun and lastAsk as the given number of days before now (86400000 ms is one
        // day), or removes lastAsk when null. It then asks whether the prompt is due.
        fun due(firstRunDays: Long, lastAskDays: Long?): Boolean {
            val now = System.currentTimeMillis()
            prefs.edit().putLong("firstRun", now - firstRunDays * 86400000L).apply()
            if (lastAskDays == null) prefs.edit().remove("lastAsk").apply()
            else prefs.edit().putLong("lastAsk", now - lastAskDays * 86400000L).apply()
            return stats.shouldAskForRating()
        }
        // The first run is stored once.
        stats.recordFirstRun()
        val first = prefs.getLong("firstRun", 0L)
        assertTrue(first > 0)
        // The pause makes a second timestamp differ from the first, so an overwrite would be
        // noticed.
        Thread.sleep(5)
        stats.recordFirstRun()
        assertEquals(first, prefs.getLong("firstRun", 0L))

        // As the cases below show, the prompt is not due with no lastAsk, or with a first run 6
        // days ago. It is not due 29 days after an ask and is due at 30, with a first run 10 days
        // ago.
        assertFalse(due(100, null))
        assertFalse(due(6, 40))
        assertFalse(due(10, 29))
        assertTrue(due(10, 30))
        // Recording an ask stores the current time as lastAsk, so the prompt is no longer due.
        stats.recordLastAsk()
        assertFalse(stats.shouldAskForRating())
        // Both markDontRate and rated block the prompt 100 days after the last ask.
        stats.markDontRate()
        assertFalse(due(400, 100))
        stats.setRated(true)
        assertFalse(due(400, 100))
        // After 180 days rated and never are forgotten and the prompt is due again.
        assertTrue(due(400, 181))
        // The due check at 181 days cleared the rated state and the dontRate key.
        assertTrue(stats.isNotRated)
        assertFalse(prefs.contains("dontRate"))
    }

    @Test
    fun signatureVerifierChecksRsaSignatures() {
        // A fresh 1024-bit RSA pair signs "token-1" with SHA1withRSA. The key and signature are
        // passed as Base64 without line breaks.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val signer = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update("token-1".toByteArray()) }
        val signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
        val key = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        // verify(key, text, signature) is true only when all three match. The other cases return
        // false rather than throw: a different text, a wrong signature of the right length, text
        // that is not Base64, and any empty argument.
        assertTrue(SignatureVerifier.verify(key, "token-1", signature))
        assertFalse(SignatureVerifier.verify(key, "token-2", signature))
        assertFalse(SignatureVerifier.verify(key, "token-1", Base64.encodeToString(ByteArray(128), Base64.NO_WRAP)))
        assertFalse(SignatureVerifier.verify(key, "token-1", "not base64!"))
        assertFalse(SignatureVerifier.verify("", "token-1", signature))
        assertFalse(SignatureVerifier.verify(key, "", signature))
        assertFalse(SignatureVerifier.verify(key, "token-1", ""))
    }

    @Test
    fun base64StreamDecodesAndRefusesBrokenInput() {
        // Decodes, then turns the bytes into a String with the default charset.
        fun decode(text: String) = String(Base64Decoder.instance.decodeBytes(text.toByteArray()))
        assertEquals("", decode(""))
        assertEquals("Man", decode("TWFu"))
        // One "=" pads a group down to 2 bytes, and "==" down to 1.
        assertEquals("Ma", decode("TWE="))
        assertEquals("M", decode("TQ=="))
        // CR LF and LF between complete groups are skipped.
        assertEquals("ManManMa", decode("TWFu\r\nTWFu\nTWE="))
        // Bytes above 127 come back as negative Kotlin bytes.
        assertArrayEquals(byteArrayOf(-1, -2, -3), Base64Decoder.instance.decodeBytes("//79".toByteArray()))
        // Rejected inputs include incomplete groups, characters outside the alphabet, padding
        // inside a group, a line break or data after padding, and a trailing partial group.
        for (broken in listOf("TWF", "TW!u", "T=Fu", "TQ==\n", "TQ==TWFu", "TWFuTW", "TWFu!WFu", "TWFuTWFuT")) {
            try {
                decode(broken)
                fail("accepted $broken")
            } catch (e: RuntimeException) {
                // The decoder's error reaches the caller as the cause of a RuntimeException.
                assertEquals("Bad base64 stream", e.cause!!.message)
            }
        }
    }

    @Test
    fun alertsShowOneAtATimeInOrderOnTheResumedScreen() {
        val alerts = AlertLifecycleCallbacks(app)
        // Registered so that the callbacks follow which activity is resumed.
        app.registerActivityLifecycleCallbacks(alerts)
        alerts.enqueueAlert(R.string.purchase, R.string.purchase_cancelled, AlertLevel.Warning)
        // An alert queued while no activity is resumed waits, and no dialog is shown.
        assertEquals(null, ShadowDialog.getLatestDialog())

        val people = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        assertEquals(people, alerts.currentActivity)
        alerts.enqueueAlert(R.string.error_generic, R.string.error_network, AlertLevel.Error)
        alerts.enqueueAlert(R.string.purchase, R.string.sku_not_found, AlertLevel.Warning)
        // Alerts appear in queue order, starting with the one queued before the screen existed.
        for (message in listOf(R.string.purchase_cancelled, R.string.error_network, R.string.sku_not_found)) {
            val views = Screens.dialog().window!!.decorView.tree()
            // Only one alert dialog is showing at a time.
            assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
            assertTrue(views.any { it is TextView && it.text == app.getString(message) })
            views.first { it is Button && it.text == app.getString(R.string.OK) }.performClick()
            // Pressing OK dismisses the alert, and the idle lets the next queued alert show.
            Screens.idleFor(100)
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Unregistered so the callbacks do not stay attached to this test's application.
        app.unregisterActivityLifecycleCallbacks(alerts)
    }

    /**
     * Returns the view followed by all its descendants, depth first.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    @Test
    fun adManagerStaysUnpaidUnlessTheFlagIsStored() {
        val ads = freeAdManager(app)
        // With no stored flag, this waits until the manager reports that ads should not show. It
        // then offers no purchase and reports none.
        Screens.waitFor { (!ads.shouldShowAds()).takeIf { it } }
        assertFalse(ads.canPurchase)
        assertFalse(ads.isPurchased())

        // An ad-free flag already stored skips the key and billing: bought, so no ads and no offer.
        resetSingletons()
        ConsentStore.setFreeAd(app, true)
        val paid = freeAdManager(app)
        assertTrue(paid.isPurchased())
        assertFalse(paid.shouldShowAds())
    }
}
