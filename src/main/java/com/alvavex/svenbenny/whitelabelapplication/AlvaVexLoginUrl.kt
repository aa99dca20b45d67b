package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context

/**
 * The brand's login server; loginUrl ends in "/".
 */
class AlvaVexLoginUrl(context: Context) {
    /**
     * Read once at construction, from the current configuration's resources.
     */
    val loginUrl: String = context.getString(R.string.login_url)
}
