/*
 * Sets the build characteristics property to tablet and checks the running-apps screen. In
 * portrait the side panels are hidden; after a landscape configuration change they are shown. A
 * tablet-only end-all button opens the End all dialog.
 */
package com.sec.android.app.taskmanager.activity;

import android.content.res.Configuration;
import android.view.View;

import com.sec.android.app.taskmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerActivityTabletTest {

    @Test
    public void tabletShowsSidePanelsInLandscapeOnlyAndItsOwnEndAllButton() {
        // Overridden before the activity is built, so the screen sees the tablet value when it is
        // created.
        ShadowSystemProperties.override("ro.build.characteristics", "tablet");
        ActivityController<TaskManagerActivity> controller = Robolectric.buildActivity(TaskManagerActivity.class).setup();
        TaskManagerActivity activity = controller.get();

        assertEquals(View.GONE, activity.findViewById(R.id.left_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.right_panel).getVisibility());
        View endAll = activity.findViewById(R.id.kill_all_apps_tablet);
        assertEquals(View.VISIBLE, endAll.getVisibility());
        endAll.performClick();
        assertEquals("End all", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The panels are looked up again after the change instead of reusing the views found
        // before it.
        controller.configurationChange(landscape);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.left_panel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.right_panel).getVisibility());
        controller.pause();
    }
}
