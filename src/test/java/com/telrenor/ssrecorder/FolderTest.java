/*
 * Exercises the folder screen reached from the list's options menu: listing folders with their
 * file counts, choosing, creating, renaming and deleting them, and the rules for new names. setUp
 * leaves two WAVs in Work, an empty alpha and one WAV in the default VARecorder folder, then opens
 * the screen. Tests check the folders on disk, the current folder that FolderListFragment saves
 * and reads, the toasts and the toolbar title. Creating a folder sits behind a purchase, which the
 * tests grant through the hq flag in MySharedPref.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.telrenor.ssrecorder.Activities.MainActivity;
import com.telrenor.ssrecorder.Fragments.FolderListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FolderTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Writing the files creates Work and VARecorder; alpha is made empty.
        Host.wav("Work", "2020_01_01__00_00_00.wav", 10, (short) 0, 1000L);
        Host.wav("Work", "2020_01_01__00_00_01.wav", 10, (short) 0, 2000L);
        new File(files(), "alpha").mkdirs();
        Host.wav("VARecorder", "2020_01_01__00_00_02.wav", 10, (short) 0, 3000L);
        activity = Host.start();
        click(activity, R.id.record_list_btn);
        shadowOf(activity).clickMenuItem(R.id.rootFolder);
        idle();
    }

    private RecyclerView rows() {
        return Host.list(activity.findViewById(android.R.id.content), R.id.folder_list_view);
    }

    /**
     * The folder screen's title starts with the folder count in parentheses.
     */
    private String title() {
        return ((Toolbar) activity.findViewById(R.id.folder_tool)).getTitle().toString();
    }

    /** Types a name into the dialog on screen and confirms it. */
    private void name(String name) {
        EditText field = Host.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class);
        Host.type(field, name);
        answer(true);
    }

    private void create(String name) {
        // Advances the main looper clock 500 ms before the tap, as the other row and menu taps in
        // this class do.
        idleFor(500);
        click(activity, R.id.createNewFolderBtn);
        name(name);
    }

    private void rowButton(int row, int id) {
        idleFor(500);
        rows().getChildAt(row).findViewById(id).performClick();
        idle();
    }

    @Test
    public void listsTheFoldersWithTheirCounts() {
        assertEquals(R.id.folderListFragment, Host.destination(activity));
        // The count covers Work and alpha only; VARecorder and the m4a folder have their own
        // buttons, counting one file and none.
        assertEquals("(2) " + activity.getString(R.string.rootFolder), title());
        RecyclerView list = rows();
        assertEquals("alpha", text(list.getChildAt(0), R.id.list_title));
        // Counts are written as " ( n )", so the empty alpha shows " ( 0 )" and Work " ( 2 )".
        assertEquals(" ( 0 )", text(list.getChildAt(0), R.id.filesNumberTxt));
        assertEquals("Work", text(list.getChildAt(1), R.id.list_title));
        assertEquals(" ( 2 )", text(list.getChildAt(1), R.id.filesNumberTxt));
        assertEquals(activity.getString(R.string.app_default_folder) + " (1)", Host.text(activity.findViewById(android.R.id.content), R.id.defaultFolderBtn));
        assertEquals(activity.getString(R.string.m4a) + " (0)", Host.text(activity.findViewById(android.R.id.content), R.id.show_m4a_btn));
        // The mark shows while the default folder is current.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectedDefaultMark).getVisibility());
    }

    @Test
    public void choosingAFolderMakesItCurrentAndOpensIt() {
        // Row 1 is Work; tapping it saves it as current and opens its list, titled with its name
        // and two files.
        rows().getChildAt(1).performClick();
        idle();
        assertEquals("Work", FolderListFragment.readTheCurrentFolder(activity));
        assertEquals(R.id.audioListFragment, Host.destination(activity));
        assertEquals("(2) Work", ((Toolbar) activity.findViewById(R.id.recorded_files_tool)).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.rootFolder);
        idle();
        // Once Work is current the default mark hides; the default folder button makes VARecorder
        // current again and opens the list.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.selectedDefaultMark).getVisibility());
        click(activity, R.id.defaultFolderBtn);
        assertEquals("VARecorder", FolderListFragment.readTheCurrentFolder(activity));
        assertEquals(R.id.audioListFragment, Host.destination(activity));
    }

    @Test
    public void creatingAFolderNeedsThePurchase() {
        idleFor(500);
        // Without the hq flag, the create button shows the purchase details instead of asking for
        // a name.
        click(activity, R.id.createNewFolderBtn);
        assertEquals(activity.getString(R.string.vip_features_details),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(true);                           // buy: the store answers not paid
        assertFalse(MainActivity.readPurchaseStatus(activity));

        // With hq set, the name is accepted: the folder appears on disk, becomes current and is
        // listed in row 1, raising the count to three.
        prefs().edit().putBoolean("hq", true).commit();
        create("New 1");
        assertTrue(new File(files(), "New 1").isDirectory());
        assertEquals("New 1", FolderListFragment.readTheCurrentFolder(activity));
        assertEquals("(3) " + activity.getString(R.string.rootFolder), title());
        assertEquals("New 1", text(rows().getChildAt(1), R.id.list_title));
    }

    @Test
    public void newNamesMustBeFilledFreeAndNotReserved() {
        prefs().edit().putBoolean("hq", true).commit();
        // Each pair holds a refused name and the string resource of its toast; the checks ignore
        // case, so M4A, varecorder and work are refused too.
        String[][] refusals = {{"", "empty_folder_name"}, {"M4A", "used_reserved_err"}, {"default", "used_reserved_err"},
                {"varecorder", "used_reserved_err"}, {"work", "same_folder_name_err"}};
        for (String[] refusal : refusals) {
            create(refusal[0]);
            // getIdentifier looks the string up by its resource name and returns 0 if there is no
            // such string.
            int id = activity.getResources().getIdentifier(refusal[1], "string", activity.getPackageName());
            assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(4, files().listFiles(File::isDirectory).length);   // alpha, Work, VARecorder and m4a

        // Renames follow the same rules: Work to an existing name, to a reserved name in other
        // case, and to a single space, which counts as empty.
        rowButton(1, R.id.folderRenameBtn);
        name("alpha");
        assertEquals(activity.getString(R.string.same_folder_name_err), ShadowToast.getTextOfLatestToast());
        rowButton(1, R.id.folderRenameBtn);
        name("M4a");
        assertEquals(activity.getString(R.string.used_reserved_err), ShadowToast.getTextOfLatestToast());
        rowButton(1, R.id.folderRenameBtn);
        name(" ");
        assertEquals(activity.getString(R.string.empty_folder_name), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renamesAFolderWhichBecomesCurrent() {
        rowButton(1, R.id.folderRenameBtn);
        // The renamed folder keeps Work's two files, becomes current and shows in
        // currentFolderTxt.
        name("Job");
        assertFalse(new File(files(), "Work").exists());
        assertEquals(2, new File(files(), "Job").list().length);
        assertEquals("Job", FolderListFragment.readTheCurrentFolder(activity));
        assertEquals("Job", Host.text(activity.findViewById(android.R.id.content), R.id.currentFolderTxt));

        assertTrue(new File(files(), "alpha").delete());   // removed from outside while listed
        rowButton(0, R.id.folderRenameBtn);
        name("beta");
        // Renaming a folder that is gone fails with rename_folder_error and leaves the current
        // folder as it was.
        assertEquals(activity.getString(R.string.rename_folder_error), ShadowToast.getTextOfLatestToast());
        assertEquals("Job", FolderListFragment.readTheCurrentFolder(activity));
        rowButton(1, R.id.folderRenameBtn);
        name("Zed");                            // the list is bound again, the gone folder with it
        // alpha keeps row 0 with a count of zero, and the renamed folder is in row 1.
        assertEquals(" ( 0 )", text(rows().getChildAt(0), R.id.filesNumberTxt));
        assertEquals("Zed", text(rows().getChildAt(1), R.id.list_title));
    }

    @Test
    public void deletesAFolderAfterAConfirmAndFallsBackToTheDefault() {
        // Work is made current so that deleting it shows the fallback.
        FolderListFragment.saveTheCurrentFolder(activity, "Work");
        rowButton(1, R.id.folderDeleteBtn);
        // A negative answer keeps the folder.
        answer(false);
        assertTrue(new File(files(), "Work").exists());
        rowButton(1, R.id.folderDeleteBtn);
        answer(true);
        assertFalse(new File(files(), "Work").exists());
        // Deleting the current folder makes VARecorder current, and the title counts only alpha.
        assertEquals("VARecorder", FolderListFragment.readTheCurrentFolder(activity));
        assertEquals("(1) " + activity.getString(R.string.rootFolder), title());

        // Deleting alpha, which is not current, leaves VARecorder current.
        rowButton(0, R.id.folderDeleteBtn);
        answer(true);
        assertEquals("VARecorder", FolderListFragment.readTheCurrentFolder(activity));
    }

    @Test
    public void deletesAllFoldersAndShowsTheirPath() {
        shadowOf(activity).clickMenuItem(R.id.all_folders_path);
        idle();
        // The message is the external_directory text followed by the absolute path of the app's
        // external files folder.
        assertEquals(activity.getString(R.string.external_directory) + files().getAbsolutePath(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(true);

        // alpha is made current, so deleting every folder must also reset the current one.
        FolderListFragment.saveTheCurrentFolder(activity, "alpha");
        rows();                                 // the list is on screen
        idleFor(500);                           // the device has been up for a while
        shadowOf(activity).clickMenuItem(R.id.delete_all_folders);
        idle();
        answer(true);
        // Every folder but VARecorder is removed, the current folder returns to it and the title
        // counts zero.
        assertFalse(new File(files(), "Work").exists());
        assertFalse(new File(files(), "alpha").exists());
        assertTrue(new File(files(), "VARecorder").exists());
        assertEquals("VARecorder", FolderListFragment.readTheCurrentFolder(activity));
        assertEquals("(0) " + activity.getString(R.string.rootFolder), title());

        idleFor(500);
        // A second delete all, with no folders left, only shows no_folders_delete.
        shadowOf(activity).clickMenuItem(R.id.delete_all_folders);
        idle();
        assertEquals(activity.getString(R.string.no_folders_delete), ShadowToast.getTextOfLatestToast());
    }
}
