package com.sec.android.app.taskmanager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.sec.android.app.taskmanager.activity.RunningAppsPackageInfoAdapter;
import com.sec.android.app.taskmanager.activity.UnusedAppsListActivity;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public class PackageInfoItem {
	
	/**
	 * Loaded once from system resources and shared by every item that has no icon of its own.
	 */
	public static Drawable DefaultAppIcon = Resources.getSystem().getDrawable(android.R.drawable.sym_def_app_icon);
	
	// to check if killed process can restart immediately.
	private boolean getIntentActionAfterForceStop;
	// to check if a task must be shown always on Running App list. 
	// If package have a permission com.sec.android.app.controlpanel.permission.MUST_BE_SHOW_RUNNING_APP_LIST in manifest
	private boolean mustBeShowRunningAppList;
	// to check if a task must be hidden on Running App list. 
	// If package have a permission com.sec.android.app.controlpanel.permission.HIDE_RUNNING_APP_LIST in manifest
	private boolean hideRunningAppList;
	private boolean canKilled = true;
	
	
	private Set<Integer> mPidList;
	private int[] mPids;
	private String packageName;
	private CharSequence appName;
	private Drawable appIcon;
	private float cpuUsage;
	private String cpuUsageString;
	private long memUsage;
	private String memUsageString;
	private int recentId;

	private long dataSize;
	private long codeSize;
	private long installedTime;
	private long mLastUsedOverPeriodCount;
	private boolean systemApp;
	private boolean systemAppUpdate;
	private boolean canClearData;
	private boolean task;
	private boolean service;
	private Intent intent;
	// 0: external, 1: phone storage, 2: data only (task)
	private int storedExternalStorage;
	private boolean sizeComputed;
	private int mFreqCount = 0;
	private int id;
	private static int sLastIdx;
	/**
	 * -1 marks this start time and the recent task order below as not set yet.
	 */
	private long processStartTime  = -1;
	private int recentTaskOrder = -1;
	
	// ViewHolder object has reference to this instance and it is shared by multiple ViewHolder.
	// So it is designed to become null if the ViewHolder is assigned with other item.
	private RunningAppsPackageInfoAdapter.AppViewHolder holder;
	
	public PackageInfoItem(String packageName) {
		this.packageName = packageName;
		this.appIcon = DefaultAppIcon;
		// Ids start at 0 and increase by one for each item constructed in this process.
		this.id = sLastIdx++;
		// Setting both values to 0 fills the formatted strings, so their getters never return
		// null. They start as "0.00%" and "0.00" plus the megabyte label.
		this.setCpuUsage(0);
		this.setMemUsage(0);
	}

	public void setCpuUsage(float cpuRate) {
		this.cpuUsage = cpuRate;
		Formatter formatter = new Formatter();
		// Two decimals and a percent sign, so 3.456 becomes "3.46%".
		cpuUsageString = formatter.format("%2.2f", cpuUsage) + "%";
		formatter.close();
	}

	/**
	 * @return the packageName
	 */
	public String getPackageName() {
		return packageName;
	}
	
	public int[] getPids() {
		// Returns null if no pid was ever added. The array is built lazily after each change and
		// the same array is handed to every caller, so callers should not modify it.
		if(mPids == null && mPidList != null) {
			synchronized (this) {
				// The array is filled before it is published, so no caller sees it part-filled.
				int[] pids = new int[mPidList.size()];
				int k=0;
				for(Integer pid : mPidList) {
					pids[k++] = pid;
				}
				mPids = pids;
			}
		}
		return mPids;
	}

	public void clearPids() {
		if(mPidList != null) {
			synchronized (this) {
				mPidList.clear();
			}
		}
		// Invalidate the array. The set stays allocated, so getPids now returns an empty array
		// rather than null.
		mPids = null;
	}
	
	public void putPid(int pid) {
		synchronized (this) {
			if(mPidList == null) {
				// A TreeSet drops duplicate pids and keeps them ascending, so getPids returns them in
				// numeric order.
				mPidList = new TreeSet<Integer>();
			}
			mPidList.add(pid);
		}
		// Drop the cached array so the next getPids includes the new pid.
		mPids = null;
	}

	/**
	 * @return the appName
	 */
	public CharSequence getAppName() {
		return appName;
	}

	/**
	 * @param appName the appName to set
	 */
	public void setAppName(CharSequence appName) {
		this.appName = appName;
	}

	/**
	 * @return the cpuUsage
	 */
	public float getCpuUsage() {
		return cpuUsage;
	}


	public int getRecentTaskId() {
		return recentId;
	}

	public void setRecentTaskId(int id) {
		this.recentId = id;
	}

	/**
	 * @return the appIcon
	 */
	public Drawable getAppIcon() {
		return appIcon;
	}

	/**
	 * @param appIcon the appIcon to set
	 */
	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public String getCpuRateFormatted() {
		return cpuUsageString;
	}

	public long getMemUsage() {
		return memUsage;
	}

	public void setMemUsage(long memUsage) {
		this.memUsage = memUsage;
		Formatter f = new Formatter();
		// The unit label is looked up by name in the platform resources on every call.
		int megabyteId = Resources.getSystem().getIdentifier("megabyteShort", "string", "android");
		// The value is treated as kilobytes: 2048 gives "2.00" followed by the megabyte label, or
		// "MB" where the platform has no such label.
		memUsageString = f.format("%2.2f", memUsage / 1024f) + (megabyteId != 0 ? Resources.getSystem().getString(megabyteId) : "MB");
		f.close();
	}

	public String getMemUsageString() {
		return memUsageString;
	}
	
	/**
	 * @return the storageData
	 */
	public long getDataSize() {
		return dataSize;
	}
	/**
	 * @param storageData the storageData to set
	 */
	public void setDataSize(long storageData) {
		this.dataSize = storageData;
	}
	/**
	 * @return the codeSize
	 */
	public long getCodeSize() {
		return codeSize;
	}
	/**
	 * @param codeSize the codeSize to set
	 */
	public void setCodeSize(long codeSize) {
		this.codeSize = codeSize;
	}
	
	public boolean isTask() {
		return task;
	}
	
	public boolean isService() {
		return service;
	}

	public int getCategory() {
		// Returns 1 for a task, 2 for a service and 3 otherwise. An item flagged as both counts as
		// a task.
		return this.isTask() ? 1 : (this.isService() ? 2 : 3);
	}

	public boolean isSystemApp() {
		return systemApp;
	}
	
	public boolean isSystemAppUpdate() {
		return systemAppUpdate;
	}	
	
	/**
	 * @return the intent
	 */
	public Intent getIntent() {
		return intent;
	}
	/**
	 * @param intent the intent to set
	 */
	public void setIntent(Intent intent) {
		this.intent = intent;
	}
	/**
	 * @param sizeComputed the sizeComputed to set
	 */
	public void setSizeComputed(boolean sizeComputed) {
		this.sizeComputed = sizeComputed;
	}

	public boolean isCanKilled() {
		return canKilled;
	}


	/**
	 * @param canClearData the canClearData to set
	 */
	public void setCanClearData(boolean canClearData) {
		this.canClearData = canClearData;
	}
	
	/**
	 * @param systemApp the systemApp to set
	 */
	public void setSystemApp(boolean systemApp) {
		this.systemApp = systemApp;
	}
	
	
	/**
	 * @param systemAppUpdate the systemAppUpdate to set
	 */
	public void setSystemAppUpdate(boolean systemAppUpdate) {
		this.systemAppUpdate = systemAppUpdate;
	}	
	
	
	/**
	 * @param task the task to set
	 */    
	public void setTask(boolean task) {
		this.task = task;
	}

	public void setService(boolean service) {
		this.service = service;
	}	

	/**
	 * @param storedExternalStorage the storedExternalStorage to set
	 */
	public void setStoredExternalStorage(int storedExternalStorage) {
	    this.storedExternalStorage = storedExternalStorage;
	}

	/**
	 * @param hideRunningAppList the hideRunningAppList to set
	 */
	public void setHideRunningAppList(boolean hideRunningAppList) {
		this.hideRunningAppList = hideRunningAppList;
	}

	public boolean isHideRunningAppList() {
		return hideRunningAppList;
	}	

	public void setMustBeShowRunningAppList(boolean mustBeShowRunningAppList) {
		this.mustBeShowRunningAppList = mustBeShowRunningAppList;
	}

	public boolean isMustBeShowRunningAppList() {
		return mustBeShowRunningAppList;
	}	
	
	/**
	 * @param getIntentActionAfterForceStop the getIntentActionAfterForceStop to set
	 */
	public void setGetIntentActionAfterForceStop(boolean getIntentActionAfterForceStop) {
		this.getIntentActionAfterForceStop = getIntentActionAfterForceStop;
	}

	public boolean isGetIntentActionAfterForceStop() {
		return getIntentActionAfterForceStop;
	}
	
	public void setInstalledTime(long installedTime) {
		this.installedTime = installedTime;
	}
	
	public long getInstalledTime() {
		return installedTime;
	}
	
	public long getLastAccessedOverPeriodCount(Context context, String AppPackageName) {
		Log.v("TaskManager:PackageInfoItem", "getLastAccessedCountOverPeriod()");
		// The context must be an UnusedAppsListActivity; any other context throws
		// ClassCastException here.
		HashMap<String, Long> lastOverPeriodList = ((UnusedAppsListActivity) context).returnLastUsedOverPeriodList();
		long lastUsedOverPeriodCount;
		if(lastOverPeriodList.containsKey(AppPackageName) == true) {
			lastUsedOverPeriodCount = lastOverPeriodList.get(AppPackageName).longValue();
			Log.e("TaskManager:PackageInfoItem", "lastUsedOverPeriodCount = " + lastUsedOverPeriodCount);
			mLastUsedOverPeriodCount = lastUsedOverPeriodCount;
		} else {
			Log.e("TaskManager:PackageInfoItem", "lastUsedOverPeriodCount = install time");
			// A package with no usage entry falls back to its installed time, which the factory
			// fills from lastUpdateTime.
			mLastUsedOverPeriodCount = getInstalledTime();
			lastUsedOverPeriodCount = mLastUsedOverPeriodCount;
		}
		return lastUsedOverPeriodCount;
	}
	
	/**
	 * Returns the value stored by the last getLastAccessedOverPeriodCount call, and 0 before the
	 * first call.
	 */
	public long getlastAccessedOverPeriodTime() {
		return mLastUsedOverPeriodCount;
	}	
	
	public void setProcessStartTime(long st) {
		processStartTime = st;
	}
	
	public long getProcessStartTime() {
		return processStartTime;
	}
	
	public void setRecentTaskOrder(int o) {
		recentTaskOrder = o;
	}
	

	public RunningAppsPackageInfoAdapter.AppViewHolder getViewHolder() {
		// The holder is shared between items and may have been rebound to another one, so it
		// counts as this item's only while its pkgInfo still points back here. Otherwise null is
		// returned.
		if(holder != null && holder.pkgInfo == this) {
			return holder;
		}
		return null;
	}
	
	public void setViewHolder(RunningAppsPackageInfoAdapter.AppViewHolder holder) {
		this.holder = holder;
	}

}
