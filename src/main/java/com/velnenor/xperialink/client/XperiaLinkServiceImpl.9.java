package com.velnenor.xperialink.client;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import com.velnenor.xperialink.client.call.CallNotification;
import com.velnenor.xperialink.client.call.CallServer;
import com.velnenor.xperialink.client.control.ConnectedSsidClient;
import com.velnenor.xperialink.client.control.ControlClient;
import com.velnenor.xperialink.client.mirroring.ScreenMirroringClient;
import com.velnenor.xperialink.client.sms.SmsNotification;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.json.CallRecord;
import com.velnenor.xperialink.common.json.HomeNetwork;
import com.velnenor.xperialink.common.json.SmsMessage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XperiaLinkServiceImpl extends Service implements XperiaLinkService {
    private static final String SUB_TAG = "[" + XperiaLinkService.class.getSimpleName() + "] ";

    private ControlClient mControlClient = null;
    private Map<String, ConnectionInfoImpl> mConnectionInfoMap = new ConcurrentHashMap<String, ConnectionInfoImpl>();
    private DeviceSearcher mDeviceSearcher = null;
    private ScreenMirroringClient mScreenMirroring = null;
    private CallServer mCallServer = null;
    private CallServerCallback mCallServerCallback = new CallServerCallback();
    private Handler mContactClientHandler = null;
    private int mContactClientStatus = 0;
    private CallNotification mCallNotification = null;
    private SmsNotification mSmsNotification = null;
    private XperiaLinkCallRecordsCallback mCallRecordsCallback = null;
    private XperiaLinkConversationCallback mSmsConversationCallback = null;
    private XperiaLinkMessagingCallback mSmsMessagingCallback = null;
    private XperiaLinkContactInfoCallback mContactInfoCallback = null;
    private ControlClientListener mControlClientListener = new ControlClientListener();

    class ContactClientHandlerCallback implements Handler.Callback {
        private static final int MSG_DEFAULT = 0;
        private static final int MSG_CALL_GET_CONTACT_INFO = 1;
        private static final int MSG_SMS_GET_CONTACT_INFO = 2;
        private static final int MSG_LOG_GET_CONTACT_INFO = 3;

        private static final String KEY_PHONE_NUMBER = "phone_number";
        private static final String KEY_DEVICE_ADDRESS = "device_address";

        private void setStatus(int status) {
            mContactClientStatus = status;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // The status is set to the message code for the whole time a message is handled and
            // set back to MSG_DEFAULT at the end. Other code reading mContactClientStatus sees
            // which lookup is in progress.
            setStatus(msg.what);
            XlLog.d(SUB_TAG, "handleMessage: msg.what : " + msg.what);

            if (msg.what == MSG_CALL_GET_CONTACT_INFO) {
                // msg.obj must be an Object[] holding the device address and then the CallRecord,
                // as built in onCallStatusChanged; any other shape throws here.
                Object[] obj = (Object[]) msg.obj;
                String deviceAddress = (String) obj[0];
                CallRecord callLogRecord = (CallRecord) obj[1];

                // An empty address or a missing record is ignored without a notification, but the
                // status is still reset below.
                if (!TextUtils.isEmpty(deviceAddress) && callLogRecord != null) {
                    int phoneStatus = callLogRecord.type;
                    String phoneNumber = callLogRecord.phoneNumber;
                    String contactName = callLogRecord.contactName;
                    long date = callLogRecord.date;
                    XlLog.d(SUB_TAG, "handleMessage phoneStatus: " + phoneStatus
                           + " deviceAddress: " + deviceAddress + " phoneNumber: " + phoneNumber
                           + " contactName: " + contactName);

                    // The notification helper is created lazily on first use so that every branch
                    // below can rely on it being non-null.
                    if (mCallNotification == null) {
                        mCallNotification = CallNotification.getInstance(getApplicationContext());
                    }

                    ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);

                    // Devices not in the connection map are ignored, so status events from an
                    // unknown or removed device change nothing.
                    if (connInfo != null) {
                        if (phoneStatus == 1) {
                            Bitmap contactPhoto = internalGetContactPhoto(connInfo, phoneNumber);
                            showCallNotificationPopup(deviceAddress, phoneNumber, contactName,
                                    contactPhoto, connInfo);
                        } else if (phoneStatus == 2) {
                            Bitmap contactPhoto = internalGetContactPhoto(connInfo, phoneNumber);
                            mCallNotification.removeCallNotification();
                            showNotification(1, deviceAddress);

                            // This check repeats the branch condition; the callback fires only for
                            // records of type 2 and only if one is registered.
                            if (callLogRecord.type == 2) {
                                if (mCallRecordsCallback != null) {
                                    mCallRecordsCallback.onCallRecordAdded(callLogRecord, contactPhoto);
                                }
                            }
                        } else if (phoneStatus == 3
                                   || phoneStatus == 0) {
                            mCallNotification.removeCallNotification();
                        }
                    }
                }

            } else if (msg.what == MSG_SMS_GET_CONTACT_INFO) {
                // msg.obj must be an Object[] holding the device address and then the SmsMessage.
                Object[] obj = (Object[]) msg.obj;
                String deviceAddress = (String) obj[0];
                SmsMessage smsMessage = (SmsMessage) obj[1];

                if (!TextUtils.isEmpty(deviceAddress) && smsMessage != null) {
                    String phoneNumber = smsMessage.phoneNumber;
                    String contactName = smsMessage.contactName;
                    String message = smsMessage.body;
                    long date = smsMessage.date;

                    XlLog.d(SUB_TAG, "handleMessage : " + " deviceAddress: " + deviceAddress
                            + " phoneNumber: " + phoneNumber + " contactName: " + contactName);

                    ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);

                    if (connInfo != null) {
                        // The photo is fetched once and shared by the popup and the messaging
                        // callback.
                        Bitmap contactPhoto = internalGetContactPhoto(connInfo, phoneNumber);
                        if (mSmsNotification == null) {
                            mSmsNotification = SmsNotification.getInstance(getApplicationContext());
                        }
                        showSMSNotificationPopup(deviceAddress, phoneNumber, contactName, message,
                                contactPhoto, date);
                        showNotification(2,
                                deviceAddress);

                        if (mSmsMessagingCallback != null) {
                            mSmsMessagingCallback.onMessageAdded(smsMessage, contactPhoto);
                        }

                        if (mSmsConversationCallback != null) {
                            mSmsConversationCallback.onConversationAdded();
                        }

                    }
                }

            } else if (msg.what == MSG_LOG_GET_CONTACT_INFO) {
                // This message carries a Bundle keyed by KEY_DEVICE_ADDRESS and KEY_PHONE_NUMBER
                // instead of an array; a null bundle is ignored.
                Bundle bundle = (Bundle) msg.obj;

                if (bundle != null) {
                    String deviceAddress = bundle.getString(KEY_DEVICE_ADDRESS);
                    String phoneNumber = bundle.getString(KEY_PHONE_NUMBER);

                    XlLog.d(SUB_TAG, "handleMessage : " + " deviceAddress: " + deviceAddress
                            + " phoneNumber: " + phoneNumber);

                    ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);

                    if (connInfo != null) {
                        Bitmap contactPhoto = internalGetContactPhoto(connInfo, phoneNumber);

                        if (mContactInfoCallback != null) {
                            mContactInfoCallback.onContactPhotoAdded(phoneNumber, contactPhoto);
                        }

                    }
                }

            }

            setStatus(MSG_DEFAULT);

            // Returning false lets the Handler also run its own handleMessage after this callback.
            return false;
        }
    }

    class ConnectedSsidClientListener implements ConnectedSsidClient.OnListener {
        @Override
        public void onGetServerConnectedSsid(String deviceAddress, HomeNetwork data) {
            // data is dereferenced without a check, so the listener must always be given a
            // non-null HomeNetwork. The error argument is passed as null.
            sendGetServerConnectedSsidRespBroadcast(deviceAddress, data.serverConnectedSsid, null);
        }
    }

    class DeviceSearcherHandlerCallback implements Handler.Callback, DeviceSearcher.OnListener {
        private static final String SUB_TAG = "[XperiaLinkService][DeviceSearcherHandler] ";

        private static final int MSG_START_DEVICE_SEARCH = 0;
        private static final int MSG_STOP_DEVICE_SEARCH = 1;
        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);
            if (msg.what == MSG_START_DEVICE_SEARCH) {
                String deviceAddress = (String) msg.obj;

                if (deviceAddress == null) {
                    XlLog.w("invalid device address to start a device search");
                    return false;
                }

                // Above API 19, a search for the device saved as the auto-connect target waits 100
                // ms first. The wait blocks this handler's thread.
                if (Build.VERSION.SDK_INT > 19) {
                    String autoConnectDeviceAddress = getSharedPreferences(
                        "xperia_link_settings",
                        MODE_PRIVATE).getString(
                        "auto_connect_device_address", "");

                    // A missing preference reads as the empty string, which never matches a
                    // non-null address.
                    if (deviceAddress.equals(autoConnectDeviceAddress)) {
                        SystemClock.sleep(100);
                    }
                }

                // The searcher is started before every search, so start() must tolerate repeated
                // calls.
                mDeviceSearcher.start();
                mDeviceSearcher.search(deviceAddress);
            } else if (msg.what == MSG_STOP_DEVICE_SEARCH) {
                String deviceAddress = (String) msg.obj;

                // A null address cancels all searches rather than one.
                if (deviceAddress != null) {
                    mDeviceSearcher.cancelSearch(deviceAddress);
                } else {
                    mDeviceSearcher.cancelSearch();
                }
            }

            return true;
        }

        @Override
        public void onSearchResult(boolean result, String deviceAddress) {
            XlLog.d(SUB_TAG, "onSearchResult: " + deviceAddress + " : " + result);
            ConnectionInfoImpl connInfo = mConnectionInfoMap.get(deviceAddress);

            // An unknown device is always reported as not found, whatever result the searcher
            // gave.
            if (connInfo == null) {
                sendSearchResultBroadcast(deviceAddress, false);
            } else {
                // Only states 0 and 1 follow the search result: a success moves the state to 1 and
                // a failure moves it to 0. Any other state is left unchanged, and no state
                // broadcast is sent for it, though the search result is still broadcast.
                if (connInfo.state == 0
                        || connInfo.state == 1) {
                    if (result) {
                        connInfo.state = 1;
                    } else {
                        connInfo.state = 0;
                    }

                    sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state);
                }
                sendSearchResultBroadcast(deviceAddress, result);
            }
        }

    }

    class ScreenMirroringHandlerCallback implements Handler.Callback {
        private static final String SUB_TAG = "[XperiaLinkService][ScreenMirroringHandler] ";

        private static final int MSG_START_SCREEN_MIRRORING = 0;
        private static final int MSG_GET_SCREEN_MIRRORING_PERMISSION = 1;
        private static final int MSG_GET_HOME_NETWORK_STATUS = 2;
        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);

            if (msg.what == MSG_START_SCREEN_MIRRORING) {
                // msg.obj must be an Object[] of the device address and a boxed Integer giving
                // where mirroring was started from.
                Object[] obj = (Object[]) msg.obj;
                String deviceAddress = (String) obj[0];
                Integer startFrom = (Integer) obj[1];

                if (deviceAddress == null || startFrom == null) {
                    XlLog.w("invalid device address to start a screen mirroring");
                    return false;
                }

                sendStartScreenMirroringBroadcast(deviceAddress, startFrom.intValue());

            } else if (msg.what == MSG_GET_SCREEN_MIRRORING_PERMISSION) {
                String deviceAddress = (String) msg.obj;
                if (deviceAddress == null) {
                    XlLog.w("invalid device address to get screen mirroring permission");
                    return false;
                }

                ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
                if (connInfo == null) {
                    return false;
                }

                // The client is started before each request; the device's secret key goes with the
                // request, so a device without a map entry is dropped earlier.
                mScreenMirroring.start();
                mScreenMirroring.getScreenMirroringPermission(deviceAddress, connInfo.secretKey);

            } else if (msg.what == MSG_GET_HOME_NETWORK_STATUS) {
                String deviceAddress = (String) msg.obj;
                if (deviceAddress == null) {
                    XlLog.w("invalid device address to get homeNetwork status");
                    return false;
                }

                ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
                if (connInfo == null) {
                    return false;
                }

                mScreenMirroring.start();
                mScreenMirroring.getHomeNetworkStatus(deviceAddress, connInfo.secretKey);
            }

            // Messages with an unknown code still count as handled; only invalid input returns
            // false.
            return true;
        }
    }

    class ScreenMirroringListener implements ScreenMirroringClient.OnListener {

        @Override
        public void onScreenMirroringUpdate(String deviceAddress, boolean status) {
            XlLog.d(SUB_TAG, "onScreenMirroringUpdate : " + status);
            // A refusal is reported through the start-mirroring broadcast as
            // SCREEN_MIRRORING_NOT_ALLOWED. Only a grant sends the permission broadcast with the
            // connection info.
            if (!status) {
                sendStartScreenMirroringBroadcast(deviceAddress,
                        ScreenMirroringClient.MirroringResult.SCREEN_MIRRORING_NOT_ALLOWED);
            } else {
                ConnectionInfo connInfo = getConnectionInfo(deviceAddress);
                Intent intent = new Intent(
                        "com.sonyericsson.xperialink.client.action.ACTION_GET_SCREEN_MIRRORING_PERMISSION");
                intent.putExtra(
                        "com.sonyericsson.xperialink.client.EXTRA_SCREEN_MIRRORING_ALLOWED",
                        status);
                intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO",
                        connInfo);
                sendBroadcast(intent);
            }
        }

        @Override
        public void onScreenMirroringHomeNetworkUpdate(String deviceAddress, boolean status) {
            XlLog.d(SUB_TAG, "onScreenMirroringHomeNetworkUpdate : " + status);

            // This acts on the connection currently connecting or connected, not on a lookup by
            // deviceAddress.
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();

            if (connInfo != null) {
                // A refused home network drops the connection to state 0 and reports
                // SCREEN_MIRRORING_CONNECTED as the cause.
                if (!status) {
                    connInfo.state = 0;
                    sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state,
                            ConnectionError.SCREEN_MIRRORING_CONNECTED);
                } else {
                    // A new control client replaces mControlClient each time, and the listener is
                    // set before connect() so that no callback is missed. The connect arguments
                    // come from the stored connection info.
                    mControlClient = ControlClient.getControlClient(XperiaLinkServiceImpl.this, deviceAddress, connInfo.secretKey);
                    mControlClient.setOnListener(mControlClientListener);
                    mControlClient.connect(connInfo.connectionMode, connInfo.homeNetworkAllowed,
                                           connInfo.btTetheringSupported, connInfo.isBtNapPresent);
                    // The wake lock is taken only after the connection attempt has begun.
                    startWakeLock(deviceAddress);
                }
            }
        }

        @Override
        public void onGetScreenMirroringStatusError(String deviceAddress,
                ScreenMirroringClient.MirroringResult result) {
            sendStartScreenMirroringBroadcast(deviceAddress, result);
        }

        @Override
        public void onGetHomeNetworkStatusError(String deviceAddress,
                ScreenMirroringClient.MirroringResult result) {
            // Any home network status error resets the current connection to state 0 with
            // OTHER_ERROR, whichever device reported it.
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            if (connInfo != null) {
                connInfo.state = 0;
                sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state,
                                                   ConnectionError.OTHER_ERROR);
            }

        }
    }

    class CallServerCallback implements CallServer.Callback {

        @Override
        public String getDeviceAddress(String ipAddress) {
            ConnectionInfoImpl connInfo = getConnectionInfoImplFromIpAddress(ipAddress);

            if (connInfo != null) {
                return connInfo.deviceAddress;
            } else {
                return null;
            }

        }

        @Override
        public boolean accessCheck(String deviceAddress, String userSerialNo) {
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);

            // Access is allowed only for a known device in state 3 whose user serial number equals
            // this user's; a null serial is refused.
            return connInfo != null
                    && connInfo.state == 3
                    && (userSerialNo != null && userSerialNo.equals(XperiaLinkUtility
                    .getUserSerialNo()));
        }

        @Override
        public String getSecretKey(String deviceAddress) {
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
            if (connInfo != null) {
                return connInfo.secretKey;
            } else {
                return null;
            }
        }
        
        @Override
        public void onCallStatusChanged(String deviceAddress, CallRecord record) {
            XlLog.d(SUB_TAG, "onCallStatusChanged: deviceAddress: " + deviceAddress);
            // A null record is ignored; otherwise the address and record are packed in the order
            // the contact handler unpacks them.
            if (record != null) {
                Object[] recordObject = new Object[] {
                        deviceAddress, record };

                XlLog.d(SUB_TAG, "phoneStatus: " + record.type);
                XlLog.d(SUB_TAG, "contactName: " + record.contactName);
                XlLog.d(SUB_TAG, "deviceAddress: " + deviceAddress);
                XlLog.d(SUB_TAG, "phoneNumber: " + record.phoneNumber);
                XlLog.d(SUB_TAG, "date: " + record.date);

                // Only the newest pending call status is kept: earlier queued ones are dropped, so
                // the handler shows just the latest one. The constant has the value 1, the same as
                // the call contact lookup code that the contact handler reads.
                mContactClientHandler.removeMessages(CallServerHandlerCallback.MSG_WIFI_SERVER_START);
                mContactClientHandler.obtainMessage(CallServerHandlerCallback.MSG_WIFI_SERVER_START,
                        recordObject).sendToTarget();

            }
        }
    }
    
    class CallServerHandlerCallback implements Handler.Callback {
        private static final int MSG_WIFI_SERVER_START = 1;

        private static final String SUB_TAG = "[Call][CallServerHandler] ";

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);
            // The server is created and started at most once: once mCallServer is set, later
            // messages are ignored.
            if (mCallServer == null) {
                if (msg.what == MSG_WIFI_SERVER_START) {
                    mCallServer = CallServer.getInstance(XperiaLinkServiceImpl.this);
    
                    XlLog.d(SUB_TAG, "msg.arg1: " + msg.arg1);
                    
                    int portNumber = msg.arg1;
                    // A port of zero or less leaves the server created but not started, and
                    // because mCallServer is now set, later start messages are ignored.
                    if (portNumber > 0) {
                        mCallServer.start(portNumber, mCallServerCallback);
                    }
                }
            }
            // Every message counts as handled, including ignored ones.
            return true;
        }

    }

}
