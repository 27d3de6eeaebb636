/*
 * Stand-in for Google AdWords conversion tracking (com.google.ads.conversiontracking), an ad
 * service no Maven registry serves. Reports nothing.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

public final class AdWordsConversionReporter {

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean isRepeatable) {
    }
}
