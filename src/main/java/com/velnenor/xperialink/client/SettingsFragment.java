/*
 * Shows the registered devices as a horizontal row of DeviceView tiles, followed by one setup
 * tile, and turns taps on them into service calls, dialogs or other activities. The service is
 * bound in onAttach and arrives later in onServiceConnected; until then mService is null and list
 * refreshes do nothing. Each refresh fetches the connection list on an AsyncTask, decides focus
 * and device searches, then rebuilds every tile in updateDeviceList. Broadcast receivers for
 * Bluetooth, user presence, screen mirroring and service state update shared fields such as
 * mScreenMirroringState, mUserPresent and mConnectingDeviceAddress, and most of them then trigger
 * another refresh.
 */
package com.velnenor.xperialink.client;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.XperiaLinkService.ConnectionInfo;
import com.velnenor.xperialink.client.mirroring.ScreenMirroringClient;
import com.velnenor.xperialink.client.mirroring.ScreenMirroringClient.MirroringResult;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SettingsFragment shows the registered devices and lets the user
 * register new devices, connect or disconnect them and open their settings.
 */
public class SettingsFragment extends Fragment implements XperiaLinkDialogFragment.Callback {

    /**
     * Bundle key under which showPairingProgressDialog passes the string resource id to the
     * activity-managed progress dialog.
     */
    private static final String EXTRA_DIALOG_ARGUMENT = "dialog args";

    /** Log tag. */
    private static final String SUB_TAG = "[" + SettingsFragment.class.getSimpleName() + "] ";

    /** Used instead of the bound service when set. */
    private static XperiaLinkService sStubService = null;

    /**
     * Address of the tile to focus on the next rebuild. It is seeded from the launching intent,
     * set by tile clicks, and overwritten in onPostExecute from the connection states.
     */
    private String mFocusedDeviceAddress = null;

    /** The current XperiaLink service. */
    private XperiaLinkService mService = null;

    /**
     * Container of the tiles; every rebuild empties it and refills it, always ending with
     * mSetupDeviceView.
     */
    private LinearLayout mRootLayout = null;

    /**
     * Device tiles from the last rebuild, used for focus changes and lookups; the setup tile is
     * never added here.
     */
    private Set<DeviceView> mDeviceViewList = new HashSet<DeviceView>();

    /**
     * The same tiles keyed by server address, so broadcast handlers can reach the tile of one
     * device without a rebuild; cleared and refilled together with mDeviceViewList.
     */
    private Map<String, DeviceView> mDeviceMap = new ConcurrentHashMap<String, DeviceView>();

    /**
     * Fetch task currently in flight. Cancelling only sets its flag, so a cancelled task still
     * runs but onPostExecute drops its result.
     */
    private UpdateDeviceListTask mUpdateDeviceListTask = null;

    /**
     * Setup tile, created in onCreateView with null connection info; that null is how
     * onClickButton tells it apart from device tiles. It is re-added after every rebuild.
     */
    private DeviceView mSetupDeviceView = null;

    /**
     * Limits startDeviceSearch to one run per onResume or per Bluetooth STATE_ON broadcast, both
     * of which reset it to false.
     */
    private boolean mIsDeviceSearcherStarted = false;

    /**
     * Addresses for which a search was started. A tile shows the searching text and passes this to
     * its mirroring button; restartDeviceSearch removes an address when a state change for it
     * arrives.
     */
    private List<String> mSearchingDeviceList = new ArrayList<String>();

    /**
     * The one dialog fragment tracked here; each show method dismisses the previous one first.
     */
    private XperiaLinkDialogFragment mDialogFragment = null;

    /**
     * Address the user last asked to connect. Pairing and bond broadcasts are matched against it,
     * onResume retries it after the permission flow, and state broadcasts clear it on connect or
     * on its own disconnect.
     */
    private String mConnectingDeviceAddress = null;

    /**
     * Created in onCreateView and released in onDestroy; the resume and pause callbacks rely on it
     * being set between them.
     */
    private XperiaLinkHint mHint = null;

    /**
     * Set by ACTION_USER_PRESENT and cleared once a connected state is seen. While true and an
     * auto-connect address exists, it suppresses device searches and limits the searching text to
     * the auto-connect device.
     */
    private boolean mUserPresent = false;

    /**
     * Auto-connect address read from shared preferences on every fetch; the preference default is
     * the empty string, which the code treats as no auto-connect device.
     */
    private String mAutoDeviceAddress = "";

    private Menu mMenu = null;

    /**
     * Last WIFI_DISPLAY_STATE extra received, -1 before any broadcast or when the extra is absent.
     * Clicks, rebuilds and the mirroring receiver branch on the values 0, 1, 5 and 6.
     */
    private int mScreenMirroringState = -1;

    /**
     * Set when state 1 arrives, so that a following state 0 stops the animation, rebuilds the list
     * and resets the start flag.
     */
    private boolean mScreenMirroringConnecting = false;

    /**
     * Set when the user starts mirroring from a tile. It blocks a second start, gates the
     * permission broadcast, and makes state broadcasts update one tile instead of rebuilding. It
     * is cleared by state 5, by an error broadcast, or by state 0 after state 1.
     */
    private boolean mStartScreenMirroring = false;

    /**
     * Device being mirrored. It is set by the click, by the broadcast extra for states other than
     * 0 and 1, or from preferences during a fetch while the state is 0 or 1.
     */
    private String mScreenMirroringDeviceAddr = null;

    /**
     * True while the connecting animation runs; it stops a rebuild from restarting the animation
     * and suppresses full rebuilds on state and wallpaper broadcasts.
     */
    private boolean mConnectingAnimationStarted = false;

    /**
     * Drawable of the animation started last, which stopMirroringAnimation stops.
     */
    private AnimationDrawable mFrameAnimation = null;

