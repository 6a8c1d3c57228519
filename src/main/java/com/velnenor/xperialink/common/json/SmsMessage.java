/*
 * Holds one text message's ids, contact, body, status, time and read flag as public fields.
 */
package com.velnenor.xperialink.common.json;

public class SmsMessage {
    public int messageId;
    public int threadId;
    public String contactName;
    public String phoneNumber;
    public String body;
    public int status;
    public long date;
    public boolean read;
}
