/*
 * Drives the launcher and the people list under Robolectric to check the app shell: where the
 * consent answer is kept, the drawer's share, about and rate items, the rating prompt on back, and
 * the ad and billing state of a user who has bought nothing. Results are read through Robolectric
 * shadows, such as started intents and the latest dialog, and the main looper is advanced with
 * Screens helpers between steps. Singletons are reset around every test, so the consent answer or
 * stats one test writes never reach the next.
 */
package com.valsara.healthcard

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.ads2.AdApplication
import app.ads2.FreeAdManager
import app.ads2.freeAdManager
import app.billing.BillingManager
import app.billing.BillingType
import com.android.billingclient.api.SkuDetails
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView
import com.norrifen.ads.add.ConsentStore
import com.valsara.healthcard.activity.SplashActivity
import com.valsara.healthcard.activity.user.UserActivity
import com.valsara.healthcard.application.ApplicationStatsKt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The app shell as a user runs it: consent, the drawer and menu items, the rating prompt, ads and billing. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellTest {
    /**
     * A getter, so every use asks Robolectric for the current test's application instead of
     * holding one from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Annotated for both phases, so a test neither starts with nor leaves behind shared singleton
     * state.
     */
    @Before @After
    fun reset() = resetSingletons()

    /**
     * Each call builds a new UserActivity and takes it through its lifecycle to resumed.
     */
    private fun people() = Robolectric.buildActivity(UserActivity::class.java).setup().get()

    /**
     * Writes the "stats" preferences as if the app first ran firstRunDays ago and last asked for a
     * rating lastAskDays ago. A day is 86,400,000 ms, so stats(10, 40) stores now minus
     * 864,000,000 and now minus 3,456,000,000. clear() drops every other key first, and commit()
     * writes synchronously, so the activity built next reads these values.
     */
    private fun stats(firstRunDays: Long, lastAskDays: Long) {
        val now = System.currentTimeMillis()
        app.getSharedPreferences("stats", Context.MODE_PRIVATE).edit().clear()
            .putLong("firstRun", now - firstRunDays * 86400000L).putLong("lastAsk", now - lastAskDays * 86400000L).commit()
    }

    @Test
    fun consentIsStoredAndNotAskedAgain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val consent = Screens.dialog()
        consent.findViewById<Button>(R.id.nonPersonalized).performClick()
        assertFalse(consent.isShowing)
        // The answer is checked in two places: the app's ConsentStore by enum name, and the
        // consent SDK's status.
        assertEquals(ConsentStatus.NON_PERSONALIZED.name, ConsentStore.getStoredConsent(app))
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
        // The splash does not hand over at once; each try advances the looper 100 ms until a
        // started intent appears.
        val next = Screens.waitFor { Screens.idleFor(100); shadowOf(splash).nextStartedActivity }
        assertEquals(UserActivity::class.java.name, next.component!!.className)

        // A later start: the consent SDK forgets (UNKNOWN), the stored answer is kept and nothing is asked.
        resetSingletons()
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Screens.idleFor(500)
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing ?: false)
        assertEquals(ConsentStatus.NON_PERSONALIZED.name, ConsentStore.getStoredConsent(app))
        // With the answer kept, back on the splash goes straight to the people list and finishes
        // the splash.
        again.onBackPressed()
        assertEquals(UserActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)

        // Back on the splash within its second: the people list still opens once.
        val resumed = Robolectric.buildActivity(SplashActivity::class.java).setup().pause().resume().get()
        Screens.idleFor(2000)
        assertEquals(UserActivity::class.java.name, shadowOf(resumed).nextStartedActivity.component!!.className)
        // nextStartedActivity removes each intent it returns, so null here shows the pause and
        // resume did not queue a second start.
        assertNull(shadowOf(resumed).nextStartedActivity)
    }

    @Test
    fun drawerSharesRatesAndShowsAbout() {
        val people = people()
        val drawer = people.findViewById<DrawerLayout>(R.id.drawer_layout)
        val nav = people.findViewById<NavigationView>(R.id.nav_view)
        val menu = people.findViewById<Toolbar>(R.id.toolbar).menu
        // The hidden key is not decoded: ads, "remove ads" and the privacy item stay hidden.
        Screens.waitFor { (!freeAdManager(app).shouldShowAds()).takeIf { it } }
        drawer.openDrawer(GravityCompat.START)
        Screens.idleFor(500)
        assertEquals(View.GONE, people.findViewById<TextView>(R.id.remove_ad).visibility)
        assertFalse(nav.menu.findItem(R.id.nav_gdpr).isVisible)
        assertFalse(menu.findItem(R.id.action_ads).isVisible)
        Screens.save(people, "shell-drawer")

        // Drawer items are fired through the menu directly, and each result is read from the
        // intent the activity then started.
        nav.menu.performIdentifierAction(R.id.nav_share, 0)
        val share = shadowOf(people).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(people.getString(R.string.thisAppRocks), share.getStringExtra(Intent.EXTRA_TEXT))

        nav.menu.performIdentifierAction(R.id.nav_about, 0)
        val about = Screens.dialog() as AlertDialog
        Screens.save(about, "shell-about")
        assertEquals("Version 1.0", about.findViewById<TextView>(android.R.id.message)!!.text.toString())
        about.dismiss()

        // Before any rating the toolbar offers a rate action, and it must be gone once the store
        // page has been opened.
        assertTrue(menu.findItem(R.id.action_rate).isVisible)
        nav.menu.performIdentifierAction(R.id.nav_rate, 0)
        val store = shadowOf(people).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store link carries the package id as its query, so it points at this app.
        assertTrue(store.dataString!!.endsWith("?id=com.valsara.healthcard"))
        assertTrue(ApplicationStatsKt.getApplicationStats(people).isRated)
        // The rate action is checked only after 100 ms of looper time, which leaves room for
        // posted menu updates.
        Screens.idleFor(100)
        assertFalse(menu.findItem(R.id.action_rate).isVisible)
    }

    @Test
    fun backOnPeopleAsksForRatingOnlyWhenDue() {
        // A list with no stats written is not due for a rating: back just finishes it and no
        // dialog appears.
        val fresh = people()
        fresh.onBackPressed()
        assertTrue(fresh.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())

        val stats = ApplicationStatsKt.getApplicationStats(app)
        // Each pair is a dialog button and a check of what it leaves behind: neutral postpones
        // (not due now, still unrated), negative stores dontRate, positive marks the app rated and
        // opens the store.
        for ((button, stored) in listOf(
            AlertDialog.BUTTON_NEUTRAL to { !stats.shouldAskForRating() && stats.isNotRated },
            AlertDialog.BUTTON_NEGATIVE to { app.getSharedPreferences("stats", 0).getBoolean("dontRate", false) },
            AlertDialog.BUTTON_POSITIVE to { stats.isRated && shadowOf(app).nextStartedActivity?.action == Intent.ACTION_VIEW })) {
            // Each round rewrites the stats and builds a new list, so every button meets the same
            // due prompt.
            stats(10, 40)
            val people = people()
            people.onBackPressed()
            val ask = Screens.dialog() as AlertDialog
            // While the prompt is up, back has not finished the activity; only a button press
            // does.
            assertFalse(people.isFinishing)
            Screens.save(ask, "shell-rate")
            ask.getButton(button).performClick()
            Screens.idleFor(100)
            assertTrue(people.isFinishing)
            assertTrue("button $button", stored())
        }
    }

    @Test
    fun adsStayHiddenAndBillingAnswersUnpaid() {
        val people = people()
        assertEquals("ca-app-pub-0000000000000000", AdApplication.accountId)
        // Both waits poll: first until the ads SDK reports it is initialised, then until the ad
        // manager decides against showing ads.
        Screens.waitFor { MobileAds.isInitialized.takeIf { it } }
        val ads = freeAdManager(app)
        Screens.waitFor { (!ads.shouldShowAds()).takeIf { it } }
        val billing = BillingManager.getInstance(app)
        assertEquals(people, billing.currentActivity())
        // Both start null and are asserted right after the calls, so the test expects each answer
        // delivered before its call returns.
        var owned: Boolean? = null
        var purchased: Boolean? = null
        billing.checkOwned(BillingType.PRODUCT) { owned = it }
        billing.checkPurchased(FreeAdManager.productId, BillingType.PRODUCT) { purchased = it }
        // The store is there (billing supported) and this user has bought nothing.
        assertEquals(true, owned)
        assertEquals(false, purchased)

        // "Remove ads" from the menu offers nothing: no purchase dialog opens.
        people.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_ads, 0)
        Screens.idleFor(500)
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(ads.isPurchased())

        // Nothing is for sale: no details, and the queued alert shows on the resumed people list.
        var details: SkuDetails? = SkuDetails("", "")
        // details starts non-null, so assertNull shows that the callback ran and passed null, not
        // that it never ran.
        billing.querySkuDetails(FreeAdManager.productId, BillingType.PRODUCT, true) { details = it }
        assertNull(details)
        val alert = Screens.dialog()
        Screens.save(alert, "billing-not-found")
        // Collects the text of every TextView under v, depth first in child order; a view that is
        // neither TextView nor ViewGroup adds nothing. Searching the whole decor view finds the
        // message wherever the dialog's layout puts it.
        fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString())
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
        assertTrue(people.getString(R.string.sku_not_found) in texts(alert.window!!.decorView))
    }
}
