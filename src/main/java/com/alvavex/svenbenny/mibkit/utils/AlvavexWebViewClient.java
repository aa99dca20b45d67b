package com.alvavex.svenbenny.mibkit.utils;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

/**
 * Where the results of the brand's sign-in pages enter the app: each URL that the WebView is
 * about to load is read for them into LoginPreferences, and then loaded as usual.
 */
public class AlvavexWebViewClient extends WebViewClient {

    /**
     * The arguments are taken as the callers hand them; this client needs none of them.
     */
    public AlvavexWebViewClient(FragmentActivity activity, int type, int position, Object extra) {
    }

    /**
     * Always returns false, so the WebView loads every URL itself; reading the parameters is only
     * a side effect.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        LoginPreferences loginPreferences = new LoginPreferences(view.getContext());
        String sessionToken = uri.getQueryParameter("session_token");
        // An empty session_token is saved too; only an absent one is skipped.
        if (sessionToken != null) {
            loginPreferences.saveSessionToken(sessionToken);
        }
        // Only the exact lowercase "true" sets the flag, and nothing here clears it.
        if ("true".equals(uri.getQueryParameter("exit_login"))) {
            loginPreferences.saveExitLogin(true);
        }
        if ("true".equals(uri.getQueryParameter("revoke_issues"))) {
            loginPreferences.saveRevokeIssues(true);
        }
        // The OpenID callback: its state must be the one the login URL was sent with.
        String state = uri.getQueryParameter("state");
        if (state != null) {
            // With no stored state this never matches, so any callback then counts as a fail.
            if (state.equals(loginPreferences.getOpenIdOAuthState())) {
                loginPreferences.saveOAuthAccessToken(uri.getQueryParameter("access_token"));
                loginPreferences.saveOauthExitLogin(true);
            } else {
                loginPreferences.saveOpenIdOAuthStateFail(true);
            }
        }
        return false;
    }
}
