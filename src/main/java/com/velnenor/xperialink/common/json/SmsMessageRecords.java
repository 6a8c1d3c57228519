/*
 * Pairs a thread id with that thread's message list, which starts empty.
 */
package com.velnenor.xperialink.common.json;

import java.util.ArrayList;
import java.util.List;

public class SmsMessageRecords {
    public int threadId;
    public List<SmsMessage> smsMessage = new ArrayList<SmsMessage>();
}
