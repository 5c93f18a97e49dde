package com.telrenor.ssrecorder.In_app_purchase;

import com.android.billingclient.api.SkuDetails;

/**
 * Callbacks for in-app billing results. Product details, purchased product ids and an overall
 * purchased flag each arrive through their own method, so handle each separately.
 */
public interface Listener {
    /**
     * this method will return the SkuDetails(price and other details) of each SKU(products we set in Google Play Console)
     * @param skuDetails Sku details from Google Play Console
     * @param skusId the product id
     * @param purchaseType to check the purchase type
     * */
    void onReceiveSku(SkuDetails skuDetails, String skusId, String purchaseType);
    /**
     * Here if the Sku is purchased, the id will be return,
     * now you can unlock the subscription/ in-app purchase content for your users
     * @param purchasedSkus id of Skus purchased
     * */
    void onPurchasedStatusUpdated(String purchasedSkus);
    /**
     * this method will return the purchase status,
     * so you can update the UI in the way you like
     * @param isPurchased whether the purchase is active
     * */
    void isPurchased(boolean isPurchased);
}
