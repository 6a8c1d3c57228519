/*
 * Turns the phone's app notifications into list rows and runs each row's pop-up menu. getView
 * builds every row fresh: it fetches both icons from the listener by the notification's index and
 * lets AppNotificationUtil lay them out, then uses the mirroring flags to decide whether the row
 * shows a mirroring mark or a progress indicator. The menu button appears only when the row can be
 * dismissed or the app's pop-ups can be toggled, and the menu built for it forwards the choice to
 * the listener. At most one menu is open at a time; it is tracked in mPopupMenu and cleared when
 * it closes.
 */
package com.velnenor.xperialink.client.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.json.AppNotificationInfo;

import java.util.List;

/**
 * Adapter for the phone's app notifications: one row per notification with its icons, app name,
 * title, text and time. Each row has a menu to dismiss the notification on the phone and to choose
 * whether the app's notifications pop up on this device.
 */
public class AppNotificationListAdapter extends ArrayAdapter<AppNotificationInfo> {

    private static final String SUB_TAG = "[Client][" + AppNotificationListAdapter.class.getSimpleName() + "] ";

    /**
     * The item ids only tell the two entries of this adapter's menu apart.
     */
    private static final int MENU_ID_SHOW_POPUP = 1;
    private static final int MENU_ID_DISMISS = 2;

    /**
     * Oldest server version that answers the apps-to-notify toggle: the one from which the server
     * sends app notifications at all. The exact version cannot be inferred.
     */
    private static final String APPS_TO_NOTIFY_SUPPORTED_VERSION = "3.0";

    /**
     * Gives the adapter what it does not hold itself and takes the row menu's requests.
     */
    public interface AppNotificationsListAdapterListener {
        /**
         * @param index the notification's index.
         * @return its large icon, or null if it has none.
         */
        Bitmap getLargeIcon(String index);

        /**
         * @param index the notification's index.
         * @return its small icon, or null if it has none.
         */
        Bitmap getSmallIcon(String index);

        /**
         * @return the version of the connected phone's side, 0 if not known.
         */
        int getServerXLVersion();

        /**
         * Turns the pop-ups of the package's notifications on or off on the phone.
         * @param packageName the app's package.
         */
        void toggleAppsToNotify(String packageName);

        /**
         * @return the action key of the notification that screen mirroring is being started
         *         for, or null.
         */
        String getStartMirroringItemActionKey();

        /**
         * @return true if notifications may pop up on this device.
         */
        boolean canShowNotificationPopup();

        /**
         * Dismisses the notification on the phone.
         * @param key the notification's cancel key.
         */
        void cancelNotification(String key);
    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int mLayoutId;
    private final AppNotificationsListAdapterListener mListener;
    /**
     * Set by the owner; like changes to the data, they show only once the list is redrawn.
     */
    private boolean mScreenMirroringSupported = false;
    private boolean mScreenMirroringStarting = false;
    /**
     * The open row menu, or null. showPopupMenu replaces it, and dismissPopupMenu or the menu's
     * dismiss listener clears it.
     */
    private PopupMenu mPopupMenu = null;

    /**
     * @param context the context.
     * @param layoutId the row layout.
     * @param notifications the notifications shown; the caller changes it and calls
     *            notifyDataSetChanged.
     * @param listener the listener.
     */
    public AppNotificationListAdapter(Context context, int layoutId,
            List<AppNotificationInfo> notifications, AppNotificationsListAdapterListener listener) {
        super(context, layoutId, notifications);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutId = layoutId;
        mListener = listener;
    }

    /**
     * @param supported true if tapping a notification opens it through screen mirroring; such
     *            rows are marked.
     */
    public void setScreenMirroringSupported(boolean supported) {
        mScreenMirroringSupported = supported;
    }

    /**
     * @param starting true while screen mirroring is being started for the notification whose
     *            action key the listener gives; its row shows progress.
     */
    public void setScreenMirroringStarting(boolean starting) {
        mScreenMirroringStarting = starting;
    }

