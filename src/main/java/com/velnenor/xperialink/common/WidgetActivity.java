/*
 * Handles the app-widget configuration launch. onStart reads the widget id from the intent, and
 * onResume then branches on the application mode. In client mode it starts DeviceSelectionActivity
 * for a result, then returns that result code with the widget id and finishes. In any other mode
 * it creates the server setup widget and finishes with RESULT_OK.
 */
package com.velnenor.xperialink.common;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.xperialink.client.DeviceSelectionActivity;
import com.velnenor.xperialink.server.XperiaLinkServerWidgetManager;

/**
 * WidgetActivity.
 */
public class WidgetActivity extends Activity {
    private static final String SUB_TAG = "[" + WidgetActivity.class.getSimpleName() + "] ";

    /**
     * The request code for device selection; onActivityResult matches on it to relay the result.
     */
    static final int REQUEST_DEVICE_SELECTION = 1;

    /**
     * Set in onStart, which runs before onResume reads it; it is INVALID_APPWIDGET_ID when the
     * intent has no id extra.
     */
    private int mAppWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XlLog.d(SUB_TAG, "onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        XlLog.d(SUB_TAG, "onStart WidgetID:" + mAppWidgetId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        XlLog.d(SUB_TAG, "onResume");

        // Only the exact string "client" starts device selection; every other mode value takes the
        // server branch.
        if (XperiaLinkUtility.getApplicationMode(this).equals("client")) {
            // Start Device Selection
            Intent intent = new Intent(getApplicationContext(), DeviceSelectionActivity.class);
            // The widget id is forwarded so the selection screen knows which widget it is
            // configuring.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            startActivityForResult(intent, REQUEST_DEVICE_SELECTION);
        } else {
            // show setup widget
            XlLog.d(SUB_TAG, "Application type is server.");
            successProcessForServerSetupWidget();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        XlLog.d(SUB_TAG, "onPause");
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XlLog.d(SUB_TAG, "onActivityResult : " + requestCode + " : " + resultCode);

        switch (requestCode) {
            case REQUEST_DEVICE_SELECTION:

                // Pass Activity Result
                Intent i = new Intent();
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                // The child's result code is passed through unchanged, so a cancelled selection
                // also reports cancellation to the widget host.
                setResult(resultCode, i);
                break;

            default:
                break;
        }

        // The activity finishes for every request code; for codes other than
        // REQUEST_DEVICE_SELECTION, no result is set.
        finish();
    }

    /**
     * Process of Success for Server Setup Widget.
     */
    private void successProcessForServerSetupWidget() {
        XlLog.d(SUB_TAG, "successProcessForServerSetupWidget");

        // The server widget is created before the result is set, so it exists by the time
        // RESULT_OK reaches the widget host.
        XperiaLinkServerWidgetManager.getInstance(getApplicationContext()).createServerSetupWidget(mAppWidgetId);

        // Pass Activity Result
        Intent i = new Intent();
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, i);
        finish();
    }
}
