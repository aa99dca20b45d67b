package com.alvavex.svenbenny.applib.events

/**
 * Asks the login dialog to load the stored OpenID logout URL; loadUrl stays mutable after
 * construction.
 */
class LoadLogOutUrlEvent(loadUrl: Boolean){
    /**
     * Settable after construction; the constructor argument only sets the starting value.
     */
    var loadUrl:Boolean = loadUrl
}
