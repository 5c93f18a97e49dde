/*
 * Shows the WAV recordings of the current folder newest first, lets the user pick one, and
 * converts it to a mono AAC .m4a file in the app's "m4a" folder. A conversion runs in two stages
 * on one worker thread: updateSamplerateTo44k writes a resampled 16-bit PCM copy to temp.tmp in
 * the cache folder, then doM4aConverterInBackground feeds that copy through a MediaCodec AAC
 * encoder into a MediaMuxer. allFiles and currentPosition carry the chosen file from the picker or
 * the launch arguments to the worker. The volatile isProcessing flag blocks the buttons, back
 * press and home while a conversion runs, and the UI thread clears it when the worker ends.
 */
package com.telrenor.ssrecorder.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.telrenor.ssrecorder.Adapters.AudioListConverterAdapter;
import com.telrenor.ssrecorder.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the picker's item clicks through onClickListener, so an adapter position must index the
 * same allFiles array that was handed to that adapter.
 */
public class AudioListConverterFragment extends Fragment implements AudioListConverterAdapter.onItemListClick{

    private Toolbar toolbar;
    private RecyclerView audioList;
    private TextView startFileTextView;

    private ImageButton fromBtn;
    private ImageButton m4aConverterBtn;
    private ImageButton m4aFolderBtn;

    /**
     * WAV files of the current folder, newest first, rebuilt by getAndSetAllFilesArrayFromStorage;
     * the picker's positions and currentPosition index into this array.
     */
    private File[] allFiles;
    private AudioListConverterAdapter audioListConverterAdapter;

    /**
     * Length of a trailing time tag with its extension, for example "yyyy_MM_dd__HH_mm_ss.wav",
     * which is 20 plus 4 characters.
     */
    private final int DEFAULT_NAME_PATTERN_LENGTH = 24;
    private NavController navController;
    private int selectedPosition;

    public static final String AUDIO_M4A_FORMAT_DIRECTORY = "m4a";

    private final static int START_BUTTON_ID = 1;
    private final static int M4A_CONVERTER_BTN_ID = 2;
    private final static int M4A_FOLDER_BTN_ID = 3;

    private int chooseID;

    private ProgressBar spinner;
    private String newFileName =  "";
    private TextView displayNameText;
    private Handler progressRefreshHandler;
    /**
     * Volatile because the worker thread sets it and the UI thread reads it in every click, back
     * and home handler.
     */
    private volatile boolean isProcessing = false;
    private int sampleRate;
    private ArrayList<File> selectedFiles = new ArrayList<>();
    private Dialog listDialog = null;
    private TextView showChooseTitle = null;
    /**
     * Self-reposting task on progressRefreshHandler; it is created once per conversion and cleared
     * when the worker finishes.
     */
    private Runnable updateIndicator = null;
    private static final String LOGTAG = "m4a converter";
    /**
     * Name of the WAV being converted; doM4aConverterInBackground takes the .m4a name from it
     * after dropping ".wav".
     */
    private String currentConvertingFileName =  "";
    private int currentPosition = 0;
    private Context mContext = null;
    private AdView adView = null;

