/*
 * Tests that feed the dialog's WebView client the pages a sign-in leaves behind. They check the
 * outcome in the preferences, the downloaded issue files, the fragments left in the manager and
 * the toasts shown. Each test starts the app as the launcher does. The OpenID test polls the main
 * looper while the token is saved in the background.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.ProgressDialog
import android.view.View
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.whitelabelapplication.AlvaVexLoginDialogInterface.Companion.ALVAVEX_LOGIN_DIALOG
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** What the dialog does with the results that the sign-in pages leave. */
@RunWith(RobolectricTestRunner::class)
class SignInResultsTest {
    /**
     * Starts a fresh app holding one downloaded issue under files/issues, then opens an exit page
     * with the given session token. It asserts that the dialog closed and that exit_login was
     * reset, and returns the issue folder together with the revoke_issues value left behind.
     */
    private fun exitLogin(sessionToken: String): Pair<File, Boolean> {
        val dialog = startApp()
        val fragmentManager = dialog.parentFragmentManager
        val loginPreferences = LoginPreferences(dialog.activity)
        val issue = File(dialog.requireContext().filesDir, "issues/issue-1")
        issue.mkdirs()
        File(issue, "page-1").writeText("page")

        // All three results arrive in one URL, so the client saves them during the override call,
        // before the page-finish callback lets the dialog react.
        dialog.openPage("http://localhost/login/done?session_token=$sessionToken&exit_login=true&revoke_issues=true")
        idle()

        assertNull(fragmentManager.findFragmentByTag(ALVAVEX_LOGIN_DIALOG))
        assertFalse(loginPreferences.exitLogin)
        return Pair(issue, loginPreferences.revokeIssues)
    }

    @Test
    fun exitLoginClosesDialogAndDeletesIssuesOnlyWithoutSessionToken() {
        // An empty session_token is saved as an empty string, which is expected to count as signed
        // out: the issue is deleted and revoke_issues is cleared.
        val (signedOutIssue, signedOutRevoke) = exitLogin("")
        assertFalse(signedOutIssue.exists())
        assertFalse(signedOutRevoke)

        // With a session token the issue is expected to survive, even though revoke_issues was
        // sent as well.
        assertTrue(exitLogin("session-1").first.exists())
    }

    @Test
    fun openIdCallbackSavesTokenThenClosesBothDialogs() {
        val dialog = startApp()
        val fragmentManager = dialog.parentFragmentManager
        val loginPreferences = LoginPreferences(dialog.activity)

        dialog.signIn("access-1")
        // Runs the pending show of the progress dialog so it can be found by its tag.
        fragmentManager.executePendingTransactions()

        val progressDialog = fragmentManager.findFragmentByTag("AlvaVexProgressDialog") as DialogFragment
        assertEquals("Signed in. Just a moment…", shadowOf(progressDialog.dialog as ProgressDialog).message)
        // The save runs in the background; once both dialogs have left the manager, the
        // preferences below are expected to be written.
        waitUntil { fragmentManager.fragments.isEmpty() }
        assertEquals("access-1", loginPreferences.sessionToken)
        assertEquals("http://localhost/oauth/logout", loginPreferences.openIdOAuthLogOutUrl)
        // The pending OAuth exit flag is expected to be back to false once the token has been
        // copied.
        assertFalse(loginPreferences.oauthExitLogin)
    }

    @Test
    fun stateMismatchShowsOneRevokeErrorToast() {
        val dialog = startApp()

        // The dialog never sent this state, so the comparison fails and the client saves the
        // state-fail flag instead of the token.
        dialog.openPage("http://localhost/oauth/callback?state=forged&access_token=access-1")
        // A second page finish is expected not to repeat the error, so exactly one toast is
        // counted.
        dialog.client.onPageFinished(dialog.webView, "http://localhost/oauth/callback")

        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Sign-in could not be verified. Please try again.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun progressBarHidesOnlyWhenPageFinishesRightAfterStarting() {
        val dialog = startApp()
        val progressBar = dialog.requireView().requireViewById<View>(R.id.login_dialog_loading_progress)
        val url = "http://localhost/login/initial_page"

        // The bar is expected to hide only when the page that started is the one that finishes
        // next. A different URL finishing in between, or about:blank, leaves the bar shown.
        dialog.client.onPageStarted(dialog.webView, url, null)
        dialog.openPage("http://localhost/login/next")
        assertEquals(View.VISIBLE, progressBar.visibility)
        dialog.client.onPageStarted(dialog.webView, "about:blank", null)
        dialog.client.onPageFinished(dialog.webView, "about:blank")
        assertEquals(View.VISIBLE, progressBar.visibility)
        dialog.client.onPageStarted(dialog.webView, url, null)
        dialog.client.onPageFinished(dialog.webView, url)
        assertEquals(View.GONE, progressBar.visibility)
    }
}
