package com.telrenor.ssrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.navigation.fragment.NavHostFragment;

import com.telrenor.ssrecorder.Activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Test-side helpers that play the device's and the user's part around the app. */
public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
    }

    public static File files() {
        return app().getExternalFilesDir(null);
    }

    /** The app's start, on a device with a microphone that is granted and a volume with room. */
    public static MainActivity start() {
        try { // FileProvider keeps the roots of the first test's files folder in a static cache
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(files().getParentFile(), 1 << 20, 1 << 20, 1 << 20);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static int destination(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return host.getNavController().getCurrentDestination().getId();
    }

    public static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Answers the latest dialog with its positive (or negative) button. */
    public static void answer(boolean yes) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Taps the item with this title in the popup menu on screen. */
    public static void chooseInPopup(String title) {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(list, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** Types into a field one key at a time, as a user does. */
    public static void type(android.widget.EditText field, String text) {
        for (char c : text.toCharArray()) field.getText().append(c);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Plays the system's part: builds and starts the service that the app asked for. */
    public static <T extends android.app.Service> ServiceController<T> startService(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("the app started no " + type.getSimpleName());
        }
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        idle();
        return controller;
    }

    /** A mono 16-bit 22.05 kHz WAV of this many samples of one value, last modified at this time. */
    public static File wav(String folder, String name, int samples, short value, long modified) throws java.io.IOException {
        short[] data = new short[samples];
        java.util.Arrays.fill(data, value);
        return wav(folder, name, data, 22050, modified);
    }

    public static File wav(String folder, String name, short[] samples, int rate, long modified) throws java.io.IOException {
        File file = new File(new File(files(), folder), name);
        file.getParentFile().mkdirs();
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 2 * samples.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * samples.length);
        for (short sample : samples) b.putShort(sample);
        java.nio.file.Files.write(file.toPath(), b.array());
        file.setLastModified(modified);
        return file;
    }

    /** The samples of a 16-bit WAV, read after its 44-byte header. */
    public static short[] samples(File wav) throws java.io.IOException {
        return samples(java.nio.file.Files.readAllBytes(wav.toPath()), 44);
    }

    public static short[] samples(byte[] bytes, int offset) {
        short[] out = new short[(bytes.length - offset) / 2];
        java.nio.ByteBuffer.wrap(bytes, offset, bytes.length - offset).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }

    /** The host's media parts know this file's duration, as a device's decoder would. */
    public static void media(File file, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), android.net.Uri.parse(file.getAbsolutePath())),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    }

    /** Lays out a list on screen so that its rows are bound, and answers its row views. */
    public static androidx.recyclerview.widget.RecyclerView list(View root, int id) {
        androidx.recyclerview.widget.RecyclerView list = root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    public static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    public static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static void await(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Waits until the latest toast says the given string, as work on another thread ends with one. */
    public static void awaitToast(MainActivity activity, int text) {
        await("the toast \"" + activity.getString(text) + "\"", () -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The microphone: a stream of the samples that a test feeds, read as the recorder asks; it
     * hears nothing while no sample waits.
     */
    public static final class Mic implements ShadowAudioRecord.AudioRecordSource {
        private final LinkedBlockingQueue<short[]> queue = new LinkedBlockingQueue<>();
        private final AtomicInteger idleReads = new AtomicInteger();
        private short[] rest;
        public volatile int samples;

        public Mic() {
            ShadowAudioRecord.setSource(this);
        }

        private final AtomicInteger reads = new AtomicInteger();

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            reads.incrementAndGet();
            if (rest == null) {
                try {
                    rest = queue.poll(2, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
                if (rest == null) {
                    idleReads.incrementAndGet();
                    return -1;
                }
            }
            int n = Math.min(size, rest.length);
            System.arraycopy(rest, 0, data, offset, n);
            rest = n == rest.length ? null : java.util.Arrays.copyOfRange(rest, n, rest.length);
            samples += n;
            return n;
        }

        /** Waits until the recorder has stopped reading, as it does while paused. */
        public void awaitNoReads() throws InterruptedException {
            for (int before = -1; before != reads.get(); Thread.sleep(50)) before = reads.get();
        }

        /** Feeds one buffer of this many samples of one value, without waiting. */
        public void offer(int count, short value) {
            short[] buffer = new short[count];
            java.util.Arrays.fill(buffer, value);
            queue.add(buffer);
        }

        /** Feeds one buffer of this many samples and waits until the recorder has read it. */
        public void hear(int count, short value) {
            offer(count, value);
            settle();
        }

        /** Waits until the recorder has read every sample fed so far. */
        public void settle() {
            int before = idleReads.get();
            await("the recorder to read", () -> queue.isEmpty() && rest == null && idleReads.get() > before + 1);
        }
    }
}
