/*
 * Robolectric tests of the trim screen. setUp writes a two-second 22.05 kHz mono WAV, registers it
 * with a 2000 ms length, starts the main activity, sets the paid flag, and opens Trim from the
 * first recording's options popup. The tests then drive the range slider, seek bar, step buttons
 * and save dialogs, and compare each written file with the `pcm` array. Slider values and seek
 * progress are milliseconds, so t ms maps to sample t × 22.05.
 */
package com.telrenor.ssrecorder;

import static com.telrenor.ssrecorder.Host.answer;
import static com.telrenor.ssrecorder.Host.click;
import static com.telrenor.ssrecorder.Host.files;
import static com.telrenor.ssrecorder.Host.idle;
import static com.telrenor.ssrecorder.Host.idleFor;
import static com.telrenor.ssrecorder.Host.prefs;
import static com.telrenor.ssrecorder.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.google.android.material.slider.RangeSlider;
import com.telrenor.ssrecorder.Activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrimTest {
    private static final int N = 44100;         // two seconds at 22.05 kHz: a quiet one, then a loud one
    private final short[] pcm = new short[N];
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Signs alternate, and the amplitude is 100 in the first half and 20000 in the second;
        // adding `i % 100` keeps neighbouring samples distinct. For example, i = 22051 gives
        // -20000 + 51 = -19949.
        for (int i = 0; i < N; i++) pcm[i] = (short) ((i % 2 == 0 ? 1 : -1) * (i < N / 2 ? 100 : 20000) + i % 100);
        File wav = Host.wav("VARecorder", "Talk_2020_01_02__03_04_05.wav", pcm, 22050, 1000L);
        Host.media(wav, 2000);
        activity = Host.start();
        prefs().edit().putBoolean("hq1", true).commit();   // trim is paid for
        click(activity, R.id.record_list_btn);
        Host.list(activity.findViewById(android.R.id.content), R.id.audio_list_view).getChildAt(0)
                .findViewById(R.id.item_options_btn).performClick();
        idle();
        Host.chooseInPopup("Trim");
        idle();
        // Every test relies on navigation having reached the trim fragment.
        assertEquals(R.id.trimAudioFragment, Host.destination(activity));
    }

    private RangeSlider slider() {
        return activity.findViewById(R.id.rangeSlider);
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekBarFull);
    }

    private void select(float start, float end) {
        slider().setValues(start, end);
        idle();
    }

    /**
     * Lists the folder before and after saving, so exactly one new file must appear; that file is
     * returned. The caller must already have set the selection.
     */
    private File save(int button, String label) {
        File[] before = new File(files(), "VARecorder").listFiles();
        idleFor(1000);
        click(activity, button);
        EditText field = Host.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class);
        Host.type(field, label);
        answer(true);
        Host.awaitToast(activity, R.string.saved);
        File[] after = new File(files(), "VARecorder").listFiles();
        assertEquals(before.length + 1, after.length);
        // The new file is the one missing from the earlier listing.
        for (File f : after) if (!Arrays.asList(before).contains(f)) return f;
        throw new AssertionError();
    }

    /**
     * Checks a 44-byte header on 16-bit mono data. RIFF size is 36 + data, and the byte rate is
     * 22050 × 2 = 44100.
     */
    private static void assertHeader(byte[] b, int dataBytes) {
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + dataBytes, b.length);
        assertEquals("RIFF", new String(b, 0, 4));
        assertEquals(36 + dataBytes, h.getInt(4));
        assertEquals(22050, h.getInt(24));
        assertEquals(44100, h.getInt(28));
        assertEquals(dataBytes, h.getInt(40));
    }

    @Test
    public void playsSeeksAndDrawsTheWave() throws Exception {
        assertEquals("Talk_2020_01_02__03_04_05.wav", text(activity, R.id.fileNameTextView));
        assertEquals("00:00:02", text(activity, R.id.full_recording_length));
        // The initial selection spans 0–1000 ms of the 2000 ms recording.
        assertEquals(Arrays.asList(0f, 1000f), slider().getValues());

        idleFor(500);                           // playing
        // Playback starts on its own, so 500 ms of idling should advance progress by at least 400.
        assertTrue(seekBar().getProgress() >= 400);
        click(activity, R.id.playBtn);          // pause
        int paused = seekBar().getProgress();
        idleFor(500);
        assertEquals(paused, seekBar().getProgress());
        click(activity, R.id.seekPlus1sBtn);
        assertEquals(paused + 1000, seekBar().getProgress());
        click(activity, R.id.seekMinus1sBtn);
        click(activity, R.id.seekMinus1sBtn);
        // Starting from about 1500 ms (paused + 1000), two one-second steps back would give about
        // -500, but the position stops at 0.
        assertEquals(0, seekBar().getProgress());

        AudioVisualizerView wave = activity.findViewById(R.id.visualizer_view);
        Host.await("the wave", () -> wave.averageValue.size() == wave.getWidth() && activity.findViewById(R.id.creatingWave).getVisibility() == View.GONE);
        assertTrue(text(activity, R.id.creatingWave).startsWith(activity.getString(R.string.msg_creating_wave)));
        // Each column averages `step` samples; any samples past width × step are ignored. The
        // tolerance of 1 absorbs rounding.
        int step = N / wave.getWidth();
        for (int c = 0; c < wave.getWidth(); c++) {     // each column is its samples' mean |sample|
            double sum = 0;
            for (int i = c * step; i < (c + 1) * step; i++) sum += Math.abs(pcm[i]);
            assertEquals(sum / step, wave.averageValue.get(c), 1);
        }

        File wav = new File(files(), "VARecorder/Talk_2020_01_02__03_04_05.wav");
        wave.updateVisualizer(wav);
        wave.updateVisualizer(wav);             // the second drawing replaces the first
        Host.await("the wave again", () -> wave.averageValue.size() >= wave.getWidth());
        Thread.sleep(300);                      // time for a first drawing that kept going to add more
        // If the first drawing had kept appending, the list would exceed the view width.
        assertEquals(wave.getWidth(), wave.averageValue.size());
    }

    @Test
    public void movesTheSelectionBySteps() {
        // The start can't drop below 0, so two steps back from 100 stop at 0.
        click(activity, R.id.startPlusBtn);     // the default step is 0.1 s
        assertEquals(Arrays.asList(100f, 1000f), slider().getValues());
        click(activity, R.id.startMinusBtn);
        click(activity, R.id.startMinusBtn);
        assertEquals(Arrays.asList(0f, 1000f), slider().getValues());
        click(activity, R.id.radioButton1);
        assertEquals(1000, prefs().getInt("step", 0));
        // With the step at 1000, the end stops at the 2000 ms length after two presses.
        click(activity, R.id.endPlusBtn);
        click(activity, R.id.endPlusBtn);
        assertEquals(Arrays.asList(0f, 2000f), slider().getValues());
        // The start is capped at the end: 1000, 2000, then 3000 is held at 2000. The end likewise
        // can't move below the start.
        click(activity, R.id.startPlusBtn);
        click(activity, R.id.startPlusBtn);
        click(activity, R.id.startPlusBtn);
        assertEquals(Arrays.asList(2000f, 2000f), slider().getValues());
        click(activity, R.id.endMinusBtn);
        assertEquals(Arrays.asList(2000f, 2000f), slider().getValues());
    }

    @Test
    public void pinsTheSelectionToThePlayPositionAndPlaysTheClipOnly() {
        click(activity, R.id.playBtn);          // pause
        click(activity, R.id.seekPlus1sBtn);
        int at = seekBar().getProgress();
        // The position is near 1000 ms, level with or past the end. The start stays put and only a
        // toast appears.
        click(activity, R.id.click_start_txt);
        assertEquals(activity.getString(R.string.use_rangeSlider), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.click_end_txt);
        assertEquals(Arrays.asList(0f, (float) at), slider().getValues());
        select(200, 1500);
        seekBar().setProgress(700);
        // With the position at 700, inside 200–1500, the start moves there.
        click(activity, R.id.click_start_txt);
        assertEquals(Arrays.asList(700f, 1500f), slider().getValues());

        // The clip plays from 700 to 1500 ms, 800 ms in all. After 1200 ms it has ended, and the
        // seek bar is back at 0.
        click(activity, R.id.checkBoxPlayClip);
        click(activity, R.id.playBtn);
        idleFor(1200);
        assertEquals(0, seekBar().getProgress());   // stopped at the clip's end
    }

    @Test
    public void savesTheClipAsANewWav() throws Exception {
        // 500–1500 ms is samples 11025–33075. That is 22050 samples, or 44100 bytes of data.
        select(500, 1500);
        File clip = save(R.id.saveClipBtn, "Clip");
        // The saved name is the typed label plus a date-time stamp.
        assertTrue(clip.getName().matches("Clip_\\d{4}_\\d\\d_\\d\\d__\\d\\d_\\d\\d_\\d\\d\\.wav"));
        byte[] b = Files.readAllBytes(clip.toPath());
        assertHeader(b, 2 * 22050);
        assertArrayEquals(Arrays.copyOfRange(pcm, 11025, 33075), Host.samples(clip));
    }

    @Test
    public void cutsTheClipOutAndSavesTheRest() throws Exception {
        select(500, 1500);
        // With an empty label, the name comes from the source name with a suffix.
        File rest = save(R.id.cutSaveClipBtn, "");
        assertTrue(rest.getName().startsWith("Talk_2020_01_02__03_04_05_"));
        assertHeader(Files.readAllBytes(rest.toPath()), 2 * 22050);
        // The rest is the 11025 samples before the cut plus the 44100 − 33075 = 11025 after it.
        short[] expected = new short[22050];
        System.arraycopy(pcm, 0, expected, 0, 11025);
        System.arraycopy(pcm, 33075, expected, 11025, 11025);
        assertArrayEquals(expected, Host.samples(rest));
    }

    @Test
    public void refusesAShortClipAnEmptySelectionOrCuttingEverything() {
        // 40 ms is rejected as too short.
        select(500, 540);
        click(activity, R.id.saveClipBtn);
        assertEquals(activity.getString(R.string.too_short_clip), ShadowToast.getTextOfLatestToast());
        // An empty selection gives a different message from a short one.
        select(800, 800);
        idleFor(1000);
        click(activity, R.id.saveClipBtn);
        assertEquals(activity.getString(R.string.no_valid_selected), ShadowToast.getTextOfLatestToast());
        // A cut covering the whole 0–2000 ms would leave nothing to save.
        select(0, 2000);
        click(activity, R.id.cutSaveClipBtn);
        assertEquals(activity.getString(R.string.cut_all_error), ShadowToast.getTextOfLatestToast());
    }
}