    /**
     * Closes the row menu if one is open.
     */
    public void dismissPopupMenu() {
        // The null check makes this a no-op when no menu is open.
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
            mPopupMenu = null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are not reused: the icon helper hides views and changes their layout parameters
        // for each notification.
        View view = mInflater.inflate(mLayoutId, parent, false);
        final AppNotificationInfo info = getItem(position);

        // A new holder per row; the helper reads the bitmaps, the colour and the server density
        // from it and works on the five views it names.
        AppNotificationIconInfo iconInfo = new AppNotificationIconInfo();
        iconInfo.largeIcon = mListener.getLargeIcon(info.index);
        iconInfo.smallIcon = mListener.getSmallIcon(info.index);
        iconInfo.largeIconView = (ImageView) view.findViewById(R.id.app_notification_item_large_icon);
        iconInfo.smallIconView = (ImageView) view.findViewById(R.id.app_notification_item_small_icon);
        iconInfo.smallIconFrameView =
                (ImageView) view.findViewById(R.id.app_notification_item_small_icon_frame);
        iconInfo.tinySmallIconView =
                (ImageView) view.findViewById(R.id.app_notification_item_tiny_small_icon);
        iconInfo.tinySmallIconFrameView =
                (ImageView) view.findViewById(R.id.app_notification_item_tiny_small_icon_frame);
        iconInfo.color = info.color;
        iconInfo.serverDensity = info.serverDensity;
        AppNotificationUtil.setAppNotificationIcon(mContext, iconInfo);

        ((TextView) view.findViewById(R.id.app_notification_item_app_name)).setText(info.appName);
        ((TextView) view.findViewById(R.id.app_notification_item_title)).setText(info.titleText);
        ((TextView) view.findViewById(R.id.app_notification_item_text)).setText(info.contentText);
        ((TextView) view.findViewById(R.id.app_notification_item_time)).setText(
                DateUtils.formatDateTime(mContext, info.when, DateUtils.FORMAT_SHOW_TIME));

        // A row opens through mirroring only when mirroring is supported and the notification has
        // an action key; supported with an empty key gives no mark.
        boolean opensByMirroring = mScreenMirroringSupported
                && !TextUtils.isEmpty(info.pendingIntentActionKey);
        // The short-circuit above ensures the key is non-empty before equals is called. Only the
        // row whose key matches the listener's is marked as starting, and a null key from the
        // listener never matches.
        boolean mirroringStarting = opensByMirroring && mScreenMirroringStarting
                && info.pendingIntentActionKey.equals(mListener.getStartMirroringItemActionKey());
        // The mark and the progress never show together. Example: supported, key set and starting
        // for another key gives the mark shown and the progress hidden.
        view.findViewById(R.id.app_notification_item_mirroring_icon).setVisibility(
                opensByMirroring && !mirroringStarting ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.app_notification_item_mirroring_progress).setVisibility(
                mirroringStarting ? View.VISIBLE : View.GONE);

        // Dismissal needs both the clearable flag and a cancel key to send.
        final boolean canDismiss = info.isClearable && !TextUtils.isEmpty(info.cancelKey);
        // Both must hold: pop-ups are allowed on this device, and the phone's version is at least
        // APPS_TO_NOTIFY_SUPPORTED_VERSION as versionCheck reads it.
        final boolean canTogglePopup = mListener.canShowNotificationPopup()
                && mListener.getServerXLVersion()
                        >= XperiaLinkUtility.versionCheck(APPS_TO_NOTIFY_SUPPORTED_VERSION);
        View menuButton = view.findViewById(R.id.app_notification_item_menu_button);
        menuButton.setVisibility(canDismiss || canTogglePopup ? View.VISIBLE : View.GONE);
        // The listener is set even when the button is hidden; the flags it captures come from this
        // bind, so the menu matches what the row showed.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v, info, canDismiss, canTogglePopup);
            }
        });
        return view;
    }

    private void showPopupMenu(View anchor, final AppNotificationInfo info, boolean canDismiss,
            boolean canTogglePopup) {
        XlLog.d(SUB_TAG, "showPopupMenu : " + info.packageName);
        // Closes any menu still open from another row before the new one takes its place in the
        // field.
        dismissPopupMenu();
        mPopupMenu = new PopupMenu(mContext, anchor);
        Menu menu = mPopupMenu.getMenu();
        if (canTogglePopup) {
            // The check mark shows the app's current appsToNotify value; tapping the entry sends a
            // toggle rather than a new state.
            menu.add(Menu.NONE, MENU_ID_SHOW_POPUP, Menu.NONE,
                    R.string.xl_client_strings_device_settings_show_popup_txt)
                    .setCheckable(true).setChecked(info.appsToNotify);
        }
        if (canDismiss) {
            menu.add(Menu.NONE, MENU_ID_DISMISS, Menu.NONE,
                    R.string.xl_client_strings_notification_menu_dismiss_txt);
        }
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == MENU_ID_SHOW_POPUP) {
                    mListener.toggleAppsToNotify(info.packageName);
                } else if (item.getItemId() == MENU_ID_DISMISS) {
                    mListener.cancelNotification(info.cancelKey);
                }
                // Returning true marks the click as handled for every item.
                return true;
            }
        });
        mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Clears the field only if it still holds this menu, so closing an old menu after
                // a new one has opened leaves the new one tracked.
                if (mPopupMenu == menu) {
                    mPopupMenu = null;
                }
            }
        });
        mPopupMenu.show();
    }
}
