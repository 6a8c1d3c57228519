/*
 * Carries a list of call entries that starts empty, plus two unchecked integers.
 */
package com.velnenor.xperialink.common.json;

import java.util.ArrayList;
import java.util.List;

public class CallRecords {
    public List<CallRecord> callRecords = new ArrayList<CallRecord>();
    public int listType;
    public int value;
}
