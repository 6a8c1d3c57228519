/*
 * Lets the user pick which saved connection a new app widget should use. Each time the activity
 * resumes it binds to the local service and reads the connection list. With no entries it creates
 * a setup widget, with one it creates a widget for that connection at once, and with more it shows
 * a list dialog whose choice does the same. The widget id goes into the result intent, with
 * RESULT_OK after a widget is created or RESULT_CANCELED when the user backs out.
 */
package com.velnenor.xperialink.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.XperiaLinkService.ConnectionInfo;
import com.velnenor.xperialink.common.XlLog;

import java.util.List;

public class DeviceSelectionActivity extends Activity {

    private static final String SUB_TAG = "[" + DeviceSelectionActivity.class.getSimpleName() + "] ";

    private static int DEVICE_SELECTION_DIALOG = 1;
    /**
     * When non-null, replaces the service taken from the binder in onServiceConnected.
     */
    private static XperiaLinkService sStubService = null;

    private XperiaLinkService mService = null;
    private List<ConnectionInfo> mConnectionInfos;
    /**
     * Holds 0 until onStart reads the id from the launching intent, falling back to
     * INVALID_APPWIDGET_ID.
     */
    private int mAppWidgetId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XlLog.d(SUB_TAG, "onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAppWidgetId = getIntent().getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        XlLog.d(SUB_TAG, "onStart WidgetID:" + mAppWidgetId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        XlLog.d(SUB_TAG, "onResume");
        Intent intent = new Intent(this, XperiaLinkServiceImpl.class);
        // Binding here and unbinding in onPause means the list is read again, and the choice in
        // onServiceConnected repeats, after every resume.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        XlLog.d(SUB_TAG, "onPause");
        // Removing rather than dismissing discards the dialog, so the next showDialog rebuilds it
        // from the freshly read list.
        removeDialog(DEVICE_SELECTION_DIALOG);

        unbindService(mServiceConnection);
    }

    @Override
    protected void onStop() {
        super.onStop();
        XlLog.d(SUB_TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        XlLog.d(SUB_TAG, "onDestroy");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        XlLog.d(SUB_TAG, "onCreateDialog: " + id);
        Dialog ret = null;
        // Labels come from mConnectionInfos, which onServiceConnected fills before calling
        // showDialog, and keep the list's order so a tapped index maps back to the same entry.
        CharSequence mItems[] = new CharSequence[mConnectionInfos.size()];

        for (int i = 0; i < mConnectionInfos.size(); i++) {
            ConnectionInfo connectionInfo = mConnectionInfos.get(i);
            mItems[i] = connectionInfo.getConnectionName();
        }

        // Any other id yields null, so no dialog is shown for it.
        if (id == DEVICE_SELECTION_DIALOG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.xl_client_widget_strings_device_selection_title_txt);

            builder.setItems(mItems, mClickViewListener);

            builder.setCancelable(true);
            builder.setOnCancelListener(mCancelOnclickListener);

            ret = builder.create();
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        XlLog.d(SUB_TAG, "onBackPressed");
        // cancelProcess then removes the dialog, sets the cancelled result with the widget id and
        // calls finish.
        cancelProcess();
    }

    private void cancelProcess() {
        XlLog.d(SUB_TAG, "cancelProcess");
        removeDialog(DEVICE_SELECTION_DIALOG);

        Intent resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    private void successProcess(ConnectionInfo connInfo) {
        XlLog.d(SUB_TAG, "successProcess info:" + connInfo);
        // The widget hint is turned off before the widget manager builds the widget for this id
        // and the chosen connection.
        XperiaLinkHint.disableWidgetHintToSharedPreferences(getApplicationContext());
        XperiaLinkWidgetManager.getInstance(getApplicationContext()).createWidget(
                mAppWidgetId, connInfo);

        Intent resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultIntent);
        finish();

    }

    private void successProcessForSetupWidget() {
        XlLog.d(SUB_TAG, "successProcessForSetupWidget");
        XperiaLinkHint.disableWidgetHintToSharedPreferences(getApplicationContext());
        // With no saved connection, a setup widget is created for the id instead of a connection
        // widget.
        XperiaLinkWidgetManager.getInstance(getApplicationContext()).createSetupWidget(mAppWidgetId);

        Intent resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultIntent);
        finish();
    }


    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (sStubService == null) {
                // The binder is cast to the service's LocalBinder, so this relies on the
                // in-process service bound in onResume.
                mService = ((XperiaLinkServiceImpl.LocalBinder) service).getService();
            } else {
                mService = sStubService;
            }

            mConnectionInfos = mService.getConnectionInfos();
            int deviceNum = mConnectionInfos.size();

            XlLog.d(SUB_TAG, "onServiceConnected info:" + deviceNum);

            // For example, three saved connections lead to a dialog with three rows, while a
            // single one goes straight to successProcess with no dialog.
            if (deviceNum == 0) {
                successProcessForSetupWidget();
            } else if (deviceNum == 1) {
                XlLog.d(SUB_TAG, "Only one device");
                successProcess(mService.getConnectionInfos().get(0));
            } else {
                showDialog(DEVICE_SELECTION_DIALOG);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            // Only the service reference is cleared; mConnectionInfos keeps the last list read.
            mService = null;
        }
    };

    private OnClickListener mClickViewListener = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            XlLog.d(SUB_TAG, "[PositiveButton] onClick");
            // The tapped row index selects the entry directly, since the dialog items were built
            // from this list in order.
            ConnectionInfo connectionInfo = mConnectionInfos.get(which);

            XlLog.d(SUB_TAG, "Tap on list :" + which
                    + " connection name:"
                    + connectionInfo.getConnectionName());

            successProcess(connectionInfo);
        }
    };

    private OnCancelListener mCancelOnclickListener = new OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            XlLog.d(SUB_TAG, "Tap Back key");
            cancelProcess();
        }
    };
}
