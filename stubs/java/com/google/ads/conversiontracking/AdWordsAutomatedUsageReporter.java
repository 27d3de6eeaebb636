/*
 * Stand-in for Google AdWords conversion tracking (com.google.ads.conversiontracking), an ad
 * service no Maven registry serves. Reports nothing.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

public final class AdWordsAutomatedUsageReporter {

    private AdWordsAutomatedUsageReporter() {
    }

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
    }
}
