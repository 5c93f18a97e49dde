// Stand-in for the mobile ads service (not served by the registries here): only the members that
// the app calls. No ad is ever fetched or shown.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
