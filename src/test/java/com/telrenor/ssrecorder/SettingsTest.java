/*
 * Exercises the settings screen and the ad and purchase behaviour around it under Robolectric.
 * setUp opens the main activity through Host and taps the settings button, so every test begins on
 * the settings destination. The tests click radio buttons and read the saved values back through
 * RecordingService and the shared preferences, follow the help, share and contact actions through
 * the shadowed activity and package manager, and check that back navigation, the PurchasedStatus
 * broadcast and the hq preference decide the banner's visibility.
 */
package com.telrenor.ssrecorder;

import static com.telrenor.ssrecorder.Host.answer;
import static com.telrenor.ssrecorder.Host.click;
import static com.telrenor.ssrecorder.Host.idle;
import static com.telrenor.ssrecorder.Host.prefs;
import static com.telrenor.ssrecorder.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telrenor.ssrecorder.Activities.MainActivity;
import com.telrenor.ssrecorder.Services.RecordingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Host.start();
        click(activity, R.id.settingsBtn);
        assertEquals(R.id.settingsFragment, Host.destination(activity));
    }

    @Test
    public void sampleRateAndSensitivityAreSaved() {
        // 22050 is checked by default; the 11k and 44k buttons store 11025 and 44100, read back
        // through RecordingService.
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.radioButton22k)).isChecked());
        click(activity, R.id.radioButton11k);
        assertEquals(11025, RecordingService.readSampleRate(activity));
        click(activity, R.id.radioButton44k);
        assertEquals(44100, RecordingService.readSampleRate(activity));
        // High, low and medium sensitivity store 10, 30 and 20; each click's value is checked
        // before the next.
        int[][] levels = {{R.id.radioButtonH, 10}, {R.id.radioButtonL, 30}, {R.id.radioButtonM, 20}};
        for (int[] level : levels) {
            click(activity, level[0]);
            assertEquals(level[1], prefs().getInt("sensitivity", -1));
        }
    }

    @Test
    public void showsTheFreeStorage() {
        // 2^20 blocks × 4096 bytes = 4,294,967,296 bytes, which is 4096 MB counting 2^20 bytes to
        // a megabyte, printed with a grouping comma.
        assertEquals("4,096MB", text(activity, R.id.storage_size));    // the host's volume: 2^20 blocks of 4 KB
    }

    @Test
    public void buyingGoesThroughTheStoreWhichAnswersNotPaid() {
        assertEquals(activity.getString(R.string.not_purchased), text(activity, R.id.purchase_status));
        assertEquals(activity.getString(R.string.not_purchased), text(activity, R.id.purchase_status1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonBuy).getVisibility());
        // Each buy button sets the product being bought; the store's answer leaves both statuses
        // at not purchased, and neither stored status reads true.
        click(activity, R.id.buttonBuy);
        assertEquals(activity.getString(R.string.not_purchased), text(activity, R.id.purchase_status));
        assertEquals("ss_recorder_removeads", Singleton.currentProductID);
        click(activity, R.id.buttonBuy1);
        assertEquals(activity.getString(R.string.not_purchased), text(activity, R.id.purchase_status1));
        assertEquals("trim_recording", Singleton.currentProductID);
        assertEquals(false, MainActivity.readPurchaseStatus(activity) || MainActivity.readPurchaseStatus1(activity));
    }

    @Test
    public void helpShareAndContact() {
        click(activity, R.id.helpBtn);
        assertEquals(activity.getString(R.string.how_to_use), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        android.view.ViewGroup custom = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
        String tips = ((TextView) custom.getChildAt(0)).getText().toString();
        // The tips are shown as formatted text, so raw paragraph tags must not appear.
        assertTrue(tips.startsWith("Tips") && !tips.contains("<p>"));
        // Closes the help dialog before the next tap.
        answer(true);

        click(activity, R.id.shareAppBtn);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share action opens a chooser; the send intent it wraps carries the share message at
        // the start of its text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_message)));

        click(activity, R.id.contactUsBtn);
        // With no app able to handle a send intent, contacting only shows a toast; once one is
        // registered, the tap starts an email intent with the subject.
        assertEquals(activity.getString(R.string.no_email_clients_installed), ShadowToast.getTextOfLatestToast());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND), mail);
        click(activity, R.id.contactUsBtn);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(activity.getString(R.string.subject_of_email), email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void backAndTheToolbarArrowReturnToTheRecordScreen() {
        activity.onBackPressed();
        idle();
        assertEquals(R.id.recordFragment, Host.destination(activity));
        click(activity, R.id.settingsBtn);
        // Lets the navigation to settings finish before the arrow is pressed.
        Host.idleFor(500);
        // The toolbar's up arrow arrives as the android.R.id.home menu item.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertEquals(R.id.recordFragment, Host.destination(activity));
    }

    private int adVisibility() {
        return activity.findViewById(R.id.adView).getVisibility();
    }

    @Test
    public void bannersShowUntilTheRemoveAdsPurchase() {
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, adVisibility());
        // The PurchasedStatus local broadcast hides the banner when isPurchased is true and shows
        // it again when false.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("PurchasedStatus").putExtra("isPurchased", true));
        idle();
        assertEquals(View.GONE, adVisibility());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("PurchasedStatus").putExtra("isPurchased", false));
        idle();
        assertEquals(View.VISIBLE, adVisibility());

        click(activity, R.id.record_list_btn);
        assertEquals(View.VISIBLE, adVisibility());
        // From here on hq is true, so every screen opened afterwards, the three from the list menu
        // and the record screen reached by going back, hides the banner.
        prefs().edit().putBoolean("hq", true).commit();     // remove-ads is paid for
        int[] screens = {R.id.deleteMultiples, R.id.shareMultipleFiles, R.id.filesConverter};
        for (int screen : screens) {
            shadowOf(activity).clickMenuItem(screen);
            idle();
            assertEquals(View.GONE, adVisibility());
            activity.onBackPressed();
            idle();
            assertEquals(View.GONE, adVisibility());
        }
        activity.onBackPressed();
        idle();
        assertEquals(R.id.recordFragment, Host.destination(activity));
        assertEquals(View.GONE, adVisibility());
    }
}
