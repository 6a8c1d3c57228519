/*
 * Adapts a caller-supplied list of Preference entries to a ListView. Each row is inflated fresh
 * from its entry's layout resource, and the entry's optional title and summary TextViews are then
 * filled in. The adapter keeps the caller's list object itself, so add, remove and clear change
 * that same list. DevicePreference adds two string fields to a row. TextViewHolder pairs a
 * TextView id with the text to show in it.
 */
package com.velnenor.xperialink.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Preference Base List Adapter.
 */
public class PreferenceListAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private List<PreferenceListAdapter.Preference> mPreferences = null;

    /**
     * Default Contructor.
     */
    public PreferenceListAdapter(LayoutInflater inflater, List<Preference> preferences) {
        // Both arguments are required and any null throws at construction, so the other methods
        // can use the fields without null checks.
        if (inflater == null || preferences == null) {
            throw new IllegalArgumentException("invalid parameter");
        }
        mInflater = inflater;
        // The list is stored by reference, not copied, so changes made by the caller and by this
        // adapter are visible to each other.
        mPreferences = preferences;
    }

    /**
     * Add Preference.
     *
     * @param preference preference
     */
    public void add(Preference preference) {
        mPreferences.add(preference);
    }

    /**
     * Remove Preference.
     *
     * @param position change list position
     */
    public void remove(int position) {
        // Positions outside 0 to size-1 are ignored silently; on a 3-item list, remove(-1) and
        // remove(3) both do nothing.
        if (position >= 0 && getCount() > position) {
            mPreferences.remove(position);
        }
    }

    /**
     * Clear Preference.
     */
    public void clear() {
        mPreferences.clear();
    }

    @Override
    public int getCount() {
        return mPreferences.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused; every call inflates a new row and passes no parent, so the
        // row is not attached here.
        View viewPreferenceItem = null;

        // Get Target Preference
        Preference preference = mPreferences.get(position);

        // layoutResIdから新しいViewを作成
        viewPreferenceItem = mInflater.inflate(preference.layoutResId, null);

        // Title and summary are optional; when present, their viewResId must name a TextView in
        // the inflated layout, because the lookup result is used without a null check.
        if (preference.title != null) {
            // Titleがある場合

            TextView viewTitle = (TextView) viewPreferenceItem.findViewById(preference.title.viewResId);
            viewTitle.setText(preference.title.text);
        }


        if (preference.summary != null) {
            // Summaryがある場合

            TextView viewSummary = (TextView) viewPreferenceItem.findViewById(preference.summary.viewResId);
            viewSummary.setText(preference.summary.text);
        }

        return viewPreferenceItem;
    }

    @Override
    public Preference getItem(int position) {
        // Unlike getView, an out-of-range position returns null instead of throwing.
        return position >= 0 && getCount() > position ? mPreferences.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so after a removal the same entry can report a different
        // id.
        return position;
    }

    /**
     * Preference.
     */
    public static class Preference {
        /**
         * All fields are public and mutable; getView reads them each time it runs, so edits show
         * on the next redraw.
         */
        public int layoutResId;
        public TextViewHolder title = null;
        public TextViewHolder summary = null;
        public Preference(int resId) {
            layoutResId = resId;
        }
    }

    /**
     * Device Preference.
     */
    public static class DevicePreference extends Preference {
        /**
         * Plain data carried with the row; getView never reads it.
         */
        public String deviceAddress = null;
        public String userSerialNo = null;
        /**
         * Contructor.
         *
         * @param resId Preference layout resource ID
         * @param address Device Address
         * @param serialNo User Serial No
         */
        public DevicePreference(int resId, String address, String serialNo) {
            super(resId);
            deviceAddress = address;
            userSerialNo = serialNo;
        }
    }

    /**
     * TextViewHolder.
     */
    public static class TextViewHolder {
        public int viewResId;
        public String text = null;
        /**
         * Default Contructor.
         *
         * @param resId TextView Id
         */
        public TextViewHolder(int resId) {
            viewResId = resId;
        }
    }
}
