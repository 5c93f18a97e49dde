/*
 * Checks WAV to M4A conversion end to end. Files written with Host.wav are chosen in the
 * converter's picker or from a row's menu, then converted. The output in the m4a folder is read
 * back and compared sample by sample. Because the encoder registered in setUp copies its input
 * through, the output holds the PCM the converter fed it, which exposes its resampling to 44.1
 * kHz.
 */
package com.telrenor.ssrecorder;

import static com.telrenor.ssrecorder.Host.click;
import static com.telrenor.ssrecorder.Host.files;
import static com.telrenor.ssrecorder.Host.idle;
import static com.telrenor.ssrecorder.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaFormat;

import androidx.recyclerview.widget.RecyclerView;

import com.telrenor.ssrecorder.Activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConverterTest {
    private MainActivity activity;

    /** The host's AAC encoder: here it hands its PCM input on unchanged, so the output can be read back. */
    @Before
    public void setUp() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    /**
     * Sample i is i × 100 cast to short, so ramp(3) is {0, 100, 200}; past i = 327 the cast wraps,
     * 328 × 100 = 32800 becoming -32736, and both sides of a comparison wrap alike.
     */
    private static short[] ramp(int n) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) s[i] = (short) (i * 100);
        return s;
    }

    private void openConverter() {
        // Starts the app, opens the list and then the converter from the options menu, and fails
        // unless the converter is the destination.
        activity = Host.start();
        click(activity, R.id.record_list_btn);
        shadowOf(activity).clickMenuItem(R.id.filesConverter);
        idle();
        assertEquals(R.id.audioListConverterFragment, Host.destination(activity));
    }

    private void chooseInPicker(String label) {
        // Picks the picker row whose title, the label before the timestamp, matches, and fails if
        // none does.
        click(activity, R.id.fromBtn);
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView list = Host.list(picker.findViewById(android.R.id.content), R.id.list_id);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.list_title).equals(label)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + label + " in the picker");
    }

    private void convertAndWait() {
        click(activity, R.id.m4a_converter_btn);
        // Conversion ends on another thread with the converter_finished toast, so the test polls
        // for that toast.
        Host.awaitToast(activity, R.string.converter_finished);
    }

    private short[] m4a(String name) throws Exception {
        // Reads from offset 0, not 44, since the pass-through encoder leaves only samples in the
        // output file.
        return Host.samples(Files.readAllBytes(new File(new File(files(), "m4a"), name).toPath()), 0);
    }

    @Test
    public void convertsTheChosenWavIntoTheM4aFolder() throws Exception {
        Host.wav("VARecorder", "Talk_2020_01_02__03_04_05.wav", ramp(44100), 44100, 1000L);
        // A text file sits beside the WAV in VARecorder.
        Host.wav("VARecorder", "notes.txt", 1, (short) 0, 2000L).renameTo(new File(files(), "VARecorder/notes.txt"));
        openConverter();
        // Converting before any source is chosen only shows the no_choosen_wave_file toast.
        click(activity, R.id.m4a_converter_btn);
        assertEquals(activity.getString(R.string.no_choosen_wave_file), ShadowToast.getTextOfLatestToast());

        chooseInPicker("Talk");
        assertEquals("Talk", text(activity.findViewById(android.R.id.content), R.id.start_file));
        convertAndWait();
        assertEquals("100%", text(activity.findViewById(android.R.id.content), R.id.displayFileName));
        short[] out = m4a("Talk_2020_01_02__03_04_05.m4a");
        // One second of 44.1 kHz input needs no resampling, so the output has the same 44100
        // samples.
        assertEquals(44100, out.length);
        short[] in = ramp(44100);
        for (int i = 0; i < out.length; i++) assertEquals(in[i], out[i], 1);  // the gain scaling may round down by one

        // The m4a folder button opens the list on the m4a folder, which holds the one converted
        // file.
        click(activity, R.id.m4a_folder_btn);
        assertEquals(R.id.audioListFragment, Host.destination(activity));
        RecyclerView list = Host.list(activity.findViewById(android.R.id.content), R.id.audio_list_view);
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void convertsFromARowsMenu() throws Exception {
        Host.wav("VARecorder", "2020_01_02__03_04_05.wav", ramp(4410), 44100, 1000L);
        activity = Host.start();
        click(activity, R.id.record_list_btn);
        Host.list(activity.findViewById(android.R.id.content), R.id.audio_list_view).getChildAt(0)
                .findViewById(R.id.item_options_btn).performClick();
        idle();
        // Convert to M4A in a row's menu starts the conversion of that row's file without the
        // picker.
        Host.chooseInPopup("Convert to M4A");
        assertEquals(R.id.audioListConverterFragment, Host.destination(activity));
        Host.awaitToast(activity, R.string.converter_finished);
        assertEquals(4410, m4a("2020_01_02__03_04_05.m4a").length);
    }

    @Test
    public void resamplesElevenAndTwentyTwoKiloHertzTo44() throws Exception {
        Host.wav("VARecorder", "a_2020_01_02__03_04_05.wav", new short[] {0, 400, 800}, 22050, 1000L);
        Host.wav("VARecorder", "b_2020_01_02__03_04_05.wav", new short[] {0, 400, 800}, 11025, 2000L);
        openConverter();
        chooseInPicker("a");
        convertAndWait();
        // At 22.05 kHz the rate doubles: a midpoint goes between each pair, so 3 samples become 5.
        assertArrayEquals(new short[] {0, 200, 400, 600, 800}, m4a("a_2020_01_02__03_04_05.m4a"));
        // Clearing the toasts keeps the second wait from matching the first conversion's toast.
        ShadowToast.reset();
        chooseInPicker("b");
        convertAndWait();
        // At 11.025 kHz the rate quadruples: three evenly spaced values go between each pair, so 3
        // samples become 9.
        assertArrayEquals(new short[] {0, 100, 200, 300, 400, 500, 600, 700, 800}, m4a("b_2020_01_02__03_04_05.m4a"));
    }
}
