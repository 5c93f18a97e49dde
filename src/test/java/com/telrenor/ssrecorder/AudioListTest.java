/*
 * Drives MainActivity's recordings list through Robolectric, acting as the user with the Host
 * helpers: it taps rows and their popup menus, answers dialogs, plays files in the player dialog
 * and walks the options menu to the other screens. Each test starts from setUp's two WAV files in
 * the VARecorder folder, with the list already open. It then checks the files on disk, the shared
 * preferences, the navigation destination and the rows the list binds. The player field keeps any
 * PlayerService a test starts, so that tearDown can destroy it.
 */
package com.telrenor.ssrecorder;

import static com.telrenor.ssrecorder.Host.answer;
import static com.telrenor.ssrecorder.Host.click;
import static com.telrenor.ssrecorder.Host.files;
import static com.telrenor.ssrecorder.Host.idle;
import static com.telrenor.ssrecorder.Host.idleFor;
import static com.telrenor.ssrecorder.Host.prefs;
import static com.telrenor.ssrecorder.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.telrenor.ssrecorder.Activities.MainActivity;
import com.telrenor.ssrecorder.Services.PlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioListTest {
    private MainActivity activity;
    private File older;
    private File newer;
    /**
     * Controller of the PlayerService a test started, or null; tearDown destroys it so the service
     * does not outlive the test.
     */
    private ServiceController<PlayerService> player;

    @Before
    public void setUp() throws Exception {
        // older holds 22050 samples, so it takes 44 + 2 × 22050 = 44144 bytes on disk, which the
        // list shows as 43.00 KB; its modification time is the earlier of the two.
        older = Host.wav("VARecorder", "2020_01_02__03_04_05.wav", 22050, (short) 100, 1_000_000_000L);
        // newer carries the label Talk before its timestamp, and its modification time is one
        // billion ms later, so it is the newest file both by the date in its name and by its time.
        newer = Host.wav("VARecorder", "Talk_2021_05_06__07_08_09.wav", 4410, (short) 100, 2_000_000_000L);
        // 3_723_000 ms is 1 h 2 min 3 s, which is why the row and the player show 01:02:03
        // although older holds only one second of samples.
        Host.media(older, 3_723_000);
        Host.media(newer, 10_000);
        // The list is opened only after both files exist, so its first bind sees them.
        activity = Host.start();
        click(activity, R.id.record_list_btn);
    }

    @After
    public void tearDown() {
        // The field is null when no service was started, or when a test destroyed its own and
        // cleared the field, so no controller is destroyed twice.
        if (player != null) player.destroy();
    }

    private RecyclerView rows() {
        // Host.list lays the list out at 480 by 2000 pixels from the top, so child i is row i.
        return Host.list(activity.findViewById(android.R.id.content), R.id.audio_list_view);
    }

    private Toolbar toolbar() {
        return activity.findViewById(R.id.recorded_files_tool);
    }

    private void openRowMenu(int row, String item) {
        // Each row has its own options button; the idle lets its popup show before
        // Host.chooseInPopup looks up the item by its title.
        rows().getChildAt(row).findViewById(R.id.item_options_btn).performClick();
        idle();
        Host.chooseInPopup(item);
    }

    @Test
    public void listsTheCurrentFolderNewestFirst() {
        assertEquals(R.id.audioListFragment, Host.destination(activity));
        // The title puts the file count of the current folder, here the default folder, in
        // parentheses: two files give "(2) ".
        assertEquals("(2) " + activity.getString(R.string.app_default_folder), toolbar().getTitle().toString());
        RecyclerView list = rows();
        assertEquals(2, list.getChildCount());
        // The label before the timestamp becomes the title, and the timestamp is shown as date ,
        // time: Talk_2021_05_06__07_08_09 gives Talk and 2021_05_06 , 07:08:09.
        assertEquals("Talk", text(list.getChildAt(0), R.id.list_title));
        assertEquals("2021_05_06 , 07:08:09", text(list.getChildAt(0), R.id.list_time));
        // A name with no label keeps its whole timestamp as the title.
        assertEquals("2020_01_02__03_04_05", text(list.getChildAt(1), R.id.list_title));
        assertEquals("43.00 KB", text(list.getChildAt(1), R.id.list_file_size));
        assertEquals("01:02:03", text(list.getChildAt(1), R.id.list_duration));
    }

    private Dialog playerDialog() {
        // The player is found only as the dialog shown last, so once another dialog opens these
        // helpers look at that one instead.
        return ShadowDialog.getLatestDialog();
    }

    private void inPlayer(int id) {
        playerDialog().findViewById(id).performClick();
        idle();
    }

    private int position() {
        // The seek bar's progress is the playback position in milliseconds, as the checks against
        // the idled clock time show.
        return ((SeekBar) playerDialog().findViewById(R.id.seekBar)).getProgress();
    }

    @Test
    public void playsARowInThePlayerDialog() {
        // Tapping a row asks for PlayerService to start; Host.startService then plays the system's
        // part and fails if no such request was made.
        rows().getChildAt(1).performClick();
        idle();
        player = Host.startService(PlayerService.class);
        assertTrue(PlayerService.isPlayerServiceRunning);
        Dialog dialog = playerDialog();
        assertTrue(dialog.isShowing());
        assertEquals(older.getName(), text(dialog.findViewById(android.R.id.content), R.id.file_name_text_view));
        assertEquals("01:02:03", text(dialog.findViewById(android.R.id.content), R.id.file_length_text_view));

        // Playback follows the main looper clock, so 2000 ms of idle time should move the position
        // to about 2000, within 150 ms.
        idleFor(2000);
        assertEquals(2000, position(), 150);
        // Next jumps 5000 ms forward: 2000 + 5000 plus the 100 ms idled afterwards gives 7100.
        inPlayer(R.id.nextButton);
        idleFor(100);
        assertEquals(7100, position(), 150);
        // Previous jumps 5000 ms back: 7100 - 5000 + 100 = 2200.
        inPlayer(R.id.previousButton);
        idleFor(100);
        assertEquals(2200, position(), 150);

        inPlayer(R.id.play_btn);                // pause
        // While paused, the position must not move at all, so there is no tolerance; after
        // resuming it grows by the 1000 ms idled.
        int paused = position();
        idleFor(1000);
        assertEquals(paused, position());
        inPlayer(R.id.play_btn);                // resume
        idleFor(1000);
        assertEquals(paused + 1000, position(), 150);

        SeekBar bar = playerDialog().findViewById(R.id.seekBar);
        // A drag is acted out through the bar's own listener: start tracking, set 60 000, stop
        // tracking; after 1000 ms more the position is about 61 000, shown as 00:01:01.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(60_000);
        drag.onStopTrackingTouch(bar);
        idleFor(1000);
        assertEquals(61_000, position(), 150);
        assertEquals("00:01:01", text(dialog.findViewById(android.R.id.content), R.id.current_progress_text_view));

        // Closing the player both hides the dialog and stops PlayerService, as the application's
        // record of stopped services shows.
        inPlayer(R.id.close_image_view);
        assertFalse(dialog.isShowing());
        assertEquals(PlayerService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theRaterAsksOnTheFourthCloseOfThePlayer() {
        // Each pass opens the player on the newest row, closes it and destroys the service. After
        // the first three closes the latest dialog is still the player; after the fourth, the
        // rater's question replaces it.
        for (int i = 1; i <= 4; i++) {
            rows().getChildAt(0).performClick();
            idle();
            player = Host.startService(PlayerService.class);
            Dialog dialog = playerDialog();
            inPlayer(R.id.close_image_view);
            player.destroy();
            player = null;
            assertEquals(i < 4, ShadowDialog.getLatestDialog() == dialog);
        }
        Dialog asking = ShadowDialog.getLatestDialog();
        // A good experience closes the question and opens a rating dialog; No thanks there sets
        // dontshowagain to true in the apprater preferences.
        asking.findViewById(R.id.good_experience_btn).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertFalse(asking.isShowing());
        rate.findViewById(R.id.no_thanks).performClick();
        assertTrue(Host.app().getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
    }

    @Test
    public void rowMenuLabelsKeepingTheTimestamp() throws Exception {
        // Row 1 is older, whose name is only a timestamp.
        openRowMenu(1, "Label");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = Host.find(dialog.getWindow().getDecorView(), EditText.class);
        // Host.type appends one key at a time, so the field's input rules apply to each character:
        // the hyphen is dropped, and the letters, the digit and the space stay.
        Host.type(field, "Meeting-1 a");
        assertEquals("Meeting1 a", field.getText().toString());
        answer(true);
        // The label is joined to the kept timestamp with an underscore, and the old name no longer
        // exists.
        assertTrue(new File(older.getParentFile(), "Meeting1 a_2020_01_02__03_04_05.wav").exists());
        assertFalse(older.exists());
        assertEquals("Meeting1 a", text(rows().getChildAt(1), R.id.list_title));

        openRowMenu(0, "Label");
        // An empty label on Talk_2021_05_06__07_08_09.wav leaves the bare timestamp as the new
        // name.
        Host.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText("");
        answer(true);
        assertTrue(new File(newer.getParentFile(), "2021_05_06__07_08_09.wav").exists());

        File memo = Host.wav("VARecorder", "memo.wav", 10, (short) 0, 3_000_000_000L);   // a name without a timestamp
        // Going back and opening the list again binds it afresh, and memo, which has the latest
        // modification time, becomes row 0.
        activity.onBackPressed();
        idle();
        click(activity, R.id.record_list_btn);
        openRowMenu(0, "Label");
        Host.type(Host.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class), "x");
        answer(true);
        // With no timestamp in the name, the label x goes before the whole old name, giving
        // x_memo.wav.
        assertTrue(new File(memo.getParentFile(), "x_memo.wav").exists());
        openRowMenu(0, "Label");
        answer(true);                           // empty: the name stays whole
        assertTrue(new File(memo.getParentFile(), "x_memo.wav").exists());
        // A name without a timestamp shows whole as the title, less its extension.
        assertEquals("x_memo", text(rows().getChildAt(0), R.id.list_title));
    }

    @Test
    public void rowMenuDeletesAfterAConfirm() {
        openRowMenu(0, "Delete");
        // A negative answer keeps the file; only the positive answer deletes it, after which the
        // list holds one row under a "(1) " title.
        answer(false);
        assertTrue(newer.exists());
        openRowMenu(0, "Delete");
        answer(true);
        assertFalse(newer.exists());
        assertEquals("(1) " + activity.getString(R.string.app_default_folder), toolbar().getTitle().toString());
        assertEquals(1, rows().getChildCount());
    }

    @Test
    public void rowMenuSharesThroughTheFileProvider() {
        // Sharing older starts a chooser wrapping an ACTION_SEND whose stream is a content URI
        // under the app's file provider authority, not a plain file path.
        openRowMenu(1, "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.telrenor.ssrecorder.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("VARecorder/" + older.getName()));
    }

    @Test
    public void rowMenuMovesToAnotherFolder() {
        // While VARecorder is the only folder, the move has nowhere to go: a toast says so, and
        // the latest dialog is cancelled before the next try.
        openRowMenu(1, "Move to");
        assertEquals(activity.getString(R.string.no_other_folders), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().cancel();

        // Once Work exists, the picker offers it as its single row, and tapping it asks for a
        // confirm.
        new File(files(), "Work").mkdirs();
        openRowMenu(1, "Move to");
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView folders = Host.list(picker.findViewById(android.R.id.content), R.id.list_id);
        assertEquals(1, folders.getChildCount());
        assertEquals("Work", text(folders.getChildAt(0), R.id.list_title));
        folders.getChildAt(0).performClick();
        idle();
        answer(true);
        // The move ends off the main thread, so the test polls until older is gone from
        // VARecorder, then finds it in Work; the title count drops to one.
        Host.await("the move", () -> !older.exists());
        assertTrue(new File(new File(files(), "Work"), older.getName()).exists());
        assertEquals("(1) " + activity.getString(R.string.app_default_folder), toolbar().getTitle().toString());

        openRowMenu(0, "Move to");
        RecyclerView again = Host.list(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.list_id);
        again.getChildAt(0).performClick();
        idle();
        assertTrue(newer.delete());             // gone before the copy starts
        answer(true);
        // The failed move ends with the move_failed toast, and view_cover is INVISIBLE again.
        Host.awaitToast(activity, R.string.move_failed);
        assertEquals(android.view.View.INVISIBLE, activity.findViewById(R.id.view_cover).getVisibility());
    }

    @Test
    public void aMissingCurrentFolderListsNothingOnEveryScreen() {
        // The current folder is set to Gone before the list reopens; the delete below returns true
        // only because that folder existed and was empty by then.
        com.telrenor.ssrecorder.Fragments.FolderListFragment.saveTheCurrentFolder(activity, "Gone");
        prefs().edit().putString("recentFilePath", older.getPath()).commit();
        activity.onBackPressed();
        idle();
        click(activity, R.id.record_list_btn);
        assertTrue(new File(files(), "Gone").delete());     // removed from outside
        // On both the delete-several and share-several screens, select all over an empty list
        // leaves nothing chosen, so the action only shows no_files_selected.
        for (int screen : new int[] {R.id.deleteMultiples, R.id.shareMultipleFiles}) {
            shadowOf(activity).clickMenuItem(screen);
            idle();
            click(activity, R.id.select_all_check_box);
            click(activity, R.id.toolbar_share_btn);
            assertEquals(activity.getString(R.string.no_files_selected), ShadowToast.getTextOfLatestToast());
            activity.onBackPressed();
            idle();
        }
        // With the current folder gone, play recent shows an alert titled file_not_exist, although
        // recentFilePath names older; the converter's source picker then lists no rows.
        shadowOf(activity).clickMenuItem(R.id.playRecentRecording);
        idle();
        assertEquals(activity.getString(R.string.file_not_exist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(true);
        shadowOf(activity).clickMenuItem(R.id.filesConverter);
        idle();
        click(activity, R.id.fromBtn);
        assertEquals(0, Host.list(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.list_id).getChildCount());
    }

    @Test
    public void rowMenuConvertsAndTrimsBehindItsPurchase() {
        // Trim is locked at first: the tap shows the trim purchase details instead of opening the
        // trimmer.
        openRowMenu(1, "Trim");
        assertEquals(activity.getString(R.string.vip_features_details_trim),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(true);                           // buy: the store answers not paid
        assertEquals(R.id.audioListFragment, Host.destination(activity));
        assertFalse(MainActivity.readPurchaseStatus1(activity));

        // With hq1 set to true in MySharedPref, Trim opens its own screen.
        prefs().edit().putBoolean("hq1", true).commit();
        openRowMenu(1, "Trim");
        assertEquals(R.id.trimAudioFragment, Host.destination(activity));
        activity.onBackPressed();
        idle();
        assertEquals(R.id.audioListFragment, Host.destination(activity));
        // Convert to M4A opens the converter, which works on older without further taps and writes
        // the same base name into the m4a folder.
        openRowMenu(1, "Convert to M4A");
        assertEquals(R.id.audioListConverterFragment, Host.destination(activity));
        Host.awaitToast(activity, R.string.converter_finished);
        assertTrue(new File(files(), "m4a/2020_01_02__03_04_05.m4a").isFile());
    }

    @Test
    public void optionsMenuReachesEveryScreen() {
        // With recentFilePath set to older, play recent opens the player dialog on that file.
        prefs().edit().putString("recentFilePath", older.getPath()).commit();
        shadowOf(activity).clickMenuItem(R.id.playRecentRecording);
        idle();
        player = Host.startService(PlayerService.class);
        assertEquals(older.getName(), text(playerDialog().findViewById(android.R.id.content), R.id.file_name_text_view));
        inPlayer(R.id.close_image_view);

        // The path alert's message contains the path of VARecorder under the app's external files
        // folder.
        shadowOf(activity).clickMenuItem(R.id.filesPath);
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(new File(files(), "VARecorder").getPath()));
        answer(true);

        // Each pair maps an options menu item to the screen it opens; back must return to the list
        // every time.
        int[][] routes = {{R.id.filesConverter, R.id.audioListConverterFragment}, {R.id.deleteMultiples, R.id.audioListEditFragment},
                {R.id.shareMultipleFiles, R.id.audioListShareFragment}, {R.id.rootFolder, R.id.folderListFragment}};
        for (int[] route : routes) {
            shadowOf(activity).clickMenuItem(route[0]);
            idle();
            assertEquals(route[1], Host.destination(activity));
            activity.onBackPressed();
            idle();
            assertEquals(R.id.audioListFragment, Host.destination(activity));
        }
    }

    private void tick(int row) {
        rows().getChildAt(row).performClick();
        idle();
    }

    @Test
    public void deletesSeveralAfterAConfirm() throws Exception {
        // A third file with the oldest modification time lands in row 2, below newer and older.
        File third = Host.wav("VARecorder", "2019_01_01__00_00_00.wav", 10, (short) 0, 500_000_000L);
        shadowOf(activity).clickMenuItem(R.id.deleteMultiples);
        idle();
        // On the delete screen the toolbar's share button is the delete action; with nothing
        // ticked it only shows no_files_selected.
        click(activity, R.id.toolbar_share_btn);
        assertEquals(activity.getString(R.string.no_files_selected), ShadowToast.getTextOfLatestToast());

        assertEquals(3, rows().getChildCount());
        // Ticking rows 0 and 2 selects newer and third; after the confirm both are gone, older
        // stays, and the app returns to the list.
        tick(0);
        tick(2);
        click(activity, R.id.toolbar_share_btn);
        answer(true);
        assertFalse(newer.exists());
        assertFalse(third.exists());
        assertTrue(older.exists());
        assertEquals(R.id.audioListFragment, Host.destination(activity));

        shadowOf(activity).clickMenuItem(R.id.deleteMultiples);
        idle();
        // Select all on the reopened screen now covers older alone.
        click(activity, R.id.select_all_check_box);
        click(activity, R.id.toolbar_share_btn);
        answer(true);
        assertFalse(older.exists());
    }

    @Test
    public void sharesSeveral() {
        shadowOf(activity).clickMenuItem(R.id.shareMultipleFiles);
        idle();
        click(activity, R.id.toolbar_share_btn);
        assertEquals(activity.getString(R.string.no_files_selected), ShadowToast.getTextOfLatestToast());

        // Select all marks both files, so the chooser wraps a single ACTION_SEND_MULTIPLE carrying
        // two stream URIs.
        click(activity, R.id.select_all_check_box);
        click(activity, R.id.toolbar_share_btn);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
    }

    @Test
    public void theM4aListShowsTheConvertedFiles() throws Exception {
        // The .m4a is written with the WAV helper; only its name, its folder and the 5000 ms
        // duration registered next matter here.
        File m4a = Host.wav("m4a", "2020_01_02__03_04_05.m4a", 10, (short) 0, 1_000_000_000L);
        Host.media(m4a, 5000);
        // The list and then the folder screen are reopened, so the m4a button counts the new file.
        activity.onBackPressed();
        idle();
        click(activity, R.id.record_list_btn);
        shadowOf(activity).clickMenuItem(R.id.rootFolder);
        idle();
        click(activity, R.id.show_m4a_btn);
        assertEquals(R.id.audioListFragment, Host.destination(activity));
        assertEquals("(1) " + activity.getString(R.string.converted_m4a_files), toolbar().getTitle().toString());
        // 5000 ms shows as 00:00:05.
        assertEquals("00:00:05", text(rows().getChildAt(0), R.id.list_duration));
        openRowMenu(0, "Delete");
        answer(true);
        assertFalse(m4a.exists());
        assertNotNull(activity);
    }

    @Test
    public void theAppRestartsOnThePlayerWhileItPlays() {
        // Opening the player starts PlayerService, which stays running while this activity
        // finishes and a new MainActivity is built.
        rows().getChildAt(1).performClick();
        idle();
        player = Host.startService(PlayerService.class);
        activity.finish();
        MainActivity again = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The new activity opens on the list and shows the player dialog for older again.
        assertEquals(R.id.audioListFragment, Host.destination(again));
        assertEquals(older.getName(), text(playerDialog().findViewById(android.R.id.content), R.id.file_name_text_view));
    }
}
