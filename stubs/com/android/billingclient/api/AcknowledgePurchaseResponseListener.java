// Stand-in for the Play billing library (not served by the registries here): only the members
// that the app calls. It answers as a store where nothing has been bought.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
