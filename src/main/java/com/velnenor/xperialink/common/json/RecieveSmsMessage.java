/*
 * Wraps one message holder that starts as an empty object, not null.
 */
package com.velnenor.xperialink.common.json;

public class RecieveSmsMessage {
    public SmsMessage smsMessage = new SmsMessage();
}
