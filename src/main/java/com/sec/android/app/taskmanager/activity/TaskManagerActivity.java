/*
 * Shows the running apps in a list with a used/total memory bar, and lets the user bring an app to
 * the front, end one app, or end all of them after a confirmation dialog. PackageMonitor polls the
 * running-package list and compares it with the adapter's list. When the list changes, it loads
 * icons and labels, sorts the list and publishes it; onUpdateUi then passes it to
 * onChangedPackageList, which fills the adapter and refreshes the status text and the end-all
 * controls. A CPU-monitor Observer refreshes per-row memory and CPU figures, and a
 * self-rescheduling Handler message refreshes total memory. onResume starts all three, and onPause
 * stops them through releaseResource; the adapter's list is the state shared by the monitors and
 * the kill paths.
 */
package com.sec.android.app.taskmanager.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.app.taskmanager.MemoryManager;
import com.sec.android.app.taskmanager.PackageInfo;
import com.sec.android.app.taskmanager.PackageInfoItem;
import com.sec.android.app.taskmanager.PackageInfoItemFactory;
import com.sec.android.app.taskmanager.R;
import com.sec.android.app.taskmanager.Utils;
import com.sec.android.app.taskmanager.monitor.CpuMonitor;
import com.sec.android.app.taskmanager.monitor.Monitor;
import com.sec.android.app.taskmanager.monitor.Observer;

import java.util.List;

public class TaskManagerActivity extends Activity {
    /**
     * Dialog ids that displayDialog switches on: one app, or every killable app.
     */
    private static final int DID_KILL_DLG = 1;
    private static final int DID_KILLALL_DLG = 2;
    /**
     * Handler message codes; handleMessage drops any pending copy of a code before acting on it.
     */
    private static final int MSG_LOCALE_CHANGE = 5;
    private static final int MSG_MEMORY_UPDATE = 9;
    /**
     * Both the total-memory refresh and the package poll run every 3000 ms.
     */
    private static final long MEMORY_UPDATE_TIME = 3000L;
    private static final int UPDATE_TIME = 3000;
    /**
     * Reset value for an item's recent task id; onItemClick treats any negative id as "no task"
     * and falls back to the intent.
     */
    private static final int INVALID_ID = -1;
    /**
     * Sort order value under which the Observer re-sorts the list after memory figures change.
     */
    private static final int ORDER_MEM = 2;

    /**
     * Kept in fields so releaseResource can dismiss whichever dialog is open when the activity
     * pauses.
     */
    private AlertDialog mDialogKill = null;
    private AlertDialog mDialogKillAll = null;

    private RunningAppsPackageInfoAdapter mPackageInfoAdapter;
	private ListView mListView;
    private PackageInfo mPkgInfo;
    private MemoryManager mMemoryManager;
    private CpuMonitor mCpuMonitor;
    private PackageMonitor mPackageMonitor;

    private TextView mMemoryAvailable;
    private ProgressBar mMemGraph;
    private TextView mActiveStatus;
    private Button mKillAll;
    private MenuItem mMenuItemEndall;
    private View mRightPanel;
    private View mLeftPanel;
    private LinearLayout mBackground;
    private LinearLayout mKillAllPanel;
    /**
     * Holds the last known orientation; updateLayout keeps the old value when it gets a null
     * Configuration.
     */
    private boolean mIsLandscape;

