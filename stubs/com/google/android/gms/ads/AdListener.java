// Stand-in for the mobile ads service (not served by the registries here): only the members that
// the app calls. No ad is ever fetched or shown.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
