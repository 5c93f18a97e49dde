// Stand-in for the mobile ads service (not served by the registries here): only the members that
// the app calls. No ad is ever fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad that never finishes loading, so it is never shown. */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
