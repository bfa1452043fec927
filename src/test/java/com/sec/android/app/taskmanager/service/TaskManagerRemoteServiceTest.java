/*
 * Creates TaskManagerRemoteService in Robolectric and drives it through raw binder transactions by
 * code. Two installed apps are set up: Busy, backed by a busy process, and Calm, by a sleeping
 * one. The tests check that the list count changes only after an update plus a main-looper run,
 * and that sustained CPU load raises a level2 warning naming Busy that clears once the process
 * dies. They also cover the private level thresholds and message wording, force-stopping one app
 * or all of them with the broadcasts that follow, and the periodic broadcasts switched by
 * onStartCommand.
 */
package com.sec.android.app.taskmanager.service;

import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.UserHandle;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import standin.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerRemoteServiceTest {
    private Process busy;
    private Process calm;
    private ServiceController<TaskManagerRemoteService> controller;
    private IBinder binder;

    @Before
    public void setUp() throws Exception {
        busy = Device.busyProcess();
        calm = new ProcessBuilder("sleep", "60").start();
        Device.install("com.example.busy", "Busy", 1, 0);
        Device.install("com.example.calm", "Calm", 1, 0);
        // Each app gets a live pid so that CPU sampling has a process to read.
        Device.process("com.example.busy", busy.pid());
        Device.process("com.example.calm", calm.pid());
        Device.task("com.example.busy", 1);
        Device.task("com.example.calm", 2);
        controller = Robolectric.buildService(TaskManagerRemoteService.class).create();
        binder = controller.get().onBind(new Intent());
    }

    @After
    public void tearDown() {
        busy.destroy();
        calm.destroy();
    }

    /** A call through the binder, as another app makes it. */
    private Parcel call(int code, String... args) throws Exception {
        // The interface token goes first, as an AIDL stub checks it before reading arguments; the
        // reply is rewound and readException rethrows any error the service wrote, so a failing
        // call fails the test.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.sec.android.app.taskmanager.service.ITaskManagerService");
        for (String arg : args) {
            data.writeString(arg);
        }
        assertTrue(binder.transact(code, data, reply, 0));
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<Intent> broadcasts(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private void startCommand(boolean startBroadcastResponse) {
        // Flags 0 and start id 1, with the extra that switches the periodic broadcasts on or off.
        controller.withIntent(new Intent().putExtra("startBroadcastResponse", startBroadcastResponse)).startCommand(0, 1);
    }

    @Test
    public void updateRebuildsTheListThatTheCountReads() throws Exception {
        // The count is 0 before any update, and it stays 0 right after code 2 until the main
        // looper runs the posted work; code 3 returns 0 throughout.
        assertEquals(0, call(1).readInt());

        call(2);
        assertEquals(0, call(3).readInt());
        idleFor(100);

        assertEquals(2, call(1).readInt());
        assertEquals(0, call(3).readInt());
    }

    @Test
    public void busyAppRaisesTheCpuWarningNamingIt() throws Exception {
        // Codes 4 and 5 are called a second apart; 6, 7 and 8 then return the warning flag, level
        // and message.
        call(4);
        Thread.sleep(1000);
        call(5);

        assertEquals(1, call(6).readInt());
        assertEquals("level2", call(7).readString());
        assertEquals("High CPU usage(Busy) is draining the battery", call(8).readString());

        busy.destroy();
        busy.waitFor();
        Thread.sleep(500);
        // Two further code 5 calls after the process has exited must give flag 0 and empty level
        // and message.
        call(5);
        call(5);
        assertEquals(0, call(6).readInt());
        assertEquals("", call(7).readString());
        assertEquals("", call(8).readString());
    }

    @Test
    public void warningLevelsAndMessage() throws Exception {
        TaskManagerRemoteService service = controller.get();
        Method level = TaskManagerRemoteService.class.getDeclaredMethod("getWarningLevel", float.class);
        level.setAccessible(true);
        // Thresholds traced: 5 gives no level, 5.5 and 10 give level1, 10.5 gives level2.
        assertEquals("", level.invoke(service, 5f));
        assertEquals("level1", level.invoke(service, 5.5f));
        assertEquals("level1", level.invoke(service, 10f));
        assertEquals("level2", level.invoke(service, 10.5f));
        Method message = TaskManagerRemoteService.class.getDeclaredMethod("getWarningMsg", String.class, int.class);
        message.setAccessible(true);
        // A count of 1 names the app alone; a count of 2 adds and more.
        assertEquals("High CPU usage(Busy) is draining the battery", message.invoke(service, "Busy", 1));
        assertEquals("High CPU usage(Busy and more) is draining the battery", message.invoke(service, "Busy", 2));
    }

    @Test
    public void killingForceStopsThenBroadcastsTheEndAndTheCount() throws Exception {
        startCommand(true);

        // Code 10 force-stops the named package; after the looper runs, the latest RUNNING_COUNT
        // carrying packageName lists only Busy, with a count of 1.
        call(10, "com.example.calm");
        assertTrue(Device.activityManager().isPackageForceStoppedAsUser("com.example.calm", UserHandle.USER_ALL));
        idleFor(500);
        // reduce keeps the last matching broadcast, so counts sent before the kill are passed
        // over.
        Intent count = broadcasts("com.sec.android.app.controlpanel.service.RUNNING_COUNT").stream()
                .filter(i -> i.hasExtra("packageName")).reduce((a, b) -> b).get();
        assertEquals(1, count.getIntExtra("runningAppsCount", -1));
        assertArrayEquals(new String[] {"com.example.busy"}, count.getStringArrayExtra("packageName"));

        // Code 9 takes no argument and stops the remaining app; then exactly one
        // ENDALL_PROCESS_REFRESH is sent, and a count of 0.
        call(9);
        assertTrue(Device.activityManager().isPackageForceStoppedAsUser("com.example.busy", UserHandle.USER_ALL));
        idleFor(500);
        assertEquals(1, broadcasts("com.sec.android.app.controlpanel.service.ENDALL_PROCESS_REFRESH").size());
        count = broadcasts("com.sec.android.app.controlpanel.service.RUNNING_COUNT").stream()
                .filter(i -> i.hasExtra("packageName")).reduce((a, b) -> b).get();
        assertEquals(0, count.getIntExtra("runningAppsCount", -1));
    }

    @Test
    public void startCommandBroadcastsEveryFiveSecondsUntilTurnedOff() throws Exception {
        startCommand(true);
        // One second in, the first CPU_USAGE_WARN carries all three extras and the first
        // RUNNING_COUNT reports both apps.
        idleFor(1000);
        Intent warning = broadcasts("com.sec.android.app.controlpanel.service.CPU_USAGE_WARN").get(0);
        assertTrue(warning.hasExtra("cpu_warning") && warning.hasExtra("cpu_warning_level") && warning.hasExtra("cpu_warning_msg"));
        assertEquals(2, broadcasts("com.sec.android.app.controlpanel.service.RUNNING_COUNT").get(0).getIntExtra("runningAppsCount", -1));

        idleFor(5000);
        // Five more seconds add exactly one RUNNING_COUNT, two in all.
        assertEquals(2, broadcasts("com.sec.android.app.controlpanel.service.RUNNING_COUNT").size());

        startCommand(false);
        idleFor(5000);
        // The count is read once the pending period has passed after the off command, and it must
        // not grow over the next 20 seconds.
        int sent = broadcasts("com.sec.android.app.controlpanel.service.RUNNING_COUNT").size();
        idleFor(20000);
        assertEquals(sent, broadcasts("com.sec.android.app.controlpanel.service.RUNNING_COUNT").size());
    }
}
