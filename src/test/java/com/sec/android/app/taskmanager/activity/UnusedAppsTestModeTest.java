/*
 * Builds the unused-apps screen with ro.debuggable set to 1 and checks that the test-mode menu
 * switches its choices between months and hours. At first the list holds only Task manager.
 * Choosing the second test-mode option adds Recent, whose timestamp is two hours old; the period
 * menu then leads with an hour entry, and the interval menu's second choice schedules a ten-minute
 * repeating alarm. A second screen, set back with the first option, leads with one month again.
 */
package com.sec.android.app.taskmanager.activity;

import android.app.AlarmManager;
import android.widget.ListView;

import com.sec.android.app.taskmanager.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A debuggable build, read once when the activity class loads, so it has a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class UnusedAppsTestModeTest {

    @Test
    public void testModeCountsPeriodsInHoursAndIntervalsInMinutes() throws Exception {
        // Set before the first buildActivity in this test, so the value is in place when the
        // activity class loads.
        ShadowSystemProperties.override("ro.debuggable", "1");
        Device.install("com.example.recent", "Recent", 1, System.currentTimeMillis() - 2 * 3600000L);
        UnusedAppsListActivity activity = Robolectric.buildActivity(UnusedAppsListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        Ui.await(() -> Ui.names(list).equals(Arrays.asList("Task manager")));
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("일반 / 테스트 모드 설정", menu.findItem(14).getTitle().toString());

        shadowOf(activity).clickMenuItem(14);
        // In the mode dialog opened by item 14, index 1 picks test mode and index 0, used further
        // down, picks normal mode.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Ui.await(() -> Ui.names(list).equals(Arrays.asList("Task manager", "Recent")));

        shadowOf(activity).clickMenuItem(12);
        assertEquals("1 시간", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        shadowOf(activity).clickMenuItem(13);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // 10 * 60 * 1000 = 600000 ms, the ten minutes chosen at index 1, read from the next alarm
        // the shadow AlarmManager holds.
        assertEquals(10 * 60 * 1000L,
                shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getIntervalMs());

        // a screen made in test mode, then set back to normal mode, offers months again
        UnusedAppsListActivity again = Robolectric.buildActivity(UnusedAppsListActivity.class).setup().get();
        shadowOf(again).clickMenuItem(14);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(again).clickMenuItem(12);
        assertEquals("1 month", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
    }
}
