/*
 * Decides on each app start whether to ask the user about their experience. Its state lives in the
 * private "apprater" preferences: a launch counter, the first-launch time and a "dontshowagain"
 * flag. app_launched must run first, because it sets the static package name that showRateDialog
 * later reads. It updates and commits the counters, and once the thresholds are met it shows an
 * experience dialog; a good answer leads into showRateDialog. A final choice in either dialog
 * stores "dontshowagain", after which app_launched returns at once.
 */
package com.telrenor.ssrecorder;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Objects;

public class AppRater {
    private static String APP_TITLE;
    /**
     * Used to build the store link in showRateDialog; null until app_launched has run.
     */
    private static String APP_PNAME;

    /**
     * With 0 days, the time check only requires the clock to be no earlier than the recorded first
     * launch.
     */
    private final static int DAYS_UNTIL_PROMPT = 0;//Min number of days
    /**
     * Compared with the count after the current launch has been added, so the prompt first appears
     * on the fourth launch and on each launch after that until a choice is stored.
     */
    private final static int LAUNCHES_UNTIL_PROMPT = 4;//Min number of launches

    public static void app_launched(final Context mContext) {
        APP_PNAME = mContext.getPackageName();
        APP_TITLE = mContext.getString(R.string.about_app_name);

        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once the flag is stored, nothing else runs, not even the launch counter.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        //Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        //Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // 0 is the default for a missing key, so only the first recorded launch stores the current
        // time.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        //Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {

                //Show Ask User for App Experience dialog
                final Dialog myDialog = new Dialog(mContext);
                // A transparent window background leaves only the inflated layout's own drawing
                // visible; requireNonNull throws if the dialog has no window.
                Objects.requireNonNull(myDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Neither back nor an outside touch closes the dialog, so the two buttons below
                // are the only way out.
                myDialog.setCanceledOnTouchOutside(false);
                myDialog.setCancelable(false);
                myDialog.setContentView(R.layout.asking_experience);

                Button btn_badExperience = myDialog.findViewById(R.id.bad_experience_btn);
                Button btn_goodExperience = myDialog.findViewById(R.id.good_experience_btn);

                btn_badExperience.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myDialog.dismiss();
                        // This editor outlives the commit at the end of app_launched. By the time
                        // this runs the counters are already saved, and this commit stores the
                        // flag.
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }
                });

                btn_goodExperience.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No flag is written here; it is set by whichever button the rate dialog
                        // offers.
                        myDialog.dismiss();

                        //Show Rate Dialog
                        showRateDialog(mContext, editor);
                    }
                });

                myDialog.show();
            }
        }

        // Runs before any button can be clicked. It saves the counter and first-launch time
        // whether or not a dialog was shown.
        editor.commit();
    }

    /**
     * Needs APP_PNAME from an earlier app_launched call. editor may be null; the choice is then
     * not stored, and the prompt can return on later launches.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.rate_app);

        Button btn_rateMe = dialog.findViewById(R.id.rate_me);
        Button btn_noThanks = dialog.findViewById(R.id.no_thanks);

        btn_rateMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();

                try {
                    // Opens the store listing through the market: scheme. When no app handles it,
                    // startActivity throws ActivityNotFoundException and a toast is shown instead.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                } catch (ActivityNotFoundException anfe) {
                    //Unable to find GooglePlay App Store
                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.unable_find_app), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Stores the same flag as the rate button but opens nothing.
        btn_noThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
