/*
 * Lets the user pick a time range in a recorded wave file and save either that range or the rest
 * of the recording as a new wave file. Every selection change goes through the range slider
 * listener, which copies the slider's two values into selectedStartTime and selectedEndTime in
 * milliseconds. The step buttons, the pin labels and the initial setup all write to the slider
 * rather than to those fields. One MediaPlayer, recreated by playAudio and released by stopAudio,
 * drives the seek bar through a runnable that reposts itself every 50 ms. Saving asks for a name,
 * then a worker thread writes a temp file in the external cache sample by sample, patches its
 * 44-byte header and copies it into the app's external files folder.
 */
package com.telrenor.ssrecorder.Fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.RangeSlider;
import com.telrenor.ssrecorder.AudioVisualizerView;
import com.telrenor.ssrecorder.HighlightClipVisualizerView;
import com.telrenor.ssrecorder.PointerVisualizerView;
import com.telrenor.ssrecorder.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds the view references, the selection in milliseconds and the player. Most fields are used on
 * the main thread only, but the save thread also uses selectedStartTime, selectedEndTime,
 * newFileNameForSaving, fileToPlay, mContext, sampleRate and isProcessing.
 */
public class TrimAudioFragment extends Fragment {

    private NavController navController;
    /**
     * Set in onAttach and used for toasts, preferences, drawables and the cache and files
     * directories, including from the save thread.
     */
    private Context mContext;
    private FrameLayout fullFrameLayout;
    private Button saveClipBtn, cutSaveClipBtn;
    private RadioGroup stepOptionsGrp;
    private ImageButton playBtn,seekPlus1sBtn,seekMinus1sBtn;
    private ImageButton startPlusBtn, startMinusBtn, endPlusBtn, endMinusBtn;
    private CheckBox playClipCheckBox;
    private AudioVisualizerView audioVisualizerView;
    private PointerVisualizerView pointerVisualizerView, pointerVisualizerViewStart, pointerVisualizerViewEnd;
    private HighlightClipVisualizerView highlightClipView;
    private SeekBar seekBar;
    private Toolbar recordedFilesTool;
    private RangeSlider clipRangeSlider;
    private Handler seekbarHandler;
    private Runnable updateSeekbar;
    private TextView fileNameTxtView, fileLengthTxtView, fileCurrentProgress, selectedClipEndTime,selectedClipStartTime,clickStartTxt,clickEndTxt;
    private ProgressBar savingStatusProgress;

    /**
     * Step sizes in milliseconds for the start and end plus and minus buttons; the chosen one is
     * kept under the preference key "step".
     */
    private final int STEP100 = 100;
    private final int STEP1000 = 1000;
    /**
     * Passed to setThumbRadius as is; adjustFragmentHeightByResulation lowers it to 10 on short
     * screens.
     */
    private int rangeSliderThumbR = 20;
    /**
     * Name typed in the save dialog after trimming and truncation; the save thread reads it when
     * building the output file name.
     */
    private String newFileNameForSaving = null ;
    private String fileName = null;
    /**
     * Read from bytes 24 to 27 of the source file on each save and used both for byte positions
     * and for the new header; it stays 0 until the first save.
     */
    private int sampleRate = 0;
    /**
     * Selection bounds in milliseconds from the start of the recording; the slider listener is
     * where they normally change.
     */
    private int selectedStartTime = 0;
    private int selectedEndTime = 0;
    private MediaPlayer mediaPlayer = null;
    /**
     * Length of the recording in milliseconds from the last prepared player; processClip divides
     * by it and the cut check compares against it, so it stays 0 if the file never prepared.
     */
    private int mediaPlayerDuration = 0;
    /**
     * True once playAudio or resumeAudio has started the player; pauseAudio and stopAudio clear
     * it, and the play button uses it to choose pause or resume.
     */
    private boolean isPlaying = false ;
    private File fileToPlay = null;
    /**
     * Set when a save starts and cleared when its result toast is posted; processClipAndSave
     * refuses a second save while it is true.
     */
    private boolean isProcessing = false ;
    private TextView creatingWave;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept as a field because the save thread and the dialogs need a context outside the view
        // callbacks.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The "fileName" argument carries a full path; only its last segment is shown. Without
        // arguments fileToPlay stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {

