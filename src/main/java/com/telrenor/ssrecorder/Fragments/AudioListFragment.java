/*
 * Lists the audio files of one storage folder, newest first: either the current wav folder or the
 * converted m4a folder. A chosen file plays through a separate PlayerService. The player dialog
 * sends command codes and seek positions as local broadcasts, and two receivers carry play state
 * and position back to the buttons and seek bar; the receivers are registered in onResume and
 * removed in onPause. SharedPreferences hold the recent wav path, the now-playing file and a
 * player-screen flag, so a recreated screen can reattach to a running service. Rows can also be
 * copied into another folder on a background thread, sent to trimming behind a purchase check, or
 * opened on other screens by navigation.
 */
package com.telrenor.ssrecorder.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telrenor.ssrecorder.Activities.MainActivity;
import com.telrenor.ssrecorder.Adapters.AudioListAdapter;
import com.telrenor.ssrecorder.Adapters.FolderListMoveToAdapter;
import com.telrenor.ssrecorder.AppRater;
import com.telrenor.ssrecorder.R;
import com.telrenor.ssrecorder.Services.PlayerService;
import com.telrenor.ssrecorder.Singleton;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class AudioListFragment extends Fragment implements AudioListAdapter.onItemListClick, FolderListMoveToAdapter.onItemListClick {

    /**
     * Set in onViewCreated. Every navigation call in this class goes through it inside a catch for
     * IllegalArgumentException, which NavController throws when an action does not fit the current
     * destination.
     */
    private NavController navController;
    private RecyclerView audioList;
    private AudioListAdapter audioListAdapter = null;
    /**
     * Files of the listed folder, sorted by last-modified time with the newest first. It stays
     * null when the folder cannot be listed. The adapter can replace it through updateAllFiles,
     * and currentFileIndex and the title count read whichever array is current.
     */
    private File[] allFiles;
    /**
     * Target folders for a copy. The array is rebuilt each time the folder picker opens and leaves
     * out the current folder and the m4a folder.
     */
    private File[] allFolders;
    private Toolbar recordedFilesTool;
    /**
     * Local view of whether the service is playing. PlayerStatus broadcasts overwrite it, and the
     * play button flips it without waiting for a reply.
     */
    private boolean isPlaying = false;
    private File fileToPlay = null;
    /**
     * Set to a list index when a row is chosen or the recent file is found. A PlayerStatus
     * broadcast overwrites it with a playback position in milliseconds, which the end-of-track
     * test then compares with currentMediaDuration.
     */
    private int currentPosition = 0;
    /**
     * "wav" selects the wav folder, the home icon, the main menu and the back-to-record route. Any
     * other value is handled as the converted m4a list.
     */
    private String currentFormat = "wav";
    /**
     * Read only in m4a mode. True sends back and home to the folder list; false sends them to the
     * converter list.
     */
    private boolean isFromFolderList = false;
    /**
     * Full-screen cover shown while a copy runs. Its touch listener swallows every touch, so the
     * list cannot be used until the copy ends.
     */
    private View viewCover;
    private ProgressBar movingFileProgress;
    /**
     * Non-null while the folder picker is shown, which stops a second picker from opening. It is
     * cleared on cancel and on a confirmed copy.
     */
    private Dialog listDialog = null;
    private Context mContext = null;
    private RecyclerView folderList;
    private FolderListMoveToAdapter folderListMoveToAdapter;
    private TextView creatingWave = null;
    /**
     * Absolute folder paths shown by displayFilesPathInfo. m4aPath is assigned only when the
     * converter setting says the m4a folder is used.
     */
    private String wavPath, m4aPath;
    /**
     * Path that onResume opens automatically. It comes from the arguments or, when a running
     * service is found, from prefs. onPause clears it, so only the first resume after it is set
     * opens the dialog.
     */
    private String recentRecording = null;
    /**
     * Length in milliseconds, measured when the player dialog opens. It is the seek bar maximum
     * and the reference for the 50 ms end-of-track test.
     */
    private int currentMediaDuration = 0;
    /**
     * True while the user drags the thumb, so CurrentPosition updates do not move the thumb or
     * overwrite the time text under the finger.
     */
    private boolean isUserMovingBar = false;
    /**
     * True after the service reports that the track reached its end. The play button then restarts
     * from 0, previous and next only show a toast, and a dragged thumb snaps back to 0 when
     * released.
     */
    private boolean isStoppedByPlayer = false;
    /**
     * The file picked for copying. Both it and the position below are read later, when the user
     * confirms a target folder.
     */
    private File sourceFileToMove;
    private int selectedFilesPosition = 0;
    private AdView adView;
    private AdView adViewRect;
    /**
     * Non-null while the player dialog is shown. It blocks a second dialog and makes onResume
     * leave the banner ad alone.
     */
    private Dialog playerDialog;
    private ImageView closeImageView;
    private TextView fileCurrentProgress;
    private TextView fileLengthTxtView;
    private TextView fileNameTxtView;
    private ImageButton playBtn;
    private SeekBar seekBar;
    private ImageButton rootFolder;
    private ImageButton previousBtn;
    private ImageButton nextBtn;

    //=========
    // Functions to read media duration in millisecond
    private int getMediaDuration(File file) {
        // A throwaway MediaPlayer is prepared synchronously only to read the length, then released
        // on both the success path and the IOException path. A failed read yields 0, which gives
        // the seek bar an empty range.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.prepare();
            int mediaDuration = mediaPlayer.getDuration();
            mediaPlayer.release();
            return mediaDuration;
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
        }
        return 0;
    }

    /**
     * The null checks are needed because these views exist only after popUpDialogUISettings has
     * built the dialog, and broadcasts can arrive before that.
     */
    private void refreshSeekBarAndRemainingTime(int currentPos) {
        if (seekBar != null) seekBar.setProgress(currentPos);
        if (fileCurrentProgress != null) {
            fileCurrentProgress.setText(msTohhmmss(currentPos));
        }
    }

    /**
     * Puts the player back in its idle state: play icon, thumb at 0, time text at zero and
     * isPlaying false. Setting isStoppedByPlayer is left to the caller.
     */
    private void playingEndAndRefreshUI() {
        if (playBtn != null) {
            playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_baseline_play_48, null));
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        if (fileCurrentProgress != null) {
            fileCurrentProgress.setText("00:00:00");
        }
        isPlaying = false;
    }
    //==============

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Fragment cycle", "on Create");

        // The arguments choose the mode. "fileFormatString" picks wav or m4a, "isFromFolderList"
        // picks the back target, and "recentRecording" names a file that onResume opens
        // automatically.
        Bundle args = this.getArguments();
        if (args != null) {
            currentFormat = args.getString("fileFormatString");
            isFromFolderList = args.getBoolean("isFromFolderList");
            recentRecording = args.getString("recentRecording");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // This runs after onViewCreated, so recordedFilesTool has already been found and can
        // become the action bar. setHasOptionsMenu makes onCreateOptionsMenu run for this
        // fragment.
        super.onActivityCreated(savedInstanceState);

        // Set this fragment always on,screen will not be locked when activated
        lockTheScreen((AppCompatActivity) getActivity());

        // Set Toolbar
        if (recordedFilesTool != null) {
            ((AppCompatActivity) requireActivity()).setSupportActionBar(recordedFilesTool);
            setHasOptionsMenu(true);
        }
        // Adding call back when pressing back buttons
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            // Back follows the same routes as the toolbar home item. Wav goes to the record
            // screen; m4a goes to the folder list when opened from there, and to the converter
            // list otherwise. A navigate that does not fit the current destination is swallowed,
            // so the press does nothing.
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                boolean isWav = false;
                if (currentFormat.equals("wav")) {
                    isWav = true;
                }
                // IllegalArgumentException should not happen or app will crash
                try {
                    if (!isWav) {
                        // Goes to convert page or list of folders
                        if (!isFromFolderList) {
                            // When converted to M4A directly, goes to audioListConvertFragment
                            navController.navigate(R.id.action_audioListFragment_to_audioListConverterFragment);
                        } else {
                            // From Folder list, goes to folder list
                            navController.navigate(R.id.action_audioListFragment_to_folderListFragment);
                        }
                    } else {
                        // In case wavFile , goes to record page
                        navController.navigate(R.id.action_audioListFragment_to_recordFragment);
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        };
        // The callback is bound to this screen's view, so it goes when the screen is left.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The player flag in prefs tells whether the previous instance of this screen had set it.
        // If it had and the service still runs, the mode, origin and file are restored from prefs,
        // so onResume reopens the dialog on the file being played.
        super.onViewCreated(view, savedInstanceState);

        // set isPlayer
        if (readIsCurrentFragmentPlayer(mContext)) {
            // When player service run
            if (PlayerService.isPlayerServiceRunning) {
                // Recover the last played file from prefs
                recentRecording = readTheLastFilePath();

                // Asks the service for its state. onResume sends the same query again after the
                // receivers are registered.
                sendCommandPlayerCode(PlayerService.PLAYER_CHECK_POSITION_ISPLAYING);

                // Restore the format and origin of the file being played
                Pair pair = readNowPlayingWavM4aFile(mContext);
                // Only wav plays are stored as recentFilePath, so in m4a mode the path comes from
                // the now-playing record instead.
                if (pair.getIsWav()) {
                    currentFormat = "wav";
                } else {
                    currentFormat = "m4a";
                    recentRecording = pair.getPath();
                }

                isFromFolderList = pair.getIsFromFolder();

                // Assumed true until a PlayerStatus reply says otherwise.
                isPlaying = true;
            } else {
                isPlaying = false;
            }
        }

        // Setting current fragment is player for it to saved when other fragment launched
        saveIsCurrentFragmentPlayer(mContext, true);

        navController = Navigation.findNavController(view);
        audioList = view.findViewById(R.id.audio_list_view);
        recordedFilesTool = view.findViewById(R.id.recorded_files_tool);
        movingFileProgress = view.findViewById(R.id.moving_file_progress);

        // Fragment that displays WavFiles, setupBackButton to navigate_back to home
        if (currentFormat.equals("wav")) {
            // The icon matches where home leads: a home icon for the wav list, which goes to the
            // record screen, and a back arrow for the m4a list.
            recordedFilesTool.setNavigationIcon(R.drawable.ic_home_24dp);
        } else {
            // Convert To M4a file set to go back
            recordedFilesTool.setNavigationIcon(R.drawable.ic_arrow_back);
        }

        // Banner on the list screen. popUpDialogUISettings hides it, and stopAndDismissDialogue
        // and onResume show it again for non-buyers.
        adView = view.findViewById(R.id.adView);

        // Setting cover layout
        viewCover = view.findViewById(R.id.view_cover);
        // Returning true consumes every touch, so the list underneath receives none while the
        // cover is visible.
        viewCover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Resolve the current wav folder and the converted m4a folder
        String folderName = FolderListFragment.readTheCurrentFolder(mContext);
        // readTheCurrentFolder gives a folder name under the app's external files directory, and
        // the wav list is that folder.
        File appSpecificExternalDirWav = new File(mContext.getExternalFilesDir(null), folderName);
        wavPath = appSpecificExternalDirWav.toString();
        File appSpecificExternalDirM4a = null;
        // When this setting is off, the m4a folder stays null. In m4a mode allFiles then stays
        // null, and the method returns before any adapter or title is set.
        boolean isSaveToM4aFolder = AudioListConverterFragment.getAppSpecificExternalStorageDirM4a(mContext);
        if (isSaveToM4aFolder) {
            appSpecificExternalDirM4a = new File(mContext.getExternalFilesDir(null), "m4a");
            m4aPath = appSpecificExternalDirM4a.toString();
        }

        // Read from Local Storage
        if (currentFormat.equals("wav")) {
            // listFiles returns null when the folder is missing or cannot be read. The early
            // return below then leaves the list empty and the title unchanged.
            allFiles = appSpecificExternalDirWav.listFiles();
        } else {
            // Converted m4a file
            if (appSpecificExternalDirM4a!= null) {
                allFiles = appSpecificExternalDirM4a.listFiles();
            }
        }

        // Check file exists or not
        if (allFiles == null) return;

        // Sort files last modified order
        Arrays.sort(allFiles, new Comparator<File>() {
            @Override
            public int compare(File f, File f2) {
                // The arguments are reversed to sort in descending order. Files modified at 100
                // and 200 come out as 200, then 100, so the newest is first.
                return Long.compare(f2.lastModified(), f.lastModified());
            }
        });

        // DisplayFiles
        if (audioListAdapter == null) {
            // Built only on the first view creation of this instance. When the view is recreated,
            // the existing adapter is attached again as it is.
            audioListAdapter = new AudioListAdapter(allFiles, AudioListFragment.this);
        }

        audioList.setHasFixedSize(true);
        audioList.setLayoutManager(new LinearLayoutManager(getContext()));
        audioList.setAdapter(audioListAdapter);

        if (currentFormat.equals("wav")) {
            String folderType = FolderListFragment.readTheCurrentFolder(mContext);
            // The folder named VARecorder is shown under the localized default-folder name. With
            // three files the title reads "(3) name".
            if (folderType.equals("VARecorder")) {
                folderType = getString(R.string.app_default_folder);
            }
            recordedFilesTool.setTitle("(" + String.valueOf(allFiles.length) + ") " + folderType);
        } else {
            recordedFilesTool.setTitle("(" + String.valueOf(allFiles.length) + ") " + getString(R.string.converted_m4a_files));
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
        Log.d("Fragment cycle", "mContext attched");
    }

    @Override
    public void updateFileNumber(int newNumber) {
        // Called by the adapter with a new count. It rebuilds the title by the same rule as
        // onViewCreated.
        if (currentFormat.equals("wav")) {
            String folderType = FolderListFragment.readTheCurrentFolder(mContext);
            if (folderType.equals("VARecorder")) {
                folderType = getString(R.string.app_default_folder);
            }
            recordedFilesTool.setTitle("(" + String.valueOf(newNumber) + ") " + folderType);
        } else {
            recordedFilesTool.setTitle("(" + String.valueOf(newNumber) + ") " + getString(R.string.converted_m4a_files));
        }
    }

    @Override
    public void updateAllFiles(File[] newFiles) {
        // The adapter hands back its current array, so index lookups and the title count use the
        // adapter's latest data.
        allFiles = newFiles;
    }

    @Override
    public void navigateToCompressor(File input, int pos) {
        // The converter screen receives the row position and a flag saying it was opened from a
        // row.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFromItemRow", true);
        bundle.putInt("position", pos);

        // IllegalArgumentException should not happen or app will crash
        try {
            navController.navigate(R.id.action_audioListFragment_to_audioListConverterFragment, bundle);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onClickListener(File input, int pos, boolean isResumeByPlayer) {
        // When isResumeByPlayer is true, only the file and index are recorded and no dialog opens.
        fileToPlay = input;
        currentPosition = pos;

        if (!isResumeByPlayer) popUpDialogUISettings();

    }


    @Override
    public void choosedSourceFileToMove(File sourceFile, int selectedPos) {
        sourceFileToMove = sourceFile;

        popListToChooseFolder();

        // Set after the picker is shown. It is first read only when the user confirms a folder, so
        // this order has no effect.
        selectedFilesPosition = selectedPos;
    }

    @Override
    public void chooseAudioToTrim(File input, int position) {
        // Trimming requires a purchase
        if (!MainActivity.readPurchaseStatus1(mContext)) {
            // Trimming opens only when readPurchaseStatus1 is true; otherwise the buy prompt
            // appears and nothing else happens.
            displayPurchasePrompt();
        } else {
            // The trim screen receives the full path under "fileName".
            Bundle bundle = new Bundle();
            bundle.putString("fileName", input.toString());
            // IllegalArgumentException should not happen or app will crash
            try {
                navController.navigate(R.id.action_audioListFragment_to_trimAudioFragment, bundle);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    public static void copy(File src, File dst) throws IOException {
        // The nested try/finally blocks close the output first, then the input, whether the copy
        // succeeds or throws. An exception from either stream goes to the caller.
        InputStream in = new FileInputStream(src);
        try {
            // FileOutputStream truncates an existing target, so a file of the same name in the
            // target folder is overwritten.
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                final byte[] data = new byte[1024];
                int len;
                // read returns -1 at end of file and never 0 for this non-empty buffer, so the
                // loop ends at EOF, and an empty source leaves an empty target. Example: a
                // 2500-byte file is written as 1024, 1024 and 452 bytes.
                while ((len = in.read(data)) > 0) {
                    out.write(data, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    @Override
    public void onClickListenerMoveToTargetFolder(File folderFile) {
        // The current folder and the target are compared by name. getName returns the last path
        // element, so a bare name and a full path compare alike.
        String sourceFolder = FolderListFragment.readTheCurrentFolder(mContext);
        if (sourceFolder == null) return;
        File sourceFile = new File(sourceFolder);
        // The picker already leaves out the current folder, so this error is a second check of the
        // same rule.
        if (folderFile.getName().equals(sourceFile.getName())) {
            //  Show it's not possible since operation on same folder
            Toast toast = Toast.makeText(mContext, getString(R.string.same_source_target_folder_error), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // Display the default folder with its readable name
            String targetPath = folderFile.getName();
            // The default folder is shown with its localized name in brackets after the real name.
            String showTargetPath = targetPath;
            if (targetPath.equals("VARecorder")) {
                showTargetPath = targetPath + " (" + getString(R.string.app_default_folder) + ")";
            }
            // Confirmation dialog
            new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme)
                    .setTitle(getString(R.string.move_confirm))
                    .setMessage(getString(R.string.move_confirm_details_move) + "\n" + sourceFileToMove.getName() + "\n\n" + getString(R.string.details_to_folder) + "\n" + showTargetPath)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Both dialogs close first. listDialog is reset so the next copy
                            // request can open a new picker.
                            dialog.dismiss();

                            // Dismiss list dialogue
                            listDialog.dismiss();
                            listDialog = null;

                            // Visibility dialogue cover and progress bar
                            movingFileProgress.setVisibility(View.VISIBLE);
                            // The cover and spinner stay until one of the two main-thread posts
                            // below hides them.
                            viewCover.setVisibility(View.VISIBLE);

                            // Copy the source file into the target folder in background
                            new Thread() {
                                public void run() {
                                    try {
                                        // The copy keeps the source file name inside the chosen
                                        // folder.
                                        File targetFile = new File(folderFile, sourceFileToMove.getName());
                                        copy(sourceFileToMove, targetFile);

                                        // GoBack to main UI thread
                                        if (mContext == null) return;
                                        // View changes must run on the main thread, so the result
                                        // is posted to the main looper.
                                        new Handler(mContext.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The UI update is skipped when any view or the
                                                // adapter it needs is missing.
                                                if (viewCover == null || movingFileProgress == null || audioListAdapter == null || recordedFilesTool == null)
                                                    return;
                                                // Visibility dialogue cover and progress bar
                                                movingFileProgress.setVisibility(View.INVISIBLE);
                                                // The final state is GONE; the INVISIBLE call just
                                                // before it has no visible effect.
                                                movingFileProgress.setVisibility(View.GONE);
                                                viewCover.setVisibility(View.INVISIBLE);
                                                // Removes the row at the position stored when the
                                                // file was chosen.
                                                audioListAdapter.updateAfterDeleteItem(selectedFilesPosition);

                                                // Update files number
                                                String folderType = FolderListFragment.readTheCurrentFolder(mContext);
                                                if (folderType.equals("VARecorder")) {
                                                    folderType = getString(R.string.app_default_folder);
                                                }
                                                // allFiles is the array the adapter last handed to
                                                // updateAllFiles, or the original listing if it
                                                // never did.
                                                recordedFilesTool.setTitle("(" + String.valueOf(allFiles.length) + ") " + folderType);
                                            }
                                        });
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        if (mContext == null) return;
                                        // A failed copy lifts the cover again and says so.
                                        new Handler(mContext.getMainLooper()).post(() -> {
                                            // On failure the cover and spinner are hidden and a
                                            // toast reports it; the row stays in the list.
                                            if (viewCover == null || movingFileProgress == null || mContext == null) return;
                                            movingFileProgress.setVisibility(View.GONE);
                                            viewCover.setVisibility(View.INVISIBLE);
                                            Toast.makeText(mContext, getString(R.string.move_failed), Toast.LENGTH_LONG).show();
                                        });
                                    }
                                }
                            }.start();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    })
                    .create().show();

        }

    }

    // Listening to status messages from PlayerService
    private BroadcastReceiver mMessagePlayerStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as not playing at position 0.
            boolean receivedMsg = intent.getBooleanExtra("isPlaying", false);
            int currentPos = intent.getIntExtra("position", 0);
            isPlaying = receivedMsg;
            currentPosition = currentPos;
            Log.d("PlayerService", "  check status and return isPlaying = " + String.valueOf(isPlaying) + " ---- Current Position :" + String.valueOf(currentMediaDuration));
            if (playBtn != null) {
                if (isPlaying) {
                    Log.d("PlayerService", "Received msg, isPlaying" + String.valueOf(isPlaying));

                    // Adjust button pause
                    playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_baseline_pause_48, null));
                    isStoppedByPlayer = false;
                } else {
                    // End of track is taken as a paused state within 50 ms of the measured length.
                    // Example: with a length of 12000 and a position of 11970 the gap is 30, so
                    // the player resets; a position of 6000 moves the thumb to 6000 instead.
                    Log.d("PlayerService", "received message if false isPlaying" + String.valueOf(isPlaying));
                    // Show resume button
                    playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_baseline_play_48, null));
                    // Reset the UI if the position is nearly the duration
                    if (Math.abs(currentPosition - currentMediaDuration) < 50) {
                        // case finished playing
                        playingEndAndRefreshUI();
                        // This makes the next play tap restart from 0 instead of resuming.
                        isStoppedByPlayer = true;
                    } else {
                        // A pause in mid-track only moves the thumb and the time text to the
                        // reported position.
                        refreshSeekBarAndRemainingTime(currentPos);
                        isStoppedByPlayer = false;
                    }
                }
            }
        }
    };

    // Listening to position updates and end of playing from PlayerService
    private BroadcastReceiver currentPositionMsg = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int currentPos = intent.getIntExtra("currentPosition", 0);
            // Overwritten on every update, so the flag follows only the latest report.
            isStoppedByPlayer = intent.getBooleanExtra("isFinishedPlaying", false);
            // avoid update text when moving bar
            if (!isUserMovingBar) {
                // While the thumb is dragged, the incoming position is ignored so the thumb stays
                // under the finger.
                refreshSeekBarAndRemainingTime(currentPos);
            }
            // Update UI if end of playing happens
            if (isStoppedByPlayer) playingEndAndRefreshUI();
        }
    };

    //========================

    private void popUpDialogUISettings() {
        // A second open request while the dialog is shown is ignored. The length is read before
        // the dialog is built because the seek bar range and the length text need it.
        if (playerDialog != null) return;

        // Calculate Media duration
        currentMediaDuration = getMediaDuration(fileToPlay);

        // Define and save current player file it is m4a or wavFile
        saveNowPlayingWavM4aFile(mContext, fileToPlay.toString(), currentFormat.equals("wav"), isFromFolderList);

        // Initializing
        isStoppedByPlayer = false;

        // Make dialog background transparent
        playerDialog = new Dialog(requireContext());
        // getWindow can return null, so requireNonNull fails at once. The transparent background
        // lets only the layout's own drawing show.
        Objects.requireNonNull(playerDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and outside taps cannot close the dialog, so the close icon is the way out, through
        // stopAndDismissDialogue.
        playerDialog.setCanceledOnTouchOutside(false);
        playerDialog.setCancelable(false);


        playerDialog.setContentView(R.layout.fragment_play);

        // Assigning player view
        closeImageView = playerDialog.findViewById(R.id.close_image_view);
        // These fields point into the dialog layout and are reused by the receivers, which
        // null-check them.
        fileCurrentProgress = playerDialog.findViewById(R.id.current_progress_text_view);
        fileLengthTxtView = playerDialog.findViewById(R.id.file_length_text_view);
        fileNameTxtView = playerDialog.findViewById(R.id.file_name_text_view);
        playBtn = playerDialog.findViewById(R.id.play_btn);
        seekBar = playerDialog.findViewById(R.id.seekBar);
        adViewRect = playerDialog.findViewById(R.id.adViewRect);

        previousBtn = playerDialog.findViewById(R.id.previousButton);
        nextBtn = playerDialog.findViewById(R.id.nextButton);

        // Define Listeners
        //==========
        // closeImageView click listener
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is disabled and dimmed for 500 ms, so repeated quick taps are ignored.
                closeImageView.setEnabled(false);
                closeImageView.setAlpha(0.5F);
                closeImageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (closeImageView != null) {
                            closeImageView.setEnabled(true);
                            closeImageView.setAlpha(1F);
                        }
                    }
                }, 500);
                // Closing the dialog also stops the service.
                stopAndDismissDialogue();
                AppRater.app_launched(mContext);

            }
        });
        // previousButton click listener
        previousBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Backward and forward jumps are sent only while the track has not ended; after
                // the end a toast shows instead.
                if (!isStoppedByPlayer) {
                    sendCommandPlayerCode(PlayerService.PLAYER_SEARCH_BACKWARD_CODE);
                } else {
                    Toast toast = Toast.makeText(mContext, R.string.not_playing_yet, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        // nextButton click listener
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isStoppedByPlayer) {
                    sendCommandPlayerCode(PlayerService.PLAYER_SEARCH_FORWARD_CODE);
                } else {
                    Toast toast = Toast.makeText(mContext, R.string.not_playing_yet, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });


        // playBtn click listener
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There are three cases: after the end the track restarts from 0, while playing it
                // pauses, and while paused it resumes. isPlaying is flipped here without waiting
                // for the service.
                if (isStoppedByPlayer) {
                    Log.d("PlayerService", "is Stopped by Player!");
                    playAudio(fileToPlay);
                } else {
                    Log.d("PlayerService", "isPlaying!" + String.valueOf(isPlaying));
                    if (isPlaying) {
                        pauseAudio();
                        isPlaying = false;
                    } else {
                        resumeAudio();
                        isPlaying = true;
                    }
                }
            }
        });
        // seekBar change listener

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // This also fires for setProgress calls made by the receivers, so the time text
                // follows both drags and playback.
                fileCurrentProgress.setText(msTohhmmss(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
                // Playback pauses during a drag unless the track has ended. isUserMovingBar then
                // blocks incoming positions.
                if (!isStoppedByPlayer) {
                    // User moved the progress bar.
                    pauseAudio();
                }
                isUserMovingBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                // User stopped interacting with the progress bar.
                int progress = seek.getProgress();
                // The new position is sent before resuming, so playback continues from the dropped
                // point. resumeAudio sends a restart instead when the thumb is dropped at 0. After
                // the end, the thumb snaps back to 0 and nothing is sent.
                if (!isStoppedByPlayer) {
                    sendSeekBarProgress(progress);
                    resumeAudio();
                    Log.d("PlayerService", "seek bar progress " + String.valueOf(progress));
                } else {
                    seek.setProgress(0);
                }
                isUserMovingBar = false;
            }
        });

        // End define Listeners

        //Initially playing media
        playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_baseline_pause_48, null));

        // Operates
        playerDialog.create();
        // create builds the dialog before show, and the text and seek bar range below are then set
        // on the shown views.
        playerDialog.show();

        //Set music info
        fileNameTxtView.setText(fileToPlay.getName());
        fileCurrentProgress.setText("00:00:00");
        // Example: a 90500 ms file shows 00:01:30 as its length.
        fileLengthTxtView.setText(msTohhmmss(currentMediaDuration));
        // Cant be over int
        seekBar.setMax(currentMediaDuration);

        // The banner is hidden while the dialog is open. Buyers get no rectangle ad either.
        adView.setVisibility(View.GONE);

        if (!MainActivity.readPurchaseStatus(mContext)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewRect.loadAd(adRequest);
        } else {
            adViewRect.setVisibility(View.GONE);
        }

        // Saving media file path as the recent file
        if (currentFormat.equals("wav")) {
            // Only wav plays are remembered as the recent file used by the play-recent menu item
            // and by reopening.
            saveTheRecentFile(fileToPlay.toString());
        }

        // Start the service in foreground
        if (!PlayerService.isPlayerServiceRunning) {
            // Only a newly started service receives the file path in its intent. From API level O
            // on, startForegroundService is the call for a service that runs in the foreground.
            Intent serviceIntent = new Intent(mContext.getApplicationContext(), PlayerService.class);
            serviceIntent.putExtra("inputExtra", getString(R.string.app_is_playing));
            serviceIntent.putExtra("fileToPlayFullPath", fileToPlay.toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.getApplicationContext().startForegroundService(serviceIntent);
            } else {
                mContext.getApplicationContext().startService(serviceIntent);
            }
            isPlaying = true;
        } else { // Player service already running
            // With the service already running, the play state is unknown until a PlayerStatus
            // reply arrives.
            isPlaying = false;
        }
    }


    private void stopAndDismissDialogue() {
        // The rectangle ad view is dropped with the dialog, and the banner is shown again for
        // non-buyers.
        adViewRect = null;
        if (playerDialog != null) playerDialog.dismiss();
        playerDialog = null;

        if (!MainActivity.readPurchaseStatus(mContext)) {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

        // Stop the PlayerService
        Intent serviceIntent = new Intent(mContext.getApplicationContext(), PlayerService.class);
        // Stopping the service ends playback, and the flags below are reset to match.
        mContext.getApplicationContext().stopService(serviceIntent);

        // Need to flag isPlaying as false
        isPlaying = false;
        isStoppedByPlayer = false;
    }

    @Override
    public void onPause() {
        // The receivers are registered in onResume, so each resume and pause pair adds and removes
        // them once.
        super.onPause();

        // Unregister since the receiver not needed
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).unregisterReceiver(mMessagePlayerStatus);
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).unregisterReceiver(currentPositionMsg);

        // Cleared so the auto-open in onResume does not repeat on the next resume.
        recentRecording = null;
    }

    private void pauseAudio() {
        // Ask the player service to pause
        sendCommandPlayerCode(PlayerService.PLAYER_PAUSE_CODE);

        // Show play button
        playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_baseline_play_48, null));
    }

    private void resumeAudio() {
        // At position 0 the service is told to restart from the beginning; otherwise it continues
        // from the current point. The pause icon is set only in the second branch.
        if (Math.abs(seekBar.getProgress()) == 0) {
            // Play audio from beginning
            sendCommandPlayerCode(PlayerService.PLAYER_RESTART_CODE);
        } else {
            sendCommandPlayerCode(PlayerService.PLAYER_START_CODE);

            playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_baseline_pause_48, null));
        }

    }

    private void stopAudio() {
        // Sends a stop command, then resets the icon, thumb and time text. The view updates are
        // skipped when mContext is null.
        isPlaying = false;
        // Ask the player service to stop
        sendCommandPlayerCode(PlayerService.PLAYER_STOP_CODE);

        if (mContext != null) {
            playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_baseline_play_48, null));
            //Reset media info position
            seekBar.setProgress(0);
            fileCurrentProgress.setText("00:00:00");
        }
    }


    private void playAudio(File fileToPlay) {

        playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_baseline_pause_48, null));

        // Clears the end state so the buttons and seek bar work normally again, then tells the
        // service to restart from the beginning.
        isPlaying = true;
        isStoppedByPlayer = false;
        // Play audio from beginning
        sendCommandPlayerCode(PlayerService.PLAYER_RESTART_CODE);
    }

    //==============
    private String msTohhmmss(long millis) {
        // Whole units are taken off largest first, and leftover milliseconds are dropped. Example:
        // 3723999 ms gives 1 h, leaving 123999 ms, which gives 2 min, leaving 3999 ms, which gives
        // 3 s, shown as 01:02:03.
        int hr = (int) (millis / 3600000);
        millis -= (hr * 3600000);
        int m = (int) (millis / 60000);
        millis -= m * 60000;
        int s = (int) (millis / 1000);
        millis -= s * 1000;

        // Show format 00:00:00
        String hrSec = "";
        // Each part is padded to two digits; 100 or more hours print with three digits.
        if (hr < 10) {
            hrSec = "0" + hr;
        } else {
            hrSec = hr + "";
        }
        String minSec = "";
        if (m < 10) {
            minSec = "0" + m;
        } else {
            minSec = m + "";
        }
        String secSec = "";
        if (s < 10) {
            secSec = "0" + s;
        } else {
            secSec = s + "";
        }
        return hrSec + ":" + minSec + ":" + secSec;
    }

    public byte[] fileToBytes(File file) {
        byte[] readData = new byte[(int) file.length()];
        // Leave room for the 44-byte wave header at the start of readData
        byte[] dataHeader = new byte[44];
        BufferedInputStream buf = null;
        try {
            buf = new BufferedInputStream(new FileInputStream(file));
            // The array is as long as the whole file. Its first 44 bytes stay zero, and the file's
            // first length minus 44 bytes go in from offset 44. Example: a 1044-byte file puts its
            // first 1000 bytes at 44 to 1043. On an IOException the array is returned as far as it
            // was filled.
            buf.read(readData, dataHeader.length,
                    readData.length - dataHeader.length);
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return readData;
    }

    //==============

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Queries the service's state. A PlayerStatus reply is handled by mMessagePlayerStatus,
        // which is registered just below.
        sendCommandPlayerCode(PlayerService.PLAYER_CHECK_POSITION_ISPLAYING);


        // Registering broadcast
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).registerReceiver(mMessagePlayerStatus,
                new IntentFilter("PlayerStatus"));
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).registerReceiver(currentPositionMsg,
                new IntentFilter("CurrentPosition"));

        // Show the banner ad while the player dialog is closed
        if (playerDialog == null) {
            //Display Ads
            if (!MainActivity.readPurchaseStatus(mContext)) {
                // With no dialog open, the banner is shown and loaded for non-buyers and hidden
                // for buyers.
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                adView.setVisibility(View.GONE);
            }
        }


        // Play last file automatically
        if (recentRecording != null) {
            // Auto-open: a file that still exists is selected and the dialog opens, even when the
            // file is not in the current list. A missing file only shows the not-found dialog.
            Log.d("Fragment", recentRecording);

            // firstly ensure whether file exist currently recentRecording
            fileToPlay = new File(recentRecording);

            if (fileToPlay.exists()) {
                // The index is -1 when the file is not in this list or the list is null, and
                // currentPosition is then left as it was.
                int fileIndex = currentFileIndex(recentRecording);
                if (fileIndex != -1) {
                    currentPosition = fileIndex;
                    // Update fileToPlay
                    fileToPlay = allFiles[currentPosition];
                    // The adapter receives the row index, and the list scrolls to that row.
                    audioListAdapter.renderNextRow(fileIndex);
                    audioList.smoothScrollToPosition(currentPosition);
                }

                popUpDialogUISettings();
            } else {
                showDialogueRecentNotExist(fileToPlay.getAbsolutePath());
            }
        }

    }

    //==============
    // MenuBar setup
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The wav list and the m4a list inflate different menus, and the switch below handles
        // items from either.
        if (currentFormat.equals("wav")) {
            // Inflate the menu; this adds items to the action bar if it is present.
            inflater.inflate(R.menu.main_menu, menu);
        } else {
            inflater.inflate(R.menu.main_converter_list_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection

        boolean isWav = false;
        if (currentFormat.equals("wav")) {
            isWav = true;
        }
        // filesConverter and rootFolder act only in wav mode, but they return true in both modes,
        // so the event counts as handled.
        switch (item.getItemId()) {
            case R.id.playRecentRecording:
                // This local shadows the field and holds the last stored wav path. A null or
                // unlisted path shows the not-found dialog. Example: a match at index 4 of a
                // 10-file list opens the player on that file and scrolls to row 4.
                String recentRecording = readTheLastFilePath();
                int fileIndex = currentFileIndex(recentRecording);
                if (fileIndex < 0) {
                    showDialogueRecentNotExist(recentRecording);
                } else {
                    currentPosition = fileIndex;
                    fileToPlay = new File(recentRecording);
                    if (fileToPlay.exists()) {
                        popUpDialogUISettings();
                        audioList.smoothScrollToPosition(fileIndex);
                        audioListAdapter.renderNextRow(fileIndex);
                    } else {
                        showDialogueRecentNotExist(recentRecording);
                    }
                }
                return true;
            case R.id.filesPath:
                // show file paths
                displayFilesPathInfo();
                return true;
            // Same routes as the back callback set in onActivityCreated.
            case android.R.id.home:
                // IllegalArgumentException should not happen or app will crash
                try {
                    // From the wav list, navigate to record
                    if (isWav) {
                        navController.navigate(R.id.action_audioListFragment_to_recordFragment);
                    } else {
                        if (!isFromFolderList) {
                            navController.navigate(R.id.action_audioListFragment_to_audioListConverterFragment);
                        } else {
                            navController.navigate(R.id.action_audioListFragment_to_folderListFragment);
                        }
                    }
                } catch (IllegalArgumentException e) {
                }

                return true;
            case R.id.filesConverter:
                // IllegalArgumentException should not happen or app will crash
                try {
                    // check whether in wav fragment
                    if (isWav) {
                        navController.navigate(R.id.action_audioListFragment_to_audioListConverterFragment);
                    }
                } catch (IllegalArgumentException e) {
                }

                return true;
            // The delete and share screens receive the current format under "fileFormatString".
            case R.id.deleteMultiples:
                Bundle data = new Bundle();

                data.putString("fileFormatString", currentFormat);

                // IllegalArgumentException should not happen or app will crash
                try {
                    navController.navigate(R.id.action_audioListFragment_to_audioListEditFragment, data);
                } catch (IllegalArgumentException e) {
                }

                return true;
            case R.id.shareMultipleFiles:
                Bundle data1 = new Bundle();

                data1.putString("fileFormatString", currentFormat);

                // IllegalArgumentException should not happen or app will crash
                try {
                    navController.navigate(R.id.action_audioListFragment_to_audioListShareFragment, data1);
                } catch (IllegalArgumentException e) {
                }
                return true;
            case R.id.rootFolder:
                // IllegalArgumentException should not happen or app will crash
                try {
                    // check whether in wav fragment
                    if (isWav) {
                        navController.navigate(R.id.action_audioListFragment_to_folderListFragment);
                    }

                } catch (IllegalArgumentException e) {
                }
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void displayFilesPathInfo() {
        // Returns without a dialog when the fragment has no context.
        if (getContext() == null) return;

        String filePath;
        if (currentFormat.equals("wav")) {
            filePath = wavPath;
        } else {
            // m4aPath is null when the m4a-folder setting was off during onViewCreated.
            filePath = m4aPath;
        }
        // Information dialog
        new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.folder_path))
                .setMessage(getString(R.string.external_directory) + filePath + ".")
                .setPositiveButton(getString(R.string.ok), null)
                .create().show();
    }

    private void showDialogueRecentNotExist(String recentRecording) {
        String content;
        // A null path gets the generic not-found text; otherwise the message is the file name plus
        // a not-in-this-folder note.
        if (recentRecording == null) {
            content = getString(R.string.file_not_exist);
        } else {
            File dialogueFile = new File(recentRecording);
            String recentRecordingFileName = dialogueFile.getName();
            content = recentRecordingFileName + "\n" + getString(R.string.not_in_this_folder);
        }

        new AlertDialog.Builder(mContext, R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.file_not_exist))
                .setMessage(content)
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                })
                .create().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the ad views are dropped here; playerDialog and the other fields are kept.
        adView = null;
        adViewRect = null;
    }

    //==============

    public static class Pair {

        /**
         * Value holder for the now-playing record in prefs: the file path, wav or m4a, and whether
         * the file came from the folder list.
         */
        private String path;
        private boolean isWav;
        private boolean isFromFolder;

        public Pair(String path, boolean isWav, boolean isFromFolder) {
            this.path = path;
            this.isWav = isWav;
            this.isFromFolder = isFromFolder;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setIsWav(boolean isWav) {
            this.isWav = isWav;
        }

        public void setIsFromFolder(boolean isFromFolder) {
            this.isFromFolder = isFromFolder;
        }

        public boolean getIsFromFolder() {
            return isFromFolder;
        }

        public String getPath() {
            return path;
        }

        public boolean getIsWav() {
            return isWav;
        }
    }

    public static void lockTheScreen(AppCompatActivity AppCompacState) {
        // The flag is OR-ed into the current window flags so the other flags remain, and
        // setAttributes applies the change. Nothing in this class clears it, so it stays on the
        // activity window after this screen.
        WindowManager.LayoutParams attr = AppCompacState.getWindow().getAttributes();
        attr.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        AppCompacState.getWindow().setAttributes(attr);

    }

    private void displayPurchasePrompt() {
        new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.for_vip_users))
                .setMessage(getString(R.string.vip_features_details_trim))
                .setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The activity is cast to MainActivity, whose SKU list and billing client
                        // are read directly.
                        MainActivity mainActivity = (MainActivity) getActivity();
                        List<SkuDetails> mySkuDetailsList = mainActivity.mySkuDetailsList;
                        BillingClient mbillingClient = mainActivity.billingClient;
                        BillingFlowParams billingFlowParams = null;

                        // Buying goes ahead only when exactly two SKU entries are loaded; with any
                        // other count the tap does nothing.
                        if (mySkuDetailsList == null || mySkuDetailsList.size() != 2) return;

                        Singleton.currentProductID = "trim_recording";
                        // The entry whose SKU matches the trim product is used. With no match, no
                        // billing flow starts.
                        if (mySkuDetailsList.get(0).getSku().equals(Singleton.currentProductID)) {
                            billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(mySkuDetailsList.get(0)).build();
                        } else if (mySkuDetailsList.get(1).getSku().equals(Singleton.currentProductID)) {
                            billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(mySkuDetailsList.get(1)).build();
                        }
                        if (billingFlowParams != null)
                            mbillingClient.launchBillingFlow(mainActivity, billingFlowParams);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                }).create().show();
    }

    //==================

    private void saveTheRecentFile(String filePath) {

        SharedPreferences recentRecordingFile = mContext.getSharedPreferences("MySharedPref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = recentRecordingFile.edit();
        mEditor.putString("recentFilePath", filePath.toString());
        // commit writes synchronously and returns once the value is stored, so a read right after
        // sees it.
        mEditor.commit();

    }

    private String readTheLastFilePath() {
        SharedPreferences prefs = mContext.getSharedPreferences("MySharedPref",
                Context.MODE_PRIVATE);
        // Null when no wav has been played yet.
        return prefs.getString("recentFilePath", null);
    }

    private void saveAutoPlay(boolean isAutoPlay) {
        SharedPreferences autoPlayPref = mContext.getSharedPreferences("MySharedPref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = autoPlayPref.edit();
        mEditor.putBoolean("isAutoPlay", isAutoPlay);
        mEditor.commit();
    }

    private boolean readAutoPlay() {
        SharedPreferences prefs = mContext.getSharedPreferences("MySharedPref",
                Context.MODE_PRIVATE);
        // Auto-play defaults to off when never saved.
        return prefs.getBoolean("isAutoPlay", false);
    }

    private void saveWaveFormEnable(boolean isWaveFormEnable) {
        SharedPreferences autoPlayPref = mContext.getSharedPreferences("MySharedPref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = autoPlayPref.edit();
        mEditor.putBoolean("waveFormEnable", isWaveFormEnable);
        mEditor.commit();
    }

    private boolean readWaveFormEnable() {
        SharedPreferences prefs = mContext.getSharedPreferences("MySharedPref",
                Context.MODE_PRIVATE);
        // The waveform option defaults to on when never saved.
        return prefs.getBoolean("waveFormEnable", true);
    }

    /**
     * Returns the index of the first file whose full path equals fileName. Returns -1 for null, an
     * unlisted folder, or when no file matches.
     */
    private int currentFileIndex(String fileName) {
        if (fileName == null || allFiles == null) {
            return -1;
        }
        // Counts the files passed before the match, comparing exact full-path strings. Example: a
        // path equal to the third file stops the scan at index 2.
        int itemIndex = 0;
        boolean hasfoundIndex = false;
        for (File item : allFiles) {
            if (item.toString().equals(fileName)) {
                hasfoundIndex = true;
                break;
            }
            itemIndex++;
        }

        if (hasfoundIndex) {
            return itemIndex;
        } else {
            return -1;
        }
    }

    // Start region adjusting seekbar using local broadcast
    private void sendCommandPlayerCode(int commandCode) {
        // Send Local broadcast , command code
        Intent myIntent = new Intent("COMMAND_CODE");
        myIntent.putExtra("commandCode", commandCode);
        // LocalBroadcastManager delivers only within this process, to receivers registered for
        // "COMMAND_CODE". With none registered, the command is dropped.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(myIntent);
    }

    private void sendSeekBarProgress(int progress) {
        // Send Local broadcast , seek bar progress
        Intent myIntent = new Intent("SendSeekBarProgress");
        // The value is a position in milliseconds, on the same scale as the seek bar maximum.
        myIntent.putExtra("sendSeekBarProgress", progress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(myIntent);
    }

    // End region adjusting seekbar using local broadcast
    //=====

    public static void saveIsCurrentFragmentPlayer(Context mContext, boolean isPlayer) {

        // Static, so it can be called with only a Context. onViewCreated sets it true and reads it
        // back on the next creation.
        SharedPreferences autoPlayPref = mContext.getSharedPreferences("MySharedPref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = autoPlayPref.edit();
        mEditor.putBoolean("isPlayerFragment", isPlayer);
        mEditor.commit();
    }

    public static boolean readIsCurrentFragmentPlayer(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("MySharedPref",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("isPlayerFragment", false);
    }

    //=========

    public AudioListFragment.Pair readNowPlayingWavM4aFile(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("MySharedPref",
                Context.MODE_PRIVATE);
        // Defaults when nothing was saved: not wav, a null path, and not from the folder list.
        boolean isWavFile = prefs.getBoolean("isWav", false);
        String path = prefs.getString("nowPlayingFile", null);
        boolean isFromFolder = prefs.getBoolean("isFromFolder", false);
        return new AudioListFragment.Pair(path, isWavFile, isFromFolder);
    }

    public void saveNowPlayingWavM4aFile(Context mContext, final String path, final boolean isWavFile, final boolean isFromFolder) {

        SharedPreferences autoPlayPref = mContext.getSharedPreferences("MySharedPref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = autoPlayPref.edit();
        // Written each time the player dialog opens, so it holds the last file opened there.
        mEditor.putBoolean("isWav", isWavFile);
        mEditor.putBoolean("isFromFolder", isFromFolder);
        mEditor.putString("nowPlayingFile", path);
        mEditor.commit();
    }

    private void popListToChooseFolder() {
        //Dismiss if already popUp dialog shown
        if (listDialog != null) return;

        // Make dialog background transparent
        listDialog = new Dialog(mContext);
        // Same transparent background as the player dialog, but this one closes on back or outside
        // taps.
        Objects.requireNonNull(listDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        listDialog.setCanceledOnTouchOutside(true);
        listDialog.setCancelable(true);

        // Cancelling clears listDialog, so the next copy request can open a new picker.
        listDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listDialog = null;
            }
        });

        listDialog.setContentView(R.layout.folder_list_view_move);

        folderList = listDialog.findViewById(R.id.list_id);

        // Operates
        listDialog.create();
        // The dialog is shown first and then filled. The folder array is rebuilt on each opening.
        listDialog.show();

        // Ready allFoldersList excepts current folder
        getAndSetAllFilesArrayFromStorage();

        // Setups RecyclerView
        folderListMoveToAdapter = new FolderListMoveToAdapter(allFolders, this);

        folderList.setHasFixedSize(true);
        folderList.setLayoutManager(new LinearLayoutManager(getContext()));
        folderList.setAdapter(folderListMoveToAdapter);


    }

    private void getAndSetAllFilesArrayFromStorage() {
        File appSpecificExternalDirTop = new File(mContext.getExternalFilesDir(null),
                "");
        // Lists the top of the app's external files directory, where the wav folders and the m4a
        // folder used in onViewCreated live.
        File[] appSpecificExternalDirFiles = appSpecificExternalDirTop.listFiles();
        List<File> newAllFolders = new ArrayList<>();

        // Sort by path using the locale collator
        String[] fileName = new String[appSpecificExternalDirFiles.length];
        for (int i = 0; i < appSpecificExternalDirFiles.length; i++) {
            fileName[i] = appSpecificExternalDirFiles[i].toString();
        }
        // Full paths are sorted with the default-locale Collator, so the order follows language
        // rules rather than raw character codes. The File array is then rebuilt from the sorted
        // strings.
        Arrays.sort(fileName, Collator.getInstance());
        for (int i = 0; i < appSpecificExternalDirFiles.length; i++) {
            appSpecificExternalDirFiles[i] = new File(fileName[i]);
        }
        String currentFolderString = FolderListFragment.readTheCurrentFolder(mContext);
        File currentFolder = new File(currentFolderString);
        String folderName = currentFolder.getName();
        for (File file : appSpecificExternalDirFiles) {
            // Keeps only directories, minus the current folder and "m4a". Example: entries A, b,
            // m4a and note.txt, with b as the current folder, leave just A.
            if (file.isDirectory() && !file.getName().equals(folderName) && !file.getName().equals("m4a")) {
                // Adds the one matching folder.
                newAllFolders.addAll(Collections.singletonList(file));
            }
        }
        // Convert ArrayList to array of File
        allFolders = newAllFolders.toArray(new File[0]);

        // With no other folder, a toast says so, while the picker stays open with an empty list.
        if (allFolders.length == 0) {
            Toast toast = Toast.makeText(mContext, getString(R.string.no_other_folders), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

}
