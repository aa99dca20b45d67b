/*
 * Each test starts the app as the launcher does. The tests cover what the dialog loads when
 * EventBus events or the static logOut flag ask for the OAuth or logout URL, how checkDialogExists
 * answers for different managers, and which orientation the activity requests while running and
 * after stopping. The test that sets the static flag clears it again in finally.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.pm.ActivityInfo
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.alvavex.svenbenny.applib.events.LoadLogOutUrlEvent
import com.alvavex.svenbenny.whitelabelapplication.events.LoadUrlAlvaVexLoginDialogEvent
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The reload and log-out events, logOut, checkDialogExists. */
@RunWith(RobolectricTestRunner::class)
class ReloadAndLogOutTest {
    /**
     * The OAuth URL is expected to keep the authorize path and carry the same OpenID parameters as
     * a caller's URL.
     */
    private fun assertOAuthUrl(dialog: AlvaVexLoginDialogInterface) {
        assertEquals("http://localhost/oauth/authorize", dialog.loadedUrl.substringBefore('?'))
        assertOpenIdParameters(dialog)
    }

    @Test
    fun reloadEventLoadsOAuthUrlWithNewState() {
        val dialog = startApp()
        val initialPage = dialog.loadedUrl

        // An event carrying false is expected to be ignored, leaving the initial page loaded.
        EventBus.getDefault().post(LoadUrlAlvaVexLoginDialogEvent(false))
        assertEquals(initialPage, dialog.loadedUrl)
        EventBus.getDefault().post(LoadUrlAlvaVexLoginDialogEvent(true))
        assertOAuthUrl(dialog)
    }

    @Test
    fun logOutLoadsOAuthUrlOneSecondAfterViewIsMade() {
        // Set before launch so the dialog finds it when its view is made.
        AlvaVexLoginDialogInterface.logOut(true)
        try {
            // Read before startApp, so viewMadeAfter + 999 lands less than one second after the
            // view is made. Idling up to there must not load the OAuth URL yet, and idling 1000 ms
            // more must load it.
            val viewMadeAfter = SystemClock.uptimeMillis()
            val dialog = startApp()
            val initialPage = dialog.loadedUrl
            val looper = shadowOf(Looper.getMainLooper())

            looper.idleFor(Duration.ofMillis(viewMadeAfter + 999 - SystemClock.uptimeMillis()))
            assertEquals(initialPage, dialog.loadedUrl)
            looper.idleFor(Duration.ofMillis(1000))
            assertOAuthUrl(dialog)
        } finally {
            // Cleared in finally so that a failed assertion cannot leave the static flag set for
            // later tests.
            AlvaVexLoginDialogInterface.logOut(false)
        }
    }

    @Test
    fun logOutEventLoadsStoredLogOutUrlOnly() {
        val dialog = startApp()
        val initialPage = dialog.loadedUrl
        val progressBar = dialog.requireView().requireViewById<View>(R.id.login_dialog_loading_progress)
        // Hidden first, so that any change back to VISIBLE can only come from the event.
        progressBar.visibility = View.GONE

        EventBus.getDefault().post(LoadLogOutUrlEvent(true))
        assertEquals(View.VISIBLE, progressBar.visibility)
        // Before any sign-in no logout URL is stored, so the event is expected to show the bar but
        // load nothing.
        assertEquals(initialPage, dialog.loadedUrl)

        val fragmentManager = dialog.parentFragmentManager
        dialog.signIn("access-1")
        // The sign-in stores the logout URL in the background and closes both dialogs. Waiting for
        // an empty manager keeps the next start from racing that save.
        waitUntil { fragmentManager.fragments.isEmpty() }
        val nextDialog = startApp()
        // The fresh dialog is expected to load the stored logout URL exactly as saved.
        EventBus.getDefault().post(LoadLogOutUrlEvent(true))
        assertEquals("http://localhost/oauth/logout", nextDialog.loadedUrl)
    }

    @Test
    fun checkDialogExistsAndOrientationLock() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()

        assertTrue(AlvaVexLoginDialogInterface.checkDialogExists(activity.supportFragmentManager))
        // A null manager is expected to give false rather than throw.
        assertFalse(AlvaVexLoginDialogInterface.checkDialogExists(null))
        val otherActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        assertFalse(AlvaVexLoginDialogInterface.checkDialogExists(otherActivity.supportFragmentManager))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // After pause and stop, the portrait lock is expected to give way to SENSOR.
        controller.pause().stop()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)

        // In a landscape configuration the lock is expected to follow it rather than stay
        // portrait.
        RuntimeEnvironment.setQualifiers("+land")
        val landscape = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, landscape.requestedOrientation)
    }
}
