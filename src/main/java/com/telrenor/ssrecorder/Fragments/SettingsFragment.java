/*
 * Backs a settings screen that stores the recording sample rate and the auto-threshold sensitivity
 * in the "MySharedPref" preferences file, shows free storage, and offers help, share and contact
 * actions. It also lists two in-app products and starts purchases through the BillingClient held
 * by MainActivity. The lifecycle sets the order: onAttach keeps the context, onViewCreated binds
 * views and listeners, onActivityCreated installs the toolbar, registers with MainActivity and
 * fills the product rows, and onResume syncs both radio groups from preferences. MainActivity can
 * later push product details through updateBillingWhenReady and status text through the
 * sendDataMethod pair.
 */
package com.telrenor.ssrecorder.Fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.telrenor.ssrecorder.Activities.MainActivity;
import com.telrenor.ssrecorder.In_app_purchase.Listener;
import com.telrenor.ssrecorder.R;
import com.telrenor.ssrecorder.Services.RecordingService;
import com.telrenor.ssrecorder.Singleton;

import java.io.File;
import java.util.List;

public class SettingsFragment extends Fragment implements MainActivity.FragmentInterface {

    /**
     * Package id appended to the store listing address that shareThisApp builds.
     */
    static final String MY_APP_ID = "com.telrenor.ssrecorder";

    /**
     * Sample-rate choices; clicks on them save the rate, while onResume sets their checked state
     * from preferences without triggering a save.
     */
    private RadioButton radio_11k, radio_22k, radio_44k;
    private RadioGroup sample_options_group, sensitivityGroup;
    private TextView storageSize;
    private Button helpBtn, shareBtn, contactBtn;
    private Button purchaseBtn, purchaseBtn1;

    private NavController navController;
    private Toolbar toolbar;
    /**
     * Product and status views for the "ss_recorder_removeads" row; the views ending in 1 belong
     * to the "trim_recording" row.
     */
    private TextView productName = null;
    private TextView purchaseStatus = null;
    private TextView productName1 = null;
    private TextView purchaseStatus1 = null;

    private int timerHours = 0;
    private int timerMinutes = 0;

    /**
     * Local copies taken from MainActivity in onActivityCreated and replaced by
     * updateBillingWhenReady; the buy buttons read these, not MainActivity's fields.
     */
    List<SkuDetails> skuDetailsList = null;
    BillingClient billingClient = null;
    private TextView timerTitleText;
    /**
     * Set in onAttach; every preference helper that uses it needs the fragment to be attached
     * first.
     */
    private Context mContext = null;

    private ActivityInterface activityInterfaceListener;

    /**
     * Callback for passing a clicked product id out of this fragment; setOnDataListener is the
     * only place it is stored.
     */
    public interface ActivityInterface {
        void passProductIDWhenClicked(String productID);
    }

    private Listener inAppPurchaseListener = null;

    /**
     * Writes pushed text into the first product's status view, so it only works after
     * onViewCreated has bound purchaseStatus.
     */
    @Override
    public void sendDataMethod(String data) {
        purchaseStatus.setText(data);
    }

    /**
     * Same as sendDataMethod but for the "trim_recording" status view.
     */
    @Override
    public void sendDataMethod1(String data) {
        purchaseStatus1.setText(data);
    }

