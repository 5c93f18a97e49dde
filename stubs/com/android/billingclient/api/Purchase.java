// Stand-in for the Play billing library (not served by the registries here): only the members
// that the app calls. It answers as a store where nothing has been bought.
package com.android.billingclient.api;

import java.util.List;

/** The stand-in's store records no purchase, so it never makes one of these. */
public abstract class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public abstract String getSku();

    public abstract int getPurchaseState();

    public abstract boolean isAcknowledged();

    public abstract String getPurchaseToken();

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
