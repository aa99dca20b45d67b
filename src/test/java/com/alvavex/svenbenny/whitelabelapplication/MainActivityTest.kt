/*
 * Launches MainActivity through Robolectric with a fixed ANDROID_ID and checks the login dialog it
 * shows. The dialog is expected to be on the initial page with the brand and device added as query
 * parameters, with the loading bar visible and the skip link hidden.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.net.Uri
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: `mvn test -Dtest=MainActivityTest` launches the app as Android would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsLoginDialogOnInitialPage() {
        // Set before launch, because the dialog is expected to read it while building its first
        // URL and send it as hardware_id.
        Settings.Secure.putString(
            RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-1"
        )
        val dialog = startApp()

        assertTrue(dialog.dialog!!.isShowing)
        val url = Uri.parse(dialog.loadedUrl)
        assertEquals("http://localhost/login/initial_page", dialog.loadedUrl.substringBefore('?'))
        assertEquals("whitelabel", url.getQueryParameter("brand_id"))
        assertEquals("device-1", url.getQueryParameter("hardware_id"))
        val view = dialog.requireView()
        assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.login_dialog_loading_progress).visibility)
        assertEquals(View.GONE, view.requireViewById<View>(R.id.skip_layout).visibility)
    }
}
