/*
 * Checks the hand-over from splash to people list: after the consent answer the splash waits more
 * than 900 ms before starting UserActivity, then finishes. The list built from that intent then
 * shows its empty view.
 */
package com.valsara.healthcard

import android.view.View
import android.widget.Button
import com.valsara.healthcard.activity.SplashActivity
import com.valsara.healthcard.activity.user.UserActivity
import com.valsara.healthcard.application.AppApplication
import org.junit.Assert.assertEquals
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

/**
 * The start as the platform runs it: the launcher activity with the real AppApplication, the
 * consent dialog answered, then the people list. Saves each screen under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Before @After
    fun reset() = resetSingletons()

    @Test
    fun startAsksConsentThenShowsPeople() {
        assertTrue(RuntimeEnvironment.getApplication() is AppApplication)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Screens.save(splash, "1-splash")

        val consent = Screens.dialog()
        Screens.save(consent, "2-consent")
        consent.findViewById<Button>(R.id.personalized).performClick()
        // peekNextStartedActivity looks without removing, so the intent is still there for the
        // wait below.
        Screens.idleFor(900)
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())

        val next = Screens.waitFor { Screens.idleFor(50); shadowOf(splash).nextStartedActivity }
        assertEquals(UserActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        // Built from the very intent the splash sent, so its extras reach the list as in a real
        // start.
        val people = Robolectric.buildActivity(UserActivity::class.java, next).setup().get()
        // With nobody stored, the list ends up showing its empty view; the wait polls until it
        // does.
        Screens.waitFor { people.findViewById<View>(R.id.emptyList).takeIf { it.visibility == View.VISIBLE } }
        Screens.save(people, "3-people")
    }
}
