/*
 * Lets the user tick recordings of one format and send them to another app through the system
 * share sheet. onViewCreated lists the current wav folder or the m4a folder, sorts it newest first
 * and gives the array to AudioListShareAdapter, whose selectedArray holds the per-position ticks
 * that this class reads and writes by index. The ticks and the select-all box go into the saved
 * state and are applied again in onActivityCreated, once the new adapter exists. The done button
 * checks for at least one tick, then shareFiles turns the ticked files into FileProvider URIs and
 * opens a chooser. Cancel returns to AudioListFragment with the format, while back returns there
 * with no arguments.
 */
package com.telrenor.ssrecorder.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telrenor.ssrecorder.Activities.MainActivity;
import com.telrenor.ssrecorder.Adapters.AudioListShareAdapter;
import com.telrenor.ssrecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

/**
 * Passed to AudioListShareAdapter in onViewCreated as its onItemListClick implementation.
 */
public class AudioListShareFragment extends Fragment implements AudioListShareAdapter.onItemListClick {

    private RecyclerView audioList;
    private AudioListShareAdapter audioListShareAdapter;
    private File[] allFiles;
    private File fileToPlay = null;
    private int[] selectedPosition;
    private int currentPosition = 0;
    private AdView adView;
    private Context mContext = null;
    /**
     * Only the exact value wav lists the current folder; anything else goes to the m4a branch of
     * onViewCreated.
     */
    private String currentFormat = "wav";
    private Toolbar recordedFilesTool;
    private Button cancelBtn,doneBtn;
    private CheckBox selectAllBtn;

    private NavController navController;

