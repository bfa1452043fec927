/*
 * Binds a list of PackageInfoItem entries to rows that show each app's name, icon, a last-used or
 * install date and a delete button. The owning screen supplies the list with setList, may reorder
 * it with sort, and passes shared click and touch listeners that every row's button receives.
 * Refreshes through notifyDataSetChanged are held back while the scroll state is not idle or the
 * button-pressed flag is set. The caller must update both flags and call notifyDataSetChanged
 * again once they clear.
 */
package com.sec.android.app.taskmanager.activity;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sec.android.app.taskmanager.PackageInfoItem;
import com.sec.android.app.taskmanager.R;
import com.sec.android.app.taskmanager.activity.comparator.LastUsedTimeOverPeriodComparator;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UnusedAppsPackageInfoAdapter extends BaseAdapter {

    /**
     * Holds the caller's list itself, not a copy; a null list makes getCount report zero, so no
     * rows are shown.
     */
    private List<PackageInfoItem> mAppList;
    private Context mContext;
    private LayoutInflater mInflater;
    private OnClickListener mClickListener;
    private OnTouchListener mTouchListener;

    /**
     * Last scroll state reported by the owning list; refreshes happen only while it equals
     * SCROLL_STATE_IDLE.
     */
    private int scrollState;
    /**
     * Set by the caller while a row button is held down; true suppresses refreshes.
     */
    private boolean buttonPressed = false;

    public UnusedAppsPackageInfoAdapter(Context context) {
        this.mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mAppList == null ? 0 : mAppList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAppList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so ids change whenever sort or setList reorders the
        // items.
        return position;
    }

    /**
     * Returns the live list, so changes made through it show on the next refresh that is allowed
     * through.
     */
    public List<PackageInfoItem> getBaseAppList() {
        return mAppList;
    }

    public void setList(List<PackageInfoItem> list) {
        mAppList = list;
    }

    public void setOnClickListener(OnClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void setOnTouchListener(OnTouchListener touchListener) {
        mTouchListener = touchListener;
    }

    /**
     * Formats with the default locale and time zone; getView relies on the year being the first
     * slash-separated field.
     */
    private String getDateString(long millis) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        Date date = new Date(millis);
        String dateTime = formatter.format(date);
        return dateTime;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder viewHolder;
        View view = null;

        // A position past the end of the list (it shrank while a refresh was skipped) is logged
        // and gets a blank row, which the next refresh replaces.
        if (position >= mAppList.size()) {
            Log.w("UnusedAppsPackageInfoAdapter", "Invalid view position:" + position + ", actual size is:"
                    + mAppList.size());
            view = mInflater.inflate(R.layout.manage_unused_applications_item, null);
        } else {
            // Rows are inflated once and then recycled; the holder stored in the tag spares
            // findViewById lookups on reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.manage_unused_applications_item, null);

                viewHolder = new AppViewHolder();
                viewHolder.appName = (TextView) convertView.findViewById(R.id.app_name);
                viewHolder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
                viewHolder.appDetail = (TextView) convertView.findViewById(R.id.app_detail);
                viewHolder.button = (Button) convertView.findViewById(R.id.delete);

                viewHolder.button.setText(R.string.delete);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (AppViewHolder) convertView.getTag();
            }

            PackageInfoItem pkgInfo = mAppList.get(position);

            if (pkgInfo != null) {

                // Only the enabled state depends on isCanKilled; the button is also made visible
                // when the app can be killed.
                if (pkgInfo.isCanKilled()) {
                    viewHolder.button.setEnabled(true);
                    viewHolder.button.setVisibility(View.VISIBLE);
                } else {
                    if (pkgInfo.isCanKilled()) {
                        viewHolder.button.setEnabled(true);
                    } else {
                        viewHolder.button.setEnabled(false);
                    }
                }

                // Falls back to the package name when no app label was loaded.
                if (pkgInfo.getAppName() == null) {
                    viewHolder.appName.setText(pkgInfo.getPackageName());
                } else {
                    viewHolder.appName.setText(pkgInfo.getAppName());
                }

                long lastUsedTime = pkgInfo.getlastAccessedOverPeriodTime();

                // Negative times are clamped to the epoch, which the five-year check below treats
                // as too old.
                if(lastUsedTime < 0) lastUsedTime = 0;

                Date Onlydate = new Date();
                int currentYear = Onlydate.getYear() + 1900;
                String lastUsedDate = getDateString(lastUsedTime);

                // Ldate[0] is the year from the yyyy field; with lastUsedTime clamped to 0 it is
                // the epoch year, so the install date is shown instead.
                String Ldate[] = lastUsedDate.split("/");

                // Fall back to the install date when the last-used time is more than five years back
                if(currentYear - 5 > Integer.parseInt(Ldate[0])) {
                    viewHolder.appDetail.setText(String.format(
                            mContext.getString(R.string.detail_time_last_used), getDateString(pkgInfo.getInstalledTime())));
                    viewHolder.appIcon.setImageDrawable(pkgInfo.getAppIcon());

                } else {

                    viewHolder.appDetail.setText(String.format(
                            mContext.getString(R.string.detail_time_last_used), getDateString(lastUsedTime) ) );
                    viewHolder.appIcon.setImageDrawable(pkgInfo.getAppIcon());

                }


                // Keeping the button out of focus handling leaves focus and row clicks with the
                // list row itself.
                viewHolder.button.setFocusable(false);
                viewHolder.button.setClickable(false);
                // The row position is the only per-row data attached to the button, so the shared
                // listeners can read it from the tag to find the item.
                viewHolder.button.setTag(position);
                viewHolder.button.setContentDescription(mContext.getResources().getString(R.string.delete));
                viewHolder.button.setOnTouchListener(mTouchListener);
                viewHolder.button.setOnClickListener(mClickListener);
            }

            view = convertView;
        }
        return view;
    }

    public int getScrollState() {
        return scrollState;
    }

    public void setScrollState(int scrollState) {
        this.scrollState = scrollState;
    }

    public boolean isButtonPressed() {
        return buttonPressed;
    }

    public void setButtonPressed(boolean buttonPressed) {
        this.buttonPressed = buttonPressed;
    }

    @Override
    public void notifyDataSetChanged() {
        // Skipping the super call leaves the list showing old rows until a later call passes both
        // checks, which is why getView guards against positions beyond the current size.
        if ( (!isButtonPressed()) && (getScrollState() == OnScrollListener.SCROLL_STATE_IDLE) )
            super.notifyDataSetChanged();
    }

    /**
     * Orders ascending by each item's over-period count, with null or unnamed items last; any
     * exception is logged at verbose level and swallowed, and no refresh is triggered here.
     */
    public void sort() {
        try {
            Collections.sort(mAppList, new LastUsedTimeOverPeriodComparator(mContext));
        } catch (Exception e) {
            Log.v("UnusedAppsPackageInfoAdapter", "sort() exception", e);
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the lookups.
     */
    static class AppViewHolder {
        TextView appName;
        ImageView appIcon;
        TextView appDetail;
        Button button;
    }
}
