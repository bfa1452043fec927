/*
 * Stand-in for the device that hosts the app under Robolectric: installed packages, their running
 * processes, tasks and services as the activity manager reports them, the CSC feature file and
 * the usage-log provider.
 */
package standin;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemProperties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class Device {

    private Device() {
    }

    private static ActivityManager am() {
        return RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
    }

    public static DeviceActivityManager activityManager() {
        return Shadow.extract(am());
    }

    /** A user-installed package with a launcher activity, pkg + ".Main". */
    public static void install(String pkg, String label, int versionCode, long lastUpdateTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.lastUpdateTime = lastUpdateTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[] {activity};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Makes the package's launcher activity a home screen. */
    public static void home(String pkg) {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = pkg;
        home.activityInfo.name = pkg + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    public static void process(String pkg, long pid) {
        List<ActivityManager.RunningAppProcessInfo> processes =
                new ArrayList<>(am().getRunningAppProcesses());
        processes.add(new ActivityManager.RunningAppProcessInfo(pkg, (int) pid, new String[] {pkg}));
        activityManager().setProcesses(processes);
    }

    /** A running task on the package's launcher activity. */
    public static void task(String pkg, int id) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = id;
        task.baseActivity = main;
        task.topActivity = main;
        task.numRunning = 1;
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>(am().getRunningTasks(Integer.MAX_VALUE));
        tasks.add(task);
        activityManager().setTasks(tasks);
    }

    /** A recent task that launches the package's launcher activity; id -1 when it is not running. */
    public static void recent(String pkg, int id) {
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.id = id;
        info.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(pkg, pkg + ".Main"));
        List<ActivityManager.RecentTaskInfo> recents = new ArrayList<>(am().getRecentTasks(Integer.MAX_VALUE, 0));
        recents.add(info);
        activityManager().setRecentTasks(recents);
    }

    public static void service(String pkg, long pid) {
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(pkg, pkg + ".Service");
        service.pid = (int) pid;
        service.started = true;
        List<ActivityManager.RunningServiceInfo> services =
                new ArrayList<>(am().getRunningServices(Integer.MAX_VALUE));
        services.add(service);
        activityManager().setServices(services);
    }

    /** A process of this machine that keeps one core busy for a minute at most. */
    public static Process busyProcess() throws IOException {
        return new ProcessBuilder("bash", "-c", "while [ $SECONDS -lt 60 ]; do :; done").start();
    }

    /** Writes a feature file that turns the tag on and points csc.feature.file at it. */
    public static void enableFeature(String tag) throws IOException {
        File file = File.createTempFile("feature", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), ("<FeatureSet><" + tag + ">TRUE</" + tag + "></FeatureSet>").getBytes());
        SystemProperties.set("csc.feature.file", file.getPath());
    }

    /** Registers the usage-log provider under both of its authorities. */
    public static void usageLog() {
        Robolectric.buildContentProvider(UsageLogProvider.class).create(UsageLogProvider.AUTHORITIES);
    }

    /** Logs a use of the package at the time, as the device does. */
    public static void used(String pkg, long time) {
        ContentValues values = new ContentValues();
        values.put("package_name", pkg);
        values.put("time", time);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://com.samsung.android.providers.context/app_usage"), values);
    }
}
