package com.alvavex.svenbenny.whitelabelapplication

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.whitelabelapplication.AlvaVexLoginDialogInterface.Companion.ALVAVEX_LOGIN_DIALOG
import com.alvavex.svenbenny.whitelabelapplication.events.LoadUrlAlvaVexLoginDialogEvent
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Runs what is queued on the main looper now; delayed posts not yet due stay queued.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts the app as the launcher does and returns its login dialog. */
fun startApp(): AlvaVexLoginDialogInterface =
    Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .supportFragmentManager.findFragmentByTag(ALVAVEX_LOGIN_DIALOG) as AlvaVexLoginDialogInterface

/** Shows the dialog as a caller does: its arguments, in a FragmentActivity. */
fun showLoginDialog(arguments: Bundle): AlvaVexLoginDialogInterface {
    // A plain FragmentActivity, not MainActivity, so no launcher dialog is already there.
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val dialog = AlvaVexLoginDialogInterface()
    dialog.arguments = arguments
    dialog.show(activity.supportFragmentManager, ALVAVEX_LOGIN_DIALOG)
    // show commits asynchronously; idling creates the view and makes its first load happen.
    idle()
    return dialog
}

val AlvaVexLoginDialogInterface.webView: WebView
    get() = requireView().requireViewById(R.id.login_dialog_webview)
val AlvaVexLoginDialogInterface.loadedUrl: String get() = shadowOf(webView).lastLoadedUrl
val AlvaVexLoginDialogInterface.client: WebViewClient get() = shadowOf(webView).webViewClient

/** What the WebView does with a page that the brand's server sends it to. */
fun AlvaVexLoginDialogInterface.openPage(url: String) {
    // Calls the client as a load would; nothing is fetched.
    client.shouldOverrideUrlLoading(webView, url)
    client.onPageFinished(webView, url)
}

/** The OpenID sign-in, up to the progress dialog; the background save starts on idle. */
fun AlvaVexLoginDialogInterface.signIn(accessToken: String) {
    EventBus.getDefault().post(LoadUrlAlvaVexLoginDialogEvent(true))
    // The callback must carry the state the dialog stored with its OAuth URL, or it counts as a
    // fail.
    val state = Uri.parse(loadedUrl).getQueryParameter("state")
    openPage("http://localhost/oauth/callback?state=$state&access_token=$accessToken")
}

/** The OpenID request that the dialog adds to the URL it loaded, with the state it saved. */
fun assertOpenIdParameters(dialog: AlvaVexLoginDialogInterface) {
    val url = Uri.parse(dialog.loadedUrl)
    assertEquals("whitelabel-app", url.getQueryParameter("client_id"))
    assertEquals("http://localhost/oauth/callback", url.getQueryParameter("redirect_uri"))
    assertEquals("token", url.getQueryParameter("response_type"))
    assertEquals("openid", url.getQueryParameter("scope"))
    assertEquals(100, url.getQueryParameter("state")!!.length)
    assertEquals(50, url.getQueryParameter("nonce")!!.length)
    // The state in the URL must be the stored one, or the callback check fails.
    assertEquals(LoginPreferences(dialog.activity).openIdOAuthState, url.getQueryParameter("state"))
}

/** Runs the main looper until the background work has made condition true. */
fun waitUntil(condition: () -> Boolean) {
    // At most 500 rounds of 10 ms, about 5 seconds, before failing.
    repeat(500) {
        if (condition()) return
        // The sleep gives the IO thread time; idle then runs what it posted back.
        Thread.sleep(10)
        idle()
    }
    fail("timed out")
}
