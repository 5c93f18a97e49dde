/*
 * Shows the subfolders of the app's external files directory as a list and lets the user choose
 * which folder later recordings and listings use. The choice is kept under the key "currentFolder"
 * in the "MySharedPref" preferences, and every path out of the screen ends in a navigation to the
 * audio list. The fragment and FolderListAdapter work in both directions: the fragment builds the
 * adapter from a sorted folder array, and the adapter reports counts, the new array, scroll
 * targets and label changes back through the onItemListClick callbacks. Creating folders and the
 * m4a shortcut depend on MainActivity's purchase status, which either opens a billing flow or
 * shows an interstitial ad.
 */
package com.telrenor.ssrecorder.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.telrenor.ssrecorder.Activities.MainActivity;
import com.telrenor.ssrecorder.Adapters.FolderListAdapter;
import com.telrenor.ssrecorder.R;
import com.telrenor.ssrecorder.Singleton;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Acts as the adapter's listener, so the adapter can change the title, the current-folder label
 * and the scroll position of this screen.
 */
public class FolderListFragment extends Fragment implements FolderListAdapter.onItemListClick{

    private RecyclerView folderList;
    private FolderListAdapter folderListAdapter = null;
    private Context mContext = null;
    /**
     * Folders shown in the list, in the same order as the adapter rows; onClickListener indexes it
     * by row position, so it must be replaced through updateAllFiles whenever the adapter's rows
     * change.
     */
    private File[] allFiles;
    private Toolbar folderTool;

    private TextView currentFolderTxt;
    private Button defaultFolderBtn;
    private Button showM4aBtn;
    private ImageButton createNewFolders;
    private ImageView selectedDefaultImg;

    /**
     * Shared by the create-folder button and the delete-all menu item, so a tap on either one
     * blocks the other for 500 ms as well.
     */
    private long mLastClickTime = 0;

    private NavController navController;

    private ConstraintLayout bannerRoot;

    public FolderListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_folder_list, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.create_folder_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // folderTool is assigned in onViewCreated, which the fragment lifecycle runs before
        // onActivityCreated, so the toolbar becomes the action bar and the create_folder_menu
        // options appear.
        if (folderTool != null) {
            ((AppCompatActivity) requireActivity()).setSupportActionBar(folderTool);
            setHasOptionsMenu(true);
        }

