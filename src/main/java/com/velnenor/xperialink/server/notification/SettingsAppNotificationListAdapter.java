package com.velnenor.xperialink.server.notification;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;

import java.util.List;

/**
 * Adapter for Android applications list.
 */
public class SettingsAppNotificationListAdapter extends ArrayAdapter<ApplicationInfo> {

    private static final String SUB_TAG = "[Server][" + SettingsAppNotificationListAdapter.class.getSimpleName() + "] ";

    private Context mContext;
    private LayoutInflater mInflater;
    private Callback mCallback = null;
    private boolean[] mCheckedList = null;
    private List<ApplicationInfo> mAppList = null;


    /**
     * Handles actions that happened on list item.
     */
    public interface Callback {

        /**
         * Invoked when check box state is changed.
         * @param position Position of item whose state is changed.
         * @param checked true if check box is checked.
         */
        void onApplicationCheckChanged(int position, boolean checked);
    }

    /**
     * Constructor.
     * @param context {@link Context}
     * @param layoutId Id of layout
     * @param callback Callback
     * @param appList List of {@link ApplicationInfo}
     * @param checkedList List of checked package names.
     */
    public SettingsAppNotificationListAdapter(Context context, int layoutId, Callback callback, List<String> checkedList,
            List<ApplicationInfo> appList) {
        super(context, layoutId, appList);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallback = callback;
        mAppList = appList;

        // One flag is kept per list position. A package in checkedList that is not in appList has
        // no effect.
        mCheckedList = new boolean[appList.size()];
        if(checkedList != null) {
            for(String pkgName : checkedList) {
                for(int i = 0; i < appList.size(); i++) {
                    ApplicationInfo pkgInfo = appList.get(i);
                    if(pkgName.equals(pkgInfo.packageName)) {
                        mCheckedList[i] = true;
                    }
                }
            }
        }
    }

    /**
     * Broadcast action sent when the check state of an application changes
     */
    public static final String ACTION_SETTINGS_APP_NOTIFICATION_CHECK_CHANGED =
            "com.velnenor.xperialink.server.notification.action.ACTION_SETTINGS_APP_NOTIFICATION_CHECK_CHANGED";

    /**
     * Parameter for broadcast of state changed application notification
     */
    public static final String EXTRA_PACKAGE_NAME =
            "com.velnenor.xperialink.server.notification.extra.EXTRA_PACKAGE_NAME";

    public static final String EXTRA_CHECKED =
            "com.velnenor.xperialink.server.notification.extra.EXTRA_CHECKED";

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        XlLog.d(SUB_TAG, "getView : " + position + " : " + convertView);
        View view = convertView;
        if (view == null) {
            view =  mInflater.inflate(R.layout.server_settings_app_notification_item, null);
        }
        // The listener is replaced on every bind because recycled views may show a different
        // position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XlLog.d(SUB_TAG, "onClick : " + position + " : " + !mCheckedList[position]);
                // setViewCheckBox compares the new state with the stored one to decide whether to
                // notify, so the stored flag must be flipped only after that call.
                setViewCheckBox(v, position, !mCheckedList[position]);
                mCheckedList[position] = !mCheckedList[position];
            }
        });

        // Set content
        ApplicationInfo appInfo = getItem(position);
        PackageManager pm = mContext.getPackageManager();
        TextView appName = (TextView) view.findViewById(R.id.server_app_notification_list_text);
        appName.setText(appInfo.loadLabel(pm).toString());
        ImageView appIcon = (ImageView) view.findViewById(R.id.server_app_notification_list_image);
        appIcon.setImageDrawable(appInfo.loadIcon(pm));
        setViewCheckBox(view, position, mCheckedList[position]);
        return view;
    }

    @Override
    public void add(ApplicationInfo object) {
        // The flag array is grown by one, and a newly added application starts out checked.
        boolean[] tmpBool = new boolean[getCount() + 1];
        for(int i = 0; i < getCount(); i++) {
            tmpBool[i] = mCheckedList[i];
        }
        // getCount still returns the old size here, because super.add has not run yet.
        tmpBool[getCount()] = true;
        mCheckedList = tmpBool;
        super.add(object);
    }

    private void setViewCheckBox(View v, int position, boolean checked) {
        // Update check box
        CheckBox cBox = (CheckBox) v.findViewById(R.id.server_app_notification_list_checkbox);
        cBox.setChecked(checked);

        // The callback and the broadcast fire only when the state actually changes, so re-binding
        // a view with its stored state stays silent.
        if(mCheckedList[position] != checked) {
            mCallback.onApplicationCheckChanged(position, checked);
            Intent intent = new Intent(ACTION_SETTINGS_APP_NOTIFICATION_CHECK_CHANGED);
            intent.putExtra(EXTRA_PACKAGE_NAME, mAppList.get(position).packageName);
            intent.putExtra(EXTRA_CHECKED, checked);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Updates item state if its package name is same.
     * @param packageName Package name of the application.
     * @param checked State of check box
     */
    public void updateCheckedList(String packageName, boolean checked) {
        // Only the stored flag changes here. Visible check boxes update on the next getView.
        for(int i = 0; i < mAppList.size(); i++) {
            ApplicationInfo pkgInfo = mAppList.get(i);
            if(packageName.equals(pkgInfo.packageName)) {
                mCheckedList[i] = checked;
            }
        }
    }
}