    /**
     * One listener shared by every device tile and by the setup tile.
     */
    private DeviceView.EventListener mEventListener = new DeviceView.EventListener() {

        @Override
        public void onClickAddDeviceImage(DeviceView view) {
            XlLog.d(SUB_TAG, "onClickAddDeviceImage");

            // Registration is capped at four entries; the setup tile shows the limit dialog at the
            // cap and opens SetupActivity below it.
            if (mSetupDeviceView.equals(view)) {
                if (mService.getConnectionInfos().size() >= 4) {
                    showMaxRegisteredDeviceDialog();
                } else {
                    hideCurrentDialog();
                    Intent intent = new Intent(getActivity(), SetupActivity.class);
                    getActivity().startActivity(intent);
                }
            }

            // Focus moves to the clicked tile and leaves all others. For the setup tile, which is
            // not in mDeviceViewList, every device tile loses focus and mFocusedDeviceAddress
            // keeps its old value.
            for (DeviceView deviceView : mDeviceViewList) {
                if (deviceView.equals(view)) {
                    mFocusedDeviceAddress = view.getDeviceAddress();
                    deviceView.focus(true);
                } else {
                    deviceView.focus(false);
                }
            }
        }

        @Override
        public void onClickDeviceSettingsIcon(DeviceView view) {
            XlLog.d(SUB_TAG, "onClickDeviceSettingsIcon");

            // The same focus move as above, and the clicked tile's device also gets its settings
            // screen.
            for (DeviceView deviceView : mDeviceViewList) {
                if (deviceView.equals(view)) {
                    mFocusedDeviceAddress = view.getDeviceAddress();
                    deviceView.focus(true);
                    showDeviceMenu(view.getConnectionInfo());
                } else {
                    deviceView.focus(false);
                }
            }
        }

        @Override
        public void onClickScreenMirroringImage(DeviceView view) {
            XlLog.d(SUB_TAG, "onClickScreenMirroringImage : " + view.getDeviceAddress()
                    + " mirroringState : " + mScreenMirroringState);
            // A new start is accepted only in state 0 and only when no start is pending, which
            // stops double taps from asking twice.
            if (mScreenMirroringState == 0 && !mStartScreenMirroring) {
                XperiaLinkService.ConnectionInfo connInfo = view.getConnectionInfo();
                // A connected device whose current connection mode is 1 cannot mirror, so it gets
                // an error toast instead of a start.
                if (connInfo.getState() == ConnectionInfo.CONNECTION_STATE_CONNECTED
                        && connInfo.getCurrentConnectionMode() == 1) {
                    showToast(ErrorUtil.getErrorStrings(getActivity(),
                            ScreenMirroringClient.MirroringResult.CANNOT_START_SCREEN_MIRRORING));
                } else {
                    // add animation in the screenMirroringBtn for connecting
                    mStartScreenMirroring = true;
                    // The address is stored before the animation because startMirroringAnimation
                    // looks up the tile by it.
                    mScreenMirroringDeviceAddr = view.getDeviceAddress();
                    startMirroringAnimation(0);

                    // The answer comes back as a permission broadcast, and
                    // mScreenMirroringReceiver starts mirroring only if the flag set above is
                    // still true.
                    mService.getScreenMirroringPermission(mScreenMirroringDeviceAddr);
                }
            } else if (mScreenMirroringState == 5) {

                // In state 5 a tap on another device's tile reports that mirroring is already
                // running; a tap on the mirrored device's own tile does nothing here.
                if (mScreenMirroringDeviceAddr == null) {
                    showToast(ErrorUtil.getErrorStrings(getActivity(),
                            ScreenMirroringClient.MirroringResult.OTHER_ERROR));
                } else if (!view.getDeviceAddress().equals(mScreenMirroringDeviceAddr)) {
                    showToast(ErrorUtil.getErrorStrings(getActivity(),
                            ScreenMirroringClient.MirroringResult.SCREEN_MIRRORING_ALREADY_STARTED));
                }
            }
        }

        @Override
        public void onClickButton(DeviceView view) {
            XlLog.d(SUB_TAG, "onClickButton");

            // Null connection info comes only from the setup tile, so this branch repeats the
            // setup-tile check with the four-entry cap.
            XperiaLinkService.ConnectionInfo connInfo = view.getConnectionInfo();
            if (connInfo == null) {
                if (mService.getConnectionInfos().size() >= 4) {
                    showMaxRegisteredDeviceDialog();
                } else {
                    hideCurrentDialog();
                    Intent intent = new Intent(getActivity(), SetupActivity.class);
                    getActivity().startActivity(intent);
                }
            } else {
                // Any connected or connecting state means disconnect. The tile switches to
                // DISCONNECTING at once, before the service's own state broadcast arrives.
                switch (view.getConnectionInfo().getState()) {
                    case ConnectionInfo.CONNECTION_STATE_CONNECTED:
                    case ConnectionInfo.CONNECTION_STATE_CONNECTING:
                    case ConnectionInfo.CONNECTION_STATE_CONNECTED_WIFI:
                        mService.disconnect();
                        view.updateView(connInfo, ConnectionInfo.CONNECTION_STATE_DISCONNECTING);
                        break;
                    case ConnectionInfo.CONNECTION_STATE_AVAILABLE:
                        // Stored before any branch, so the permission flow and the pairing
                        // broadcasts can find this device later.
                        mConnectingDeviceAddress = view.getDeviceAddress();

                        // An unpaired device needs confirmation first; the actual connect then
                        // happens in onDialogClicked.
                        if (XperiaLinkUtility.isBtPairingNeeded() && !mService.existPairedDevice(view.getDeviceAddress())) {
                            // Display pairing confirmation dialog
                            showPairingConfirmationDialog(connInfo);
                        } else {
                            // Connection mode 1 on API 23 and later needs coarse location. The
                            // user either sees an explanation dialog or gets the system request
                            // with code 5. The break leaves without connecting, and onResume
                            // retries once the activity reports code 5.
                            if (connInfo.getConnectionMode() == 1
                                    && Build.VERSION.SDK_INT >= 23
                                    && getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) 
                                        != PackageManager.PERMISSION_GRANTED) {
                                // Display runtime permission request.
                                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                    ((SettingsActivity) getActivity()).showXperiaLinkDialog(
                                            XperiaLinkDialog.TYPE_EXPLAIN_LOCATION_PERMISSION_DIALOG, null);
                                } else {
                                    getActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                            5);
                                }
                                break;
                            }
                            // No pairing step needed, connect directly
                            mService.connect(view.getDeviceAddress(), 0);
                            // The tile shows CONNECTING right away; the state broadcast later
                            // corrects it.
                            view.updateView(connInfo, ConnectionInfo.CONNECTION_STATE_CONNECTING);
                        }
                        break;
                    case ConnectionInfo.CONNECTION_STATE_DISCONNECTED:
                        showInformationDialog();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        XlLog.d(SUB_TAG, "onAttach: " + activity);

        // Binding is asynchronous; mService is set only when onServiceConnected runs, which also
        // triggers the first fetch.
        Intent intent = new Intent(getActivity(), XperiaLinkServiceImpl.class);
        getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // A launching intent may preselect the device to focus.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null
                && bundle.containsKey("com.sonyericsson.xperialink.common.EXTRA_SELECTED_DEVICE_ADDRESS")) {
            mFocusedDeviceAddress = bundle.getString("com.sonyericsson.xperialink.common.EXTRA_SELECTED_DEVICE_ADDRESS");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XlLog.d(SUB_TAG, "onCreate");
        // Bluetooth power, pairing requests and bond changes drive the refresh and the pairing
        // progress dialog.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        getActivity().registerReceiver(mBtStateReceiver, intentFilter);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        getActivity().registerReceiver(mUserPresentReceiver, filter);

        // The same receiver instance handles the sink-state filter and the permission filter
        // registered below.
        IntentFilter mirroringFilter = new IntentFilter();
        mirroringFilter.addAction("com.velnenor.tvout.wifidisplay.intent.action.WIFI_DISPLAY_SINK_STATE_CHANGED");
        getActivity().registerReceiver(mScreenMirroringReceiver, mirroringFilter);
        // The permission answer comes from this app's service alone.
        IntentFilter permissionFilter = new IntentFilter(
                "com.sonyericsson.xperialink.client.action.ACTION_GET_SCREEN_MIRRORING_PERMISSION");
        // RECEIVER_NOT_EXPORTED is available only from API 33, so older releases use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mScreenMirroringReceiver, permissionFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mScreenMirroringReceiver, permissionFilter);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        XlLog.d(SUB_TAG, "onDetach");
        // The dialog is dismissed before unbinding while the activity is still reachable.
        hideCurrentDialog();
        getActivity().unbindService(mServiceConnection);
        stopMirroringAnimation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreateView");
        // The fragment layout is inflated without a parent, and the tile row inside it is what
        // every rebuild refills.
        View view = inflater.inflate(R.layout.client_settings_fragment, null);
        mRootLayout = (LinearLayout) view.findViewById(R.id.settings_device_list);
        // The setup tile is created once per view and reused across rebuilds, because
        // removeAllViews only detaches it.
        mSetupDeviceView = (DeviceView) inflater.inflate(R.layout.client_settings_device_view, null);
        mSetupDeviceView.init(null, mEventListener);
        HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(R.id.settings_device_list_scroll_layout);
        // Lets parent views intercept scroll gestures, via mOnTouchListener.
        scrollView.setOnTouchListener(mOnTouchListener);
        setHasOptionsMenu(true);

        // The hint listener opens device settings in tethering display mode for the focused
        // device.
        mHint = XperiaLinkHint.getInstance(getActivity(), view);

        mHint.setOnListener(mXperiaLinkHintListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        XlLog.d(SUB_TAG, "onResume");
        // Cleared so that the fetch below may start device searches again.
        mIsDeviceSearcherStarted = false;

        // Try connect if runtime permission was granted previously.
        if (mConnectingDeviceAddress != null &&
                ((SettingsActivity)getActivity()).getUpdateRuntimePermission() == 5) {
            // Reached only when the activity reports that a request with code 5 was answered, so
            // the connect skipped in onClickButton happens here instead.
            mService.connect(mConnectingDeviceAddress, 0);
            ((SettingsActivity)getActivity()).resetUpdateRuntimePermission();
        }

        // Does nothing until the service is bound; onServiceConnected then triggers the fetch.
        updateDeviceList();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED");
        intentFilter.addAction("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED");
        intentFilter.addAction("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED");
        intentFilter.addAction("com.sonyericsson.xperialink.client.action.GET_SERVER_STATUS_RESP");
        intentFilter.addAction("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_UPDATE_WALLPAPER");
        intentFilter.addAction("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_SCREEN_MIRRORING_ERROR");

        // Registered only while resumed, so state changes during a pause are missed, and this
        // resume's fetch catches up on them.
        getActivity().registerReceiver(mXlStateReceiver, intentFilter);

        // Clearing before showing makes the hint re-evaluate from a fresh start on every resume.
        mHint.clear();
        mHint.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        XlLog.d(SUB_TAG, "onPause");
        // The task keeps running, but its onPostExecute sees the flag and drops the result.
        if (mUpdateDeviceListTask != null) {
            mUpdateDeviceListTask.setCancelled(true);
            mUpdateDeviceListTask = null;
        }
        mHint.pause();

        getActivity().unregisterReceiver(mXlStateReceiver);

        if (mMenu != null) {
            mMenu.close();
        }
        stopMirroringAnimation();
        // Passing null leaves mSearchingDeviceList untouched and only tells the service utility to
        // stop.
        stopDeviceSearch(null);
        hideCurrentDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These receivers were registered in onCreate and stay active while paused.
        getActivity().unregisterReceiver(mBtStateReceiver);
        getActivity().unregisterReceiver(mUserPresentReceiver);
        // One call removes mScreenMirroringReceiver for both filters it was registered with.
        getActivity().unregisterReceiver(mScreenMirroringReceiver);
        mHint = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the hint can re-layout after rotation.
        mHint.rotationChanged();
    }

    /**
     * Returns the address of the first focused tile in set iteration order, or null when no tile
     * is focused or there are no tiles.
     */
    public String getFocusedDevice() {
        XlLog.d(SUB_TAG, "getFocusedDevice");
        String address = null;
        for (DeviceView view : mDeviceViewList) {
            if (view.isFocused()) {
                address = view.getDeviceAddress();
                break;
            }
        }
        return address;
    }

    @Override
    public void onDialogClicked(int type, int which) {
        XlLog.d(SUB_TAG, "onDialogClicked : " + type);
        switch (type) {
            // Only the positive button connects. The address comes from the connection info handed
            // to the dialog in showPairingConfirmationDialog, and every focused tile, normally
            // one, is switched to CONNECTING.
            case XperiaLinkDialog.TYPE_PAIRING_CONFIRMATION_DIALOG:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    XperiaLinkService.ConnectionInfo connection = mDialogFragment.getConnectionInfo();
                    mService.connect(connection.getServerAddress(), 0);
                    for (DeviceView view : mDeviceViewList) {
                        if (view.isFocused()) {
                            view.updateView(connection, ConnectionInfo.CONNECTION_STATE_CONNECTING);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onDialogCanceled(int type) {
        XlLog.d(SUB_TAG, "onDialogCanceled : " + type);
        // Cancelling forgets the tracked dialog so the next show method does not dismiss it again.
        hideCurrentDialog();
    }

    @Override
    public boolean onDialogKeyListener(int type, int keyCode, KeyEvent event) {
        XlLog.d(SUB_TAG, "onDialogKeyListener : " + type + " : " + keyCode + " : " + event.getAction());
        // Returning false leaves every key event to the dialog's default handling.
        return false;
    }

    /**
     * hint link Listener
     */
    private XperiaLinkHint.OnListener mXperiaLinkHintListener = new XperiaLinkHint.OnListener() {
        @Override
        public void onBluetoothTetheringLinkClicked() {
            // Nothing opens when no tile is focused or the service is not bound.
            String address = getFocusedDevice();
            if (address != null && mService != null) {
                Intent intent = new Intent(getActivity(), DeviceSettingsActivity.class);
                // NEW_TASK together with CLEAR_TASK starts the settings activity in a fresh task,
                // replacing any existing one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("connection_info", mService.getConnectionInfo(address));
                intent.putExtra("display_mode", 1);
                getActivity().startActivity(intent);
            }
        }
    };

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener(){

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            XlLog.d(SUB_TAG, "onTouch : "+event.getAction());
            // Only move events re-allow the parent to intercept. Returning false lets the scroll
            // view still handle every event itself.
            if(event.getAction() == MotionEvent.ACTION_MOVE) {
            v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            return false;
        }
    };

    /**
     * State 0 loads the connecting animation list and state 1 the disconnecting one. It does
     * nothing when no mirroring address is set or when the last rebuild made no tile for that
     * address.
     */
    private void startMirroringAnimation(int state) {
        XlLog.d(SUB_TAG, "startMirroringAnimation : " + mScreenMirroringDeviceAddr);
        if (mScreenMirroringDeviceAddr != null) {

            DeviceView deviceView = mDeviceMap.get(mScreenMirroringDeviceAddr);

            if (deviceView != null) {
                // The tile is told the state before its button background is replaced.
                deviceView.updateScreenMirroringState(state);

                ImageView screenMirroringBtn = (ImageView) deviceView.findViewById(
                        R.id.device_view_screen_mirroring_image_icn);

                if (state == 0) {
                    // Marks the connecting animation as running, so rebuilds and broadcasts leave
                    // it alone.
                    mConnectingAnimationStarted = true;
                    screenMirroringBtn.setBackgroundResource(R.drawable.screen_mirroring_connecting_animation_list);
                    mFrameAnimation = (AnimationDrawable)screenMirroringBtn.getBackground();
                } else if (state == 1) {
                    screenMirroringBtn.setBackgroundResource(R.drawable.screen_mirroring_disconnecting_animation_list);
                    mFrameAnimation = (AnimationDrawable)screenMirroringBtn.getBackground();
                }
                // Shown calls pass only 0 or 1, so a fresh drawable is assigned before it starts.
                mFrameAnimation.start();
            }
        }
    }

    private void stopMirroringAnimation() {
        XlLog.d(SUB_TAG, "stopMirroringAnimation");
        // Stops only a running animation, but always clears the connecting flag, so later rebuilds
        // may start a new one.
        if (mFrameAnimation != null && mFrameAnimation.isRunning()) {
            mFrameAnimation.stop();
        }
        mConnectingAnimationStarted = false;
    }

    /**
     * Updates one tile without a rebuild, so a running animation on other tiles survives. Nothing
     * happens when the device has no tile or its tile is not focused.
     */
    private void updateMirroringDeviceView(ConnectionInfo serviceConnection) {
       XlLog.d(SUB_TAG, "updateMirroringDeviceView : "+serviceConnection);

       DeviceView deviceView = mDeviceMap.get(serviceConnection.getServerAddress());

       if (deviceView != null && deviceView.isFocused()) {
           deviceView.updateView(serviceConnection, serviceConnection.getState());
           // Recomputes the mirroring button from the same inputs updateDeviceList uses.
           deviceView.setScreenMirroringBtn(serviceConnection.isScreenMirroringSupported(),
                   serviceConnection.getState(),
                   mScreenMirroringState,
                   mScreenMirroringDeviceAddr,
                   mSearchingDeviceList.contains(serviceConnection.getServerAddress()));
       }
    }

    /**
     * Log tag for the fetch task's messages.
     */
    private static final String SUB_TAG_TASK = "[UpdateDeviceListTask] ";

    /**
    * AsyncTask that update Device view.
    */
    class UpdateDeviceListTask extends AsyncTask<Void, Void, List<XperiaLinkService.ConnectionInfo>> {

        /**
         * Checked in both phases; doInBackground skips its work when it is already set, and
         * onPostExecute drops the result.
         */
        boolean mIsCancelled = false;

        @Override
        protected List<XperiaLinkService.ConnectionInfo> doInBackground(Void... params) {
            XlLog.d(SUB_TAG_TASK, "doInBackground");
            List<XperiaLinkService.ConnectionInfo> infos = null;
            if (!mIsCancelled) {
                // The preference reads and the mirroring address assignment happen on the worker
                // thread, and onPostExecute reads them on the main thread.
                SharedPreferences sharedPref = getActivity().getSharedPreferences("xperia_link_settings",
                        Context.MODE_PRIVATE);

                mAutoDeviceAddress = sharedPref.getString("auto_connect_device_address", "");

                // Only in states 0 and 1 does the saved address apply, because the mirroring
                // receiver ignores the broadcast address for exactly those states.
                if (mScreenMirroringState == 0
                        || mScreenMirroringState == 1) {

                    mScreenMirroringDeviceAddr = sharedPref.getString("screen_mirroring_device_address",
                                    null);
                }
                // Returns null when cancelled before starting, and onPostExecute ignores a null
                // result.
                infos = mService.getConnectionInfos();
            }
            return infos;
        }

        @Override
        protected void onPostExecute(List<XperiaLinkService.ConnectionInfo> infos) {
            // A cancelled task only resets its flag and drops the result; the list is left as it
            // was.
            if (mIsCancelled) {
                mIsCancelled = false;
            } else if (infos != null && isAdded()) {
                XlLog.d(SUB_TAG_TASK, "onPostExecute");
                XlLog.d(SUB_TAG_TASK, "num of connection info: " + infos.size());
                XlLog.d(SUB_TAG_TASK, "previous focused device: " + mFocusedDeviceAddress);

                // The first CONNECTED entry takes focus and ends the loop. A CONNECTING or
                // DISCONNECTING entry also takes focus, but any later matching entry overrides it.
                // For example, A DISCONNECTING then B CONNECTED focuses B, while A CONNECTING then
                // B DISCONNECTING also focuses B.
                for (XperiaLinkService.ConnectionInfo info : infos) {
                    int state = info.getState();

                    // A connected entry seen before the loop breaks ends the user-present window.
                    if ((state == ConnectionInfo.CONNECTION_STATE_CONNECTED_WIFI
                            || state == ConnectionInfo.CONNECTION_STATE_CONNECTED)
                            && mUserPresent) {
                        mUserPresent = false;
                    }

                    if (state == ConnectionInfo.CONNECTION_STATE_CONNECTED) {
                        mFocusedDeviceAddress = info.getServerAddress();
                        // Closes any pairing progress dialog once a device is connected.
                        getActivity().removeDialog(XperiaLinkDialog.TYPE_PROGRESS_DIALOG);
                        break;
                    }
                    if (state == ConnectionInfo.CONNECTION_STATE_CONNECTING ||
                                state == ConnectionInfo.CONNECTION_STATE_DISCONNECTING) {
                        mFocusedDeviceAddress = info.getServerAddress();
                    }
                }
                // With nothing chosen yet the first entry is focused; an empty list leaves focus
                // null, so no tile is focused.
                if (mFocusedDeviceAddress == null && infos.size() != 0) {
                    mFocusedDeviceAddress = infos.get(0).getServerAddress();
                }
                // Searches run once per guard reset, and only when no user-present window is open
                // or no auto-connect device is set. For example, user present with an auto-connect
                // address skips the search, while user absent starts it.
                if (!mIsDeviceSearcherStarted && (!mUserPresent || mAutoDeviceAddress.equals(""))) {
                    mIsDeviceSearcherStarted = true;
                    startDeviceSearch(infos);
                }
                // Runs after the search start so the new tiles already see the addresses just
                // added to mSearchingDeviceList.
                updateDeviceList(infos, mFocusedDeviceAddress);
            }
        }

        public void setCancelled(boolean isCancelled) {
            mIsCancelled = isCancelled;
        }
    }

    private void updateDeviceList() {
        XlLog.d(SUB_TAG, "updateDeviceList");

        // Only a RUNNING task is cancelled; a task still PENDING is just dereferenced.
        if (mUpdateDeviceListTask != null && mUpdateDeviceListTask.getStatus() == AsyncTask.Status.RUNNING) {
            mUpdateDeviceListTask.setCancelled(true);
            mUpdateDeviceListTask = null;
        }

        // Without a bound service the call is a no-op.
        if (mService != null) {
            mUpdateDeviceListTask = new UpdateDeviceListTask();
            mUpdateDeviceListTask.execute();
        }
    }

    /**
     * Drops every tile and inflates a fresh one per entry, so per-tile state such as animations is
     * lost and restored at the end.
     */
    private void updateDeviceList(final List<XperiaLinkService.ConnectionInfo> infos, final String address) {
        XlLog.d(SUB_TAG, "updateDeviceList: " + address);
        mDeviceViewList.clear();
        mRootLayout.removeAllViews();
        mDeviceMap.clear();

        for (int i = 0; i < infos.size(); i++) {
            DeviceView deviceView = (DeviceView) (getActivity().getLayoutInflater().inflate(R.layout.client_settings_device_view, null));
            XperiaLinkService.ConnectionInfo info = infos.get(i);
            deviceView.init(info, mEventListener);

            // Searching text shows for a device under search when no user-present window is open,
            // no auto-connect device is set, or this is the auto-connect device.
            if (mSearchingDeviceList.contains(info.getServerAddress())
                    && (!mUserPresent || mAutoDeviceAddress.equals("") || mAutoDeviceAddress.equals(info
                    .getServerAddress()))) {
                deviceView.setSearchingStatusText();
            }
            // Exactly the tile matching the address is focused; a null address focuses none.
            if (info.getServerAddress().equals(address)) {
                deviceView.focus(true);
            } else {
                deviceView.focus(false);
            }

            deviceView.setScreenMirroringBtn(info.isScreenMirroringSupported(),
                    info.getState(),
                    mScreenMirroringState,
                    mScreenMirroringDeviceAddr,
                    mSearchingDeviceList.contains(info.getServerAddress()));

            XlLog.d(SUB_TAG, "isMirroringSupported():" + info.isScreenMirroringSupported());

            mDeviceViewList.add(deviceView);
            mRootLayout.addView(deviceView);
            // The map entry for an address points at the newest tile, replacing any old one.
            mDeviceMap.put(info.getServerAddress(), deviceView);
        }
        // The setup tile always comes last, after all device tiles.
        mRootLayout.addView(mSetupDeviceView);

        // New tiles lack the animation, so it is restarted here. With an address set and no
        // animation running, any state other than 0, 5 and 6, including -1, gets the connecting
        // animation; state 6 always gets the disconnecting one.
        if (mScreenMirroringDeviceAddr != null) {
            if (mScreenMirroringState != 0
                    && mScreenMirroringState != 5
                    && mScreenMirroringState != 6
                    && !mConnectingAnimationStarted) {
                startMirroringAnimation(0);
            } else if (mScreenMirroringState == 6) {
                startMirroringAnimation(1);
            }
        }
    }

    private void startDeviceSearch(List<XperiaLinkService.ConnectionInfo> infos) {
        XlLog.d(SUB_TAG, "startDeviceSearch:");

        // Nothing happens while any entry is CONNECTING. Otherwise all searches are stopped and
        // the list rebuilt, so only DISCONNECTED or AVAILABLE devices are searched. For example, A
        // DISCONNECTED and B CONNECTED searches only A.
        if(!isConnecting(infos)) {
            mSearchingDeviceList.clear();
            stopDeviceSearch(null);

            for (XperiaLinkService.ConnectionInfo info : infos) {
                if (info.getState() == ConnectionInfo.CONNECTION_STATE_DISCONNECTED
                        || info.getState() == ConnectionInfo.CONNECTION_STATE_AVAILABLE) {
                    XlLog.d(SUB_TAG, "start device searcher: " + info);
                    mSearchingDeviceList.add(info.getServerAddress());
                    XperiaLinkServiceUtil.startDeviceSearch(getActivity(), info.getServerAddress());
                }
            }
        }
    }

    private void restartDeviceSearch(ConnectionInfo info) {
        XlLog.d(SUB_TAG, "restartDeviceSearch: "+info);

        // A state change for a device under search just removes it from the list. Any other
        // DISCONNECTED or AVAILABLE report restarts searches from the service's current list,
        // which is skipped while any device is connecting.
        if(mSearchingDeviceList.contains(info.getServerAddress())) {
            mSearchingDeviceList.remove(info.getServerAddress());
        } else if (info.getState() == ConnectionInfo.CONNECTION_STATE_DISCONNECTED
                || info.getState() == ConnectionInfo.CONNECTION_STATE_AVAILABLE) {
                XlLog.d(SUB_TAG, "restart device searcher: " + info);
                startDeviceSearch(mService.getConnectionInfos());
        }
    }

    private void stopDeviceSearch(String address) {
        // A non-null address is removed from the list; either way the service utility receives the
        // same address.
        if(address != null) {
            XlLog.d(SUB_TAG, "stopDeviceSearch: " +address);
            mSearchingDeviceList.remove(address);
        } else {
            XlLog.d(SUB_TAG, "stopDeviceSearch: " +address);
        }
        XperiaLinkServiceUtil.stopDeviceSearch(getActivity(), address);
    }

    private void startScreenMirroring(ConnectionInfo connInfo) {
        // Mirroring is requested with mode 0 for the device named in the permission broadcast.
        XperiaLinkServiceUtil.startScreenMirroring(getActivity(), connInfo.getServerAddress(), 0);
    }

    /**************************************************
     *
     * Helpers.
     *
     *************************************************/

    private void showDeviceMenu(XperiaLinkService.ConnectionInfo info) {
        // Fetches the current info from the service by address instead of passing the tile's copy.
        XlLog.d(SUB_TAG, "showDeviceMenu");
        Intent intent = new Intent(getActivity(), DeviceSettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("connection_info", mService.getConnectionInfo(info.getServerAddress()));
        startActivity(intent);
    }

    /**
     * True as soon as one entry is CONNECTING; false for an empty list.
     */
    private boolean isConnecting(List<ConnectionInfo> infos) {
        XlLog.d(SUB_TAG, "isConnecting");
        boolean result = false;

        for (final ConnectionInfo info : infos) {
            if (info.getState() == ConnectionInfo.CONNECTION_STATE_CONNECTING) {
                result = true;
                break;
            }
        }

        return result;
    }

    private void hideCurrentDialog() {
        // Does nothing when no dialog is tracked.
        if (mDialogFragment != null) {
            mDialogFragment.dismiss();
            mDialogFragment = null;
        }
    }

    private void showMaxRegisteredDeviceDialog() {
        hideCurrentDialog();
        mDialogFragment = new XperiaLinkDialogFragment();
        Bundle fragmentArgs = new Bundle();
        // The dialog type goes into the arguments, and its decimal string is also used as the
        // fragment tag.
        fragmentArgs.putInt("com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE",
                XperiaLinkDialog.TYPE_MAX_REGISTERED_DEVICES_DIALOG);
        mDialogFragment.setArguments(fragmentArgs);
        // Targeting this fragment routes the dialog's callbacks to onDialogClicked and
        // onDialogCanceled.
        mDialogFragment.setTargetFragment(this, 0);
        mDialogFragment.show(getFragmentManager(),
                Integer.toString(XperiaLinkDialog.TYPE_MAX_REGISTERED_DEVICES_DIALOG));
    }

    private void showInformationDialog() {
        hideCurrentDialog();
        mDialogFragment = new XperiaLinkDialogFragment();
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putInt("com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE",
                XperiaLinkDialog.TYPE_INFORMATION_DIALOG);
        mDialogFragment.setArguments(fragmentArgs);
        mDialogFragment.setTargetFragment(this, 0);
        mDialogFragment.show(getFragmentManager(), Integer.toString(XperiaLinkDialog.TYPE_INFORMATION_DIALOG));
    }

    private void showPairingConfirmationDialog(XperiaLinkService.ConnectionInfo info) {
        XlLog.d(SUB_TAG, "showPairingConfirmationDialog");
        hideCurrentDialog();
        mDialogFragment = new XperiaLinkDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE",
                XperiaLinkDialog.TYPE_PAIRING_CONFIRMATION_DIALOG);
        // The connection info travels with the dialog, and onDialogClicked reads it back to
        // connect.
        arguments.putParcelable("com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_CONNECTION_INFO", info);
        mDialogFragment.setArguments(arguments);
        mDialogFragment.setTargetFragment(this, 0);
        mDialogFragment.show(getFragmentManager(), Integer.toString(XperiaLinkDialog.TYPE_PAIRING_CONFIRMATION_DIALOG));
    }

    private void showPairingProgressDialog(int phoneSideStringId) {
        XlLog.d(SUB_TAG, "showPairingProgressDialog");
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_DIALOG_ARGUMENT, phoneSideStringId);
        // Uses the activity's managed dialog; the receivers close it by type with removeDialog.
        getActivity().showDialog(XperiaLinkDialog.TYPE_PROGRESS_DIALOG, bundle);
    }

    private void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    /**************************************************
     *
     * Receiver/Listener.
     *
     *************************************************/

    private final BroadcastReceiver mBtStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            XlLog.d(SUB_TAG, "mBtStateReceiver onReceive in : " + action);

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only STATE_ON acts: it resets the search guard and refreshes the list.
                int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                XlLog.d(SUB_TAG, "bluetooth state changed to " + btState);

                if (btState == BluetoothAdapter.STATE_ON) {
                    XlLog.d(SUB_TAG, "bluetooth is turn on");
                    mIsDeviceSearcherStarted = false;
                    updateDeviceList();
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Pairing requests for other devices, or when no connect is pending, are ignored.
                if (null != mConnectingDeviceAddress) {
                    if (mConnectingDeviceAddress.equals(btDevice.getAddress())) {
                        final int connectType = mService.getConnectionInfo(mConnectingDeviceAddress).getConnectionMode();
                        // Only connection mode 0 shows the confirm-on-phone progress dialog.
                        if (connectType == 0) {
                            showPairingProgressDialog(R.string.xl_client_setup_strings_confirm_phoneside_txt);
                        }
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                XlLog.d(SUB_TAG, "bondState : " + bondState);
                // The progress dialog closes once the device being connected reports BOND_BONDED.
                if (bondState == BluetoothDevice.BOND_BONDED
                        && mConnectingDeviceAddress != null
                        && mConnectingDeviceAddress.equals(btDevice.getAddress())) {
                    // The connecting device has been paired.
                    getActivity().removeDialog(XperiaLinkDialog.TYPE_PROGRESS_DIALOG);
                }
            }
        }
    };

    private BroadcastReceiver mUserPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            XlLog.d(SUB_TAG, "mUserPresentReceiver onReceive: " + action);
            // Opens the user-present window that mUserPresent tracks.
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                mUserPresent = true;
            }
        }
    };

    private BroadcastReceiver mScreenMirroringReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "mScreenMirroringReceiver onReceive: " + action);

