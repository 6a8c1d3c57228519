package com.velnenor.xperialink.common.wrapper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * For wrapping AlarmManager.
 * 
 */
public class AlarmManagerEx {

    /**
     * Test hook; while this stays null every getManager call builds a fresh wrapper around the
     * system alarm service, otherwise the same stub is returned to all callers.
     */
    private static AlarmManagerEx sStubManager = null;
    private AlarmManager mManager = null;

    AlarmManagerEx(AlarmManager manager) {
        mManager = manager;
    }

    /**
     * Gets an instance of this class that is configured to communicate with the default Alarm
     * service.
     * @param context the context
     * @return an instance of this class
     */
    public static AlarmManagerEx getManager(Context context) {
        // The stub check comes first, so a context is only needed when no stub is set.
        return (sStubManager != null) ? sStubManager
                : new AlarmManagerEx((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Set an alarm.
     * @param type type of the alarm
     * @param triggerAtTime time in milliseconds that the alarm will be delivered.
     * @param operation action to perform when the alarm goes off
     */
    public void set(int type, long triggerAtTime, PendingIntent operation) {
        mManager.set(type, triggerAtTime, operation);
    }

    /**
     * Cancels the alarm.
     * @param operation a PendingIntent that matches the one specified in AlarmManagerEx#set().
     */
    public void cancel(PendingIntent operation) {
        mManager.cancel(operation);
    }
}
