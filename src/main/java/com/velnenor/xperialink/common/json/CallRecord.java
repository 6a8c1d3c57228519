/*
 * Holds one call log entry as public fields, with no checks on any value.
 */
package com.velnenor.xperialink.common.json;

public class CallRecord {
    public int id;
    public String phoneNumber;
    public String contactName;
    public int type;
    public long date;
    public boolean read;
}
