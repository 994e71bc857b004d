/*
 * Stand-in for the UMP consent state (com.google.android.ump): the info update always succeeds,
 * ads may always be requested, and the privacy options entry point is required.
 */
package com.google.android.ump;

import android.app.Activity;

public final class ConsentInformation {

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }
    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(UserMessagingPlatform.FormError error);
    }

    ConsentInformation() {}

    public void requestConsentInfoUpdate(Activity a, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener ok, OnConsentInfoUpdateFailureListener failed) {
        ok.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() { return true; }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.REQUIRED;
    }
}
