/*
 * Runs a bound and started Android service that carries out the ITaskManagerService calls using
 * the PackageInfo and CpuMonitor singletons taken in onCreate. calcCPUUsage adds up the CPU use of
 * each running package and keeps the resulting warning flag, level and message in mCpuWarningInfo,
 * which the getter calls then return. A Handler runs loops that repost themselves and broadcast
 * CPU-warning, running-count and end-all intents. Sending the extra "startBroadcastResponse" to
 * onStartCommand turns these loops on or off, and onDestroy stops them. The list of running apps
 * is shared, and binder calls and handler cases both overwrite it.
 */
package com.sec.android.app.taskmanager.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.sec.android.app.taskmanager.PackageInfo;
import com.sec.android.app.taskmanager.PackageInfoItem;
import com.sec.android.app.taskmanager.R;
import com.sec.android.app.taskmanager.monitor.CpuMonitor;

import java.util.List;

public class TaskManagerRemoteService extends Service {
    private final static String TAG = "TaskManager:TaskManagerRemoteService";
    /**
     * Every repeating handler case checks this before it reschedules itself, so setting it false
     * ends each loop after the run in progress.
     */
    private boolean mEnableBroadcastService = false;
    
    // Msg id
    private static final int MONITOR_CPU_FREQ = 1;
    /**
     * These ids are also used with removeMessages, so each case drops extra queued copies of
     * itself before it reposts.
     */
    private static final int SEND_BROADCAST_ENDALL_PROCESS = 4;
    private static final int SEND_BROADCAST_RUNNING_APPS_COUNT= 3;
    private static final int SEND_BROADCAST_ACTIVE_APPS = 5;

    private CpuMonitor mCpuInfo;
    /**
     * Overwritten by getRunningApplicationCount, killAll and calcCPUUsage. The
     * SEND_BROADCAST_ACTIVE_APPS case reads its size as calcCPUUsage just left it.
     */
    private List<PackageInfoItem> mRunningAppList;
    private PackageInfo mPackageInfo;
    
