/*
 * Tests the unused-apps screen and its static helpers. setUp installs a usage-log provider and
 * apps with chosen install and use times. Under the default one-month period this makes this app,
 * Older and Old unused, while Fresh and New are not. The screen tests cover listing, row taps, the
 * uninstall button, the period and notification menus, the fling path and the name cache. The
 * static tests cover the over-period filter, the period tables, next-notification arithmetic and
 * date parsing.
 */
package com.sec.android.app.taskmanager.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sec.android.app.taskmanager.PackageInfoItem;
import com.sec.android.app.taskmanager.PackageInfoItemFactory;
import com.sec.android.app.taskmanager.R;
import com.sec.android.app.taskmanager.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnusedAppsListActivityTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Captured once per test object; every install and use time below is relative to it.
     */
    private final long now = System.currentTimeMillis();
    private ActivityController<UnusedAppsListActivity> controller;
    private UnusedAppsListActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        Device.usageLog();
        // The usage-log provider is installed now, so it falls inside the period and stays off the
        // list.
        Device.install("com.samsung.android.providers.context", "Usage log", 2, now);
        // Old was last used 100 days ago and Older never. Fresh was used 2 days ago and New was
        // installed 5 days ago. So among these only Old and Older pass the one-month cut.
        Device.install("com.example.old", "Old", 1, now - 200 * DAY);
        Device.install("com.example.older", "Older", 1, now - 300 * DAY);
        Device.install("com.example.fresh", "Fresh", 1, now - 200 * DAY);
        Device.install("com.example.new", "New", 1, now - 5 * DAY);
        Device.used("com.example.old", now - 150 * DAY);
        Device.used("com.example.old", now - 100 * DAY);
        Device.used("com.example.fresh", now - 2 * DAY);
    }

    private void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(UnusedAppsListActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(android.R.id.list);
        // this app itself is installed as a user app under Robolectric, at time 0
        Ui.await(() -> Ui.names(list).equals(Arrays.asList("Task manager", "Older", "Old")));
    }

    /**
     * Formats a time in the default zone, in the form the row's "Last used" line is expected to
     * show.
     */
    private static String date(long time) {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(time));
    }

    @Test
    public void listsAppsUnusedWithinThePeriodOldestFirst() throws Exception {
        launch();

        assertEquals("Unused applications: 3", Ui.text(activity.getWindow().getDecorView(), R.id.status));
        // Older has no use, so its install time stands as its last use. Old shows its later use at
        // 100 days, not the 150-day one.
        assertEquals("Last used: " + date(now - 300 * DAY), Ui.text(Ui.row(list, 1), R.id.app_detail));
        assertEquals("Last used: " + date(now - 100 * DAY), Ui.text(Ui.row(list, 2), R.id.app_detail));
    }

    @Test
    public void tappingARowOpensItsDetailsAndRefreshesItOnReturn() throws Exception {
        launch();

        // Row 2 is Old.
        list.performItemClick(Ui.row(list, 2), 2, 2);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.old", details.getDataString());

        // Reinstalls with install time now, then returns from the details screen. The refresh that
        // follows must pick up the new install time.
        Device.install("com.example.old", "Old", 2, now);
        shadowOf(activity).receiveResult(details, 0, null);
        assertEquals(now, PackageInfoItemFactory.getInstance(activity).getPackageInfoItem("com.example.old").getInstalledTime());
    }

    @Test
    public void uninstallButtonOpensTheSystemUninstallScreen() throws Exception {
        launch();

        // Row 1 is Older.
        View delete = Ui.row(list, 1).findViewById(R.id.delete);
        assertEquals("Uninstall", ((android.widget.Button) delete).getText().toString());
        // Sent as raw down and up touches, the way a finger presses the button.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.older", uninstall.getDataString());
    }

    @Test
    public void unusedPeriodMenuFiltersTheListAgain() throws Exception {
        launch();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Item 12 is the period setting, and item 14 is absent from this menu.
        assertEquals("Unused period", menu.findItem(12).getTitle().toString());
        assertNull(menu.findItem(14));

        // Choice 3 is 6 months, about 180 days. Old, last used 100 days ago, drops out, while
        // Older at 300 days and this app stay.
        shadowOf(activity).clickMenuItem(12);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("1 month", "2 months", "3 months", "6 months"),
                Arrays.asList(shadowOf(dialog).getItems()).stream().map(Object::toString).collect(Collectors.toList()));
        shadowOf(dialog).clickOnItem(3);
        Ui.await(() -> Ui.names(list).equals(Arrays.asList("Task manager", "Older")));
        assertEquals("Unused applications: 2", Ui.text(activity.getWindow().getDecorView(), R.id.status));
    }

    @Test
    public void aListThatShrankWhileFlingingStillGetsARowAtEachShownPosition() throws Exception {
        launch();
        UnusedAppsPackageInfoAdapter adapter = (UnusedAppsPackageInfoAdapter) list.getAdapter();
        // The adapter is set to fling before the list shrinks from 3 rows to 2.
        adapter.setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);

        shadowOf(activity).clickMenuItem(12);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Ui.idle();
        assertEquals(2, adapter.getCount());
        // Position 2 is past the new count of 2, as a list still laid out for the old rows might
        // ask. The adapter still returns a view for it.
        assertNotNull(adapter.getView(2, null, list));
    }

    @Test
    public void notificationIntervalMenuSetsOrCancelsTheAlarm() throws Exception {
        launch();
        AlarmManager am = activity.getSystemService(AlarmManager.class);

        // Item 13 is the notification interval, and choice 1 is a 7-day cycle.
        shadowOf(activity).clickMenuItem(13);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(7 * DAY, alarm.getIntervalMs());
        long next = UnusedAppsListActivity.getNextNotifyingTime(activity);
        assertEquals(next, alarm.getTriggerAtMs());
        // The next time lands about a week from now, with a minute of slack for the test's run
        // time.
        assertTrue(Math.abs(next - (now + 7 * DAY)) < 60000);

        // Choice 0 has a zero cycle; it cancels the alarm and stores 0 as the next time.
        shadowOf(activity).clickMenuItem(13);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        assertEquals(0, UnusedAppsListActivity.getNextNotifyingTime(activity));
    }

    @Test
    public void activeApplicationsMenuGoesBackToTheRunningAppsScreen() throws Exception {
        launch();

        // Item 11 starts the running-apps screen and finishes this one.
        shadowOf(activity).clickMenuItem(11);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskManagerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void namesAreCachedOnLeavingAndLoadedOnTheNextStart() throws Exception {
        launch();
        // Leaving the screen is what writes the name cache.
        controller.pause().stop().destroy();

        Device.install("com.example.old", "Renamed", 1, now - 200 * DAY);
        // Labels are read again, yet launch still waits for "Old" in its name check, so the row's
        // name must come from the cache.
        PackageInfoItemFactory.getInstance(activity).reloadAppName();
        // the row shows the cached name, not the new label
        launch();
    }

    /**
     * Builds an item with only a package name and an install time, as input for the static filter.
     */
    private static PackageInfoItem installed(String pkg, long time) {
        PackageInfoItem item = new PackageInfoItem(pkg);
        item.setInstalledTime(time);
        return item;
    }

    @Test
    public void overPeriodFilterUsesLastUseElseInstallTime() {
        Context context = RuntimeEnvironment.getApplication();
        // usedLongAgo was installed now but last used 40 days ago. usedLately was installed 300
        // days ago but used yesterday.
        List<PackageInfoItem> all = Arrays.asList(installed("usedLongAgo", now), installed("usedLately", now - 300 * DAY),
                installed("installedLongAgo", now - 300 * DAY), installed("installedLately", now));
        HashMap<String, Long> lastUsed = new HashMap<String, Long>();
        lastUsed.put("usedLongAgo", now - 40 * DAY);
        lastUsed.put("usedLately", now - DAY);

        // With the use map, last use wins over install time. Under the one-month period,
        // usedLongAgo (40 days) and installedLongAgo (300 days) pass the cut.
        assertEquals(Arrays.asList("usedLongAgo", "installedLongAgo"),
                packages(UnusedAppsListActivity.removeOverPeriodPackage(context, all, lastUsed)));
        // With no map, install time alone decides, so usedLately, installed 300 days ago, takes
        // usedLongAgo's place.
        assertEquals(Arrays.asList("usedLately", "installedLongAgo"),
                packages(UnusedAppsListActivity.removeOverPeriodPackage(context, all, null)));
    }

    private static List<String> packages(List<PackageInfoItem> items) {
        return items.stream().map(PackageInfoItem::getPackageName).collect(Collectors.toList());
    }

    @Test
    public void periodsAndCyclesInNormalAndTestMode() {
        Context context = RuntimeEnvironment.getApplication();
        // Rows pair up as unused period then notification cycle, for normal mode and then test
        // mode. Test mode counts in hours and 10-minute steps.
        long[][] expected = {
                {30 * DAY, 60 * DAY, 90 * DAY, 180 * DAY}, {0, 7 * DAY, 14 * DAY, 30 * DAY},
                {3600000, 2 * 3600000, 3 * 3600000, 4 * 3600000}, {0, 600000, 1200000, 1800000}};
        for (int mode = 0; mode < 2; mode++) {
            UnusedAppsListActivity.setIsTestMode(context, mode);
            for (int option = 0; option < 4; option++) {
                UnusedAppsListActivity.setUnusedPeriod(context, option);
                UnusedAppsListActivity.setNotificationPeriod(context, option);
                // For example, option 2 in normal mode gives 90 days and 14 days.
                assertEquals(expected[2 * mode][option], UnusedAppsListActivity.getUnusedCriterionTime(context));
                assertEquals(expected[2 * mode + 1][option], UnusedAppsListActivity.getNotificationCycleTime(context));
            }
        }
        // Out-of-range options throw and leave the option 3 stored by the last loop pass in place.
        for (int bad : new int[] {-1, 4}) {
            assertThrows(IllegalArgumentException.class, () -> UnusedAppsListActivity.setUnusedPeriod(context, bad));
            assertThrows(IllegalArgumentException.class, () -> UnusedAppsListActivity.setNotificationPeriod(context, bad));
        }
        assertEquals(3, UnusedAppsListActivity.getUnusedPeriod(context));
        assertEquals(3, UnusedAppsListActivity.getNotificationPeriod(context));
    }

    @Test
    public void nextNotificationWalksBackOrForwardWholeCycles() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager am = context.getSystemService(AlarmManager.class);
        // Option 1 is a 7-day cycle. Stored 20 days ahead, the time walks back two cycles to now +
        // 6 days, the first slot within one cycle of now.
        UnusedAppsListActivity.setNotificationPeriod(context, 1);
        UnusedAppsListActivity.setNextNotifyingTime(context, now + 20 * DAY);
        UnusedAppsListActivity.calculateAndSetNextNotifyingTime(context);
        assertEquals(now + 6 * DAY, UnusedAppsListActivity.getNextNotifyingTime(context));
        assertEquals(now + 6 * DAY, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());

        // Stored 3 days in the past, the time walks forward one cycle to now + 4 days.
        UnusedAppsListActivity.setNextNotifyingTime(context, now - 3 * DAY);
        UnusedAppsListActivity.calculateAndSetNextNotifyingTime(context);
        assertEquals(now + 4 * DAY, UnusedAppsListActivity.getNextNotifyingTime(context));
        // peekNextScheduledAlarm leaves alarms in place, yet only one is held, so the second call
        // replaced the first alarm.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());

        // Option 0 has a zero cycle, so the stored time is left as it is, even though it is in the
        // past.
        UnusedAppsListActivity.setNotificationPeriod(context, 0);
        UnusedAppsListActivity.setNextNotifyingTime(context, now - 3 * DAY);
        UnusedAppsListActivity.calculateAndSetNextNotifyingTime(context);
        assertEquals(now - 3 * DAY, UnusedAppsListActivity.getNextNotifyingTime(context));
    }

    @Test
    public void unreadableUsageTimeCountsAsTheEpoch() {
        // Text that cannot be parsed yields 0, the epoch.
        assertEquals(0, UnusedAppsListActivity.parseTextToLongTime("yesterday", 0));
        // Read together with the zone's raw offset passed in, the local-time text gives exactly
        // one day.
        assertEquals(DAY, UnusedAppsListActivity.parseTextToLongTime("1970-01-02 00:00:00.000",
                TimeZone.getDefault().getRawOffset()));
    }
}
