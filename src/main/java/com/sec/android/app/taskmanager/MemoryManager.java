/*
 * Singleton that reads device-wide and per-package memory figures from ActivityManager. init must
 * get a non-null Context before getPackageUsedMem or updateMemInfo is called. updateMemInfo
 * refreshes one shared MemoryInfo that getAvailMem and getTotalMemory read, and keeps the previous
 * values so it can report changes.
 */
package com.sec.android.app.taskmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class MemoryManager {
	private static MemoryManager instance = new MemoryManager();
	protected final String TAG = "TaskManager:" + this.getClass().getSimpleName();
	
	private Context mContext;
	private ActivityManager mAm;
	private ActivityManager.MemoryInfo mMemInfo =  new ActivityManager.MemoryInfo();
	
	long mPrevAvailMem;
	long mPrevTotalMem;
	boolean mPrevLowMemory;
	
	public static MemoryManager getInstance() {
		return instance;
	}
	
	/**
	 * Only the first call with a non-null context takes effect; later calls keep the stored
	 * context and return the same instance for chaining.
	 */
	public MemoryManager init(Context context) {
		
		if( mContext == null && context != null ) {
			mContext = context;
			mAm =  (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		}
		
		return this;
	}
	
	/**
	 * Adds up the total PSS of every pid the package holds; returns 0 when the package has no pids
	 * or the query returns nothing.
	 */
	public long getPackageUsedMem(PackageInfoItem pkgInfo) {
		long usedMem = 0;
		int[] pids = pkgInfo.getPids();
		if (pids == null) {
			return usedMem;
		}
		// Get memory usage of each process
		Debug.MemoryInfo[] memInfo = mAm.getProcessMemoryInfo(pids);

		if (memInfo == null) {
			return usedMem;
		}

		// Sum the PSS of all processes the package runs in
		for (Debug.MemoryInfo memory : memInfo) {
			usedMem += memory.getTotalPss();
		}
		return usedMem;
	}	
	
	public boolean updateMemInfo () {

		mAm.getMemoryInfo(mMemInfo); 
		// True when available memory, total memory or the low-memory flag differs from the
		// previous call; the first call compares against zero and false.
		boolean changed = ( 	mMemInfo.availMem != mPrevAvailMem 
							 || mMemInfo.totalMem != mPrevTotalMem
							 || mMemInfo.lowMemory != mPrevLowMemory );

		
		mPrevAvailMem =  mMemInfo.availMem;
		mPrevTotalMem = mMemInfo.totalMem;
		mPrevLowMemory = mMemInfo.lowMemory;
		
		return changed;
	}
	
	/**
	 * Value from the last updateMemInfo call; 0 before the first one.
	 */
	public long getAvailMem() {
		return mMemInfo.availMem;
	}
	
	public long getTotalMemory() {
		return mMemInfo.totalMem;
	}
}