    /**
     * Holds the last warning state that was worked out. The strings start empty so that the equals
     * checks in calcCPUUsage never see null.
     */
    private static class CpuWarningInfo {
        boolean mIsWarning;
        String mLevel = "";
        String mMessage = "";
    }
    private CpuWarningInfo mCpuWarningInfo = new CpuWarningInfo();
    /**
     * -1 means no count has been recorded yet, which makes the first SEND_BROADCAST_ACTIVE_APPS
     * run send a CPU warning broadcast even when nothing changed.
     */
    private int mRunningCount = -1;

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate()");
        super.onCreate();
        mCpuInfo = CpuMonitor.getInstance();
        mPackageInfo = PackageInfo.getInstance().init(getApplication());
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind()" + intent);
        // Every client that binds gets this same binder instance.
        return mTaskManagerBinder;
    }

    /**
     * These methods run on binder threads. Most of them catch any Exception and return a default
     * value, so a failure reaches the client as 0, false or no effect instead of a
     * RemoteException.
     */
    private final ITaskManagerService.Stub mTaskManagerBinder = new ITaskManagerService.Stub() {
        @Override
        public int getRunningApplicationCount() throws RemoteException {
            Log.v(TAG, "getRunningApplicationCount() start");
            // The count stays 0 when the list is null or the lookup throws.
            int count = 0;
            try {
                mRunningAppList = mPackageInfo.getRunningApplicationList();
                if (mRunningAppList != null) {
                    count = mRunningAppList.size();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.v(TAG, "getRunningApplicationCount() end " + count);
            return count;
        }

        @Override
        public void updateRunningApplicationListInfo() throws RemoteException {
            Log.v(TAG, "updateRunningApplicationListInfo()");
            try {
                mPackageInfo.updateRunningApplicationListInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean isUpdateRunningApplicationListOnProgress() throws RemoteException {
            boolean bRet = false;
            try {
                bRet = mPackageInfo.isUpdateRunningApplicationListOnProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.v(TAG, "isUpdateRunningApplicationListOnProgress() bRet = " + bRet);
            return bRet;
        }
        
        @Override
        public void initCPUUsage() throws RemoteException {
            Log.v(TAG, "initCPUUsage()");
            try {
                // Calls init and then an immediate update, the same order onStartCommand uses
                // before it schedules the first poll.
                mCpuInfo.init();
                mCpuInfo.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public void updateCPUUsage() throws RemoteException {
            Log.v(TAG, "updateCPUUsage()");
            try {
                mCpuInfo.update();
                // The changed flag is ignored here, and clients read the new state through the
                // three getters below.
                calcCPUUsage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean isCPUWarning() throws RemoteException {
            Log.v(TAG, "isCPUWarning() " + mCpuWarningInfo.mIsWarning);
            // Returns what calcCPUUsage last stored, which is false with empty level and message
            // before the first calculation.
            return mCpuWarningInfo.mIsWarning;
        }

        @Override
        public String getCPUWarningLevel() throws RemoteException {
            Log.v(TAG, "getCPUWarningLevel() " + mCpuWarningInfo.mLevel);
            return mCpuWarningInfo.mLevel;
        }

        @Override
        public String getCPUWarningMessage() throws RemoteException {
            Log.v(TAG, "getCPUWarningMessage() " + mCpuWarningInfo.mMessage);
            return mCpuWarningInfo.mMessage;
        }

        @Override
        public void killAll() throws RemoteException {
            Log.v(TAG, "killAll() ");
            // Uses getRunningAppPackageList, the same list the handler cases and calcCPUUsage use,
            // not the one getRunningApplicationCount reads.
            mRunningAppList = mPackageInfo.getRunningAppPackageList();
            if (mRunningAppList != null) {
                for (PackageInfoItem item : mRunningAppList) {
                    Log.i(TAG,"kill " + item.getPackageName());
                    mPackageInfo.killPackage(item.getPackageName(), true);
                }
                // Removing before sending keeps a single pending copy. The end-all case then
                // checks every 5 s until the list is empty, and a fresh running count is broadcast
                // 500 ms later.
                mHandler.removeMessages(SEND_BROADCAST_ENDALL_PROCESS);
                mHandler.sendEmptyMessage(SEND_BROADCAST_ENDALL_PROCESS);
                mHandler.removeMessages(SEND_BROADCAST_RUNNING_APPS_COUNT);
                mHandler.sendEmptyMessageDelayed(SEND_BROADCAST_RUNNING_APPS_COUNT, 500);              
            }
        }

        @Override
        public void killPackage(String packageName) throws RemoteException {
            Log.v(TAG, "killPackage() : " + packageName);
            // A null name is ignored, and no count broadcast is scheduled.
            if (packageName != null) {
                mPackageInfo.killPackage(packageName, true);
                mHandler.removeMessages(SEND_BROADCAST_RUNNING_APPS_COUNT);
                mHandler.sendEmptyMessageDelayed(SEND_BROADCAST_RUNNING_APPS_COUNT, 500);
            }
        }
    };
    
    /**
     * No Looper is passed, so the handler uses the looper of the thread that builds the service.
     */
    protected Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MONITOR_CPU_FREQ:
                    // Removing the pending copy first keeps a single MONITOR_CPU_FREQ loop alive.
                    mHandler.removeMessages(MONITOR_CPU_FREQ);
                    mCpuInfo.update();
                    boolean bChanged = calcCPUUsage();
                    // The warning intent goes out only when calcCPUUsage reports that the flag,
                    // level or message changed.
                    if(bChanged) {
                        Intent warningsIntent = new Intent("com.sec.android.app.controlpanel.service.CPU_USAGE_WARN");
                        warningsIntent.putExtra("cpu_warning", mCpuWarningInfo.mIsWarning);
                        warningsIntent.putExtra("cpu_warning_level", mCpuWarningInfo.mLevel);
                        warningsIntent.putExtra("cpu_warning_msg", mCpuWarningInfo.mMessage);
                        Log.v(TAG, "Sending cpu warning message broadcast: " + warningsIntent);
                        sendBroadcast(warningsIntent);
                    }
                    if (mEnableBroadcastService) {
                    	mHandler.sendEmptyMessageDelayed(MONITOR_CPU_FREQ, 5000L);
                    }
                    break;
                    
                case SEND_BROADCAST_RUNNING_APPS_COUNT:
                    Log.v(TAG, "case SEND_BROADCAST_RUNNING_APPS_COUNT");
                    mHandler.removeMessages(SEND_BROADCAST_RUNNING_APPS_COUNT);
                    try {
                        List<PackageInfoItem> concatRunningList = mPackageInfo.getRunningAppPackageList();
                        // A null list makes size() throw NullPointerException, which the
                        // RuntimeException catch below logs.
                        int running_count = concatRunningList.size();
                        Log.v(TAG,"old_running_count : " + mRunningCount + " , running_count : " + running_count);
                        if (mEnableBroadcastService) {
                        	// The parallel arrays share one index per app. For example, with 3
                        	// running apps, index 2 of every array describes the third app.
                        	int[] running_id = new int[running_count];
                            String[] package_name = new String[running_count];
                            String[] app_name = new String[running_count];
                            String[] class_name = new String[running_count];
                            for (int i = 0; i < running_count; i++) {
                                running_id[i] = concatRunningList.get(i).getRecentTaskId();
                                Log.v(TAG, "running_id=" + running_id[i]);
                                package_name[i] = concatRunningList.get(i).getPackageName();
                                app_name[i] = (String) concatRunningList.get(i).getAppName();
                                Intent intent = concatRunningList.get(i).getIntent();
                                if (intent != null) {
                                    // The class name comes from the item's intent component, and
                                    // the entry is null when the item has no intent.
                                    class_name[i] = intent.getComponent().getClassName();
                                } else {
                                    class_name[i] = null;
                                }
                            }
                            //Send Broadcast
                            Intent intent_ = new Intent("com.sec.android.app.controlpanel.service.RUNNING_COUNT");
                            intent_.putExtra("runningAppsCount", running_count);
                            intent_.putExtra("runningId", running_id);
                            intent_.putExtra("packageName", package_name);
                            intent_.putExtra("appName", app_name);
                            intent_.putExtra("className", class_name);
                            Log.v(TAG,"Sending new running_count : " + running_count);
                            sendBroadcast(intent_);
                        }
                        // The count is recorded even while broadcasting is off.
                        mRunningCount = running_count;
                    } catch (RuntimeException ex){
                        Log.e(TAG,"getRunningAppPackageList() error : " + ex);
                    } finally {
                        if (mEnableBroadcastService) {
                        	mHandler.sendEmptyMessageDelayed(SEND_BROADCAST_RUNNING_APPS_COUNT, 10000L);
                        }
                    }
                    break;
                    
                case SEND_BROADCAST_ENDALL_PROCESS:
                    mHandler.removeMessages(SEND_BROADCAST_ENDALL_PROCESS);
                    List<PackageInfoItem> concatRunningList = mPackageInfo.getRunningAppPackageList();
                    int running_count = concatRunningList.size();
                    // The refresh broadcast goes out only once no running apps remain. Until then
                    // the case rechecks every 5 s, and it does not check mEnableBroadcastService.
                    if (running_count == 0) {
                        Intent intent_ = new Intent();
                        intent_.setAction("com.sec.android.app.controlpanel.service.ENDALL_PROCESS_REFRESH");
                        sendBroadcast(intent_);
                    } else {
                        mHandler.sendEmptyMessageDelayed(SEND_BROADCAST_ENDALL_PROCESS, 5000L);
                    }

                    break;
                case SEND_BROADCAST_ACTIVE_APPS:
                    Log.v(TAG, "case SEND_BROADCAST_ACTIVE_APPS");
                    mHandler.removeMessages(SEND_BROADCAST_ACTIVE_APPS);
                    mCpuInfo.update();
                    // The second condition forces a warning broadcast on the first run while no
                    // count has been recorded.
                    if (calcCPUUsage() || (mRunningCount == -1)) {
                        Intent warningsIntent = new Intent("com.sec.android.app.controlpanel.service.CPU_USAGE_WARN");
                        warningsIntent.putExtra("cpu_warning", mCpuWarningInfo.mIsWarning);
                        warningsIntent.putExtra("cpu_warning_level", mCpuWarningInfo.mLevel);
                        warningsIntent.putExtra("cpu_warning_msg", mCpuWarningInfo.mMessage);
                        Log.v(TAG, "Sending cpu warning message broadcast: " + warningsIntent);
                        sendBroadcast(warningsIntent);
                    }
                    
                    // calcCPUUsage above has just refreshed mRunningAppList, and this intent
                    // carries only the count, with no per-app arrays.
                    int count = mRunningAppList.size();
                    Log.v(TAG,"PrevCount : " + mRunningCount + " , RunningCount : " + count);
                    Intent intent_ = new Intent("com.sec.android.app.controlpanel.service.RUNNING_COUNT");
                    intent_.putExtra("runningAppsCount", count);
                    Log.v(TAG,"Sending new running_count : " + count);
                    sendBroadcast(intent_);
                    mRunningCount = count;
                    if (mEnableBroadcastService) {
                    	mHandler.sendEmptyMessageDelayed(SEND_BROADCAST_ACTIVE_APPS, 5000L);
                    }
                    break;
            }
            // Returning false lets Handler fall through to its own handleMessage.
            return false;
        }
    });
    
    // Binder threads and the main thread's handler both run this, so it is synchronized.
    private synchronized boolean calcCPUUsage() {
        // The loop sums the usage of each package, keeps the highest one and counts the packages
        // above zero. With usages 4, 3 and 0, the total is 7, the top package is the one at 4 and
        // the count is 2. A total above 5 gives level1 and a message with that app's label plus
        // the "more" text, because 2 > 1.
        float total_cpu_usage = 0, top_cpu_usage = 0;
        String top_cpu_packageName = "";

        boolean bChanged = false;
        boolean bWarning = false;
        String cpu_warning_msg = "";
        String cpu_warning_level = "";
        int accum_running_count = 0;
        String topRunningName = "";

        mRunningAppList = mPackageInfo.getRunningAppPackageList();

        if (mRunningAppList != null) {
            for (PackageInfoItem item : mRunningAppList) {
                float cpuUsage = mCpuInfo.getPackageCpuUsage(item);
                Log.v(TAG, "calcCPUUsage() packageName:" + item.getPackageName() + " usage:" + cpuUsage);

                total_cpu_usage += cpuUsage;

                // The strict > keeps the earlier package on ties, and when every usage is 0 the
                // top name stays empty.
                if (cpuUsage > top_cpu_usage) {
                    top_cpu_usage = cpuUsage;
                    top_cpu_packageName = item.getPackageName();
                }
                if (cpuUsage > 0) {
                    accum_running_count++;
                }
            }
        }

        // The label is looked up only when some package used CPU. If the lookup fails,
        // topRunningName stays "" and the message shows "()".
        if (accum_running_count > 0) {
            PackageManager pm = getApplication().getPackageManager();
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(top_cpu_packageName,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
                topRunningName = appInfo.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                Log.v(TAG, "calcCPUUsage() NameNotFoundException", e);
            }
        }

        // The threshold equals the lower bound of level1, so a warning always has a nonempty
        // level.
        if (total_cpu_usage > 5) {
            bWarning = true;
            cpu_warning_level = getWarningLevel(total_cpu_usage);
            cpu_warning_msg = getWarningMsg(topRunningName, accum_running_count);
        }

        // A difference in any one of the three fields counts as a change.
        if ((mCpuWarningInfo.mIsWarning != bWarning) ||
                !mCpuWarningInfo.mLevel.equals(cpu_warning_level) ||
                !mCpuWarningInfo.mMessage.equals(cpu_warning_msg)) {
            bChanged = true;
        }

        if (bChanged) {
            mCpuWarningInfo.mIsWarning = bWarning;
            mCpuWarningInfo.mLevel = cpu_warning_level;
            mCpuWarningInfo.mMessage = cpu_warning_msg;

            Log.v(TAG, "calcCPUUsage() cpu_warning:" + mCpuWarningInfo.mIsWarning);
            Log.v(TAG, "calcCPUUsage() cpu_warning_level:" + mCpuWarningInfo.mLevel);
            Log.v(TAG, "calcCPUUsage() mCpuWarningInfo.mMessage:" + mCpuWarningInfo.mMessage);
            Log.v(TAG, "calcCPUUsage() top_cpu_usage:" + top_cpu_usage);
            Log.v(TAG, "calcCPUUsage() total_cpu_usage:" + total_cpu_usage);
        }
        return bChanged;
    }

    /**
     * For example, 7.5 gives level1, exactly 10 gives level1 and 12 gives level2.
     */
    private String getWarningLevel(float totalCpuUsage) {
        if (totalCpuUsage > 10) {
            return "level2";
        } else if (totalCpuUsage > 5) {
            return "level1";
        } else {
            return "";
        }
    }

    /**
     * Builds consuming_program + "(" + name + ")" + consuming_battery, and adds " " +
     * consuming_more before the ")" only when more than one package used CPU.
     */
    private String getWarningMsg(String topRunningName, int runningCount) {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append(getApplicationContext().getText(R.string.consuming_program));
        strBuilder.append("(");
        strBuilder.append(topRunningName);
        if (runningCount > 1) {
            strBuilder.append(" ").append(getApplicationContext().getText(R.string.consuming_more));
        }
        strBuilder.append(")");
        strBuilder.append(getApplicationContext().getText(R.string.consuming_battery));

        return strBuilder.toString();

    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// With no intent there is no extra to read, so the broadcast flag is left unchanged.
    	if (intent == null) {
            Log.d(TAG, "onStartCommand() : intent is null");
            return START_NOT_STICKY;
        } else {
            super.onStartCommand(intent, flags, startId);
            Log.d(TAG, "onStartCommand() - intent : " + intent + " startId : " + startId);
        }
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
        	// A missing key reads as false, which turns broadcasting off.
        	boolean startBroadcastResponse = bundle.getBoolean("startBroadcastResponse");
            Log.d(TAG, "onStartCommand() - startBroadcastResponse:" + startBroadcastResponse + "/" + mEnableBroadcastService);
            // Acts only when the flag changes, so sending true again does not start a second loop.
            // Turning it on schedules only the SEND_BROADCAST_ACTIVE_APPS loop, 1 s after
            // CpuMonitor.init. Turning it off removes nothing, and the loops stop on their next
            // run.
            if (mEnableBroadcastService != startBroadcastResponse) {
            	mEnableBroadcastService = startBroadcastResponse;
            	if (mEnableBroadcastService) {
            		mHandler.removeMessages(SEND_BROADCAST_ACTIVE_APPS);
                    mCpuInfo.init();
                    mHandler.sendEmptyMessageDelayed(SEND_BROADCAST_ACTIVE_APPS, 1000L);
            	}
            }
        }
        // START_REDELIVER_INTENT makes the system pass the last intent again if it restarts the
        // service, so the flag is set again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        mEnableBroadcastService = false;
        // The null token removes every pending message and callback, including the end-all loop
        // that does not check the flag.
        mHandler.removeCallbacksAndMessages(null);
    }
}
