/*
 * Carries a list of message holders that starts as an empty list.
 */
package com.velnenor.xperialink.common.json;

import java.util.ArrayList;
import java.util.List;

public class SmsChangeReadStatus {
    public List<SmsMessage> smsMessage = new ArrayList<SmsMessage>();
}
