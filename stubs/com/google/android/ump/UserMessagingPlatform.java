/*
 * Stand-in for the UMP entry point (com.google.android.ump): one shared consent state; the
 * consent form and the privacy options form show nothing and report dismissal at once, without
 * error.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {}

    public static final class FormError {
        private final String message;
        public FormError(String message) { this.message = message; }
        public String getMessage() { return message; }
    }

    public interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }

    private static final ConsentInformation INFO = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context c) { return INFO; }

    public static void loadAndShowConsentFormIfRequired(Activity a, OnConsentFormDismissedListener l) {
        l.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity a, OnConsentFormDismissedListener l) {
        l.onConsentFormDismissed(null);
    }
}
