package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.Dialog
import android.content.Context
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import java.util.Locale

/**
 * The brand's OpenID sign-in: its URLs, and the token that the sign-in leaves.
 */
class ManageOAuth private constructor() {
    /**
     * Calling a method before getInstance has had a non-null context throws.
     */
    private lateinit var context: Context

    /** The device's language. */
    val localeDevice: String
        get() = Locale.getDefault().language

    /** The brand's OAuth authorize URL. */
    fun oAuthUrl(): String = context.getString(R.string.open_id_oauth_url)

    /** The url with the brand's client and the OpenID request; a null url stays null. */
    fun getEntireLoginUrl(url: String?): String? = url?.let {
        MIBUtils.addPostEntriesToUrl(
            it, mapOf(
                "client_id" to context.getString(R.string.open_id_client_id),
                "redirect_uri" to context.getString(R.string.open_id_redirect_uri),
                "response_type" to "token",
                "scope" to "openid"
            )
        )
    }

    /**
     * Makes the pending access token the session token and keeps the brand's logout URL, then
     * closes the login dialog and the progress dialog on the UI thread.
     */
    fun saveOAuthAccessToken(activity: Activity, dialog: Dialog?, progressDialog: DialogFragment) {
        val loginPreferences = LoginPreferences(activity)
        // Copies the pending token even if it is null, and a null removes the session token.
        loginPreferences.saveSessionToken(loginPreferences.oAuthAccessToken)
        loginPreferences.saveOpenIdOAuthLogOutUrl(activity.getString(R.string.open_id_logout_url))
        loginPreferences.saveOauthExitLogin(false)
        // Dismissal is posted to the UI thread, so this may be called from a background thread.
        activity.runOnUiThread {
            dialog?.dismiss()
            progressDialog.dismiss()
        }
    }

    companion object {
        private var instance: ManageOAuth? = null

        @Synchronized
        fun getInstance(context: Context?): ManageOAuth {
            // A null context keeps the one set before; the application context keeps no activity
            // alive.
            val manageOAuth = instance ?: ManageOAuth().also { instance = it }
            context?.let { manageOAuth.context = it.applicationContext }
            return manageOAuth
        }
    }
}