    /**
     * Set from the "isFromItemRow" argument; when true, onViewCreated converts the file at the
     * "position" argument without opening the picker.
     */
    private boolean isFromItemRow = false;
    private int filePosition = 0;
    private TextView currentFolderNameTxt;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Kept so the worker thread and static helpers can reach the context after the view
        // exists.
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Fragment cycle", "on Create");
        // With no arguments both flags keep their defaults, so the fragment waits for the user to
        // pick a file.
        Bundle arguments = getArguments();
        if (arguments != null) {
            isFromItemRow = arguments.getBoolean("isFromItemRow");
            filePosition = arguments.getInt("position");
        }
    }

    public AudioListConverterFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_format_converter_ui_view,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Marks that no player screen is active while the converter is shown.
        AudioListFragment.saveIsCurrentFragmentPlayer(mContext,false);

        navController = Navigation.findNavController(view);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);

        startFileTextView = (TextView) view.findViewById(R.id.start_file);
        currentFolderNameTxt = (TextView) view.findViewById(R.id.currentFolderTxt);

        String currentFolderName = FolderListFragment.readTheCurrentFolder(mContext);

        // The folder named "VARecorder" is shown under the app's localized default folder name;
        // any other folder name is shown as it is.
        String showingFoldername = currentFolderName.equals("VARecorder") ? getString(R.string.app_default_folder) : currentFolderName;

        currentFolderNameTxt.setText(showingFoldername);

        fromBtn = (ImageButton) view.findViewById(R.id.fromBtn);
        m4aConverterBtn = (ImageButton) view.findViewById(R.id.m4a_converter_btn);
        m4aFolderBtn = (ImageButton) view.findViewById(R.id.m4a_folder_btn);
        adView = (AdView) view.findViewById(R.id.adView);

        spinner = (ProgressBar) view.findViewById(R.id.progressBar2);
        displayNameText = (TextView) view.findViewById(R.id.displayFileName);

        fromBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button handler returns early while a conversion runs, so a second worker
                // never starts and the picker never replaces allFiles during a conversion.
                if(isProcessing) return;

                chooseID = START_BUTTON_ID;
                popListToChooseFile();
            }
        });

        m4aConverterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isProcessing) return;
                m4aConverterProcessing();
            }
        });

        m4aFolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isProcessing) {
                    Toast.makeText(getContext(), getString(R.string.is_converting_wait),Toast.LENGTH_SHORT).show();
                    return;
                }

                // Users who have not purchased see the interstitial if one is already loaded; in
                // every case the handler then goes on to the m4a list.
                boolean readPurchaseStatus = MainActivity.readPurchaseStatus(mContext);

                if (!readPurchaseStatus) {
                    if (MainActivity.mInterstitialAd.isLoaded()) {
                        MainActivity.mInterstitialAd.show();
                    } else {
                        Log.d("", "The interstitial wasn't loaded yet.");
                    }
                }

                showM4AFolder();

            }
        });

        //M4A Converter using item menu
        if(isFromItemRow){

            // Launch path from an item menu: the position refers to the same sorted and filtered
            // list that getAndSetAllFilesArrayFromStorage builds here, so the list must be built
            // before it is indexed.
            currentPosition = filePosition;

            try{
                getAndSetAllFilesArrayFromStorage();

                currentConvertingFileName = allFiles[currentPosition].getName();
                //get file name without suffix wav
                startFileTextView.setText(getFileLabel(currentConvertingFileName));

                // An out-of-range position, or a missing file array, is caught just below and
                // leaves the screen idle, as if nothing had been chosen.
                if(!isProcessing) m4aConverterProcessing();
            }catch (NullPointerException | ArrayIndexOutOfBoundsException exception){

            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        // The toolbar must already be the support action bar before the options menu is requested,
        // so that home clicks reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        AudioListFragment.lockTheScreen((AppCompatActivity) requireActivity());

        //back button
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(isProcessing) {
                    Toast.makeText(getContext(), getString(R.string.is_converting_wait),Toast.LENGTH_SHORT).show();
                    return;
                }
                try{
                    navController.navigate(R.id.action_audioListConverterFragment_to_audioListFragment);
                }catch (IllegalArgumentException exception){

                }
            }

        };

        // Bound to the view lifecycle owner, so the callback is removed when the view is destroyed
        // and is not added twice when the view is recreated.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }

    //display converted file list
    private void showM4AFolder(){

        // The list fragment reads "fileFormatString" to open the m4a folder instead of the current
        // recording folder.
        Bundle b = new Bundle();
        b.putString("fileFormatString", AUDIO_M4A_FORMAT_DIRECTORY);
        b.putBoolean("isFromFolderList", false);

        File directory = new File(mContext.getExternalFilesDir(null), AUDIO_M4A_FORMAT_DIRECTORY);

        // Creating the folder first means the list opens even before any conversion has written a
        // file.
        if(!directory.exists()) directory.mkdirs();

        // NavController throws IllegalArgumentException when the action is not reachable from the
        // current destination, for example after a quick double tap; it is ignored here, as in the
        // back and home handlers.
        try{
            navController.navigate(R.id.action_audioListConverterFragment_to_audioListFragment,b);
        }catch (IllegalArgumentException exception){

        }
    }


    /**
     * Starts a conversion only when a file label is set, shows the progress views, and runs both
     * stages on a new thread; the result is handled on the UI thread.
     */
    private void m4aConverterProcessing(){

        if(!checkAllRequiredFiledsFilled()) return;

        // The no-argument Handler binds to the looper of the calling thread, here the UI thread.
        if(progressRefreshHandler == null) progressRefreshHandler = new Handler();

        updateIndicatorRunnable();
        progressRefreshHandler.postDelayed(updateIndicator,0);

        displayNameText.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);

        displayNameText.setText(getString(R.string.preprocessing));

        isProcessing = true; // set before the worker starts, so a second tap is refused at once
        // convert M4a format
        new Thread() {
            public void run() {
                boolean runResult;
                runResult = doM4aConverterInBackground(mContext);

                // If the fragment was detached during the conversion there is no activity to post
                // to, so the UI is left as it is.
                if(getActivity() == null) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayNameText.setVisibility(View.GONE);
                        spinner.setVisibility(View.GONE);
                        if (progressRefreshHandler != null && updateIndicator != null)
                            progressRefreshHandler.removeCallbacks(updateIndicator);
                        updateIndicator = null;
                        progressRefreshHandler = null;
                        // Cleared only after the spinner and handler are reset, so a new
                        // conversion cannot start until the old one's UI state is gone.
                        isProcessing = false;

                        if (runResult){
                            Toast.makeText(getContext(), getString(R.string.converter_finished),Toast.LENGTH_SHORT).show();

                        }

                    }
                });

            }
        }.start();

    }

    /**
     * Builds the runnable only once; while progressRefreshHandler is set it reposts itself every
     * 100 ms, and it stops once the handler field is set to null.
     */
    public void updateIndicatorRunnable(){
        if(updateIndicator == null){
            updateIndicator = new Runnable() {
                @Override
                public void run() {
                    if (progressRefreshHandler != null){
                        progressRefreshHandler.postDelayed(this,100);
                    }
                }
            };
        }
    }

    @Override
    public void onResume(){
        super.onResume();


        // Banner ads load on each resume for users who have not purchased, and are hidden for
        // those who have.
        boolean readPurchaseStatus = MainActivity.readPurchaseStatus(mContext);

        if(!readPurchaseStatus){
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }else{
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a dialog listing the current folder's WAV files; the listDialog field guards against a
     * second dialog and is reset on cancel or on selection.
     */
    private void popListToChooseFile(){

        if(listDialog != null) return;

        //add list pops up
        listDialog = new Dialog(mContext);
        Objects.requireNonNull(listDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        listDialog.setCanceledOnTouchOutside(true);
        listDialog.setCancelable(true);
        listDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listDialog = null;
            }
        });

        listDialog.setContentView(R.layout.file_format_converter_file_list);

        audioList = (RecyclerView) listDialog.findViewById(R.id.list_id);
        showChooseTitle = (TextView) listDialog.findViewById(R.id.choose_wav_title);
        listDialog.create();
        listDialog.show();

        showChooseTitle.setText(getString(R.string.choose_wav_file));

        // The adapter gets the same array the worker later indexes, so a click's position maps
        // directly to allFiles.
        getAndSetAllFilesArrayFromStorage();

        audioListConverterAdapter = new AudioListConverterAdapter(allFiles,this);

        audioList.setHasFixedSize(true);
        audioList.setLayoutManager(new LinearLayoutManager(getContext()));
        audioList.setAdapter(audioListConverterAdapter);
    }

    private void getAndSetAllFilesArrayFromStorage(){
        String parentDir = FolderListFragment.readTheCurrentFolder(mContext);

        File directory = new File(mContext.getExternalFilesDir(null),parentDir);
        allFiles = directory.listFiles();
        if(allFiles == null) allFiles = new File[0]; // a missing or unreadable folder lists nothing

        // Sort by time, newest first
        if(allFiles.length >= 2) {

            // Compares f2 to f1 so that larger lastModified values come first.
            Arrays.sort(allFiles, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.compare(f2.lastModified(), f1.lastModified());
                }
            });
        }

        // Keeps only names that end in "wav" in any letter case; the sorted order is preserved.
        ArrayList<File> tempFiles = new ArrayList<>();
        for (int i = 0; i < allFiles.length; i++ ){

            if(isFileWaveFormat(allFiles[i])){
                tempFiles.add(allFiles[i]);
            }
        }

        allFiles = new File[] {};
        allFiles = new File[tempFiles.size()];

        for (int i = 0; i < tempFiles.size(); i++ ){
            allFiles[i] = tempFiles.get(i);
        }

    }

    //file extension check
    private boolean isFileWaveFormat(File file){
        String fileName = file.getName();
        fileName = fileName.toLowerCase();
        boolean isWave = fileName.endsWith("wav");
        return isWave;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Records the picked file and its position for the worker; conversion does not start until the
     * converter button is pressed.
     */
    @Override
    public void onClickListener(File file, int position) {
        currentPosition = position;
        currentConvertingFileName = file.getName();
        //get file name without suffix wav
        startFileTextView.setText(getFileLabel(currentConvertingFileName));

        if(listDialog != null){
            listDialog.dismiss();
            listDialog = null;
        }
    }

    //check string has a prefix pattern that is the timetags
    private boolean checkStringPattern(String input){
        String regex = "";

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(input);

        return m.lookingAt();
    }

    /**
     * Renames a file in its own folder when its name is at least DEFAULT_NAME_PATTERN_LENGTH
     * characters long and the pattern check passes on the last 24 characters: those characters are
     * replaced by the current time as "yyyy_MM_dd__HH_mm_ss.wav" and the leading part is kept.
     */
    public void changeTimeTag(File inputFile){
        String fileNameWithoutTimeTags;
        String timeTags = "";

        String fileName = inputFile.getName();

        if(fileName.length() >= DEFAULT_NAME_PATTERN_LENGTH){
            String fileNameTemp = fileName.substring(fileName.length() -  DEFAULT_NAME_PATTERN_LENGTH);

            if(!checkStringPattern(fileNameTemp))
            {
                //file name doesn't include timetags
                fileNameWithoutTimeTags = "";
            }else
            {
                fileNameWithoutTimeTags = fileName.substring(0,fileName.length() - DEFAULT_NAME_PATTERN_LENGTH);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss", Locale.CANADA);
                Date resultDate = new Date();
                timeTags = sdf.format(resultDate) + ".wav";
            }

            if(fileNameWithoutTimeTags.length() > 0){
                fileName = fileNameWithoutTimeTags + timeTags;
            }else{
                fileName = timeTags;
            }

            String parentDir = inputFile.getParent();
            File root = new File(parentDir);
            File destinationFile = new File(root, fileName);
            // renameTo reports failure only through its return value, which is not acted on here.
            boolean renamed = inputFile.renameTo(destinationFile);
        }
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home is refused with a toast while a conversion runs, the same as the system
                // back press.
                if(isProcessing) {
                    Toast.makeText(getContext(), getString(R.string.is_converting_wait),Toast.LENGTH_SHORT).show();
                    return true;
                }
                try{
                    navController.navigate(R.id.action_audioListConverterFragment_to_audioListFragment);
                }catch (IllegalArgumentException exception){

                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a path in the current folder named newFileName, a hyphen and the current time, with
     * no extension.
     */
    private File createFinalFilePath(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss", Locale.CANADA);
        Date resultDate = new Date();
        String parentDir = new File(mContext.getExternalFilesDir(null),FolderListFragment.readTheCurrentFolder(mContext)).toString();
        File file = new File(parentDir, newFileName + "-" + sdf.format(resultDate) + "");

        return file;
    }

    /**
     * A chosen file is recognized only by a non-empty label in startFileTextView; when the label
     * is empty the user is told to pick a WAV and the caller does not start.
     */
    private boolean checkAllRequiredFiledsFilled(){

        //check a wave file has been chosen
        boolean isForReplace = (startFileTextView.getText() == null || ((String) startFileTextView.getText()).isEmpty()) ? false : true;

        if(!isForReplace){
            Toast.makeText(getContext(), getString(R.string.no_choosen_wave_file),Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;

    }

    //get file name without suffix wav
    public String getFileLabel(String input){
        // Names no longer than DEFAULT_NAME_PATTERN_LENGTH lose only a trailing ".wav"; longer
        // names lose the 24-character tag plus the one character before it.
        String result = "";

        int inputtLength = input.length();

        //audio file doesn't include time tags such as 2021_12_21__01_43_43.wav
        if(inputtLength <= DEFAULT_NAME_PATTERN_LENGTH){
            result = removeSuffixWav(input);
        }
        else{
            // For "meeting-" followed by a 24-character tag the length is 32, so substring(0, 7)
            // gives "meeting"; for a 25-character name the prefix is empty, and the line below
            // falls back to removeSuffixWav.
            result = input.substring(0, inputtLength - DEFAULT_NAME_PATTERN_LENGTH - 1);
            //when title consists of pure timetag with .wav extention
            int len = result.length();

            result = (len == 0) ? removeSuffixWav(input) : result;

        }

        return result;
    }

    /**
     * Drops a final ".wav" in lowercase only; "a.WAV" is returned unchanged.
     */
    public String removeSuffixWav(String input){
        String result = "";
        String textToCut= "\\.wav$";

        Pattern p = Pattern.compile(textToCut);
        Matcher m = p.matcher(input);

        boolean endsWithWav = m.find();

        result = endsWithWav ? input.substring(0, input.length() - 4) : input;

        return result;
    }

    /**
     * Creates the m4a folder under the app's external files folder if needed, and reports whether
     * it exists afterwards.
     */
    public static boolean getAppSpecificExternalStorageDirM4a(Context context) {

        File directory = new File(context.getExternalFilesDir(null), AUDIO_M4A_FORMAT_DIRECTORY);
        if(!directory.exists()) directory.mkdirs();

        return directory.exists();
    }


    /**
     * Runs on the worker thread: it first resamples the chosen WAV into temp.tmp, then encodes
     * temp.tmp as AAC into a fresh .m4a. It returns true only when the loop reaches end of stream;
     * a missing temp.tmp, an I/O error or a codec error returns false.
     */
    private boolean doM4aConverterInBackground(Context context){

        isProcessing = true;

        // Must finish before temp.tmp is opened below; if resampling failed, its catch deletes
        // temp.tmp and the open below throws FileNotFoundException.
        updateSamplerateTo44k(allFiles[currentPosition],mContext);

        currentConvertingFileName = allFiles[currentPosition].getName();

        try
        {
            // The fallback must match the path that updateSamplerateTo44k uses, or the encoder
            // would read a different temp.tmp.
            File cachePath = context.getExternalCacheDir();
            if(cachePath == null) {
                cachePath = new File(Objects.requireNonNull(Objects.requireNonNull(context.getExternalFilesDir(null)).getParentFile()).getAbsolutePath()+"/cache/");
            }

            File targetFile = new File(cachePath,"temp.tmp");
            FileInputStream fileInputStream = new FileInputStream(targetFile);

            if(!getAppSpecificExternalStorageDirM4a(context))
            {
                fileInputStream.close();
                if(getActivity() != null) getActivity().runOnUiThread(() -> Toast.makeText(mContext,getString(R.string.unableToCreateM4aDir),Toast.LENGTH_SHORT).show());
                return false;
            }
            // Any earlier .m4a with the same base name is deleted first, so the muxer starts with
            // a new file.
            File file = new File(new File(context.getExternalFilesDir(null), AUDIO_M4A_FORMAT_DIRECTORY), removeSuffixWav(currentConvertingFileName) + ".m4a");
            if(file.exists())
                file.delete();

            MediaMuxer muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Mono AAC-LC at 64000 bit/s; the input PCM must therefore be one channel of 16-bit
            // samples at RecordFragment.SAMPLERATE_44K, which the resampling stage is meant to
            // produce.
            MediaFormat outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RecordFragment.SAMPLERATE_44K, 1);
            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

            MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();

            // Staging array: the stream is read into it, then copied into the codec's input
            // buffer.
            byte[] tempBuffer = new byte[44100];
            boolean hasMoreData = true;
            double presentationTimeUs = 0;
            int audioTrackIdx = 0;
            int totalBytesRead = 0;
            int percentComplete = 0;
            do {
                int inputBufIndex = 0;
                // Fills input buffers until none is free within 5 ms (the result is -1) or the
                // file ends; the end of file is sent as an empty buffer flagged END_OF_STREAM so
                // the encoder can flush.
                while (inputBufIndex != -1 && hasMoreData) {
                    inputBufIndex = encoder.dequeueInputBuffer(5000);

                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = encoder.getInputBuffer(inputBufIndex);
                        dstBuf.clear();

                        int bytesRead = fileInputStream.read(tempBuffer, 0, dstBuf.limit());
                        Log.e("bytesRead", "Readed " + bytesRead);
                        if (bytesRead == -1) { // -1 implies EOS
                            hasMoreData = false;
                            encoder.queueInputBuffer(inputBufIndex, 0, 0, (long) presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            totalBytesRead += bytesRead;
                            dstBuf.put(tempBuffer, 0, bytesRead);
                            encoder.queueInputBuffer(inputBufIndex, 0, bytesRead, (long) presentationTimeUs, 0);
                            // Timestamps count 16-bit mono samples: after 16384 bytes, 8192
                            // samples give 8192 × 1,000,000 / SAMPLERATE_44K µs; the long literal
                            // keeps the product from overflowing int.
                            presentationTimeUs = 1000000l * (totalBytesRead / 2) / RecordFragment.SAMPLERATE_44K;
                        }
                    }
                }
                // Drain audio
                int outputBufIndex = 0;
                // Drains encoded output until the encoder has nothing ready within 5 ms.
                while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    outputBufIndex = encoder.dequeueOutputBuffer(outputBufferInfo, 5000);
                    if (outputBufIndex >= 0) {
                        ByteBuffer encodedData = encoder.getOutputBuffer(outputBufIndex);
                        encodedData.position(outputBufferInfo.offset);
                        encodedData.limit(outputBufferInfo.offset + outputBufferInfo.size);
                        // Codec config data is not written as a sample, because the muxer takes it
                        // from the track format added on INFO_OUTPUT_FORMAT_CHANGED.
                        if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && outputBufferInfo.size != 0) {
                            encoder.releaseOutputBuffer(outputBufIndex, false);
                        } else {
                            muxer.writeSampleData(audioTrackIdx, encoder.getOutputBuffer(outputBufIndex), outputBufferInfo);
                            encoder.releaseOutputBuffer(outputBufIndex, false);
                        }
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = encoder.getOutputFormat();
                        Log.v(LOGTAG, "Output format changed - " + newFormat);
                        // The track must be added and the muxer started before the first
                        // writeSampleData; the encoder reports the format change before it returns
                        // any encoded data.
                        audioTrackIdx = muxer.addTrack(newFormat);
                        muxer.start();

                    } else {
                        Log.e(LOGTAG, "Unknown return code from dequeueOutputBuffer - " + outputBufIndex);
                    }
                }
                // Progress is measured against the resampled file: 50000 of 200000 bytes read
                // rounds to 25%.
                percentComplete = (int) Math.round(((float) totalBytesRead / (float) (targetFile.length())) * 100.0);

                if (getActivity() != null) {
                    int finalPercentComplete = percentComplete;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayNameText.setText( finalPercentComplete + "%" );
                        }
                    });
                }

                Log.v(LOGTAG, "Conversion % - " + percentComplete);
            } while (outputBufferInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // Reached once the last drained buffer's flags equal END_OF_STREAM; the muxer is
            // stopped before release so that the MP4 is completed.
            fileInputStream.close();
            muxer.stop();
            muxer.release();
            encoder.stop();
            encoder.release();
            Log.v(LOGTAG, "Compression done ...");
            return true;
        }
        catch (java.io.FileNotFoundException e)
        {
            Log.e(LOGTAG, "File not found!", e);
        }
        catch (java.io.IOException e)
        {
            Log.e(LOGTAG, "IO exception!", e);
        }
        catch (MediaCodec.CodecException codecException)
        {
            // Codec failures are shown to the user; file and I/O failures are only logged.
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, getString(R.string.codec_error),Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        //Fail
        return false;
    }

    //convert samplerate to 44100 for converting m4a format
    private void  updateSamplerateTo44k(File selectedFile,Context mContext){
        // Each sample is divided by this constant and multiplied by it again, so raw samples come
        // back unchanged apart from float rounding.
        final int UNITY_GAIN = 37268;
        float val = 0;
        float val_previous = 0;

        // Uses the external cache folder, or "<parent of external files folder>/cache/" when none
        // is available.
        File cachePath = mContext.getExternalCacheDir();
        try {

            if (cachePath == null) {
                cachePath = new File(Objects.requireNonNull(Objects.requireNonNull(mContext.getExternalFilesDir(null)).getParentFile()).getAbsolutePath() + "/cache/");
            }
            if (cachePath.exists()) {
                cachePath.delete();
            }
            cachePath.mkdir();
            File targetFile = new File(cachePath, "temp.tmp");

            // Output is raw 16-bit little-endian PCM with no WAV header, which is the form the
            // encoder stage reads.
            DataOutputStream outputStream =
                    new DataOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)));

            DataInputStream inputStream =
                    new DataInputStream(new BufferedInputStream(new FileInputStream(selectedFile)));

            // Number of 16-bit samples after a 44-byte header: a 244-byte file gives 100.
            long fileLength = (selectedFile.length() - 44) / 2;

            // sample rate field of the wav header
            inputStream.skip(24);
            // Bytes 24 to 27 of the standard WAV header hold the sample rate as a little-endian
            // int.
            byte[] data_sampleRate = new byte[4];
            inputStream.read(data_sampleRate);
            int sampleRate = ByteBuffer.wrap(data_sampleRate).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
            // 24 + 4 + 16 = 44, so reading resumes at the first PCM byte.
            inputStream.skip(16);
            //read and write pcm data
            int data_raw;
            int data_interpolated;

            // Reads one little-endian sample per pass; an early end of file stops the loop and
            // keeps what was already written.
            for (long i = 0; i < fileLength; i++) {
                byte[] data_16bit = new byte[2];
                try {
                    data_16bit[0] = inputStream.readByte();//read the raw data
                    data_16bit[1] = inputStream.readByte();
                } catch (EOFException e) {
                    break;
                }
                val = ByteBuffer.wrap(data_16bit).order(java.nio.ByteOrder.LITTLE_ENDIAN).getShort() / ((float) UNITY_GAIN);
                data_raw = ((short) (val * (float) UNITY_GAIN));

                // insert interpolated samples before the current one
                if (sampleRate == RecordFragment.DEFAULT_SAMPLERATE_22K) {
                    // For N samples the output holds 2N − 1: a midpoint is written before each
                    // later sample, doubling the rate.
                    if (i > 0) {
                        data_interpolated = ((short) (((val + val_previous) / 2) * (float) UNITY_GAIN));
                        outputStream.write(new byte[]{(byte) ((data_interpolated >> 0) & 0xFF),
                                (byte) ((data_interpolated >> 8) & 0xFF)}, 0, 2);
                    }
                } else if (sampleRate == RecordFragment.SAMPLERATE_11K) {
                    // Writes points at 1/4, 1/2 and 3/4 of the way from the previous sample, so N
                    // samples become 4N − 3. Samples at any other rate are copied unchanged.
                    if (i > 0) {
                        data_interpolated = ((short) ((val_previous +
                                (val - val_previous) / 4) * (float) UNITY_GAIN));
                        outputStream.write(new byte[]{(byte) ((data_interpolated >> 0) & 0xFF),
                                (byte) ((data_interpolated >> 8) & 0xFF)}, 0, 2);
                        data_interpolated = ((short) ((val_previous +
                                (val - val_previous) / 2) * (float) UNITY_GAIN));
                        outputStream.write(new byte[]{(byte) ((data_interpolated >> 0) & 0xFF),
                                (byte) ((data_interpolated >> 8) & 0xFF)}, 0, 2);
                        data_interpolated = ((short) ((val_previous +
                                (val - val_previous) * 3 / 4) * (float) UNITY_GAIN));
                        outputStream.write(new byte[]{(byte) ((data_interpolated >> 0) & 0xFF),
                                (byte) ((data_interpolated >> 8) & 0xFF)}, 0, 2);
                    }
                }
                // The current sample is always written last, low byte first, after any
                // interpolated points.
                outputStream.write(new byte[]{(byte) ((data_raw >> 0) & 0xFF),
                        (byte) ((data_raw >> 8) & 0xFF)}, 0, 2);
                // Saved for the next pass's interpolation.
                val_previous = val;
            }
            inputStream.close();

            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            new File(cachePath, "temp.tmp").delete(); // so that no partial file is encoded
        }
    }

}
