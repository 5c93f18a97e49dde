/*
 * Drives the recording flow end to end under Robolectric: each test opens the main activity
 * through Host, taps the record button, builds the RecordingService itself, and feeds samples
 * through a Host.Mic, then checks the saved WAV files, preferences, toasts and screen text. The
 * activity, the fake microphone and the service controller are shared as fields. Samples are fed
 * only after record(), and stopService() must run so the worker finishes the file before its bytes
 * are read. Voice activation is covered in manual, off and auto modes, along with pause, cancel,
 * playback navigation, header repair, low battery and a repeated start.
 */
package com.telrenor.ssrecorder;

import static com.telrenor.ssrecorder.Host.click;
import static com.telrenor.ssrecorder.Host.files;
import static com.telrenor.ssrecorder.Host.idle;
import static com.telrenor.ssrecorder.Host.idleFor;
import static com.telrenor.ssrecorder.Host.prefs;
import static com.telrenor.ssrecorder.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.telrenor.ssrecorder.Activities.MainActivity;
import com.telrenor.ssrecorder.Services.RecordingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Sample value used as speech; the test comments put the level at one sixth of the sample
     * (6000 gives 1000, 90 gives 15, 150 gives 25), far above the threshold of 30 set in setUp.
     */
    private static final short LOUD = 6000;   // level 1000
    private MainActivity activity;
    private Host.Mic mic;
    private ServiceController<RecordingService> service;

    @Before
    public void setUp() {
        // Every test starts in manual voice activation (mode 2, as the manual test asserts) with
        // threshold 30 and 11025 samples per second, so silence (level 0) is skipped, LOUD is
        // written, and each sample takes two bytes in the WAV.
        prefs().edit().putInt("voiceActivation", 2).putInt("thresholdValue", 30).putInt("samplerate", 11025).commit();
        mic = new Host.Mic();
    }

    @After
    public void tearDown() {
        // Stops only a service a test has built that is still flagged as running, so a test that
        // destroyed it itself, or never recorded, is not waited on.
        if (service != null && RecordingService.isServiceRunning) stopService();
    }

    private void startActivity() {
        activity = Host.start();
    }

    private void record() {
        click(activity, R.id.record_btn);
        service = Host.startService(RecordingService.class);
        // The service is built here rather than relied on from the click; the 500 ms idle lets it
        // settle before samples are fed.
        idleFor(500);
    }

    /** The user taps stop; the system then destroys the service, whose worker saves the file. */
    private void stopService() {
        // Destroying the service is what makes its worker finish the file; the wait ends once the
        // file is marked finished, or at once when no file path is stored, as after a run that
        // wrote nothing.
        service.destroy();
        Host.await("the file to be finished",
                () -> prefs().getBoolean("finished", false) || prefs().getString("wavFilePath", null) == null);
    }

    /** The user taps stop, and the system destroys the service; answers the saved file. */
    private File stopAndSave() {
        click(activity, R.id.record_btn);
        stopService();
        // Takes the first WAV found, so callers rely on only one recording being in the folder.
        return wavs()[0];
    }

    private File[] wavs() {
        // listFiles answers null when the folder is missing, so an empty array is returned instead
        // and a length of 0 means no recording yet.
        File[] all = new File(files(), "VARecorder").listFiles((d, n) -> n.endsWith(".wav"));
        return all == null ? new File[0] : all;
    }

    private static int intAt(byte[] b, int offset) {
        // WAV header fields are little-endian 32-bit integers; this reads the one starting at
        // offset.
        return ByteBuffer.wrap(b, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    public void recordsLoudSamplesWithATailAndSavesAPatchedWav() throws IOException {
        startActivity();
        record();
        mic.hear(3000, LOUD);
        mic.hear(2000, (short) 0);             // the one-second tail
        // Waiting just over one second lets the tail run out; the 2000 quiet samples fed before
        // this fell inside it and are kept.
        idleFor(1001);
        mic.hear(4000, (short) 0);             // quiet after the tail: not written
        // Six buffers of 5512 loud samples make 33072 samples, about three seconds at 11025 per
        // second.
        for (int i = 0; i < 6; i++) mic.hear(5512, LOUD);
        idleFor(1000);
        // The timer is expected at 00:00:03 after about 3.45 seconds of written audio (38072
        // samples at 11025 per second).
        assertEquals("00:00:03", text(activity, R.id.real_recording_time_txt));

        click(activity, R.id.record_btn);
        // The file is already on disk and named when stop is tapped, before the service is
        // destroyed; the name follows year_month_day__hour_minute_second.
        File wav = wavs()[0];
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(wav.getName()));
        assertTrue(wav.getName().matches("\\d{4}_\\d\\d_\\d\\d__\\d\\d_\\d\\d_\\d\\d\\.wav"));
        assertTrue(activity.findViewById(R.id.play_current_btn).isEnabled());
        stopService();

        byte[] b = Files.readAllBytes(wav.toPath());
        // 44 header bytes plus two bytes for each of 3000 + 2000 samples and 6 × 5512 samples: 44
        // + 2 × 38072 = 76188.
        assertEquals(44 + 2 * (5000 + 6 * 5512), b.length);
        assertEquals("RIFF", new String(b, 0, 4));
        // Offset 4 holds the RIFF size (file length minus 8), 24 the sample rate, 28 the byte rate
        // 11025 × 2 = 22050, and 40 the data size (length minus 44); the first sample after the
        // header is the first LOUD value.
        assertEquals(b.length - 8, intAt(b, 4));
        assertEquals(11025, intAt(b, 24));
        assertEquals(22050, intAt(b, 28));
        assertEquals(b.length - 44, intAt(b, 40));
        assertEquals(6000, ByteBuffer.wrap(b, 44, 2).order(ByteOrder.LITTLE_ENDIAN).getShort());
    }

    @Test
    public void pauseStopsWritingAndResumeGoesOn() throws Exception {
        startActivity();
        // Pausing before any recording only shows a toast.
        click(activity, R.id.pause_resume_btn);
        assertEquals(activity.getString(R.string.not_started_no_pause), ShadowToast.getTextOfLatestToast());

        record();
        mic.hear(1000, LOUD);
        click(activity, R.id.pause_resume_btn);
        idleFor(500);
        assertEquals(activity.getString(R.string.paused), text(activity, R.id.recorderStatus));
        // Waits until the worker stops reading, so the 1000 samples offered next stay queued; the
        // sample count still being 1000 after 100 ms shows nothing more was read while paused.
        mic.awaitNoReads();
        mic.offer(1000, LOUD);
        Thread.sleep(100);
        assertEquals(1000, mic.samples);
        // Resuming lets the queued samples be read; settle waits for that, so the file holds both
        // buffers, 44 + 2 × 2000 = 4044 bytes.
        click(activity, R.id.pause_resume_btn);
        mic.settle();
        assertEquals(44 + 2 * 2000, stopAndSave().length());
    }

    @Test
    public void cancelDeletesTheRecording() {
        startActivity();
        click(activity, R.id.cancelButton);
        assertEquals(activity.getString(R.string.nothing_to_cancel), ShadowToast.getTextOfLatestToast());

        record();
        mic.hear(2000, LOUD);
        idleFor(1000);                          // the service reports its data size
        // The file exists while recording, before any stop.
        assertEquals(1, wavs().length);
        click(activity, R.id.cancelButton);
        // Confirms the cancel dialog; the deletion is awaited rather than checked at once.
        Host.answer(true);
        Host.await("the cancelled file to go", () -> wavs().length == 0);
        assertFalse(activity.findViewById(R.id.play_current_btn).isEnabled());
        // Destroyed directly rather than through stopService, so no finished file is awaited.
        service.destroy();
    }

    @Test
    public void manualThresholdIsTheBarStepTimesTenAndTheServiceUsesIt() throws IOException {
        startActivity();
        click(activity, R.id.skip_menu_btn);
        // The popup offers the modes by title; Manual sets mode 2 with a starting threshold of 10.
        Host.chooseInPopup("Manual");
        assertEquals(10, prefs().getInt("thresholdValue", -1));
        assertEquals(2, prefs().getInt("voiceActivation", -1));
        SeekBar bar = activity.findViewById(R.id.thresholdValueBar);
        assertTrue(bar.isShown());
        // One right-arrow press raises the bar above 1; the stored threshold is ten times the step
        // and the label shows the step itself.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int step = bar.getProgress();
        assertTrue(step > 1);
        assertEquals(step * 10, prefs().getInt("thresholdValue", -1));
        assertEquals(activity.getString(R.string.thresholdLevel) + step, text(activity, R.id.threshold));

        record();
        // At one sixth of the sample, step × 60 gives level step × 10, exactly the threshold, and
        // 6 less is one level below; for step 2, 114 is level 19 under threshold 20 and 120 is
        // level 20.
        mic.hear(3000, (short) (step * 60 - 6)); // one under the threshold
        // No file is created until a sample reaches the threshold.
        assertEquals(0, wavs().length);
        mic.hear(2000, (short) (step * 60));    // at the threshold
        // Only the 2000 samples at the threshold are written.
        assertEquals(44 + 2 * 2000, stopAndSave().length());
    }

    @Test
    public void offRecordsEverything() {
        startActivity();
        click(activity, R.id.skip_menu_btn);
        Host.chooseInPopup("Off");
        assertEquals(0, prefs().getInt("thresholdValue", -1));
        assertEquals(activity.getString(R.string.activation_is_off), text(activity, R.id.voice_activation_status));

        record();
        // Off stores a threshold of 0, so even silence is written: 2000 zeros give 44 + 4000
        // bytes.
        mic.hear(2000, (short) 0);
        assertEquals(44 + 2 * 2000, stopAndSave().length());
    }

    @Test
    public void autoMeasuresFortyBuffersAndAddsTheSensitivityMargin() {
        // Sensitivity 10 is the margin added to the measured level.
        prefs().edit().putInt("sensitivity", 10).commit();
        startActivity();
        click(activity, R.id.skip_menu_btn);
        Host.chooseInPopup("Auto");
        // Auto is mode 3.
        assertEquals(3, prefs().getInt("voiceActivation", -1));

        record();
        mic.hear(1000, (short) 6000);           // the first two are skipped
        mic.hear(1000, (short) 6000);
        // With the two skipped buffers this makes forty measured buffers; nothing is written while
        // measuring.
        for (int i = 0; i < 38; i++) mic.hear(1000, (short) 90); // level 15
        assertEquals(0, wavs().length);
        // The threshold is checked only after one more buffer is read: measured level 15 plus
        // sensitivity 10 gives 25, shown on the bar and announced by a toast.
        mic.hear(1000, (short) 0);
        assertEquals(25, prefs().getInt("thresholdValue", -1));
        assertEquals(25, ((ProgressBar) activity.findViewById(R.id.displayThresholdValue)).getProgress());
        assertEquals(activity.getString(R.string.auto_threshold_done), ShadowToast.getTextOfLatestToast());
        mic.hear(1000, (short) 150);            // level 25 is recorded
        assertEquals(1, wavs().length);
    }

    @Test
    public void playsTheLatestRecordingAndAsksToStopBeforeLeaving() {
        startActivity();
        click(activity, R.id.play_current_btn);
        assertEquals(activity.getString(R.string.nothing_recorded_for_paly_back), ShadowToast.getTextOfLatestToast());

        record();
        mic.hear(1000, LOUD);
        // Registers the most recent recording's path with the media player shadow as 1000 ms long
        // with no preparation delay, so it can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RecordingService.readRecentRecording(Host.app())),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        click(activity, R.id.settingsBtn);
        // Leaving the record screen while recording asks first; declining keeps the user there,
        // accepting moves on and stops the service.
        Host.answer(false);
        assertEquals(R.id.recordFragment, Host.destination(activity));
        click(activity, R.id.record_list_btn);
        Host.answer(true);
        assertEquals(R.id.audioListFragment, Host.destination(activity));
        assertEquals(RecordingService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        stopService();

        activity.onBackPressed();
        idle();
        assertEquals(R.id.recordFragment, Host.destination(activity));
        // With a recording present, the play button opens the audio list.
        click(activity, R.id.play_current_btn);
        assertEquals(R.id.audioListFragment, Host.destination(activity));
    }

    @Test
    public void repairsTheHeaderOfAnUnfinishedWav() throws IOException {
        File wav = new File(new File(files(), "VARecorder"), "2020_01_02__03_04_05.wav");
        wav.getParentFile().mkdirs();
        // Only the RIFF tag and 1000 zero data bytes, with preferences marking the file
        // unfinished, stand for a recording cut off before its header was written.
        byte[] b = new byte[44 + 1000];
        System.arraycopy("RIFF".getBytes(), 0, b, 0, 4);
        Files.write(wav.toPath(), b);
        prefs().edit().putString("wavFilePath", wav.getPath()).putBoolean("finished", false).commit();

        // Creating the service is enough to patch it: RIFF size 1044 − 8 = 1036, data size 1044 −
        // 44 = 1000, and the file is marked finished.
        ServiceController<RecordingService> repair = Robolectric.buildService(RecordingService.class).create();
        byte[] patched = Files.readAllBytes(wav.toPath());
        assertEquals(1036, intAt(patched, 4));
        assertEquals(1000, intAt(patched, 40));
        assertTrue(prefs().getBoolean("finished", false));
        repair.destroy();
    }

    /**
     * On a scale of 100 the level is a percentage.
     */
    private Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    @Test
    public void lowBatteryStopsTheServiceAndResetsTheScreen() {
        startActivity();
        record();
        Host.app().sendBroadcast(battery(3, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Level 3 while discharging and level 2 while charging both leave the service running.
        Host.app().sendBroadcast(battery(2, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        Host.app().sendBroadcast(battery(2, BatteryManager.BATTERY_STATUS_DISCHARGING));
        idle();
        // Level 2 while discharging makes the service stop itself, store the low-battery stop code
        // and reset the screen to Off with a zero timer.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(RecordingService.STOP_SERVICE_LOW_BATTERY_CODE1, RecordingService.getStopCode(Host.app()));
        assertEquals(activity.getString(R.string.off), text(activity, R.id.recorderStatus));
        assertEquals("00:00:00", text(activity, R.id.real_recording_time_txt));
        service.destroy();
    }

    @Test
    public void aSecondStartLeavesOneWorkerReadingTheMicrophone() {
        startActivity();
        record();
        // A second start command, with start id 2, reaches the same service.
        service.startCommand(0, 2);
        idle();
        // Counts live threads with any stack frame in a nested or anonymous class of
        // RecordingService; the wait ends when exactly one such worker remains.
        Host.await("the first worker to end", () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> java.util.Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(RecordingService.class.getName() + "$")))
                .count() == 1);
    }
}
