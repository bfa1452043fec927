/*
 * Starts the app on the stand-in device, the way Android starts its launcher activity, and prints
 * what the running apps screen shows. Robolectric is the host; it is started through its JUnit
 * runner, so main() runs this class as the host's one launch. Not a test: it checks nothing.
 */
package standin;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.app.taskmanager.R;
import com.sec.android.app.taskmanager.activity.TaskManagerActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        boolean ok = JUnitCore.runClasses(Start.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Device.enableFeature("CscFeature_JobManager_EnableUnusedAppsControl");
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        Process busy = Device.busyProcess();
        try {
            Device.install("com.example.notes", "Notes", 1, now - 90 * day);
            Device.install("com.example.player", "Player", 1, now - 10 * day);
            Device.process("com.example.notes", ProcessHandle.current().pid());
            Device.process("com.example.player", busy.pid());
            Device.task("com.example.notes", 11);
            Device.recent("com.example.notes", 11);
            Device.task("com.example.player", 12);

            ActivityController<TaskManagerActivity> controller = Robolectric.buildActivity(TaskManagerActivity.class).setup();
            TaskManagerActivity activity = controller.get();
            // Unlike on a device, where the main looper runs queued work by itself, Robolectric's
            // paused main looper runs it only when idle() is called. Sleeping 100 ms before each
            // of the 70 idles gives work posted from other threads about 7 seconds to reach the
            // screen before it is printed.
            for (int i = 0; i < 70; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            print(activity);
            controller.pause().stop().destroy();
        } finally {
            busy.destroy();
        }
    }

    private static void print(TaskManagerActivity activity) {
        System.out.println(((TextView) activity.findViewById(R.id.active_application)).getText());
        System.out.println("Memory: " + ((TextView) activity.findViewById(R.id.memory_available_text)).getText());
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.app_name)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.app_detail)).getText()
                    + " | [" + ((Button) row.findViewById(R.id.kill_button)).getText() + "]");
        }
        Button endAll = activity.findViewById(R.id.kill_all_apps);
        System.out.println("[" + endAll.getText() + "]" + (endAll.isEnabled() ? "" : " (disabled)"));
    }
}
