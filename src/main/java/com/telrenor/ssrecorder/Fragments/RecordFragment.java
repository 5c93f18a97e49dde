/*
 * Drives the recording screen: it starts and stops RecordingService, toggles pause, cancel and
 * playback, and mirrors the service's state back into the widgets. Commands go out as local
 * broadcasts, and the service's level, status, data-size, pause and stop reports come back through
 * receivers registered in onResume and removed in onPause. A Handler-driven Runnable repaints the
 * status text every 500 ms while recording, and is rebuilt after each reset or pause. The
 * voice-activation mode, the threshold and a cancelled flag live in "MySharedPref", and each
 * resume rebuilds the screen from them and RecordingService.isServiceRunning.
 */
package com.telrenor.ssrecorder.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telrenor.ssrecorder.Activities.MainActivity;
import com.telrenor.ssrecorder.R;
import com.telrenor.ssrecorder.Services.RecordingService;
import com.telrenor.ssrecorder.Singleton;

import java.io.File;
import java.util.List;

/**
 * Serves as click listener for the list, record and settings buttons only, the three views
 * registered with this; MainActivity.FragmentInterface lets the activity call back after purchase
 * checks once setOnDataListener has been called in onActivityCreated.
 */
public class RecordFragment extends Fragment implements View.OnClickListener,
        MainActivity.FragmentInterface {
    public RecordFragment() {
    }// Required empty public constructor
    /******************private attributes *************************************/
    private static final boolean enableStartTimer = false;
    /**
     * Set in onAttach and used for every resource, preference and broadcast lookup, so the helpers
     * below need the fragment to be attached first.
     */
    private Context mContext;
    private AdView adView;
    /**
     * Only the record permission is checked by checkPermissions below; its request code 21 is the
     * one handed back to the activity's permission-result callback.
     */
    public static final String recordPermission = Manifest.permission.RECORD_AUDIO;
    public static final String storageWritePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String storageReadPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final int PERMISSION_CODE = 21;
    public static final int WRITEPERMISSION_CODE = 31;
    public static final int READPERMISSION_CODE = 41;
    //user choices
    public static final int ACTIVATION_OFF = 1;
    /**
     * With ACTIVATION_OFF above, these are the values stored under "voiceActivation";
     * readVoiceActivation returns 3 (auto) when nothing has been saved, and any other stored value
     * matches no branch in the switches, leaving the widgets as the layout set them.
     */
    public static final int ACTIVATION_MANUAL = 2;
    public static final int ACTIVATION_AUTO = 3;
    /******************widgets************************************************/
    private SeekBar thresholdValueBar;
    /**
     * Shows off, listening, recording or paused; both the indicator runnable and
     * mMessageRecorderStatus write to it, and the runnable blinks it while isRealRecording is
     * true.
     */
    private TextView recorderStatus;
    private TextView activationStatusTxt;
    private ProgressBar progressBar;
    /**
     * Holds the threshold in stored units (seek position times 10), or the value the service
     * reports after auto calibration.
     */
    private ProgressBar displayThresholdValue;
    private TextView currentFolder;
    private TextView threshold;
    private TextView realRecordingTimeText;
    private ImageButton listBtn;
    private ImageButton settingsBtn;
    private ImageButton recordBtn;
    private ImageButton playBtn;
    private ImageButton skip_menu_btn;
    private ImageButton pauseResumeBtn;
    private ImageButton cancelBtn;
    //Handler
    private Handler indicatorHandler;
    /**
     * Both this and indicatorHandler are created lazily and set back to null by resetRecorderUI
     * and onPause, so updateIndicatorRunnable builds a fresh Runnable the next time the loop
     * starts.
     */
    private Runnable updateIndicator;
    //nav
    private NavController navController;
    /**
     * Latest value from the "AccumulativeDataSize" broadcast; refreshTimer turns it into elapsed
     * time, and the cancel button only offers to discard when it is above zero.
     */
    private long dataSize = 0;// data size and relative recording time
    /**
     * Local view of whether recording is on; onResume copies it from
     * RecordingService.isServiceRunning, the record button toggles it, and most receivers ignore
     * their messages while it is false.
     */
    private boolean mStartRecording = false;
    /**
     * Survives recreation through onSaveInstanceState, and is overwritten whenever the service
     * answers CHECK_IS_RECORDER_PAUSED on "IsRecorderPaused".
     */
    private boolean isPause = false;
    /**
     * Set from each "RecorderStatus" message; when true the indicator loop blinks the status text
     * instead of showing it steadily.
     */
    private boolean isRealRecording = false;
    /******************Threshold and silence defaults*******/
    private final int defaultThreshold = 30;
    private final int defaultSilence = 1;
    /**
     * Flipped on each 500 ms indicator tick while really recording, so the status text is shown
     * for one tick and hidden for the next, a one-second blink.
     */
    private boolean flash;
    /********************************helper variables **************************/
    public static final int DEFAULT_SAMPLERATE_22K = 22050;
    public static final int SAMPLERATE_11K = 11025;
    public static final int SAMPLERATE_44K = 44100;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_record, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AudioListFragment.saveIsCurrentFragmentPlayer(mContext, false);

        // findNavController needs the view to sit inside a navigation host; every navigate call
        // below goes through this controller.
        navController = Navigation.findNavController(view);
        //initialize widget view refs
        listBtn = view.findViewById(R.id.record_list_btn);
        settingsBtn = view.findViewById(R.id.settingsBtn);
        recordBtn = view.findViewById(R.id.record_btn);
        progressBar = view.findViewById(R.id.progressBar);
        recorderStatus = view.findViewById(R.id.recorderStatus);
        //get real threshold value
        displayThresholdValue = view.findViewById(R.id.displayThresholdValue);
        thresholdValueBar = view.findViewById(R.id.thresholdValueBar);

        playBtn = view.findViewById(R.id.play_current_btn);
        pauseResumeBtn = view.findViewById(R.id.pause_resume_btn);
        threshold = view.findViewById(R.id.threshold);
        currentFolder = view.findViewById(R.id.currentFolder);

        skip_menu_btn = view.findViewById(R.id.skip_menu_btn);
        activationStatusTxt = view.findViewById(R.id.voice_activation_status);
        realRecordingTimeText = view.findViewById(R.id.real_recording_time_txt);
        cancelBtn = view.findViewById(R.id.cancelButton);

        // The saved name is compared with "VARecorder", the folder
        // createDefaultFolderVARecorderAndM4a creates, so only that one is swapped for a localized
        // label and any other name is shown as stored.
        String currentFolderSaved = FolderListFragment.readTheCurrentFolder(mContext);
        //the default folder is shown with its localized name
        String displayFolder = currentFolderSaved.equals("VARecorder")
                ? getString(R.string.app_default_folder) : currentFolderSaved;
        //Firstly set the current folder text based on the AutoFolder Condition
        if (SettingsFragment.readAutoFolder(mContext)) {// true if this option is on
            if (!RecordingService.isServiceRunning) {//recording just stopped, waiting for the next
                String folderText = getString(R.string.auto_folder_waiting);
                currentFolder.setText(folderText);
            } else {
                //isServiceRunning, display the default or last saved folder
                String folderText = getString(R.string.currentFolder) + "  " + displayFolder;
                currentFolder.setText(folderText);
            }
            // Both AutoFolder branches share the highlight colour, which sets the label apart from
            // the default colour used when AutoFolder is off.
            int color = mContext.getColor(R.color.purchaseBtnText);
            currentFolder.setTextColor(color);
        } else { //AutoFolder option is off !
            String folderText = getString(R.string.currentFolder) + "  " + displayFolder;
            currentFolder.setText(folderText);
            currentFolder.setTextColor(mContext.getColor(R.color.default_color));
        }

        adView = view.findViewById(R.id.adView);
        //register Listeners
        listBtn.setOnClickListener(this);
        recordBtn.setOnClickListener(this);
        settingsBtn.setOnClickListener(this);

        // Lays out the mode widgets from the saved mode; manual mode also loads the saved
        // threshold into the seek bar and label, while off and auto hide the bar and show a status
        // line.
        int vActivation = readVoiceActivation(mContext);
        switch (vActivation) {
            case ACTIVATION_MANUAL:
                activationManual();
                refreshThresholdRelatedUIFromSavedValue();
                break;
            case ACTIVATION_OFF:
                activationOff();
                break;
            case ACTIVATION_AUTO:
                activationAuto(vActivation);
                break;
        }

        // Seek positions are tenths of the stored threshold: position 4 saves 40 and puts 40 into
        // displayThresholdValue. setProgress calls from refreshThresholdRelatedUIFromSavedValue
        // also land here with fromUser false, which updates the label without writing the value
        // back.
        thresholdValueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int level = progress * 10;
                if (fromUser) {
                    saveThresholdToShare(level);
                }
                String thresholdLev = getString(R.string.thresholdLevel) + String.valueOf(progress);
                threshold.setText(thresholdLev);
                displayThresholdValue.setProgress(level);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Toast.makeText(mContext, getString(R.string.if_threshold_over_8),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        skip_menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Disabled for 500
                skip_menu_btn.setEnabled(false);
                skip_menu_btn.setAlpha(0.5f);
                // The button comes back after 500 ms, so rapid taps cannot stack two popup menus.
                skip_menu_btn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (skip_menu_btn != null) {
                            skip_menu_btn.setEnabled(true);
                            skip_menu_btn.setAlpha(1.0f);
                        }
                    }
                }, 500);

                PopupMenu popupMenu = new PopupMenu(mContext, skip_menu_btn);
                popupMenu.getMenuInflater().inflate(R.menu.skip_silence_settings,
                        popupMenu.getMenu());
                // Ticks the item for the saved mode before the menu is shown.
                setSelectedOptions(popupMenu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            // Off stores threshold 0, saves the mode and zeroes the threshold
                            // display.
                            case R.id.activation_off:
                                saveThresholdToShare(0);
                                saveVoiceActivation(ACTIVATION_OFF);
                                activationOff();
                                displayThresholdValue.setProgress(0);
                                Log.d("Write threshold", "from manual activation 0 !");
                                break;
                            case R.id.manual_activation:
                                // Manual starts from a stored threshold of 10, which
                                // refreshThresholdRelatedUIFromSavedValue shows as seek position 1
                                // (10 / 10).
                                saveThresholdToShare(10);
                                saveVoiceActivation(ACTIVATION_MANUAL);
                                Log.d("Write threshold", "from manual activation 10 !");
                                activationManual();
                                refreshThresholdRelatedUIFromSavedValue();
                                break;
                            case R.id.auto_activation:
                                // Auto writes no threshold here; it asks for calibration over
                                // "AUTO_THRESHOLD_START", and the result comes back through
                                // mMessageAutoThreshold.
                                activationAuto(ACTIVATION_AUTO);
                                saveVoiceActivation(ACTIVATION_AUTO);
                                sendCommandAutoThresholdStart(true);//start auto
                                break;
                            // Any other item is consumed without touching the check marks.
                            default:
                                return true;
                        }
                        // Only the three handled items reach this point.
                        if (!menuItem.isChecked()) {
                            menuItem.setChecked(true);
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        pauseResumeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing is only possible while recording; in auto mode it is refused until
                // Singleton.isAutoThresholdDone reports the calibration finished.
                if (mStartRecording) {
                    if (readVoiceActivation(mContext) == ACTIVATION_AUTO &&
                            !Singleton.isAutoThresholdDone) {
                        Toast toast = Toast.makeText(mContext, R.string.not_ready_waiting,
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }

                    // The local flag flips first and the matching command follows, keeping the
                    // button and the service together; the level bar is zeroed because level
                    // messages are not shown while paused.
                    isPause = !isPause;
                    if (isPause) {
                        //send broadcast
                        //SHOW PAUSE ICON
                        sendCommandRecorderCode(RecordingService.RECORDER_PAUSE);//pause
                        showPausedBtn();
                        progressBar.setProgress(0);
                    } else {
                        //resume
                        sendCommandRecorderCode(RecordingService.RECORDER_RESUME);
                        showNotPausedBtn();
                    }
                } else {
                    Toast toast = Toast.makeText(mContext, R.string.not_started_no_pause,
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dataSize above zero means the service has reported writing data; with nothing
                // written there is nothing to throw away.
                if (mStartRecording && dataSize > 0) {
                    showAlertCancel();
                } else {
                    Toast toast = Toast.makeText(mContext, R.string.nothing_to_cancel,
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Disabled for 500
                playBtn.setEnabled(false);
                playBtn.setAlpha(0.5f);
                playBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (playBtn != null) {
                            playBtn.setEnabled(true);
                            playBtn.setAlpha(1.0f);
                        }
                    }
                }, 500);

                // A null path means no recent recording is known, the only case that stays on this
                // screen.
                String dataPath = RecordingService.readRecentRecording(mContext);
                if (dataPath == null) {
                    Toast toast = Toast.makeText(mContext, R.string.nothing_recorded_for_paly_back,
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // The audio list receives the format "wav" and the full path of the recent
                    // recording.
                    Bundle bundle = new Bundle();
                    bundle.putString("fileFormatString", "wav");
                    bundle.putString("recentRecording", dataPath);

                    // Makes the recording's parent folder the saved current folder, but only when
                    // that folder still exists on disk.
                    File file = new File(dataPath);
                    String currentFolderPlay = file.getParentFile().getName();
                    if (file.getParentFile().exists()) {
                        FolderListFragment.saveTheCurrentFolder(mContext, currentFolderPlay);
                    }
                    // While recording the user must confirm; yes stops through onRecord(false)
                    // before navigating, and no leaves recording running.
                    if (mStartRecording) {
                        AlertDialog alertDialog = new AlertDialog.Builder(
                                getContext(),
                                R.style.MyAlertDialogTheme)
                                .setTitle(getString(R.string.in_activate_prompt))
                                .setMessage(getString(R.string.sure_turn_off))
                                .setPositiveButton(getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                //User clicked OK button
                                                mStartRecording = false;
                                                onRecord(mStartRecording);
                                                try {
                                                    navController.navigate(R.id.action_recordFragment_to_audioListFragment,
                                                            bundle);
                                                } catch (IllegalArgumentException ex) {
                                                    //when double click, the same navigation will be
                                                    // issued twice, then crash will happen
                                                    //do nothing
                                                }
                                            }
                                        })
                                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .create();
                        alertDialog.show();
                    } else {
                        try {
                            navController.navigate(R.id.action_recordFragment_to_audioListFragment,
                                    bundle);
                        } catch (IllegalArgumentException ex) {
                            //when double click, the same navigation will be issued twice, then
                            // crash will happen
                            //do nothing
                        }
                    }
                }
            }
        });
        ///Restore the saved paused status
        if (savedInstanceState != null) {
            //Using two methods to restore is due to the conflict
            // of invisible and visible toggle order
            //very necessary !
            isPause = savedInstanceState.getBoolean("isPause");
            // Resending the restored state as a command keeps the service in step with the button
            // after recreation; getBoolean gives false when the key is absent, which sends resume.
            if (isPause) {
                sendCommandRecorderCode(RecordingService.RECORDER_PAUSE);
                showPausedBtn();
            } else {
                sendCommandRecorderCode(RecordingService.RECORDER_RESUME);
                showNotPausedBtn();
            }
        }
        // Runs on each view creation; mkdirs is only tried for a folder that does not exist yet,
        // and a failure is only logged.
        createDefaultFolderVARecorderAndM4a();
    } //onViewCreated

    /**
     * Asks before discarding the recording in progress. Yes sends RECORDER_CANCEL, resets the
     * widgets and all three state flags, disables play and persists isCancelled as true so
     * onResume keeps play disabled later; no does nothing.
     */
    private void showAlertCancel() {
        AlertDialog alertDialog = new AlertDialog.Builder(
                getContext(),
                R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.confirm_cancel))
                .setMessage(getString(R.string.lose_recording_data))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //User clicked yes button, cancel it!
                        sendCommandRecorderCode(RecordingService.RECORDER_CANCEL);//recorderCode 5 = cancel
                        resetRecorderUI();
                        //plus what stops
                        isRealRecording = false;
                        mStartRecording = false;
                        isPause = false;
                        showNotPausedBtn();
                        playBtn.setEnabled(false);
                        playBtn.setAlpha(0.5f);
                        saveIsCancelled(true);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Hides the manual seek bar and its label and shows the off status line in the highlight
     * colour.
     */
    private void activationOff() {
        thresholdValueBar.setVisibility(View.INVISIBLE);
        threshold.setVisibility(View.INVISIBLE);
        activationStatusTxt.setVisibility(View.VISIBLE);
        activationStatusTxt.setText(R.string.activation_is_off);
        activationStatusTxt.setTextColor(mContext.getColor(R.color.purchaseBtnText));
    }

    private void activationManual() {
        activationStatusTxt.setVisibility(View.INVISIBLE);
        thresholdValueBar.setVisibility(View.VISIBLE);
        threshold.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the manual controls and shows the auto status line in the listening colour.
     */
    private void activationAuto(int vActivation) {
        thresholdValueBar.setVisibility(View.INVISIBLE);
        threshold.setVisibility(View.INVISIBLE);
        activationStatusTxt.setVisibility(View.VISIBLE);
        activationStatusTxt.setText(R.string.activation_is_auto);
        activationStatusTxt.setTextColor(mContext.getColor(R.color.colorListening));//green
    }

    /**
     * Ticks the item for the saved mode; the local optionOff is reused for whichever item matches,
     * and a stored value outside 1 to 3 leaves the off item ticked.
     */
    private void setSelectedOptions(PopupMenu menu) {
        int vActivation = readVoiceActivation(mContext);
        MenuItem optionOff = menu.getMenu().findItem(R.id.activation_off);
        MenuItem optionAuto = menu.getMenu().findItem(R.id.auto_activation);
        switch (vActivation) {
            case ACTIVATION_OFF:
                optionOff = menu.getMenu().findItem(R.id.activation_off);
                break;
            case ACTIVATION_MANUAL:
                optionOff = menu.getMenu().findItem(R.id.manual_activation);
                break;
            case ACTIVATION_AUTO:
                optionOff = menu.getMenu().findItem(R.id.auto_activation);
                break;
        }
        optionOff.setChecked(true);
    }

    /**
     * Maps a service stop code to a message: low battery, low storage and shut-down have their own
     * strings, and any other code, stop by user included, gets the timer-duration string.
     */
    private String getStopCodeString(int stopCode) {
        switch (stopCode) {
            case RecordingService.STOP_SERVICE_LOW_BATTERY_CODE1:
                return getString(R.string.stop_service_low_battery);
            case RecordingService.STOP_SERVICE_LOW_STORAGE_CODE2:
                return getString(R.string.stop_service_low_storage);
            case RecordingService.STOP_SERVICE_SHUT_DOWN_CODE4:
                return getString(R.string.stop_service_by_shut_down);
            default:
                return getString(R.string.timerDuration);
        }
    }

    private void showMsgRecorderBusy() {
        recorderStatus.setText(getString(R.string.busyRecorder));
    }

    //Check and create the default folder named VARecorder and a folder m4a
    private void createDefaultFolderVARecorderAndM4a() {
        // Both folders sit in the app-specific external files directory, which the platform lets
        // the app write without a storage permission.
        File defaultFolder = new File(mContext.getExternalFilesDir(null), "VARecorder");
        if (!defaultFolder.exists()) {
            if (!defaultFolder.mkdirs()) {//Create the default app folder !
                Log.d("Directory", "Failed to create default VARecorder directory");
            }
        }

        File m4aFolder = new File(mContext.getExternalFilesDir(null), "m4a");
        if (!m4aFolder.exists()) {
            if (!m4aFolder.mkdirs()) {//Create the default m4a folder !
                Log.d("Directory", "Failed to create default m4a directory");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            AudioListFragment.lockTheScreen((AppCompatActivity) getActivity());
        }

        ((MainActivity) getActivity()).setOnDataListener(this);

        // Back on this screen sends the whole task to the background instead of popping the
        // fragment; tied to the view lifecycle owner, the callback goes away with this view and is
        // added again with the next one.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                if (getActivity() != null) {
                    getActivity().moveTaskToBack(true);
                }
            }
        };
        if (getActivity() != null) {
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
        }
    }


    /**
     * One-button dialog saying external storage cannot be reached; OK only dismisses it.
     */
    private void showExternalStorageNotavailable() {
        AlertDialog alertDialog = new AlertDialog.Builder(
                getContext(),
                R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.external_storage_not_available))
                .setMessage(getString(R.string.check_external_storage))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //User clicked OK button
                    }
                })
                .create();
        alertDialog.show();
    }

    //not much important, not persistented
    private void onRestoreInstanceState() {
        // Called from onResume when the service is already running: restores the stop icon, picks
        // the status text (warming up while auto calibration is pending) and restarts the
        // indicator loop at once.
        if (mStartRecording) {
            //start from listening
            recordBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_stop_24, null));
            recordBtn.setBackgroundTintList(ContextCompat.getColorStateList(mContext, R.color.default_color));
            recorderStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorListening));
            if (readVoiceActivation(mContext) == ACTIVATION_AUTO) {
                if (Singleton.isAutoThresholdDone) {
                    recorderStatus.setText(R.string.listening);
                } else {
                    recorderStatus.setText(R.string.auto_threshold_warming_up);
                }
            } else {
                recorderStatus.setText(R.string.listening);
            }
            // onPause may have dropped the handler and Runnable, so fresh ones are built before
            // the first tick is posted.
            if (indicatorHandler == null) {
                indicatorHandler = new Handler();
            }
            updateIndicatorRunnable();
            indicatorHandler.postDelayed(updateIndicator, 0);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the pause flag is saved; whether recording is on is worked out again in onResume
        // from the service.
        outState.putBoolean("isPause", isPause);
        super.onSaveInstanceState(outState);
    }

    //one possible scenario:  before activity saves this boolean, it is still in pause mode
    // -->save Instance -->resume
    //not common, does not need implementing
    public void updateIndicatorRunnable() {
        // Builds the Runnable only when none exists, so repeated calls do not replace a loop
        // already posted. Each tick reposts itself 500 ms later while recording; once
        // mStartRecording is false it shows the off state and stops reposting, which ends the
        // loop.
        if (updateIndicator == null) {
            //Runnable that is executed repeatedly to refresh the recorder status indicator
            updateIndicator = new Runnable() {
                @Override
                public void run() {
                    // A tick can fire after the fragment detaches; without an activity it stops
                    // without reposting.
                    if (getActivity() == null) {
                        return;
                    }
                    if (!mStartRecording) {//not recording
                        progressBar.setProgress(0);
                        showOff();
                    } else {//recording
                        // Paused ticks keep reposting but only show the paused text, skipping the
                        // blink logic.
                        if (isPause) {
                            recorderStatus.setVisibility(View.VISIBLE);
                            recorderStatus.setTextColor(mContext.getColor(R.color.purchaseBtnText));
                            recorderStatus.setText(R.string.paused);
                            indicatorHandler.postDelayed(this, 500);
                            return; //do not display anything
                        } else {//show recording or listening
                            // During auto calibration the text already set by
                            // onRestoreInstanceState or mMessageRecorderStatus is kept and only
                            // recoloured, until Singleton.isAutoThresholdDone turns true.
                            if (readVoiceActivation(mContext) == ACTIVATION_AUTO &&
                                    !Singleton.isAutoThresholdDone) {
                                recorderStatus.setVisibility(View.VISIBLE);
                                recorderStatus.setTextColor(ContextCompat.getColor(mContext,
                                        R.color.colorListening));
                                indicatorHandler.postDelayed(this, 500);
                                Log.d("Runner", "Auto_not_done");
                                return;//do not display anything
                            }
                            // Example: with flash true, ticks at 0, 500 and 1000 ms show, hide and
                            // show the text, because flash flips after every tick.
                            if (isRealRecording) {// flash
                                showRecording();
                                //SET UP flash
                                if (flash) {
                                    recorderStatus.setVisibility(View.VISIBLE);
                                } else {
                                    recorderStatus.setVisibility(View.INVISIBLE);
                                }
                                flash = !flash;
                            } else {
                                showListening();
                                recorderStatus.setVisibility(View.VISIBLE);
                            }
                        }
                        indicatorHandler.postDelayed(this, 500);
                    }//end record
                }
            };
        }
    }

    private void showRecording() {
        recorderStatus.setText(getString(R.string.recording));
        recorderStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorRecording));
    }

    private void showListening() {
        recorderStatus.setText(getString(R.string.listening));
        recorderStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorListening));
    }

    /**
     * Visibility is forced back on because the blink may have left the text hidden.
     */
    private void showOff() {
        recorderStatus.setText(getString(R.string.off));
        recorderStatus.setVisibility(View.VISIBLE);
        recorderStatus.setTextColor(mContext.getColor(R.color.default_color));
    }

    /**
     * Paused look uses the default tint, a separate pause icon and the highlight text colour;
     * showNotPausedBtn restores the dark tint and standard icon but leaves the text colour to the
     * next status update.
     */
    private void showPausedBtn() {
        pauseResumeBtn.setBackgroundTintList(ContextCompat.getColorStateList(mContext, R.color.default_color));
        pauseResumeBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black, null));
        showPausedText();
    }

    private void showNotPausedBtn() {
        pauseResumeBtn.setBackgroundTintList(ContextCompat.getColorStateList(mContext, R.color.colorPrimaryDark));
        pauseResumeBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_pause_24, null));
    }

    private void showPausedText() {
        recorderStatus.setTextColor(mContext.getColor(R.color.purchaseBtnText));
    }

    @Override
    public void onResume() {
        // Receivers are registered here and removed in onPause, so service messages only reach
        // this screen while it is resumed.
        super.onResume();
        registerMessage();
        refreshThresholdRelatedUIFromSavedValue();
        // The service's static running flag decides the state on return: running restores the
        // recording look, otherwise the widgets are reset and the mode layout applied from
        // preferences.
        if (RecordingService.isServiceRunning) {
            mStartRecording = true;
            onRestoreInstanceState();
        } else {
            mStartRecording = false;
            resetRecorderUI();
            int vcActivation = readVoiceActivation(mContext);
            if (vcActivation == ACTIVATION_MANUAL) {
                showActivationManual();
            } else if (vcActivation == ACTIVATION_AUTO) {
                showActivationAuto();
            } else if (vcActivation == ACTIVATION_OFF) {
                showActivationOff();
            }
        }
        // A banner ad is requested only when readPurchaseStatus reports no purchase; after a
        // purchase the banner is hidden.
        if (!MainActivity.readPurchaseStatus(mContext)) {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
        // Asks the service to report its pause state; the reply on "IsRecorderPaused" sets isPause
        // and the pause button.
        sendCommandRecorderCode(RecordingService.CHECK_IS_RECORDER_PAUSED);//updateWidget
        //read saving cancel status
        if (readIsCancelled(mContext)) {
            playBtn.setEnabled(false);
            playBtn.setAlpha(0.5f);
        } else {
            playBtn.setEnabled(true);
            playBtn.setAlpha(1.0f);
        }
    }

    private void showActivationManual() {
        thresholdValueBar.setVisibility(View.VISIBLE);
        threshold.setVisibility(View.VISIBLE);
        activationStatusTxt.setVisibility(View.INVISIBLE);
    }

    private void showActivationAuto() {
        thresholdValueBar.setVisibility(View.INVISIBLE);
        threshold.setVisibility(View.INVISIBLE);
        activationStatusTxt.setVisibility(View.VISIBLE);
        activationStatusTxt.setText(R.string.activation_is_auto);
        activationStatusTxt.setTextColor(mContext.getColor(R.color.colorListening));//green
    }

    private void showActivationOff() {
        thresholdValueBar.setVisibility(View.INVISIBLE);
        threshold.setVisibility(View.INVISIBLE);
        activationStatusTxt.setVisibility(View.VISIBLE);
        activationStatusTxt.setText(R.string.activation_is_off);
        activationStatusTxt.setTextColor(mContext.getColor(R.color.purchaseBtnText));//white
    }

    /**
     * Returns every widget to the idle look and stops the indicator loop; it clears isPause on the
     * way, and the pause button always ends in its normal look.
     */
    private void resetRecorderUI() {
        realRecordingTimeText.setText("00:00:00");
        recordBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_record_24, null));
        recordBtn.setBackgroundTintList(ContextCompat.getColorStateList(mContext, R.color.colorPrimaryDark));
        if (isPause) {//when hard stored, service is stopped somehow, but isPause not cleared
            showNotPausedBtn();
            isPause = false;
        } else {
            showNotPausedBtn();
        }
        showOff();

        // removeCallbacks drops any pending tick, and nulling both fields means the next start
        // builds a new handler and Runnable.
        if (indicatorHandler != null) {
            indicatorHandler.removeCallbacks(updateIndicator);
            indicatorHandler = null;
            updateIndicator = null;
        }//removed from Dispatcher queue
        progressBar.setProgress(0);

    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterMessage();
        // The loop is only stopped when recording; onRestoreInstanceState rebuilds it when
        // onResume finds the service still running.
        if (mStartRecording) {
            if (indicatorHandler != null) {
                indicatorHandler.removeCallbacks(updateIndicator);
                indicatorHandler = null;
                updateIndicator = null;
            }//removed from Dispatcher queue
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("status", "On Destroy");
    }

    /**
     * Seven actions, each with its own receiver, on the process-local broadcast manager of the
     * application context; unregisterMessage must remove the same seven objects.
     */
    private void registerMessage() {
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).
                registerReceiver(mMessageReceiver,
                        new IntentFilter("AverageLevel"));
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).
                registerReceiver(mMessageAutoThreshold,
                        new IntentFilter("AutoThresholdLevel"));
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).
                registerReceiver(mMessageRecorderStatus, new IntentFilter("RecorderStatus"));
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).
                registerReceiver(mMessageReceiverBilling, new IntentFilter("PurchasedStatus"));
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).
                registerReceiver(mMessageStopService, new IntentFilter("StopServiceCode"));
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).
                registerReceiver(receiveAccumulativeDataSize,
                        new IntentFilter("AccumulativeDataSize"));
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).
                registerReceiver(isRecorderPausedReceiver, new IntentFilter("IsRecorderPaused"));
    }

    private void unregisterMessage() {
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).
                unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).
                unregisterReceiver(mMessageAutoThreshold);
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).
                unregisterReceiver(mMessageRecorderStatus);
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).
                unregisterReceiver(mMessageReceiverBilling);
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).
                unregisterReceiver(mMessageStopService);
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).
                unregisterReceiver(receiveAccumulativeDataSize);
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).
                unregisterReceiver(isRecorderPausedReceiver);
    }

    /**
     * Reply to CHECK_IS_RECORDER_PAUSED; a missing extra reads as not paused. The adView check
     * skips the update when the widgets have not been set yet.
     */
    private BroadcastReceiver isRecorderPausedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean paused = intent.getBooleanExtra("isRecorderPaused", false);
            if (adView == null) return;
            isPause = paused;
            if (paused) {
                showPausedBtn();
                progressBar.setProgress(0);
            } else {
                showNotPausedBtn();
            }
        }
    };
    /**
     * Shows or hides the banner on a purchase message; unlike onResume it does not request a new
     * ad.
     */
    private BroadcastReceiver mMessageReceiverBilling = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPurchased = intent.getBooleanExtra("isPurchased", false);
            if (adView == null) return;
            if (isPurchased) {
                adView.setVisibility(View.GONE);
            } else {
                adView.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Whatever code arrives, the service's static flag is set to stopped, recording state cleared
     * and the idle look restored, so the next onResume also sees it stopped.
     */
    private BroadcastReceiver mMessageStopService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra("stopServiceCode", RecordingService.STOP_SERVICE_BY_USER_CODE0);
            RecordingService.isServiceRunning = false;
            mStartRecording = false;
            resetRecorderUI();
        }
    };

    private BroadcastReceiver receiveAccumulativeDataSize = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Also updates dataSize for the cancel check. When not recording, the timer label goes
            // back to its initial text right after refreshTimer wrote a time.
            long megaByte = intent.getLongExtra("accumulativeDataSize", 0);
            dataSize = megaByte;
            Log.d("Service ", " Fragment:  " + String.valueOf(dataSize));
            refreshTimer(megaByte);
            if (!mStartRecording) {
                realRecordingTimeText.setText(R.string.real_recording_time_initial);
            }
        }
    };
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, NaN is skipped, and the bar is left alone while paused.
            // The cast truncates, so 42.9 becomes 42.
            if (!mStartRecording) return;
            double level = intent.getDoubleExtra("averageLevel-msg", -1);
            if (!Double.isNaN(level)) {
                if (!isPause) {
                    progressBar.setProgress((int) level);
                }
            }
        }
    };
    private BroadcastReceiver mMessageAutoThreshold = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the calibrated threshold and a done toast; the value is not written to
            // preferences here.
            if (!mStartRecording) return;
            double thresholdUnit = intent.getDoubleExtra("auto_threshold_msg", -1);
            if (!Double.isNaN(thresholdUnit)) {
                displayThresholdValue.setProgress((int) thresholdUnit);
                Toast toast = Toast.makeText(mContext, R.string.auto_threshold_done,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    };
    private BroadcastReceiver mMessageRecorderStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Text and colour come from the service; the isRealRecording stored here is what the
            // indicator loop reads to decide whether to blink.
            if (!mStartRecording) return;
            String recorderStatusMsg = intent.getStringExtra("recorderStatus");
            isRealRecording = intent.getBooleanExtra("isRealRecording", false);
            recorderStatus.setText(recorderStatusMsg);
            if (isRealRecording) {
                recorderStatus.setTextColor(mContext.getColor(R.color.colorRecording));
            } else {
                recorderStatus.setTextColor(mContext.getColor(R.color.colorListening));
            }
        }
    };

    //onClick and recorder related
    @Override
    public void onClick(View view) {

        // Each button handled here first needs the recording directory; if RecordingService cannot
        // provide it, the tap ends with a long toast.
        if (RecordingService.getAppSpecificRecordingStorageDir(mContext)) {
            Log.d("DirTag", "created a directory");
        } else {
            Toast.makeText(getContext(), getString(R.string.external_directory_error),
                    Toast.LENGTH_LONG).show();
            return;
        }
        switch (view.getId()) {
            case R.id.record_btn:
                // Without the permission, the request dialog opens and this tap is dropped;
                // recording starts only on a later tap once it is granted.
                if (checkPermissions(getContext(), getActivity())) {
                } else {
                    return;
                }
                //prevent quick clicks
                recordBtn.setEnabled(false);
                recordBtn.setAlpha(0.5f);
                recordBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (recordBtn != null) {
                            recordBtn.setEnabled(true);
                            recordBtn.setAlpha(1.0f);
                        }
                    }
                }, 500);
                //if now the service is not recording, but ready to record, I need to see whether
                // Mic is available for record
                if (!mStartRecording)
                    if (!RecordingService.isServiceRunning)//if now service is ready to record
                        if (!getMicrophoneAvailable(mContext)) {
                            Toast.makeText(getContext(), getString(R.string.mic_not_available),
                                    Toast.LENGTH_LONG).show();
                            return; //Just warn user and still allow him to list old records
                        }
                // Free bytes on the volume holding the VARecorder folder, or 0 when storage is not
                // mounted.
                long spaceLeft = getAvailableExternalMemorySize(mContext.getApplicationContext());
                if (spaceLeft == 0 && !mStartRecording) { // a stop tap always goes through
                    Toast.makeText(getContext(), getString(R.string.notmounted_external_storage), Toast.LENGTH_LONG).show();
                    return;
                }
                // 200 × 1024 × 1024 = 209715200 bytes; below that the user is warned with the
                // formatted free space, but the tap still proceeds.
                if (spaceLeft < 209715200L) {//less than 200 MB left
                    Toast.makeText(getContext(), getString(R.string.low_external_storage) + " " +
                            SettingsFragment.formatSize(spaceLeft), Toast.LENGTH_LONG).show();
                }
                // The flag flips before onRecord, so it carries the new state: false becomes true
                // and starts the service.
                mStartRecording = !mStartRecording;
                recordAudio();
                break;
            case R.id.record_list_btn:
                //prevent quick clicks for goto Audio list
                listBtn.setEnabled(false);
                listBtn.setAlpha(0.5f);
                listBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listBtn != null) {
                            listBtn.setEnabled(true);
                            listBtn.setAlpha(1.0f);
                        }
                    }
                }, 500);

                // Leaving while recording needs confirmation; on yes recording stops and the list
                // opens with format "wav" but no recording path.
                if (mStartRecording) {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            getContext(),
                            R.style.MyAlertDialogTheme)
                            .setTitle(getString(R.string.in_activate_prompt))
                            .setMessage(getString(R.string.sure_turn_off))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    //User clicked OK button
                                    mStartRecording = false;
                                    onRecord(mStartRecording);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("fileFormatString", "wav");
                                    try {
                                        //use try/catch to avoid double click induced navigation
                                        // crash
                                        navController.navigate(R.id.action_recordFragment_to_audioListFragment, bundle);
                                    } catch (IllegalArgumentException ex) {
                                        //when double click, the same navigation will be issued twice,
                                        // then crash will happen
                                        //do nothing
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create();
                    alertDialog.show();
                } else {
                    try {
                        navController.navigate(R.id.action_recordFragment_to_audioListFragment);
                    } catch (IllegalArgumentException nullEx) {
                        //when double click, the same navigation will be issued twice, then crash will happen
                        //do nothing
                    }
                }
                break;
            // Same pattern as the list button: a 500 ms lockout, then a confirmation that stops
            // recording before navigating to settings.
            case R.id.settingsBtn:
                settingsBtn.setEnabled(false);
                settingsBtn.setAlpha(0.5f);
                settingsBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (settingsBtn != null) {
                            settingsBtn.setEnabled(true);
                            settingsBtn.setAlpha(1.0f);
                        }
                    }
                }, 500);
                if (mStartRecording) {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            getContext(),
                            R.style.MyAlertDialogTheme)
                            .setTitle(getString(R.string.in_activate_prompt))
                            .setMessage(getString(R.string.sure_turn_off))
                            .setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            //User clicked OK button
                                            mStartRecording = false;
                                            onRecord(mStartRecording);
                                            try {
                                                navController.navigate(R.id.action_recordFragment_to_settingsFragment);
                                            } catch (IllegalArgumentException ex) {
                                                //when double click, the same navigation will
                                                // be issued twice,
                                                // then crash will happen
                                                //do nothing
                                            }
                                        }
                                    })
                            .setNegativeButton(getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                            .create();
                    alertDialog.show();
                } else {
                    try {
                        navController.navigate(R.id.action_recordFragment_to_settingsFragment);
                    } catch (IllegalArgumentException nullEx) {
                        //when double click, the same navigation will be issued twice,
                        // then crash will happen
                        //do nothing
                    }
                }
                break;
            default:
                // Only the three buttons registered with this listener reach the switch, so any
                // other id throws.
                throw new IllegalStateException("Unexpected value: " + view.getId());
        }
    }

    /**
     * Local broadcasts stay inside this process; codes such as RECORDER_PAUSE, RECORDER_RESUME,
     * RECORDER_CANCEL and CHECK_IS_RECORDER_PAUSED travel in the "commandCode" extra.
     */
    private void sendCommandRecorderCode(int commandCode) {
        Intent intent = new Intent("COMMAND_CODE");
        intent.putExtra("commandCode", commandCode);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends true in "startAutoThreshold"; the menu's auto item is the caller.
     */
    private void sendCommandAutoThresholdStart(boolean startAuto) {
        Intent intent = new Intent("AUTO_THRESHOLD_START");
        intent.putExtra("startAutoThreshold", startAuto);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void recordAudio() {
        onRecord(mStartRecording);
    }

    private AlertDialog tempDialog = null;
    /**
     * Starts or stops RecordingService and updates the widgets to match; callers set
     * mStartRecording first and pass it in, and the stop path also reports whether a file was
     * saved.
     */
    private void onRecord(boolean start) {
        Intent intent = new Intent(mContext.getApplicationContext(), RecordingService.class);
        if (start) {
            recordBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_stop_24, null));
            recordBtn.setBackgroundTintList(ContextCompat.getColorStateList(mContext, R.color.default_color));
            // Clears any earlier stop reason by saving the stop-by-user code before the new run.
            resetLastTimeStopCode();
            intent.putExtra("inputExtra", getString(R.string.app_is_recording));
            // start Foreground service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a service started this way must be a foreground service, and it has
                // to call startForeground within a few seconds of starting.
                mContext.getApplicationContext().startForegroundService(intent);
            } else {
                mContext.getApplicationContext().startService(intent);
            }
            isRealRecording = false;
            // In auto mode the status text is left to the indicator loop and the service until
            // calibration is done.
            if (readVoiceActivation(mContext) != ACTIVATION_AUTO) {//listening
                showListening();
            }
            recordBtn.setVisibility(View.VISIBLE);
            // postDelayed with 0 runs the first indicator tick on the next pass of the main
            // looper.
            if (indicatorHandler == null) {
                indicatorHandler = new Handler();
            }
            updateIndicatorRunnable();
            indicatorHandler.postDelayed(updateIndicator, 0);
        } else {//STOP
            // The stop-by-user code is saved before stopService, so the reason is already stored
            // when the service shuts down.
            RecordingService.saveStopCode(RecordingService.STOP_SERVICE_BY_USER_CODE0, mContext);
            mContext.getApplicationContext().stopService(intent);
            resetRecorderUI();
            if (isPause) {//when hard stored, service is stopped somehow, but isPause is not cleared
                isPause = false;
            }
            showNotPausedBtn();
            // IsEverRecordedAtLeastOnce is a static flag on the service; when it is false the stop
            // only says nothing was recorded and play is left as it was.
            if (!RecordingService.IsEverRecordedAtLeastOnce) {
                Toast toast = Toast.makeText(mContext, getString(R.string.nothing_recorded),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                // A saved file re-enables play and clears the cancelled flag that showAlertCancel
                // may have set.
                String dataPath = RecordingService.readRecentRecording(mContext);
                if (dataPath != null) {
                    File file = new File(dataPath);// example abc.wav
                    String title = file.getName();
                    Toast toast = Toast.makeText(mContext,
                            getString(R.string.recording_saved) + "\n" + title,
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    //enable play Btn
                    playBtn.setEnabled(true);
                    playBtn.setAlpha(1.0f);
                    saveIsCancelled(false);
                }
            }//successfully saved recording
        }//save recording
    }

    /**
     * Shows a long, centred toast with a rounded, tinted background: corner radius 10, 20 pixels
     * of side padding and the default text colour.
     */
    private void reminderToTurnOffBeforeChange(String hint) {
        Toast toast = Toast.makeText(getContext(), hint, Toast.LENGTH_LONG);
        View view = toast.getView();
        if (view == null) { toast.show(); return; } // text toasts have no view on newer platforms
        TextView textView = view.findViewById(android.R.id.message);
        textView.setTextColor(mContext.getColor(R.color.default_color));
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(10);
        gd.setColor(getResources().getColor(R.color.colorThresholdSeekbar, null));
        view.setBackground(gd);
        textView.setPadding(20, 0, 20, 0);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /******************Permission related********************************/
    public static boolean checkPermissions(Context mContext,
                                           Activity activity) {
        // Static so other screens can reuse it; true only when RECORD_AUDIO is already granted,
        // otherwise it starts the request and returns false at once, before the user answers.
        if (ActivityCompat.checkSelfPermission(mContext, recordPermission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(activity, new
                    String[]{recordPermission}, PERMISSION_CODE);
            return false;
        }
    }

    /******************Persistent related********************************/
    private void saveThresholdToShare(int value) {
        // commit writes synchronously, so a read right after sees the new value.
        SharedPreferences.Editor editor = mContext.
                getSharedPreferences("MySharedPref", Context.MODE_PRIVATE).edit();
        editor.putInt("thresholdValue", value);
        Log.d("Write", "Writing threshold :" + String.valueOf(value));
        editor.commit();
    }

    private int readThreshold() {
        SharedPreferences prefs = mContext.
                getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        int value = prefs.getInt("thresholdValue", defaultThreshold);
        return value;
    }


    //do not brawl with autoThreshold, let auto respond
    private void refreshThresholdRelatedUIFromSavedValue() {
        // Called from onResume, view creation and the manual menu item; the stored threshold goes
        // straight into displayThresholdValue.
        int thresholdEstimateFromShared = readThreshold();
        Log.d("Threshold", "Read Thresold to refresh " + thresholdEstimateFromShared);
        displayThresholdValue.setProgress(thresholdEstimateFromShared);
        //only update threshold bar in Manual threshold
        if (readVoiceActivation(mContext) == ACTIVATION_MANUAL) {
            // Truncating division: a stored 30 or 35 both give position 3, and the 10 from the
            // manual menu gives 1.
            int tempLeave = (int) (((float) thresholdEstimateFromShared / 10.0));//10span -> 1unit
            thresholdValueBar.setProgress(tempLeave);
            String t = getString(R.string.thresholdLevel) + String.valueOf(tempLeave);
            threshold.setText(t);
        }

    }

    private void saveVoiceActivation(int activation) {
        SharedPreferences.Editor editor = mContext.
                getSharedPreferences("MySharedPref", Context.MODE_PRIVATE).edit();
        editor.putInt("voiceActivation", activation);
        editor.commit();
    }

    /**
     * Static so other classes can read the mode; with no saved value it is auto (3).
     */
    public static int readVoiceActivation(Context context) {
        SharedPreferences prefs = context.
                getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        int status = prefs.getInt("voiceActivation", ACTIVATION_AUTO);
        return status;
    }

    /**
     * Set true by a cancel and false when a stop saves a file; onResume reads it to enable or
     * disable play.
     */
    private void saveIsCancelled(boolean isCancelled) {
        SharedPreferences.Editor editor = mContext.
                getSharedPreferences("MySharedPref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isCancelled", isCancelled);
        editor.commit();
    }

    private boolean readIsCancelled(Context context) {
        SharedPreferences prefs = context.
                getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        boolean isCancelled = prefs.getBoolean("isCancelled", false);
        return isCancelled;
    }


    /**
     * True only when the primary external storage state is MEDIA_MOUNTED; a read-only mount counts
     * as unavailable.
     */
    public boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Creates the folder if needed so StatFs gets an existing path. Example: 51200 free blocks of
     * 4096 bytes give 209715200 bytes, exactly the 200 MB mark, which is not below it and so
     * raises no warning.
     */
    public long getAvailableExternalMemorySize(Context context) {
        if (externalMemoryAvailable()) {
            File path = new File(context.getExternalFilesDir(null), "VARecorder");
            if (!path.exists()) {
                path.mkdirs();
            }
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return availableBlocks * blockSize;
        } else {
            return 0;
        }
    }

    /**
     * Tries to open the microphone with a recorder writing into the cache directory; any exception
     * from prepare or start means unavailable, and the recorder is released in both cases.
     */
    public static boolean getMicrophoneAvailable(Context context){
        MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(0);
        recorder.setAudioEncoder(0);
        recorder.setOutputFile(new File(context.getCacheDir(),
                "MediaUtil#micAvailTestFile").getAbsolutePath());
        boolean available = true;
        try {
            recorder.prepare();
            recorder.start();
        }catch (Exception exception) {
            available = false;
        }
        recorder.release();
        return available;
    }

    private void resetLastTimeStopCode() {
        RecordingService.saveStopCode(RecordingService.STOP_SERVICE_BY_USER_CODE0, mContext);
    }

    /**
     * Divides the reported data size by the saved sample rate to get whole seconds, then formats
     * zero-padded hh:mm:ss. Example: 82136250 / 22050 = 3725 s, so hh = 1, rest = 125, mm = 2, ss
     * = 5, giving "01:02:05". Fractions of a second are dropped, and a zero rate would throw
     * ArithmeticException.
     */
    private void refreshTimer(long tempDataSize) {
        long tempTime = tempDataSize / RecordingService.readSampleRate(mContext); // time in
        // seconds
        int hh = (int) (tempTime / 3600);
        long rest = tempTime - hh * 3600;
        int mm = (int) (rest / 60);
        int ss = (int) (rest - mm * 60);
        String finalTimeInHHMMSS;
        if (hh < 10) {
            finalTimeInHHMMSS = "0" + hh;
        } else {
            finalTimeInHHMMSS = hh + "";
        }
        if (mm < 10) {
            finalTimeInHHMMSS = finalTimeInHHMMSS + ":" + "0" + mm;
        } else {
            finalTimeInHHMMSS = finalTimeInHHMMSS + ":" + mm;
        }
        if (ss < 10) {
            finalTimeInHHMMSS = finalTimeInHHMMSS + ":" + "0" + ss;
        } else {
            finalTimeInHHMMSS = finalTimeInHHMMSS + ":" + ss;
        }
        Log.d("Recorder UI", String.valueOf(tempTime) + "Format :" + finalTimeInHHMMSS);
        realRecordingTimeText.setText(finalTimeInHHMMSS);
    }

    @Override
    public void sendDataMethod(String data) {
        Log.d("Recording", "interface return to check purchase status! read saved preference");
        if (!MainActivity.readPurchaseStatus(mContext)) {//not purchased
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * This screen takes no action on this callback or on updateBillingWhenReady.
     */
    @Override
    public void sendDataMethod1(String data) {

    }

    @Override
    public void updateBillingWhenReady(List<SkuDetails> details, BillingClient billingClient) {

    }
}
