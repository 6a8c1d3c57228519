/*
 * Keeps the home-screen widgets in step with the link service's connections by mapping each widget
 * id to the connection it shows, or to null for a setup widget. A single instance binds once to
 * the service, builds that map from stored preferences and the service's connection list, then
 * unbinds and releases a latch that toggleWidget waits on. Most public methods only post messages
 * to a private handler thread. There WidgetViewHandlerCallback changes the map, redraws
 * RemoteViews through AppWidgetManagerEx and writes the map back to SharedPreferences after each
 * message it handles successfully. toggleWidget instead runs on the caller's thread, starting a
 * connect or disconnect and drawing the transitional views itself.
 */
package com.velnenor.xperialink.client;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.View;
import android.widget.RemoteViews;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.XperiaLinkService.ConnectionInfo;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.XperiaLinkWidgetProvider2;
import com.velnenor.xperialink.common.wrapper.AppWidgetManagerEx;
import com.velnenor.xperialink.common.wrapper.CountDownLatchEx;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holder class of widget
 */
public final class XperiaLinkWidgetManager {

    /**
     * Prefix put before this class's debug log messages.
     */
    private static final String SUB_TAG = "[" + XperiaLinkWidgetManager.class.getSimpleName() + "] ";
    /**
     * Action of the broadcast fired when a connection widget's status button is tapped.
     * createAppWidgetRemoteViews builds it with the widget id, the drawn connection state and the
     * device address as extras, and limits it to this package.
     */
    public static final String ACTION_PENDING_TOGGLE_CONNECTION_REQUEST = "com.sonyericsson.xperialink.client.ACTION_PENDING_TOGGLE_CONNECTION_REQUEST";
    /**
     * Preference file holding the persisted map. NUMBER_OF_WIDGET holds the entry count n. For
     * each i from 0 to n-1, widget_id_i holds one widget id and device_address_i its server
     * address, with an empty address for a setup widget.
     */
    private static final String SHARED_PREFERENCES_NAME = "xperia_link_widget_settings";
    private static final String NUMBER_OF_WIDGET = "number_of_widget";
    private static final String SHARED_PREFS_KEY_PREFIX_WIDGET_ID = "widget_id_";
    private static final String SHARED_PREFS_KEY_PREFIX_DEVICE_ADDRESS = "device_address_";

    /**
     * Created by the first getInstance call and cleared by removeInstance.
     */
    private static XperiaLinkWidgetManager sSelf = null;
    /**
     * Maps a widget id to the connection it displays, with a null value marking a setup widget. It
     * stays null until onServiceConnected builds it. LinkedHashMap keeps insertion order, so
     * persisted indexes follow the order in which ids were added.
     */
    private Map<Integer, ConnectionInfo> mAppWidgetIdMap = null;
    /**
     * Runs on mWidgetViewHandlerThread. Messages posted by the public methods are processed there
     * one at a time and in posting order, so map changes made by messages never overlap each
     * other.
     */
    private Handler mWidgetViewHandler = null;
    private HandlerThread mWidgetViewHandlerThread = null;
    private WidgetViewHandlerCallback mWidgetViewHandlerCallback = new WidgetViewHandlerCallback();
    /**
     * True only between a successful bindService and the first unbind. getAndSet(false) lets both
     * the service callback and dispose try to unbind while only the first of them calls
     * unbindService.
     */
    private AtomicBoolean mIsBound = new AtomicBoolean(false);
    /**
     * One-shot connection used only to read the service's connection list at startup; it is set to
     * null once unbound.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            // The cast relies on the service returning its in-process local binder.
            XperiaLinkServiceImpl.LocalBinder localBinder = (XperiaLinkServiceImpl.LocalBinder)service;
            XperiaLinkService linkService = localBinder.getService();
            // The map is built before the latch is released, so a toggleWidget waiting on the
            // latch sees it populated.
            createAppWidgetIdMap(linkService.getConnectionInfos());
            if (mServiceConnection != null) {
                // Unbinds right after reading the data, so this manager does not keep the service
                // bound. The latch is released here only if the bind had succeeded and dispose had
                // not already unbound.
                if(mIsBound.getAndSet(false)) {
                    mContext.unbindService(mServiceConnection);
                    mServiceConnection = null;
                    XlLog.d(SUB_TAG, "onServiceConnected mLatch.countDown");
                    mLatch.countDown();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
        }

    };
    private Context mContext = null;
    /**
     * Guards the assignment of mAppWidgetIdMap against the polling read at the top of
     * handleMessage.
     */
    private final Object mLockObject = new Object();
    /**
     * Count of one. It is released when the map is built in onServiceConnected, or whenever
     * getInstance returns an existing instance.
     */
    private CountDownLatchEx mLatch;
    /**
     * One animation serves all widgets in the connecting state and one all widgets in the
     * disconnecting state. createAppWidgetRemoteViews registers views with them; the message
     * handler, toggleWidget and deleteWidgetInfo remove ids.
     */
    private WidgetAnimation mConnectingAnimation = null;
    private WidgetAnimation mDisconnectingAnimation = null;

