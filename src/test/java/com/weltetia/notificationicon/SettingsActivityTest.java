/*
 * Opens the settings screen alone, with no service or printer host. It checks that the five task
 * rows are visible and clickable, and that the version label begins with the version code and
 * build name.
 */
package com.weltetia.notificationicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.weltetia.notificationicon.Activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsFiveRowsAndTheVersionCode() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        int[] rows = {R.id.settings_tasks_fiscal_reports, R.id.settings_tasks_printer, R.id.settings_tasks_error,
                R.id.settings_tasks_minimize, R.id.settings_tasks_exit};
        for (int row : rows) {
            assertEquals(View.VISIBLE, activity.findViewById(row).getVisibility());
            assertTrue(activity.findViewById(row).isClickable());
        }
        String version = ((TextView) activity.findViewById(R.id.tvAppVersion)).getText().toString();
        // startsWith is used because the label may go on after the build name; the version text is
        // the failure message if the check fails.
        assertTrue(version, version.startsWith("Application version: 1, Build: 1.0"));
    }
}