            if ("com.velnenor.tvout.wifidisplay.intent.action.WIFI_DISPLAY_SINK_STATE_CHANGED".equals(action)) {
                // Missing extras give -1, which no branch below acts on.
                mScreenMirroringState = intent.getIntExtra("com.velnenor.tvout.wifidisplay.intent.extra.WIFI_DISPLAY_STATE", -1);
                XlLog.d(SUB_TAG,"MirroringState : "+ mScreenMirroringState);

                // States 0 and 1 keep the current address, which may have come from the user's
                // click or from preferences.
                if (mScreenMirroringState != 0 &&
                        mScreenMirroringState != 1) {
                    mScreenMirroringDeviceAddr = intent.getStringExtra("com.velnenor.tvout.wifidisplay.intent.extra.BT_DEVICE_ADDRESS");
                }

                XlLog.d(SUB_TAG,"mScreenMirroringDeviceAddr: "+ mScreenMirroringDeviceAddr);

                // State 5 stops the animation, clears both flags and rebuilds.
                if (mScreenMirroringState == 5) {
                    stopMirroringAnimation();
                    mScreenMirroringConnecting = false;
                    mStartScreenMirroring = false;
                    updateDeviceList();
                } else if (mScreenMirroringState == 0) {

                    // For state 0 without a pending start, the list is rebuilt. If state 1 came
                    // first, the animation also stops, flags clear and the list rebuilds, and that
                    // second rebuild cancels the first task if it is still running.
                    if (!mStartScreenMirroring) {
                        updateDeviceList();
                    }
                    if (mScreenMirroringConnecting) {
                        stopMirroringAnimation();
                        updateDeviceList();
                        mStartScreenMirroring = false;
                        mScreenMirroringConnecting = false;
                    }
                } else if (mScreenMirroringState == 1) {
                    // Recorded so that the next state 0 ends the connecting phase.
                    mScreenMirroringConnecting = true;
                } else if (mScreenMirroringState == 6) {
                    // State 6 shows the disconnecting animation on the current tile.
                    startMirroringAnimation(1);
                }
            } else if ("com.sonyericsson.xperialink.client.action.ACTION_GET_SCREEN_MIRRORING_PERMISSION".equals(action)) {
                boolean screenMirroringAllowed = intent.getBooleanExtra("com.sonyericsson.xperialink.client.EXTRA_SCREEN_MIRRORING_ALLOWED", false);
                ConnectionInfo connInfo = intent.getParcelableExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO");
                XlLog.d(SUB_TAG, "screenMirroringAllowed : "+screenMirroringAllowed);
                // Mirroring starts only if allowed, a start is still pending, and connection info
                // came with the broadcast.
                if (screenMirroringAllowed && mStartScreenMirroring && connInfo != null) {
                   startScreenMirroring(connInfo);
                }
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            if (sStubService != null) {
                mService = sStubService;
            } else {
                // The binder is cast to the local binder class, so this only works for the
                // in-process service.
                mService = ((XperiaLinkServiceImpl.LocalBinder) service).getService();
            }

            List<ConnectionInfo> infos = mService.getConnectionInfos();

            // The first CONNECTING entry is remembered, so pairing, bond and state broadcasts can
            // be matched to it.
            for (final ConnectionInfo info : infos) {
                if (info.getState() == ConnectionInfo.CONNECTION_STATE_CONNECTING) {
                    mConnectingDeviceAddress = info.getServerAddress();
                    break;
                }
            }
            // This is the first fetch that can actually run, since mService was null before.
            updateDeviceList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            mService = null;
        }
    };

    private BroadcastReceiver mXlStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "mXlStateReceiver onReceive: " + action);

            if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED".equals(action)) {
                updateDeviceList();
            } else if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED".equals(action)) {
                ConnectionInfo info = intent
                        .getParcelableExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO");
                // Either connected state ends the pending connect and its progress dialog; only
                // the full CONNECTED state shows the hint and closes the user-present window for
                // the auto-connect device.
                if (info.getState() == ConnectionInfo.CONNECTION_STATE_CONNECTED_WIFI
                        || info.getState() == ConnectionInfo.CONNECTION_STATE_CONNECTED) {
                    mConnectingDeviceAddress = null;
                    getActivity().removeDialog(XperiaLinkDialog.TYPE_PROGRESS_DIALOG);
                    if (info.getState() == ConnectionInfo.CONNECTION_STATE_CONNECTED) {
                        mHint.show();
                        if (mUserPresent && info.getServerAddress().equals(mAutoDeviceAddress)) {
                            mUserPresent = false;
                        }
                    }

                } else if (info.getState() == ConnectionInfo.CONNECTION_STATE_DISCONNECTED) {
                    // A disconnect clears the pending connect only when it concerns that same
                    // device.
                    if (mConnectingDeviceAddress != null && mConnectingDeviceAddress.equals(info.getServerAddress())) {
                        mConnectingDeviceAddress = null;
                        getActivity().removeDialog(XperiaLinkDialog.TYPE_PROGRESS_DIALOG);
                    }
                    if (mUserPresent && info.getServerAddress().equals(mAutoDeviceAddress)) {
                        mUserPresent = false;
                    }
                }
                // Runs for every state change, connected or not, before the tiles are refreshed.
                restartDeviceSearch(info);

                // While a mirroring start is pending or its animation runs, only the affected tile
                // is updated so the animation survives; otherwise the whole list is rebuilt.
                if (mStartScreenMirroring || mConnectingAnimationStarted) {
                    updateMirroringDeviceView(info);
                } else {
                    updateDeviceList();
                }
            } else if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED".equals(action)) {
                String address = intent.getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                // The unregistered device leaves the search list before the rebuild drops its
                // tile.
                stopDeviceSearch(address);
                updateDeviceList();
            } else if ("com.sonyericsson.xperialink.client.action.GET_SERVER_STATUS_RESP".equals(action)) {
                // A server status response refreshes the hint only.
                mHint.show();
            } else if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_UPDATE_WALLPAPER".equals(action)) {
                // Wallpaper updates are skipped during mirroring so the animation is not wiped by
                // a rebuild.
                if (!mStartScreenMirroring && !mConnectingAnimationStarted) {
                    updateDeviceList();
                }
            } else if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_SCREEN_MIRRORING_ERROR".equals(action)) {
                MirroringResult errorMsg = (MirroringResult)intent.getSerializableExtra("ErrorMsg");
                // A non-null result resets the pending start, stops the animation and rebuilds the
                // tiles.
                if(errorMsg != null) {
                    mStartScreenMirroring = false;
                    stopMirroringAnimation();
                    updateDeviceList();
                }
            }
        }
    };
}