            String filePath = bundle.getString("fileName");
            fileToPlay = new File(filePath);
            fileName = fileToPlay.getName();
        }
        Log.d("Resume","On Create!");

        return inflater.inflate(R.layout.trim_audio_fragment, container, false);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // This runs after onViewCreated, so recordedFilesTool and navController are already set
        // when the toolbar and the back handler below use them.
        super.onActivityCreated(savedInstanceState);
        //lock screen when playing audio
        AudioListFragment.lockTheScreen((AppCompatActivity) getActivity());

        //use the toolbar as the action bar
        if(recordedFilesTool != null){
            ((AppCompatActivity) requireActivity()).setSupportActionBar(recordedFilesTool);
            // Needed so the toolbar's home arrow reaches onOptionsItemSelected.
            setHasOptionsMenu(true);
        }

        //back button
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                try {
                    // navigate throws IllegalArgumentException when the action is not valid from
                    // the current destination, for example on a second quick press after leaving;
                    // that case is swallowed.
                    navController.navigate(R.id.action_trimAudioFragment_to_audioListFragment);
                }catch (IllegalArgumentException ignored){}
            }
        };
        // Passing the view's lifecycle ends the callback when this screen is left.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

    }



    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        //================== handle toolbar back button ==================
        int id = item.getItemId();
        // android.R.id.home is the toolbar navigation icon set in onViewCreated; it takes the same
        // route as the system back button.
        if (id == android.R.id.home) {
            try {
                navController.navigate(R.id.action_trimAudioFragment_to_audioListFragment);
            }catch (IllegalArgumentException ignored){}
            return true;
        }
        // Any other item gets the default handling.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shared by the toolbar arrow and the back callback.
        navController = Navigation.findNavController(view);

        //================== tool bar ==================
        recordedFilesTool =  view.findViewById(R.id.recorded_files_tool2);
        recordedFilesTool.setNavigationIcon(R.drawable.ic_arrow_back);

        //======================================= INITIALIZE DATA  ==========================================
        fullFrameLayout = view.findViewById(R.id.full_frame_layout);
        creatingWave = view.findViewById(R.id.creatingWave);
        playBtn = view.findViewById(R.id.playBtn);
        audioVisualizerView = view.findViewById(R.id.visualizer_view);
        pointerVisualizerView = view.findViewById(R.id.pointer_visualizer_view);
        pointerVisualizerViewStart = view.findViewById(R.id.pointer_visualizer_view_start);
        pointerVisualizerViewEnd = view.findViewById(R.id.pointer_visualizer_view_end);
        fileNameTxtView = view.findViewById(R.id.fileNameTextView);
        fileLengthTxtView = view.findViewById(R.id.full_recording_length);
        fileCurrentProgress = view.findViewById(R.id.full_recording_timer);
        selectedClipStartTime = view.findViewById(R.id.selection_clip_start_time);
        selectedClipEndTime = view.findViewById(R.id.selection_clip_end_time);
        highlightClipView = view.findViewById(R.id.highlight_visualizer_view);
        seekBar = view.findViewById(R.id.seekBarFull);
        clipRangeSlider = view.findViewById(R.id.rangeSlider);
        startPlusBtn = view.findViewById(R.id.startPlusBtn);
        startMinusBtn = view.findViewById(R.id.startMinusBtn);
        endPlusBtn = view.findViewById(R.id.endPlusBtn);
        endMinusBtn = view.findViewById(R.id.endMinusBtn);
        stepOptionsGrp = view.findViewById(R.id.stepRadioGrp);
        seekPlus1sBtn = view.findViewById(R.id.seekPlus1sBtn);
        seekMinus1sBtn = view.findViewById(R.id.seekMinus1sBtn);
        saveClipBtn = view.findViewById(R.id.saveClipBtn);
        cutSaveClipBtn = view.findViewById(R.id.cutSaveClipBtn);
        playClipCheckBox = view.findViewById(R.id.checkBoxPlayClip);
        clickStartTxt = view.findViewById(R.id.click_start_txt);
        clickEndTxt = view.findViewById(R.id.click_end_txt);
        savingStatusProgress = view.findViewById(R.id.savingProgressBar);


        //======================================= SET CLICKED LISTENER ==========================================

        clickStartTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //selected start = current time
                pinAllStart();
            }
        });

        clickEndTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //selected end = current time
                pinAllEnd();
            }
        });

        startPlusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The step comes from preferences, 100 or 1000 ms. Example: step 1000, start 4500,
                // end 5000 gives 5500, clamped to 5000, an empty selection that both save buttons
                // reject.
                int steps = readStepOptions();
                int tempStart = selectedStartTime + steps;
                if(tempStart >= selectedEndTime){
                    //start cannot go past end
                    tempStart = selectedEndTime;
                }
                // Writing to the slider instead of the fields lets the slider listener update the
                // fields, labels, pointers, player position and highlight in one place.
                clipRangeSlider.setValues((float)tempStart , (float)selectedEndTime );
            }
        });

        startMinusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int steps = readStepOptions();
                int tempStart = selectedStartTime - steps;
                // Example: step 100 and start 40 give -60, clamped to 0.
                if(tempStart <= 0){
                    tempStart =0;
                }
                clipRangeSlider.setValues((float)tempStart , (float)selectedEndTime );
            }
        });

        endPlusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //end cannot go past the recording length
                int steps = readStepOptions();
                int temEnd = selectedEndTime + steps;
                // The seek bar's maximum is the recording length in milliseconds, so this caps the
                // end at the last moment of the file.
                if(temEnd  >= seekBar.getMax()){
                    temEnd = seekBar.getMax();
                }
                clipRangeSlider.setValues((float)selectedStartTime , (float)temEnd );
            }
        });

        endMinusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int steps = readStepOptions();
                int temEnd = selectedEndTime - steps;
                // The end never moves before the start; at equality the selection is empty.
                if(temEnd <= selectedStartTime){
                    temEnd = selectedStartTime;
                }
                clipRangeSlider.setValues((float)selectedStartTime , (float)temEnd );
            }
        });

        stepOptionsGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the two radio ids to their step and keeps the stored value for any other
                // id. It writes only on a real change, so the check() calls in
                // refreshStepOptionsRadioGroup, which fire this listener with the stored value,
                // cause no write.
                int currentStep = readStepOptions();
                int newStep = currentStep;
                switch (checkedId){
                    case R.id.radioButtonZero1:
                        newStep = STEP100;
                        break;
                    case R.id.radioButton1:
                        newStep = STEP1000;
                        break;
                }
                if(readStepOptions() != newStep){
                    saveStepOptions(newStep);
                }
            }
        });

        playClipCheckBox.setOnClickListener(v -> {
            // Read after the click has toggled the box, so it is the new state.
            boolean isChecked = playClipCheckBox.isChecked();
            //no selected interval
            if(selectedEndTime <= selectedStartTime){
                playClipCheckBox.setChecked(false);
                Toast.makeText(mContext,getString(R.string.not_selected),Toast.LENGTH_SHORT).show();
            }else if( mediaPlayer != null){
                if(isChecked) {
                    // Only when the box was just turned on and the player is outside the range
                    // does playback jump to the start.
                    if (mediaPlayer.getCurrentPosition() < selectedStartTime || mediaPlayer.getCurrentPosition() > selectedEndTime) {
                        mediaPlayer.seekTo(selectedStartTime);
                    }
                }
            }
        });

        saveClipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //disable fast clicks on the save button
                saveClipBtn.setEnabled(false);
                saveClipBtn.setAlpha(0.6f);
                // The button comes back after 1000 ms whether or not the save has finished;
                // overlapping saves are blocked by isProcessing in processClipAndSave instead.
                saveClipBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(saveClipBtn != null) {
                            saveClipBtn.setEnabled(true);
                            saveClipBtn.setAlpha(1f);
                        }
                    }
                }, 1000);

                // Example: start 1000 and end 1030 give 30 ms, which shows the too-short toast;
                // 1000 to 1050 is accepted.
                if((selectedEndTime - selectedStartTime) > 0) {
                    if((selectedEndTime - selectedStartTime) < 50){
                        //clip must be at least 50ms long
                        Toast.makeText(mContext,getString(R.string.too_short_clip),Toast.LENGTH_SHORT).show();
                    }else
                        processClipAndSave(true);
                }else
                    Toast.makeText(mContext,getString(R.string.no_valid_selected),Toast.LENGTH_SHORT).show();

            }

        });

        cutSaveClipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //disable the fastClick to cutSave button
                cutSaveClipBtn.setEnabled(false);
                cutSaveClipBtn.setAlpha(0.6f);
                cutSaveClipBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(cutSaveClipBtn != null) {
                            cutSaveClipBtn.setEnabled(true);
                            cutSaveClipBtn.setAlpha(1f);
                        }
                    }
                }, 1000);

                if((selectedEndTime - selectedStartTime) > 0) {
                    // Example: a 10000 ms recording with a selection from 0 to 9970 leaves 30 ms,
                    // so the cut is refused; 0 to 9900 leaves 100 ms and proceeds.
                    if(Math.abs((selectedEndTime - selectedStartTime) - mediaPlayerDuration) > 50){
                        //the remaining audio must be longer than 50ms
                        processClipAndSave(false);
                    }else
                        Toast.makeText(mContext,getString(R.string.cut_all_error),Toast.LENGTH_SHORT).show();
                }else
                    Toast.makeText(mContext,getString(R.string.no_valid_selected),Toast.LENGTH_SHORT).show();
            }
        });

        seekPlus1sBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: progress 9500 with a 10000 ms maximum gives 10500, clamped to 10000.
                int nextProgress = seekBar.getProgress() + 1000;
                if(nextProgress > seekBar.getMax()){
                    nextProgress = seekBar.getMax();
                }
                // A progress set from code reaches onProgressChanged with fromUser false, which
                // only updates the time label, so changeSeek is called to move the player and the
                // pointer.
                seekBar.setProgress(nextProgress);
                changeSeek(nextProgress);
            }
        });

        seekMinus1sBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int nextProgress = seekBar.getProgress() - 1000;
                if(nextProgress < 0){
                    nextProgress = 0;
                }
                seekBar.setProgress(nextProgress);
                changeSeek(nextProgress);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For changes made by code, the label prefers the player's real position when a
                // player exists; user drags seek immediately through changeSeek.
                if (!fromUser) {
                    int timeformat = progress;
                    if(mediaPlayer != null) timeformat = mediaPlayer.getCurrentPosition();
                    fileCurrentProgress.setText(msTohhmmss(timeformat));
                }else
                    changeSeek(progress);
            }

            // Pausing removes the 50 ms update runnable, which would otherwise keep pulling the
            // thumb back to the player's position during the drag.
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(mediaPlayer!=null)
                    pauseAudio();
            }

            public void onStopTrackingTouch(SeekBar seekBar) {

                // resumeAudio restarts through playAudio when no player exists or the progress is
                // 0, so releasing the thumb at 0 starts a fresh player.
                int progress = seekBar.getProgress();
                if(mediaPlayer!=null){
                    mediaPlayer.seekTo(progress);
                    resumeAudio();
                }
                // Clears the end pointer and the highlight when the start is after the end.
                if(selectedStartTime > selectedEndTime){
                    pointerVisualizerViewEnd.clearPointer();
                    highlightClipView.clearPointer();
                }
            }
        });

        clipRangeSlider.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull RangeSlider slider, float value, boolean fromUser) {
                // The list holds the start thumb first and the end thumb second; values are
                // truncated to whole milliseconds.
                List<Float> values = slider.getValues();
                selectedStartTime = values.get(0).intValue();
                selectedEndTime = values.get(1).intValue();
                // Pointer positions are fractions of the seek bar maximum, e.g. 2500 of 10000
                // gives 0.25.
                pointerVisualizerViewEnd.updatePlayerPercent(selectedEndTime / ((float) seekBar.getMax()));
                pointerVisualizerViewStart.updatePlayerPercent(selectedStartTime / ((float) seekBar.getMax()));
                selectedClipEndTime.setText(getString(R.string.trim_end)+msTohhmmssms(selectedEndTime) );
                selectedClipStartTime.setText(getString(R.string.trim_start)+msTohhmmssms(selectedStartTime) );
                if(mediaPlayer!=null) {
                    // Any change of either thumb moves playback and the seek bar back to the
                    // selection start.
                    mediaPlayer.seekTo(selectedStartTime);
                    seekBar.setProgress(selectedStartTime);
                }
                processClip();
            }
        });

        clipRangeSlider.setLabelFormatter(new LabelFormatter() {
            @NonNull
            @Override
            public String getFormattedValue(float value) {
                // Thumb labels show the value as hh:mm:ss.s, e.g. 61234 gives 00:01:01.2.
                long millis = (long)value;
                return msTohhmmssms(millis);
            }
        });

        clipRangeSlider.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull RangeSlider slider) {

            }

            @Override
            public void onStopTrackingTouch(@NonNull RangeSlider slider) {
            }
        });

        //================================ play pause =========================================
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles between the two states using isPlaying.
                if (isPlaying) {
                    pauseAudio();
                } else {
                    resumeAudio();
                }
            }
        });

        fileNameTxtView.setText(fileName);
        fileCurrentProgress.setText("00:00:00");

        //here call processing audio to set the rangeslider end;
        playAudio(fileToPlay);
        if(mediaPlayer!=null) {
            mediaPlayerDuration = mediaPlayer.getDuration();
            seekBar.setMax(mediaPlayerDuration);
            fileLengthTxtView.setText(msTohhmmss(mediaPlayer.getDuration()));
        }
        selectedStartTime = 0;
        // The first selection covers the first half, e.g. 0 to 5000 for a 10000 ms recording.
        selectedEndTime = seekBar.getMax() / 2;
        //Change the color of the rangeslider

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_pressed}   // pressed
        };

        // Colors pair with the states above by index, and a ColorStateList uses the first entry
        // whose state matches, so the active track is colorPrimary while enabled and red while
        // disabled.
        int[] colors = new int[]{
                ContextCompat.getColor(mContext,R.color.colorPrimary),
                Color.RED,
                Color.GREEN,
                Color.BLUE
        };

        ColorStateList myList = new ColorStateList(states, colors);
        clipRangeSlider.setTrackActiveTintList(myList);
        selectedClipEndTime.setText(getString(R.string.trim_end)+msTohhmmssms(selectedEndTime) );
        selectedClipStartTime.setText(getString(R.string.trim_start)+msTohhmmssms(selectedStartTime) );
        clipRangeSlider.setValueFrom(0);
        // With a zero-length recording the slider's upper bound is set to 1 so its range is not
        // empty.
        if(0 == seekBar.getMax() ) {
            clipRangeSlider.setValueTo(1);
            Toast.makeText(mContext,getString(R.string.too_short_recording),Toast.LENGTH_SHORT).show();
        }
        else
            clipRangeSlider.setValueTo(seekBar.getMax());
        // The range is set before the values so both thumbs fall inside it.
        clipRangeSlider.setValues((float) selectedStartTime, (float) selectedEndTime);

        //adjust different resulation!
        adjustFragmentHeightByResulation();
    }

    /**
     * Uses the default display's height in pixels; at 800 or less it shrinks the waveform frame to
     * 50 dp, thins the visualizer strokes and halves the thumb radius, and in every case applies
     * rangeSliderThumbR.
     */
    private void adjustFragmentHeightByResulation() {
        WindowManager windowManager = (WindowManager) requireContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        ViewGroup.LayoutParams params = fullFrameLayout.getLayoutParams();
        float densityDpi =  requireContext().getResources().getDisplayMetrics().density;
        if(height<=800&&height>0){
            //small screens: shrink the wave area and the slider thumbs
            params.height = (int)(50.0f * densityDpi + 0.5f);
            fullFrameLayout.setLayoutParams(params);
            audioVisualizerView.setPainterStrokeWidthStep(2,8);
            rangeSliderThumbR = 10;
        }
        clipRangeSlider.setThumbRadius(rangeSliderThumbR);
    }

    /**
     * The current seek position becomes the start only when it is before the end; at or after the
     * end a toast points to the slider.
     */
    private void pinAllStart() {
        if (seekBar.getProgress() >= selectedEndTime ){
            Toast.makeText(mContext,getString(R.string.use_rangeSlider),Toast.LENGTH_SHORT).show();
        }else{
            clipRangeSlider.setValues((float) seekBar.getProgress(), (float) selectedEndTime);
        }
    }
    /**
     * The current seek position becomes the end only when it is after the start, otherwise a toast
     * is shown.
     */
    private void pinAllEnd() {
        if (seekBar.getProgress() <= selectedStartTime ){
            Toast.makeText(mContext,getString(R.string.useRangeSliderEnd),Toast.LENGTH_SHORT).show();
        }else{
            clipRangeSlider.setValues((float) selectedStartTime, (float) seekBar.getProgress());
        }
    }

    /**
     * Checks the radio button matching the stored step; any other stored value leaves the group
     * unchanged.
     */
    private void refreshStepOptionsRadioGroup() {
        //refresh the groupradioButton's selected data
        int step = readStepOptions();
        switch (step){
            case STEP100:
                stepOptionsGrp.check(R.id.radioButtonZero1);
                break;
            case STEP1000:
                stepOptionsGrp.check(R.id.radioButton1);
                break;
        }
    }

    /**
     * Highlights the selection as fractions of the duration, e.g. 2000 to 6000 in 10000 ms gives
     * 0.2 to 0.6; skipped while the duration is 0 to avoid dividing by it.
     */
    private void processClip() {
        if(mediaPlayerDuration>0) {
            highlightClipView.updateClipHightlight((selectedStartTime / ((float) mediaPlayerDuration)), (selectedEndTime / ((float) mediaPlayerDuration)));
        }
    }


    /**
     * Only a gate: the save work starts from the dialog's Save button.
     */
    private void processClipAndSave(boolean  isSavingClip){
        if (isProcessing) { // one save at a time: they share the temp file and the name
            Toast.makeText(mContext,getString(R.string.not_ready_waiting),Toast.LENGTH_SHORT).show();
            return;
        }
        addLabelDialog(mContext,isSavingClip);
    }

    /**
     * Cuts at the last dot: "rec.01.wav" gives "rec.01", a name without a dot is returned
     * unchanged, and ".wav" gives an empty string.
     */
    public static String removeExtension(String filename) {
        final String extensionSeparator = ".";
        final int index = filename.lastIndexOf(extensionSeparator);
        //no extension
        if (index == -1)
            return filename;

        return filename.substring(0, index);
    }


    /**
     * Copies the whole source file into destination through file channels, creating missing parent
     * folders; an IOException goes to the caller after both channels are closed.
     */
    public static void copyFile(File source, File destination) throws IOException {
        if (!destination.getParentFile().exists())
            destination.getParentFile().mkdirs();

        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(source).getChannel();
            dst = new FileOutputStream(destination).getChannel();
            // Copies src.size() bytes from the source into the destination starting at position 0.
            dst.transferFrom(src, 0, src.size());
        }
        finally {
            if(src != null){
                src.close();
            }
            if(dst != null){
                dst.close();
            }
        }
    }

    /**
     * Builds a non-cancellable dialog with a single-line EditText inside a FrameLayout that gives
     * 30 px side margins. Save starts the background save; Cancel does nothing.
     */
    public void addLabelDialog(Context mContext,boolean  isSavingClip) {
        final EditText taskEditText = new EditText(mContext);
        // The source name without extension is the hint and the fallback when the field is left
        // empty.
        final String name = removeExtension(fileName);

        FrameLayout container = new FrameLayout(mContext.getApplicationContext());
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 30;
        params.rightMargin = 30;
        taskEditText.setLayoutParams(params);
        container.addView(taskEditText);
        taskEditText.setHint(name);
        AlertDialog myDialog = new AlertDialog.Builder(mContext,R.style.MyAlertEditDialogTheme)
                .setTitle(mContext.getString(R.string.new_label_name))
                .setMessage(mContext.getString(R.string.rename_folder_rule))
                .setView(container)
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        newFileNameForSaving = String.valueOf(taskEditText.getText()).trim();
                        if(newFileNameForSaving.isEmpty()){
                            newFileNameForSaving = name;
                        }
                        // Example: a 45-character name keeps its first 39 characters; a name of
                        // exactly 40 is kept whole.
                        if( newFileNameForSaving.length() > 40){
                            //cut down to 39 characters
                            newFileNameForSaving = newFileNameForSaving.substring(0, 39);
                        }
                        savingStatusProgress.setVisibility(View.VISIBLE);
                        isProcessing = true;
                        // The selection fields are read when this thread runs, so the save uses
                        // the selection at that moment.
                        new Thread() {
                            public void run() {
                                // Runs on this thread and finishes writing the temp file before
                                // the copy below reads it.
                                doInBackgroundSaveClip( selectedStartTime, selectedEndTime , isSavingClip);
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss", Locale.US );
                                Date date = new Date();
                                String timeStamp = formatter.format(date);
                                // The output name is the typed name, an underscore, a
                                // yyyy_MM_dd__HH_mm_ss stamp and ".wav", so repeated saves under
                                // one name do not clash.
                                String fileNameWithTime = newFileNameForSaving + "_" + timeStamp + ".wav";
                                File src = new File(TrimAudioFragment.this.mContext.getExternalCacheDir(), "myTemp.wav");
                                // The destination sits in a subfolder of the external files
                                // directory named by FolderListFragment.readTheCurrentFolder.
                                File dest = new File(TrimAudioFragment.this.mContext.getExternalFilesDir(null), FolderListFragment.readTheCurrentFolder(TrimAudioFragment.this.mContext)+ "/" + fileNameWithTime);
                                boolean copied = true;
                                try {
                                    copyFile(src,dest);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    copied = false;
                                }
                                // The result toast depends only on the copy; errors while writing
                                // the temp file are only logged inside doInBackgroundSaveClip.
                                final int result = copied ? R.string.saved : R.string.save_failed;
                                //after save
                                if(getActivity() == null)return;
                                requireActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        savingStatusProgress.setVisibility(View.INVISIBLE);
                                        savingStatusProgress.setVisibility(View.GONE);
                                        isProcessing = false;
                                        Toast.makeText(TrimAudioFragment.this.mContext,getString(result),Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }.start();

                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //DONT SAVE
                    }
                })
                .create();


        // Shows the soft keyboard while the field has focus and hides it when focus leaves.
        taskEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if (myDialog.getWindow() != null) {
                    if (b) {
                        myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    } else {
                        myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    }
                }
            }
        });
        myDialog.show();
        //only one line
        taskEditText.setMaxLines(1);
        // The length limit comes from the maxChar integer resource; the second filter limits which
        // characters are accepted.
        taskEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(mContext.getResources().getInteger(R.integer.maxChar)),
                new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int k = start; k < end; k++) {
                    if(source.charAt(k) == '_'  )
                        return "" + source.charAt(k);
                    if(Character.isSpaceChar(source.charAt(k)))
                        return " ";
                    if (!Character.isLetterOrDigit(source.charAt(k)))
                        return "";
                }
                return null;
            }
        }});

        // Plain single-line text without suggestions.
        taskEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        taskEditText.requestFocus();
    }


    /**
     * Moves the player at once and the pointer to the matching fraction, e.g. progress 2500 of a
     * 10000 ms duration gives 0.25.
     */
    private void changeSeek(int progress) {
        //seek immediately
        float currentPercent = 0;
        if(mediaPlayer!=null){
            mediaPlayer.seekTo(progress);
            //duration is -1 when it is not available
            float duration = (float)mediaPlayer.getDuration();
            if(duration>=0)
                currentPercent = ((float) progress / duration);
        }else
            currentPercent = ((float) progress / seekBar.getMax());
        updatePlayerProgress(currentPercent);
        fileCurrentProgress.setText(msTohhmmss(progress) );
    }


    /**
     * Receives percentage updates while the waveform is being built; 99 or more hides the label,
     * anything lower shows it with the percentage.
     */
    private BroadcastReceiver mMessageReceiverCreatingWave = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int msg = intent.getIntExtra("msgCreatingWave",0);
            Log.d("myVisualizer",String.valueOf(msg));
            if(creatingWave != null) {
                if(msg>=99)
                    creatingWave.setVisibility(View.GONE);
                else {
                    creatingWave.setVisibility(View.VISIBLE);
                    String txt = getString(R.string.msg_creating_wave)+ msg + "%";
                    creatingWave.setText(txt);
                }
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so updates arrive only while the fragment is
        // resumed.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mMessageReceiverCreatingWave,
                new IntentFilter("MsgCreatingWave"));

        //wait for wave initialization done.
        Runnable drawWaveRunnable = new Runnable() {
            @Override
            public void run() {
                updateVisualizer(fileToPlay);
                processClip();
                pointerVisualizerViewStart.ChangePointerColor(R.color.default_color);
                pointerVisualizerViewEnd.ChangePointerColor(R.color.colorRecorderOff);
                pointerVisualizerViewStart.updatePlayerPercent( selectedStartTime / ((float)seekBar.getMax()) );
                pointerVisualizerViewEnd.updatePlayerPercent( selectedEndTime / ((float)seekBar.getMax()) );
                refreshStepOptionsRadioGroup();

            }
        };
        Handler drawWaveHandler = new Handler();
        drawWaveHandler.postDelayed(drawWaveRunnable,250);


        //refresh the selected values
        List<Float> values = clipRangeSlider.getValues();
        selectedStartTime = values.get(0).intValue();
        selectedEndTime = values.get(1).intValue();
        // When playing a clip, playback restarts from the selection start.
        if(playClipCheckBox.isChecked()&&isPlaying){
            seekBar.setProgress(selectedStartTime);
            mediaPlayer.seekTo(selectedStartTime);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen releases the player and stops the visualizer. Because stopAudio
        // resets the seek bar to 0, pressing play afterwards creates a new player through
        // playAudio.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mMessageReceiverCreatingWave);
        stopAudio();
        stopVisualizer();
        savingStatusProgress.setVisibility(View.INVISIBLE);
        savingStatusProgress.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Prepares a throwaway player only to read the duration into mediaPlayerDuration, the seek bar
     * and the length label, then releases it; a failed prepare leaves those unchanged.
     */
    private void getMediaPlayerDuration(File fileToPlay){
        if(mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(fileToPlay.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayerDuration = mediaPlayer.getDuration();
            seekBar.setMax(mediaPlayerDuration);
            fileLengthTxtView.setText(msTohhmmss(mediaPlayer.getDuration()));
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (IOException e) {
        }
    }
    /**
     * Releases any old player, prepares a new one for the file, starts it and seeks to the
     * position the seek bar held. With the clip box checked that position is first set to the
     * selection start.
     */
    private void playAudio(File fileToPlay){
        if(mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        float percent = 0;
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(fileToPlay.getAbsolutePath());
            mediaPlayer.prepare();
            if(playClipCheckBox.isChecked()) {
                seekBar.setProgress(selectedStartTime);
            }

            // The fraction is taken before the maximum changes, so the position carries over
            // proportionally, e.g. 3000 of 10000 gives 0.3, and a 10000 ms file seeks to 3000.
            percent = ((float) seekBar.getProgress() / ((float)seekBar.getMax()) );
            seekBar.setMax(mediaPlayer.getDuration());
            mediaPlayerDuration = mediaPlayer.getDuration();
            float currentLength = percent * (float) mediaPlayer.getDuration();
            mediaPlayer.start();
            mediaPlayer.seekTo((int) currentLength);
        } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release(); // a player that could not be prepared is not played
                mediaPlayer = null;
                return;
        }catch (NullPointerException e){

        }
        // Completion stops playback through stopAudio, which releases the player and resets the
        // seek bar to 0.
        isPlaying = true;
        // Reaching the end of the file runs stopAudio.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopAudio();
            }
        });

        // The remaining steps touch views and resources, so they are skipped once detached.
        if(mContext == null)return;
        playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_pause_btn,null));
        fileNameTxtView.setText(fileName);
        fileLengthTxtView.setText(msTohhmmss(mediaPlayer.getDuration()));

        // A single handler is reused, and removing the old runnable keeps only one update loop
        // running.
        if(seekbarHandler!=null)
            seekbarHandler.removeCallbacks(updateSeekbar);
        else
            seekbarHandler = new Handler();
        updateRunnable();
        seekbarHandler.postDelayed(updateSeekbar,0);
        pointerVisualizerView.ChangePointerColor(R.color.colorAccent);
    }
    /**
     * Clears isPlaying, stops and releases the player and, while attached, resets the button, seek
     * bar, time label and update loop before clearing the pointer.
     */
    private void stopAudio() {
        isPlaying = false;
        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(mContext != null) {
            playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_play_btn, null));
            // Resetting to 0 makes the next resumeAudio take its playAudio path.
            seekBar.setProgress(0);
            fileCurrentProgress.setText("00:00:00");
            if (seekbarHandler != null && updateSeekbar != null) seekbarHandler.removeCallbacks(updateSeekbar);
        }
        clearPointerWhenStopped();
    }
    /**
     * Each visualizer helper below returns early before the view exists and acts only while the
     * waveform frame is visible.
     */
    public void updateVisualizer(File file){
        if(fullFrameLayout == null) return;
        if(fullFrameLayout.getVisibility() == View.VISIBLE)
            audioVisualizerView.updateVisualizer(file);
    }
    public void stopVisualizer(){
        if(fullFrameLayout == null) return;
        if(fullFrameLayout.getVisibility() == View.VISIBLE)
            audioVisualizerView.stopVisualizer();
    }
    public void updatePlayerProgress(float currentPercent){
        if(fullFrameLayout == null) return;
        if(fullFrameLayout.getVisibility() == View.VISIBLE)
            pointerVisualizerView.updatePlayerPercent(currentPercent);
    }
    public void clearPointerWhenStopped(){
        if(fullFrameLayout == null) return;
        if(fullFrameLayout.getVisibility() == View.VISIBLE) {
            pointerVisualizerView.clearPointer();
        }
    }
    /**
     * Splits milliseconds into zero-padded parts, dropping the remainder, e.g. 3725000 gives
     * 01:02:05.
     */
    private String msTohhmmss(long duration){
        int hours = (int) (duration / (1000*60*60));
        duration = duration - hours*(1000*60*60);
        int minutes = (int) duration / (1000*60);

        int second = (int) (duration - minutes*(1000*60)) / 1000;
        String hh = ( hours >= 10 ? hours+"" : "0" + hours);
        String mm = ( minutes >= 10 ? minutes+"" : "0" + minutes);
        String ss = ( second >= 10 ? second+"" : "0" + second);
        return hh+':'+mm+':'+ss;
    }

    /**
     * Example: 61234 becomes 61200, then 0 hours, 1 minute and 1.2 seconds, giving 00:01:01.2.
     */
    private String msTohhmmssms(long duration){
        duration = (duration + 50) / 100 * 100; // to whole tenths first, so 9960 ms gives 10.0 s
        int hours = (int) (duration / (1000*60*60));
        duration = duration - hours*(1000*60*60);
        int minutes = (int) duration / (1000*60);

        float second = (float)(duration - minutes*(1000*60)) / 1000;
        String secondStr = String.format("%.1f",second);
        String hh = ( hours >= 10 ? hours+"" : "0" + hours);
        String mm = ( minutes >= 10 ? minutes+"" : "0" + minutes);
        String ss = ( second >= 10 ? secondStr+"" : "0" + secondStr);
        return hh+':'+mm+':'+ss;
    }

    /**
     * Builds the runnable that copies the player's position into the seek bar, pointer and label
     * every 50 ms while a player exists and the fragment is attached.
     */
    private void updateRunnable() {
        updateSeekbar = new Runnable() {
            @Override
            public void run() {
                if(mediaPlayer!=null){
                    if(mContext == null) return;
                    long currentDuration = mediaPlayer.getCurrentPosition();
                    seekBar.setProgress((int) currentDuration);
                    float currentPercent = 0;
                    //duration is -1 when it is not available
                    float duration = mediaPlayer.getDuration();
                    if(duration>=0)
                        currentPercent = ((float) currentDuration / duration);
                    updatePlayerProgress(currentPercent);
                    //while playClip and playing to selectedEndTime, then stop audio
                    if(playClipCheckBox.isChecked()&& currentDuration >= selectedEndTime){
                        stopAudio();
                        return;
                    }
                    // The loop continues only by reposting itself; returning early ends it.
                    seekbarHandler.postDelayed(this, 50);
                    fileCurrentProgress.setText(msTohhmmss(currentDuration));
                }
            }
        };
    }

    /**
     * Keeps the player and its position; only the update loop and the button change.
     */
    private void pauseAudio() {
        if(mediaPlayer != null) {
            mediaPlayer.pause();
            isPlaying = false;
            playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_play_btn, null));
            seekbarHandler.removeCallbacks(updateSeekbar);
        }
    }

    private void resumeAudio() {
        // With no player, or the seek bar at 0 as after stopAudio, playback starts fresh through
        // playAudio; otherwise the existing player continues.
        if( (mediaPlayer == null) | (Math.abs(seekBar.getProgress()) == 0 ) ){
            playAudio(fileToPlay);
        }
        else if(mediaPlayer != null) {
            // In clip mode, a position outside the selection jumps to its start before playing.
            if(playClipCheckBox.isChecked()){
                int progress = seekBar.getProgress();
                if(progress < selectedStartTime || progress>selectedEndTime){
                    seekBar.setProgress(selectedStartTime);
                    mediaPlayer.seekTo(selectedStartTime);
                }
            }
            mediaPlayer.start();
            isPlaying = true;
            playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_pause_btn, null));
            updateRunnable();
            seekbarHandler.postDelayed(updateSeekbar, 0);
        }
    }
    // writes the clip (or the audio without the clip) as a 16 bit mono wave file
    protected Void doInBackgroundSaveClip(long timeIn, long timeFinished, boolean isSavingClip) {
        // The flag is also set by the dialog before this thread starts; it is cleared only by the
        // UI runnable after the copy.
        isProcessing = true ;
        File myTempFile = null;

        try {
            //temp file in the external cache folder
            myTempFile = createTempPath();

            //access to raw data of the file
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(myTempFile)));
            output.write(new byte[44]); // room for the header, written once the data size is known
            FileInputStream fileInputStream = new FileInputStream(fileToPlay);
            DataInputStream input = new DataInputStream(new BufferedInputStream(fileInputStream));
            // Treats the source as a canonical 44-byte wave header, whose sample rate field starts
            // at byte 24.
            input.skip(24);

            byte[] sampleRateArr = new byte[4];
            input.read(sampleRateArr);
            ByteBuffer wrapped = ByteBuffer.wrap(sampleRateArr).order(ByteOrder.LITTLE_ENDIAN);
            // Wave header fields are little-endian.
            sampleRate = wrapped.getInt();
            Log.d("SampleRate" + String.valueOf(0) + "==", String.valueOf(sampleRate));

            //start read PCM raw data,16bit(2byte)
            input.skip(16);

            // After 24 bytes skipped, 4 read and 16 skipped the stream stands at byte 44, where
            // the samples start; sampleCounter counts 2-byte samples from there, which assumes
            // 16-bit mono data.
            long sampleCounter = 0;
            // Dividing by 2 and multiplying by 2 rounds down to an even byte so positions land on
            // sample boundaries, e.g. 11025 Hz and 20 ms give 441 bytes, rounded to 440.
            long startPos = (sampleRate * timeIn * 2 / 1000 / 2 * 2); // byte position of the clip start
            long finishedPos = (sampleRate * timeFinished * 2 / 1000 / 2 * 2); // byte position of the clip end
            long sizeOfInputFile;
            if(isSavingClip){
                //skip startPos bytes.
                skipStartOffset(startPos,input);
                // Example: 44100 Hz from 1000 to 3000 ms gives byte positions 88200 and 264600, so
                // 88200 samples are copied.
                sizeOfInputFile = (finishedPos - startPos) / 2;
            }else{
                // Cut mode walks every sample of the data section and drops the selected ones
                // inside the loop.
                sizeOfInputFile = (fileToPlay.length() - 44) / 2;
            }
            //read sample by sample
            while (sampleCounter  < sizeOfInputFile ) {

                byte[] tempbuf = new byte[2];

                try {
                    tempbuf[0] = input.readByte();
                    tempbuf[1] = input.readByte();
                }catch (EOFException e){
                    output.close();
                    break;
                }
                // In cut mode, samples whose index lies from startPos/2 up to, not including,
                // finishedPos/2 are left out, so the output holds the audio before and after the
                // selection. In clip mode every sample read is written, because the stream already
                // starts at the clip.
                if(!isSavingClip&&( sampleCounter >= startPos/2 ) && (sampleCounter < finishedPos/2) ){
                    //skip
                }
                else{
                    output.write(tempbuf, 0, 2);
                }

                sampleCounter++;
            }
            input.close();
            output.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without a temp file there is nothing to measure or patch.
        if (myTempFile == null)return null;
        //get file length
        long myFileSize = 0;
        try {
            FileInputStream fileInput = new FileInputStream(myTempFile);
            FileChannel channel = fileInput.getChannel();
            // Everything after the 44-byte placeholder is sample data.
            myFileSize = channel.size() - 44; // the data bytes after the header's room
            fileInput.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The RIFF size counts everything after its own 8 bytes: 36 more header bytes plus the
        // data, e.g. 88200 data bytes give 88236.
        long longSubChunkSize = 36 + myFileSize;
        long bitsPerSample = 16;
        long channels = 1;
        // For 16-bit mono this is twice the sample rate, e.g. 44100 Hz gives 88200 bytes per
        // second.
        long byteRate = sampleRate * bitsPerSample * channels / 8;
        //convert int to byte array
        byte[] finalBuff = new byte[]{
                'R', 'I', 'F', 'F',
                (byte) (longSubChunkSize & 0xff),
                (byte) ((longSubChunkSize >> 8) & 0xff),
                (byte) ((longSubChunkSize >> 16) & 0xff),
                (byte) ((longSubChunkSize >> 24) & 0xff),
                'W', 'A', 'V', 'E',
                'f', 'm', 't', ' ',
                //subchunk ID
                (byte) 16, 0, 0, 0,
                //subchunk size
                1, 0, (byte) 1, 0,
                //no compression, no of channels(mono,stereo)
                (byte) (sampleRate & 0xff),
                (byte) ((sampleRate >> 8) & 0xff),
                (byte) ((sampleRate >> 16) & 0xff),
                (byte) ((sampleRate >> 24) & 0xff),
                //sample rate and byte rate
                (byte) (byteRate & 0xff),
                (byte) ((byteRate >> 8) & 0xff),
                (byte) ((byteRate >> 16) & 0xff),
                (byte) ((byteRate >> 24) & 0xff),
                //Block Align
                2, 0,
                //Bits per sample
                16, 0,
                'd', 'a', 't', 'a',
                (byte) (myFileSize & 0xff),
                (byte) ((myFileSize >> 8) & 0xff),
                (byte) ((myFileSize >> 16) & 0xff),
                (byte) ((myFileSize >> 24) & 0xff)
        };

        try {
            //write header
            RandomAccessFile rf = new RandomAccessFile(myTempFile, "rw");
            // Overwrites the 44 zero bytes written at the start with the real header.
            rf.seek(0);
            rf.write(finalBuff);

            rf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every save uses this one path, so a new save overwrites the previous temp file.
     */
    private File createTempPath() {
        return new File(mContext.getExternalCacheDir(), "myTemp.wav");
    }

    /**
     * InputStream.skip may skip fewer bytes than asked, so the remainder is skipped again until
     * the full offset is consumed.
     */
    private void skipStartOffset(long offset, DataInputStream input) {
        try {
            long skip = input.skip(offset);
            long left = offset - skip;
            if (left > 0) {
                skipStartOffset(left, input);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored step or STEP100 when none has been saved yet.
     */
    private int readStepOptions() {
        SharedPreferences sharedPref = null;
        sharedPref = mContext.getSharedPreferences(
                "MySharedPref", Context.MODE_PRIVATE);
        int step = sharedPref.getInt("step", STEP100);
        return step;
    }
    /**
     * apply writes the preference in the background; readStepOptions sees the new value at once.
     */
    private void saveStepOptions(int stepIn){
        SharedPreferences mPrefs = mContext.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("step", stepIn);
        editor.apply();
    }


}