    public void setOnDataListener(ActivityInterface listener) {
        activityInterfaceListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept because getSharedPreferences and getColor are called on this context throughout,
        // including from listeners that run later.
        mContext = context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stores false in the current-player flag kept by AudioListFragment, since this screen is
        // being shown instead.
        AudioListFragment.saveIsCurrentFragmentPlayer(mContext, false);

        // Taken from the view so both the toolbar home item and the back callback can navigate
        // back to the record screen.
        navController = Navigation.findNavController(view);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        sample_options_group = (RadioGroup) view.findViewById(R.id.sample_rate_group);
        radio_11k = (RadioButton) view.findViewById(R.id.radioButton11k);
        radio_22k = (RadioButton) view.findViewById(R.id.radioButton22k);
        radio_44k = (RadioButton) view.findViewById(R.id.radioButton44k);

        storageSize = (TextView) view.findViewById(R.id.storage_size);

        productName = (TextView) view.findViewById(R.id.productName);
        purchaseStatus = (TextView) view.findViewById(R.id.purchase_status);
        purchaseBtn = (Button) view.findViewById(R.id.buttonBuy);

        productName1 = (TextView) view.findViewById(R.id.productName1);
        purchaseStatus1 = (TextView) view.findViewById(R.id.purchase_status1);
        purchaseBtn1 = (Button) view.findViewById(R.id.buttonBuy1);

        helpBtn = (Button) view.findViewById(R.id.helpBtn);
        shareBtn = (Button) view.findViewById(R.id.shareAppBtn);
        contactBtn = (Button) view.findViewById(R.id.contactUsBtn);

        sensitivityGroup = (RadioGroup) view.findViewById(R.id.sensitivity_group);

        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareThisApp();
            }
        });

        contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactUs();
            }
        });

        purchaseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyBtnClicked();
            }
        });

        purchaseBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyBtnClicked1();
            }
        });

        // The arrow becomes the home item handled in onOptionsItemSelected once onActivityCreated
        // makes this toolbar the action bar.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);

        // Click listeners are used instead of a change listener on sample_options_group, so
        // programmatic setChecked in onResume does not write the preference.
        radio_11k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSampleRate();
            }
        });

        radio_22k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSampleRate();
            }
        });

        radio_44k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSampleRate();
            }
        });

        // Fires on programmatic check() as well, including the one refreshSensitivityRadioGroup
        // makes in onResume.
        sensitivityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Starts at the regular margin so an id outside the three buttons, such as -1 when
                // the group is cleared, maps to regular.
                int sensitivity = RecordingService.AUTO_THRESHOLD_MARGIN_REGULAR;

                switch (checkedId) {
                    case R.id.radioButtonH: sensitivity = RecordingService.AUTO_THRESHOLD_MARGIN_SENSITIVE; break;
                    case R.id.radioButtonM: sensitivity = RecordingService.AUTO_THRESHOLD_MARGIN_REGULAR; break;
                    case R.id.radioButtonL: sensitivity = RecordingService.AUTO_THRESHOLD_MARGIN_LESS_SENSITIVE; break;
                }

                // Saving only on a real change keeps the onResume refresh from rewriting the value
                // it just read; a user tap on a different level does write.
                if (readSensitivityLevel(mContext) != sensitivity) {
                    Log.d("Settings", "refresh sensitivity");
                    saveSensitivityLevel(mContext, sensitivity);
                }
            }
        });
    }

    /**
     * Maps the stored margin back to its button; a stored value matching none of the three
     * constants leaves the group unchanged.
     */
    private void refreshSensitivityRadioGroup() {
        int sensitivity = readSensitivityLevel(mContext);

        switch (sensitivity) {
            case RecordingService.AUTO_THRESHOLD_MARGIN_SENSITIVE: sensitivityGroup.check(R.id.radioButtonH); break;
            case RecordingService.AUTO_THRESHOLD_MARGIN_REGULAR: sensitivityGroup.check(R.id.radioButtonM); break;
            case RecordingService.AUTO_THRESHOLD_MARGIN_LESS_SENSITIVE: sensitivityGroup.check(R.id.radioButtonL); break;
        }
    }

    /**
     * Reads the product list straight from MainActivity and buys whichever entry is first, without
     * checking its SKU.
     */
    private void displayPurchasePrompt() {
        //show the purchase option here.
        new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.for_vip_users))
                .setMessage(getString(R.string.vip_features_details))
                .setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        MainActivity mainActivity = (MainActivity)getActivity();
                        List<SkuDetails> skuDetailsList = mainActivity.mySkuDetailsList;
                        BillingClient billingClient = mainActivity.billingClient;

                        // An empty or missing list means the store data has not arrived, so
                        // confirming just closes the dialog.
                        if(skuDetailsList != null && skuDetailsList.size() > 0) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();
                            billingClient.launchBillingFlow(mainActivity, flowParams);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    /**
     * The ACTION_SENDTO selector with a bare mailto: limits which apps can handle the intent to
     * email clients, while the ACTION_SEND intent carries the recipient and subject extras.
     */
    private void contactUs() {

        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_of_email));
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        emailIntent.setSelector(selectorIntent);

        // resolveActivity returns null when no email app matches the selector, so the toast is
        // shown instead of letting startActivity throw.
        if (emailIntent.resolveActivity(mContext.getApplicationContext().getPackageManager()) != null) {
            this.startActivity(emailIntent);
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_email_clients_installed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // toolbar is null only if onViewCreated has not bound it; setHasOptionsMenu routes the
        // home arrow to onOptionsItemSelected.
        if(toolbar != null) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) requireActivity();
            appCompatActivity.setSupportActionBar(toolbar);
            setHasOptionsMenu(true);
        }

        // Registering here lets MainActivity reach this fragment through FragmentInterface; the
        // cast assumes the host is always MainActivity.
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.setOnDataListener(this);
        skuDetailsList = mainActivity.mySkuDetailsList;
        billingClient = mainActivity.billingClient;

        // Both lists slots are matched by SKU id, so the two products may arrive in either order;
        // each slot fills whichever row its id names, and an unknown id fills neither.
        if(productName != null && purchaseStatus != null) {
            // With fewer than two products, both rows show the not-connected text and an unknown
            // status, and both buy buttons are hidden so no flow can start.
            if(skuDetailsList != null && skuDetailsList.size() >= 2) {
                if(skuDetailsList.get(0).getSku().equals("ss_recorder_removeads")) {
                    productName.setText(skuDetailsList.get(0).getTitle() + "   " +
                            skuDetailsList.get(0).getPrice());
                    // The stored purchase flag decides the row: purchased shows the listening
                    // colour and hides the buy button, otherwise the default colour and a visible
                    // button.
                    if (MainActivity.readPurchaseStatus(mContext)) {
                        purchaseStatus.setText(R.string.purchased);
                        purchaseStatus.setTextColor(mContext.getColor(R.color.colorListening));
                        hidePurchaseBtn();
                    } else {
                        purchaseStatus.setText(R.string.not_purchased);
                        purchaseStatus.setTextColor(mContext.getColor(R.color.default_color));
                        showPurchaseBtn();
                    }
                } else if(skuDetailsList.get(0).getSku().equals("trim_recording")) {
                    productName1.setText(skuDetailsList.get(0).getTitle() + "   " +
                            skuDetailsList.get(0).getPrice());
                    if(MainActivity.readPurchaseStatus1(mContext)) {
                        purchaseStatus1.setText(R.string.purchased);
                        purchaseStatus1.setTextColor(mContext.getColor(R.color.colorListening));
                        hidePurchaseBtn1();
                    } else {
                        purchaseStatus1.setText(R.string.not_purchased);
                        purchaseStatus1.setTextColor(mContext.getColor(R.color.default_color));
                        showPurchaseBtn1();
                    }
                }
                if(skuDetailsList.get(1).getSku().equals("ss_recorder_removeads")) {
                    productName.setText(skuDetailsList.get(1).getTitle() + "   " +
                            skuDetailsList.get(1).getPrice());
                    if (MainActivity.readPurchaseStatus(mContext)) {
                        purchaseStatus.setText(R.string.purchased);
                        purchaseStatus.setTextColor(mContext.getColor(R.color.colorListening));
                        hidePurchaseBtn();
                    } else {
                        purchaseStatus.setText(R.string.not_purchased);
                        purchaseStatus.setTextColor(mContext.getColor(R.color.default_color));
                        showPurchaseBtn();
                    }
                } else if(skuDetailsList.get(1).getSku().equals("trim_recording")) {
                    productName1.setText(skuDetailsList.get(1).getTitle() + "   " +
                            skuDetailsList.get(1).getPrice());
                    if(MainActivity.readPurchaseStatus1(mContext)) {
                        purchaseStatus1.setText(R.string.purchased);
                        purchaseStatus1.setTextColor(mContext.getColor(R.color.colorListening));
                        hidePurchaseBtn1();
                    } else {
                        purchaseStatus1.setText(R.string.not_purchased);
                        purchaseStatus1.setTextColor(mContext.getColor(R.color.default_color));
                        showPurchaseBtn1();
                    }
                }
            } else {
                productName.setText(R.string.not_connected_to_store);
                purchaseStatus.setText(R.string.unknown);
                purchaseStatus.setTextColor(mContext.getColor(R.color.colorRecording));

                productName1.setText(R.string.not_connected_to_store);
                purchaseStatus1.setText(R.string.unknown);
                purchaseStatus1.setTextColor(mContext.getColor(R.color.colorRecording));

                hidePurchaseBtn();
                hidePurchaseBtn1();
            }
            // Free space is computed each time the activity is created, so it reflects storage at
            // the moment the screen opens.
            if(storageSize != null)
                storageSize.setText(getAvailableExternalMemorySize(
                        (getActivity().getApplicationContext())));

            // Back always goes to the record screen; the IllegalArgumentException catch covers
            // navigate being called when that action is not valid from the current destination.
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        navController.navigate(R.id.action_settingsFragment_to_recordFragment);
                    } catch (IllegalArgumentException iae){}
                }
            };
            // The callback is registered with this fragment's view lifecycle, so it goes when the
            // screen is left.
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
        }
    }

    @Override
    public void updateBillingWhenReady(List<SkuDetails> skuDetailsList, BillingClient billingClient) {
        this.skuDetailsList = skuDetailsList;
        this.billingClient = billingClient;
        if(skuDetailsList != null && skuDetailsList.size() >= 2) {
            if(this.skuDetailsList.get(0).getSku().equals("ss_recorder_removeads")) {
                productName.setText(this.skuDetailsList.get(0).getTitle() + "   " +
                        this.skuDetailsList.get(0).getPrice());
            } else if(this.skuDetailsList.get(0).getSku().equals("trim_recording")) {
                productName1.setText(this.skuDetailsList.get(0).getTitle() + "   " +
                        this.skuDetailsList.get(0).getPrice());
            }
            if(this.skuDetailsList.get(1).getSku().equals("ss_recorder_removeads")) {
                productName.setText(this.skuDetailsList.get(1).getTitle() + "   " +
                        this.skuDetailsList.get(1).getPrice());
            } else if(this.skuDetailsList.get(1).getSku().equals("trim_recording")) {
                productName1.setText(this.skuDetailsList.get(1).getTitle() + "   " +
                        this.skuDetailsList.get(1).getPrice());
            }
            if(MainActivity.readPurchaseStatus(mContext)) {
                purchaseStatus.setText(R.string.purchased);
                purchaseStatus.setTextColor(mContext.getColor(R.color.colorListening));
                hidePurchaseBtn();
            } else {
                purchaseStatus.setText(R.string.not_purchased);
                purchaseStatus.setTextColor(mContext.getColor(R.color.default_color));
                showPurchaseBtn();
            }
            if(MainActivity.readPurchaseStatus1(mContext)) {
                purchaseStatus1.setText(R.string.purchased);
                purchaseStatus1.setTextColor(mContext.getColor(R.color.colorListening));
                hidePurchaseBtn1();
            } else {
                purchaseStatus1.setText(R.string.not_purchased);
                purchaseStatus1.setTextColor(mContext.getColor(R.color.default_color));
                showPurchaseBtn1();
            }
        }
    }

    /**
     * GONE takes the button out of the layout entirely, so the row collapses rather than leaving a
     * gap.
     */
    private void hidePurchaseBtn() {
        this.purchaseBtn.setVisibility(View.GONE);
    }

    private void showPurchaseBtn() {
        this.purchaseBtn.setVisibility(View.VISIBLE);
    }

    private void hidePurchaseBtn1() {
        this.purchaseBtn1.setVisibility(View.GONE);
    }

    private void showPurchaseBtn1() {
        this.purchaseBtn1.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a plain-text message of the share text, the store listing address and two trailing
     * newlines, then lets the user pick an app through a chooser.
     */
    private void shareThisApp(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_app_name));
        String url = "https://play.google.com/store/apps/details?id=" + MY_APP_ID;
        String shareBody = getString(R.string.share_message);
        intent.putExtra(Intent.EXTRA_TEXT, shareBody + url + "\n\n");
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.choose_one)));
        } catch (ActivityNotFoundException ex) {
            // With no app to share to, the exception text itself is shown in the toast; the other
            // listed exceptions are dropped silently.
            Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException |
                    NullPointerException ignored) {
        }
    }

    /**
     * Only MEDIA_MOUNTED counts as available; read-only or removed states make
     * getAvailableExternalMemorySize return "error".
     */
    private static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Measures free bytes on the volume holding the app's external files folder and formats them
     * with formatSize.
     */
    private String getAvailableExternalMemorySize(Context context) {
        if (externalMemoryAvailable()) {

            // StatFs needs a path that exists, hence the subfolder under the app-specific external
            // directory is created first.
            File path = new File(context.getExternalFilesDir(null), "VARecorder");
            // make sure the directory exists
            if (!path.exists()) {
                path.mkdirs();
            }

            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            // Free bytes are available blocks times block size, e.g. 1,310,720 blocks of 4096
            // bytes gives 5,368,709,120 bytes, which formats as "5,120MB".
            return formatSize(availableBlocks * blockSize);
        } else {
            return "error";
        }
    }

    /**
     * Divides by 1024 at most twice, so MB is the largest unit and larger sizes stay in MB with
     * commas; integer division truncates, e.g. 1,500,000 becomes 1464 KB and then "1MB", and
     * values under 1024 get no unit at all.
     */
    static String formatSize(long j) {
        String str = null;
        if (j >= 1024) {
            str = "KB";
            j /= 1024;
            if (j >= 1024) {
                str = "MB";
                j /= 1024;
            }
        }

        // Digits are grouped from the right; for "1234567" the loop inserts at index 4 then 1,
        // giving "1,234,567", and working right to left keeps the earlier indices valid.
        final StringBuilder result = new StringBuilder(Long.toString(j));

        // group digits in threes with commas
        for (int i = result.length() - 3; i > 0; i -= 3) {
            result.insert(i, ',');
        }
        if (str != null) {
            result.append(str);
        }
        return result.toString();
    }

    /**
     * The help text lives in an HTML string resource and is shown in a scrollable TextView inside
     * a dialog.
     */
    private void showHelp()
    {
        TextView message = new TextView(getContext());
        message.setPadding(25, 10, 25, 10);

        message.setScroller(new Scroller(getContext()));
        message.setVerticalScrollBarEnabled(true);
        message.setMovementMethod(new ScrollingMovementMethod());

        // From API 24 the separator flags make each block element end with a single line break
        // instead of the default blank-line spacing; older versions use the one-argument call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            message.setText(Html.fromHtml(getString(R.string.use_tips_html),
                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH |
                            Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING |
                            Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV |
                            Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST |
                            Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM |
                            Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE));
        } else {
            message.setText(Html.fromHtml(getString(R.string.use_tips_html)));
        }

        new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.how_to_use))
                .setView(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    /**
     * The purchase button only acts when exactly two products are loaded; it re-registers this
     * fragment so MainActivity's data callbacks reach this instance.
     */
    private void buyBtnClicked() {
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.setOnDataListener(this);

        if(skuDetailsList != null && skuDetailsList.size() == 2) {
            BillingFlowParams flowParams = null;
            // The product id is recorded in shared Singleton state before the flow starts, even if
            // no entry below turns out to match.
            Singleton.currentProductID = "ss_recorder_removeads";
            if(skuDetailsList.get(0).getSku().equals("ss_recorder_removeads")) {
                flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0))
                        .build();
            } else if(skuDetailsList.get(1).getSku().equals("ss_recorder_removeads")) {
                flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(1))
                        .build();
            }

            // With neither slot matching the SKU, no billing flow is launched and the click does
            // nothing visible.
            if(flowParams != null) {
                billingClient.launchBillingFlow(mainActivity, flowParams);
            }
        }
    }

    /**
     * Mirrors buyBtnClicked for the "trim_recording" product, setting its id in Singleton and
     * searching both slots.
     */
    private void buyBtnClicked1() {
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.setOnDataListener(this);

        if(skuDetailsList != null && skuDetailsList.size() == 2) {
            Singleton.currentProductID = "trim_recording";
            BillingFlowParams flowParams = null;
            if(skuDetailsList.get(0).getSku().equals("trim_recording")) {
                flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0))
                        .build();
            } else if(skuDetailsList.get(1).getSku().equals("trim_recording")) {
                flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(1))
                        .build();
            }

            if(flowParams != null) {
                billingClient.launchBillingFlow(mainActivity, flowParams);
            }
        }
    }

    /**
     * Returns early when the fragment is detached; otherwise it asks MainActivity to check
     * purchases and then shows the stored flag with a matching toast.
     */
    private void restoreBtnClicked() {

        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity == null) return;

        mainActivity.checkPurchase();

        if(MainActivity.readPurchaseStatus(mContext)) {
            purchaseStatus.setText(R.string.purchased);
            purchaseStatus.setTextColor(mContext.getColor(R.color.colorListening));
            Toast.makeText(mContext, getString(R.string.restore_succeed),
                    Toast.LENGTH_SHORT).show();
            hidePurchaseBtn();
        } else {
            purchaseStatus.setText(R.string.not_purchased);
            purchaseStatus.setTextColor(mContext.getColor(R.color.default_color));
            Toast.makeText(mContext, getString(R.string.not_own_this_item), Toast.LENGTH_SHORT).show();
            showPurchaseBtn();
        }
    }

    /**
     * Runs on every return to the screen, so the radios always reflect the saved preferences.
     */
    @Override
    public void onResume() {
        super.onResume();

        int sampleRate = readSampleRate();
        // Any stored rate other than the 22k or 44k constants is shown as 11k.
        if(sampleRate == RecordFragment.DEFAULT_SAMPLERATE_22K)
            radio_22k.setChecked(true);
        else if(sampleRate == RecordFragment.SAMPLERATE_44K)
            radio_44k.setChecked(true);
        else
            radio_11k.setChecked(true);

        refreshSensitivityRadioGroup();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's back arrow; it navigates like the back button and
        // always reports the item as handled.
        if (item.getItemId() == android.R.id.home) {
            try {
                navController.navigate(R.id.action_settingsFragment_to_recordFragment);
            } catch (IllegalArgumentException iae){}
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    /**
     * Falls back to the 22k default when no rate has been saved yet.
     */
    private int readSampleRate() {
        SharedPreferences pref = mContext.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        int readSR = pref.getInt("samplerate", RecordFragment.DEFAULT_SAMPLERATE_22K);
        return readSR;
    }

    /**
     * Derives the value from which radio is checked; if neither 22k nor 44k is checked, 11k is
     * saved, and commit writes synchronously.
     */
    private void saveSampleRate() {
        SharedPreferences pref = mContext.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if(radio_22k.isChecked()) {
            editor.putInt("samplerate", RecordFragment.DEFAULT_SAMPLERATE_22K);
        } else if(radio_44k.isChecked()) {
            editor.putInt("samplerate", RecordFragment.SAMPLERATE_44K);
        } else {
            editor.putInt("samplerate", RecordFragment.SAMPLERATE_11K);
        }

        editor.commit();
    }

    /**
     * Static so callers without this fragment can read the flag; false when never saved.
     */
    public static boolean readAutoFolder(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        return prefs.getBoolean("autoFolderEnabled", false);
    }

    private void saveAutoFolder(boolean selected) {
        SharedPreferences pref = mContext.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("autoFolderEnabled", selected);
        editor.commit();
    }

    /**
     * Static read of the sensitivity margin with the regular margin as default, usable from any
     * class holding a context.
     */
    public static int readSensitivityLevel(Context context) {
        SharedPreferences pref = context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        return pref.getInt("sensitivity", RecordingService.AUTO_THRESHOLD_MARGIN_REGULAR);
    }

    /**
     * apply writes asynchronously, unlike the commit used for the sample rate, so a read right
     * after may still see the in-memory value only.
     */
    public static void saveSensitivityLevel(Context context, int level) {
        SharedPreferences pref = context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("sensitivity", level);
        editor.apply();
    }

}
