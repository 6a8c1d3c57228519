/*
 * Holds one message thread's id, contact, number and latest message text.
 */
package com.velnenor.xperialink.common.json;

public class Conversation {
    public int threadId;
    public String contactName;
    public String phoneNumber;
    public String latestMessage;
}
