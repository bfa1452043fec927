/*
 * Stand-in for the device's activity manager (a Robolectric shadow of ActivityManager). Memory
 * figures come from this machine: each pid's PSS from /proc/<pid>/smaps_rollup and the totals from
 * /proc/meminfo. A force stop ends the package's processes, tasks and services, and moving a task
 * to the front puts it first among the running and recent tasks.
 */
package standin;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

@Implements(ActivityManager.class)
public class DeviceActivityManager extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].otherPss = (int) kb(lines("/proc/" + pids[i] + "/smaps_rollup"), "Pss:");
        }
        return infos;
    }

    @Implementation(minSdk = 34, methodName = "getMemoryInfo")
    @Override
    protected void getMemoryInfoU(ActivityManager.MemoryInfo outInfo) {
        List<String> meminfo = lines("/proc/meminfo");
        outInfo.totalMem = kb(meminfo, "MemTotal:") * 1024;
        outInfo.availMem = kb(meminfo, "MemAvailable:") * 1024;
    }

    @Implementation
    @Override
    protected void forceStopPackageAsUser(String packageName, int userId) {
        super.forceStopPackageAsUser(packageName, userId);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>(getRunningAppProcesses());
        processes.removeIf(p -> Arrays.asList(p.pkgList).contains(packageName));
        setProcesses(processes);
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>(getRunningTasks(Integer.MAX_VALUE));
        tasks.removeIf(t -> packageName.equals(t.baseActivity.getPackageName()));
        setTasks(tasks);
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>(getRunningServices(Integer.MAX_VALUE));
        services.removeIf(s -> packageName.equals(s.service.getPackageName()));
        setServices(services);
    }

    @Implementation
    protected void moveTaskToFront(int taskId, int flags) {
        setTasks(toFront(getRunningTasks(Integer.MAX_VALUE), taskId, t -> t.id));
        setRecentTasks(toFront(getRecentTasks(Integer.MAX_VALUE, 0), taskId, t -> t.id));
    }

    private static <T> List<T> toFront(List<T> tasks, int taskId, ToIntFunction<T> id) {
        List<T> ordered = new ArrayList<>(tasks);
        for (T task : tasks) {
            if (id.applyAsInt(task) == taskId) {
                ordered.remove(task);
                ordered.add(0, task);
            }
        }
        return ordered;
    }

    // The file's lines, or none where it is missing (no such process).
    private static List<String> lines(String path) {
        try {
            return Files.readAllLines(Paths.get(path));
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    // The kB figure after the label, or 0 where the line is missing.
    private static long kb(List<String> lines, String label) {
        for (String line : lines) {
            if (line.startsWith(label)) {
                return Long.parseLong(line.substring(label.length()).trim().split("\\s+")[0]);
            }
        }
        return 0;
    }
}
