/*
 * Exercises the running-apps screen end to end. It covers rows ordered with memory and CPU
 * figures, tapping a row, ending one app or all of them, and the menu entry for the unused-apps
 * screen. setUp builds the device state before each test, and launch drives the lifecycle step by
 * step so the first options menu can be captured. The screen's monitors post from their own
 * threads, so checks that depend on them wait through Ui.await.
 */
package com.sec.android.app.taskmanager.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.UserHandle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sec.android.app.taskmanager.R;
import com.sec.android.app.taskmanager.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerActivityTest {
    /**
     * This JVM's pid; big, music and home point at it so they have memory to read.
     */
    private static final long JVM = ProcessHandle.current().pid();
    /**
     * A separate process for Small, so one row gets a nonzero CPU figure; tearDown destroys it.
     */
    private Process busy;
    private ActivityController<TaskManagerActivity> controller;
    private TaskManagerActivity activity;
    private ListView list;
    private RoboMenu menu;

    @Before
    public void setUp() throws Exception {
        Device.enableFeature("CscFeature_JobManager_EnableUnusedAppsControl");
        busy = Device.busyProcess();
        long now = System.currentTimeMillis();
        Device.install("com.example.big", "Big", 1, now);
        Device.install("com.example.small", "Small", 1, now);
        Device.install("com.android.music", "Music", 1, now);
        Device.install("com.example.home", "Home", 1, now);
        Device.home("com.example.home");

        Device.process("com.example.big", JVM);
        Device.process("com.example.small", busy.pid());
        Device.process("com.android.music", JVM);
        Device.process("com.example.home", JVM);
        // Task ids are given out of package order: small 12, big 11, home 13.
        Device.task("com.example.small", 12);
        Device.task("com.example.big", 11);
        Device.task("com.example.home", 13);
        Device.service("com.android.music", JVM);
        // Small's recent entry has id -1, with no live task behind it. Big's recent entry shares
        // its task id 11, which the row tap test relies on.
        Device.recent("com.example.small", -1);
        Device.recent("com.example.big", 11);
    }

    @After
    public void tearDown() {
        // tearDown pauses controller, so every test has to call launch first.
        busy.destroy();
        controller.pause();
    }

    private void launch() throws InterruptedException {
        // Only create runs before the menu is built, so the menu captured is the first one the
        // activity makes.
        controller = Robolectric.buildActivity(TaskManagerActivity.class).create();
        activity = controller.get();
        // the options menu as the framework first builds it
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // postCreate with no saved state stands in the chain that setup would otherwise run.
        controller.start().postCreate(null).resume().visible();
        list = activity.findViewById(android.R.id.list);
        // The first rows arrive from the monitor threads, not from the main looper alone.
        Ui.await(() -> list.getAdapter().getCount() > 0);
    }

    @Test
    public void listsRunningAppsTasksFirstThenByMemory() throws Exception {
        launch();

        // Big and Small have tasks and come first, with Big (this JVM) ahead of Small by memory.
        // Music has only a service, and Home, the launcher, is not listed.
        assertEquals(Arrays.asList("Big", "Small", "Music"), Ui.names(list));
        assertEquals("Active applications: 3", Ui.text(activity.getWindow().getDecorView(), R.id.active_application));
        // the memory line is filled on its 3 s loop once the figures differ from the last ones read
        Ui.await(() -> Ui.text(activity.getWindow().getDecorView(), R.id.memory_available_text).matches("\\S+ [GM]B / \\S+ [GM]B"));
        // The progress bar holds used memory as a percentage, so a real machine gives a value
        // strictly between 0 and 100.
        int used = ((ProgressBar) activity.findViewById(R.id.mem_percentage)).getProgress();
        assertTrue(used > 0 && used < 100);
        View row = Ui.row(list, 0);
        // RAM is in MB and CPU is a percentage with decimals.
        assertTrue(Ui.text(row, R.id.app_detail).matches("RAM: [\\d.]+MB, CPU: [\\d.]+%"));
        assertEquals("End", Ui.text(row, R.id.kill_button));
        // the busy process's CPU figure comes in with the monitors' next pass
        Ui.await(() -> !Ui.text(Ui.row(list, 1), R.id.app_detail).endsWith("CPU: 0.00%"));
    }

    @Test
    public void tappingARowBringsItsTaskForwardOrStartsItsIntent() throws Exception {
        launch();

        // Row 0 is Big, whose task 11 must become the most recent task.
        list.performItemClick(Ui.row(list, 0), 0, 0);
        assertEquals(11, activity.getSystemService(ActivityManager.class).getRecentTasks(10, 0).get(0).id);

        // Row 1 is Small, whose recent entry has no task, so its launch intent is started instead.
        list.performItemClick(Ui.row(list, 1), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.small", "com.example.small.Main"), started.getComponent());
    }

    @Test
    public void endingOneAppForceStopsItAndDropsItsRow() throws Exception {
        launch();

        Button end = Ui.row(list, 0).findViewById(R.id.kill_button);
        // pressing the End button of an app that has turned busy paints it red
        ((RunningAppsPackageInfoAdapter) list.getAdapter()).getItem(0).setCpuUsage(50);
        // A down event puts the button in its pressed state. With the item's CPU usage set to 50
        // first, the text turns red, 0xFFFF0000.
        end.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(0xFFFF0000, end.getCurrentTextColor());
        end.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("End", shadowOf(dialog).getTitle());
        // Confirming runs the stop, and Ui.idle lets the main-thread follow-up drop the row and
        // update the count.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();

        // Checked with USER_ALL, so the stop must apply across users.
        assertTrue(Device.activityManager().isPackageForceStoppedAsUser("com.example.big", UserHandle.USER_ALL));
        assertEquals(Arrays.asList("Small", "Music"), Ui.names(list));
        assertEquals("Active applications: 2", Ui.text(activity.getWindow().getDecorView(), R.id.active_application));
    }

    @Test
    public void endAllForceStopsEveryAppFromTheButtonOrTheLandscapeMenu() throws Exception {
        launch();

        activity.findViewById(R.id.kill_all_apps).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("End all", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();

        for (String pkg : new String[] {"com.example.big", "com.example.small", "com.android.music"}) {
            assertTrue(Device.activityManager().isPackageForceStoppedAsUser(pkg, UserHandle.USER_ALL));
        }
        // Every row goes, including Small, whose process is the busy one.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("Active applications: 0", Ui.text(activity.getWindow().getDecorView(), R.id.active_application));
        assertEquals("All active applications ended", ShadowToast.getTextOfLatestToast());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The landscape change hides the button panel, so ending all moves to the menu item
        // checked next in the captured menu.
        controller.configurationChange(landscape);
        assertEquals(View.GONE, activity.findViewById(R.id.kill_all_apps_panel).getVisibility());
        assertTrue(menu.findItem(R.id.menu_end_all).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_end_all);
        assertEquals("End all", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void menuOpensTheUnusedAppsScreen() throws Exception {
        launch();

        // The item is present because setUp enabled the feature; FeatureOffTest shows its absence
        // without it.
        assertNotNull(menu.findItem(R.id.menu_view_unused_applications));
        shadowOf(activity).clickMenuItem(R.id.menu_view_unused_applications);
        assertEquals(UnusedAppsListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
