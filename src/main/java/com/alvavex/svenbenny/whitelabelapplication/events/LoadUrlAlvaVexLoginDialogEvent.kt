/*
 * Wraps one Boolean, taken from the constructor argument.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class LoadUrlAlvaVexLoginDialogEvent(loadUrl: Boolean){
    /**
     * Declared var, so any holder can change it after construction.
     */
    var loadUrl:Boolean = loadUrl
}
