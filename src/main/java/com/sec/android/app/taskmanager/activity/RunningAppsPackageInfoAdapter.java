/*
 * Backs a list of running app packages, where each row shows an icon, a name, a RAM/CPU detail
 * line and a kill button. getView inflates a row or reuses a recycled one, caches its child views
 * in an AppViewHolder tagged on the row and on its children, and links holder and item both ways;
 * updateUi then sets the button state, its colour and the detail text. The list is swapped whole
 * through setList, and removeItem builds a copy before removing. sort and checkOrder share one
 * comparator picked from mSortOrder and call updateStartTime on the list first when ordering by
 * start time.
 */
package com.sec.android.app.taskmanager.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.android.app.taskmanager.PackageInfoItem;
import com.sec.android.app.taskmanager.R;
import com.sec.android.app.taskmanager.Utils;
import com.sec.android.app.taskmanager.activity.comparator.AlphaComparator;
import com.sec.android.app.taskmanager.activity.comparator.CpuUsageComparator;
import com.sec.android.app.taskmanager.activity.comparator.MemoryUsageComparator;
import com.sec.android.app.taskmanager.activity.comparator.ProcessStartTimeComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RunningAppsPackageInfoAdapter extends BaseAdapter {
    /**
     * Uses the runtime class name, so a subclass logs under its own tag.
     */
    private final String TAG = "TaskManager:" + getClass().getSimpleName();
    private Context mContext;
    private LayoutInflater mInflater;
    private List<PackageInfoItem> mAppList;

    private View.OnClickListener mClickListener;
    private View.OnTouchListener mTouchListener;

    /**
     * Taken from the first inflated button before any colour is set on it, and used later to undo
     * the red highlight.
     */
    private ColorStateList mDefaultButtonTextColor;
    /**
     * Cached by getSortComparator and shared by sort and checkOrder.
     */
    private Comparator<PackageInfoItem> mComparator;
    // 0: start time, 1: CPU usage, 2: memory usage, 3: alphabetical
    private int mSortOrder = 2;

    public RunningAppsPackageInfoAdapter(Context context) {
    	mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // A list that was never set counts as empty, not as an error.
        return mAppList == null ? 0 : mAppList.size();
    }

    public PackageInfoItem getItem(int position) {
        if (mAppList == null) {
            Log.e(TAG, "getItem() : List is NULL.");
            return null;
        }
        // No bounds check is made, so an index outside the list throws from List.get.
        return mAppList.get(position);
    }

    public void removeItem(PackageInfoItem item) {
        if (mAppList != null) {
            // The removal works on a copy, so the list given earlier to setList or returned by
            // getList is left as it was; remove drops only the first equal element.
            List<PackageInfoItem> newList = new ArrayList<PackageInfoItem>(mAppList);
            newList.remove(item);
            setList(newList);
        }
    }

    public long getItemId(int position) {
        return position;
    }

    public List<PackageInfoItem> getList() {
        return mAppList;
    }

    public void setList(List<PackageInfoItem> list) {
        // Keeps the caller's reference without copying it, so later changes to that list show
        // through this adapter.
        mAppList = list;
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void setOnTouchListener(View.OnTouchListener touchListener) {
        mTouchListener = touchListener;
    }


    /**
     * Gives the RAM and CPU parts, skipping any that is empty; mem "12MB" and cpu "3%" give "<ram
     * label>: 12MB, <cpu label>: 3%", and both empty gives "". When RTL numbers are on, only the
     * RAM part puts its value before its label.
     */
    private String getDetailString(PackageInfoItem p) {
    	StringBuilder b = new StringBuilder();
    	String cpu = p.getCpuRateFormatted();
    	String mem = p.getMemUsageString();

    	if (!"".equals(mem)) {
    	    if(Utils.isSupportRTLNumber()) {
                b.append(mem).append(": ").append(mContext.getText(R.string.item_ram));
            } else {
                b.append(mContext.getText(R.string.item_ram)).append(": ").append(mem);
            }
    	}

    	if (!"".equals(cpu)) {
    		// The separator goes in only when a RAM part was written first.
    		if (b.length() != 0) b.append(", ");
            b.append(mContext.getText(R.string.item_cpu)).append(": ").append(cpu);
    	}

    	return b.toString();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        AppViewHolder viewHolder = null;
        // A null item (no list set) makes getView return no row at all.
        final PackageInfoItem pkgInfo = getItem(position);

        if (pkgInfo == null) {
            Log.e(TAG, "getView() : pkgInfo is NULL.");
            return null;
        }

        // A new row is inflated only when no recycled view is passed in; otherwise the holder is
        // read back from the row's tag.
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.manage_applications_item, parent, false/*attachToRoot*/);

            viewHolder = new AppViewHolder();
            viewHolder.itemLayout = (LinearLayout) rowView.findViewById(R.id.item_layout);
            viewHolder.appName = (TextView) rowView.findViewById(R.id.app_name);
            viewHolder.appIcon = (ImageView) rowView.findViewById(R.id.app_icon);
            viewHolder.appDetail = (TextView) rowView.findViewById(R.id.app_detail);
            viewHolder.button = (Button) rowView.findViewById(R.id.kill_button);
            viewHolder.serviceDrawable = mContext.getResources().getDrawable(R.drawable.item_service_bg);

            // Only the first inflated button is sampled, and at that point no colour has been set
            // on it yet.
            if (mDefaultButtonTextColor == null) {
            	mDefaultButtonTextColor = viewHolder.button.getTextColors();
            }

            // Tagging each child lets click and touch listeners reach the holder, and through it
            // the item, from the view they receive.
            viewHolder.appIcon.setTag(viewHolder);
            viewHolder.appName.setTag(viewHolder);
            viewHolder.appDetail.setTag(viewHolder);
            viewHolder.button.setTag(viewHolder);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (AppViewHolder) rowView.getTag();
        }

        // The item keeps its current holder, so code holding only the item can find the row to
        // update.
        pkgInfo.setViewHolder(viewHolder);
        viewHolder.pkgInfo = pkgInfo;
        viewHolder.appIcon.setImageDrawable(pkgInfo.getAppIcon());

        // A missing app name falls back to the package name.
        if (pkgInfo.getAppName() == null) {
            viewHolder.appName.setText(pkgInfo.getPackageName());
        } else {
            viewHolder.appName.setText(pkgInfo.getAppName());
        }

        // Recycled rows keep their old state, so selection and button setup are reset and
        // listeners attached again on every bind.
        viewHolder.appName.setSelected(false);
        viewHolder.appDetail.setSelected(false);
        viewHolder.button.setFocusable(false);
        viewHolder.button.setClickable(true);
        viewHolder.button.setOnClickListener(mClickListener);
        viewHolder.button.setOnTouchListener(mTouchListener);
        viewHolder.button.setContentDescription(mContext.getResources().getString(R.string.kill));

        // The row layout is made focusable only for items without an intent.
        if (pkgInfo.getIntent() == null) {
            viewHolder.itemLayout.setFocusable(true);
        } else {
            viewHolder.itemLayout.setFocusable(false);
        }

        updateUi(viewHolder);

        return rowView;
    }


    /**
     * Needs viewHolder.pkgInfo already set, as getView does; it can be called again to refresh a
     * visible row without a full rebind.
     */
    public void updateUi(AppViewHolder viewHolder) {
    	PackageInfoItem pkgInfo = viewHolder.pkgInfo;

        if (pkgInfo.isCanKilled()) {
        	viewHolder.button.setEnabled(true);
        } else {
        	viewHolder.button.setEnabled(false);
        }

        updateButtonTextColor(viewHolder);
        viewHolder.appDetail.setText(getDetailString(pkgInfo));
    }

    public static class AppViewHolder {
        public PackageInfoItem pkgInfo;

        LinearLayout itemLayout;
        ImageView appIcon;
        TextView appName;
        TextView appDetail;
        Button button;
        Drawable serviceDrawable;
    }


    /**
     * Usage must be strictly above 10.0, so 10.0 keeps the default colour and 10.1 turns red; if
     * no default was saved yet, the colour is left unchanged and an error is logged.
     */
    public void updateButtonTextColor(AppViewHolder viewHolder) {
    	PackageInfoItem pkgInfo = viewHolder.pkgInfo;
        Button btn = viewHolder.button;
        // Usage above 10.0 paints the kill button red. Anything else reverts to the saved default
        // colours.
        if (pkgInfo.getCpuUsage() > 10.0F) {
        	btn.setTextColor(Color.RED);
        } else {
        	if (mDefaultButtonTextColor != null) {
        		btn.setTextColor(mDefaultButtonTextColor);
        	} else {
        		Log.e(TAG, "updateButtonTextColor() : pkgInfo is NULL.");
        	}
        }
    }

    /**
     * Sorts the given list in place; an unknown sort order yields no comparator, and the list is
     * left untouched.
     */
    public void sort(List<PackageInfoItem> packageList) {
        Comparator<PackageInfoItem> comparator = getSortComparator();
        if (comparator != null) {
            if (comparator instanceof ProcessStartTimeComparator) {
            	((ProcessStartTimeComparator) comparator).updateStartTime(packageList);
            }
            Collections.sort(packageList, comparator);
        }
    }

    /**
     * Returns true as soon as one adjacent pair compares above zero, which means the list is out
     * of order; lists with fewer than two items, or no comparator, give false.
     */
    public boolean checkOrder(List<PackageInfoItem> packageList) {
        Comparator<PackageInfoItem> comparator = getSortComparator();
        if (comparator == null) return false;

        if (comparator instanceof ProcessStartTimeComparator) {
        	((ProcessStartTimeComparator) comparator).updateStartTime(packageList);
        }

        boolean bChanged = false;
        if (packageList.size() >= 2) {
            for (int i = 0; i < packageList.size() - 1; i++) {
                if (comparator.compare(packageList.get(i), packageList.get(i + 1))
                        > 0) {
                    bChanged = true;
                    break;
                }
            }
        }

        return bChanged;
    }

    public int getSortOrder() {
        return mSortOrder;
    }

    /**
     * Since getSortOrder returns mSortOrder itself, the two always match, so a comparator is built
     * only on the first call and then reused. A value outside 0 to 3 leaves it null; the default
     * of 2 picks memory usage.
     */
    public Comparator<PackageInfoItem> getSortComparator() {
        int sortOrder = getSortOrder();
        if (mComparator == null || mSortOrder != sortOrder) {
            if (sortOrder == 0) {
            	mComparator = new ProcessStartTimeComparator();
            } else if (sortOrder == 1) {
            	mComparator = new CpuUsageComparator();
            } else if (sortOrder == 2) {
            	mComparator = new MemoryUsageComparator();
            } else if (sortOrder == 3) {
            	mComparator = new AlphaComparator();
            }
        }
        mSortOrder = sortOrder;

        return mComparator;
    }
}