    public AudioListShareFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A bundle, when present, should hold fileFormatString: its value overwrites wav
        // unchecked, and onViewCreated later calls equals on it.
        Bundle b = getArguments();
        if(b!=null){
            currentFormat=b.getString("fileFormatString");
            Log.d("Bundle",currentFormat);
        }//getArguments()


    }//onCreate

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.mContext = context;

    }//onAttach

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_audio_list_share, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (allFiles == null) return; // no files listed, nothing to save

        //the following Boolean array records for each file
        //whether it is selected
        int numberOfAllFiles=allFiles.length;
        // An empty list stores no selectedList key, which the restore step reads as nothing to
        // apply. Example: three files with only the middle one ticked save [false, true, false].
        if(numberOfAllFiles>0) {
            boolean[] outArray = new boolean[numberOfAllFiles];
            for (int i = 0; i < numberOfAllFiles; i++) {
                if(audioListShareAdapter.selectedArray.get(i)){
                    outArray[i]=true;
                }else{
                    outArray[i]=false;
                }
            }
            savedInstanceState.putBooleanArray("selectedList", outArray);
        }

        // selectAllBtn is assigned in onViewCreated before allFiles, so it is set whenever the
        // early return above has been passed.
        savedInstanceState.putBoolean("selectedAll", selectAllBtn.isChecked());


    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AudioListFragment.saveIsCurrentFragmentPlayer(mContext, false);

        // The view must be inside a navigation host, or findNavController throws
        // IllegalStateException.
        navController = Navigation.findNavController(view);

        audioList = view.findViewById(R.id.audio_list_view);
        adView = view.findViewById(R.id.adView);
        recordedFilesTool = view.findViewById(R.id.recorded_files_tool);
        cancelBtn = view.findViewById(R.id.toolbar_cancel_btn);
        doneBtn = view.findViewById(R.id.toolbar_share_btn);
        selectAllBtn = view.findViewById(R.id.select_all_check_box);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateback();
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelectedFiles();
            }
        });

        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyEachRowViewHolderUpdate(selectAllBtn.isChecked());
            }
        });

        // The wav folder is the current folder under the app's external files directory. The m4a
        // folder is used only when getAppSpecificExternalStorageDirM4a returns true. If no folder
        // can be listed, the list is built empty.
        File wavFolder = new File(mContext.getExternalFilesDir(null), FolderListFragment.readTheCurrentFolder(mContext));
        File m4aFolder = null;
        if (AudioListConverterFragment.getAppSpecificExternalStorageDirM4a(mContext)){
            m4aFolder = new File(mContext.getExternalFilesDir(null),"m4a");
        }

        // Example: format m4a with the m4a flag false leaves m4aFolder null, so neither branch
        // assigns allFiles; on a first view it is still null and becomes the empty array below.
        if(currentFormat.equals("wav")) {
            allFiles = wavFolder.listFiles();
        }else if (m4aFolder !=null){
            allFiles = m4aFolder.listFiles();
        }
        if (allFiles == null) allFiles = new File[0]; // no readable folder, nothing to list
        // newest files first
        Arrays.sort(allFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o2.lastModified(), o1.lastModified());
            }
        });


        // Sorting happens before the adapter is built, so selectedArray position i means
        // allFiles[i]; the save, restore, select-all and share loops all depend on that.
        audioListShareAdapter = new AudioListShareAdapter(allFiles,AudioListShareFragment.this);

        audioList.setHasFixedSize(true);
        audioList.setLayoutManager(new LinearLayoutManager(getContext()));
        audioList.setAdapter(audioListShareAdapter);

    }//onViewCreated

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The toolbar is looked up in onViewCreated, which runs first, so this is null only if the
        // layout has no toolbar with that id.
        if (recordedFilesTool != null) {
            ((AppCompatActivity)requireActivity()).setSupportActionBar(recordedFilesTool);
            Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).setTitle("");
            setHasOptionsMenu(false);
        }

        // This runs after onViewCreated, so the adapter built there already exists.
        if (savedInstanceState != null) {

            //restore the selection saved in onSaveInstanceState

            selectAllBtn.setChecked(savedInstanceState.getBoolean("selectedAll"));

            // Ticks are applied by position to the freshly listed and sorted array, so each lands
            // on the same file only while the folder's files and modification times are unchanged.
            // getBooleanArray returns null when the key is absent, as it is for an empty list.
            if(savedInstanceState.getBooleanArray("selectedList")!=null) {
                boolean[] restoredList = savedInstanceState.getBooleanArray("selectedList");

                if (restoredList != null && audioListShareAdapter != null) {
                    for (int i = 0; i < restoredList.length; i++) {
                        audioListShareAdapter.selectedArray.put(i, restoredList[i]);
                    }

                    // A single redraw after every entry is written, so rows already bound show the
                    // restored ticks.
                    audioListShareAdapter.notifyDataSetChanged();
                }
            }
        }

        // navigate throws IllegalArgumentException when the action is not reachable from the
        // current destination; it is swallowed, so the press has no effect then.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                try {
                    navController.navigate(R.id.action_audioListShareFragment_to_audioListFragment);
                } catch (IllegalArgumentException ignored) {

                }
            }
        };
        // Tied to the view lifecycle owner, so each recreated view registers one callback and the
        // old one goes away with its view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);


    }//onActivityCreated


    @Override
    public void onClickListener(File file, int position) {

        fileToPlay= file;
        currentPosition = position;

        // A ticked select-all box is cleared when the clicked row's entry is false; no path here
        // sets it back, so ticking the last unticked row leaves it clear.
        if(selectAllBtn.isChecked()) {
            if (!audioListShareAdapter.selectedArray.get(position)) {
                selectAllBtn.setChecked(false);
            }
        }

    }//onClickListener


    private String msTohhmmss(long l) {
        int hr = (int) (l / (3600 * 1000));
        long rem = l - hr * 3600 * 1000;
        int mn = (int) rem / (60 * 1000);
        rem = rem - mn * 60 * 1000;
        int sec = (int) rem / 1000;

        String hrStr = "", mnStr = "", secStr = "";

        if (hr < 10)
            hrStr = "0" + hr;
        else
            hrStr = "" + hr;
        if (mn < 10)
            mnStr = "0" + mn;
        else
            mnStr = "" + mn;
        if (sec < 10)
            secStr = "0" + sec;
        else
            secStr = "" + sec;

        return hrStr + ":" + mnStr + ":" + secStr;
    }//msTohhmmss


    /**
     * Sends the format under the key onCreate reads; if navigate throws, the exception is
     * swallowed and this screen stays.
     */
    private void navigateback() {
        Bundle bundle = new Bundle();
        bundle.putString("fileFormatString", currentFormat);
        try {
            navController.navigate(R.id.action_audioListShareFragment_to_audioListFragment, bundle);
        }catch (IllegalArgumentException ignored){

        }
    }

    /**
     * Puts the same value at positions 0 to allFiles.length - 1, redrawing the list on every pass.
     * Example: two files with checked false give entries 0 and 1 false; an empty list changes
     * nothing.
     */
    private void notifyEachRowViewHolderUpdate(boolean checked) {
        for(int spinnerSelected=0; spinnerSelected<allFiles.length;spinnerSelected++){
            audioListShareAdapter.selectedArray.put(spinnerSelected,checked);
            audioListShareAdapter.notifyDataSetChanged();
        }

    }//notifyEachRowViewHolderUpdate


    private void deleteSelectedFiles() {
        boolean isSelected = false;
        // Only checks whether any entry is ticked; none gives a centered toast, and one or more
        // hands off to shareFiles.
        for (int spinnerSelected = 0; spinnerSelected < allFiles.length; spinnerSelected++) {
            if (audioListShareAdapter.selectedArray.get(spinnerSelected)) {
                isSelected = true;
            }
        }

        if (!isSelected){
            Toast noItemsSelectedToast = Toast.makeText(getContext(),getString(R.string.no_files_selected),Toast.LENGTH_SHORT);
            noItemsSelectedToast.setGravity(Gravity.CENTER, 0,0);
            noItemsSelectedToast.show();
        }else{
            shareFiles();
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume: without a recorded purchase the banner is shown and a fresh ad
        // is requested, otherwise it is hidden.
        if (!MainActivity.readPurchaseStatus(mContext)) {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }else{
            adView.setVisibility(View.GONE);
        }


    }//onResume


    @Override
    public void onDestroy() {
        super.onDestroy();

        adView = null;

    }


    /**
     * Collects the selected files in list order and wraps each one in a content URI from the
     * FileProvider with authority "com.telrenor.ssrecorder.fileprovider". This string must match
     * the provider declared for the app. getUriForFile throws IllegalArgumentException for a file
     * outside the provider's configured paths.
     */
    private void shareFiles() {
        ArrayList<File> filesToShare = new ArrayList<>();


        for (int spinnerSelected = 0; spinnerSelected < allFiles.length; spinnerSelected++) {
            if (audioListShareAdapter.selectedArray.get(spinnerSelected)) {
                // Files are collected in list order, so the chooser gets them newest first.
                filesToShare.add(allFiles[spinnerSelected]);
            }
        }
        ArrayList<Uri> multipleFiles = new ArrayList<>();



            int filesToShareCount=filesToShare.size();
            // URI k is built from filesToShare element k and inserted at index k, so both lists
            // stay aligned; each URI also gets a read grant for this app's own package name.
            for (int k=0;k<filesToShareCount;k++) {

                multipleFiles.add(k,FileProvider.getUriForFile(requireContext(), "com.telrenor.ssrecorder" + ".fileprovider", filesToShare.get(k)));
                mContext.grantUriPermission(mContext.getPackageName(),multipleFiles.get(k), Intent.FLAG_GRANT_READ_URI_PERMISSION);

            }

            Intent intent = new Intent()
                    .setAction(Intent.ACTION_SEND_MULTIPLE)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, multipleFiles)
                    .setType("audio/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // ActivityNotFoundException, thrown when nothing can handle the chooser, is shown
                // as a toast with its text; the other listed exceptions are swallowed and leave
                // the screen as it was.
                requireContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.share_multiple_files)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_SHORT).show();
            } catch (IllegalArgumentException | IllegalStateException | NullPointerException ignored) {

            }


    }

}