    /**
     * The end-all button only opens the confirmation dialog; killAll runs only when its OK button
     * is pressed.
     */
    private View.OnClickListener mEndAllButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            displayDialog(DID_KILLALL_DLG, null);
        }
    };

    /**
     * A row tap first tries the recent task id, then the stored intent. For example, id 0 is valid
     * and moves that task to the front, while INVALID_ID (-1) falls through to startActivity.
     */
    private AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PackageInfoItem packInfo = mPackageInfoAdapter.getItem(position);

            if (packInfo == null) {
                Log.e("TaskManager:TaskManagerActivity", "onItemClick() : packInfo is NULL");
            } else {
                Intent intent = packInfo.getIntent();
                int recentTaskId = packInfo.getRecentTaskId();

                if (0 <= recentTaskId) {
                    Log.v("TaskManager:TaskManagerActivity", "call moveTaskToFront() : " + packInfo.getPackageName());
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    am.moveTaskToFront(recentTaskId, 0);
                } else if (null != intent) {
                    Log.v("TaskManager:TaskManagerActivity", "call startActivity() : " + packInfo.getPackageName());
                    try {
                        // SINGLE_TOP reuses the activity if it is already on top, and
                        // LAUNCHED_FROM_HISTORY marks the launch as coming from recents.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                        startActivity(intent);
                    } catch (NullPointerException e) {
                        Log.e("TaskManager:TaskManagerActivity", "onItemClick() : " + e);
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.e("TaskManager:TaskManagerActivity", "onItemClick() : " + e);
                        e.printStackTrace();
                    }
                } else {
                    Log.w("TaskManager:TaskManagerActivity", "Can't start intent cause it's null!!");
                }
            }
        }
    };

    /**
     * The row's end button carries its AppViewHolder as its view tag, and the kill dialog targets
     * that holder's item.
     */
    private View.OnClickListener mOnListButtonItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RunningAppsPackageInfoAdapter.AppViewHolder holder = (RunningAppsPackageInfoAdapter.AppViewHolder) v.getTag();
            displayDialog(DID_KILL_DLG, holder.pkgInfo);
        }
    };

    /**
     * Mirrors the pressed state while a finger is down so the adapter can recolor the button text.
     * Returning false leaves the event unconsumed, so the click listener still fires.
     */
    private View.OnTouchListener mOnListButtonItemTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                break;

            default:
                break;
            }

            mPackageInfoAdapter.updateButtonTextColor((RunningAppsPackageInfoAdapter.AppViewHolder) view.getTag());
            return false;
        }
    };

    /**
     * MSG_MEMORY_UPDATE reschedules itself, forming a 3000 ms loop until releaseResource removes
     * it. Calling removeMessages first keeps that loop to a single pending message even if
     * onResume sends another.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            mHandler.removeMessages(msg.what);

            switch (msg.what) {
            case MSG_MEMORY_UPDATE:
                updateTotalMemory();
                mHandler.sendEmptyMessageDelayed(MSG_MEMORY_UPDATE, MEMORY_UPDATE_TIME);
                break;

            case MSG_LOCALE_CHANGE:
                // Only reloads names and clears the cache here. Saving the cache and recording the
                // new locale wait until PackageMonitor has reloaded labels.
                if (Utils.isLocaleChange(TaskManagerActivity.this)) {
                    Log.v("TaskManager:TaskManagerActivity", "Locale Changed!!!");
                    PackageInfoItemFactory.getInstance(TaskManagerActivity.this.getApplicationContext()).reloadAppName();
                    PackageInfoItemFactory.getInstance(TaskManagerActivity.this.getApplicationContext()).clearCache();
                }
                break;

            default:
                break;
            }

            return false;
        }
    });
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("TaskManager:TaskManagerActivity", "onCreate()");

        // Theme and window options are applied before super.onCreate and setContentView so the
        // inflated views use them.
        if (Utils.getTheme() == Utils.THEME.LIGHT) {
            setTheme(R.style.Theme_Light);
        } else {
            setTheme(R.style.Theme_Dark);
        }

        if (!Utils.isTablet(this)) {
            // On phones, uiOptions 0 turns off the split action bar.
            getWindow().setUiOptions(0);
        }
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayUseLogoEnabled(false);

        super.onCreate(savedInstanceState);

        // Only the tablet layout has the colored side panels; updateLayout later decides whether
        // they are shown.
        if (Utils.isTablet(TaskManagerActivity.this)) {
            setContentView(R.layout.task_manager_activity_tablet);
            findViewById(R.id.left_panel).setBackgroundColor(Utils.getSidePanelColor(TaskManagerActivity.this));
            findViewById(R.id.right_panel).setBackgroundColor(Utils.getSidePanelColor(TaskManagerActivity.this));
        } else {
            setContentView(R.layout.task_manager_activity);
        }

        // Both singletons are initialized with this activity before any list or memory query uses
        // them.
        mPkgInfo = PackageInfo.getInstance().init(TaskManagerActivity.this);
        mMemoryManager = MemoryManager.getInstance().init(TaskManagerActivity.this);
        mCpuMonitor = CpuMonitor.getInstance();
        mPackageMonitor = new PackageMonitor();

        mMemoryAvailable = (TextView) findViewById(R.id.memory_available_text);
        mMemGraph = (ProgressBar) findViewById(R.id.mem_percentage);
        mActiveStatus = (TextView) findViewById(R.id.active_application);
        // Shows a waiting text until the first package list reaches updateStatus.
        mActiveStatus.setText(R.string.summary_running_apps_title_wait);

        // Both layouts have an end-all button. Only the phone layout's panel is looked up, so
        // mKillAllPanel stays null on tablets and updateLayout checks for that.
        if (Utils.isTablet(TaskManagerActivity.this)) {
            mKillAll = (Button) findViewById(R.id.kill_all_apps_tablet);
            mKillAll.setVisibility(View.VISIBLE);
            mKillAll.setOnClickListener(mEndAllButtonClickListener);
        } else {
            mKillAll = (Button) findViewById(R.id.kill_all_apps);
            mKillAll.setVisibility(View.VISIBLE);
            mKillAll.setOnClickListener(mEndAllButtonClickListener);

            mKillAllPanel = (LinearLayout) findViewById(R.id.kill_all_apps_panel);

        }

        mPackageInfoAdapter = new RunningAppsPackageInfoAdapter(TaskManagerActivity.this);
        mPackageInfoAdapter.setOnClickListener(mOnListButtonItemClickListener);
        mPackageInfoAdapter.setOnTouchListener(mOnListButtonItemTouchListener);
        mListView = (ListView) findViewById(android.R.id.list);

        //Set default divider drawable as InsetDrawable {app icon, divider}
        Resources resources = getResources();
        // The divider inset equals the left padding plus the icon size, so the line starts after
        // the icon. For example, 16 px padding plus a 48 px icon gives a 64 px inset.
        int divider_inset_size = resources.getDimensionPixelSize(R.dimen.taskmanager_padding_left);
        divider_inset_size += resources.getDimensionPixelSize(R.dimen.taskmanager_app_image_size);
        InsetDrawable insetdivider = new InsetDrawable(mListView.getDivider(), divider_inset_size, 0, 0, 0);
        mListView.setDivider(insetdivider);

        // Phones drop the divider entirely, so the inset divider is only visible on tablets.
        if (!Utils.isTablet(TaskManagerActivity.this)) {
            mListView.setDivider(null);
        }
        mListView.setItemsCanFocus(false);
        mListView.setAdapter(mPackageInfoAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListView.setOnItemClickListener(mOnListItemClickListener);

        mLeftPanel = findViewById(R.id.left_panel);
        mRightPanel = findViewById(R.id.right_panel);
        mBackground = (LinearLayout)findViewById(R.id.task_manager_activity_background);
        // Applies the panel and end-all visibility for the starting orientation.
        updateLayout(getResources().getConfiguration());
    }

    @Override
    protected void onStart() {
        Log.v("TaskManager:TaskManagerActivity", "onStart()");
        super.onStart();

        // The locale check runs only when the unused-apps feature is enabled.
        if (Utils.isEnableUnusedAppsControl(this)) {
            // Handled at once so that the locale check runs before onResume starts PackageMonitor
            // and the first refresh reads reloaded labels.
            mHandler.dispatchMessage(mHandler.obtainMessage(MSG_LOCALE_CHANGE));
        }
    }

    @Override
    protected void onResume() {
        Log.v("TaskManager:TaskManagerActivity", "onResume()");
        super.onResume();

        // Started here and stopped in releaseResource, so polling and refreshing happen only while
        // the activity is resumed; sendEmptyMessage refreshes memory immediately instead of after
        // a delay.
        mPackageMonitor.start();
        mCpuMonitor.start(mObserver);
        mHandler.sendEmptyMessage(MSG_MEMORY_UPDATE);
    }

    @Override
    protected void onPause() {
        Log.v("TaskManager:TaskManagerActivity", "onPause()");
        // Monitors and the memory loop are stopped before super.onPause.
        releaseResource();

        super.onPause();
    }

    /*
     * OnPause
     */
    void releaseResource() {
        mPackageMonitor.stop();

        mCpuMonitor.stop(mObserver);
        mHandler.removeMessages(MSG_MEMORY_UPDATE);

        // Any open confirmation dialog is closed on pause, so an OK press can't arrive while the
        // list is no longer being refreshed.
        if (mDialogKill != null && mDialogKill.isShowing()) {
            mDialogKill.dismiss();
            Log.d("TaskManager:TaskManagerActivity", "mDialogKill was dismissed");
        }

        if (mDialogKillAll != null && mDialogKillAll.isShowing()) {
            mDialogKillAll.dismiss();
            Log.d("TaskManager:TaskManagerActivity", "mDialogKillAll was dismissed");
        }
    }

    /* Creation of menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On phones the menu is inflated only while mMenuItemEndall is still null. Its enabled
        // state comes from a fresh running-package query, because the adapter may not have a list
        // yet.
        if (!Utils.isTablet(TaskManagerActivity.this) && null == mMenuItemEndall) {
            getMenuInflater().inflate(R.menu.task_manager, menu);

            mMenuItemEndall = menu.findItem(R.id.menu_end_all);

            List<PackageInfoItem> newList = mPkgInfo.getRunningAppPackageList(true);
            updateKillAllBtn(newList);
        }

        // Added on every call when the unused-apps feature is enabled.
        if(Utils.isEnableUnusedAppsControl(this)) {
            menu.add(0, R.id.menu_view_unused_applications, 0, R.string.view_unused_applications);
        }

        // Runs after mMenuItemEndall is set so the end-all item gets the correct visibility for
        // the current orientation.
        updateLayout(getResources().getConfiguration());

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /* When MenuItem is selected */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        case R.id.menu_end_all:
            displayDialog(DID_KILLALL_DLG, null);
            break;
        case R.id.menu_view_unused_applications:
            startActivity(new Intent(this, UnusedAppsListActivity.class));
            break;

        default:
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout(newConfig);
    }

    /**
     * Update active application message
     */
    private void updateStatus(List<PackageInfoItem> list) {
        // A null list is reported as zero running apps.
        int activeAppsCnt = list == null ? 0 : list.size();

        StringBuilder message = new StringBuilder();
        message.append(String.format(getResources().getString(R.string.summary_running_apps_title), activeAppsCnt));
        mActiveStatus.setText(message);
    }

    private void updateKillAllBtn(List<PackageInfoItem> list) {
        // Drives both end-all controls from one check; either control may be null, the menu item
        // before the menu exists and the phone/tablet button lookup as laid out.
        boolean canKillAll = mPkgInfo.isThereAppCanBeKilled(list);

        if (null != mMenuItemEndall) {
            mMenuItemEndall.setEnabled(canKillAll);
        }

        if (null != mKillAll) {
            mKillAll.setEnabled(canKillAll);
        }
    }

    /**
     * Update total memory
     */
    private void updateTotalMemory() {
        // Nothing changes on screen when updateMemInfo returns false, so the previous figures
        // stay.
        if (mMemoryManager.updateMemInfo()) {
            // Masking with 0xFFFFFF drops the alpha byte, so a color such as 0xFF333333 becomes
            // "#333333" for the HTML font tag.
            String TextColor = String.format("#%06X", 0xFFFFFF & Utils.getTextColor(this));
            long availableMem = mMemoryManager.getAvailMem();
            long totalMem = mMemoryManager.getTotalMemory();
            long usedMem = totalMem - availableMem;

            String usedMemStr = Formatter.formatFileSize(getApplication(), usedMem);
            String totalMemStr = Formatter.formatFileSize(getApplication(), totalMem);
            String fullText = "<font color='" + TextColor + "'>" + usedMemStr + " / " + totalMemStr + "</font>";

            mMemoryAvailable.setText(Html.fromHtml(fullText), TextView.BufferType.SPANNABLE);
            // Multiplying before dividing keeps integer precision: 3 GB used of 4 GB gives 300/4 =
            // 75.
            mMemGraph.setProgress((int) (100 * usedMem / totalMem));
            Log.i("TaskManager:TaskManagerActivity", "updateTotalMemory()" + usedMem + ", " + usedMemStr);
        }
    }

    /**
     * Call the Dialog
     */
    void displayDialog(int id, final PackageInfoItem item) {
        // Every call builds a new dialog and replaces the stored one. The kill dialog needs a
        // non-null item, which the OK handler captures.
        switch (id) {
        case DID_KILL_DLG:
            if (null != item) {
                mDialogKill = new AlertDialog.Builder(this).setTitle(R.string.kill).setMessage(R.string.force_stop_dlg_text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                kill(item);
                            }
                        }).setNegativeButton(android.R.string.cancel, null).setCancelable(true).create();
                mDialogKill.show();
            }
            else {
                Log.e("TaskManager:TaskManagerActivity", "displayDialog() : item is NULL." );
            }
            break;

        case DID_KILLALL_DLG:
          mDialogKillAll = new AlertDialog.Builder(this).setTitle(R.string.end_all).setMessage(R.string.force_stop_dlg_text)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      killAll();
                  }
              }).setNegativeButton(android.R.string.cancel, null).setCancelable(true).create();

          mDialogKillAll.show();
          break;
        default:
            break;
        }
    }

    /**
     * Change layout in orientation
     */
    void updateLayout(Configuration newConfig){
        // A null Configuration keeps the previous mIsLandscape. Any orientation other than
        // portrait, including undefined, counts as landscape.
        if(null != newConfig){
            mIsLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            if(!mIsLandscape && newConfig.orientation != Configuration.ORIENTATION_PORTRAIT){
                mIsLandscape = true; //Undefined Orientation should be treat as Landscape
            }
        }
        // Tablets show the side panels only in landscape when the scafe size is not TALL. In
        // landscape, phones hide the bottom end-all panel and show the menu item instead, and in
        // portrait they do the reverse.
        if (Utils.isTablet(TaskManagerActivity.this)) {
            if (!mIsLandscape || Utils.getScafeSize() == Utils.ScafeSize.TALL) {
                mLeftPanel.setVisibility(View.GONE);
                mRightPanel.setVisibility(View.GONE);
                mBackground.setBackground(null);
            } else {
                mLeftPanel.setVisibility(View.VISIBLE);
                mRightPanel.setVisibility(View.VISIBLE);
            }
        } else {
            // update menu for Landscape and Portrait
            if (mMenuItemEndall != null) {
                mMenuItemEndall.setVisible(mIsLandscape);
            }
            if(mKillAllPanel != null){
                mKillAllPanel.setVisibility(mIsLandscape?View.GONE:View.VISIBLE);
            }
        }
    }

    /**
     * A null argument means the caller already changed the adapter's list in place, so the status
     * text and end-all state are taken from that list. A non-null list replaces the adapter's
     * contents first.
     */
    void onChangedPackageList(List<PackageInfoItem> packageList) {
        if (null != packageList) {
            Log.i("TaskManager:TaskManagerActivity", "onChangedPackageList() : packageList != null");
            mPackageInfoAdapter.setList(packageList);
        } else {
            Log.i("TaskManager:TaskManagerActivity", "onChangedPackageList() : packageList == null");
            // mPackageInfoAdapter.getList() for this activity's adapter
            packageList = mPackageInfoAdapter.getList();
        }

        updateStatus(packageList);
        updateKillAllBtn(packageList);

        mPackageInfoAdapter.notifyDataSetChanged();
    }

    /**
     * Kills the package, removes its row, then refreshes from the adapter's remaining list so the
     * count and end-all state drop right away.
     */
    void kill(PackageInfoItem item) {
        String packageName = item.getPackageName();        
        Log.v("TaskManager:TaskManagerActivity", "Kill runningApplication! " + packageName);
        mPkgInfo.killPackage(packageName, true);

        try {
            if ("com.android.browser".equals(packageName)) {

            } else if ("com.sec.android.app.videoplayer".equals(packageName)) {

            } else if ("com.samsung.music".equals(packageName)) {
            } else if ("com.android.music".equals(packageName)) {
            } else if ("com.sec.android.app.music".equals(packageName)) {
            } else if ("com.android.settings".equals(packageName)) {
            } else if ("com.sec.android.app.camera".equals(packageName)) {
            }

        } catch (Exception e) {
            Log.d("TaskManager:TaskManagerActivity", "MSG_KILL - not support SecHardwareInterface");
        }
        mPackageInfoAdapter.removeItem(item);
        onChangedPackageList(null);
    }

    /**
     * Only killable items are ended, but the adapter list is cleared entirely. Rows for apps that
     * are still running come back on a later PackageMonitor pass that sees a changed list. The
     * toast appears even when there was no list.
     */
    void killAll() {
        List<PackageInfoItem> list = mPackageInfoAdapter.getList();

        if (null != list) {
            for (PackageInfoItem p : list) {
                if (p.isCanKilled()) {
                    Log.v("TaskManager:TaskManagerActivity", "Kill runningApplication! " + p.getPackageName());
                    mPkgInfo.killPackage(p.getPackageName(), true);
                }
            }
            mPackageInfoAdapter.setList(null);
            onChangedPackageList(null);
        }
        Toast.makeText(TaskManagerActivity.this, getText(R.string.kill_all_notification), Toast.LENGTH_SHORT).show();
    }

    /**
     * Polls the running-package list every UPDATE_TIME ms. onStart sets mFirstTime so the first
     * pass publishes even when the list is unchanged.
     */
    class PackageMonitor extends Monitor {
        boolean mFirstTime = false;   // forces a full refresh on the first pass after start

        @Override
        protected int getInterval() {
            return UPDATE_TIME;
        }

        @Override
        protected boolean onStart() {
            mFirstTime = true;
            return false;
        }

        @Override
        protected void onMonitor() {
            // A null adapter list counts as a change. Otherwise lists of different sizes, or a new
            // item not found in the old list, count as changes: old [A,B] against new [A,C] is
            // changed because C is missing, and old [A,B] against [A,B,C] is changed by size.
            boolean isChanged = true;
            List<PackageInfoItem> oldList = mPackageInfoAdapter.getList();
            List<PackageInfoItem> newList = mPkgInfo.getRunningAppPackageList(true);

            if (null != oldList) {
                isChanged = false;

                if (oldList.size() == newList.size()) {
                    for (PackageInfoItem item : newList) {
                        // Checking isRunning inside the loop lets a stop end a pass early, and
                        // nothing is published for that pass.
                        if (!isRunning()) {
                            return;
                        }

                        if (!oldList.contains(item)) {
                            isChanged = true;
                        }
                    }
                } else {
                    isChanged = true;
                }
            }

            if (isChanged || mFirstTime) {
                for (PackageInfoItem item : newList) {
                    if (!isRunning()) {
                        return;
                    }

                    // Each item's intent and task id are reset before setRecentTaskIntentInfo
                    // runs, so values from an earlier pass don't survive.
                    item.setIntent(null); // initialize intent info for each package
                    item.setRecentTaskId(INVALID_ID); // initialize recent task id info for each package
                    mPkgInfo.loadIcon(item);
                    mPkgInfo.loadLabel(item);

                    Log.i(TAG, "new package : " + item.getAppName());
                }
                mPkgInfo.setRecentTaskIntentInfo();

                // Labels have been reloaded above by this point, so this is where a locale change
                // started by MSG_LOCALE_CHANGE is finished: the cache is saved and the locale
                // config is written.
                if (Utils.isEnableUnusedAppsControl(TaskManagerActivity.this)) {
                    if (Utils.isLocaleChange(TaskManagerActivity.this)) {
                        Log.v(TAG, "Locale Changed Completed!!!");
                        PackageInfoItemFactory.getInstance(TaskManagerActivity.this.getApplicationContext()).saveCache();
                        Utils.writeLocaleConfig(TaskManagerActivity.this);
                    }
                }

                // The list is sorted before publishing so the adapter gets it already ordered.
                mPackageInfoAdapter.sort(newList);
                publishUi(newList);
            }

            // Cleared after a completed pass; an early return leaves it set.
            mFirstTime = false;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onUpdateUi(Object data) {
            // The data is the list published by onMonitor.
            List<PackageInfoItem> newList = (List<PackageInfoItem>) data;

            onChangedPackageList(newList);
        }
    }

	/**
	 * On each CPU-monitor update, recomputes memory and CPU use for every row in the adapter's
	 * list. Any memory difference counts as a change, but a CPU change must be at least 0.01:
	 * 0.123 to 0.130 differs by 0.007 and is ignored.
	 */
	private Observer mObserver = new Observer() {
        @Override
        public void onUpdate(Monitor monitor) {
        	boolean isChanged = false;
            List<PackageInfoItem> list = mPackageInfoAdapter.getList();

            if (null != list) {
                for (PackageInfoItem pkgInfo : list) {
                	// Stops the pass as soon as the monitor is no longer running.
                	if (monitor.isRunning()) {
                        boolean ChangedPkgInfo = false;

						long newMemUsed = mMemoryManager.getPackageUsedMem(pkgInfo);
						if (pkgInfo.getMemUsage() != newMemUsed) {
							ChangedPkgInfo = true;
							// Only memory changes set isChanged, because only memory order can
							// trigger the re-sort below.
							isChanged = ChangedPkgInfo;
							pkgInfo.setMemUsage(newMemUsed);
                            Log.i("TaskManager:TaskManagerActivity", "Observer(Mem)-" + pkgInfo.getAppName() + ":" + pkgInfo.getMemUsageString());
						}

                        float cpuUsage = mCpuMonitor.getPackageCpuUsage(pkgInfo);
                        if (Math.abs(cpuUsage - pkgInfo.getCpuUsage()) >= 0.01) {
                        	ChangedPkgInfo = true;
                            pkgInfo.setCpuUsage(cpuUsage);
                            Log.i("TaskManager:TaskManagerActivity", "Observer(Cpu)-" + pkgInfo.getAppName() + ":" + pkgInfo.getCpuRateFormatted());
                        }

                    	if (ChangedPkgInfo) {
							// Rows without a view holder are updated in the data but not
							// repainted.
							RunningAppsPackageInfoAdapter.AppViewHolder vh = pkgInfo.getViewHolder();
							if (null != vh) {
								monitor.publishUi(pkgInfo);
							}
                    	}
                    } else {
                        return;
                    }
                }

                // Re-sorts only in memory order, after a memory change, and when checkOrder(list)
                // returns true. publishUi(null) then asks for a full list refresh instead of row
                // updates.
                if (isChanged && ORDER_MEM == mPackageInfoAdapter.getSortOrder()
                        && mPackageInfoAdapter.checkOrder(list)) {
                    mPackageInfoAdapter.sort(list);
                    monitor.publishUi(null);
                }
            }
        }

    	@Override
        public void onUpdateUi(Object obj) {
    		// A non-null item repaints only that row; null refreshes the whole list through
    		// onChangedPackageList.
    		if (null != obj) {
        		PackageInfoItem pkgInfo = (PackageInfoItem) obj;
	    		RunningAppsPackageInfoAdapter.AppViewHolder vh = pkgInfo.getViewHolder();
	    		if (null != vh) {
	    		    mPackageInfoAdapter.updateUi(vh);
	    		}
    		} else {
    		    Log.i("TaskManager:TaskManagerActivity", "onUpdateUi : obj == null");
    		    onChangedPackageList(null);
    		}
        }
    };
}
