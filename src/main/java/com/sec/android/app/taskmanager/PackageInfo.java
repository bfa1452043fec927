/*
 * Finds which packages are running and what they cost for a task-manager list, and stops packages
 * on request. A handler message triggers getRunningAppPackageList, which merges running processes,
 * tasks and started services by package. It then drops home launchers, service-only, hidden and
 * zero-memory packages, and stores the list plus a pid-to-item map that getRunningApplicationList
 * and getRunningPids read back. Items come from PackageInfoItemFactory, and flags, pids, intents
 * and memory are written onto them here. init needs a non-null Context before any other call,
 * because the package and activity managers come from it.
 */
package com.sec.android.app.taskmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PackageInfo {
    private static PackageInfo instance = new PackageInfo();
    private Context mContext;
    private PackageManager mPm;
    private ActivityManager mAm;
    private static boolean DEBUG = false;
    /**
     * Packages from the previous process scan; getRunningAppProcesses logs only packages missing
     * from it, so each scan logs just newcomers, and the first scan, with this null, logs every
     * entry.
     */
    private Set<PackageInfoItem> mDbgRunningAppProcInfos;
    private String mDeviceType;

    /**
     * True only while the handler is building the list; read by
     * isUpdateRunningApplicationListOnProgress.
     */
    private boolean m_bUpdateRunningApplicationInfoOnProgress = false;
    /**
     * Last list built by the handler; null until the first update message has been handled.
     */
    List<PackageInfoItem> mRunningAppList = null;

    public static PackageInfo getInstance() {
        return instance;
    }

    /**
     * Maps each pid of every listed package to its item; rebuilt under its own lock at the end of
     * each scan and read by getRunningPids.
     */
    SparseArray<PackageInfoItem> mRunningAppPidMap = new SparseArray<PackageInfoItem>();

    /**
     * Only the first call with a non-null context takes effect. On light-theme builds the context
     * is wrapped in the light device-default theme, and both managers are taken from the wrapped
     * context. DEBUG can be switched on here but never off.
     */
    public PackageInfo init(Context context) {

        if (mContext == null && context != null) {
            mContext = context;
            if (isLightTheme()) {
                mContext = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light);
            } else {
                mContext = context;
            }
            mPm = mContext.getPackageManager();
            mAm = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            DEBUG = DEBUG || Utils.isDebug(mContext);
        }
        return this;
    }

    /**
     * Reads ro.build.characteristics once and caches it; while the cached value is empty the
     * property is read again on each call. True when the value contains lightTheme.
     */
    public boolean isLightTheme() {
        if (mDeviceType != null && mDeviceType.length() > 0) {
            return mDeviceType.contains("lightTheme");
        } else {
            mDeviceType = SystemProperties.get("ro.build.characteristics");
            return (mDeviceType != null && mDeviceType.contains("lightTheme"));
        }
    }

    /**
     * Keeps installed packages that are neither system apps nor updates of system apps, logging
     * each one kept; null items from the factory are skipped.
     */
    public List<PackageInfoItem> getInstallAppPackageList() {
        Log.i("TaskManager:PackageInfo","getInstallAppPackageList()");
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();
        List<PackageInfoItem> installedPackageInfoItems = getInstalledAppList();
        for (PackageInfoItem item : installedPackageInfoItems) {
            if (item != null && item.isSystemApp() == false && item.isSystemAppUpdate() == false) {
                Log.i("TaskManager:PackageInfo", "getInstallAppPackageList : " + item.getPackageName() + "_"
                        + item.getAppName());
                retList.add(item);
            }
        }
       
        return retList;
    }

    public boolean isUpdateRunningApplicationListOnProgress() {
        Log.i("TaskManager:PackageInfo",
                "isUpdateRunningApplicationListOnProgress() = " + m_bUpdateRunningApplicationInfoOnProgress);
        return m_bUpdateRunningApplicationInfoOnProgress;
    }

    public void setRunningApplicationList(List<PackageInfoItem> runningPkgList) {
        Log.i("TaskManager:PackageInfo", "setRunningApplicationList()");
        mRunningAppList = runningPkgList;
    }

    public List<PackageInfoItem> getRunningApplicationList() {

        Log.i("TaskManager:PackageInfo", "getRunningApplicationList() = ");

        return mRunningAppList;

    }

    /**
     * Does not scan itself: it posts message 820630 to mUpdateHandle 100 ms later, so the scan
     * runs on the handler's thread and its result shows up later through
     * getRunningApplicationList.
     */
    public void updateRunningApplicationListInfo() {
        Log.i("TaskManager:PackageInfo", "updateRunningApplicationListInfo() m_bUpdateRunningApplicationInfoOnProgress = "
                + m_bUpdateRunningApplicationInfoOnProgress );

        mUpdateHandle.sendMessageDelayed(mUpdateHandle.obtainMessage(820630),
                 100);
        
    }

    /**
     * Built without a Looper argument, so it binds to the looper of the thread that initialises
     * this class and runs the singleton constructor; that thread must have a looper. Returning
     * false lets the Handler's own handleMessage run as well.
     */
    public Handler mUpdateHandle = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.i("speedTest", "mApplicationListUpdateHandler msg = " + msg.what);
            switch (msg.what) {
                default:
                    break;
                
                // update running app list
                case 820630: {
                    Log.i("speedTest", "ApplicationListUpdateThread UPDATE_RUNNING_APP_LIST start");
                    // The flag brackets the synchronous scan so callers can tell that a scan is
                    // under way.
                    m_bUpdateRunningApplicationInfoOnProgress = true;
                    setRunningApplicationList(getRunningAppPackageList());
                    m_bUpdateRunningApplicationInfoOnProgress = false;
                    Log.i("speedTest", "ApplicationListUpdateThread UPDATE_RUNNING_APP_LIST end");
                    break;
                }

               
                }

            return false;
        }
    });

    /**
     * This variant also refreshes recent-task intents through getRunningTasks.
     */
    public List<PackageInfoItem> getRunningAppPackageList() {
        return getRunningAppPackageList(false);
    }

    /**
     * A package counts as running only if one of its processes is alive. Tasks are checked before
     * services, and existCheck on the package name keeps the first match, so a package that is
     * both a task and a service enters once, as a task. bAppMode true skips the recent-task intent
     * refresh.
     */
    public List<PackageInfoItem> getRunningAppPackageList(boolean bAppMode) {
        if (DEBUG) {
            Log.i("TaskManager:PackageInfo","getRunningAppPackageList()");
        }
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();
        Set<String> existCheck = new HashSet<String>();

        List<PackageInfoItem> runningPackageInfoItems = new ArrayList<PackageInfoItem>();

        List<PackageInfoItem> runningProcess = getRunningAppProcesses();

        List<PackageInfoItem> launchers = getLaunchers();

        Iterator<PackageInfoItem> iterator;

        // Clears the task and service flags on every process item so the passes below set them
        // only from the current tasks and services.
        for (iterator = runningProcess.iterator(); iterator.hasNext();) {
            PackageInfoItem process = iterator.next();
            process.setTask(false);
            process.setService(false);
        }

        List<PackageInfoItem> runningTask = getRunningTasks(bAppMode);

        for (iterator = runningTask.iterator(); iterator.hasNext();) {
            PackageInfoItem task = iterator.next();
            if (existCheck.add(task.getPackageName())) {
                // contains uses PackageInfoItem equality; a task whose package has no live process
                // is dropped.
                if (runningProcess.contains(task)) {
                    task.setTask(true);
                    runningPackageInfoItems.add(task);
                } else {
                    if (DEBUG)
                        Log.d("TaskManager:PackageInfo", "[NO PID]Ignore task : " + task.getPackageName());
                }
            }
        }

        List<PackageInfoItem> runningService = getRunningServices();

        for (iterator = runningService.iterator(); iterator.hasNext();) {
            PackageInfoItem service = iterator.next();
            if (existCheck.add(service.getPackageName())) {
                if (runningProcess.contains(service)) {
                    service.setService(true);
                    runningPackageInfoItems.add(service);
                } else {
                    if (DEBUG)
                        Log.d("TaskManager:PackageInfo", "[NO PID]Ignore service : " + service.getPackageName());
                }
            }
        }

        // Launchers are removed after the merge, so a home app is left out even when it has a task
        // or service.
        for (iterator = launchers.iterator(); iterator.hasNext();) {
            PackageInfoItem launcher = iterator.next();
            runningPackageInfoItems.remove(launcher);
        }

        // The map is cleared and refilled under its lock, so getRunningPids never sees a
        // half-built map.
        synchronized (mRunningAppPidMap) {
            mRunningAppPidMap.clear();
            MemoryManager memInfo = MemoryManager.getInstance().init(mContext);

            SpecialPackageList specialPackage = SpecialPackageList.getInstance();

            for (iterator = runningPackageInfoItems.iterator(); iterator.hasNext();) {
                PackageInfoItem item = iterator.next();
                // A package running only as a service is skipped unless the special list marks it
                // must-be-shown; such a package still goes through the hidden and memory checks
                // below.
                if (specialPackage.isMustBeShownPkg(item.getPackageName()) == false && item.isTask() == false
                        && item.isService() == true) {
                    if (DEBUG) {
                        Log.i("TaskManager:PackageInfo", "RunningApp[Service] - pkg:" + item.getPackageName());
                    }
                    continue;
                }

                if (specialPackage.isHiddenPkg(item.getPackageName())) {
                    if (DEBUG) {
                        Log.i("TaskManager:PackageInfo", "RunningApp[Hidden Pkg] - pkg:" + item.getPackageName());
                    }
                    continue;
                }

                // Memory is measured only when the item holds 0; a package whose summed PSS is
                // still 0, for example one with no pids, is left out.
                if (item.getMemUsage() == 0) {
                    item.setMemUsage(memInfo.getPackageUsedMem(item));
                    if (item.getMemUsage() == 0) {
                        if (DEBUG) {
                            Log.i("TaskManager:PackageInfo", "RunningApp[Zero Mem] - pkg:" + item.getPackageName());
                        }

                        continue;
                    }
                }

                retList.add(item);
                // Each pid of a kept package maps to that item; if two kept packages share a pid,
                // the later one wins.
                int[] pids = item.getPids();
                if (pids != null) {
                    for (int p : pids) {
                        mRunningAppPidMap.put(p, item);
                    }
                }
            }
        }

        return retList;
    }

    /**
     * Copies the map's keys, which SparseArray keeps ascending, so the pids come back sorted; the
     * array is empty before any scan.
     */
    public int[] getRunningPids() {
        synchronized (mRunningAppPidMap) {
            int size = mRunningAppPidMap.size();
            int[] pids = new int[size];
            for (int i = 0; i < size; i++) {
                pids[i] = mRunningAppPidMap.keyAt(i);
            }
            return pids;
        }
    }

    /**
     * Uses GET_UNINSTALLED_PACKAGES, so packages removed with their data kept are listed too; each
     * becomes an item through the factory.
     */
    private List<PackageInfoItem> getInstalledAppList() {
        Log.i("TaskManager:PackageInfo","getInstalledAppList()");
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();
        List<ApplicationInfo> list = mPm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

        for (ApplicationInfo entry : list) {
            retList.add(PackageInfoItemFactory.getInstance(mContext).getPackageInfoItem(entry.packageName));
        }
      
        return retList;
    }

    /**
     * Looks at up to 1000 tasks and keeps those with a running activity. If the base and top
     * activities share a package it is added once; otherwise the top package is added, then the
     * base package. Duplicates across tasks stay here and are dropped by the caller's existCheck.
     */
    private List<PackageInfoItem> getRunningTasks(boolean bAppMode) {
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = mAm.getRunningTasks(1000);

        if (runningTaskInfo != null) {
            for (ActivityManager.RunningTaskInfo i : runningTaskInfo) {
                if (i.numRunning > 0) {
                    if (i.baseActivity.getPackageName().equals(i.topActivity.getPackageName())) {
                        PackageInfoItem pkgInfoItem = PackageInfoItemFactory.getInstance(mContext).getPackageInfoItem(
                                i.baseActivity.getPackageName());
                        retList.add(pkgInfoItem);
                    } else {
                        PackageInfoItem pkgInfoItem = PackageInfoItemFactory.getInstance(mContext).getPackageInfoItem(
                                i.topActivity.getPackageName());
                        retList.add(pkgInfoItem);
                        pkgInfoItem = PackageInfoItemFactory.getInstance(mContext).getPackageInfoItem(
                                i.baseActivity.getPackageName());
                        retList.add(pkgInfoItem);
                    }
                }
            }
        }
        if (!bAppMode) {
            setRecentTaskIntentInfo();
        }

        return retList;
    }

    /**
     * Gives the items of up to 100 recent tasks a launch intent, task id and position. The intent
     * copies the base intent, points at the original activity when one is recorded, gains NEW_TASK
     * and loses RESET_TASK_IF_NEEDED. order counts only tasks whose intent resolves: if the second
     * of three does not resolve, the first and third get 0 and 1.
     */
    public void setRecentTaskIntentInfo() {
        List<ActivityManager.RecentTaskInfo> recentTasks = mAm.getRecentTasks(100, 0);
        int order = 0;
        if (recentTasks != null) {
            for (ActivityManager.RecentTaskInfo info : recentTasks) {
                Intent intent = new Intent(info.baseIntent);
                int id = info.id;
                if (info.origActivity != null) {
                    intent.setComponent(info.origActivity);
                }
                intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) | Intent.FLAG_ACTIVITY_NEW_TASK);
                final ResolveInfo resolveInfo = mPm.resolveActivity(intent, 0);
                if (resolveInfo != null) {
                    PackageInfoItem pkgInfo = PackageInfoItemFactory.getInstance(mContext).getPackageInfoItem(
                            intent.getComponent().getPackageName());
                    pkgInfo.setIntent(intent);
                    pkgInfo.setRecentTaskId(id);
                    pkgInfo.setRecentTaskOrder(order++);
                }
            }
        }

    }

    /**
     * Lists the packages of up to 1000 running services, keeping those whose started flag is set,
     * and marks each item as a service.
     */
    private List<PackageInfoItem> getRunningServices() {
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();
        List<ActivityManager.RunningServiceInfo> serviceInfo = mAm.getRunningServices(1000);

        if (serviceInfo != null) {
            for (ActivityManager.RunningServiceInfo s : serviceInfo) {
                if (s.started) {
                    PackageInfoItem pkgInfoItem = PackageInfoItemFactory.getInstance(mContext).getPackageInfoItem(
                            s.service.getPackageName());
                    pkgInfoItem.setService(true);
                    retList.add(pkgInfoItem);
                }
            }
        }

        return retList;
    }

    /**
     * Returns one item per package per process, so a package spread over two processes appears
     * twice, and a process shared by several packages yields several items.
     */
    private List<PackageInfoItem> getRunningAppProcesses() {

        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();

        List<ActivityManager.RunningAppProcessInfo> runningAppProcInfos = mAm.getRunningAppProcesses();

        Set<PackageInfoItem> existCheck = new HashSet<PackageInfoItem>();

        if (runningAppProcInfos != null && runningAppProcInfos.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo procInfo : runningAppProcInfos) {
                for (int i = 0; i < procInfo.pkgList.length; i++) {
                    PackageInfoItem pkgInfoItem = PackageInfoItemFactory.getInstance(mContext).getPackageInfoItem(
                            procInfo.pkgList[i]);
                    // The first time a package is met in this scan its pids are cleared, dropping
                    // those from earlier scans; later processes of that package add to them, so a
                    // package in pids 100 and 200 ends with both.
                    if (existCheck.add(pkgInfoItem)) {
                        pkgInfoItem.clearPids();
                    }
                    pkgInfoItem.putPid(procInfo.pid);
                    retList.add(pkgInfoItem);
                    if (mDbgRunningAppProcInfos == null || mDbgRunningAppProcInfos.add(pkgInfoItem)) {
                        Log.i("TaskManager:PackageInfo", "getRunningAppProcesses() - proc:" + procInfo.processName + ", pkg:"
                                + procInfo.pkgList[i] + ", uid:" + procInfo.uid + ", pid:" + procInfo.pid);
                    }
                }
            }
        }

        // This scan's set becomes the baseline for the next scan's logging.
        mDbgRunningAppProcInfos = existCheck;

        return retList;

    }

    /**
     * Resolves every activity handling MAIN with the HOME category, meaning the installed home
     * screens, so the caller can drop them.
     */
    private List<PackageInfoItem> getLaunchers() {
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> apps = mContext.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo r : apps) {
            retList.add(PackageInfoItemFactory.getInstance(mContext).getPackageInfoItem(r.activityInfo.packageName));
        }
        return retList;

    }

    /**
     * Found by reflection on first use and reused. If a lookup fails the field stays null, the
     * lookup is retried on the next call, and that kind of stop is skipped.
     */
    private Method killMethod;
    private Method killMethod_force;

    public void killPackage(String pkgName, boolean bForce) {
        if (killMethod == null) {
            killMethod = getKillPackageMethod(false);
        }

        if (killMethod_force == null) {
            killMethod_force = getKillPackageMethod(true);
        }

        // The force path calls forceStopPackageAsUser for all users directly, so the reflected
        // forceStopPackage only has to be found for it to run; the normal path invokes the
        // reflected method with the package name.
        Method curMethod = bForce ? killMethod_force : killMethod;
        if (curMethod != null) {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            try {
                if (bForce) {
                    am.forceStopPackageAsUser(pkgName, UserHandle.USER_ALL);
                } else {
                    curMethod.invoke(am, pkgName);
                }
            } catch (IllegalArgumentException e) {
                // Failures are printed and swallowed, so the caller gets no signal that nothing
                // was stopped.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Below SDK 8 both variants resolve to restartPackage; from 8 on, force selects
     * forceStopPackage and normal selects killBackgroundProcesses. Returns null when the method
     * cannot be found or accessed.
     */
    private Method getKillPackageMethod(boolean bForce) {
        if (Build.VERSION.SDK_INT < 8) {
            try {
                return ActivityManager.class.getMethod("restartPackage", new Class[] { String.class });
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } else {
            try {
                return bForce ? ActivityManager.class.getMethod("forceStopPackage", new Class[] { String.class })
                        : ActivityManager.class.getMethod("killBackgroundProcesses", new Class[] { String.class });
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * True at the first item that reports it can be killed; false for a null or empty list.
     */
    public boolean isThereAppCanBeKilled(List<PackageInfoItem> list) {
        if (list != null) {
            for (PackageInfoItem p : list) {
                if (p.isCanKilled()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void loadIcon(PackageInfoItem item) {
        // Runs only while the item still holds the shared DefaultAppIcon, compared by reference,
        // so an icon that has been loaded is not loaded again.
        if (item.getAppIcon() == PackageInfoItem.DefaultAppIcon) {
            try {
                ApplicationInfo appInfo = mPm.getApplicationInfo(item.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);

                Drawable appIconDrawable = appInfo.loadIcon(mPm);

                if (appIconDrawable instanceof BitmapDrawable) {
                    Bitmap iconBitmap = ((BitmapDrawable) appIconDrawable).getBitmap();
                    if (iconBitmap != null) {
                        Resources res = mContext.getResources();
                        int appIconSize = res.getDimensionPixelSize(android.R.dimen.app_icon_size);
                        // Scales down only bitmaps whose area is over four times the square of the
                        // system icon size. With a 48 px size the limit is 9216 pixels: 192x192
                        // (36864) becomes 48x48, while 96x96 (exactly 9216) is kept.
                        if ((iconBitmap.getWidth() * iconBitmap.getHeight()) > (appIconSize * appIconSize * 4)) {
                            appIconDrawable = new BitmapDrawable(res, Bitmap.createScaledBitmap(iconBitmap, appIconSize,
                                    appIconSize, true));
                        }
                    }
                }

                item.setAppIcon(appIconDrawable);
            } catch (PackageManager.NameNotFoundException e) {
                Log.v("TaskManager:PackageInfo","loadLabel() NameNotFoundException", e);
            } catch (OutOfMemoryError e) {
                Log.v("TaskManager:PackageInfo","loadIcon() OutOfMemoryError : " + item.getPackageName());
            }
        }
    }

    public void loadLabel(PackageInfoItem item) {
        // Loads the label only while the item has no name; an unknown package leaves it null.
        if (item.getAppName() == null) {
            try {
                ApplicationInfo appInfo = mPm.getApplicationInfo(item.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
                item.setAppName(appInfo.loadLabel(mPm));
            } catch (PackageManager.NameNotFoundException e) {
                Log.v("TaskManager:PackageInfo","loadLabel() NameNotFoundException", e);
            }
        }
    }

    private Toast toast = null;

}
