/*
 * An alert shown on top of a login dialog that is handed in through newInstance. Both buttons
 * close the alert, and skip also dismisses that login dialog.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * Shown over the login dialog: sign in closes this screen only, skip closes the login dialog too.
 */
class AlvaVexLoginWelcomeScreen : DialogFragment() {
    /**
     * Kept only in this field and not in the arguments, so a screen re-created by the system has
     * none, and its skip button then closes only itself.
     */
    private var loginDialog: DialogFragment? = null

    /**
     * The sign-in button has a null listener, which still closes the alert as AlertDialog buttons
     * do, but leaves the login dialog open.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(activity)
            .setMessage(R.string.welcome_screen_text)
            .setPositiveButton(R.string.welcome_screen_sign_in, null)
            .setNegativeButton(R.string.welcome_screen_skip) { _, _ -> loginDialog?.dismiss() }
            .create()

    companion object {
        fun newInstance(loginDialog: DialogFragment) =
            AlvaVexLoginWelcomeScreen().apply { this.loginDialog = loginDialog }
    }
}
