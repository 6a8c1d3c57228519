/*
 * Carries a list of threads that starts empty, plus two integers with no checks.
 */
package com.velnenor.xperialink.common.json;

import java.util.ArrayList;
import java.util.List;

public class SmsConversationList {
    public List<Conversation> conversation = new ArrayList<Conversation>();
    public int listType;
    public int value;
}