        // Back always returns to the audio list instead of popping the back stack; the callback is
        // tied to the view lifecycle, so it is removed with the view.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                try {
                    // navigate throws IllegalArgumentException when the action is not valid from
                    // the current destination, for example after a quick second tap has already
                    // left this screen; that case is ignored here and at the other navigate calls.
                    navController.navigate(R.id.action_folderListFragment_to_audioListFragment);
                }catch(IllegalArgumentException ex) {
                }
            }
        };
        requireActivity().getOnBackPressedDispatcher().
                addCallback(getViewLifecycleOwner(), callback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets AudioListFragment's stored player flag to false while this screen is shown.
        AudioListFragment.saveIsCurrentFragmentPlayer(mContext, false);

        navController = Navigation.findNavController(view);

        folderList = view.findViewById(R.id.folder_list_view);
        folderTool = view.findViewById(R.id.folder_tool);
        currentFolderTxt = view.findViewById(R.id.currentFolderTxt);
        defaultFolderBtn = view.findViewById(R.id.defaultFolderBtn);
        createNewFolders = view.findViewById(R.id.createNewFolderBtn);
        selectedDefaultImg = view.findViewById(R.id.selectedDefaultMark);
        showM4aBtn = view.findViewById(R.id.show_m4a_btn);

        // The default and m4a folders are created if missing so their entries can be counted for
        // the button labels; the count covers every entry in the folder, not only recordings.
        File defaultFolder = new File(mContext.getApplicationContext().getExternalFilesDir(null), "VARecorder");
        if(!defaultFolder.exists())
            defaultFolder.mkdirs();
        File[] allDefaults = defaultFolder.listFiles();
        defaultFolderBtn.setText(getString(R.string.app_default_folder)+" ("+ String.valueOf(allDefaults.length)+
                ")");

        File m4aFolder = new File(mContext.getApplicationContext().getExternalFilesDir(null), "m4a");

        if(!m4aFolder.exists())
            m4aFolder.mkdirs();

        File[] m4aFileArr = m4aFolder.listFiles();
        showM4aBtn.setText(getString(R.string.m4a)+" ("+ String.valueOf(m4aFileArr.length)+
                ")");

        folderTool.setNavigationIcon(R.drawable.ic_arrow_back);

        bannerRoot = view.findViewById(R.id.bannerRoot);

        // Lists the root of the external files directory; every entry shares the same parent path,
        // so sorting the full path strings orders them by name.
        final File[] files = (new File(mContext.getExternalFilesDir(null), "")).listFiles();
        ArrayList<File> folders = new ArrayList<>();
        String[] filesStrArr = new String[files.length];
        // A locale Collator compares letters before case, so "apple" sorts ahead of "Birds", where
        // String.compareTo would put "Birds" first.
        Collator coll = Collator.getInstance();
        for(int i=0; i<files.length; i++) {
            filesStrArr[i] = files[i].toString();
        }
        Arrays.sort(filesStrArr, coll);

        for(int i=0; i<files.length; i++) {
            files[i] = new File(filesStrArr[i]);
        }

        // Plain files and the two reserved folders are left out, so the list and its count hold
        // only user-created folders.
        for(File eachFile : files){
            if(eachFile.isDirectory() && !eachFile.getName().equals("VARecorder") && !eachFile.getName().equals("m4a")) //dispaly all folders except the default folder: "VARecorder" and "m4a" folder
                folders.addAll(Collections.singletonList(eachFile));
        }
        allFiles = folders.toArray(new File[0]);

        // The adapter is built once per fragment instance; when the view is created again, the
        // existing adapter is attached to the new RecyclerView.
        if(folderListAdapter == null)
            folderListAdapter = new FolderListAdapter(allFiles, FolderListFragment.this);

        folderList.setHasFixedSize(true);
        folderList.setLayoutManager(new LinearLayoutManager(getContext()));
        folderList.setAdapter(folderListAdapter);

        // The title shows the folder count, for example "(3) " followed by the root folder label;
        // updateFileNumber rewrites it in the same format.
        folderTool.setTitle("("+String.valueOf(allFiles.length)+") "+ getString(R.string.rootFolder));

        String currentFolder = readTheCurrentFolder(mContext);

        // The stored value "VARecorder" is shown as the localized default-folder label instead of
        // the raw directory name.
        if(currentFolder.equals("VARecorder")){
            currentFolderTxt.setText(getString(R.string.app_default_folder));//app's default folder
            selectedDefaultImg.setVisibility(View.VISIBLE); //当SharedPref里存的是default folder的时候, show blue dot
        }
        else {
            currentFolderTxt.setText(currentFolder);
            selectedDefaultImg.setVisibility(View.INVISIBLE);
        }

        defaultFolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Committed before navigating, so the audio list reads the default folder as
                // current.
                saveTheCurrentFolder(mContext, "VARecorder");
                currentFolderTxt.setText(getString(R.string.app_default_folder));
                selectedDefaultImg.setVisibility(View.VISIBLE);
                try {
                    navController.navigate(R.id.action_folderListFragment_to_audioListFragment);
                }catch(IllegalArgumentException ex) {
                }
            }
        });

        createNewFolders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 预防多次点击
                if (SystemClock.elapsedRealtime() - mLastClickTime < 500){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Only purchased users reach the folder dialog; everyone else gets the purchase
                // prompt.
                if(!MainActivity.readPurchaseStatus(mContext))//If user didn't purchase, display the purchase promote
                    displayPurchasePrompt();
                else
                    createNewFolder();
            }
        });

        showM4aBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ad is shown only if it has already loaded, and navigation to the m4a listing
                // follows in both cases.
                if(!MainActivity.readPurchaseStatus(mContext)){//If user didn't purchase, display ads
                    if (MainActivity.mInterstitialAd.isLoaded()) {
                        MainActivity.mInterstitialAd.show();
                    } else {
                        Log.d("ADS-TAG", "The interstitial wasn't loaded yet.");
                    }
                }
                showM4AFolder();
            }
        });

    }

    /**
     * Opens the audio list in m4a mode; the flag "isFromFolderList" is passed along with the
     * format.
     */
    private void showM4AFolder(){
        Bundle bundle = new Bundle();
        bundle.putString("fileFormatString", "m4a");
        bundle.putBoolean("isFromFolderList", true);

        File m4aFolder = new File(mContext.getExternalFilesDir(null), "m4a");

        // The folder may have been removed since the view was created, so it is made again before
        // the listing is opened.
        if(!m4aFolder.exists())
            m4aFolder.mkdirs();

        try {
            navController.navigate(R.id.action_folderListFragment_to_audioListFragment, bundle);
        }catch(IllegalArgumentException ex) {
        }
    }

    // Helper function

    private boolean addNewFolderDialogue(String newFolderString){
        // mkdirs returns false for a folder that already exists, so success is judged by exists()
        // afterwards; callers reject duplicate names before this point.
        File folder = new File(mContext.getExternalFilesDir(null), newFolderString);
        folder.mkdirs();
        return folder.exists(); //true if folder created

    }


    /**
     * Compares names case-insensitively against every entry in the root, plain files included, so
     * "Music" is refused when "music" exists, and the reserved folders count too.
     */
    private boolean directoryNameExisted(String newDirectoryName){
        final File[] files = (new File(mContext.getExternalFilesDir(null), "")).listFiles();

        ArrayList<File> filterList = new ArrayList<>();
        for(File eachFile : files){
            String eachFileName = eachFile.getName();
            if(newDirectoryName.toLowerCase().equals(eachFileName.toLowerCase())){
                return true;
            }
        }
        return false;
    }



    // Override functions

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every method uses mContext, and onAttach runs before onViewCreated, so it is set before
        // any of them.
        mContext = context;
    }

    @Override
    public void updateFileNumber(int updatedNum) {
        folderTool.setTitle("("+String.valueOf(updatedNum)+") "+ getString(R.string.rootFolder));
    }

    @Override
    public void updateAllFiles(File[] newAllFiles) {
        // Called by the adapter after it adds or removes folders, so row positions in
        // onClickListener keep pointing at the right File.
        allFiles = newAllFiles;
    }

    /**
     * Compared case-insensitively with the localized default-folder label; a match shows the blue
     * dot and any other name hides it.
     */
    @Override
    public void updateCurrentFolderUI(String newFolderName){
        currentFolderTxt.setText(newFolderName);
        if(newFolderName.toLowerCase().equals(getString(R.string.app_default_folder).toLowerCase())){
            selectedDefaultImg.setVisibility(View.VISIBLE);
        }
        else{
            selectedDefaultImg.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void scrollToAddOrEditItem(int index){
        // Called by the adapter after an add or edit; the dot is hidden because the affected item
        // is a user folder.
        if(folderList == null) return;
        selectedDefaultImg.setVisibility(View.INVISIBLE);
        // Waits 200 ms so the list can lay out the changed row first; folderList is checked again
        // because the view may be gone by then.
        folderList.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (folderList != null) {
                    folderList.smoothScrollToPosition(index);
                }
            }
        }, 200);
    }

    @Override
    public void onClickListener(File folder, int pos) {

        // The name comes from allFiles at the row position, not from the folder argument, so
        // allFiles must match the adapter's current rows.
        saveTheCurrentFolder(mContext, allFiles[pos].getName());

        Bundle bundle = new Bundle();
        // User folders are always opened in wav mode; only showM4AFolder asks for m4a.
        bundle.putString("fileFormatString", "wav");

        try {
            navController.navigate(R.id.action_folderListFragment_to_audioListFragment, bundle);
        }catch(IllegalArgumentException ex) {
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.delete_all_folders:

                // Same 500 ms guard as the create button; a repeated tap is still reported as
                // handled so the menu does not process it further.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 500){
                    return true;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                deleteAllFolders();
                return true;

            case R.id.all_folders_path:

                displayFilesPathInfo();
                return true;

            // The toolbar's navigation arrow arrives as android.R.id.home and leads to the audio
            // list, like the back button.
            case android.R.id.home:

                try {
                    navController.navigate(R.id.action_folderListFragment_to_audioListFragment);
                }catch(IllegalArgumentException ex) {
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void createNewFolder(){

        final Context context = mContext;
        showAddItemDialog(context);

    }

    private void deleteAllFolders(){

        // With no user folders a toast is shown and no dialog opens.
        if(allFiles.length == 0){
            Toast.makeText(mContext, getString(R.string.no_folders_delete), Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog confirmDialog = new AlertDialog.Builder(mContext, R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.delete_all_folders))
                .setMessage(getString(R.string.sure_delete_all_folders))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The adapter removes the folders; the label and dot are then reset to the
                        // default folder right away.
                        folderListAdapter.clearAllFolders();
                        currentFolderTxt.setText(R.string.app_default_folder);
                        selectedDefaultImg.setVisibility(View.VISIBLE);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        confirmDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter works out the row of the stored current folder; a negative index means it is
        // not in the list, so nothing scrolls.
        int index = folderListAdapter.calculateIndexByFolderName(mContext);
        if (index >= 0) {
            // Posted so the scroll runs after the list has been laid out.
            folderList.post(new Runnable() {
                @Override
                public void run() {
                    folderList.smoothScrollToPosition(index);
                }
            });
        }

    }

    //Purchase Dialog
    private void displayPurchasePrompt(){

        AlertDialog confirmDialog = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.for_vip_users))
                .setMessage(getString(R.string.vip_features_details))
                .setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Assumes the hosting activity is MainActivity, whose SKU list and billing
                        // client have already been loaded.
                        dialog.dismiss();
                        //start the purchase
                        final MainActivity mainActivity = (MainActivity) getActivity();

                        List<SkuDetails> skuDetailsList = mainActivity.mySkuDetailsList;
                        BillingClient billingClient = mainActivity.billingClient;

                        // A flow starts only when exactly two SKU details have loaded; the
                        // remove-ads entry can be at either position, so both are checked.
                        if(skuDetailsList != null && skuDetailsList.size() == 2) {

                            BillingFlowParams flowParams = null;

                            // Set before launching so the purchase result can be matched to this
                            // product.
                            Singleton.currentProductID = "ss_recorder_removeads";

                            if(skuDetailsList.get(0).getSku().equals("ss_recorder_removeads")){
                                flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList.get(0))
                                        .build();
                            }
                            else if(skuDetailsList.get(1).getSku().equals("ss_recorder_removeads")){
                                flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList.get(1))
                                        .build();
                            }

                            // If neither entry has the remove-ads SKU, no flow is built and the
                            // tap does nothing after the dialog closes.
                            if(flowParams != null)
                                billingClient.launchBillingFlow(mainActivity, flowParams);
                        }


                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        confirmDialog.show();

    }


    /////////////////////    Custom Dialog to add a item /////////////////////

    private void showAddItemDialog(Context c) {

        // The input field sits in a FrameLayout with 30 pixel side margins, so it does not touch
        // the dialog edges.
        final EditText taskEditText = new EditText(c);
        FrameLayout container = new FrameLayout(c.getApplicationContext());
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 30;
        params.rightMargin = 30;
        taskEditText.setLayoutParams(params);
        container.addView(taskEditText);

        // Not cancelable, so only Confirm or Cancel closes it; as with any AlertDialog button,
        // Confirm also closes it when validation fails, and the error appears as a toast.
        final AlertDialog dialog = new AlertDialog.Builder(c, R.style.MyAlertEditDialogTheme)
                .setTitle(c.getString(R.string.create_a_folder))
                .setMessage(c.getString(R.string.new_folder_rule))
                .setView(container)
                .setCancelable(false)
                .setPositiveButton(c.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Checks run in order: empty, reserved name, existing name, then creation;
                        // the first failure shows a toast and stops.
                        String newFolder = String.valueOf(taskEditText.getText()).trim();

                        //Exception 1: if input new Folder is empty, showErr msg
                        if(newFolder.isEmpty()) {
                            showPromptMsg(getString(R.string.empty_folder_name), false);
                            return;
                        }

                        String newFolderToCompare = newFolder.trim().toLowerCase();

                        //Exception 2: if new folder name is same as a reserved word
                        if(newFolderToCompare.equals(getString(R.string.app_default_folder).toLowerCase()) || newFolderToCompare.equals("default") ||
                                newFolderToCompare.equals("VARecorder".toLowerCase()) || newFolderToCompare.equals("m4a".toLowerCase())){
                            showPromptMsg(getString(R.string.used_reserved_err), false);
                            return;
                        }

                        //Exception 3: Original folder names matched
                        if(directoryNameExisted(newFolder)) { //if original folder name matched, show ERR
                            String errMsg = getString(R.string.same_folder_name_err);
                            showPromptMsg(errMsg, false);
                            return;
                        }

                        //Can create the folder now
                        if(addNewFolderDialogue(newFolder)){
                            saveTheCurrentFolder(mContext, newFolder);
                            folderListAdapter.add(mContext, newFolder);
                            currentFolderTxt.setText(newFolder);
                        }
                    }
                })
                .setNegativeButton(c.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();

        // Shows the soft keyboard while the field has focus and hides it when focus leaves.
        taskEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (dialog.getWindow() != null) {
                    if (hasFocus) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    } else {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }
            }
        });

        dialog.show();
        taskEditText.setMaxLines(1);
        // Filters are set after show, so they take effect for everything typed or pasted into the
        // dialog.
        taskEditText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(c.getResources().getInteger(R.integer.maxChar)), //max input length
                new InputFilter() {

                    @Override
                    public CharSequence filter(CharSequence src, int start,
                                               int end, Spanned dst, int dstart, int dend) {

                        // Checks the inserted text from the start and replaces all of it at the
                        // first underscore, space or symbol; pasting "ab_c" becomes "_", pasting
                        // "a b" becomes " ", pasting "x!" inserts nothing, and a plain "abc"
                        // returns null, so it is kept unchanged.
                        for (int i = start; i < end; i++) { //for copy and paste
                            if (src.charAt(i) == '_') //keep a single '_'
                                return "_";
                            if(Character.isSpaceChar(src.charAt(i))) //keep a single space
                                return " ";
                            if(!Character.isLetterOrDigit(src.charAt(i)))
                                return "";
                        }
                        return null;
                    }
                }
        });
        // Suggestions are turned off, which keeps the keyboard from inserting words that the
        // filter would then replace.
        taskEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        taskEditText.requestFocus();

    }

    //Styled Toast
    private void showPromptMsg(String msg, boolean isWarning) {

        Toast to=Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        View toastView = to.getView();
        // On older platforms the default toast view is restyled: the text color, a rounded colored
        // background and the centered position below.
        if (toastView == null) { to.show(); return; } // text toasts have no view on newer platforms
        TextView toastMessage = (TextView) toastView.findViewById(android.R.id.message);
        toastMessage.setTextColor(mContext.getColor(R.color.default_color));

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(50);
        // isWarning chooses the threshold color; false, which every call in this screen passes,
        // gives the recording color used for errors.
        if(isWarning)
            //different colors for different alerts
            shape.setColor(getResources().getColor(R.color.colorThresholdSeekbar, null)); //for warning
        else
            shape.setColor(getResources().getColor(R.color.colorRecording, null)); //for err
        toastView.setBackground(shape);

        toastMessage.setPadding(20, 0, 20, 0);
        to.setGravity(Gravity.CENTER, 0, 0);
        to.show();
    }

    /**
     * Static, so other screens can set the folder; commit writes synchronously, so a read right
     * after this call sees the new value.
     */
    public static void saveTheCurrentFolder(Context c, String currentFolder){
        SharedPreferences mPrefs = c.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);

        SharedPreferences.Editor prefsEditor = mPrefs.edit();

        prefsEditor.putString("currentFolder", currentFolder.toString());
        prefsEditor.commit();

    }

    public static String readTheCurrentFolder(Context c) {
        SharedPreferences mPrefs = c.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        // Falls back to "VARecorder" when nothing is stored, so the default folder is current on
        // first run.
        return mPrefs.getString("currentFolder", "VARecorder");
    }

    /**
     * Linear search of allFiles by full path string; returns -1 for null or no match, so with
     * [/x/A, /x/B] the input "/x/B" gives 1 and "B" gives -1.
     */
    private int currentFileIndex(String currentFileName){
        int ret = -1;
        if(currentFileName == null)
            return ret;
        boolean isInList = false;
        int i = 0;
        for(File eachFile : allFiles){
            if(eachFile.toString().equals(currentFileName)) {
                isInList = true;
                break;
            }
            i++;
        }
        if(isInList){
            ret = i;
        }
        return ret;
    }

    private void displayFilesPathInfo(){

        // Returns when the fragment is no longer attached to a context.
        if(getContext() == null)
            return;

        // requireNonNull throws if the external files directory is unavailable, rather than
        // building a message with a null path.
        String externalDirectory = Objects.requireNonNull(mContext.getExternalFilesDir(null)).getAbsolutePath();

        AlertDialog infoDialog = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.my_folders_path_info))
                .setMessage(getString(R.string.external_directory) + externalDirectory)
                .setPositiveButton(getString(R.string.ok), null)
                .create();

        infoDialog.show();
    }

}
