/*
 * Sorts small lists of PackageInfoItem with each comparator and checks the resulting order of
 * package names. The memory, CPU and alphabetical comparators read only fields set on the items.
 * The last-use comparator is handed a created UnusedAppsListActivity, with Device given usage
 * times beforehand. The start-time comparator is fed live sleep processes and must look up their
 * start times before sorting. The adapter's checkOrder is then probed with an ascending pair, a
 * descending pair and a single item.
 */
package com.sec.android.app.taskmanager.activity.comparator;

import com.sec.android.app.taskmanager.PackageInfoItem;
import com.sec.android.app.taskmanager.activity.RunningAppsPackageInfoAdapter;
import com.sec.android.app.taskmanager.activity.UnusedAppsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ComparatorsTest {

    /**
     * Sets the app name to the package name so the alphabetical comparator has a label; items made
     * with the bare constructor serve as the unnamed apps below.
     */
    private static PackageInfoItem item(String name) {
        PackageInfoItem item = new PackageInfoItem(name);
        item.setAppName(name);
        return item;
    }

    /**
     * Returns package names in sorted order so each result compares against a plain list of
     * strings.
     */
    private static List<String> sorted(Comparator<PackageInfoItem> comparator, PackageInfoItem... items) {
        List<PackageInfoItem> list = new ArrayList<PackageInfoItem>(Arrays.asList(items));
        Collections.sort(list, comparator);
        List<String> names = new ArrayList<String>();
        for (PackageInfoItem item : list) {
            names.add(item.getPackageName());
        }
        return names;
    }

    @Test
    public void memoryOrdersByCategoryThenLargestFirst() {
        PackageInfoItem smallTask = item("smallTask");
        smallTask.setTask(true);
        smallTask.setMemUsage(10);
        PackageInfoItem bigTask = item("bigTask");
        bigTask.setTask(true);
        bigTask.setMemUsage(30);
        PackageInfoItem bigService = item("bigService");
        bigService.setService(true);
        bigService.setMemUsage(90);
        PackageInfoItem other = item("other");
        other.setMemUsage(99);

        // Tasks come before services and services before the rest, although other uses 99 and
        // bigService 90; inside the task group the larger use, 30, precedes 10.
        assertEquals(Arrays.asList("bigTask", "smallTask", "bigService", "other"),
                sorted(new MemoryUsageComparator(), other, bigService, smallTask, bigTask));
    }

    @Test
    public void cpuOrdersBusiestFirstAndNamesAlphabeticallyWithUnnamedLast() {
        PackageInfoItem low = item("low");
        low.setCpuUsage(1);
        PackageInfoItem high = item("high");
        high.setCpuUsage(12.5f);
        assertEquals(Arrays.asList("high", "low"), sorted(new CpuUsageComparator(), low, high));

        PackageInfoItem unnamed = new PackageInfoItem("unnamed");
        // The item with no app name set ends up after both named ones.
        assertEquals(Arrays.asList("Apple", "banana", "unnamed"),
                sorted(new AlphaComparator(), unnamed, item("banana"), item("Apple")));
    }

    @Test
    public void lastUseOrdersOldestFirstFallingBackToInstallTime() {
        Device.usageLog();
        Device.used("used", 5000);
        Device.used("recent", 9000);
        UnusedAppsListActivity activity = Robolectric.buildActivity(UnusedAppsListActivity.class).create().get();
        PackageInfoItem installed = item("installed");
        installed.setInstalledTime(7000);
        PackageInfoItem recent = item("recent");
        recent.setInstalledTime(1000);

        // Worked order: used was last used at 5000; installed has no use time, so its install time
        // 7000 counts; recent's use at 9000 outweighs its install time of 1000; the unnamed item
        // goes last.
        assertEquals(Arrays.asList("used", "installed", "recent", "unnamed"), sorted(new LastUsedTimeOverPeriodComparator(activity),
                new PackageInfoItem("unnamed"), recent, installed, item("used")));
    }

    @Test
    public void startTimeOrdersNewestProcessFirstAndCheckOrderFindsDisorder() throws Exception {
        Process older = new ProcessBuilder("sleep", "60").start();
        // The pause makes the second process start measurably later than the first.
        Thread.sleep(100);
        Process newer = new ProcessBuilder("sleep", "60").start();
        try {
            PackageInfoItem first = item("older");
            first.putPid((int) older.pid());
            PackageInfoItem second = item("newer");
            second.putPid((int) newer.pid());
            PackageInfoItem none = item("none");
            List<PackageInfoItem> list = new ArrayList<PackageInfoItem>(Arrays.asList(none, first, second));
            ProcessStartTimeComparator comparator = new ProcessStartTimeComparator();
            // updateStartTime has to run before sorting; it fills each item's start time and
            // leaves -1 for an item with no pid.
            comparator.updateStartTime(list);
            assertEquals(-1, none.getProcessStartTime());
            // boot time in seconds since the epoch, plus the clock ticks since boot
            assertTrue(first.getProcessStartTime() > 1000000000L);
            // Newest process first, then the older one, then the item holding -1.
            assertEquals(Arrays.asList("newer", "older", "none"), sorted(comparator, none, first, second));
        } finally {
            older.destroy();
            newer.destroy();
        }

        RunningAppsPackageInfoAdapter adapter = new RunningAppsPackageInfoAdapter(RuntimeEnvironment.getApplication());
        PackageInfoItem big = item("big");
        big.setMemUsage(20);
        PackageInfoItem small = item("small");
        small.setMemUsage(10);
        // Only the small-then-big list gives true; the descending pair and the single item both
        // give false.
        assertTrue(adapter.checkOrder(new ArrayList<PackageInfoItem>(Arrays.asList(small, big))));
        assertFalse(adapter.checkOrder(new ArrayList<PackageInfoItem>(Arrays.asList(big, small))));
        assertFalse(adapter.checkOrder(new ArrayList<PackageInfoItem>(Arrays.asList(small))));
    }
}
