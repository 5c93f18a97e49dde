/*
 * Connects to Google Play Billing, tracks ownership of two in-app products as flags in
 * SharedPreferences, and loads interstitial ads only while the remove-ads flag is false. onCreate
 * starts the billing connection. A successful setup triggers loadProduct, which hands product
 * details to the registered fragment listener, and checkPurchase, which rewrites both flags and
 * broadcasts the remove-ads status. Results of a purchase flow arrive in onPurchasesUpdated. It
 * saves the flag for the product named in Singleton.currentProductID, acknowledges new purchases
 * and reports a status string back to the fragment.
 */
package com.telrenor.ssrecorder.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.NavInflater;
import androidx.navigation.fragment.NavHostFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.telrenor.ssrecorder.Fragments.AudioListFragment;
import com.telrenor.ssrecorder.R;
import com.telrenor.ssrecorder.Services.PlayerService;
import com.telrenor.ssrecorder.Singleton;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Used both as the SKUs queried in loadProduct and as the values compared against purchase
     * SKUs; the remove-ads product maps to preference key "hq" and the trim product to "hq1".
     */
    public static final String PRODUCT_ID = "ss_recorder_removeads";
    public static final String PRODUCT_TRIM_ID = "trim_recording";
    public BillingClient billingClient;
    /**
     * Stays null until a SKU query returns OK, then holds whatever list the billing library
     * returned.
     */
    public List<SkuDetails> mySkuDetailsList = null;
    /**
     * Static and created only when the remove-ads flag is false, so it remains null for users who
     * own that product.
     */
    public static InterstitialAd mInterstitialAd;
    public static Singleton storeStatus = Singleton.getInstance();
    public static int random;
    public static int countClick = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window and the layout inflated below
        // use AppTheme.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // Billing callbacks run asynchronously, so a fragment created by setContentView can still
        // register through setOnDataListener before product details arrive.
        setupBillingClient();
        setContentView(R.layout.activity_main);

        // Reads the persisted flag, which reflects the last checkPurchase or purchase result, so a
        // purchase made now stops ad loading only on a later onCreate.
        if (!readPurchaseStatus(getApplicationContext())) {
            mInterstitialAd = new InterstitialAd(MainActivity.this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
            // An interstitial is used once per load, so a new request is issued each time one
            // closes to have the next ad ready.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    AdRequest adRequestClosed = new AdRequest.Builder().build();
                    mInterstitialAd.loadAd(adRequestClosed);
                }
            });
        }


        // When the saved screen was the player and the player service is still running, the graph
        // is rebuilt so that navigation starts at the audio list fragment.
        if (AudioListFragment.readIsCurrentFragmentPlayer(getApplicationContext()) && PlayerService.isPlayerServiceRunning){
            NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            NavController navController = navHostFragment.getNavController();
            NavInflater navInflater = navController.getNavInflater();
            NavGraph graph = navInflater.inflate(R.navigation.nav_graph);
            // The start destination is changed before setGraph because setGraph navigates to the
            // graph's start destination.
            graph.setStartDestination(R.id.audioListFragment);
            navController.setGraph(graph);
        }
    }


    @Override
    public View onCreateView(@NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing service connection together with the activity.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    public void setupBillingClient() {
        // setListener(this) routes purchase-flow results to onPurchasesUpdated in this activity.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Product loading and ownership checks run only on an OK setup; the disconnection
                // handler below does nothing, so no reconnection happens here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    loadProduct();
                    checkPurchase();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private void loadProduct() {
        List<String> skuList = new ArrayList<>();
        skuList.add(PRODUCT_ID);
        skuList.add(PRODUCT_TRIM_ID);

        // Skips the query entirely if the client is not connected, leaving mySkuDetailsList
        // unchanged.
        if (billingClient.isReady()) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(SkuType.INAPP).build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult skuDetailsResult, @Nullable List<SkuDetails> skuDetailsList) {
                    if (skuDetailsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        mySkuDetailsList = skuDetailsList;
                        if (fragmentInterfaceListener != null){
                            // The client is passed along with the details so the fragment can
                            // launch a purchase flow on the same connection.
                            fragmentInterfaceListener.updateBillingWhenReady(mySkuDetailsList, billingClient);
                        }
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.failed_access_product), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void sendMessage(boolean isPurchased) {
        // Local broadcast with action "PurchasedStatus", seen only by receivers registered through
        // LocalBroadcastManager in this process.
        Intent intent = new Intent("PurchasedStatus");
        intent.putExtra("isPurchased", isPurchased);
        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
    }

    public void checkPurchase() {
        if (billingClient.isReady()) {
            boolean isDisablePurchased = false;
            boolean isTrimPurchased = false;
            // A SKU counts as owned if any entry in the returned list carries it; both flags start
            // false, so a null or empty list clears them.
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(SkuType.INAPP);
            if (purchasesResult.getPurchasesList() != null) {
                for (Purchase purchases : purchasesResult.getPurchasesList()) {
                    if (purchases.getSku().equals(PRODUCT_ID)) {
                        isDisablePurchased = true;
                    }
                    if (purchases.getSku().equals(PRODUCT_TRIM_ID)) {
                        isTrimPurchased = true;
                    }
                }
            }
            // Both flags are overwritten on every check, but only the remove-ads status is
            // broadcast.
            savePurchaseStatus(isDisablePurchased);
            sendMessage(isDisablePurchased);
            savePurchaseStatus1(isTrimPurchased);
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        // Only a successful acknowledgement produces feedback; other response codes are silent.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Toast.makeText(this, getString(R.string.in_app_purchase_success), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * sendDataMethod carries the remove-ads status string, sendDataMethod1 the trim status string,
     * and updateBillingWhenReady the loaded product details.
     */
    public interface FragmentInterface {
        void sendDataMethod(String dataStatus);
        void sendDataMethod1(String dataStatus);
        void updateBillingWhenReady(List<SkuDetails> skuList, BillingClient billingClient);
    }

    /**
     * Holds a single listener; each setOnDataListener call replaces the previous one, and null
     * disables all callbacks.
     */
    private FragmentInterface fragmentInterfaceListener;

    public void setOnDataListener(FragmentInterface listener) {
        this.fragmentInterfaceListener = listener;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult responseCode, @Nullable List<Purchase> purchases) {
        // Both status strings default to not purchased and are changed only by the branch matching
        // the current product.
        String purchaseStatus = getString(R.string.not_purchased);
        String purchaseStatus1 = getString(R.string.not_purchased);
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // The product is taken from Singleton.currentProductID, not from the purchase,
                    // so that field must name the product before the flow is launched.
                    if (Singleton.currentProductID.equals(PRODUCT_ID)) {
                        purchaseStatus = getString(R.string.purchased);
                        savePurchaseStatus(true);
                    } else if (Singleton.currentProductID.equals(PRODUCT_TRIM_ID)) {
                        purchaseStatus1 = getString(R.string.purchased);
                        savePurchaseStatus1(true);
                    }
                    Toast.makeText(this, getString(R.string.purchased), Toast.LENGTH_SHORT).show();
                    // New purchases are acknowledged with their token; the outcome comes back to
                    // onAcknowledgePurchaseResponse.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        billingClient.acknowledgePurchase(params, this);
                    }
                }
            }
        } else if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An already-owned response is treated as ownership of the current product, and its
            // flag is set to true.
            if (Singleton.currentProductID.equals(PRODUCT_ID)) {
                purchaseStatus = getString(R.string.item_already_owned);
                savePurchaseStatus(true);
            } else if (Singleton.currentProductID.equals(PRODUCT_TRIM_ID)) {
                purchaseStatus1 = getString(R.string.item_already_owned);
                savePurchaseStatus1(true);
            }
            Toast.makeText(this, getString(R.string.item_already_owned), Toast.LENGTH_SHORT).show();
        } else {
            // Any other outcome, such as a cancelled flow or OK with a null list, sets both flags
            // to false, whichever product was involved.
            savePurchaseStatus(false);
            savePurchaseStatus1(false);
        }

        // For example, a completed trim purchase sends sendDataMethod1 with the purchased string;
        // nothing is sent if no listener is registered.
        if (Singleton.currentProductID.equals(PRODUCT_ID) && fragmentInterfaceListener != null) {
            fragmentInterfaceListener.sendDataMethod(purchaseStatus);
        } else if (Singleton.currentProductID.equals(PRODUCT_TRIM_ID) && fragmentInterfaceListener != null) {
            fragmentInterfaceListener.sendDataMethod1(purchaseStatus1);
        }
    }

    /**
     * Static so code without this activity can check the remove-ads flag; it returns false when
     * the key has never been written.
     */
    public static boolean readPurchaseStatus(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MySharedPref", MODE_PRIVATE);
        return sharedPreferences.getBoolean("hq", false);
    }

    public void savePurchaseStatus(boolean isPurchased) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("MySharedPref", MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("hq", isPurchased);
        // commit writes synchronously, so a read immediately afterwards sees the new value.
        edit.commit();
    }
    /**
     * Same preference file as readPurchaseStatus, but key "hq1" holds the trim-recording flag.
     */
    public static boolean readPurchaseStatus1(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MySharedPref", MODE_PRIVATE);
        return sharedPreferences.getBoolean("hq1", false);
    }

    public void savePurchaseStatus1(boolean isPurchased) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("MySharedPref", MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("hq1", isPurchased);
        edit.commit();
    }

}
