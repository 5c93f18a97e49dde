/*
 * Runs microphone capture as a foreground service and writes only the sound that rises above a
 * level threshold into a 16-bit mono WAV file. onStartCommand builds the notification and calls
 * startRecording, whose worker thread loops over readAudioBuffer until it is interrupted, replaced
 * or told to cancel; each buffer's average level is broadcast, compared with the threshold and,
 * while voice is active or within one second after it, appended to the open file. The threshold,
 * sample rate, stop code and last file path live in shared preferences, so the worker, later
 * service starts and static readers such as getStopCode all see the same values. Local broadcasts
 * carry commands in and level, status, stop code and written sample count out, and the header
 * sizes are patched once the file is closed, either when the worker exits or in the next onCreate
 * if the service ended first.
 */
package com.telrenor.ssrecorder.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telrenor.ssrecorder.Activities.MainActivity;
import com.telrenor.ssrecorder.Fragments.FolderListFragment;
import com.telrenor.ssrecorder.Fragments.RecordFragment;
import com.telrenor.ssrecorder.Fragments.SettingsFragment;
import com.telrenor.ssrecorder.R;
import com.telrenor.ssrecorder.Singleton;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordingService extends Service {
    private static final String TAG = "RecordingService";
    public static final String RECORD_WAV_DIR = "VARecorder";
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    private static final int FOREGROUND_ID = 1;
    /**
     * Command codes arrive in the "commandCode" extra of a COMMAND_CODE broadcast and are stored
     * in recorderStatusCode; among them only pause, resume, cancel and the paused query change
     * what this service does.
     */
    public static final int RECORDER_IDLE = 0;
    public static final int RECORDER_START = 1;
    public static final int RECORDER_STOP = 2;
    public static final int RECORDER_PAUSE = 3;
    public static final int RECORDER_RESUME = 4;
    public static final int RECORDER_CANCEL = 5;
    public static final int RECORDER_PLAY_CURRENT = 6;
    public static final int CHECK_IS_RECORDER_PAUSED = 7;
    public static final int CHECK_IS_EVER_RECORDED_ATLEAST_ONCE = 8;
    /**
     * Stop codes are written with saveStopCode before being broadcast with sendStopCode, telling a
     * reader why the service ended; getStopCode falls back to code 0 when none was saved.
     */
    public static final int STOP_SERVICE_BY_USER_CODE0 = 0;
    public static final int STOP_SERVICE_LOW_BATTERY_CODE1 = 1;
    public static final int STOP_SERVICE_LOW_STORAGE_CODE2 = 2;
    public static final int STOP_SERVICE_SHUT_DOWN_CODE4 = 4;
    /**
     * Seconds of quiet after the last loud buffer before writing pauses; it is multiplied by 1000
     * to compare with elapsedRealtime milliseconds.
     */
    public static final int DEFAULT_SILENCE = 1;
    /**
     * Threshold in the same units as the broadcast level, the mean absolute sample divided by
     * RELATIVE_LEVEL_ADJUST; 30 here means a mean sample magnitude of 180.
     */
    public static final int DEFAULT_THRESHOLD = 30;
    public static final int AUTO_THRESHOLD_MARGIN_LESS_SENSITIVE = 30;
    public static final int AUTO_THRESHOLD_MARGIN_REGULAR = 20;
    public static final int AUTO_THRESHOLD_MARGIN_SENSITIVE = 10;
    /**
     * Number of level readings collected during auto calibration; it also sizes
     * auto_threshold_average when the service object is built, so changing it later does not
     * resize that array.
     */
    public static int AUTO_SAMPLE_NUMBER = 40;
    /**
     * Set on the first buffer at or above the threshold and cleared in onDestroy, so it tells
     * whether this service run ever heard sound loud enough to record.
     */
    public static boolean IsEverRecordedAtLeastOnce = false;
    public static boolean isServiceRunning = false;
    /**
     * Divisor applied to the mean absolute sample before it is broadcast and compared; a mean
     * magnitude of 600 gives a level of 100.
     */
    private final int RELATIVE_LEVEL_ADJUST = 6;
    private final int AUTO_THRESHOLD_MARGIN = AUTO_THRESHOLD_MARGIN_REGULAR;
    private int autoThresholdMargin = AUTO_THRESHOLD_MARGIN;
    private BroadcastReceiver batteryStatusReceiver;
    private BroadcastReceiver shutDownReceiver;
    private DataOutputStream outputTemp;
    private FileOutputStream tempFileOut;
    /**
     * Holds one level per buffer during auto calibration; entries 0 and 1 are left out of the
     * average.
     */
    private double[] auto_threshold_average = new double[AUTO_SAMPLE_NUMBER];
    private int auto_threshold_counter = 0;
    /**
     * Starts true so a run with a manual threshold never waits for calibration; readAudioBuffer
     * sets it false when a calibration begins and true after the readings are averaged, and the
     * per-second timer checks it.
     */
    private boolean isAutoThresholdDone = true;
    /**
     * Last command code received; the worker loop ends the service when it equals RECORDER_CANCEL
     * and the timer skips its broadcast while it equals RECORDER_PAUSE.
     */
    private int recorderStatusCode = RECORDER_START;
    /**
     * True once a file has been opened and still needs closing and its header patched; the
     * worker's exit path acts on it, and the low-storage and 2 GB paths clear it after closing the
     * file themselves.
     */
    private boolean shouldSaveAfterQuitThread = false;
    /**
     * startTime is the elapsedRealtime of the last loud buffer and endTime that of the last quiet
     * one; together they decide whether a quiet buffer still falls within the one-second tail.
     */
    long startTime = 0;
    long endTime = 0;
    int recorderZeroSampleCount = 0;
    private AudioRecord recorder = null;
    private int bufferSize;
    private short[] backupBuffer = null;
    /**
     * Volatile so each worker sees a newer worker replacing it and leaves its loop on the next
     * pass.
     */
    private volatile Thread thread = null;
    private int sampleRate = RecordFragment.DEFAULT_SAMPLERATE_22K;
    private File waveFile = null;
    private int continuousHighLevelCount = 0;
    private boolean currentStatus = false;
    private double thresholdValue = DEFAULT_THRESHOLD;
    /**
     * Counts 16-bit samples written to the current file, not bytes; it is reset when a run or a
     * file starts and reported each second by the timer.
     */
    private long chunkSize = 0;
    /**
     * True until the first buffer to be written opens a file; it is only set back to true after a
     * file reaches the 2 GB limit, so otherwise all voiced stretches of one run go into a single
     * file.
     */
    private boolean isStartTimeToGrabData = true;
    private Handler timerSecondHandler = null;
    private Runnable updateTimerPerSecondRunnable = null;

    /**
     * Set when the system restarts the sticky service with a null intent.
     */
    private boolean isRestarted = false;
    /**
     * Any AUTO_THRESHOLD_START broadcast asks for a fresh calibration; readAudioBuffer consumes
     * the request on its next buffer when voice activation is set to auto.
     */
    private BroadcastReceiver autoThresholdSettingStart = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            auto_threshold_start = true;
        }
    };
    private boolean auto_threshold_start = false;
    private int currentSettingCode = 0;
    /**
     * Stores each received command; pause and resume toggle isRecorderPaused, which the worker
     * checks before every read, and the paused query is answered at once with an IsRecorderPaused
     * broadcast.
     */
    private BroadcastReceiver receiveCommandCode = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            recorderStatusCode = intent.getIntExtra("commandCode", RECORDER_START);
            if (recorderStatusCode == RECORDER_PAUSE) {
                isRecorderPaused = true;
            }
            if (recorderStatusCode == RECORDER_RESUME) {
                isRecorderPaused = false;
            }
            if (recorderStatusCode == CHECK_IS_RECORDER_PAUSED) {
                sendIsRecorderPaused(isRecorderPaused);
            }
        }
    };

    private boolean isRecorderPaused = false;

    public RecordingService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loads the saved threshold before the first buffer; the worker reloads it before every
        // read as well.
        readThreshold();
        Log.d("Service", "Service onCreat!");
        if (batteryStatusReceiver == null) {
            // Battery percentage is level*100/scale, so level 2 of scale 100 gives 2.0 and stops
            // the service unless the status is charging or full; if both extras are missing,
            // -1*100/-1 gives 100 and nothing happens.
            batteryStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL;

                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    float batteryPct = level * 100 / (float) scale;
                    Log.d("Battery", String.valueOf(batteryPct) + "----------" + String.valueOf(isCharging));
                    if (!isCharging && batteryPct <= 2) {
                        saveStopCode(STOP_SERVICE_LOW_BATTERY_CODE1, getApplicationContext());
                        sendStopCode(STOP_SERVICE_LOW_BATTERY_CODE1);
                        stopForeground(true);
                        stopSelf();
                    }
                }
            };
        }

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver runs at once with the
        // current state as well as on each later change.
        IntentFilter batteryStatusfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        getApplicationContext().registerReceiver(batteryStatusReceiver, batteryStatusfilter);

        if (shutDownReceiver == null) {
            shutDownReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    // Saves and broadcasts the shutdown code before stopping, so the reason can
                    // still be read after the service is gone.
                    saveStopCode(STOP_SERVICE_SHUT_DOWN_CODE4, getApplicationContext());
                    sendStopCode(STOP_SERVICE_SHUT_DOWN_CODE4);
                    stopForeground(true);
                    stopSelf();
                }
            };
        }
        IntentFilter shutDownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        getApplicationContext().registerReceiver(shutDownReceiver, shutDownFilter);

        // These two use the app-local broadcast bus, the same one this class sends on; all four
        // receivers are removed in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(autoThresholdSettingStart,
                new IntentFilter("AUTO_THRESHOLD_START"));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiveCommandCode,
                new IntentFilter("COMMAND_CODE"));

        // The flag is written false when a file opens and true by updateWaveHeader once its sizes
        // are patched, so false here means the previous run may have left a file whose header
        // still holds placeholder sizes.
        if (!readTheLastFileStatus())
            handleTheLastUnfinishedFile();//in case the last file was terminated unexpectedly, save the unfinished file


    }

    /**
     * With no saved path, as on the first run, nothing happens; an existing file gets its header
     * sizes rewritten from its length, and a file that cannot be patched is deleted.
     */
    private void handleTheLastUnfinishedFile() {
        String lastFilePath = readTheLastFilePath();
        if(lastFilePath != null) {
            File lastWavFile = new File(lastFilePath);
            if (lastWavFile.exists()) {
                try {
                    // updateWaveHeader records the finished status from the waveFile field, so the
                    // field points at the old file only for the length of this call.
                    waveFile = lastWavFile;
                    updateWaveHeader(lastWavFile);
                    waveFile = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    lastWavFile.delete();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because START_STICKY is returned, the system may restart the service with a null intent;
        // a default one keeps the notification text and the rest of the start path the same.
        if(intent == null){
            intent = new Intent(this, RecordingService.class);// in case the system return null intent
            intent.putExtra("inputExtra", getString(R.string.app_is_recording));
            isRestarted = true;
            Log.d(TAG, "intent == null, reassign it");
        }
        String input = intent.getStringExtra("inputExtra");
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.about_app_name))
                .setContentText(input)
                .setColor(getApplicationContext().getColor(R.color.colorRecording))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentIntent(pendingIntent)
                .build();
        // Promotes the service before recording begins; tapping the notification opens
        // MainActivity.
        startForeground(FOREGROUND_ID, notification);
        // Auto activation clears the calibration counter and requests a calibration for the first
        // buffers of this run; any other setting drops a pending request.
        currentSettingCode = RecordFragment.readVoiceActivation(getApplicationContext());
        if (currentSettingCode == RecordFragment.ACTIVATION_AUTO) {
            auto_threshold_start = true;
            auto_threshold_counter = 0;
        }else{
            auto_threshold_start = false;
        }
        autoThresholdMargin = SettingsFragment.readSensitivityLevel(getApplicationContext());
        // Each start command builds a new recorder and worker, replacing any running ones, and
        // then resets the pause and save flags.
        startRecording();
        isServiceRunning = true;
        shouldSaveAfterQuitThread = false;
        isRecorderPaused = false;
        // Starts, or restarts, the one-second status timer.
        updateTimerPerSecondCheckTimer();


        return START_STICKY;

    }


    private void createNotificationChannel() {
        // Notification channels exist from Android 8.0 (O); on older versions the compat builder
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }


    private void startRecording() {

        // Loads sampleRate and the platform's minimum buffer size in bytes, which the reads below
        // also use as their count of samples.
        getValidSampleRates();

        // Releases a recorder from an earlier start before opening a new one, so only one recorder
        // holds the microphone.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            recorder.startRecording();

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }

            saveStopCode(STOP_SERVICE_BY_USER_CODE0, getApplicationContext());
            sendStopCode(STOP_SERVICE_BY_USER_CODE0);
            stopForeground(true);
            stopSelf();
            return;
        }

        // Kept when already allocated; the worker's exit path sets it to null, so a run after a
        // stop allocates a fresh one.
        if (backupBuffer == null)
            backupBuffer = new short[bufferSize];
        chunkSize = 0;

        // The old worker sees the interrupt or the replaced field and leaves its loop.
        if (null != thread) {
            Log.d("Service", "not null thread");
            thread.interrupt();
            thread = null;
        }
        thread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    // Ends when this worker has been replaced or interrupted, as stopRecording
                    // does from onDestroy.
                    if (thread != Thread.currentThread() || Thread.currentThread().isInterrupted()) break;
                    // Cancel stops the service but only breaks out of the loop, so the cleanup
                    // below still runs.
                    if (recorderStatusCode == RecordingService.RECORDER_CANCEL) {
                        stopForeground(true);
                        stopSelf();
                        break;
                    }
                    // While paused no audio is read and nothing is written, but the loop keeps
                    // checking for cancel and interruption.
                    if (!isRecorderPaused) {
                        // Reloading before each read means a threshold saved by calibration, or
                        // changed elsewhere, takes effect on the next buffer.
                        readThreshold();
                        readAudioBuffer();
                    }
                }
                // A worker replaced by a newer start leaves the recorder and the file to it.
                if (thread != null && thread != Thread.currentThread()) return;
                // Frees the microphone and the read buffer so a later start allocates fresh ones.
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
                backupBuffer = null;

                // Closes the open file and patches its header sizes; on cancel the patched file is
                // then deleted instead of kept.
                if (shouldSaveAfterQuitThread){// save file after thread interrupted/terminated
                    try {
                        if (outputTemp != null) {
                            try {
                                outputTemp.flush();
                            }catch (IOException e){

                            }finally {
                                if(outputTemp != null){
                                    if(tempFileOut != null) tempFileOut.close();
                                    outputTemp.close();
                                    updateWaveHeader(waveFile);
                                    Log.d(TAG, "Save file after thread interrupted");
                                }
                            }

                        }
                    } catch (IOException e) {

                    }
                    if (recorderStatusCode == RECORDER_CANCEL && waveFile != null && waveFile.exists()) {
                        waveFile.delete();
                    }
                    shouldSaveAfterQuitThread = false;
                }



            }
        });
        thread.start();



    }

    /**
     * Reads one buffer, broadcasts its level and decides from the threshold and the silence timing
     * whether the buffer is appended to the WAV file; it also runs auto calibration, during which
     * nothing is written. Any exception is only logged, so the worker loop keeps running.
     */
    private void readAudioBuffer() {

        try {
            int bufferReadResult;

            if (recorder == null) {
                Log.d("RecordingService", "Recorder is null");
                return;
            }
            if (backupBuffer == null) return;

            // Blocks until up to bufferSize samples arrive; a negative result is an error code and
            // the buffer is skipped.
            bufferReadResult = recorder.read(backupBuffer, 0, bufferSize);

            if (bufferReadResult < 0)
                return;

            if (backupBuffer == null) return;
            double sumLevel = 0;
            for (int i = 0; i < bufferReadResult; i++) {
                sumLevel += Math.abs(backupBuffer[i]);

            }
            // Mean absolute sample, e.g. 1024 samples whose magnitudes sum to 614400 give 600.
            double averageLevel = sumLevel / bufferReadResult;

            // use it as loudness adjustment
            averageLevel = Math.abs(averageLevel) / RELATIVE_LEVEL_ADJUST;

            // broadcast the current average level
            sendMessage(averageLevel);

            // The activation setting is reread for every buffer; a calibration only begins once a
            // request flag has been set.
            currentSettingCode = RecordFragment.readVoiceActivation(getApplicationContext());

            if (currentSettingCode == RecordFragment.ACTIVATION_AUTO) {

                // A pending request restarts collection: listeners are told the recorder is
                // warming up, and both the shared Singleton flag and the local flag mark
                // calibration as running.
                if (auto_threshold_start) {
                    auto_threshold_counter = 0;
                    auto_threshold_start = false;
                    sendRecorder(getString(R.string.auto_threshold_warming_up), false);
                    Singleton.isAutoThresholdDone = false;
                    isAutoThresholdDone = false;
                }

                if (!isAutoThresholdDone) {
                    // During calibration every level is stored and the buffer is neither compared
                    // nor written.
                    if (auto_threshold_counter < AUTO_SAMPLE_NUMBER) {
                        auto_threshold_average[auto_threshold_counter] = averageLevel;
                        auto_threshold_counter++;
                        return;
                    } else {
                        if (auto_threshold_counter == AUTO_SAMPLE_NUMBER) {
                            // the first two samples are skipped
                            sumLevel = 0;
                            for (int i = 2; i < AUTO_SAMPLE_NUMBER; i++) {
                                sumLevel += auto_threshold_average[i];
                            }
                            // The other 38 readings are averaged, then the margin is added and the
                            // sum truncated, e.g. a mean of 12.4 with margin 20 gives 32; saving
                            // it matters because readThreshold reloads the preference before every
                            // read.
                            double average_threshold = sumLevel / (AUTO_SAMPLE_NUMBER - 2);
                            int sum_average_threshold = (int) (average_threshold + autoThresholdMargin);
                            thresholdValue = sum_average_threshold;
                            saveThreshold(sum_average_threshold);
                            Log.d("Write threshold", "from recording service !");
                            auto_threshold_counter = 0;
                            Singleton.isAutoThresholdDone = true;
                            isAutoThresholdDone = true;
                            sendRecorder(getString(R.string.listening), false);
                            sendThresholdMessage(thresholdValue);
                        } else {
                            Singleton.isAutoThresholdDone = true;
                            isAutoThresholdDone = true;
                        }
                    }
                }

            }

            // A loud buffer counts as voice and moves startTime forward, so the one-second tail is
            // measured from the last loud buffer.
            if (averageLevel >= thresholdValue) {
                continuousHighLevelCount++;
                IsEverRecordedAtLeastOnce = true;
                sendRecorder(getString(R.string.recording), true);
                currentStatus = true;
                startTime = SystemClock.elapsedRealtime();
            } else {
                endTime = SystemClock.elapsedRealtime();

                // stop recording within the silence period
                if (endTime >= startTime + DEFAULT_SILENCE * 1000 && continuousHighLevelCount > 0) {
                    // Once one second has passed since the last loud buffer, writing pauses and
                    // this buffer is dropped; the file stays open for the next loud stretch and is
                    // closed by the worker's exit path.
                    startTime = SystemClock.elapsedRealtime();
                    continuousHighLevelCount = 0;
                    sendRecorder(getString(R.string.listening), false);
                    currentStatus = false;
                    shouldSaveAfterQuitThread = true;
                    return;
                }
            }

            // Trace: a loud buffer at 5000 ms sets startTime to 5000, so quiet buffers at 5400 and
            // 5900 are still written, while one at 6000 meets the check above and ends the
            // stretch. On a loud buffer endTime still holds the previous quiet time, below
            // startTime + 1000, so loud buffers always pass here.
            if (endTime < startTime + DEFAULT_SILENCE * 1000 && continuousHighLevelCount > 0) {

                // at the beginning of saving, make sure wave file header was written correctly
                if (isStartTimeToGrabData) {
                    chunkSize = 0;
                    // Opens a new file named by timestamp in the current folder and writes the
                    // 44-byte header with placeholder sizes.
                    waveFile = getFile("wav");
                    isStartTimeToGrabData = false;
                    outputTemp = null;
                    if(tempFileOut != null) tempFileOut = null;
                    tempFileOut = new FileOutputStream(waveFile);

                    outputTemp = new DataOutputStream(tempFileOut);
                    writeWaveHeader(outputTemp);

                    // Marks the file for closing on exit, remembers it as the most recent
                    // recording and records it as unfinished, so a later onCreate can patch the
                    // header if the service ends before closing it.
                    shouldSaveAfterQuitThread = true;
                    saveRecentRecording(waveFile);
                    saveTheLastFileStatus(waveFile.toString(), false);// use this to prepare for early terminating
                }

                try {
                    if (outputTemp != null && tempFileOut != null) {

                        // The next buffer takes two bytes a sample. When external
                        // storage is not mounted the available size is 0, so the first write stops
                        // the service. The stop code is saved before it is broadcast, so
                        // getStopCode can still return it after this service is gone.
                        if(bufferReadResult * 2L > getAvailableExternalMemorySize()) {//stop service, if available storage is not enough
                            // The file is closed and its header patched before the stop code is
                            // saved and broadcast; the save flag is then cleared so the exit path
                            // does not close the file a second time.
                            try {
                                outputTemp.flush();
                            }catch (IOException e){

                            }finally {
                                if(outputTemp != null){
                                    tempFileOut.close();
                                    outputTemp.close();
                                    updateWaveHeader(waveFile);
                                    chunkSize = 0;
                                }
                            }
                            saveStopCode(STOP_SERVICE_LOW_STORAGE_CODE2, getApplicationContext());
                            currentStatus = false;
                            sendStopCode(STOP_SERVICE_LOW_STORAGE_CODE2);
                            shouldSaveAfterQuitThread = false;
                            stopForeground(true);
                            stopSelf();
                            return;
                        }

                        // 2147483648 bytes is 2^31, that is 1073741824 samples; 1073741000 written
                        // plus a 1024-sample buffer gives 2147484048 bytes, so the file is closed,
                        // this buffer is dropped and the next loud buffer opens a new file.
                        if ((chunkSize + bufferReadResult) * 2 > 2147483648L) { // chunkSize counts 16-bit samples
                            try {
                                outputTemp.flush();
                            }catch (IOException e){

                            }finally {
                                if(outputTemp != null){
                                    if(tempFileOut != null) tempFileOut.close();
                                    outputTemp.close();
                                    updateWaveHeader(waveFile);
                                }
                            }
                            shouldSaveAfterQuitThread = false;
                            startTime = SystemClock.elapsedRealtime();
                            continuousHighLevelCount = 0;
                            sendRecorder(getString(R.string.listening), false);
                            currentStatus = false;

                            isStartTimeToGrabData = true;
                            chunkSize = 0;
                            return; // chunk size more than 2GB, give up this chunk
                        }
                        // Writes the samples little-endian and adds the sample count, not the byte
                        // count, to chunkSize.
                        outputWrite(shortsToBytes(bufferReadResult));
                        chunkSize += bufferReadResult;
                    }
                } catch (IOException e) {
                }

            }



        } catch (Exception e) {

            e.printStackTrace();
        }


    }

    /**
     * Copies the first size samples into bytes in ByteBuffer's default big-endian order, high byte
     * first.
     */
    private byte[] shortsToBytes(int size) {
        ByteBuffer bb = ByteBuffer.allocate(size * 2);

        for (int i = 0; i < size; i++)
            bb.putShort(backupBuffer[i]);

        return bb.array();
    }

    /**
     * Reading those bytes back as little-endian swaps each sample's bytes, and writing the swapped
     * values big-endian swaps them again into low byte first, as WAV PCM data needs: a sample
     * 0x1234 becomes bytes 0x12, 0x34, is read as 0x3412 and is written as 0x34, 0x12. Write
     * errors are only logged.
     */
    private void outputWrite(byte[] audioBuffer) {
        int sampleCount = audioBuffer.length / 2;
        short[] samples = new short[sampleCount];
        ByteBuffer.wrap(audioBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);

        ByteBuffer bb = ByteBuffer.allocate(samples.length * 2);
        for (int i = 0; i < samples.length; i++)
            bb.putShort(samples[i]);
        try {
            outputTemp.write(bb.array());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes the 44-byte PCM header for one channel of 16-bit samples; the RIFF size 36 and data
     * size 0 are placeholders that updateWaveHeader later replaces. At 16000 Hz the byte rate
     * written is 32000 and the block align 2.
     */
    private void writeWaveHeader(DataOutputStream output) {
        try {

            writeString(output, "RIFF"); // chunk id "RIFF"
            writeInt(output, 36);// chunk size
            writeString(output, "WAVE"); // format
            writeString(output, "fmt "); // subchunk 1 id
            writeInt(output, 16);// subchunk 1 size
            writeShort(output, (short) 1);// audio format (1 = PCM)
            writeShort(output, (short) 1);// number of channels
            writeInt(output, sampleRate); // sample rate
            writeInt(output, sampleRate * 16 * 1 / 8);// byte rate
            writeShort(output, (short) (1 * 16 / 8));// block align
            writeShort(output, (short) 16);// bits per sample
            writeString(output, "data");// subchunk 2 id
            writeInt(output, 0);// subchunk 2 size

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Both sizes come from the file length: the RIFF size at offset 4 is length minus 8 and the
     * data size at offset 40 is length minus 44, written little-endian, so a file of 88244 bytes
     * gets 88236 and 88200. After patching it records the waveFile field's path as finished, so
     * callers must point that field at this file first.
     */
    private void updateWaveHeader(File wavFile) throws IOException {
        RandomAccessFile wavRaf = null;
        byte bb[] = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) (wavFile.length() - 8))
                .putInt((int) (wavFile.length() - 44))
                .array();
        try{
            wavRaf = new RandomAccessFile(wavFile, "rw");
            wavRaf.seek(4);
            wavRaf.write(bb, 0, 4);
            wavRaf.seek(40);
            wavRaf.write(bb, 4, 4);
        }catch (IOException e){
            throw e;
        }finally {
            try {
                if(wavRaf != null) wavRaf.close();
            }catch (IOException e){

            }
        }
        saveTheLastFileStatus(waveFile.toString(), true);
    }


    /**
     * Stops the recorder only if it is recording and interrupts the worker, whose exit path then
     * releases the recorder and closes the file; the thread field is left set so that worker still
     * sees itself as current.
     */
    private void stopRecording() throws IllegalStateException {
        if (null != recorder && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop();
            Log.d("Service", "Stop recorder");
        }

        if (null != thread) {
            thread.interrupt();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecording();
        isServiceRunning = false;
        Log.d(TAG, "destroyed");
        getApplicationContext().unregisterReceiver(batteryStatusReceiver);
        getApplicationContext().unregisterReceiver(shutDownReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(autoThresholdSettingStart);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiveCommandCode);
        // Removes the pending timer run so it no longer posts after the service is gone.
        if(timerSecondHandler != null)
            timerSecondHandler.removeCallbacks(updateTimerPerSecondRunnable);
        timerSecondHandler = null;
        updateTimerPerSecondRunnable = null;
        chunkSize = 0;
        // Clears the static flag so the next run starts as one that has not yet recorded.
        IsEverRecordedAtLeastOnce = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * sampleRate comes from preferences; the buffer size is the platform minimum for that rate,
     * mono input and 16-bit samples.
     */
    public void getValidSampleRates() {
        sampleRate = readSampleRate(getApplicationContext());
        try {
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

        } catch (Exception e) {
            Log.e("TrackingFlow", "Exception", e);
        }


    }

    /**
     * Creates, when missing, the folder that recordings go into (the current folder under the
     * app's external files folder, as getFile uses) and answers whether it exists.
     */
    public static boolean getAppSpecificRecordingStorageDir(Context context) {
        File directory = new File(context.getExternalFilesDir(null), FolderListFragment.readTheCurrentFolder(context));
        if (!directory.exists()) directory.mkdirs();

        return directory.exists();
    }

    /**
     * Names carry the timestamp down to the second and use Locale.US so the digits stay ASCII on
     * any device locale; the file sits in the current folder under the app's external files
     * folder.
     */
    private File getFile(final String suffix) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss", Locale.US);
        Date date = new Date();
        String dir = new File(getExternalFilesDir(null), FolderListFragment.readTheCurrentFolder(getApplicationContext())).toString();
        return new File(dir, dateFormat.format(date) + "." + suffix);
    }

    /**
     * DataOutputStream.write(int) keeps only the low 8 bits, so these four calls emit the int
     * least significant byte first, as the WAV header needs; e.g. 16000 becomes 0x80, 0x3E, 0x00,
     * 0x00.
     */
    private void writeInt(final DataOutputStream output, final int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    /**
     * The same low-byte-first pattern over two bytes.
     */
    private void writeShort(final DataOutputStream output, final short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * Writes one byte per char, which suits the ASCII tags used in the header.
     */
    private void writeString(final DataOutputStream output, final String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }

    /**
     * Sent for every buffer read, so listeners receive the level at the read rate, including
     * during calibration.
     */
    private void sendMessage(double averageLevel) {
        Intent intent = new Intent("AverageLevel");
        // add data
        intent.putExtra("averageLevel-msg", averageLevel);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendThresholdMessage(double averageThreshold) {
        Intent intent = new Intent("AutoThresholdLevel");
        // add data
        intent.putExtra("auto_threshold_msg", averageThreshold);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * isRealRecording is true only for the loud-buffer status; warming up and listening send
     * false.
     */
    private void sendRecorder(String recorderStatus, boolean isRealRecording) {

        final Intent intent = new Intent("RecorderStatus");
        // add data
        intent.putExtra("recorderStatus", recorderStatus);
        intent.putExtra("isRealRecording", isRealRecording);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    private void sendIsRecorderPaused(boolean isRecorderPaused) {
        final Intent intent = new Intent("IsRecorderPaused");
        // add data
        intent.putExtra("isRecorderPaused", isRecorderPaused);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendStopCode(int code) {

        final Intent intent = new Intent("StopServiceCode");
        intent.putExtra("stopServiceCode", code);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends chunkSize, the number of samples written so far in the current file, not a time.
     */
    private void sendAccumulativeTime(long chunkSize) {

        final Intent intent = new Intent("AccumulativeDataSize");
        // add data
        intent.putExtra("accumulativeDataSize", chunkSize);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Replaces any earlier timer; the Handler binds to the looper of the calling thread, here the
     * one running onStartCommand, and the first run is posted at once.
     */
    public void updateTimerPerSecondCheckTimer() {
        if (timerSecondHandler != null) {
            timerSecondHandler.removeCallbacks(updateTimerPerSecondRunnable);
            updateTimerPerSecondRunnable = null;
            timerSecondHandler = null;
        }
        timerSecondHandler = new Handler();
        updateTimerPerSecondRunnable = new Runnable() {
            @Override
            public void run() {

                if (RecordFragment.readVoiceActivation(getApplicationContext()) == RecordFragment.ACTIVATION_AUTO
                        && !isAutoThresholdDone) {// during threshold detection ,skip this run
                    timerSecondHandler.postDelayed(this, 1000);
                    return;
                }

                // The count is not sent while the last command was pause, though the timer keeps
                // rescheduling itself.
                if(recorderStatusCode != RECORDER_PAUSE)
                    sendAccumulativeTime(chunkSize);

                Log.d("Service", String.valueOf(chunkSize));
                timerSecondHandler.postDelayed(this, 1000);

            }
        };

        timerSecondHandler.postDelayed(updateTimerPerSecondRunnable, 0);


    }

    /**
     * Reads the int stored under thresholdValue, or 30 when none was saved, into the double field.
     */
    private void readThreshold() {
        SharedPreferences sharedPreferences = getSharedPreferences("MySharedPref", MODE_PRIVATE);
        thresholdValue = sharedPreferences.getInt("thresholdValue", DEFAULT_THRESHOLD);
    }

    /**
     * commit writes the preference to storage before returning.
     */
    private void saveThreshold(int thresholdValueString) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MySharedPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("thresholdValue", thresholdValueString);
        editor.commit();
    }

    /**
     * Static so other classes can read the same sample-rate preference without a service instance.
     */
    public static int readSampleRate(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MySharedPref", MODE_PRIVATE);
        return sharedPreferences.getInt("samplerate", RecordFragment.DEFAULT_SAMPLERATE_22K);
    }

    /* Checks if external storage is available for read and write */
    public boolean externalMemoryAvailable() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Free bytes in the recording folder's file system, computed as available blocks times block
     * size; 0 when external storage is not mounted.
     */
    public long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = new File(getApplicationContext().getExternalFilesDir(null), FolderListFragment.readTheCurrentFolder(getApplicationContext()));
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return availableBlocks * blockSize;
        } else {
            return 0;
        }
    }


    /**
     * Stores the path and whether its header has been patched; written false when a file opens and
     * true from updateWaveHeader.
     */
    private void saveTheLastFileStatus(String wavPath, boolean finished) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MySharedPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("wavFilePath", wavPath.toString());
        editor.putBoolean("finished", finished);

        editor.commit();
    }

    /**
     * Defaults to false, so with no saved entry onCreate still looks for a path, finds none and
     * does nothing.
     */
    private boolean readTheLastFileStatus() {
        SharedPreferences sharedPreferences = getSharedPreferences("MySharedPref", MODE_PRIVATE);
        return sharedPreferences.getBoolean("finished", false);
    }

    private String readTheLastFilePath() {
        SharedPreferences sharedPreferences = getSharedPreferences("MySharedPref", MODE_PRIVATE);
        return sharedPreferences.getString("wavFilePath", null);
    }

    /**
     * Uses commit, so the code is written before the broadcast that follows it in each caller.
     */
    public static void saveStopCode(int code, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("MySharedPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("stopServiceCode", code);
        editor.commit();
    }

    public static int getStopCode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MySharedPref", MODE_PRIVATE);
        int code = sharedPreferences.getInt("stopServiceCode", STOP_SERVICE_BY_USER_CODE0);
        return code;
    }

    private void saveServiceTimeBase(long time_base) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyTimer", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("serviceTimeBase", time_base);
        editor.commit();
    }

    /**
     * Uses apply, so the path is written to storage in the background; readRecentRecording returns
     * null until a first file has been opened.
     */
    private void saveRecentRecording(File file) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyTimer", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("recentRecording", file.getAbsolutePath());
        editor.apply();
    }

    public static String readRecentRecording(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyTimer", MODE_PRIVATE);
        return sharedPreferences.getString("recentRecording", null);
    }


}
