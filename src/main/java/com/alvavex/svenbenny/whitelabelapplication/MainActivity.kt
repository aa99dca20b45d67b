/*
 * On each creation this sets up IssueManager and then shows the login dialog, but only when the
 * fragment manager does not already hold one.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * The launcher: opens the login dialog on the brand's initial page.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setUp replaces the IssueManager instance each time, rooted in the application context's
        // files folder.
        IssueManager.setUp(applicationContext)
        // A re-created activity gets back the fragment manager that already holds the dialog, so
        // without this check a second copy would be shown.
        if (!AlvaVexLoginDialogInterface.checkDialogExists(supportFragmentManager)) {
            AlvaVexLoginDialogInterface().show(
                supportFragmentManager,
                AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_DIALOG
            )
        }
    }
}
