/*
 * Sends BCS_REQUEST intents straight to the receiver's onReceive and reads back the broadcasts
 * recorded by the Robolectric application. With two installed apps, each given a process and a
 * task, the lowercase nr query is answered by one BCS_RESPONSE whose response extra is 2. Unknown,
 * empty or non-CTASK commands broadcast nothing.
 */
package com.sec.android.app.taskmanager.att;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTestBroadcastReceiverATTTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns every broadcast recorded so far in the test, not only those caused by this call.
     */
    private List<Intent> request(String command) {
        new TaskManagerTestBroadcastReceiverATT().onReceive(context,
                new Intent("com.samsung.intent.action.BCS_REQUEST").putExtra("command", command));
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void runningCountCommandAnswersWithTheCount() {
        // Both apps are tied to this JVM's own pid, so each one has a live process.
        long pid = ProcessHandle.current().pid();
        Device.install("com.example.one", "One", 1, 0);
        Device.install("com.example.two", "Two", 1, 0);
        Device.process("com.example.one", pid);
        Device.process("com.example.two", pid);
        Device.task("com.example.one", 1);
        Device.task("com.example.two", 2);

        List<Intent> sent = request("at+ctask=nr");

        assertEquals(1, sent.size());
        assertEquals("android.intent.action.BCS_RESPONSE", sent.get(0).getAction());
        assertEquals("2", sent.get(0).getStringExtra("response"));
    }

    @Test
    public void otherCommandsGetNoAnswer() {
        assertTrue(request("AT+CTASK=XX").isEmpty());
        assertTrue(request("AT+CTASK=").isEmpty());
        assertTrue(request("AT+OTHER=NR").isEmpty());
    }
}
