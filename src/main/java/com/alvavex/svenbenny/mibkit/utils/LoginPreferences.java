/*
 * Wraps one private SharedPreferences file with a typed getter and saver per key. Every instance
 * reads and writes that same file, so a value saved through one instance is seen by another; the
 * WebView client and ManageOAuth each build their own instance and rely on this. Unsaved booleans
 * read false and unsaved strings read null. Each save goes through apply, which updates the
 * in-memory values at once and writes to disk later, so a read right after a save already sees the
 * new value.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * The results of the brand's sign-in pages, kept in one SharedPreferences file.
 */
public class LoginPreferences {
    private static final String PREFERENCES_NAME = "login_preferences";
    private static final String EXIT_LOGIN = "exit_login";
    private static final String REVOKE_ISSUES = "revoke_issues";
    private static final String OAUTH_EXIT_LOGIN = "oauth_exit_login";
    private static final String OPEN_ID_OAUTH_STATE_FAIL = "open_id_oauth_state_fail";
    private static final String SESSION_TOKEN = "session_token";
    private static final String OPEN_ID_OAUTH_STATE = "open_id_oauth_state";
    private static final String OPEN_ID_OAUTH_LOG_OUT_URL = "open_id_oauth_log_out_url";
    private static final String OAUTH_ACCESS_TOKEN = "oauth_access_token";

    /**
     * Kept only so getDeviceId can reach the content resolver.
     */
    private final Context context;
    private final SharedPreferences preferences;

    public LoginPreferences(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app.
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The device's ANDROID_ID; null when the device has none.
     */
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean getExitLogin() {
        return preferences.getBoolean(EXIT_LOGIN, false);
    }

    public void saveExitLogin(boolean exitLogin) {
        preferences.edit().putBoolean(EXIT_LOGIN, exitLogin).apply();
    }

    public boolean getRevokeIssues() {
        return preferences.getBoolean(REVOKE_ISSUES, false);
    }

    public void saveRevokeIssues(boolean revokeIssues) {
        preferences.edit().putBoolean(REVOKE_ISSUES, revokeIssues).apply();
    }

    public boolean getOauthExitLogin() {
        return preferences.getBoolean(OAUTH_EXIT_LOGIN, false);
    }

    public void saveOauthExitLogin(boolean oauthExitLogin) {
        preferences.edit().putBoolean(OAUTH_EXIT_LOGIN, oauthExitLogin).apply();
    }

    public boolean getOpenIdOAuthStateFail() {
        return preferences.getBoolean(OPEN_ID_OAUTH_STATE_FAIL, false);
    }

    public void saveOpenIdOAuthStateFail(boolean openIdOAuthStateFail) {
        preferences.edit().putBoolean(OPEN_ID_OAUTH_STATE_FAIL, openIdOAuthStateFail).apply();
    }

    /**
     * Null when no session token was ever saved. Passing null to saveSessionToken removes the key,
     * so it reads as null again; this happens when ManageOAuth copies an access token that was
     * never set.
     */
    public String getSessionToken() {
        return preferences.getString(SESSION_TOKEN, null);
    }

    public void saveSessionToken(String sessionToken) {
        preferences.edit().putString(SESSION_TOKEN, sessionToken).apply();
    }

    /**
     * This is the state the OpenID login URL was sent with. The WebView client compares each
     * callback's state parameter with it, and while it is null no callback can match.
     */
    public String getOpenIdOAuthState() {
        return preferences.getString(OPEN_ID_OAUTH_STATE, null);
    }

    public void saveOpenIdOAuthState(String openIdOAuthState) {
        preferences.edit().putString(OPEN_ID_OAUTH_STATE, openIdOAuthState).apply();
    }

    public String getOpenIdOAuthLogOutUrl() {
        return preferences.getString(OPEN_ID_OAUTH_LOG_OUT_URL, null);
    }

    public void saveOpenIdOAuthLogOutUrl(String openIdOAuthLogOutUrl) {
        preferences.edit().putString(OPEN_ID_OAUTH_LOG_OUT_URL, openIdOAuthLogOutUrl).apply();
    }

    /**
     * The WebView client sets this only from a callback whose state matched, and it is null if
     * that callback carried no access_token. ManageOAuth later copies it into the session token.
     */
    public String getOAuthAccessToken() {
        return preferences.getString(OAUTH_ACCESS_TOKEN, null);
    }

    public void saveOAuthAccessToken(String oAuthAccessToken) {
        preferences.edit().putString(OAUTH_ACCESS_TOKEN, oAuthAccessToken).apply();
    }
}
