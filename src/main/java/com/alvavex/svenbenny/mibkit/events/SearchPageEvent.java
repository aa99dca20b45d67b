package com.alvavex.svenbenny.mibkit.events;

/**
 * Asks the app to show (or hide) its search page.
 */
public class SearchPageEvent {
    /**
     * True shows the page, false hides it; false unless set.
     */
    public boolean show;
}
