/*
 * Lets the user tick recordings of one format and delete them after a confirmation. onCreate takes
 * the format from the arguments. onViewCreated lists the matching folder, sorts it newest first
 * and hands that same array to AudioListEditAdapter, whose selectedArray holds the tick state for
 * each position. The fragment reads and writes that shared state by index: the select-all box sets
 * every entry, a row click can untick the box, and the done button deletes every ticked file.
 * Cancel and a finished deletion return to AudioListFragment with the format, while the back
 * button returns there with no arguments.
 */
package com.telrenor.ssrecorder.Fragments;

import android.app.AlertDialog;
import android.content.Context;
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
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telrenor.ssrecorder.Activities.MainActivity;
import com.telrenor.ssrecorder.Adapters.AudioListEditAdapter;
import com.telrenor.ssrecorder.R;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Passed to AudioListEditAdapter in onViewCreated as its onItemListClick implementation.
 */
public class AudioListEditFragment extends Fragment implements AudioListEditAdapter.onItemListClick {

    private RecyclerView audioList;
    private AudioListEditAdapter audioListEditAdapter;
    private File[] allFiles;
    private File fileToPlay = null;
    private int[] selectedPosition;
    private int currentPosition = 0;
    private AdView adView;
    private Context mContext = null;
    /**
     * Only the exact value wav lists the current folder; any other value takes the m4a branch in
     * onViewCreated.
     */
    private String currentFormat = "wav";
    private Toolbar recordedFilesTool;
    private Button cancelBtn,doneBtn;
    private CheckBox selectAllBtn;

    private NavController navController;

    public AudioListEditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a bundle is present it should carry fileFormatString, because its value replaces
        // wav unchecked and onViewCreated calls equals on it.
        Bundle b = getArguments();
        if(b!=null){
            currentFormat=b.getString("fileFormatString");
            Log.d("Fragment",currentFormat);
        }//getArguments()

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_audio_list_edit, container, false);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.mContext = context;

    }//onAttach

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // recordedFilesTool is found in onViewCreated, which runs before onActivityCreated, so it
        // is null here only when the layout lacks the toolbar id.
        if (recordedFilesTool != null) {
            ((AppCompatActivity)requireActivity()).setSupportActionBar(recordedFilesTool);
            ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle("");
            setHasOptionsMenu(false);
        }

        // NavController.navigate throws IllegalArgumentException when the action is not available
        // from the current destination; the catch swallows it, so the back press then does
        // nothing.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                try {
                    navController.navigate(R.id.action_audioListEditFragment_to_audioListFragment);
                }catch (IllegalArgumentException e){

                }
            }
        };
        // Bound to the view lifecycle owner, so the callback is removed when the view is destroyed
        // and each new view adds a fresh one instead of piling them up.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);


    }//onActivityCreated


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AudioListFragment.saveIsCurrentFragmentPlayer(mContext, false);

        // The view must sit inside a navigation host; findNavController throws
        // IllegalStateException otherwise.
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

        // The adapter gets the array after sorting, so position i in selectedArray refers to
        // allFiles[i]; every later loop in this class relies on that match.
        audioListEditAdapter = new AudioListEditAdapter(allFiles,AudioListEditFragment.this);

        audioList.setHasFixedSize(true);
        audioList.setLayoutManager(new LinearLayoutManager(getContext()));
        audioList.setAdapter(audioListEditAdapter);

    }//onViewCreated

    @Override
    public void onClickListener(File file, int position) {

        fileToPlay= file;
        currentPosition = position;

        // If select-all is ticked and the clicked row's entry is false, the box is unticked.
        // Nothing here ticks it again, so ticking the last unticked row leaves the box clear.
        if(selectAllBtn.isChecked()) {
            if (!audioListEditAdapter.selectedArray.get(position)) {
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
     * Passes the current format under the same key onCreate reads; a failed navigate is swallowed
     * and the user stays on this screen.
     */
    private void navigateback() {
        Bundle bundle = new Bundle();
        bundle.putString("fileFormatString", currentFormat);
        try{
            navController.navigate(R.id.action_audioListEditFragment_to_audioListFragment,bundle);}
        catch (IllegalArgumentException e){

        }
    }


    /**
     * Writes the same value for positions 0 to allFiles.length - 1 and redraws the whole list once
     * per position. Example: three files and checked true give entries 0, 1 and 2 true; an empty
     * list writes nothing.
     */
    private void notifyEachRowViewHolderUpdate(boolean checked) {
        for(int spinnerSelected=0; spinnerSelected<allFiles.length;spinnerSelected++){
            audioListEditAdapter.selectedArray.put(spinnerSelected,checked);
            audioListEditAdapter.notifyDataSetChanged();


        }


    }//notifyEachRowViewHolderUpdate


    private void deleteSelectedFiles() {
        boolean isSelected = false;
        // This first pass only looks for any ticked entry, so zero ticks ends in a centered toast
        // without opening the dialog.
        for (int spinnerSelected = 0; spinnerSelected < allFiles.length; spinnerSelected++) {
            if (audioListEditAdapter.selectedArray.get(spinnerSelected)) {
                isSelected = true;
            }
        }

        if (!isSelected){
            Toast noItemsSelectedToast = Toast.makeText(getContext(),getString(R.string.no_files_selected),Toast.LENGTH_SHORT);
            noItemsSelectedToast.setGravity(Gravity.CENTER, 0,0);
            noItemsSelectedToast.show();
        }else{
            new AlertDialog.Builder(mContext,R.style.MyAlertDialogTheme)
                    .setTitle(getString(R.string.delete_confirm))
                    .setMessage(getString(R.string.sure_delete_selected))
                    .setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> {
                        // Deletes by index, so allFiles must still be the array the adapter shows.
                        // The boolean from File.delete is ignored, and navigateback then leaves
                        // the screen instead of redrawing this list.
                        for (int spinnerSelected = 0; spinnerSelected < allFiles.length; spinnerSelected++) {
                            if (audioListEditAdapter.selectedArray.get(spinnerSelected)) {
                                allFiles[spinnerSelected].delete();
                            }
                        }

                        navigateback();

                    })
                    .setNegativeButton(getString(R.string.no), (dialogInterface, i) -> {

                    })
                    .create()
                    .show();

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a new ad request is made each time the fragment returns while
        // no purchase is recorded; a recorded purchase hides the banner.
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
}
