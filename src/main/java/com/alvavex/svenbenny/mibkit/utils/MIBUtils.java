/*
 * Static helpers, built on android.net.Uri, for editing URLs and making random strings; the
 * private constructor keeps the class from being instantiated.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.net.Uri;

import java.security.SecureRandom;
import java.util.Map;

public final class MIBUtils {
    private static final String RANDOM_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private MIBUtils() {
    }

    /**
     * Appends the entries to the URL as URL-encoded query parameters, after any query it has.
     */
    public static String addPostEntriesToUrl(String url, Map<String, String> entries) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    public static String lastSegmentFromUrl(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    /**
     * length random letters and digits.
     */
    public static String generateRandomString(int length) {
        // Each character is drawn uniformly from the 62 letters and digits, so length 100 gives
        // 100 of them. Length 0 gives an empty string, and a negative length throws in the
        // StringBuilder constructor.
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARACTERS.charAt(RANDOM.nextInt(RANDOM_CHARACTERS.length())));
        }
        return builder.toString();
    }
}
