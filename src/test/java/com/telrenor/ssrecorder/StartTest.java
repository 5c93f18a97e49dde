/*
 * Builds the main activity through Robolectric's full lifecycle and checks that it lands on the
 * record destination with a visible, non-empty voice activation status, and that the VARecorder
 * and m4a folders exist under the external files directory. It then walks the record screen's
 * views depth first and prints each visible text view with its class, resource name and text.
 */
package com.telrenor.ssrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import com.telrenor.ssrecorder.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The app starts on the record screen. The README's start command runs this and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnTheRecordScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(R.id.recordFragment, host.getNavController().getCurrentDestination().getId());
        TextView status = activity.findViewById(R.id.voice_activation_status);
        assertTrue(status.isShown());
        assertTrue(status.getText().length() > 0);
        File files = activity.getExternalFilesDir(null);
        assertTrue(new File(files, "VARecorder").isDirectory());
        assertTrue(new File(files, "m4a").isDirectory());
        print(activity.findViewById(R.id.fragment_container));
    }

    /**
     * Recurses into groups in child order; a TextView, Buttons included since they extend
     * TextView, is printed only when it and all its ancestors are visible.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