    /**
     * The handler thread starts before binding, so messages posted right after construction are
     * queued and then wait in handleMessage until the map exists. bindService returns at once; the
     * map only arrives later through onServiceConnected.
     */
    private XperiaLinkWidgetManager(Context context) {
        mContext = context;
        mWidgetViewHandlerThread = new HandlerThread("WidgetServiceHandler");
        mWidgetViewHandlerThread.start();
        mWidgetViewHandler = new Handler(mWidgetViewHandlerThread.getLooper(), mWidgetViewHandlerCallback);

        // Created before bindService, so the connection callback always finds a latch to count
        // down.
        mLatch = CountDownLatchEx.getCountDownLatchEx(1);
        Intent intent = new Intent(mContext, XperiaLinkServiceImpl.class);
        boolean isBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // If bindService fails the flag stays false: no unbind is attempted, and the latch is
        // released only by a later getInstance call.
        mIsBound.set(isBound);
        // On API 17 and later, this user's serial number is stored as a string through
        // XperiaLinkUtility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            UserManager userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
            UserHandle userHandle = android.os.Process.myUserHandle();
            if (userManager != null) {
                long userSerialNo = userManager.getSerialNumberForUser(userHandle);
                XperiaLinkUtility.setUserSerialNo(String.valueOf(userSerialNo));
            }
        }
        // The two instances are kept for the whole lifetime of the manager and stopped in dispose.
        mConnectingAnimation = new WidgetAnimation(mContext, 0);
        mDisconnectingAnimation = new WidgetAnimation(mContext, 1);
    }

    /**
     * Get instance
     *
     * @param context Context
     * @return instance of XLWidgetManager
     */
    public static XperiaLinkWidgetManager getInstance(Context context) {
        // The first call builds the instance with the given context. Later calls ignore the
        // context and count down the latch, which frees a toggleWidget still waiting if the
        // service never connected.
        XlLog.d(SUB_TAG, "getInstance");
        if (sSelf == null) {
            sSelf = new XperiaLinkWidgetManager(context);
        } else {
            XlLog.d(SUB_TAG, "getInstance mLatch.countDown");
            sSelf.mLatch.countDown();
        }
        return sSelf;
    }

    /**
     * Remove instance.
     * <b>Caution! A holder of instance can't use after this is called.</b>
     */
    public static void removeInstance() {
        // After this, getInstance builds a fresh instance that binds again and rebuilds the map
        // from preferences.
        XlLog.d(SUB_TAG, "removeInstance");
        if (null != sSelf) {
            sSelf.dispose();
            sSelf = null;
        }
    }

    /**
     * Add the widget id which is enabled.
     *
     * @param widgetId   The widget id which is enabled.
     * @param connInfos  The connection info
     */
    public void createWidget(int widgetId, ConnectionInfo connInfos) {
        // Ids of zero or below are dropped. A valid id goes to MSG_WIDGET_ENABLE with the
        // connection in obj, where it is bound and drawn on the handler thread.
        XlLog.d(SUB_TAG, "createWidget: " + widgetId + " : " + connInfos);
        if (widgetId <= 0) {
            return;
        }
       Message msg = mWidgetViewHandler.obtainMessage(WidgetViewHandlerCallback.MSG_WIDGET_ENABLE);
       msg.arg1 = widgetId;
       msg.obj = connInfos;
       msg.sendToTarget();
    }

    /**
     * Update widget view
     *
     * @param connInfos  The connection info
     */
    public void updateWidget(ConnectionInfo connInfos) {
        // A null connection posts nothing. Otherwise every widget bound to the connection's server
        // address is redrawn in the MSG_WIDGET_VIEW_UPDATE branch.
        XlLog.d(SUB_TAG, "updateWidget: " + connInfos);
        if (connInfos == null) {
            return;
        }
        mWidgetViewHandler.obtainMessage(WidgetViewHandlerCallback.MSG_WIDGET_VIEW_UPDATE, connInfos).sendToTarget();
    }

    /**
     * Update widget view for initial view when connection information is not ready.
     */
    public void updateWidget() {
        // Redraws from the map alone: bound widgets are re-posted as enable messages, and unbound
        // ones get the setup view.
        XlLog.d(SUB_TAG, "updateWidget: ");
        mWidgetViewHandler.obtainMessage(WidgetViewHandlerCallback.MSG_WIDGET_VIEW_UPDATE_WITHOUT_CONNECTION_INFO).sendToTarget();
    }


    /**
    * update server status in current connection
    * @param connectionInfo connection information
    */
    public void updateServerStatus(ConnectionInfo connectionInfo) {
        // Unlike updateWidget, a null connection is posted as is and then ignored by the handler.
        mWidgetViewHandler.obtainMessage(WidgetViewHandlerCallback.MSG_WIDGET_SERVER_STATUS, connectionInfo).sendToTarget();
    }

    /**
     * Add the widget id which is enabled for the setup widget.
     *
     * @param widgetId   The widget id which is enabled.
     */
    public void createSetupWidget(int widgetId) {
        // Marks the id as a setup widget (null in the map) and draws the setup view; ids of zero
        // or below are dropped.
        XlLog.d(SUB_TAG, "createSetupWidget: " + widgetId);
        if (widgetId <= 0) {
            return;
        }
        Message msg = mWidgetViewHandler.obtainMessage(WidgetViewHandlerCallback.MSG_WIDGET_ADDED_FOR_SETUP);
        msg.arg1 = widgetId;
        msg.sendToTarget();
    }

    /**
     * Restore the views of the given widget ids.
     *
     * @param appWidgetId The widget ids to restore.
     */
    public void restoreWidget(int[] appWidgetId) {
        // An empty array is still posted; the handler then loops over nothing and only persists
        // the map.
        XlLog.d(SUB_TAG, "restoreWidget");
        if (appWidgetId == null || appWidgetId.length < 0) {
            return;
        }
        mWidgetViewHandler.obtainMessage(WidgetViewHandlerCallback.MSG_WIDGET_RESTORE, appWidgetId).sendToTarget();
    }

    /**
     * Remove the widget id which is disabled.
     *
     * @param widgetIds The widget id which is disabled.
     */
    public void deleteWidget(int[] widgetIds) {
        // A null or empty array posts nothing. Each given id is later dropped from the map and
        // from both animations.
        XlLog.d(SUB_TAG, "deleteWidget");
        if (widgetIds == null || widgetIds.length <= 0) {
            return;
        }
        mWidgetViewHandler.obtainMessage(WidgetViewHandlerCallback.MSG_WIDGET_DELETED, widgetIds).sendToTarget();
    }

    /**
     * Toggle the connection of the device on touching a widget icon.
     *
     * @param deviceAddress address of the device shown by the widget
     * @param state current connection state
     */
    public void toggleWidget(String deviceAddress, int state) {
        // Runs on the caller's thread, not the handler thread. It first blocks until the latch is
        // released so the map has been built; an interrupt ends the wait early, and the method
        // continues with whatever map exists.
        XlLog.d(SUB_TAG, "toggleWidget: " + deviceAddress + " : " + state);
        try {
            XlLog.d(SUB_TAG, "toggleWidget mLatch.await");
            mLatch.await();
        } catch (InterruptedException e1) {
        }
        // A null address does nothing once the wait is over.
        if(deviceAddress != null) {
            int[] ids = getAppWidgetIds(deviceAddress);
            // Null means the map is missing or empty, so no widget is known at all. All widgets
            // are then reset to setup widgets and the setup screen is opened, with the server or
            // client activity chosen by the application mode. A known map with no widget for this
            // address gives an empty array instead, which falls through to the switch.
            if (ids == null) {
                resetAllWidgetsToSetupWidget();
                Intent wlIntent = null;
                if(XperiaLinkUtility.getApplicationMode(mContext).equals("server")){
                   wlIntent = new Intent(mContext, com.velnenor.xperialink.server.SetupActivity.class);
                }else{
                   wlIntent = new Intent(mContext, SetupActivity.class);
                }
                // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK
                // leaves the setup screen alone in its task.
                wlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mContext.startActivity(wlIntent);
            } else {
                // The state is the one the tapped widget was drawn with. Disconnected or available
                // starts a connect, connecting or connected starts a disconnect, and a tap while
                // disconnecting is ignored.
                switch (state) {
                    case ConnectionInfo.CONNECTION_STATE_DISCONNECTED:
                    case ConnectionInfo.CONNECTION_STATE_AVAILABLE:
                        // The connect request goes through the handler, the one message it
                        // processes even when no map exists.
                        Message msg = mWidgetViewHandler.obtainMessage(WidgetViewHandlerCallback.MSG_WIDGET_CONNECT);
                        msg.obj = deviceAddress;
                        msg.sendToTarget();
                        // Draws the connecting view at once for each bound widget. The map keeps
                        // the old state until an update message replaces it, so the disconnecting
                        // check below sees the state drawn before the tap.
                        int length = ids.length;
                        for (int i = 0; i < length; i++) {
                            int id = ids[i];
                            ConnectionInfo info = mAppWidgetIdMap.get(id);
                            if (info != null) {
                                if (info.getState() == ConnectionInfo.CONNECTION_STATE_DISCONNECTING) {
                                    mDisconnectingAnimation.removeWidget(id);
                                }
                                RemoteViews updateViews = createAppWidgetRemoteViews(id,
                                        ConnectionInfo.CONNECTION_STATE_CONNECTING,
                                        info.getConnectionName(), info.getServerAddress());
                                AppWidgetManagerEx.getInstance(mContext).updateAppWidget(id, updateViews);
                            }
                        }
                        // createAppWidgetRemoteViews has already registered each redrawn widget
                        // with this animation, so starting it animates them all.
                        mConnectingAnimation.start();
                        break;
                    case ConnectionInfo.CONNECTION_STATE_CONNECTING:
                    case ConnectionInfo.CONNECTION_STATE_CONNECTED:
                    case ConnectionInfo.CONNECTION_STATE_CONNECTED_WIFI:
                        // Disconnect is called directly on this thread, while connect is posted to
                        // the handler.
                        XperiaLinkServiceUtil.disconnect(mContext);
                        length = ids.length;
                        for (int i = 0; i < length; i++) {
                            int id = ids[i];
                            ConnectionInfo info = mAppWidgetIdMap.get(id);
                            if (info != null) {
                                // A widget still animating as connecting is taken off that
                                // animation before it is redrawn as disconnecting.
                                if (info.getState() == ConnectionInfo.CONNECTION_STATE_CONNECTING) {
                                    mConnectingAnimation.removeWidget(id);
                                }
                                RemoteViews updateViews = createAppWidgetRemoteViews(id,
                                        ConnectionInfo.CONNECTION_STATE_DISCONNECTING,
                                        info.getConnectionName(), info.getServerAddress());
                                AppWidgetManagerEx.getInstance(mContext).updateAppWidget(id, updateViews);
                            }
                        }
                        mDisconnectingAnimation.start();
                        break;
                    case ConnectionInfo.CONNECTION_STATE_DISCONNECTING:
                        XlLog.d(SUB_TAG,"no toggle action is needed in disconnecting");
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Reset the widgets of a removed device to the setup widget.
     *
     * @param deviceAddress address of the removed device
     */
    public void notifyDeviceRemoved(String deviceAddress) {
        // The handler deletes the widgets of this address and re-adds them as setup widgets.
        XlLog.d(SUB_TAG, "notifyDeviceRemoved: " + deviceAddress);
        if (deviceAddress != null) {
            mWidgetViewHandler.obtainMessage(WidgetViewHandlerCallback.MSG_WIDGET_DEVICE_REMOVED, deviceAddress).sendToTarget();
        }
    }

    /**
     * Let the all widgets do reset to the setup widget.
     */
    public void resetAllWidgetsToSetupWidget() {
        // Only takes effect when the stored widget count is zero; see replaceToSetupWidget.
        XlLog.d(SUB_TAG, "setAllWidgetsToSetupWidget");
        mWidgetViewHandler.obtainMessage(WidgetViewHandlerCallback.MSG_WIDGET_RESET_TO_SETUP_WIDGET).sendToTarget();
    }

    /**
     * dispose all threads and resources.
     */
    private void dispose() {
        // Order matters. The animations stop first. The service is unbound if the startup callback
        // has not done so yet. Queued messages of the listed kinds are dropped, and the handler
        // thread is quit with a join of up to 500 ms. Only after that is the map written out and
        // cleared, on a new thread.
        XlLog.d(SUB_TAG, "dispose");
        mConnectingAnimation.stop();
        mDisconnectingAnimation.stop();
        if (null != mServiceConnection) {
            if(mIsBound.getAndSet(false)) {
                mContext.unbindService(mServiceConnection);
                mServiceConnection = null;
            }
        }
        if (mWidgetViewHandler != null) {
            mWidgetViewHandler.removeMessages(WidgetViewHandlerCallback.MSG_WIDGET_ENABLE);
            mWidgetViewHandler.removeMessages(WidgetViewHandlerCallback.MSG_WIDGET_DELETED);
            mWidgetViewHandler.removeMessages(WidgetViewHandlerCallback.MSG_WIDGET_VIEW_UPDATE);
            mWidgetViewHandler.removeMessages(WidgetViewHandlerCallback.MSG_WIDGET_VIEW_UPDATE_WITHOUT_CONNECTION_INFO);
            mWidgetViewHandler.removeMessages(WidgetViewHandlerCallback.MSG_WIDGET_ADDED_FOR_SETUP);
            mWidgetViewHandler.removeMessages(WidgetViewHandlerCallback.MSG_WIDGET_RESTORE);
            mWidgetViewHandler.removeMessages(WidgetViewHandlerCallback.MSG_WIDGET_SERVER_STATUS);
            mWidgetViewHandler.removeMessages(WidgetViewHandlerCallback.MSG_WIDGET_CONNECT);
            mWidgetViewHandler = null;
        }
        if (mWidgetViewHandlerThread != null) {
            // Looper quit also discards any message still queued, including kinds not removed
            // above.
            mWidgetViewHandlerThread.quit();
            try {
                mWidgetViewHandlerThread.join(500);
            } catch (InterruptedException e) {
            }
            mWidgetViewHandlerThread = null;
        }
        // it does not have to wait the update
        Thread th = new Thread(new Runnable(){
            @Override
            public void run() {
                refreshWidgetInfoPreference();
                if (mAppWidgetIdMap != null) {
                    mAppWidgetIdMap.clear();
                    mAppWidgetIdMap = null;
                }
            }
        });
        th.start();
    }

    /**
     * Build the widget map from the widget infos stored in SharedPreference.
     */
    private void createAppWidgetIdMap(List<ConnectionInfo> connections) {
        // Runs inside onServiceConnected. Each stored entry with a nonzero id starts as a setup
        // widget and is then bound to every service connection with the same server address, so
        // the last match in the list wins. Example: stored id 42 with address A and connections
        // [B, A] give 42 -> A.
        XlLog.d(SUB_TAG, "createAppWidgetIdMap");
        synchronized (mLockObject) {
            mAppWidgetIdMap = new LinkedHashMap<Integer, ConnectionInfo>();
        }
        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing count reads as 0 and leaves the map empty.
        int number = prefs.getInt(NUMBER_OF_WIDGET, 0);
        XlLog.d(SUB_TAG, "stored widget num:" + number);
        if (number > 0) {
            for (int i = 0; i < number; i++) {
                int widgetId = prefs.getInt(SHARED_PREFS_KEY_PREFIX_WIDGET_ID + i, 0);
                String addr = prefs.getString(SHARED_PREFS_KEY_PREFIX_DEVICE_ADDRESS + i, "");
                if (widgetId != 0) {
                    // Null is put first so the id survives as a setup widget when no connection
                    // matches.
                    mAppWidgetIdMap.put(widgetId, null);
                    for (ConnectionInfo conn : connections) {
                        if (conn.getServerAddress().equals(addr)) {
                            mAppWidgetIdMap.put(widgetId, conn);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set the widget map information to SharedPreference.
     */
    private void refreshWidgetInfoPreference() {
        // Rewrites the whole file from the map. Old keys are cleared and committed first, so a
        // shrinking map leaves no stale entries. A null or empty map writes nothing more, so the
        // next load reads a count of 0. Example: map {7 -> A, 9 -> null} writes number_of_widget
        // 2, widget_id_0 7, device_address_0 A, widget_id_1 9 and an empty device_address_1.
        XlLog.d(SUB_TAG, "refreshWidgetInfoPreference");
        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Clear all settings first.
        editor.clear();
        editor.commit();
        if (mAppWidgetIdMap != null && mAppWidgetIdMap.size() > 0) {
            editor.putInt(NUMBER_OF_WIDGET, mAppWidgetIdMap.size());
            int i = 0;
            Set<Entry<Integer, ConnectionInfo>> entrySet = mAppWidgetIdMap.entrySet();
            for (Entry<Integer, ConnectionInfo> entry : entrySet) {
                editor.putInt(SHARED_PREFS_KEY_PREFIX_WIDGET_ID + i, entry.getKey());
                ConnectionInfo connInfo = entry.getValue();
                if(connInfo != null){
                    editor.putString(SHARED_PREFS_KEY_PREFIX_DEVICE_ADDRESS + i, entry.getValue().getServerAddress());
                }else{
                    editor.putString(SHARED_PREFS_KEY_PREFIX_DEVICE_ADDRESS + i, "");
                }
                i++;
            }
            editor.commit();
        }
    }

    /**
     * Binds a widget id to a connection. It returns false only when the id is already bound to a
     * different server address, and that binding is then left unchanged. A null connection always
     * succeeds and turns the id into a setup widget. Example: with 5 -> A, addWidgetInfo(5, B)
     * returns false, while addWidgetInfo(5, null) sets 5 -> null.
     */
    private boolean addWidgetInfo(int appWidgetId, ConnectionInfo connInfo) {
        XlLog.d(SUB_TAG, "addWidgetInfo:"+appWidgetId+" :"+connInfo);
        boolean ret = true;
        if (connInfo != null) {
            ConnectionInfo savedConnInfo = mAppWidgetIdMap.get(appWidgetId);
            if (savedConnInfo != null && !connInfo.getServerAddress().equals(savedConnInfo.getServerAddress())) {
                XlLog.w("invalid widget id: " + appWidgetId + " " + savedConnInfo.getServerAddress() + " : " + connInfo.getServerAddress());
                ret = false;
            } else {
                mAppWidgetIdMap.put(appWidgetId, connInfo);
            }
        } else {
            mAppWidgetIdMap.put(appWidgetId, null);
        }
        return ret;
    }

    /**
     * The id always leaves both animations, so a deleted widget is no longer redrawn by them.
     */
    private void deleteWidgetInfo(int id) {
        XlLog.d(SUB_TAG, "deleteWidgetInfo: " + id);
        if (mAppWidgetIdMap != null) {
            mAppWidgetIdMap.remove(id);
        }
        mConnectingAnimation.removeWidget(id);
        mDisconnectingAnimation.removeWidget(id);
    }

    /**
     * Return widget ids which have the same peer device.
     *
     * @param deviceAddress A device id to find
     * @return widget ids
     */
    private int[] getAppWidgetIds(String deviceAddress) {
        // Returns null when the address is null or the map is null or empty. Otherwise it returns
        // an array, possibly empty, of ids whose connection has this server address. Callers treat
        // null and empty differently, and the HashSet means the order need not follow the map.
        XlLog.d(SUB_TAG, "getAppWidgetIds: " + deviceAddress);
        int[] ids = null;
        if (deviceAddress != null && mAppWidgetIdMap != null && mAppWidgetIdMap.size() > 0) {
            Set<Integer> idSet = new HashSet<Integer>();
            Set<Entry<Integer, ConnectionInfo>> entrySet = mAppWidgetIdMap.entrySet();
            for (Entry<Integer, ConnectionInfo> e : entrySet) {
                ConnectionInfo connInfo = e.getValue();
                if (connInfo != null && deviceAddress.equals(connInfo.getServerAddress())) {
                    idSet.add(e.getKey());
                }
            }
            int i = 0;
            ids = new int[idSet.size()];
            for (Integer id : idSet) {
                ids[i++] = id;
            }
        } else {
            XlLog.d(SUB_TAG, "no widget id is saved on map by " + deviceAddress);
        }
        return ids;
    }

    /**
     * Collects the ids whose value is null, which are the setup widgets. It never returns null,
     * and it needs the map to exist, which handleMessage ensures before calling it.
     */
    private int[] getAppWidgetIdsOfSetupWidget() {
        XlLog.d(SUB_TAG, "getAppWidgetIdsOfSetupWidget");
        Set<Integer> idSet = new HashSet<Integer>();
        Set<Entry<Integer, ConnectionInfo>> entrySet = mAppWidgetIdMap.entrySet();
        for (Entry<Integer, ConnectionInfo> e : entrySet) {
            ConnectionInfo connInfo = e.getValue();
            if (connInfo == null) {
                idSet.add(e.getKey());
            }
        }
        int i = 0;
        int[] ids = new int[idSet.size()];
        for (Integer id : idSet) {
            ids[i++] = id;
        }
        return ids;
    }

    /**
     * Compares the widget's reported minimum width in dp with the icon width plus the minimum
     * title width, both converted from pixels to dp by dividing by density. The widget counts as
     * small when it is not wider than that sum. Example: density 2, a 96 px icon and a 100 px
     * title dimension give 48 + 50 = 98 dp, so a minWidth of 98 is small and 110 is not. When
     * XperiaLinkUtility reports orientation support, the widget is never small.
     */
    private boolean isSmallWidgetSize(int appWidgetId) {
        Bundle options = AppWidgetManager.getInstance(mContext).getAppWidgetOptions(appWidgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        XlLog.d(SUB_TAG,"minWidth : " + minWidth);
        // A null drawable leaves the icon width at 0, so only the title width counts.
        BitmapDrawable iconBitmap = (BitmapDrawable) mContext.getResources().getDrawable(
                R.drawable.xl_common_widget_icn);

        float density = mContext.getResources().getDisplayMetrics().density;
        int w = 0;
        if(iconBitmap != null){
            w = Math.round(iconBitmap.getBitmap().getWidth() / density);
        }
        int minTextWidth = Math.round(mContext.getResources().getDimensionPixelSize(
                R.dimen.widget_title_min_text_width) / density);
        if(XperiaLinkUtility.screenOrientationSupported(mContext)){
            return false;
        } else {
            return (minWidth > (w + minTextWidth))? false : true;
        }
    }

    /**
     * Create and return remote view for APP Widget.
     *
     * @param appWidgetId
     * @param state
     * @param appWidgetName
     * @param deviceAddress
     * @return remote view
     */
    private RemoteViews createAppWidgetRemoteViews(int appWidgetId, int state, String appWidgetName, String deviceAddress) {
        // Builds a complete view for one connection widget from the shared layout. The setup part
        // is hidden, the client part shown, and the switch sets icon, text and visibility for each
        // state. Connecting and disconnecting views are registered with their animation here, so
        // callers only need to start it. States outside the listed cases keep the layout's default
        // icon.
        XlLog.d(SUB_TAG, "createAppWidgetRemoteView: " + appWidgetId + " : " + state + " : " + appWidgetName + " : " + deviceAddress);
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.common_widget);
        // Small widgets get a small-button layout in the button container and smaller status text.
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches the size returned by
        // getDimensionPixelSize.
        if(isSmallWidgetSize(appWidgetId)){
            views.removeAllViews(R.id.widget_connection_status_btn);
            RemoteViews smallBtnViews = new RemoteViews(mContext.getPackageName(), R.layout.client_widget_small_btn_layout);
            views.addView(R.id.widget_connection_status_btn, smallBtnViews);
            views.setTextViewTextSize(R.id.widget_connection_status, 0, mContext.getResources().getDimensionPixelSize(R.dimen.widget_connection_status_small_text_size));
        }
        // Status strings are picked by position: entry 2 while connecting and entry 1 while
        // disconnecting.
        String[] statusTextArray = mContext.getResources().getStringArray(R.array.xl_client_arrays_connection_status_txt);
        String statusText = "";
        views.setViewVisibility(R.id.setup_widget_view, View.GONE);
        views.setViewVisibility(R.id.client_widget_view, View.VISIBLE);
        views.setTextViewText(R.id.widget_connection_name, appWidgetName);
        // The app name is the default status text; the cases below overwrite or hide it.
        views.setTextViewText(R.id.widget_connection_status, mContext.getString(R.string.xl_client_strings_app_name_txt));
        views.setTextColor(R.id.widget_connection_status, Color.WHITE);
        switch (state) {
            case ConnectionInfo.CONNECTION_STATE_CONNECTING:
                views.setImageViewResource(R.id.widget_connection_status_image_btn,
                        R.drawable.xl_client_widget_wifi_not_connected);
                mConnectingAnimation.addWidget(appWidgetId, views);
                statusText = statusTextArray[2];
                views.setViewVisibility(R.id.client_widget_battery_signal, View.GONE);
                views.setTextViewText(R.id.widget_connection_status, statusText);
                views.setViewVisibility(R.id.widget_connection_name, View.VISIBLE);
                views.setViewVisibility(R.id.widget_connection_status, View.VISIBLE);
                break;
            case ConnectionInfo.CONNECTION_STATE_CONNECTED:
            case ConnectionInfo.CONNECTION_STATE_CONNECTED_WIFI:
                views.setImageViewResource(R.id.widget_connection_status_image_btn,
                        R.drawable.xl_client_widget_connected);
                // The battery and signal area is made visible here, but its values are filled only
                // by updateServerStatusInfo.
                views.setViewVisibility(R.id.client_widget_battery_signal, View.VISIBLE);
                views.setTextViewText(R.id.widget_connection_name, appWidgetName);
                views.setTextColor(R.id.widget_connection_name, Color.WHITE);
                views.setViewVisibility(R.id.widget_connection_name, View.VISIBLE);
                views.setViewVisibility(R.id.widget_connection_status, View.GONE);
                break;
            case ConnectionInfo.CONNECTION_STATE_DISCONNECTING:
                views.setImageViewResource(R.id.widget_connection_status_image_btn,
                        R.drawable.xl_client_widget_wifi_anim_0);
                mDisconnectingAnimation.addWidget(appWidgetId, views);
                statusText = statusTextArray[1];
                views.setViewVisibility(R.id.client_widget_battery_signal, View.GONE);
                views.setTextViewText(R.id.widget_connection_status, statusText);
                views.setTextColor(R.id.widget_connection_name, mContext.getResources().getColor(R.color.widget_connection_status_text_color));
                views.setViewVisibility(R.id.widget_connection_name, View.VISIBLE);
                views.setViewVisibility(R.id.widget_connection_status, View.VISIBLE);
                break;
            case ConnectionInfo.CONNECTION_STATE_DISCONNECTED:
            case ConnectionInfo.CONNECTION_STATE_AVAILABLE:
                views.setImageViewResource(R.id.widget_connection_status_image_btn, R.drawable.xl_client_widget_not_connected);
                views.setViewVisibility(R.id.client_widget_battery_signal, View.GONE);
                views.setTextColor(R.id.widget_connection_name, mContext.getResources().getColor(R.color.widget_connection_status_text_color));
                views.setViewVisibility(R.id.widget_connection_name, View.VISIBLE);
                views.setViewVisibility(R.id.widget_connection_status, View.VISIBLE);
                break;
        }

        // Intent for Toggle connection
        Intent intent = new Intent(ACTION_PENDING_TOGGLE_CONNECTION_REQUEST);
        // The package restriction keeps the toggle broadcast inside this app.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE", state);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
        // The widget id as request code keeps one PendingIntent per widget. FLAG_UPDATE_CURRENT
        // replaces its extras, so a tap always carries the state and address drawn last.
        PendingIntent pending = PendingIntent.getBroadcast(mContext, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_connection_status_image_btn, pending);
        //Set on click pending intent on right side panel
        Intent intettingActivity = new Intent(mContext,com.velnenor.xperialink.common.EntryActivity.class);
        // All widgets share request code 0 for this extra-free activity intent, so a single
        // PendingIntent serves them.
        PendingIntent pendingSetting = PendingIntent.getActivity(mContext, 0,
                intettingActivity, 0);
        views.setOnClickPendingIntent(R.id.widget_right_layout, pendingSetting);
        return views;
    }

    /**
     * Create and return remote view for Setup Widget.
     *
     * @param appWidgetId
     * @return remote view
     */
    private RemoteViews createSetupWidgetRemoteViews(int appWidgetId) {
        // Hides the client part, shows the setup part and opens the entry activity when the
        // background is tapped. Small widgets get a smaller title.
        XlLog.d(SUB_TAG, "createSetupWidgetRemoteViews");
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.common_widget);
        if(isSmallWidgetSize(appWidgetId)){
            views.setTextViewTextSize(R.id.widget_title_text, 0, mContext.getResources().getDimensionPixelSize(R.dimen.widget_title_small_text_size));
        }
        views.setViewVisibility(R.id.client_widget_view, View.GONE);
        views.setViewVisibility(R.id.setup_widget_view, View.VISIBLE);
        Intent intent = new Intent(mContext, com.velnenor.xperialink.common.EntryActivity.class);
        PendingIntent pending = PendingIntent.getActivity(mContext, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_bg_image, pending);
        return views;
    }

    /**
     * Update related views to UI for Server Connection
     * @param views remote views
     * @param batteryLevel battery level
     * @param isCharging charging status
     * @param signalStateLevel signal strength
     * @return updated remote views
     */
    private RemoteViews updateServerStatusInfo(RemoteViews views, int batteryLevel, boolean isCharging, int signalStateLevel){
        // Returns the same views object after its battery and signal fields are filled.
        XlLog.d(SUB_TAG, "updateServerStatusInfo");
        updateWidgetSignalAndBattery(views, batteryLevel, isCharging, signalStateLevel);
        return views;
    }

    /**
     * Update widget view battery and signal information on device widget.
     * @param views remote view
     * @param batteryLevel battery level
     * @param isCharging true if the device is charging mode
     * @param signalStateLevel signal level
     */
    private void updateWidgetSignalAndBattery(RemoteViews views, int batteryLevel, boolean isCharging, int signalStateLevel){
        // The charging icon takes priority; the low icon shows for levels 1 to 15, and the icon is
        // hidden otherwise. Text is set only for levels above 0: 100 is shown as the bare number
        // and other levels through a formatted string. Example: level 12, not charging, shows the
        // low icon and formatted text, while level 0 hides the icon and leaves the text as laid
        // out. The signal level is passed to setImageLevel on the signal image.
        XlLog.d(SUB_TAG, "updateWidgetSignalAndBattery");
        views.setViewVisibility(R.id.client_widget_battery_signal, View.VISIBLE);
        views.setTextColor(R.id.widget_battery_charge_text, Color.WHITE);

        if(isCharging) {
            views.setImageViewResource(R.id.widget_battery_charge_image,
                    R.drawable.xl_client_widget_stat_sys_battery_charge);
            views.setViewVisibility(R.id.widget_battery_charge_image, View.VISIBLE);
        } else if (batteryLevel <= 15 && batteryLevel > 0) {
            views.setImageViewResource(R.id.widget_battery_charge_image,
                    R.drawable.xl_client_widget_stat_sys_battery_low);
            views.setViewVisibility(R.id.widget_battery_charge_image, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_battery_charge_image, View.GONE);
        }
        if (batteryLevel > 0) {
            if (batteryLevel == 100) {
                views.setTextViewText(R.id.widget_battery_charge_text, Integer.toString(batteryLevel));
            } else {
                views.setTextViewText(R.id.widget_battery_charge_text, mContext.getString(
                        R.string.xl_client_widget_battery_level_txt, batteryLevel));
            }
        }
        views.setInt(R.id.widget_signal_status_image, "setImageLevel", signalStateLevel);
    }

    /**
     * reset all existing widgets to the setup widget
     * when no widget info is stored.
     */
    private void replaceToSetupWidget() {
        // Runs on the handler thread. A nonzero stored count means widgets are known, and nothing
        // happens. With a count of 0, every widget placed for XperiaLinkWidgetProvider2 is queued
        // through createSetupWidget, which posts new messages rather than drawing now.
        XlLog.d(SUB_TAG, "replaceToSetupWidget");
        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        int number = prefs.getInt(NUMBER_OF_WIDGET, 0);
        if (number != 0) {
            XlLog.d(SUB_TAG, "numberOfWidget is " +  number);
        } else {
            ComponentName appWidget = new ComponentName(mContext, XperiaLinkWidgetProvider2.class);
            int[] widgetIds = AppWidgetManagerEx.getInstance(mContext).getAppWidgetIds(appWidget);
            if (widgetIds != null) {
                int length = widgetIds.length;
                for (int i = 0; i < length; i++) {
                    int wi = widgetIds[i];
                    createSetupWidget(wi);
                }
            }
        }
    }

    /**
     * Handles every widget message on the handler thread, branching on the what codes below. An
     * unknown code returns false without persisting.
     */
    private class WidgetViewHandlerCallback implements Handler.Callback {

        /** ID of widgets are setup */
        private static final int MSG_WIDGET_ENABLE = 0;

        /** ID of deleted widgets */
        private static final int MSG_WIDGET_DELETED = 1;

        /** Connection status is changed */
        private static final int MSG_WIDGET_VIEW_UPDATE = 2;

        /** View update without connection info (widgets don't have been created) */
        private static final int MSG_WIDGET_VIEW_UPDATE_WITHOUT_CONNECTION_INFO = 8;

        /** Added widget ID for the setup widget */
        private static final int MSG_WIDGET_ADDED_FOR_SETUP = 4;

        /** Restored widgets */
        private static final int MSG_WIDGET_RESTORE = 5;

        /** The device is removed. */
        private static final int MSG_WIDGET_DEVICE_REMOVED = 6;

        /** Reset all widgets to the setup widget. */
        private static final int MSG_WIDGET_RESET_TO_SETUP_WIDGET = 9;

        /** Server status is changed */
        private static final int MSG_WIDGET_SERVER_STATUS = 7;

        /** Connect to the device */
        private static final int MSG_WIDGET_CONNECT = 10;


        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "[WidgetViewHandler] handleMessage: " + msg.what);
            if(mAppWidgetIdMap == null){
                // The map is built on the binder callback thread, so a message that arrives first
                // waits up to 10 x 200 ms = 2 s for it. When the wait runs out with no map, only
                // MSG_WIDGET_CONNECT is handled, because the other branches read or store the map.
                for(int i = 0; i < 10; i++){
                    synchronized (mLockObject) {
                        if(mAppWidgetIdMap != null) {
                            break;
                        }
                    }
                    SystemClock.sleep(200);
                }
            }
            if (mAppWidgetIdMap == null && msg.what != MSG_WIDGET_CONNECT) {
                return false;
            }
            // The widget is drawn only if addWidgetInfo accepts the binding, so an id already
            // bound to another address keeps its old view. Battery and signal are added only for
            // CONNECTED, not CONNECTED_WIFI.
            if (msg.what == MSG_WIDGET_ENABLE) {
                ConnectionInfo info = (ConnectionInfo)msg.obj;
                int appWidgetId = msg.arg1;
                if (info != null && appWidgetId != 0 && addWidgetInfo(appWidgetId, info)) {
                   RemoteViews updateViews = createAppWidgetRemoteViews(appWidgetId, info.getState(), info.getConnectionName(), info.getServerAddress());
                   if(info.getState() == ConnectionInfo.CONNECTION_STATE_CONNECTED){
                       updateViews = updateServerStatusInfo(updateViews, info.getBatteryLevel(), info.isBatteryBeingCharged(), info.getSignalStrengthLevel());
                   }
                   AppWidgetManagerEx.getInstance(mContext).updateAppWidget(appWidgetId, updateViews);
                }
            } else if (msg.what == MSG_WIDGET_DELETED) {
                // Deleted ids leave the map and both animations; nothing is redrawn because the
                // widgets are gone.
                int[] ids = (int[]) msg.obj;
                for (int id : ids) {
                    deleteWidgetInfo(id);
                }
            } else if (msg.what == MSG_WIDGET_VIEW_UPDATE) {
                ConnectionInfo info = (ConnectionInfo)msg.obj;
                if (info != null) {
                    String deviceAddress = info.getServerAddress();
                    int[] ids = getAppWidgetIds(deviceAddress);

                    // A Wi-Fi connection with no widget for its address takes over all setup
                    // widgets.
                    if (info.getState() == ConnectionInfo.CONNECTION_STATE_CONNECTED_WIFI
                            && (ids == null || ids.length == 0)) {
                        ids = getAppWidgetIdsOfSetupWidget();
                    }

                    // Reached only when the map is empty and the state is not CONNECTED_WIFI,
                    // since the setup lookup never returns null. The early return skips
                    // persisting.
                    if (ids == null) {
                        return false;
                    }

                    int length = ids.length;
                    for (int i = 0; i < length; i++) {
                        int id = ids[i];
                        // Each id is rebound and loses its connecting animation, and its
                        // disconnecting one too unless it is still disconnecting.
                        // createAppWidgetRemoteViews then re-registers the id if the new state
                        // needs an animation, and both animations restart after the loop.
                        addWidgetInfo(id, info);
                        mConnectingAnimation.removeWidget(id);
                        if(info.getState() != ConnectionInfo.CONNECTION_STATE_DISCONNECTING){
                            mDisconnectingAnimation.removeWidget(id);
                        }
                        RemoteViews updateViews = createAppWidgetRemoteViews(id, info.getState(), info.getConnectionName(), info.getServerAddress());
                        AppWidgetManagerEx.getInstance(mContext).updateAppWidget(id, updateViews);
                    }
                    mConnectingAnimation.start();
                    mDisconnectingAnimation.start();
                }
            } else if (msg.what == MSG_WIDGET_VIEW_UPDATE_WITHOUT_CONNECTION_INFO) {
                // Bound widgets are re-posted as MSG_WIDGET_ENABLE and drawn by later messages;
                // unbound ones get the setup view now.
                if (mAppWidgetIdMap != null) {
                    Set<Entry<Integer, ConnectionInfo>> entrySet = mAppWidgetIdMap.entrySet();
                    for (Entry<Integer, ConnectionInfo> e : entrySet) {
                        ConnectionInfo connInfo = mAppWidgetIdMap.get(e.getKey());
                        if (connInfo != null) {
                            createWidget(e.getKey(), connInfo);
                        } else {
                            addWidgetInfo(e.getKey(), null);
                            RemoteViews updateViews = createSetupWidgetRemoteViews(e.getKey());
                            AppWidgetManagerEx.getInstance(mContext).updateAppWidget(e.getKey(), updateViews);
                        }
                    }
                }
            } else if(msg.what == MSG_WIDGET_SERVER_STATUS){
                // Works like a view update but also fills battery and signal for CONNECTED.
                // Widgets are matched by address only; setup widgets are not taken over here.
                ConnectionInfo info = (ConnectionInfo)msg.obj;
                if (info != null) {
                    String deviceAddress = info.getServerAddress();
                    int[] ids = getAppWidgetIds(deviceAddress);
                    if (ids == null) {
                        return false;
                    }
                    for (int id : ids) {
                        addWidgetInfo(id, info);
                        RemoteViews updateViews = createAppWidgetRemoteViews(id, info.getState(), info.getConnectionName(), info.getServerAddress());
                        if(info.getState() == ConnectionInfo.CONNECTION_STATE_CONNECTED){
                            updateViews = updateServerStatusInfo(updateViews, info.getBatteryLevel(), info.isBatteryBeingCharged(), info.getSignalStrengthLevel());
                        }
                        AppWidgetManagerEx.getInstance(mContext).updateAppWidget(id, updateViews);
                    }
                }
            } else if (msg.what == MSG_WIDGET_ADDED_FOR_SETUP) {
                // Any existing binding of the id is replaced by null before the setup view is
                // drawn.
                int appWidgetId = msg.arg1;
                addWidgetInfo(appWidgetId, null);
                RemoteViews views = createSetupWidgetRemoteViews(appWidgetId);
                AppWidgetManagerEx.getInstance(mContext).updateAppWidget(appWidgetId, views);
            } else if (msg.what == MSG_WIDGET_RESTORE) {
                if (mAppWidgetIdMap != null) {
                    // Ids unknown to the map get null from get and become setup widgets; bound ids
                    // are re-posted as enable messages.
                    int[] ids = (int[])msg.obj;
                    for (int id : ids) {
                        ConnectionInfo connInfo = mAppWidgetIdMap.get(id);
                        if (connInfo != null) {
                            createWidget(id, connInfo);
                        } else {
                            addWidgetInfo(id, null);
                            RemoteViews views = createSetupWidgetRemoteViews(id);
                            AppWidgetManagerEx.getInstance(mContext).updateAppWidget(id, views);
                        }
                    }
                }
            } else if (msg.what == MSG_WIDGET_DEVICE_REMOVED) {
                // A delete for all ids is posted first, then a setup message per id. Both land in
                // the same queue behind this message, so each id is removed before it is re-added
                // as a setup widget.
                String deviceAddress = (String)msg.obj;
                if(deviceAddress != null) {
                    int[] ids = getAppWidgetIds(deviceAddress);
                    if(ids != null) {
                        deleteWidget(ids);
                        for (int id : ids) {
                           // create setup widget
                           createSetupWidget(id);
                       }
                    }
                }
            } else if (msg.what == MSG_WIDGET_RESET_TO_SETUP_WIDGET) {
                // The stored count read here is the one written after the previous handled
                // message.
                replaceToSetupWidget();
            } else if (msg.what == MSG_WIDGET_CONNECT) {
                String address = (String)msg.obj;
                // Runs even with no map, since it only passes the address and the value 1 on to
                // XperiaLinkServiceUtil.connect.
                XperiaLinkServiceUtil.connect(mContext, address, 1);
            } else {
                return false;
            }
            // The whole map is written back after each message handled here, so the preference
            // file follows every change; branches that returned false earlier skip this.
            if (mAppWidgetIdMap != null) {
                refreshWidgetInfoPreference();
            }

            return true;
        }
    }
}
