/*
 * Keeps one boolean, whether the login page was shown, in its own private preferences file.
 * getInstance builds a new wrapper on every call, but all wrappers write to that same file.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context

class DeepLinkingSharedPref private constructor(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun saveLoginPageShownObj(shown: Boolean) {
        preferences.edit().putBoolean(LOGIN_PAGE_SHOWN, shown).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "deep_linking_preferences"
        private const val LOGIN_PAGE_SHOWN = "login_page_shown"

        fun getInstance(context: Context) = DeepLinkingSharedPref(context)
    }
}
