/*
 * Gathers static helpers used across the task manager. Thin wrappers read and write the default
 * SharedPreferences, and writeLocaleConfig saves the locale, mcc and mnc that isLocaleChange later
 * compares against. Two readers parse the kernel's /proc stat files for the boot time and a
 * process start time. Device and feature flags are read once and cached in static fields, and
 * theme-dependent colors follow getTheme.
 */
package com.sec.android.app.taskmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sec.android.app.CscFeature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * A null cache field means the value has not been read yet; once set it is kept for the life
	 * of the process, so later property or feature changes are not picked up.
	 */
	private static Boolean mIsTablet = null;
	private static Boolean mIsEnableUnusedAppsControl = null;
	private static Boolean DEBUG = null;
	public static enum THEME {DARK, LIGHT} ;
	public static enum ScafeSize {SHORT, TALL, GRANDE, VENTI}
	private static ScafeSize mScafeSize = null;

	public static int getIntPref(Context context, String pref, int defaultVal) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getInt(pref, defaultVal);
	}
	/**
	 * commit writes synchronously and blocks until the value is stored.
	 */
	public static void setIntPref(Context context, String pref, int value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt(pref, value);
		edit.commit();
	}
	public static String getStringPref(Context context, String pref, String defaultVal) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(pref, defaultVal);
	}
	public static long getLongPref(Context context, String pref, long defaultVal) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getLong(pref, defaultVal);
	}
	public static void setLongPref(Context context, String pref, long value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		edit.putLong(pref, value);
		edit.commit();
	}
	/**
	 * Returns true when no locale has been saved yet, or when the current locale, mcc or mnc
	 * differs from the saved ones. Example: saved "en_US" with mcc 310; the device now reports
	 * "fr_FR", so the result is true. It keeps returning true until writeLocaleConfig stores the
	 * current values.
	 */
	public static boolean isLocaleChange(Context context) {
		Configuration config = context.getResources().getConfiguration();
		String locale = config.locale.toString();
		String prevLocale = getStringPref(context, "locale", "");
		int mcc = config.mcc;
		int prevMcc = getIntPref(context, "mcc", -1);
		int mnc = config.mnc;
		int prevMnc = getIntPref(context, "mnc", -1);
		boolean isChanged =  !"".equals(prevLocale) &&
				( !locale.equals(prevLocale)
						|| mcc != prevMcc
						|| mnc != prevMnc);
		return "".equals(prevLocale) ? true : isChanged;
	}
	/**
	 * Stores the exact values isLocaleChange compares, in one commit; call it after a change has
	 * been handled so the next check returns false.
	 */
	public static void writeLocaleConfig(Context context) {
		Configuration config = context.getResources().getConfiguration();
		String locale = config.locale.toString();
		int mcc = config.mcc;
		int mnc = config.mnc;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("locale", locale);
		edit.putInt("mcc", mcc);
		edit.putInt("mnc", mnc);
		edit.commit();
	}
	/**
	 * Returns the btime value, which is seconds since the epoch. Lines are read until the btime
	 * line is found; the pattern is anchored to the line's start. A missing btime line, a missing
	 * file or any exception gives -1.
	 */
	public static long getBootTime() {
		Pattern mPattern  = Pattern.compile ( "^btime\\s+(\\d+)" );
		BufferedReader     ins = null;
		long bootTime = -1;
		try {
			File handle = new File("/proc/stat");
			if (!handle.exists())
				return bootTime;
			ins = new BufferedReader(new FileReader(handle), 8192 );
			String  line = null;
			// The outer loop stops as soon as bootTime is set, and the inner loop breaks after its
			// first match. Example: the line "btime 12345" gives group 1 = "12345", so 12345 is
			// returned.
			while(bootTime == -1 && (line = ins.readLine())!=null) {
				final Matcher mat = mPattern.matcher (line);
				while (mat.find()) {
					bootTime =Long.parseLong(mat.group(1));
					break;
				}
			}
		} catch (FileNotFoundException ex) {
			Log.v("TaskManager:Utils", "getBootTime() FileNotFoundException ", ex);
		} catch (IOException ex) {
			Log.v("TaskManager:Utils", "getBootTime() IOException ", ex);
		} catch (Exception ex) {
			Log.v("TaskManager:Utils", "getBootTime() Exception ", ex);
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bootTime;
	}
	/**
	 * Reads /proc/<pid>/stat and returns its 22nd field, the process start time after boot in
	 * clock ticks. A missing file, a read error or a line that does not match the pattern gives
	 * -1.
	 */
	public static long getProcessStartTime(int pid) {
		Pattern mPattern  = Pattern.compile ( "(-?\\d+)\\s(\\S+)\\s([A-Z])\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)" );
		BufferedReader     ins = null;
		FileReader fr = null;
		long startTime = -1;
		try {
			File handle = new File("/proc/"+pid+"/stat");
			if (!handle.exists())
				return startTime;
			fr = new FileReader(handle);
			ins = new BufferedReader(fr, 8192 );
			String  line = null;
			while((line = ins.readLine())!=null) {
				final Matcher mat = mPattern.matcher (line);
				// a line that does not match the stat format invalidates the result
				if (!mat.find()) {
					ins.close();
					fr.close();
					startTime = -1;
					break;
				}
				// Each matching line overwrites startTime, so the value from the last line read is
				// returned.
				startTime =Long.parseLong(mat.group(22));
			}
		} catch (FileNotFoundException ex) {
			Log.v("TaskManager:Utils", "getProcessStartTime() FileNotFoundException ", ex);
		} catch (IOException ex) {
			Log.v("TaskManager:Utils", "getProcessStartTime() IOException ", ex);
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
				}
			}
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
				}
			}
		}
		return startTime;
	}
	/**
	 * Example: a characteristics value of "tablet,nosdcard" contains "tablet", so the result is
	 * true. The result is computed on the first call and then cached.
	 */
	public static boolean isTablet(Context context) {
		if (mIsTablet == null) {
			String sCharacteristics = SystemProperties.get("ro.build.characteristics");
			mIsTablet = (sCharacteristics != null && sCharacteristics.contains("tablet"));
		}
		return mIsTablet;
	}

	/**
	 * R.bool.debug is read once; later calls return the cached value, whatever context they pass.
	 */
	public static Boolean isDebug(Context context) {
		if (DEBUG==null) {
			DEBUG = context.getResources().getBoolean(R.bool.debug);
		}
		return DEBUG;
	}

	/**
	 * Read from the CSC feature setting once per process; UnusedAppsIntentReceiver checks it
	 * before handling any broadcast.
	 */
	public static Boolean isEnableUnusedAppsControl(Context context) {
		if (mIsEnableUnusedAppsControl == null) {
			mIsEnableUnusedAppsControl = CscFeature.getInstance().getEnableStatus("CscFeature_JobManager_EnableUnusedAppsControl");
		}
		return mIsEnableUnusedAppsControl;
	}

	/**
	 * Only the exact lowercase values "short", "tall" and "grande" map to their sizes; any other
	 * value, including an unset property, gives VENTI.
	 */
	public static ScafeSize getScafeSize() {
		if(mScafeSize==null) {
			String size = SystemProperties.get("ro.build.scafe.size");
			if("short".equals(size)) {
				mScafeSize = ScafeSize.SHORT;
			}else if("tall".equals(size)) {
				mScafeSize = ScafeSize.TALL;
			}else if("grande".equals(size)) {
				mScafeSize = ScafeSize.GRANDE;
			}else {
				mScafeSize = ScafeSize.VENTI;
			}
		}
		return mScafeSize;
	}

	/**
	 * Always LIGHT, so getTextColor and getSidePanelColor return their light colors and the dark
	 * branches are not reached.
	 */
	public static THEME getTheme() {
		return THEME.LIGHT;
	}

	public static int getTextColor(Context context){
		return getTheme()==THEME.LIGHT? 
				context.getResources().getColor(R.color.text_color_light): 
					context.getResources().getColor(R.color.text_color_dark);
	}
	public static int getSidePanelColor(Context context){
		return getTheme()==THEME.LIGHT? 
				context.getResources().getColor(R.color.side_panel_light): 
					context.getResources().getColor(R.color.side_panel_dark);
	}

	/**
	 * True when persist.sys.locale starts with "ar", "fa", "iw" or "ur", for example "ar-EG"; a
	 * missing property gives null here and so false.
	 */
	public static boolean isSupportRTLNumber(){
		String currentLang = SystemProperties.get("persist.sys.locale", null);
		if (currentLang != null && (currentLang.startsWith("ar") || currentLang.startsWith("fa")
				|| currentLang.startsWith("iw") || currentLang.startsWith("ur"))) {
			return true;
		}
		return false;
	}
}
