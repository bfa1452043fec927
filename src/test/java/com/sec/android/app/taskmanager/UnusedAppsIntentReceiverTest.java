/*
 * Drives the unused-apps broadcast receiver with the feature turned on and a usage log present.
 * The notify action posts a count notification whose tap opens the unused-apps screen, unless no
 * app is unused. The boot and time-changed actions move the stored next notifying time forward by
 * whole cycles and set a repeating alarm at it.
 */
package com.sec.android.app.taskmanager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sec.android.app.taskmanager.activity.UnusedAppsListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnusedAppsIntentReceiverTest {
    /**
     * One day in milliseconds, the unit for every install and use time below.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read once per test object; every time in a test is set relative to it.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        Device.enableFeature("CscFeature_JobManager_EnableUnusedAppsControl");
        Device.usageLog();
    }

    private NotificationManager notifications() {
        return context.getSystemService(NotificationManager.class);
    }

    @Test
    public void notifyAlarmPostsTheUnusedAppCountThatOpensTheUnusedAppsScreen() {
        // Old and Older were installed 200 and 300 days ago and never used. Fresh is as old but
        // was used a day ago, so it does not count toward the total.
        Device.install("com.example.old", "Old", 1, now - 200 * DAY);
        Device.install("com.example.older", "Older", 1, now - 300 * DAY);
        Device.install("com.example.fresh", "Fresh", 1, now - 200 * DAY);
        Device.used("com.example.fresh", now - DAY);

        new UnusedAppsIntentReceiver().onReceive(context,
                new Intent("com.sec.android.app.taskmanager.action.NOTIFY_UNUSED_APPS"));

        // the two old apps and this app itself, installed at time 0 under Robolectric
        Notification notification = shadowOf(notifications()).getNotification(8285);
        assertEquals("Unused applications: 3", shadowOf(notification).getContentTitle().toString());
        assertEquals("Check the applications you have not used for 1 month(s).", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnusedAppsListActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void noNotificationWhenNoAppIsUnused() {
        // With nothing else installed this app is the only candidate, so using it now leaves no
        // unused app.
        Device.used(context.getPackageName(), now);

        new UnusedAppsIntentReceiver().onReceive(context,
                new Intent("com.sec.android.app.taskmanager.action.NOTIFY_UNUSED_APPS"));

        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void bootAndTimeSetRecomputeTheNextNotificationAndSetTheAlarm() {
        AlarmManager am = context.getSystemService(AlarmManager.class);
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED}) {
            // Stored 3 days in the past, the time walks forward one 30-day cycle to now + 27 days.
            UnusedAppsListActivity.setNextNotifyingTime(context, now - 3 * DAY);

            new UnusedAppsIntentReceiver().onReceive(context, new Intent(action));

            long next = now - 3 * DAY + 30 * DAY;
            assertEquals(next, UnusedAppsListActivity.getNextNotifyingTime(context));
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
            assertEquals(next, alarm.getTriggerAtMs());
            assertEquals(30 * DAY, alarm.getIntervalMs());
            // getNextScheduledAlarm removes the alarm it returns, so an empty list afterwards
            // proves exactly one alarm was set.
            assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        }
    }
}
