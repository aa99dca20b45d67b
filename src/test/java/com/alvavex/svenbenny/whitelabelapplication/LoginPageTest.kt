/*
 * Robolectric tests that show the login dialog with a caller's arguments in a bare
 * FragmentActivity. They check the URL its WebView loaded, the skip link and the welcome screen it
 * opens, and how the WebView and chrome clients react to a load error and to a custom view.
 * Results are read from Robolectric shadows of the WebView, the alerts and the started intents
 * rather than from a real screen.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.whitelabelapplication.AlvaVexLoginDialogInterface.Companion.ALVAVEX_LOGIN_DIALOG
import com.alvavex.svenbenny.whitelabelapplication.AlvaVexLoginDialogInterface.Companion.ALVAVEX_LOGIN_URL
import com.alvavex.svenbenny.whitelabelapplication.AlvaVexLoginDialogInterface.Companion.ALVAVEX_LOGIN_URL_SHOW_WELCOME_SCREEN
import com.alvavex.svenbenny.whitelabelapplication.AlvaVexLoginDialogInterface.Companion.ALVAVEX_LOGIN_URL_TYPE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** A caller's URL, the skip link and welcome screen, a load error, a custom view. */
@RunWith(RobolectricTestRunner::class)
class LoginPageTest {
    /**
     * URL type 1 plus a URL is expected to make the dialog load that caller's URL instead of the
     * initial page.
     */
    private fun callersUrl(url: String) = Bundle().apply {
        putInt(ALVAVEX_LOGIN_URL_TYPE, 1)
        putString(ALVAVEX_LOGIN_URL, url)
    }

    /**
     * The welcome screen is looked up by its tag in the login dialog's own fragment manager; the
     * result is null when it is not shown or was already dismissed.
     */
    private fun welcomeScreen(dialog: DialogFragment) = dialog.parentFragmentManager
        .findFragmentByTag("alvavex_login_welcome_screen") as DialogFragment?

    private fun click(welcomeScreen: DialogFragment, button: Int) {
        (welcomeScreen.dialog as AlertDialog).getButton(button).performClick()
        // A dismiss through a button only posts the fragment removal, so the main looper must idle
        // before the manager is checked.
        idle()
    }

    @Test
    fun callersUrlGetsOpenIdParametersAndSkipLink() {
        // The caller's own query parameter edition=7 must survive alongside the OpenID parameters
        // appended after it.
        val dialog = showLoginDialog(callersUrl("http://localhost/shop/login?edition=7"))

        val url = Uri.parse(dialog.loadedUrl)
        assertEquals("/shop/login", url.path)
        assertEquals("7", url.getQueryParameter("edition"))
        assertOpenIdParameters(dialog)
        // A caller's URL is expected to show the skip link, while the launcher's initial page
        // hides it.
        assertEquals(View.VISIBLE, dialog.requireView().requireViewById<View>(R.id.skip_layout).visibility)
    }

    @Test
    fun callersLogoutUrlGetsNoStateOrNonce() {
        // A logout URL is expected to load unchanged, with no client_id, state or nonce appended.
        val dialog = showLoginDialog(callersUrl("http://localhost/oauth/logout"))

        assertEquals("http://localhost/oauth/logout", dialog.loadedUrl)
    }

    @Test
    fun skipLinkShowsWelcomeScreenWhoseSkipClosesLoginDialog() {
        val dialog = showLoginDialog(callersUrl("http://localhost/shop/login"))
        // Taken before the clicks, because parentFragmentManager throws once the dialog has been
        // removed.
        val fragmentManager = dialog.parentFragmentManager

        dialog.requireView().requireViewById<View>(R.id.skip).performClick()
        // Idling lets the welcome screen's show transaction run before the screen is looked up.
        idle()
        click(welcomeScreen(dialog)!!, DialogInterface.BUTTON_NEGATIVE)

        assertNull(fragmentManager.findFragmentByTag("alvavex_login_welcome_screen"))
        assertNull(fragmentManager.findFragmentByTag(ALVAVEX_LOGIN_DIALOG))
    }

    @Test
    fun welcomeScreenShownOnCreateSignInClosesOnlyItself() {
        // These arguments carry no URL; the welcome-screen flag alone is expected to open the
        // screen while the dialog is created.
        val dialog = showLoginDialog(Bundle().apply { putBoolean(ALVAVEX_LOGIN_URL_SHOW_WELCOME_SCREEN, true) })

        click(welcomeScreen(dialog)!!, DialogInterface.BUTTON_POSITIVE)

        assertNull(welcomeScreen(dialog))
        // Sign in has a null listener, so the login dialog must still be in the manager.
        assertNotNull(dialog.parentFragmentManager.findFragmentByTag(ALVAVEX_LOGIN_DIALOG))
    }

    @Test
    fun loadErrorShowsBlankPageBehindAlertThatReloadsLoginUrl() {
        val dialog = showLoginDialog(callersUrl("http://localhost/shop/login"))
        val loginUrl = dialog.loadedUrl

        // The deprecated four-argument onReceivedError overload is the one the client is expected
        // to handle.
        @Suppress("DEPRECATION")
        dialog.client.onReceivedError(dialog.webView, -2, "offline", "http://localhost/shop/failed")

        // The failed page is expected to be replaced by about:blank, so no error page shows behind
        // the alert.
        assertEquals("about:blank", dialog.loadedUrl)
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("No connection", shadowOf(alert).title)
        // The alert cannot be dismissed by back or by an outside tap, and its positive button is
        // expected to reload the login URL that was recorded before the error.
        assertFalse(shadowOf(alert).isCancelable)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(loginUrl, dialog.loadedUrl)
    }

    @Test
    fun customViewOpensLoginUrlInExternalViewer() {
        val dialog = showLoginDialog(callersUrl("http://localhost/shop/login"))

        // The custom-view callback does nothing here. The test only checks that showing a custom
        // view starts an ACTION_VIEW intent for the URL the WebView last loaded.
        shadowOf(dialog.webView).webChromeClient.onShowCustomView(
            View(dialog.activity), object : WebChromeClient.CustomViewCallback {
                override fun onCustomViewHidden() {}
            })

        val intent = shadowOf(dialog.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(dialog.loadedUrl, intent.dataString)
    }
}
